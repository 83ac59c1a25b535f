/*
 * Keeps the app's servers in one SQLite table, turning rows into ServerInfo objects and back.
 * Stored user names and passwords are encrypted with a Crypter whose random key is made once and
 * kept in shared preferences. insertServer and updateServer write every column, cursorToServer
 * reads them back by position, and the query methods hand open cursors to their callers.
 * addDemoServer keeps one demo row in step with the built-in demo settings, and the nested
 * DbHelper creates the table and migrates older database files step by step.
 */
package alarmfilter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import com.velvoza.mobile.ServerInfo;
import com.siemens.siveillancevms.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

import crypto.Crypter;
import logging.Logger;

public class ServerStore {

	private static final String LOG_TAG = DbHelper.class.getName();

	/**
	 * Credentials given to the demo row when it is built; cursorToServer also uses them for a demo
	 * row whose decrypted credentials are both null.
	 */
	private final String userName = "Administrator";
    private final String password = "DEMO_PASSWORD";
	// The demo server's address; the system properties demo.server.host and demo.server.port replace it.
	private final ServerAddress demoServer = new ServerAddress(System.getProperty("demo.server.host", "203.0.113.10"),
			Integer.getInteger("demo.server.port", 8081), -1);

	/**
	 * Query projection; its order fixes the indexes 0 to 13 that cursorToServer reads, so the two
	 * must change together.
	 */
	private String[] columns = { "_id", "server_name", "description", "user_name", "password", "flags", "filters", "udn", "connections", "alarm_filters", "notifications_flags", "assigned_to_recent", "ac_filters", "user_type" };

	private DbHelper dbHelper = null;
	private Context context;
	/**
	 * Stored credentials can only be decrypted with the same key that encrypted them, so the
	 * preference holding the key must outlive the rows.
	 */
	private Crypter crypter;
	
	private Crypter getCrypter() {
		return crypter;
	}

	public ServerStore(Context context) {
		dbHelper = new DbHelper(context);
		this.context = context;

		SharedPreferences mainPreferences = context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
		String keyStr = mainPreferences.getString("KLIUCH", "");
		// No key stored yet: fill 48 random bytes, save them as Base64 with a synchronous commit
		// so the key is on disk before anything is encrypted, and build the Crypter from those
		// same bytes.
		if (keyStr.length() == 0) {
			SecureRandom sr = new SecureRandom();
			byte[] key = new byte[48];
			sr.nextBytes(key);
			keyStr = Base64.encodeToString(key, Base64.DEFAULT);
			mainPreferences.edit().putString("KLIUCH", keyStr).commit();
			crypter = new Crypter(key);
		} else {
			byte[] key = Base64.decode(keyStr, Base64.DEFAULT);
			crypter = new Crypter(key);
		}
	}

	/**
	 * Reads the row the cursor is already on; it neither moves nor closes the cursor. Empty
	 * credential strings, which the write methods store when credentials are not kept, are
	 * returned as they are instead of being decrypted.
	 */
	public ServerInfo cursorToServer(Cursor cursor) {
		long id = cursor.getLong(0);
		String name = cursor.getString(1);
		String description = cursor.getString(2);
		String userName = cursor.getString(3);
		if (userName.length() != 0) {
			userName = getCrypter().decrypt(userName);
		}
		String password = cursor.getString(4);
		if (password.length() != 0) {
			password = getCrypter().decrypt(password);
		}
		int flags = cursor.getInt(5);
		String filters = cursor.getString(6);
		// Demo rows get localized name and description at read time, while the stored row keeps
		// the non-localized text written by addDemoServer.
		if ((flags & ServerInfo.FLAG_DEMO) != 0) {
			if (userName == null && password == null){
				userName = this.userName;
				password = this.password;
			}
			name = this.context.getString(R.string.demo_server_name);
			description = this.context.getString(R.string.demo_server_description);
		}
		String udn = cursor.getString(7);
		String connections = cursor.getString(8);
		String alarmFilters = cursor.getString(9);
		int notifFlags = cursor.getInt(10);
		String assignedToRecent = cursor.getString(11);
		String acFilters = cursor.getString(12);
		String userType = cursor.getString(13);

		// ServerInfo takes acFilters before notifFlags, the reverse of the column order.
		return new ServerInfo(id, name, description, userName, password, flags, filters, udn, connections, alarmFilters, acFilters, notifFlags, assignedToRecent, userType);
	}

	/**
	 * Writes all thirteen columns with one prepared statement, then stores the new id in the
	 * ServerInfo and clears its modified mark. Every string getter must return non-null, since
	 * bindString rejects null.
	 */
	public long insertServer(ServerInfo server) {
		String sql = "INSERT INTO servers_data(server_name, description, user_name, password, flags, filters, udn, connections, alarm_filters, notifications_flags, assigned_to_recent, ac_filters, user_type) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

		SQLiteDatabase db = getDatabase();
		SQLiteStatement statement = db.compileStatement(sql);

		statement.bindString(1, server.getName());
		statement.bindString(2, server.getDescription());

		// Without saved credentials both columns get empty strings, which satisfy the not-null
		// schema and which cursorToServer leaves undecrypted.
		if (server.shouldSaveCredentials()) {
			Crypter crypter = getCrypter();
			statement.bindString(3, crypter.encrypt(server.getUserName()));
			statement.bindString(4, crypter.encrypt(server.getPassword()));
		} else {
			statement.bindString(3, "");
			statement.bindString(4, "");
		}

		statement.bindLong(5, server.getFlags());
		statement.bindString(6, server.getFilters());
		statement.bindString(7, server.getUdn());
		statement.bindString(8, server.getConnections());
		statement.bindString(9, server.getAlarmFilters());
		statement.bindLong(10, server.getNotificationsFlags());
		statement.bindString(11, server.getAssignedToRecent());
		statement.bindString(12, server.getAcFilters());
		statement.bindString(13, server.getUserType());
		// executeInsert gives the new _id, or -1 when the insert fails; that value is stored in
		// the server and returned unchanged.
		long serverId = statement.executeInsert();

		statement.close();

		server.setId(serverId);
		server.setModified(false);
		return serverId;
	}

	/**
	 * When the resource flag allows it, inserts a demo row if no row is marked demo, or rewrites
	 * the first demo row found when its data differs from the built-in settings, keeping that
	 * row's id.
	 */
	public void addDemoServer() {
		boolean showDemoServer = context.getResources().getBoolean(R.bool.oem_enable_demo_server);
		if (!showDemoServer) {
			return;

		}

		int flags = ServerInfo.FLAG_DEMO | ServerInfo.FLAG_ENABLED | ServerInfo.FLAG_STAY_SIGNED_IN;
		// getUrl(true) returns null when the secure port is not valid, and FLAG_SECURE then stays
		// clear.
		String demoUrl = demoServer.getUrl(true);

		if (demoUrl != null) {
			flags |= ServerInfo.FLAG_SECURE;
		}

		ServerInfo demo = new ServerInfo(0, context.getString(R.string.demo_server_name_non_localized), context.getString(R.string.demo_server_description_non_localized), userName, password, flags, "", "", null, "", "", 1, "", "");

		ArrayList<ServerAddress> connections = new ArrayList<ServerAddress>(1);
		connections.add(demoServer);
		demo.setAddresses(connections);
		// The scan stops at the first demo row, so serverInfo holds that row whenever serverAdded
		// is true.
		Cursor cursor = queryServers();
		ServerInfo serverInfo = null;
		boolean serverAdded = false;
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast() && !serverAdded) {
				serverInfo = cursorToServer(cursor);
				if (serverInfo.isDemo()) {
					serverAdded = true;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		if (!serverAdded) {
			insertServer(demo);
		} else {
			if (!demo.hasSameData(serverInfo)) {
				// Fresh demo data under the existing row id, so updateServer rewrites that row
				// instead of a second demo server being added.
				ServerInfo server = new ServerInfo(serverInfo.getId(), demo.getName(), demo.getDescription(), demo.getUserName(), demo.getPassword(), demo.getFlags(), demo.getFilters(), demo.getUdn(), demo.getConnections(), demo.getAlarmFilters(), demo.getAcFilters(), demo.getNotificationsFlags(),demo.getAssignedToRecent(),demo.getUserType());
				updateServer(server);
			}
		}
	}

	/**
	 * Calls refresh and rewrites the row for each server reporting needsUpdate, while the cursor
	 * over the same table is still open.
	 */
	public void refreshServers() {
		Cursor cursor = queryServers();
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast() ) {
				ServerInfo serverInfo = cursorToServer(cursor);
				if (serverInfo.needsUpdate()) {
					serverInfo.refresh();
					updateServer(serverInfo);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	}


	/**
	 * A later getDatabase call opens the database again, so the store stays usable after this.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Stores a server that has no row yet; returns its new row id.
	 */
	public long addServer(ServerInfo server) {
		return insertServer(server);
	}

	/**
	 * Inserts a new server or rewrites the row of a stored one.
	 */
	public void save(ServerInfo server) {
		if (server.isNew()) {
			insertServer(server);
		} else {
			updateServer(server);
		}
	}

	/**
	 * Same as updateServer.
	 */
	public void update(ServerInfo server) {
		updateServer(server);
	}

	/**
	 * Ends a series of writes: every write is already committed, so this releases the database.
	 */
	public void save() {
		close();
	}

	/**
	 * Clears the default-server flag (2) of every row.
	 */
	public void clearDefault() {
		// Both values are bound parameters and the mask is applied in SQL; rows without the bit
		// are not touched. For example flags 7 becomes 7 & ~2 = 5.
		getDatabase().execSQL("UPDATE servers_data SET flags = (flags & ?) WHERE (flags & ?) != 0",
				new Object[] { ~ServerInfo.FLAG_DEFAULT, ServerInfo.FLAG_DEFAULT });
	}



	/**
	 * Creates and migrates servers_data in the database file xprotectdata; schema version 10 makes
	 * SQLiteOpenHelper call onUpgrade for files made at a lower version.
	 */
	public class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, "xprotectdata", null, 10);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Fresh installs get the full current schema, in the same column order as the columns
			// array; user_type is the only column that may hold null.
			String sql = "CREATE TABLE servers_data( _id integer primary key autoincrement, "
					+ "server_name text not null, "
					+ "description text not null, "
					+ "user_name text not null, "
					+ "password text not null, "
					+ "flags integer not null, "
					+ "filters text not null, "
					+ "udn text not null, "
					+ "connections text not null, "
					+ "alarm_filters text not null, "
					+ "notifications_flags integer not null, "
					+ "assigned_to_recent text not null, "
					+ "ac_filters text not null, "
					+ "user_type text " +
					" );";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.i(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			if (newVersion == 4 && oldVersion < newVersion) {
				Logger.i(LOG_TAG, "Updating the old table");
				String addColumnHashCodeCmd = "ALTER TABLE servers_data ADD COLUMN hashcode INTEGER NOT NULL DEFAULT 0";
				db.execSQL(addColumnHashCodeCmd);
			} else if (newVersion == 5) {
				if (oldVersion < 4)
					onUpgrade(db, oldVersion, 4);
				String addColumnUdnCmd = "ALTER TABLE servers_data ADD COLUMN udn TEXT NOT NULL DEFAULT ''";
				db.execSQL(addColumnUdnCmd);
			} else if (newVersion == 6) {
				if (oldVersion < 5)
					onUpgrade(db, oldVersion, 5);

				// If a statement throws, the transaction is never marked successful and
				// endTransaction rolls the whole step back.
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE servers_data ADD COLUMN connections TEXT NOT NULL DEFAULT ''");
					db.execSQL("ALTER TABLE servers_data ADD COLUMN alarm_filters TEXT NOT NULL DEFAULT ''");
					db.execSQL("ALTER TABLE servers_data ADD COLUMN notifications_flags INTEGER NOT NULL DEFAULT 0");
					db.execSQL("ALTER TABLE servers_data ADD COLUMN assigned_to_recent TEXT NOT NULL DEFAULT ''");
					// Moves each row's old address and port into a JSON-shaped connections string:
					// rows with bit 16 clear keep the port as the plain port with secure port -1,
					// and the next statement swaps the two for rows with bit 16 set.
					db.execSQL("UPDATE servers_data SET connections = ('[ [], [{ \"ConnectionHost\": \"' || address || '\", \"ConnectionPort\": \"' || port || '\", \"ConnectionSecurePort\": \"-1\"}] ]') WHERE flags & 16 = 0");
					db.execSQL("UPDATE servers_data SET connections = ('[ [], [{ \"ConnectionHost\": \"' || address || '\", \"ConnectionPort\": \"-1\", \"ConnectionSecurePort\": \"' || port || '\"}] ]') WHERE flags & 16 != 0");

					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			} else if (newVersion == 7) {
				if (oldVersion < 6)
					onUpgrade(db, oldVersion, 6);
				db.execSQL("ALTER TABLE servers_data ADD COLUMN ac_filters TEXT NOT NULL DEFAULT ''");
			} else if (newVersion == 8) {
				if (oldVersion < 7)
					onUpgrade(db, oldVersion, 7);
			} else if (newVersion == 9) {
				if (oldVersion < 8)
					onUpgrade(db, oldVersion, 8);
				// Rebuilds the table to add user_type: rows go to a temporary table with null in
				// user_type, the original is dropped and recreated with the current schema, and
				// rows come back with their _id values. Columns not named in the copy, such as
				// hashcode, are left behind.
				final String srcTable = "servers_data";
				final String dstTable = srcTable + "_backup";
				db.beginTransaction();
				try {
					String tableCreateCmd = "CREATE TEMPORARY TABLE " + dstTable + "( _id integer primary key autoincrement, "
							+ "server_name text not null, "
							+ "description text not null, "
							+ "user_name text not null, "
							+ "password text not null, "
							+ "flags integer not null, "
							+ "filters text not null, "
							+ "udn text not null, "
							+ "connections text not null, "
							+ "alarm_filters text not null, "
							+ "notifications_flags integer not null, "
							+ "assigned_to_recent text not null, "
							+ "ac_filters text not null, "
							+ "user_type text " +
							" );";
					db.execSQL(tableCreateCmd);
					final String selectCmd = "SELECT "
							+ "_id, server_name, description, user_name, password, flags, "
							+ "filters, udn, connections, alarm_filters, notifications_flags, assigned_to_recent, ac_filters, NULL"
							+ " FROM " + srcTable;
					final String backupCmd = "INSERT INTO " + dstTable + " " + selectCmd;
					db.execSQL(backupCmd);
					final String dropCmd = "DROP TABLE " + srcTable;
					db.execSQL(dropCmd);
					final String recreateCmd = "CREATE TABLE " + srcTable + "( _id integer primary key autoincrement, "
							+ "server_name text not null, "
							+ "description text not null, "
							+ "user_name text not null, "
							+ "password text not null, "
							+ "flags integer not null, "
							+ "filters text not null, "
							+ "udn text not null, "
							+ "connections text not null, "
							+ "alarm_filters text not null, "
							+ "notifications_flags integer not null, "
							+ "assigned_to_recent text not null, "
							+ "ac_filters text not null, "
							+ "user_type text " +
							" );";
					db.execSQL(recreateCmd);

					final String fillCmd =
							"INSERT INTO " + srcTable
									+ " SELECT "
									+ "_id, server_name, description, user_name, password, flags, "
									+ "filters, udn, connections, alarm_filters, notifications_flags, assigned_to_recent, ac_filters, user_type"
									+ " FROM " + dstTable;
					db.execSQL(fillCmd);

					final String dropTmpCmd = "DROP TABLE " + dstTable;
					db.execSQL(dropTmpCmd);

					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			} else if (newVersion == 10) {
				if (oldVersion < 9)
					onUpgrade(db, oldVersion, 9);

				// A file already at 9 only needs the new column; for older files the rebuild at
				// step 9 has created it already.
				if (oldVersion >= 9)
					db.execSQL("ALTER TABLE servers_data ADD COLUMN user_type TEXT ");
			} else {
				// Every stored server is lost together with the old table.
				Logger.i(LOG_TAG, "Deleting the old table");
				String sql = "DROP TABLE IF EXISTS servers_data";
				db.execSQL(sql);
				onCreate(db);
			}
		}
	}

	public void deleteServer(long serverId) {
		SQLiteDatabase db = getDatabase();
		db.delete("servers_data", "_id=?", new String[] { String.valueOf(serverId) });
	}

	/**
	 * (flags & 8) = 0 is 0 for rows with bit 8 set, so ascending order lists those rows first,
	 * then the rest, each group by name and description.
	 */
	public Cursor queryServers() {
		SQLiteDatabase db = getDatabase();
		return db.query("servers_data", columns, null, null, null, null, "(flags & 8) = 0, server_name,description asc");
	}

	/**
	 * Only rows with bit 8 clear, by name and description.
	 */
	public Cursor queryVisibleServers() {
		SQLiteDatabase db = getDatabase();
		return db.query("servers_data", columns, "(flags & 8) = 0", null, null, null, "server_name,description asc");
	}

	/**
	 * One row per non-empty udn among servers with either of the two low notification bits set,
	 * with how many such servers share it.
	 */
	public Cursor queryNotifyingUdns() {
		String sql = "select udn, count(udn)\n" +
				          "  from servers_data\n" +
				          "  where udn !='' AND (notifications_flags & 3)!=0 " +
				          " group by udn\n" +
				          "  having count(udn) > 0";
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * The cursor comes back already on its first row, ready for cursorToServer; with no match it
	 * is empty and getCount is 0.
	 */
	public Cursor queryServerById(long id) {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query("servers_data", columns, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Several rows may share a udn; the cursor is placed on the first row returned.
	 */
	public Cursor queryServerByUdn(String udn) {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query("servers_data", columns, "udn=?", new String[] { udn }, null, null, null);
		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * SQLiteOpenHelper keeps the open database, so calls after the first reuse it; the first call
	 * may run onCreate or onUpgrade.
	 */
	public SQLiteDatabase getDatabase() {
		return dbHelper.getWritableDatabase();
	}

	/**
	 * Id of the first demo row in queryServers order, or -1 when there is none.
	 */
	public long findDemoServerId() {
		long serverId = -1;
		Cursor cursor = queryServers();
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast() ) {
				ServerInfo serverInfo = cursorToServer(cursor);
				if (serverInfo.isDemo()) {
					serverId = serverInfo.getId();
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return serverId;
	}
	
	/**
	 * Servers whose matchesFilter is true, in queryServers order; null only when the query gives
	 * no cursor.
	 */
	public Collection<ServerInfo> getFilteredServers () {
		
		Collection<ServerInfo> servers = null ;
		
		Cursor cursor = queryServers();
		if (cursor != null) {
			servers = new ArrayList<ServerInfo>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast() ) {
				ServerInfo serverInfo = this.cursorToServer(cursor);
				if (serverInfo.matchesFilter()) {
					servers.add(serverInfo);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return servers;
	}
	
	public ServerInfo getServer ( long serverId ) {
		
		ServerInfo server = null ;
		
		Cursor cursor = this.queryServerById(serverId);
		if (cursor!=null){
			if (cursor.getCount() > 0) {
				server = this.cursorToServer(cursor);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return server ;
	}

	/**
	 * False when the table is empty or its single row is the demo server; true for one non-demo
	 * row or for two or more rows of any kind.
	 */
	public boolean isFirstRun() {
		Cursor cursor = queryServers();
		boolean isFirstRun = true;
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				isFirstRun = false;
			} else if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				ServerInfo server = this.cursorToServer(cursor);
				isFirstRun = !server.isDemo();
			}
			cursor.close();
		}
		return isFirstRun;
	}

	/**
	 * Rewrites every column of the row with the server's id, so nothing changes when that id is
	 * not stored. Credentials are encrypted or blanked as in insertServer.
	 */
	public void updateServer(ServerInfo server) {
		ContentValues cv = new ContentValues();
		cv.put("server_name", server.getName());
		cv.put("description", server.getDescription());
		if (server.shouldSaveCredentials()) {
			Crypter crypter = getCrypter();
			cv.put("user_name", crypter.encrypt(server.getUserName()));
			cv.put("password", crypter.encrypt(server.getPassword()));
		} else {
			cv.put("user_name", "");
			cv.put("password", "");
		}
		// Only the low 12 bits of the flags are stored; for example 0x1005 is written as 5.
		cv.put("flags",(server.getFlags() & 4095));
		cv.put("filters", server.getFilters());
		cv.put("udn", server.getUdn());
		cv.put("connections", server.getConnections());
		cv.put("alarm_filters", server.getAlarmFilters());
		cv.put("notifications_flags", server.getNotificationsFlags());
		cv.put("assigned_to_recent", server.getAssignedToRecent());
		cv.put("ac_filters", server.getAcFilters());
		cv.put("user_type", server.getUserType());

		SQLiteDatabase db = getDatabase();
		db.update("servers_data", cv, "_id=?", new String[] { String.valueOf(server.getId()) });
	}

}
