/*
 * Keeps favourite channel keys in a one-column SQLite table whose column is the primary key, so
 * each key is stored at most once. allChannels reads them back ordered by rowid, addChannel
 * inserts, and removeChannel deletes by exact match.
 */
package com.cyritor.nuvitv.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/** Favourite channel keys (server name followed by channel id). */
public class FavouriteDB extends SQLiteOpenHelper {
    private static final String TABLE = "favourites";

    public FavouriteDB(Context context) {
        super(context, "favourites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (channel TEXT PRIMARY KEY)");
    }

    /**
     * Only version 1 exists, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Vector<String> allChannels() {
        Vector<String> list = new Vector<String>();
        // Ordering by rowid returns the keys in the order they were first added.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"channel"}, null, null, null, null, "rowid");
        while (c.moveToNext())
            list.add(c.getString(0));
        c.close();
        return list;
    }

    public void addChannel(String key) {
        ContentValues v = new ContentValues();
        v.put("channel", key);
        // CONFLICT_IGNORE turns adding a key that is already stored into a no-op instead of an
        // error.
        getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeChannel(String key) {
        getWritableDatabase().delete(TABLE, "channel = ?", new String[]{key});
    }
}
