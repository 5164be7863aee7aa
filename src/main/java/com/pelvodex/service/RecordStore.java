/*
 * Keeps one row per item id and range number in the SQLite table record, stored in
 * download_record.db at schema version 1. Every method is synchronized, so RangeDownloaders of
 * several ranges take turns writing through the one helper.
 */
package com.pelvodex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The position that each range of an item has reached, so that a download resumes
public class RecordStore
    extends SQLiteOpenHelper
{

    public RecordStore(Context context)
    {
        super(context, "download_record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE record (id TEXT NOT NULL, thread INTEGER NOT NULL, position INTEGER NOT NULL, state INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (id, thread))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    // One per possible range, 0 where none is kept
    synchronized long[] getPositions(String id)
    {
        // The array has five slots indexed by the thread column, so thread numbers must lie in
        // 0..4. For example, rows (x, 0, 1200) and (x, 2, 500300) give [1200, 0, 500300, 0, 0].
        long positions[] = new long[5];
        Cursor cursor = getReadableDatabase().rawQuery("SELECT thread, position FROM record WHERE id = ?", new String[] {
            id
        });
        while(cursor.moveToNext())
            positions[cursor.getInt(0)] = cursor.getLong(1);
        cursor.close();
        return positions;
    }

    public synchronized void savePosition(String id, int thread, long position)
    {
        // INSERT OR REPLACE replaces the whole row for (id, thread), so state goes back to its
        // default 0 on every save.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO record (id, thread, position) VALUES (?, ?, ?)", new Object[] {
            id, Integer.valueOf(thread), Long.valueOf(position)
        });
    }

    synchronized void setState(int state, String id)
    {
        getWritableDatabase().execSQL("UPDATE record SET state = ? WHERE id = ?", new Object[] {
            Integer.valueOf(state), id
        });
    }

    synchronized void delete(String id)
    {
        // Removes the rows of every range of the item, so getPositions afterwards returns all
        // zeros.
        getWritableDatabase().delete("record", "id = ?", new String[] {
            id
        });
    }
}
