/*
 * Keeps the local extra_fields table in step with a JSON object keyed by uid, and offers cursor
 * queries over that table. createTableFromJSON compiles insert, update and delete statements once.
 * It then walks the keys inside one transaction, looks each uid up through getExtraFieldByUid, and
 * picks update, delete or insert for it. Every query first calls open(), which reuses the current
 * handle or fetches one from the shared SQLManager. Returned cursors belong to the caller, who
 * must close them.
 */
package org.torvevan.eBSR.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraFieldsDBAdapter {
    // This class is the data access object for the extra_fields table
    public static final String TAG = "ExtraFieldDBA";

    // Labels for ExtraFields Table
    public static final String ID = "id";
    public final static String UID = "uid";
    public static final String UPDATED_AT = "updated_at";
    public final static String CREATED_AT = "created_at";
    public final static String DELETED_AT = "deleted_at";
    public final static String PRIMARY = "is_primary";
    public final static String LOCALES_NAME = "name";

    // TABLE
    public static final String DATABASE_TABLE = "extra_fields";

    // Allows access to the underlying database
    private SQLiteDatabase db;
    private SQLManager manager;

    public ExtraFieldsDBAdapter(Context ctx) {
        // Obtain the shared manager; the database is opened lazily by open()
        manager = SQLManager.getInstance(ctx);
        manager.close();
    }

    /**
     * Open ExtraFields table for reading or writing
     *
     * @return DBA Db adapter instance
     * @throws SQLException
     */
    public ExtraFieldsDBAdapter open() throws SQLException {
        // A null or closed handle is replaced from the manager, so repeated calls are cheap and a
        // query made after close() reopens the database.
        if (db == null || !db.isOpen()) db = manager.getDb();

        return this;
    }

    public void close() {
        // Needs a prior open(), because db stays null until one of the querying methods or open()
        // has run.
        db.close();
    }

    public int getExtraFieldsCount() {
        // Counts by loading a cursor over every row and reading its size; a null cursor counts as
        // zero.
        Cursor cursor = getAllExtraFields();
        int count = cursor != null ? cursor.getCount() : 0;
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    public void createTableFromJSON(JSONObject result) throws JSONException {

        // The keys are uids written as strings; names() gives null for an empty object, which
        // sends control to the else branch that only closes the statements.
        JSONArray extrafields = result.names();

        this.open();

        String sqlInsert = "INSERT INTO " + DATABASE_TABLE +
                "(" + UID + "," +
                CREATED_AT + "," +
                UPDATED_AT + "," +
                DELETED_AT + "," +
                PRIMARY + "," +
                LOCALES_NAME + ") VALUES (?,?,?,0,?,?)";

        // Each statement is compiled once and reused for every key; clearBindings before each run
        // drops the previous key's arguments.
        SQLiteStatement statementInsert = db.compileStatement(sqlInsert);

        String sqlUpdate = "UPDATE " + DATABASE_TABLE + " SET " +
                UPDATED_AT + " = ?, " +
                DELETED_AT + " = ?," +
                PRIMARY + " = ?," +
                LOCALES_NAME + " = ? " +
                "WHERE " + UID + " = ?";

        SQLiteStatement statementUpdate = db.compileStatement(sqlUpdate);

        String sqlDelete = "DELETE FROM " + DATABASE_TABLE +
                " WHERE " + UID + " = ?";

        SQLiteStatement statementDelete = db.compileStatement(sqlDelete);

        Cursor cursor = null;


        if (extrafields != null) {

            try {
                // The whole sync commits or rolls back together: if a JSON read throws,
                // setTransactionSuccessful is skipped and endTransaction in the finally block
                // discards every row written so far.
                db.beginTransactionNonExclusive();

                for (int i = 0; i < extrafields.length(); i++) {
                    JSONObject jsonExtrafields = result.getJSONObject(extrafields.get(i).toString());
                    // Parsing through double accepts keys such as "12" and "12.0", both giving 12;
                    // a fraction is truncated, so "12.7" also gives 12, and a non-numeric key
                    // throws NumberFormatException.
                    long uid = (long) Double.parseDouble(extrafields.get(i).toString());

                    cursor = getExtraFieldByUid(uid);

                    // A row already stored for this uid is updated or removed; otherwise a new row
                    // is inserted, unless the entry is marked deleted.
                    if (cursor != null && cursor.getCount() > 0) {
                        // A missing, null or zero "deleted" marks a live entry, so {"deleted": 0}
                        // updates the row while {"deleted": 5} removes it.
                        if (jsonExtrafields.isNull("deleted") || jsonExtrafields.getLong("deleted") == 0L) {
                            statementUpdate.clearBindings();
                            statementUpdate.bindLong(1, jsonExtrafields.getLong("updated"));       // updated_at
                            statementUpdate.bindLong(2, 0L);                                        // deleted_at
                            // Boolean true is stored as 0 and false as 1.
                            statementUpdate.bindLong(3, (jsonExtrafields.getBoolean("is_primary")) == true ? 0 : 1); // is_primary
                            // The nested locales object is stored as its JSON text in the name
                            // column.
                            statementUpdate.bindString(4, jsonExtrafields.getJSONObject("locales_name").toString());  // locales_name
                            statementUpdate.bindLong(5, uid);
                            statementUpdate.executeUpdateDelete();

                        } else {
                            statementDelete.clearBindings();
                            statementDelete.bindLong(1, uid);                // uid
                            statementDelete.executeUpdateDelete();
                        }
                    } else if (jsonExtrafields.isNull("deleted") || jsonExtrafields.getLong("deleted") == 0L) {
                        statementInsert.clearBindings();
                        statementInsert.bindLong(1, uid);                                          // uid
                        statementInsert.bindLong(2, uid);                                          // created_at
                        statementInsert.bindLong(3, jsonExtrafields.getLong("updated"));     // updated_at
                        statementInsert.bindLong(4, (jsonExtrafields.getBoolean("is_primary")) == true ? 0 : 1); // is_primary
                        statementInsert.bindString(5, jsonExtrafields.getJSONObject("locales_name").toString());  // locales_name
                        statementInsert.executeInsert();
                    }

                    // Closing each lookup cursor inside the loop keeps at most one open at a time;
                    // the finally check covers a cursor left open when an exception breaks the
                    // loop.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log.d("SQL-extra_fields", "successful");
                db.setTransactionSuccessful();
            } finally {
                Log.d("SQL-extra_fields", "end transac");
                db.endTransaction();
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // The statements are closed on both the normal and the exceptional path.
                statementInsert.close();
                statementUpdate.close();
                statementDelete.close();
            }

        } else {
            statementInsert.close();
            statementUpdate.close();
            statementDelete.close();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

    }

    /**
     * Return a Cursor over the list of all extrafields in the database
     *
     * @return Cursor over all extra fields
     */
    public Cursor getAllExtraFields() {

        this.open();
        // No selection or ordering is given, so every row is returned in whatever order SQLite
        // yields.
        return db.query(DATABASE_TABLE, new String[]{ID, UID,
                CREATED_AT, UPDATED_AT, DELETED_AT, PRIMARY, LOCALES_NAME},
                null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the extraField that matches the given uid
     *
     * @param uid uid of the extra field to retrieve
     * @return Cursor positioned to matching extra field, if found
     * @throws SQLException Db Based Exception Handling
     */
    public Cursor getExtraFieldByUid(long uid) throws SQLException {

        this.open();

        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[]{ID, UID,
                                CREATED_AT, UPDATED_AT, DELETED_AT, PRIMARY, LOCALES_NAME}, UID + "=" + uid, null,
                        null, null, null, null);
        if (mCursor != null) {
            // When nothing matches, the cursor is left with a count of zero, which callers test
            // before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getExtraFieldByDbId(Long ExtraFieldId) {
        this.open();

        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[]{ID, UID,
                                CREATED_AT, UPDATED_AT, DELETED_AT, PRIMARY, LOCALES_NAME}, ID + "=" + ExtraFieldId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

}
