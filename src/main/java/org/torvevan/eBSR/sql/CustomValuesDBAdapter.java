/*
 * Keeps values that link an extra field to a hesitation or a warning in the SQLite "custom_values"
 * table and syncs them with a server. Server data comes as a JSON object keyed by uid:
 * createTableFromJSON updates existing rows, hard-deletes rows flagged as deleted and inserts new
 * ones. For new rows it looks up the referenced extra field, hesitation and warning through their
 * own adapters, which it gets from MainActivity's manager. The lookup methods return cursors
 * already moved to their first row. generateSyncUp returns each row whose updated_at is later than
 * the last sync, in the same key names the merge reads. All methods share one db handle, which
 * open() reuses while it is still open.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomValuesDBAdapter implements DBAdapterInterface {

    public static final String TAG = "CustomValuesDBA";

    // Table database Name
    public static final String DATABASE_TABLE = "custom_values";

    public static final String jsonName = "custom_values";

    // Table database columns
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String DELETED_AT = "deleted_at";
    /**
     * These three columns hold the uids of the linked extra field, hesitation and warning, or 0
     * when the link was not found during a merge.
     */
    public static final String EXTRA_FIELD = "extra_field_id";
    public static final String HESITATION = "hesitation_id";
    public static final String WARNING = "warning_id";
    /**
     * Holds the value string itself; it goes out as "value" in jsonDump and is filled from "value"
     * on insert and update.
     */
    public static final String TYPE = "type";

    private SQLiteDatabase db;
    private SQLManager manager;

    public CustomValuesDBAdapter(Context context) {
        manager = SQLManager.getInstance(context);
        manager.close();
    }

    @Override
    public CustomValuesDBAdapter open() throws SQLException {
        // Reuses the current handle while it is open and asks the manager for one only when there
        // is none or it was closed, so repeated calls are cheap.
        if (db == null || !db.isOpen()) {
            db = manager.getDb();
        }
        return this;
    }

    @Override
    public void close() {
        db.close();
    }

    /**
     * Counts every row, including ones with a nonzero deleted_at, because getAllCustomValues uses
     * no filter.
     */
    public int getCustomValuesCount() {
        Cursor c = getAllCustomValues();
        if (c != null) {
            int count = c.getCount();
            c.close();
            return count;
        } else {
            return 0;
        }
    }

    public Cursor getAllCustomValues() {
        open();

        return db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,
                EXTRA_FIELD, HESITATION, TYPE, WARNING}, null, null, null, null, null);
    }


    /**
     * This function is used to create, update or delete the entries described by the given JSON
     *
     * @param jsonObj The JSON that needs to be parsed
     * @throws JSONException
     */
    public void createTableFromJSON(JSONObject jsonObj) throws JSONException {

        JSONArray jsonArray = jsonObj.names();

        // The three related adapters are opened before the loop because new rows resolve their
        // references through them.
        ExtraFieldsDBAdapter extraFieldsDBAdapter = MainActivity.getManager().getExtraFieldsAdapter();
        HesitationDBAdapter hesitationDBAdapter = MainActivity.getManager().getHesitationAdapter();
        WarningDBAdapter warningDBAdapter = MainActivity.getManager().getWarningAdapter();

        open();
        extraFieldsDBAdapter.open();
        hesitationDBAdapter.open();
        warningDBAdapter.open();

        SQLiteStatement insertStmt, updateStmt, deleteStmt;
        // deleted_at is fixed at 0 in the SQL text, so this statement has seven placeholders, not
        // eight.
        insertStmt = db.compileStatement("INSERT INTO " + DATABASE_TABLE +
                "(" + UID + "," + CREATED_AT + "," + UPDATED_AT + "," + DELETED_AT + "," + EXTRA_FIELD
                + "," + HESITATION + "," + TYPE + "," + WARNING + ") VALUES (?,?,?,0,?,?,?,?)");

        // Sets updated_at, deleted_at and the value of an existing row; the linked extra field,
        // hesitation and warning are left unchanged.
        updateStmt = db.compileStatement("UPDATE " + DATABASE_TABLE + " SET " + UPDATED_AT + " = ?, " +
                DELETED_AT + " = ?, " + TYPE + " = ? WHERE " + UID + " = ?");

        deleteStmt = db.compileStatement("DELETE FROM " + DATABASE_TABLE + " WHERE " + UID + " = ?");

        if (jsonArray != null) {

            try {
                // One transaction covers the whole batch: a JSONException from any entry skips
                // setTransactionSuccessful, so endTransaction rolls back everything written by
                // this call.
                db.beginTransactionNonExclusive();

                for (int j = 0; j < jsonArray.length(); j++) {

                    JSONObject obj = jsonObj.getJSONObject(jsonArray.get(j).toString());

                    // The key string is parsed as a double and then cast, so "42" and "4.2E1" both
                    // give uid 42.
                    long uid = (long) java.lang.Double.parseDouble(jsonArray.get(j).toString());

                    Cursor existCustomValue = getCustomValueByUid(uid);
                    if (existCustomValue != null && existCustomValue.getCount() > 0) {
                        // The has check keeps isNull and getLong from running on a missing key;
                        // only a present, non-null, nonzero "deleted" removes the row.
                        if (obj.has("deleted") && !obj.isNull("deleted") && obj.getLong("deleted") != 0) {
                            deleteStmt.clearBindings();
                            deleteStmt.bindLong(1, uid);
                            deleteStmt.executeUpdateDelete();
                        } else {
                            updateStmt.clearBindings();
                            updateStmt.bindLong(1, obj.getLong("updated"));
                            // Binding 0 clears any earlier deletion mark, so an update from the
                            // server makes the row live again.
                            updateStmt.bindLong(2, 0);
                            updateStmt.bindString(3, obj.getString("value"));
                            updateStmt.bindLong(4, uid);

                            updateStmt.executeUpdateDelete();
                        }
                    } else if (!(obj.has("deleted") && !obj.isNull("deleted") && obj.getLong("deleted") != 0)) {
                        // Each reference is looked up by uid in its own table; when nothing is
                        // found, the stored link stays 0 and no error is raised.
                        Cursor extra_field = extraFieldsDBAdapter.getExtraFieldByUid(obj.getLong("extra_field"));
                        long extra_field_uid = 0L;
                        if (extra_field != null && extra_field.getCount() > 0) {
                            // The column is read by this class's UID constant, which is the name
                            // "uid", from the returned cursor without moving it.
                            extra_field_uid = extra_field.getLong(extra_field.getColumnIndex(UID));
                        }
                        if (extra_field != null && !extra_field.isClosed())
                            extra_field.close();

                        Cursor hesitation = hesitationDBAdapter.getHesitationByUid(obj.getLong("hesitation"));
                        long hesitation_uid = 0L;
                        if (hesitation != null && hesitation.getCount() > 0) {
                            hesitation_uid = hesitation.getLong(hesitation.getColumnIndex(UID));
                        }
                        if (hesitation != null && !hesitation.isClosed())
                            hesitation.close();

                        Cursor warning = warningDBAdapter.getWarningByUid(obj.getLong("warning"));
                        long warning_uid = 0L;
                        if (warning != null && warning.getCount() > 0) {
                            warning_uid = warning.getLong(warning.getColumnIndex(UID));
                        }
                        if (warning != null && !warning.isClosed())
                            warning.close();

                        // The binds follow the placeholders in order: uid, created_at (the uid
                        // again), updated_at, extra field, hesitation, value and warning.
                        insertStmt.clearBindings();
                        insertStmt.bindLong(1, uid);
                        insertStmt.bindLong(2, uid);
                        insertStmt.bindLong(3, obj.getLong("updated"));
                        insertStmt.bindLong(4, extra_field_uid);
                        insertStmt.bindLong(5, hesitation_uid);
                        insertStmt.bindString(6, obj.getString("value"));
                        insertStmt.bindLong(7, warning_uid);

                        insertStmt.executeInsert();
                    }
                    if (existCustomValue != null)
                        existCustomValue.close();
                }

                Log.d("SQL-" + DATABASE_TABLE, "successful");
                db.setTransactionSuccessful();
            } finally {
                Log.d("SQL-" + DATABASE_TABLE, "end transac");
                db.endTransaction();
                insertStmt.close();
                updateStmt.close();
                deleteStmt.close();
            }
        } else {
            insertStmt.close();
            updateStmt.close();
            deleteStmt.close();
        }
    }

    /**
     * createdAt goes to created_at and updatedAt to updated_at, and type holds the value.
     * Returns the new row id, or -1 if the insert failed.
     */
    public long createCustomValue(long uid, long createdAt, long updatedAt, long extra_field_id, long hesitation_id, String type, long warning) {

        // Unlike the merge, the reference uids are stored as given, with no lookup in the related
        // tables.
        ContentValues initialValues = new ContentValues();

        initialValues.put(UID, uid);
        initialValues.put(CREATED_AT, createdAt);
        initialValues.put(UPDATED_AT, updatedAt);
        initialValues.put(DELETED_AT, 0);
        initialValues.put(EXTRA_FIELD, extra_field_id);
        initialValues.put(HESITATION, hesitation_id);
        initialValues.put(TYPE, type);
        initialValues.put(WARNING, warning);

        open();

        long num = db.insert(DATABASE_TABLE, null, initialValues);

        Log.i(TAG, "1 Custom value : " + num + " correctly added.");

        return num;
    }

    public Cursor getCustomValueByUid(long uid) throws SQLException {
        open();
        // The uid is a long joined into the WHERE text, and the cursor is moved to the first row
        // so callers can read it at once; with no match getCount() is 0.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,
                        EXTRA_FIELD, HESITATION, TYPE, WARNING}, UID + "=" + uid, null,
                null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Stamps updated_at with the current time so the next generateSyncUp sends the row. The lookup
     * before the update only feeds the log line.
     */
    public boolean updateCustomValue(long uid, String value) {

        open();
        ContentValues args = new ContentValues();
        args.put(UPDATED_AT, DataManager.getCurrentTimeMillis());
        args.put(TYPE, value);

        Cursor tmp = getCustomValueByUid(uid);

        if (tmp != null && tmp.getCount() > 0) {
            Log.i(TAG, "1 Custom value : " + tmp.getLong(tmp.getColumnIndex(ID)) + " correctly updated.");
        }
        if (tmp != null)
            tmp.close();

        // Returns true only when a row with this uid exists and was changed.
        return db.update(DATABASE_TABLE, args, UID + "=" + uid, null) > 0;
    }

    /**
     * Returns all rows linked to this warning, positioned on the first row.
     */
    public Cursor getCustomValueByWarningId(long warning_id) throws SQLException {
        open();
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,
                        EXTRA_FIELD, HESITATION, TYPE, WARNING}, WARNING + "=" + warning_id, null,
                null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public Cursor getCustomValueByWarningExtra(long warning_id, long extra_field_id) throws SQLException {
        open();
        // Both conditions must match, giving at most the rows that link this warning to this extra
        // field.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,
                        EXTRA_FIELD, HESITATION, TYPE, WARNING}, WARNING + "=" + warning_id + " AND " + EXTRA_FIELD + "="
                        + extra_field_id, null, null, null, null,
                null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public Cursor getCustomValueByHesitationId(long hesitation_id) throws SQLException {
        open();
        // Works the same way as the warning lookup, but filters on hesitation_id instead.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,
                        EXTRA_FIELD, HESITATION, TYPE, WARNING}, HESITATION + "=" + hesitation_id, null,
                null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public Cursor getCustomValueByHesitationExtra(long hesitation_id, long extra_field_id) throws SQLException {
        open();
        // Requires both the hesitation and the extra field to match, joined with AND.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,
                        EXTRA_FIELD, HESITATION, TYPE, WARNING}, HESITATION + "=" + hesitation_id + " AND "
                        + EXTRA_FIELD + "=" + extra_field_id, null,
                null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Synchronisation with server methods
     **/
    @Override
    public JSONObject generateSyncUp(long last_sync) throws JSONException {
        JSONObject generatedJSON = new JSONObject();

        // Get every custom value updated since the last sync
        if (db == null || !db.isOpen())
            open();
        // The comparison is strict: with last_sync = 5000, a row stamped 5000 is not sent and one
        // stamped 5001 is.
        Cursor updated_customvalues = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,
                        DELETED_AT, EXTRA_FIELD, HESITATION, TYPE, WARNING},
                UPDATED_AT + " > " + last_sync, null, null, null, null, null);

        if (updated_customvalues != null && updated_customvalues.getCount() > 0) {
            updated_customvalues.moveToFirst();
            while (!updated_customvalues.isAfterLast()) {
                JSONObject obj = jsonDump(updated_customvalues);
                // Rows are keyed by uid as a string, the same form createTableFromJSON parses back
                // into a long.
                generatedJSON.put(String.valueOf(updated_customvalues.getLong(updated_customvalues.getColumnIndex(UID))), obj);

                updated_customvalues.moveToNext();
            }
            updated_customvalues.close();
        }
        if (updated_customvalues != null)
            updated_customvalues.close();

        return generatedJSON;
    }

    /**
     * Uses the same key names that createTableFromJSON reads: "value", "updated" and the three
     * link names; a deletion state is not written.
     */
    public JSONObject jsonDump(Cursor updated_customvalue) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("extra_field", updated_customvalue.getLong(updated_customvalue.getColumnIndex(EXTRA_FIELD)));
        obj.put("hesitation", updated_customvalue.getLong(updated_customvalue.getColumnIndex(HESITATION)));
        obj.put("value", updated_customvalue.getString(updated_customvalue.getColumnIndex(TYPE)));
        obj.put("warning", updated_customvalue.getLong(updated_customvalue.getColumnIndex(WARNING)));
        obj.put("updated", updated_customvalue.getLong(updated_customvalue.getColumnIndex(UPDATED_AT)));
        return obj;
    }

    @Override
    public String getJSONName() {
        return jsonName;
    }
}
