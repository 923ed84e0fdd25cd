/*
 * Stores recipients in a SQLite table and converts them to and from JSON for syncing. Each public
 * method first calls open, which takes a database handle from the singleton SQLManager only when
 * the shared db field is missing or closed, so the methods of one instance reuse one handle.
 * createTableFromJSON applies a map of uid to {name, updated, deleted} inside one transaction.
 * generateSyncUp builds the same shape from rows changed since a timestamp, serialising each row
 * with jsonDump. Getters that return a Cursor leave closing it to the caller, while the object
 * getters and the counter close their own.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.torvevan.eBSR.containers.Recipient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipientDBAdapter implements DBAdapterInterface {

    /**
     * Column names; every query, statement and ContentValues below is built from these constants,
     * so a column rename only needs changing here.
     */
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String DELETED_AT = "deleted_at";
    public static final String NAME = "name";

    /**
     * DATABASE_TABLE names the SQL table, while jsonName is the key getJSONName reports for this
     * table's section of sync data; both are currently "recipients".
     */
    public static final String DATABASE_TABLE = "recipients";
    public static final String jsonName = "recipients";

    public static final String TAG = "RecipientDBA";

    /**
     * Shared connection source from SQLManager.getInstance; open takes the database handle from
     * it.
     */
    private SQLManager manager;

    /**
     * Null until open runs; kept while still open, and replaced by a new handle from the manager
     * once closed.
     */
    private SQLiteDatabase db;

    public RecipientDBAdapter(Context ctx) {

        // The manager is closed as soon as it is fetched; the database handle is only taken later,
        // by open.
        this.manager = SQLManager.getInstance(ctx);
        this.manager.close();
    }

    /**
     * Open database for write operations
     */
    @Override
    public RecipientDBAdapter open() throws SQLException {

        // Reopening only when the handle is missing or closed keeps the open call at the top of
        // every method cheap.
        if (db == null || !db.isOpen()) {
            this.db = manager.getDb();
        }

        return this;
    }

    /**
     * Close database
     */
    @Override
    public void close() {
        // db stays null until open has run at least once, so close needs an earlier open; any
        // query method does one.
        db.close();
    }

    /**
     * Get main database
     */
    public SQLiteDatabase getDB() {
        return this.db;
    }

    /**
     * Get number of rows in table
     */
    public int getRecipientCount() {

        int i = 0;

        // Counts every row, including rows with a nonzero deleted_at, by running the unfiltered
        // query and reading the cursor size.
        Cursor cursor = getAllRecipients();

        if (cursor != null) {
            i = cursor.getCount();
            cursor.close();
        }

        return i;
    }

    /**
     * Insert, update or delete rows from a JSON object keyed by UID
     * without using createRecipient and updateRecipient
     */
    public void createTableFromJSON(JSONObject obj) throws JSONException {
        // Each key of obj is a uid and each value an object with "name", "updated" and optionally
        // "deleted"; an empty object gives null here, so no transaction starts and only the
        // compiled statements are closed.
        JSONArray array = obj.names();
        Cursor cursor = null;
        open();

        // Statements are compiled once and rebound for each entry; the insert fixes deleted_at at
        // 0.
        SQLiteStatement stmtInsert = db.compileStatement("INSERT INTO " + DATABASE_TABLE +
                "(" + UID + "," + CREATED_AT + "," + UPDATED_AT + "," + DELETED_AT + "," + NAME + ") VALUES (?,?,?,0,?)");

        SQLiteStatement stmtUpdate = db.compileStatement("UPDATE " + DATABASE_TABLE + " " +
                "SET " + UID + " = ?, " + UPDATED_AT + " = ?, " + DELETED_AT + " = ?, " + NAME + " = ? WHERE " + ID + " = ?");

        SQLiteStatement stmtDelete = db.compileStatement("DELETE FROM " + DATABASE_TABLE + " WHERE " + UID + " = ?");


        if (array != null) {

            try {
                // The whole batch commits together; a JSONException part-way, such as a missing
                // "name", skips setTransactionSuccessful, so endTransaction rolls back every row
                // already written.
                db.beginTransactionNonExclusive();

                for (int i = 0; i < array.length(); i++) {

                    JSONObject json = obj.getJSONObject(array.get(i).toString());

                    // The key is parsed as a double and truncated, so "42" and "42.0" both give 42
                    // and "42.9" also gives 42.
                    long uid = (long) Double.parseDouble(array.get(i).toString());

                    cursor = getRecipientByUid(uid);

                    // An unknown uid is inserted with deleted_at 0 only when its "deleted" field is
                    // missing, null or zero; otherwise the delete below finds nothing to remove.
                    if ((cursor == null || cursor.getCount() <= 0) && (json.isNull("deleted") || json.getLong("deleted") == 0)) {
                        stmtInsert.clearBindings();
                        stmtInsert.bindLong(1, uid);
                        stmtInsert.bindLong(2, uid);
                        stmtInsert.bindLong(3, json.getLong("updated"));
                        stmtInsert.bindString(4, json.getString("name"));
                        stmtInsert.executeInsert();


                    } else if (!json.isNull("deleted") && json.getLong("deleted") != 0) {
                        stmtDelete.clearBindings();
                        stmtDelete.bindLong(1, uid);
                        stmtDelete.executeUpdateDelete();

                    } else {

                        // Reaching this branch means the uid lookup found a row and "deleted" is
                        // missing or zero, so the cursor is non-null; getRecipientByUid already
                        // moved it to the first row.
                        long id = cursor.getLong(cursor.getColumnIndex(ID));

                        // The newer timestamp wins: with a stored updated_at of 100, an entry with
                        // updated 100 is ignored, while one with 150 overwrites the name and
                        // resets deleted_at to 0.
                        if (json.getLong("updated") > cursor.getLong(cursor.getColumnIndex(UPDATED_AT)) && id > 0) {
                            stmtUpdate.clearBindings();
                            stmtUpdate.bindLong(1, uid);
                            stmtUpdate.bindLong(2, json.getLong("updated"));
                            stmtUpdate.bindLong(3, 0);
                            stmtUpdate.bindString(4, json.getString("name"));
                            stmtUpdate.bindLong(5, id);
                            stmtUpdate.executeUpdateDelete();
                        }
                    }

                    // Each lookup cursor is closed before the next iteration replaces the
                    // variable.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Log.d("SQL-recipients", "successful");
                db.setTransactionSuccessful();

            } finally {
                Log.d("SQL-recipients", "end transac");
                db.endTransaction();
            }
        }

        // Closes a cursor still open after the loop; on the normal path each one is already
        // closed.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        stmtInsert.close();
        stmtUpdate.close();
        stmtDelete.close();

    }

    /**
     * Insert a new recipient into the database
     */
    public long createRecipient(long id, long uid, long created_at, long updated_at, String name) {

        // Inserts with deleted_at 0 and returns the new row id, or -1 when SQLiteDatabase.insert
        // fails.
        open();

        ContentValues initV = new ContentValues();
        initV.put(UID, uid);
        initV.put(CREATED_AT, created_at);
        initV.put(UPDATED_AT, updated_at);
        initV.put(DELETED_AT, 0);
        initV.put(NAME, name);

        return db.insert(DATABASE_TABLE, null, initV);
    }


    /**
     * Delete a particular recipient from database
     */
    public boolean deleteRecipient(long uid) {

        open();
        boolean b = false;

        // Hard delete keyed by uid, not by row id; returns true when at least one row matched.
        if (db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0) {
            b = true;
        }

        if (b) {
            Log.i(TAG, "Recipient : " + uid + " correctly deleted.");
        } else {
            Log.i(TAG, "Recipient : " + uid + " not deleted.");
        }

        return b;
    }

    /**
     * Get all recipients from database
     */
    public Cursor getAllRecipients() {

        open();
        // Columns come in the order ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, NAME, with no
        // filter or ordering; the caller must close the cursor.
        return db.query(DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        NAME
                },
                null, null, null, null, null);
    }

    /**
     * Get a recipient from database by name
     */
    public Recipient getRecipientObjectByName(String typeRecipient) throws SQLException {

        open();

        // escape single quotes for the SQL literal
        if (typeRecipient.contains("'")) {
            // Doubling each quote keeps the name inside the literal built below, so a name like
            // it's is matched as 'it''s'.
            typeRecipient = typeRecipient.replaceAll("'", "''");
        }

        // Returned even when nothing matches, keeping whatever the Recipient constructor set; only
        // the first matching row is copied, and only its id, uid and name.
        Recipient rec = new Recipient();

        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        NAME
                }, NAME + "='" + typeRecipient + "'",
                null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            rec.setDbId(cursor.getLong(cursor.getColumnIndex(ID)));
            rec.setUid(cursor.getLong(cursor.getColumnIndex(UID)));
            rec.setType(cursor.getString(cursor.getColumnIndex(NAME)));
        }

        if (cursor != null) {
            cursor.close();
        }

        return rec;
    }

    /**
     * Get a recipient from database by DB ID
     */
    public Recipient getRecipientObjectByDbId(long id) throws SQLException {
        open();

        // Same contract as the name lookup: an unmatched id yields an unfilled Recipient rather
        // than null.
        Recipient rec = new Recipient();

        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        NAME
                }, ID + "=" + id,
                null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            rec.setDbId(cursor.getLong(cursor.getColumnIndex(ID)));
            rec.setUid(cursor.getLong(cursor.getColumnIndex(UID)));
            rec.setType(cursor.getString(cursor.getColumnIndex(NAME)));
        }

        if (cursor != null) {
            cursor.close();
        }

        return rec;
    }

    /**
     * Get a recipient from database by UID
     */
    public Recipient getRecipientObjectByUid(long uid) throws SQLException {

        open();

        // Matches on the sync uid rather than the row id; an unmatched uid yields an unfilled
        // Recipient.
        Recipient rec = new Recipient();

        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        NAME
                }, UID + "=" + uid,
                null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            rec.setDbId(cursor.getLong(cursor.getColumnIndex(ID)));
            rec.setUid(cursor.getLong(cursor.getColumnIndex(UID)));
            rec.setType(cursor.getString(cursor.getColumnIndex(NAME)));
        }

        if (cursor != null) {
            cursor.close();
        }

        return rec;
    }

    /**
     * Get cursor on recipient from database by DB ID
     */
    public Cursor getRecipientByDbId(long rowId) throws SQLException {

        open();

        // The cursor is left on its first row; with no match moveToFirst only returns false, so
        // callers should check getCount before reading, and must close the cursor.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        NAME
                }, ID + "=" + rowId,
                null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Get cursor on recipient from database by UID
     */
    public Cursor getRecipientByUid(long uid) throws SQLException {

        open();

        // createTableFromJSON relies on this cursor already sitting on its first row when the uid
        // exists.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        NAME
                }, UID + "=" + uid,
                null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Update a recipient from database
     */
    public boolean updateRecipient(long id, long uid, long updated_at, long deleted_at, String name) {

        open();

        ContentValues args = new ContentValues();
        args.put(UID, uid);
        args.put(UPDATED_AT, updated_at);
        args.put(DELETED_AT, deleted_at);
        args.put(NAME, name);

        // Matches by row id, so the uid itself can be changed here; returns true when at least one
        // row was updated.
        return db.update(DATABASE_TABLE, args, ID + "=" + id, null) > 0;
    }

    @Override
    public JSONObject generateSyncUp(long last_sync) throws JSONException {

        JSONObject out = new JSONObject();

        Cursor cursor = null;

        if (db == null || !db.isOpen()) {
            open();
        }

        // The comparison is strict: with last_sync 100, a row stamped 100 is left out and one
        // stamped 101 is sent. Rows with a nonzero deleted_at are included and carry that value in
        // "deleted".
        cursor = db.query(true, DATABASE_TABLE, new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        NAME
                }, UPDATED_AT + " > " + last_sync,
                null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                JSONObject temp = jsonDump(cursor);

                // The key is the uid as a decimal string, the same shape createTableFromJSON reads
                // back.
                out.put(String.valueOf(cursor.getLong(cursor.getColumnIndex(UID))), temp);

                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return out;
    }

    /**
     * dump current row to json
     */
    public JSONObject jsonDump(Cursor cursor) throws JSONException {

        // Reads whichever row the cursor is on, so the caller positions it first; the cursor must
        // include the NAME, UPDATED_AT and DELETED_AT columns.
        JSONObject out = new JSONObject();

        out.put("name", cursor.getString(cursor.getColumnIndex(NAME)));
        out.put("updated", cursor.getLong(cursor.getColumnIndex(UPDATED_AT)));
        out.put("deleted", cursor.getLong(cursor.getColumnIndex(DELETED_AT)));

        return out;
    }

    @Override
    public String getJSONName() {
        // The key under which this adapter's data sits in sync JSON.
        return jsonName;
    }
}
