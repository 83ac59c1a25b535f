package alarmfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;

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
        assertNotEquals("", storedPassword);
        assertFalse(storedPassword.contains("pa55"));
        assertFalse(storedUser.contains("operator"));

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
}
