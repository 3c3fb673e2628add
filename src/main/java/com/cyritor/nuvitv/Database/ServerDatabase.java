/*
 * Keeps portal records in an SQLite table and mirrors them into Server.servers. createInstance
 * opens the one shared instance and loads the list, and add, update, delete and setActive each
 * write first and then reload every row. getInstance returns null until createInstance has run,
 * which is why Host.addPortal calls createInstance first. Row ids come from AUTOINCREMENT and are
 * written back into the Server on add.
 */
package com.cyritor.nuvitv.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyritor.nuvitv.Server;

import java.util.Vector;

/** The stored portals; every read and change refreshes Server's static list. */
public class ServerDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "servers";
    private static ServerDatabase instance;

    private ServerDatabase(Context context) {
        super(context, "servers.db", null, 1);
    }

    public static synchronized ServerDatabase createInstance(Context context) {
        if (instance == null) {
            // The application context is held rather than the caller's, so the shared instance
            // does not keep an activity alive.
            instance = new ServerDatabase(context.getApplicationContext());
            // Loading the rows at once fills Server.servers before any caller reads it.
            instance.getServers();
        }
        return instance;
    }

    public static ServerDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, servername TEXT, host TEXT,"
                + " mac TEXT, username TEXT, password TEXT, credential_used INTEGER, active INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Vector<Server> getServers() {
        Vector<Server> list = new Vector<Server>();
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"id", "servername", "host", "mac", "username",
                "password", "credential_used", "active"}, null, null, null, null, "id");
        while (c.moveToNext()) {
            list.add(new Server(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getInt(6) != 0, c.getInt(7) != 0));
        }
        c.close();
        // The list is replaced while holding Server.servers' own lock, so a reader that locks it
        // too never sees it half filled.
        synchronized (Server.servers) {
            Server.servers.clear();
            Server.servers.addAll(list);
        }
        return list;
    }

    private static ContentValues values(Server server) {
        ContentValues v = new ContentValues();
        v.put("servername", server.getServername());
        v.put("host", server.getHost());
        v.put("mac", server.getMac());
        v.put("username", server.getUsername());
        v.put("password", server.getPassword());
        // Booleans are stored as 1 or 0 and read back as true for any non-zero value.
        v.put("credential_used", server.isCredetialUsed() ? 1 : 0);
        v.put("active", server.isActive() ? 1 : 0);
        return v;
    }

    private static String[] id(Server server) {
        return new String[]{String.valueOf(server.getId())};
    }

    public long addServer(Server server) {
        // insert returns the new row id, or -1 if the insert fails; the id is stored into the
        // server so later update, delete and setActive calls match its row.
        long id = getWritableDatabase().insert(TABLE, null, values(server));
        server.setId((int) id);
        getServers();
        return id;
    }

    public void updateServer(Server server) {
        getWritableDatabase().update(TABLE, values(server), "id = ?", id(server));
        getServers();
    }

    public void deleteServer(Server server) {
        getWritableDatabase().delete(TABLE, "id = ?", id(server));
        getServers();
    }

    /** Makes this portal the only active one. */
    public void setActive(Server server) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("active", 0);
        // Clearing the flag on every row and then setting it on this id leaves exactly one active
        // row when the id exists, and none when it does not.
        db.update(TABLE, v, null, null);
        v.put("active", 1);
        db.update(TABLE, v, "id = ?", id(server));
        // The passed object is not one of the instances that getServers builds again, so its own
        // flag is set here.
        server.setActive(true);
        getServers();
    }
}
