package org.torvevan.eBSR.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.containers.TypeOf;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the type_ofs table. Names are stored as JSON text keyed by locale and read back with
 * the manager's current locale.
 */
public class TypeOfDBAdapter {

    //database definition
    public static final String TAG = "TypeofDBA";
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String DELETED_AT = "deleted_at";
    public static final String LOCALES_NAME = "name";
    public static final String DATABASE_TABLE = "type_ofs";

    private SQLManager manager;
    private SQLiteDatabase db;

    /**
     * delegation constructor
     *
     * @param ctx the context of the database access
     */
    public TypeOfDBAdapter(Context ctx) {
        this.manager = SQLManager.getInstance(ctx);
        // Closes the handle the constructor opened, so the adapter starts without an open
        // database; open() acquires it lazily.
        manager.close();
    }

    /**
     * safe opening of the database
     *
     * @return the resulting TypeofDbAdapter
     * @throws SQLException
     */
    public TypeOfDBAdapter open() throws SQLException {
        // db is the manager's shared handle, so an open one is reused rather than reopened.
        if (db == null || !db.isOpen()) {
            db = manager.getDb();
        }
        return this;
    }

    /**
     * basic closing method
     */
    public void close() {
        // This closes the same handle the manager and the other adapters use. They recover through
        // their own open() or getDb() calls.
        db.close();
    }

    /**
     * basic data access method
     *
     * @return the number of different types inside the table
     */
    public int getTypeOfCount() {
        // Counts every row in the table, with no filter.
        Cursor c = getAllTypeOf();
        if (c != null) {
            int count = c.getCount();
            c.close();
            return count;
        }
        return 0;
    }

    /**
     * @param givenType the uid of the type searched
     * @return the number of rows with this uid
     */
    public int getGivenTypeOfCount(long givenType) {
        Cursor cursor;
        open();
        // The uid is inlined as a numeric literal, not bound as an argument.
        cursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME
        }, UID + "=" + givenType, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Inserts, updates or deletes the types described by the given JSON.
     *
     * @param objects: containing multiple jsonObject, one by type of, keyed by uid, each with
     *                 "locales_name", "updated" and "deleted"
     * @throws JSONException a simple error thrown in case of json misformation
     */
    public void createTableFromJSON(JSONObject objects)
            throws JSONException {
        JSONArray JSONIds = objects.names();
        JSONObject current;
        Cursor cursor = null;
        open();
        // deleted_at is always 0 for new rows. created_at takes the uid, as in the users import.
        SQLiteStatement insert = db.compileStatement("INSERT INTO " + DATABASE_TABLE + "(" + UID + "," + CREATED_AT + "," + UPDATED_AT + "," + DELETED_AT + "," + LOCALES_NAME + ") VALUES (?,?,?,0,?)");
        SQLiteStatement update = db.compileStatement("UPDATE " + DATABASE_TABLE + " SET " + UPDATED_AT + " = ?, " + DELETED_AT + " = ?," + LOCALES_NAME + " = ? WHERE uid = ?");
        // Deleted types are removed outright, unlike users, which keep their row with deleted_at
        // set.
        SQLiteStatement updateDeleted = db.compileStatement("DELETE FROM " + DATABASE_TABLE + " WHERE uid = ?");
        if (JSONIds != null) {
            try {
                // All rows are written in one transaction. Any JSONException, such as a missing
                // "updated" key, skips setTransactionSuccessful, so endTransaction rolls back the
                // whole batch.
                db.beginTransactionNonExclusive();
                long uid;
                for (int i = 0; i < JSONIds.length(); i++) {
                    current = objects.getJSONObject(JSONIds.get(i).toString());
                    // Keys may be written as decimals: "12.0" gives uid 12 and "12.7" is truncated
                    // to 12. The original key string is still used to fetch the object.
                    uid = (long) Double.parseDouble(JSONIds.get(i).toString());
                    cursor = getTypeOfByUid(uid);
                    if (cursor != null && cursor.getCount() > 0) {
                        // A "deleted" that is missing, null or 0 means keep the row. Any other
                        // value deletes it.
                        if (!current.isNull("deleted")
                                && current.getLong("deleted") != 0) {
                            updateDeleted.clearBindings();
                            updateDeleted.bindLong(1, uid);
                            updateDeleted.executeUpdateDelete();
                        } else {
                            update.clearBindings();
                            update.bindLong(1, current.getLong("updated"));
                            // An update always resets deleted_at to 0.
                            update.bindLong(2, 0);
                            update.bindString(3, current.getJSONObject("locales_name").toString());
                            update.bindLong(4, uid);
                            update.executeUpdateDelete();
                        }
                    } else if (current.isNull("deleted") || current.getLong("deleted") == 0) {
                        insert.clearBindings();
                        insert.bindLong(1, uid);
                        insert.bindLong(2, uid);
                        insert.bindLong(3, current.getLong("updated"));
                        insert.bindString(4, current.getJSONObject("locales_name").toString());
                        insert.executeInsert();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log.d("SQL-type_ofs", "successful");
                db.setTransactionSuccessful();
            } finally {
                Log.d("SQL-type_ofs", "end transac");
                db.endTransaction();
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        insert.close();
        update.close();
        updateDeleted.close();
    }

    /**
     * basic data access method
     *
     * @return a cursor on the type_ofs table
     */
    public Cursor getAllTypeOf() {
        open();
        return db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME
        }, null, null, null, null, null);
    }

    /**
     * @param id the row id for the type of
     * @return a cursor on the type of found
     * @throws SQLException custom, raise an error while searching
     */
    public Cursor getTypeOfByDbId(long id) throws SQLException {
        Cursor mCursor;
        open();
        mCursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME
                }, ID + "=" + id
                , null, null, null, null, null);
        // On an empty result moveToFirst fails and the cursor stays before the first row, so
        // callers must check getCount().
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * @param id the uid for the type of
     * @return a cursor on the type of found
     * @throws SQLException custom, raise an error while searching
     */
    public Cursor getTypeOfByUid(long id) throws SQLException {
        Cursor mCursor;
        open();
        mCursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME
                }, UID + "=" + id
                , null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * @param type string of the name of the type searched
     * @return the first of this type, if found
     */
    public TypeOf getTypeOfObjectByName(String type) {
        open();
        if (type.contains("'")) {
            type = type.replaceAll("'", "'");
        }
        String temp;
        TypeOf ret = new TypeOf();
        Cursor c = getAllTypeOf();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // Linear scan that parses each row's JSON. A row matches when its name in the current
            // locale equals the argument, or the argument with its first letter lowercased.
            // Without a match an empty TypeOf is returned.
            while (!c.isAfterLast()) {
                if (c != null) {
                    temp = "error";
                    try {
                        // A missing locale key yields "error getting name", and unparsable JSON
                        // leaves "error".
                        temp = (new JSONObject(c.getString(c.getColumnIndex(LOCALES_NAME)))).optString(MainActivity.getManager().getLocale(), "error getting name");
                    } catch (JSONException e) {
                    }
                    if (temp.equals(type) || temp.equals(DataManager.downCaseFirstLetter(type))) {
                        ret.setDbId(c.getLong(c.getColumnIndex(ID)));
                        ret.setUid(c.getLong(c.getColumnIndex(UID)));
                        ret.setType(temp);
                        break;
                    }
                }
                c.moveToNext();
            }
        }
        if (c != null && !c.isClosed())
            c.close();
        return ret;
    }

    /**
     * @param id the uid of the searched type of
     * @return the type of found
     */
    public TypeOf getTypeOfObjectByUid(long id) {
        open();
        TypeOf ret = new TypeOf();
        Cursor c = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME
                }, UID + "=" + id
                , null, null, null, null, null);
        // Only the first matching row is read. Without a match the returned TypeOf is left unset.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            String s = c.getString(c.getColumnIndex(LOCALES_NAME));
            String type = "JSON error";
            try {
                type = (new JSONObject(s)).optString(MainActivity.getManager().getLocale(), "error getting name");
            } catch (JSONException e) {
            }
            ret.setDbId(c.getLong(c.getColumnIndex(ID)));
            ret.setUid(c.getLong(c.getColumnIndex(UID)));
            ret.setType(type);
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return ret;
    }
}
