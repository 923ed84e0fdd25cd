/*
 * Keeps the local users table in step with a server. createTableFromJSON applies a JSON map of
 * users keyed by uid as inserts or updates, the app can add and soft-delete users and look them
 * up, and generateSyncUp builds a map of rows created or deleted after a given time to send back.
 * Every method works on the db field, which open() fills from the SQLManager singleton; call
 * open() before methods that test db.isOpen(), since they read db without a null check. Cursors
 * returned by the lookups belong to the caller, who must close them.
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
import org.torvevan.eBSR.containers.User;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDBAdapter implements DBAdapterInterface {
    public static final String DATABASE_TABLE = "users";
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String DELETED_AT = "deleted_at";
    public static final String LOGIN = "login";
    public static final String FNAME = "fname";
    public static final String LNAME = "lname";
    public static final String MAIL = "mail";
    public static final String SHOW_PRICE = "is_show_price";
    public static final String TYPE_OF = "type_of";
    public static final String SAVED = "is_saved";
    /**
     * jsonDump writes the mail column under this key, matching the "email" key read by
     * createTableFromJSON.
     */
    public static final String JSONEMAIL = "email";
    public static final String jsonName = "users";
    /**
     * shouldShowPrice matches type_of against the literal 0, the same value as this constant.
     */
    public static final int USER = 0;

    public static final int CLIENT = 1;
    private SQLiteDatabase db;
    private SQLManager manager;

    /**
     * Only fetches the shared helper and closes its connection; db stays null until open() runs.
     */
    public UserDBAdapter(Context ctx) {
        manager = SQLManager.getInstance(ctx);
        manager.close();
    }

    @Override
    public UserDBAdapter open() throws SQLException {
        // Takes the connection straight from the helper rather than through manager.getDb();
        // SQLiteOpenHelper hands back its cached connection while that one is still open.
        db = manager.getWritableDatabase();
        return this;
    }

    @Override
    public void close() {
        // The connection is the helper's shared one, so closing it here also closes it for other
        // adapters holding it.
        db.close();
    }

    /**
     * Inserts or updates the users described by the given JSON.
     *
     * @param userJSON containing multiple jsonObject, one by user in JSON format
     * @throws JSONException a simple error thrown in case of json misformation
     */
    public void createTableFromJSON(JSONObject userJSON)
            throws JSONException {
        // names() gives null for an empty object, which skips the loop; each key is a uid in text
        // form.
        JSONArray JSONIds = userJSON.names();
        JSONObject currentUser;
        Cursor checkup;
        open();
        SQLiteStatement insert = db.compileStatement("INSERT INTO " + DATABASE_TABLE + "(" + UID + "," + CREATED_AT + "," + UPDATED_AT + "," + DELETED_AT + "," + LOGIN + "," + FNAME + "," + LNAME + "," + MAIL + "," + TYPE_OF + "," + SHOW_PRICE + "," + SAVED + ") VALUES " +
                "(?,?,?,?,?,?,?,?,?,?,?)");
        SQLiteStatement update = db.compileStatement("UPDATE " + DATABASE_TABLE + " SET " + DELETED_AT + " = ?," +
                UPDATED_AT + " = ?," + LOGIN + " = ?," + FNAME + " = ?," + LNAME + " = ?," + MAIL + " = ?," + TYPE_OF + " = ?," + SHOW_PRICE + " = ?," + SAVED + " = ?" + " WHERE " + UID + " = ?");
        if (JSONIds != null) {
            for (int i = 0; i != JSONIds.length(); i++) {
                currentUser = userJSON.getJSONObject(JSONIds.get(i).toString());
                // Parsing as a double accepts keys such as "42.0"; the cast then truncates to 42.
                long uid = (long) Double.parseDouble(JSONIds.get(i).toString());
                Log.d("USER", "uid: " + uid + ": " + currentUser.toString(1));
                // Existence is tested by uid alone, so a soft-deleted row is updated rather than
                // inserted a second time.
                checkup = getUserByUid(uid);
                if (checkup != null
                        && checkup.getCount() > 0) {
                    update.clearBindings();
                    // isNull is true both for a missing key and for JSON null, so either case
                    // stores 0, meaning not deleted.
                    if (currentUser.isNull("deleted"))
                        update.bindLong(1, 0);
                    else
                        update.bindLong(1, currentUser.getLong("deleted"));
                    update.bindLong(2, currentUser.getLong("updated"));
                    // optString gives "" when login is absent, while firstname, lastname, email
                    // and type_of are required: getString throws JSONException, and rows already
                    // written stay, as there is no transaction.
                    update.bindString(3, currentUser.optString(LOGIN));
                    update.bindString(4, currentUser.getString("firstname"));
                    update.bindString(5, currentUser.getString("lastname"));
                    update.bindString(6, currentUser.getString("email"));
                    update.bindLong(7, (currentUser.getLong(TYPE_OF)));
                    // is_show_price defaults to 1 and is_saved to 0 when the server omits them.
                    update.bindLong(8, currentUser.optInt(SHOW_PRICE, 1));
                    update.bindLong(9, currentUser.optBoolean(SAVED, false) ? 1 : 0);
                    update.bindLong(10, uid);
                    update.executeUpdateDelete();
                } else {
                    insert.clearBindings();
                    insert.bindLong(1, uid);
                    // created_at is set to the uid, as addNewUser does with the current time, so
                    // generateSyncUp's created_at test compares against the uid; a row with uid
                    // 1500 counts as created at 1500.
                    insert.bindLong(2, uid);
                    insert.bindLong(3, currentUser.getLong("updated"));
                    if (currentUser.isNull("deleted")) insert.bindLong(4, 0);
                    else insert.bindLong(4, currentUser.getLong("deleted"));
                    insert.bindString(5, currentUser.optString(LOGIN));
                    insert.bindString(6, currentUser.getString("firstname"));
                    insert.bindString(7, currentUser.getString("lastname"));
                    insert.bindString(8, currentUser.getString("email"));
                    insert.bindLong(9, currentUser.getInt(TYPE_OF));
                    insert.bindLong(10, currentUser.optInt(SHOW_PRICE, 1));
                    insert.bindLong(11, currentUser.optBoolean(SAVED, false) ? 1 : 0);
                    insert.executeInsert();
                }
                // Closed on every pass so cursors do not pile up over a large import.
                if (checkup != null) {
                    checkup.close();
                }
            }
        }
        insert.close();
        update.close();
    }

    /**
     * Create a new user, unless a non-deleted user with the same email address already exists.
     *
     * @param firstName
     * @param lastName
     * @param email
     * @param type
     * @return true if user was successfully created
     */
    public boolean addNewUser(String firstName, String lastName, String email, int type) {
        if (!db.isOpen()) {
            open();
        }
        // Only live rows with the same mail block creation; a soft-deleted user with that address
        // does not.
        Cursor uid = db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOGIN, FNAME, LNAME, MAIL,
                TYPE_OF, SAVED}, MAIL + " = ? AND " + DELETED_AT + " = 0", new String[]{
                email
        }, null, null, null);

        if (uid != null && uid.getCount() > 0) {
            if (uid != null) uid.close();
            return false;
        }

        if (uid != null) uid.close();
        // One millisecond timestamp serves as uid, created_at and updated_at; login and
        // is_show_price are not put, so they take whatever the table defines.
        long start = DataManager.getCurrentTimeMillis();
        ContentValues crtUser = new ContentValues();
        crtUser.put(UID, start);
        crtUser.put(CREATED_AT, start);
        crtUser.put(UPDATED_AT, start);
        crtUser.put(DELETED_AT, 0);
        crtUser.put(FNAME, firstName);
        crtUser.put(LNAME, lastName);
        crtUser.put(MAIL, email);
        crtUser.put(TYPE_OF, type);
        // Marked saved so getUsers lists the new user.
        crtUser.put(SAVED, 1);
        // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, so the
        // comparison turns that into a boolean.
        return db.insert(DATABASE_TABLE, null, crtUser) > 0;
    }

    /**
     * Create a new user using given detailed fields
     *
     * @param u
     * @param updated
     * @param saved
     * @return true if user was successfully created
     */
    public boolean addNewUser(User u, long updated, boolean saved) {
        if (!db.isOpen()) {
            open();
        }

        ContentValues crtUser = new ContentValues();
        crtUser.put(UID, u.getUid());
        // Same convention as the import: created_at equals the uid.
        crtUser.put(CREATED_AT, u.getUid());
        crtUser.put(UPDATED_AT, updated);
        crtUser.put(DELETED_AT, 0);
        crtUser.put(FNAME, u.getFname());
        crtUser.put(LNAME, u.getLname());
        crtUser.put(MAIL, u.getMail());
        crtUser.put(TYPE_OF, u.getTypeOf());
        crtUser.put(SAVED, saved ? 1 : 0);
        return db.insert(DATABASE_TABLE, null, crtUser) > 0;
    }

    public boolean deleteUser(long uid) {
        if (!db.isOpen()) {
            open();
        }
        ContentValues update = new ContentValues();
        long delet = DataManager.getCurrentTimeMillis();
        // Soft delete: the row stays with deleted_at set to now, so generateSyncUp picks it up
        // through deleted_at > sinceDate; true when at least one row with this uid changed.
        update.put(DELETED_AT, delet);
        return db.update(DATABASE_TABLE, update, UID + " = ?", new String[]{
                String.valueOf(uid)
        }) > 0;
    }

    /**
     * Retrieve a user linked to the UID passed as argument.
     *
     * @param uid the UID
     * @return a cursor on the matching users.
     */
    public Cursor getUserByUid(long uid) {
        if (!db.isOpen()) {
            open();
        }

        // Cursor is not moved to a row, and soft-deleted rows match too.
        return db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOGIN, FNAME, LNAME, MAIL, TYPE_OF, SAVED}, UID + " = ?",
                new String[]{
                        String.valueOf(uid)}, null, null, null);

    }

    public Cursor getUsers(int type) {
        if (!db.isOpen()) {
            open();
        }
        // Only rows with this type that are both live (deleted_at 0) and saved.
        return db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOGIN, FNAME, LNAME, MAIL, TYPE_OF, SAVED}, TYPE_OF + " = ? AND " +
                        DELETED_AT + " = 0 AND " + SAVED + " = 1",
                new String[]{
                        String.valueOf(type)}, null, null, null);
    }

    public Cursor searchUser(String login) {
        if (!db.isOpen()) {
            open();
        }
        Cursor result = db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOGIN, FNAME, LNAME, MAIL,
                TYPE_OF, SAVED}, LOGIN + " = ?", new String[]{
                String.valueOf(login)
        }, null, null, null);
        // Unlike getUserByUid, this positions the cursor on its first row; the caller still closes
        // it.
        if (result != null) {
            result.moveToFirst();
        }
        return result;
    }

    public Cursor searchUser(String firstName, String lastName, String email) {
        if (!db.isOpen()) {
            open();
        }
        Cursor result = db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOGIN, FNAME, LNAME, MAIL,
                TYPE_OF, SAVED}, FNAME + " = ? AND " + LNAME + " = ? AND " + MAIL + " = ?", new String[]{
                String.valueOf(firstName), String.valueOf(lastName), String.valueOf(email)
        }, null, null, null);
        if (result != null) {
            result.moveToFirst();
        }
        return result;
    }

    public boolean shouldShowPrice(String login) {
        open();
        Log.d("USER", "login: " + login);
        // Returns true when no type_of 0 row has this login or when its value is 1; any other
        // stored value gives false.
        Cursor user = db.query(DATABASE_TABLE, new String[]{SHOW_PRICE}, TYPE_OF + " = ? AND " + LOGIN + " = ?", new String[]{
                String.valueOf(0), login}, null, null, null);
        boolean ret = true;
        if (user != null && user.getCount() > 0) {
            user.moveToFirst();
            ret = user.getInt(user.getColumnIndex(SHOW_PRICE)) == 1;
        }
        if (user != null) {
            user.close();
        }
        return ret;
    }

    /**
     * Generate a JSONObject that will be sent to the server with all the changes made to the local database,
     * that is creation or deletion, after last update.
     *
     * @param sinceDate, date since last update, or from the origin of the local database
     * @return a JSONObject to later generate the request
     * @throws JSONException if there is a creation misdoing (won't happen with the current code)
     */
    @Override
    public JSONObject generateSyncUp(long sinceDate) throws JSONException {
        JSONObject json = new JSONObject();
        if (db == null || !db.isOpen()) {
            open();
        }
        // Only creation and deletion count: with sinceDate 1000, a row created at 900 and deleted
        // at 1200 is included, but one created at 900 and only updated at 1500 is not.
        Cursor cursorNewUser = db.query(true, DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOGIN, FNAME, LNAME, MAIL,
                TYPE_OF, SAVED}, CREATED_AT + " > ? OR " + DELETED_AT + " > ?", new String[]{
                String.valueOf(sinceDate), String.valueOf(sinceDate)
        }, null, null, null, null);

        if (cursorNewUser != null && cursorNewUser.getCount() > 0) {
            JSONObject user;
            for (cursorNewUser.moveToFirst(); !cursorNewUser.isAfterLast(); cursorNewUser.moveToNext()) {
                user = jsonDump(cursorNewUser);
                // Keyed by uid in text form, the same shape createTableFromJSON reads.
                json.put(String.valueOf(cursorNewUser.getLong(cursorNewUser.getColumnIndex(UID))), user);
            }
        }
        if (cursorNewUser != null) {
            cursorNewUser.close();
        }
        return json;
    }

    /**
     * Create the JSON equivalent of an entry in the database, using keys from the server side,
     * with the corresponding data present in local database.
     *
     * @param entry, the cursor on the single entry in the database
     * @return the JSON equivalent of the entry in format said above
     * @throws JSONException if misdoing this method will (which is not the case
     *                       with the current code. But let it be safe)
     */
    public JSONObject jsonDump(Cursor entry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(LOGIN, entry.getString(entry.getColumnIndex(LOGIN)));
        json.put(FNAME, entry.getString(entry.getColumnIndex(FNAME)));
        json.put(LNAME, entry.getString(entry.getColumnIndex(LNAME)));
        json.put(JSONEMAIL, entry.getString(entry.getColumnIndex(MAIL)));
        json.put(TYPE_OF, entry.getInt(entry.getColumnIndex(TYPE_OF)));
        // Stored as 1 or 0 but sent as a boolean, matching the optBoolean read on import.
        json.put(SAVED, entry.getInt(entry.getColumnIndex(SAVED)) == 1);
        // The key is the column name cut at its first underscore: "updated_at" gives "updated" and
        // "deleted_at" gives "deleted", the keys the import reads.
        json.put(UPDATED_AT.substring(0, UPDATED_AT.indexOf("_")), entry.getLong(entry.getColumnIndex(UPDATED_AT)));
        json.put(DELETED_AT.substring(0, DELETED_AT.indexOf("_")), entry.getLong(entry.getColumnIndex(DELETED_AT)));
        return json;
    }

    /**
     * Returns the constant "users".
     */
    @Override
    public String getJSONName() {
        return jsonName;
    }
}
