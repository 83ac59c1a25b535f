/*
 * Uses Robolectric's application context to run ServerStore against a real SQLite file. The first
 * test inserts a server, reads its raw row through queryServerById to check that the stored user
 * name and password differ from what was given, and then reads it back through getServer for the
 * round trip. The second test writes an old database by hand before ServerStore opens it, so the
 * store must bring it up to its own version while keeping the old row.
 */
package alarmfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvoza.mobile.ServerInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A server stored by ServerStore is read back, and its credentials are not stored in plain text. */
@RunWith(RobolectricTestRunner.class)
public class ServerStoreTest {

    @Test
    public void storedServerIsReadBackWithCredentialsNotPlain() {
        // The two flags are combined with bitwise OR, and the password's "pa55" fragment is what
        // the raw check later looks for.
        ServerInfo server = new ServerInfo(0, "Office", "Main site", "operator", "pa55-word",
                ServerInfo.FLAG_STAY_SIGNED_IN | ServerInfo.FLAG_ENABLED, "", "udn-1", null, "", "", 1, "", "Basic");
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        addresses.add(new ServerAddress("10.0.0.5", 8081, -1));
        server.setAddresses(addresses);

        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        long id = store.insertServer(server);

        // the raw row, through the store's own query (columns 3 and 4 are user_name and password)
        Cursor raw = store.queryServerById(id);
        String storedUser = raw.getString(3);
        String storedPassword = raw.getString(4);
        raw.close();
        // An empty stored value would pass the contains checks without proving anything, so it is
        // ruled out first.
        assertNotEquals("", storedPassword);
        assertFalse(storedPassword.contains("pa55"));
        assertFalse(storedUser.contains("operator"));

        // The plain user name and password come back here, so the stored form is reversed on read,
        // and host and port come from the single address set above.
        ServerInfo read = store.getServer(id);
        assertEquals(id, read.getId());
        assertEquals("Office", read.getName());
        assertEquals("Main site", read.getDescription());
        assertEquals("operator", read.getUserName());
        assertEquals("pa55-word", read.getPassword());
        assertEquals("Basic", read.getUserType());
        assertEquals("10.0.0.5", read.getHost());
        assertEquals(8081, read.getPort());
        store.close();
    }

    /** A database of version 8, with its address and port columns, is rebuilt on upgrade and takes new servers. */
    @Test
    public void version8DatabaseIsUpgraded() {
        // The file name has to be the one ServerStore opens; otherwise the store would create a
        // fresh database and the old row would be missing.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("xprotectdata"), null);
        old.execSQL("CREATE TABLE servers_data( _id integer primary key autoincrement, server_name text not null, "
                + "description text not null, address text not null, port integer not null, user_name text not null, "
                + "password text not null, flags integer not null, filters text not null, "
                + "hashcode INTEGER NOT NULL DEFAULT 0, udn TEXT NOT NULL DEFAULT '', connections TEXT NOT NULL DEFAULT '', "
                + "alarm_filters TEXT NOT NULL DEFAULT '', notifications_flags INTEGER NOT NULL DEFAULT 0, "
                + "assigned_to_recent TEXT NOT NULL DEFAULT '', ac_filters TEXT NOT NULL DEFAULT '')");
        old.execSQL("INSERT INTO servers_data(server_name, description, address, port, user_name, password, flags, filters) "
                + "VALUES('Old office', '', '10.0.0.7', 80, '', '', 0, '')");
        // The version is stored in the file, and it is what makes the store treat this database as
        // old.
        old.setVersion(8);
        old.close();

        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        // Id 1 is the autoincrement id of the only row inserted above, so the row must keep it
        // through the rebuild.
        Cursor kept = store.queryServerById(1);
        assertEquals("Old office", kept.getString(1));
        kept.close();
        long id = store.insertServer(new ServerInfo(0, "New office", "", "", "", ServerInfo.FLAG_ENABLED, "", "udn-2",
                null, "", "", 0, "", null));
        // An id above 1 shows that the kept row's id is not reused.
        assertTrue(id > 1);
        assertEquals("New office", store.getServer(id).getName());
        // An id that was never inserted gives null rather than throwing.
        assertNull(store.getServer(id + 1));
        store.close();
    }
}
