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

/**
 * Database adapter for default_libraries table.
 */
public class DefaultLibrariesDBAdapter{

    public static final String TAG = "DefaultLibrariesDBAdapter";
    // Table name
    public static final String DATABASE_TABLE = "default_libraries";
    // Column names
    /**
     * id, p.k., integer
     */
    public static final String ID = "id";
    /**
     * uid
     */
    public static final String UID = "uid";
    /**
     * If no connection, when to create before updating server
     */
    public static final String CREATED_AT = "created_at";
    /**
     * If no connection, what were updates made before
     */
    public static final String UPDATED_AT = "updated_at";
    /**
     * Price of item
     */
    public static final String PRICE = "price";
    /**
     * Recipient of item, 0 if no recipient
     */
    public static final String RECIPIENT = "recipient_id";
    /**
     * Furniture
     */
    public static final String FURNITURE = "furniture_id";
    /**
     * Item
     */
    public static final String ITEM = "item_id";
    /**
     * Aspect
     */
    public static final String ASPECT = "aspect_id";

    private SQLiteDatabase db;
    private SQLManager manager;

    /**
     * Constructor
     * @param _context application context
     */
    public DefaultLibrariesDBAdapter(Context _context){
        manager = SQLManager.getInstance(_context);
        manager.close();
    }

    /**
     * Open database
     * @return DefaultLibrariesDBAdapter open
     * @throws SQLException if the database could not be opened
     */
    public DefaultLibrariesDBAdapter open() throws SQLException{
        // Unlike EventDBAdapter.open(), this asks the manager for a writable handle on every call
        // and replaces the one held.
        db = manager.getWritableDatabase();
        return this;
    }

    /**
     * Close all opened instances of the database.
     */
    public void close(){
        db.close();
    }

    /**
     * Create a table from JSON
     * @param jsonDefLib
     * @throws JSONException
     */
    public void createTableFromJSON (JSONObject jsonDefLib) throws JSONException{

        // names() is null for an empty object. Then nothing is written, although the database has
        // been opened and the statements compiled.
        JSONArray keys = jsonDefLib.names();
        Cursor cursor = null;
        this.open();

        SQLiteStatement insertStmt = db.compileStatement("INSERT INTO default_libraries(uid,updated_at,price,recipient_id,furniture_id,item_id,aspect_id) VALUES (?,?,?,?,?,?,?)");
        SQLiteStatement updateStmt = db.compileStatement("UPDATE default_libraries SET updated_at = ?, price = ?,recipient_id = ?,furniture_id = ?,item_id = ?,aspect_id = ? WHERE uid = ?");

        if(keys != null){
            // All rows go in one transaction. Any exception before setTransactionSuccessful makes
            // endTransaction roll back the whole batch, including a field missing for getLong.
            try {
                // start insertion -> transaction
                db.beginTransactionNonExclusive();

                for (int i = 0; i < keys.length(); i++) {
                    // getting JSON object
                    JSONObject jsonObj = jsonDefLib.getJSONObject(keys.get(i).toString());
                    // Keys are server uids. Parsing as a double and casting accepts "42" or "42.0"
                    // and truncates 42.9 to 42. A non-numeric key throws NumberFormatException,
                    // and the finally then rolls back every row written so far.
                    long uid = (long) Double.parseDouble(keys.get(i).toString());
                    // check if exists and updated has changed
                    cursor = getDefaultLibrary(uid);
                    if(cursor != null && cursor.getCount() > 0){
                        // Existing rows are rewritten only when the server's "updated" is strictly
                        // newer than the stored updated_at. Equal or older entries are left
                        // unchanged.
                        if(jsonObj.getLong("updated") > cursor.getLong(cursor.getColumnIndex(DefaultLibrariesDBAdapter.UPDATED_AT))){
                            updateStmt.clearBindings();
                            updateStmt.bindLong(1, jsonObj.getLong("updated"));
                            updateStmt.bindDouble(2, jsonObj.getDouble("price"));
                            // isNull is also true when "recipient" is absent. Both cases store 0,
                            // the column's value for no recipient.
                            if(jsonObj.isNull("recipient")) updateStmt.bindLong(3, 0);
                            else updateStmt.bindLong(3, jsonObj.optLong("recipient"));
                            updateStmt.bindLong(4, jsonObj.getLong("furniture"));
                            updateStmt.bindLong(5, jsonObj.getLong("item"));
                            updateStmt.bindLong(6, jsonObj.getLong("aspect"));
                            updateStmt.bindLong(7, uid);
                            updateStmt.executeUpdateDelete();
                        }
                    }else {
                        // insert this new entry in database
                        insertStmt.clearBindings();
                        // created_at is not part of this insert.
                        insertStmt.bindLong(1, uid);
                        insertStmt.bindLong(2, jsonObj.getLong("updated"));
                        insertStmt.bindDouble(3, jsonObj.getDouble("price"));
                        if(jsonObj.isNull("recipient")) insertStmt.bindLong(4, 0);
                        else insertStmt.bindLong(4, jsonObj.optLong("recipient"));
                        insertStmt.bindLong(5, jsonObj.getLong("furniture"));
                        insertStmt.bindLong(6, jsonObj.getLong("item"));
                        insertStmt.bindLong(7, jsonObj.getLong("aspect"));
                        insertStmt.executeUpdateDelete();
                    }
                    // Each lookup cursor is closed before the next iteration opens another.
                    if(cursor !=  null) cursor.close();
                }

                Log.d("SQL-"+DATABASE_TABLE, "successful");
                db.setTransactionSuccessful();
            } finally {
                if(cursor != null && !cursor.isClosed()) cursor.close();
                insertStmt.close();
                updateStmt.close();
                Log.d("SQL-"+DATABASE_TABLE, "end transac");
                db.endTransaction();
            }
        } else {
            insertStmt.close();
            updateStmt.close();
        }
    }

    /**
     * Simplified fetching of one item
     * Use when Apps knows there's no two items with the same uid
     * @param id server id of the default library
     * @return query result
     */
    public Cursor getDefaultLibrary(long id){
        open();
        // The uid is concatenated as a number, so no quoting is needed. The cursor is left on its
        // first row, getCount() is 0 when nothing matches, and the caller closes it.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, PRICE, RECIPIENT, FURNITURE, ITEM, ASPECT}, UID + " = " + id, null, null, null, null, null);
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Fetch defaultlibrary from furniture, item and aspect
     * @param furniture furniture id
     * @param item item id
     * @param aspect aspect id
     * @return query result
     */
    public Cursor searchCouple(long furniture, long item, long aspect){
        this.open();

        Log.d("DLBA", FURNITURE + " = " + String.valueOf(furniture)+ " " + ITEM + " = " + String.valueOf(item) + " " + ASPECT + " = " +String.valueOf(aspect));

        // Values are passed as selection arguments and bound as strings. Every matching row is
        // returned, positioned on the first.
        Cursor cursor = db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, PRICE, RECIPIENT, FURNITURE, ITEM, ASPECT}, FURNITURE + " = ? AND " +ITEM + " = ? AND " +ASPECT + " = ?", new String[]{String.valueOf(furniture), String.valueOf(item), String.valueOf(aspect)}, null, null, null);
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Create a DefaultLibrary in database
     * @param id server id
     * @param updated server updated (not local updated)
     * @param price price
     * @param recipient recipient id
     * @param furniture furniture id
     * @param item item id
     * @param aspect aspect id
     */
    public void createDefaultLibrary(long id, long updated, float price, long recipient, long furniture, long item, long aspect){
        open();
        ContentValues db_content = new ContentValues();
        db_content.put(UID, id);
        db_content.put(CREATED_AT, id);
        db_content.put(UPDATED_AT, updated);
        db_content.put(PRICE, price);
        db_content.put(RECIPIENT, recipient);
        db_content.put(FURNITURE, furniture);
        db_content.put(ITEM, item);
        db_content.put(ASPECT, aspect);
        // insert returns -1 on failure, and that result is discarded here.
        db.insert(DATABASE_TABLE, null, db_content);
    }

    /**
     * Update method
     * @param id server id
     * @param updated server updated (not local updated)
     * @param price price
     * @param recipient recipient id
     * @param furniture furniture id
     * @param item item id
     * @param aspect aspect id
     * @return true in case of success
     */
    public boolean updateDefaultLibrary(long id, long updated, float price, long recipient, long furniture, long item, long aspect){
        open();

        ContentValues db_content = new ContentValues();
        db_content.put(UPDATED_AT, updated);
        db_content.put(PRICE, price);
        db_content.put(RECIPIENT, recipient);
        db_content.put(FURNITURE, furniture);
        db_content.put(ITEM, item);
        db_content.put(ASPECT, aspect);

        // Returns true only if at least one row with this uid existed; the uid itself is never
        // changed.
        int result = db.update(DATABASE_TABLE, db_content, UID + " = " + id, null);
        return result > 0;
    }
}
