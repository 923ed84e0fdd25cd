/*
 * Maintains the link table whose rows pair a hesitation row id with an image row id. open() must
 * run once before any other method, because each of them reads db.isOpen() and reopens through the
 * shared SQLManager only when the handle is closed. Query methods return cursors already moved to
 * their first row, and the caller closes them; the existence check closes its own cursor.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class HesitationImagesDBAdapter {

    public static final String TAG = "HesitationImagesDBA";


    // Database table
    public static final String DATABASE_TABLE = "hesitation_images";

    // Name of columns
    public static final String ID = "id";
    public static final String HESITATION = "hesitation_id";
    public static final String IMAGE = "image_id";

    private SQLiteDatabase db;
    private SQLManager manager;

    /**
     * Only fetches the SQLManager singleton and obtains no database handle, so open() has to be
     * called before the first query.
     */
    public HesitationImagesDBAdapter(Context context){
        manager = SQLManager.getInstance(context);
        manager.close();

    }

    /**
     * Keeps the current handle while it is open and otherwise asks the manager for one, then
     * returns the adapter so calls can be chained.
     */
    public HesitationImagesDBAdapter open() throws SQLException {
        if (db == null || !db.isOpen())
            db = manager.getDb();
        return this;
    }

    public void close() {
        db.close();
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long createHesitationImage(long hesitation_db_id,long image_db_id){
        if (!db.isOpen()) {
            open();
        }


        ContentValues values = new ContentValues();
        values.put(HESITATION,hesitation_db_id);
        values.put(IMAGE,image_db_id);


        Log.i(TAG, "HesitationImage : " + hesitation_db_id+"/"+image_db_id + " correctly added.");

        return db.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Removes every link of the given hesitation id, whatever image it points to;
     * deleteImageHesitation below does the same keyed on the image id.
     */
    public void deleteHesitationImage(long dbId){
        if (!db.isOpen()) {
            open();
        }
        db.delete(DATABASE_TABLE, HESITATION+"="+dbId, null);
    }
    public void deleteImageHesitation(long dbId){
        if (!db.isOpen()) {
            open();
        }
        db.delete(DATABASE_TABLE, IMAGE+"="+dbId, null);
    }

    public Cursor getAllHesitationImages() {
        if (!db.isOpen()) {
            open();
        }

        String[] columns = new String[]{
                ID,
                HESITATION,
                IMAGE
        };

        return db.query(DATABASE_TABLE, columns, null, null, null, null, null);
    }

    /**
     * True when at least one row links this exact image and hesitation pair; the finally block
     * closes the cursor on either return.
     */
    public boolean doesHesitationImageExists (long hesitationId,long imageId) throws SQLException {

        if (!db.isOpen()) {
            open();
        }

        String[] columns = new String[]{
                ID,
                HESITATION,
                IMAGE
        };

        Cursor mCursor = db.query(true, DATABASE_TABLE, columns, IMAGE + "=" + imageId+" AND "+HESITATION+"="+hesitationId, null, null, null, null, null);

        if (mCursor == null) {
            return false;
        }
        try {
            return mCursor.getCount() > 0;
        } finally {
            mCursor.close();
        }
    }
    /**
     * The caller owns the returned cursor and must close it; when no row matches, getCount() is 0
     * and the cursor has no current row.
     */
    public Cursor getImageByImageId (long imageId) throws SQLException {

        if (!db.isOpen()) {
            open();
        }

        String[] columns = new String[]{
                ID,
                HESITATION,
                IMAGE
        };

        Cursor mCursor = db.query(true, DATABASE_TABLE, columns, IMAGE + "=" + imageId, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
    public Cursor getImageByHesitationId (long hesitationId) throws SQLException {

        if (!db.isOpen()) {
            open();
        }

        String[] columns = new String[]{
                ID,
                HESITATION,
                IMAGE
        };

        Cursor mCursor = db.query(true, DATABASE_TABLE, columns,HESITATION+"="+hesitationId, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
}
