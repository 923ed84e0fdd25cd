/*
 * Reads and writes the room_items link table, in which each row pairs a local room id with a local
 * item id. The insert and query methods open a handle themselves when none is open, while
 * deleteRoomItem needs an open handle beforehand.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class RoomItemsDBAdapter {
    /**
     *  all columns
     */
    public static final String ID = "id";
    public static final String ROOM = "room_id";
    public static final String ITEM = "item_id";

    public static final String DATABASE_TABLE = "room_items";
    private final Context c;
    private SQLiteDatabase db;
    private SQLManager manager;

    public RoomItemsDBAdapter(Context ctx) {
        this.c = ctx;
        manager = SQLManager.getInstance(ctx);
        manager.close();
    }

    public RoomItemsDBAdapter open() throws SQLException
    {
        // Takes a writable database from the manager on every call, replacing any handle already
        // held.
        db = manager.getWritableDatabase();
        return this;
    }

    public void close()
    {
        db.close();
    }

    public SQLiteDatabase getDB() {
        return db;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert.
     */
    public long createRoomItem(long roomId, long itemId){
        if(db == null || !db.isOpen())
            open();
        ContentValues cv = new ContentValues();
        cv.put(ROOM, roomId);
        cv.put(ITEM, itemId);
        return db.insert(DATABASE_TABLE, null, cv);
    }

    /**
     * Removes every link of the room and returns true when at least one existed.
     */
    public boolean deleteRoomItem(long roomId){
        return db.delete(DATABASE_TABLE, ROOM + "=" + roomId, null) > 0;
    }

    public Cursor getAllRoomItems() {
        if(db == null || !db.isOpen())
            open();
        return db.query(DATABASE_TABLE, new String[] {
                ROOM,
                ITEM
        }, null, null, null, null, null);
    }

    /**
     * Returns the room's links positioned on the first row; the cursor is empty when the room has
     * no items.
     */
    public Cursor getItemByRoomId(long roomId) throws SQLException {
        if(db == null || !db.isOpen())
            open();

        Cursor c =
                db.query(true, DATABASE_TABLE, new String[] {
                            ROOM,
                            ITEM
                }, ROOM + "=" + roomId, null, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public Context getC() {
        return c;
    }

}
