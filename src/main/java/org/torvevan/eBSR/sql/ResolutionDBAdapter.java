/*
 * Keeps resolution values in a SQLite table addressed both by row id and by a sync uid. It uses
 * the same lazy-open pattern as the recipient adapter: every method calls open, which takes a
 * handle from the singleton SQLManager only when none is open. createTableFromJSON merges a map of
 * uid to {value_of, updated, deleted} in one transaction, and the other methods insert, delete,
 * update and look up single rows. Getters that return a Cursor leave closing it to the caller; the
 * count and id lookups close their own.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResolutionDBAdapter {

    /**
     * Column names used by every query and statement; value_of holds the resolution number.
     */
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String DELETED_AT = "deleted_at";
    public static final String VALUE_OF = "value_of";

    public static final String DATABASE_TABLE = "resolutions";

    public static final String TAG = "ResolutionDBA";

    private SQLManager manager;

    private SQLiteDatabase db;

    /**
     * The manager is closed as soon as it is fetched; the database handle is taken later, by open.
     */
    public ResolutionDBAdapter(Context ctx) {
        this.manager = SQLManager.getInstance(ctx);
        this.manager.close();
    }

    /**
     * Open database for write operations
     */
    public ResolutionDBAdapter open() throws SQLException {

        if (db == null || !db.isOpen()) {
            this.db = manager.getDb();
        }

        return this;
    }

    /**
     * Close database
     */
    public void close() {
        // Needs an earlier open, since db starts null.
        db.close();
    }

    /**
     * Get number of rows in table
     */
    public int getResolutionCount() {

        int i = 0;

        Cursor cursor = getAllResolutions();

        if (cursor != null) {
            i = cursor.getCount();
            cursor.close();
        }

        return i;
    }

    /**
     * Insert, update or delete rows from a JSON object keyed by UID
     * without using createResolution and updateResolution
     */
    public void createTableFromJSON(JSONObject obj) throws JSONException {
        // Keys are uids; an empty object gives null names, so nothing is written and only the
        // statements are closed.
        JSONArray array = obj.names();
        Cursor cursor = null;
        open();

        SQLiteStatement stmtInsert = db.compileStatement("INSERT INTO " + DATABASE_TABLE +
                "(" + UID + "," + CREATED_AT + "," + UPDATED_AT + "," + DELETED_AT + "," + VALUE_OF + ") VALUES (?,?,?,0,?)");

        // Unlike the insert, the update leaves uid unchanged and matches on the row id.
        SQLiteStatement stmtUpdate = db.compileStatement("UPDATE " + DATABASE_TABLE + " " +
                "SET " + UPDATED_AT + " = ?, " + DELETED_AT + " = ?," + VALUE_OF + " = ? WHERE " + ID + " = ?");

        SQLiteStatement stmtDelete = db.compileStatement("DELETE FROM " + DATABASE_TABLE + " WHERE " + UID + " = ?");


        if (array != null) {

            try {
                // One transaction covers the whole batch; if an entry lacks "updated" or
                // "value_of", the JSONException skips setTransactionSuccessful and everything
                // written so far is rolled back.
                db.beginTransactionNonExclusive();

                for (int i = 0; i < array.length(); i++) {

                    JSONObject json = obj.getJSONObject(array.get(i).toString());

                    // Truncating parse: "7", "7.0" and "7.9" all become 7.
                    final long uid = (long) Double.parseDouble(array.get(i).toString());

                    cursor = getResolutionByUid(uid);

                    // An unknown uid is inserted with deleted_at 0 only when its "deleted" field is
                    // missing, null or zero; otherwise the delete below finds nothing to remove.
                    if ((cursor == null || cursor.getCount() <= 0) && (json.isNull("deleted") || json.getLong("deleted") == 0)) {
                        stmtInsert.clearBindings();
                        stmtInsert.bindLong(1, uid);
                        stmtInsert.bindLong(2, uid);
                        stmtInsert.bindLong(3, json.getLong("updated"));
                        // getInt requires value_of to fit in an int; the value is then stored
                        // through bindLong.
                        stmtInsert.bindLong(4, json.getInt("value_of"));
                        stmtInsert.executeInsert();


                    } else if (!json.isNull("deleted") && json.getLong("deleted") != 0) {
                        stmtDelete.clearBindings();
                        stmtDelete.bindLong(1, uid);
                        stmtDelete.executeUpdateDelete();

                    } else {

                        long id = cursor.getLong(cursor.getColumnIndex(ID));

                        // Only a strictly newer timestamp wins: with a stored 200, an incoming 200
                        // leaves the row alone, while 250 rewrites value_of and resets deleted_at
                        // to 0. The cursor is non-null here because the lookup matched.
                        if (json.getLong("updated") > cursor.getLong(cursor.getColumnIndex(UPDATED_AT)) && id > 0) {
                            stmtUpdate.clearBindings();
                            stmtUpdate.bindLong(1, json.getLong("updated"));
                            stmtUpdate.bindLong(2, 0);
                            stmtUpdate.bindLong(3, json.getInt("value_of"));
                            stmtUpdate.bindLong(4, id);
                            stmtUpdate.executeUpdateDelete();
                        }
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Log.d("SQL-resolutions", "successful");
                db.setTransactionSuccessful();

            } finally {
                Log.d("SQL-resolutions", "end transac");
                db.endTransaction();
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        stmtInsert.close();
        stmtUpdate.close();
        stmtDelete.close();

    }

    /**
     * Insert a new resolution into the database
     */
    public long createResolution(long uid, long created_at, long updated_at, int value_of) {

        // Inserts with deleted_at 0 and returns the new row id, or -1 when insert fails.
        open();

        ContentValues initV = new ContentValues();
        initV.put(UID, uid);
        initV.put(CREATED_AT, created_at);
        initV.put(UPDATED_AT, updated_at);
        initV.put(DELETED_AT, 0);
        initV.put(VALUE_OF, value_of);

        Log.i(TAG, "Resolution : " + value_of + " correctly added.");

        return db.insert(DATABASE_TABLE, null, initV);
    }


    /**
     * Delete a particular resolution from database
     */
    public boolean deleteResolution(long uid) {

        open();
        boolean b = false;

        // Deletes by uid; returns true when at least one row was removed.
        if (db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0) {
            b = true;
        }

        if (b) {
            Log.i(TAG, "Resolution : " + uid + " correctly deleted.");
        } else {
            Log.i(TAG, "Resolution : " + uid + " not deleted.");
        }

        return b;
    }

    /**
     * Get all resolutions from database
     */
    public Cursor getAllResolutions() {

        if (db == null || !db.isOpen()) {
            open();
        }

        // Returns all rows, with no filter on deleted_at and no ordering.
        return db.query(DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        VALUE_OF
                },
                null, null, null, null, null);
    }

    /**
     * Get the DB ID of a resolution by its value, 0 if not found
     */
    public long getResolutionDbIdByValue(int resolution) {

        open();
        // Returns 0 when no row has that value; if several rows do, the first one returned is
        // used.
        long dbId = 0;
        Cursor cursor = null;

        cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        VALUE_OF
                }, VALUE_OF + "=" + resolution,
                null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            dbId = cursor.getLong(cursor.getColumnIndex(ID));
        }

        if (cursor != null) {
            cursor.close();
        }

        return dbId;
    }

    /**
     * Get cursor on resolution from database by DB ID
     */
    public Cursor getResolutionByDbId(long rowId) throws SQLException {

        open();

        // The cursor is left on its first row; callers should check getCount before reading, and
        // must close it.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        VALUE_OF
                }, ID + "=" + rowId,
                null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Get cursor on resolution from database by UID
     */
    public Cursor getResolutionByUid(long uid) throws SQLException {

        open();

        // createTableFromJSON depends on this cursor being on its first row when the uid exists.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        VALUE_OF
                }, UID + "=" + uid,
                null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Update a resolution from database
     */
    public boolean updateResolution(long id, long uid, long updated_at, long deleted_at, int value_of) {

        open();

        // uid is not written, so only the timestamps and the value of the row with this id change;
        // returns true when a row matched.
        ContentValues args = new ContentValues();
        args.put(UPDATED_AT, updated_at);
        args.put(DELETED_AT, deleted_at);
        args.put(VALUE_OF, value_of);

        Log.i(TAG, "Resolution : " + value_of + " correctly updated.");


        return db.update(DATABASE_TABLE, args, ID + "=" + id, null) > 0;
    }
}
