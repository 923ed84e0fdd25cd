/*
 * Keeps the list of reusable comments in the SQLite "comments" table and connects it to server
 * sync and to a comment input screen. Local rows take the current time in milliseconds as their
 * uid. Deleting a row locally stamps deleted_at, and rows are ranked by nb_usage. Server data
 * arrives as a JSON object keyed by uid and is merged by createTableFromJSON; generateSyncUp
 * returns the rows changed since the last sync. fillTopThreeComments shows the most used rows in
 * text views, and a tap appends that row's text to an edit field, raises its count through
 * addUsage and redraws the list. Most methods open db themselves before they use it.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.containers.Comment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDBAdapter implements DBAdapterInterface {

    // Table database Name
    public static final String DATABASE_TABLE = "comments";

    /**
     * Returned by getJSONName; it is the same string as the table name.
     */
    public static final String jsonName = "comments";

    // Table database columns
    public static final String ID = "id";
    /**
     * The key shared with the server and the value every lookup, update and delete matches on; the
     * id column is only read back, never filtered on.
     */
    public static final String UID = "uid";
    public static final String TEXT = "text";
    public static final String CREATED_AT = "created_at";
    public static final String DELETED_AT = "deleted_at";
    /**
     * Counts how often a comment was picked from the top list; getComments and getTopComments sort
     * on it in descending order.
     */
    public static final String NB_USAGE = "nb_usage";
    public static final String UPDATED_AT = "updated_at";

    /**
     * Set by open(); it stays null until the first open() call.
     */
    private SQLiteDatabase db;
    /**
     * The shared SQLManager instance that supplies the database handle.
     */
    private SQLManager manager;

    /**
     * Only fetches the manager; no database handle exists until open() runs.
     */
    public CommentDBAdapter(Context context) {
        manager = SQLManager.getInstance(context);
        manager.close();
    }

    @Override
    public CommentDBAdapter open() throws SQLException {
        // Replaces db with the manager's writable database on each call, and getCommentByUid,
        // getTopComments and addUsage call this even while other code is using db.
        db = manager.getWritableDatabase();
        return this;
    }

    @Override
    public void close() {
        db.close();
    }

    /**
     * This function is used to create or delete the entries described by the given JSON
     *
     * @param jsonObj The JSON that needs to be parsed
     * @throws JSONException
     */
    public void createTableFromJSON(JSONObject jsonObj) throws JSONException {

        // names() returns null for an empty object, in which case the else branch only closes the
        // two statements and nothing is written.
        JSONArray jsonArray = jsonObj.names();

        open();

        SQLiteStatement insertStmt, deleteStmt;
        // Both statements are compiled once and re-bound for each key, so clearBindings must run
        // before each new set of binds.
        insertStmt = db.compileStatement("INSERT INTO " + DATABASE_TABLE +
                "(" + UID + "," + TEXT + "," + CREATED_AT + "," + DELETED_AT + "," + UPDATED_AT + "," + NB_USAGE +
                ") VALUES (?,?,?,?,?,?)");

        deleteStmt = db.compileStatement("DELETE FROM " + DATABASE_TABLE + " WHERE " + UID + " = ?");

        if (jsonArray != null) {

            try {
                // All entries go through one transaction: if any entry throws a JSONException,
                // setTransactionSuccessful is skipped and endTransaction rolls back every insert
                // and delete made so far.
                db.beginTransactionNonExclusive();

                for (int j = 0; j != jsonArray.length(); j++) {

                    JSONObject obj = jsonObj.getJSONObject(jsonArray.get(j).toString());

                    // The key string is parsed as a double and then cast, so "1500000000000" and
                    // "1.5E12" both give uid 1500000000000.
                    long uid = (long) java.lang.Double.parseDouble(jsonArray.get(j).toString());
                    Cursor existUserComment = getCommentByUid(uid);
                    // For a uid that already exists, only a nonzero "deleted" causes a hard
                    // delete; text, updated and nb_usage from the server are not applied to it.
                    if (existUserComment != null && existUserComment.getCount() > 0) {
                        if (!obj.isNull("deleted") && obj.getLong("deleted") != 0) {
                            deleteStmt.clearBindings();
                            deleteStmt.bindLong(1, uid);
                            deleteStmt.executeUpdateDelete();
                        }
                    } else {
                        // A uid that does not exist yet is inserted even when "deleted" is set,
                        // and that value is stored in deleted_at, so getComments will not list the
                        // row.
                        insertStmt.clearBindings();
                        insertStmt.bindLong(1, uid);
                        insertStmt.bindString(2, obj.getString("text"));
                        // created_at binds the uid, matching how addNewComment uses the creation
                        // time as the uid.
                        insertStmt.bindLong(3, uid);

                        if (obj.isNull("deleted"))
                            insertStmt.bindLong(4, 0);
                        else
                            insertStmt.bindLong(4, obj.getLong("deleted"));

                        // getLong throws if "updated" is missing, which aborts the loop and rolls
                        // back the whole batch; nb_usage below uses optLong, so a missing value
                        // there is stored as 0.
                        insertStmt.bindLong(5, obj.getLong("updated"));
                        insertStmt.bindLong(6, obj.optLong("nb_usage"));
                        insertStmt.executeInsert();
                    }
                    // Each lookup cursor is closed inside the loop, so no more than one is open at
                    // a time.
                    if (existUserComment != null)
                        existUserComment.close();
                }
                Log.d("SQL-" + DATABASE_TABLE, "successful");
                db.setTransactionSuccessful();
            } finally {
                Log.d("SQL-" + DATABASE_TABLE, "end transac");
                db.endTransaction();
                insertStmt.close();
                deleteStmt.close();
            }
        } else {
            insertStmt.close();
            deleteStmt.close();
        }
    }

    /**
     * Create new comment at the current time Create and insert the new column in
     * the db
     */
    public void addNewComment(String text) {
        // uid, created_at and updated_at all take the same current-time value. nb_usage is not set,
        // so the column default is stored.
        if (!db.isOpen()) {
            // Calling open() here sets db to the manager's writable database before the insert.
            open();
        }
        ContentValues initialValues = new ContentValues();

        long uid = DataManager.getCurrentTimeMillis();

        initialValues.put(UID, uid);
        initialValues.put(TEXT, text);
        initialValues.put(CREATED_AT, uid);
        initialValues.put(DELETED_AT, 0);
        initialValues.put(UPDATED_AT, uid);


        // insert returns the new row id, or -1 on failure; the result is only logged.
        long insert = db.insert(DATABASE_TABLE, null, initialValues);

        Log.d("TEXT", "Insert value: " + insert);
    }

    /**
     * Create a comment from the given values and insert the new column in
     * the db
     */
    public void addNewComment(long uid, String text, long updated, long deleted, long nb_usage) {
        // Unlike the one-argument overload, this one writes nb_usage and deleted_at from the
        // caller, which suits restoring a row with its full state.
        if (!db.isOpen()) {
            open();
        }
        ContentValues initialValues = new ContentValues();

        initialValues.put(UID, uid);
        initialValues.put(TEXT, text);
        initialValues.put(CREATED_AT, uid);
        initialValues.put(DELETED_AT, deleted);
        initialValues.put(NB_USAGE, nb_usage);
        initialValues.put(UPDATED_AT, updated);


        long insert = db.insert(DATABASE_TABLE, null, initialValues);

        Log.d("TEXT", "Insert value: " + insert);
    }

    /**
     * Marks a row as deleted by stamping deleted_at with the current time; the row stays in the
     * table and getComments and getTopComments then leave it out.
     */
    public boolean deleteComment(long uid) {
        if (!db.isOpen()) {
            open();
        }
        ContentValues initialValues = new ContentValues();

        // Only deleted_at is set here; updated_at keeps its old value, and updated_at is the
        // column generateSyncUp filters on.
        initialValues.put("deleted_at", DataManager.getCurrentTimeMillis());

        // Returns true when at least one row with this uid was changed, and false when the uid is
        // unknown.
        return db.update(DATABASE_TABLE, initialValues, "uid = ?", new String[]{String.valueOf(uid)}) > 0;
    }

    /**
     * The returned cursor is not moved, so callers must call moveToFirst before reading a column,
     * as addUsage does.
     */
    public Cursor getCommentByUid(long uid) {
        open();
        return db.query(DATABASE_TABLE, new String[]{ID, UID, TEXT, CREATED_AT, DELETED_AT, UPDATED_AT, NB_USAGE}, UID + " = ?", new String[]{String.valueOf(uid)}, null, null, null);
    }

    /**
     * Used to return all the comments
     *
     * @return This method will return us a Cursor with all the comments
     */
    public Cursor getComments() {
        if (!db.isOpen()) {
            open();
        }
        // Only rows with deleted_at = 0 are returned, with the most used first; ties keep whatever
        // order SQLite returns.
        return db.query(DATABASE_TABLE, new String[]{ID, UID, TEXT, CREATED_AT, DELETED_AT, UPDATED_AT, NB_USAGE}, "deleted_at = 0", null, null, null, NB_USAGE + " DESC");
    }

    /**
     * Get the most commons commments
     *
     * @param limit number of comments returned
     * @return row Cursor
     */
    public Cursor getTopComments(int limit) {
        String Limit = String.valueOf(limit);
        open();
        // The limit goes in as a string; for example, getTopComments(3) on a table with two live
        // rows returns those two rows.
        Cursor row = db.query(DATABASE_TABLE, new String[]{ID, UID, TEXT, CREATED_AT, DELETED_AT, UPDATED_AT, NB_USAGE}, "deleted_at = 0", null, null, null, NB_USAGE + " DESC", Limit);

        if (row != null) {
            // The cursor is positioned on the first row so that fillTopThreeComments can read it
            // without moving it; with no rows it is already after the last row.
            row.moveToFirst();
        }

        return row;
    }

    /**
     * Fill 3 most common comments
     */
    public void fillTopThreeComments(final Comment[] comments, final TextView[] textfield, final View separator1, final View
            separator2, final EditText comment) {
        open();

        // Each slot of comments and textfield is used only when a row exists for it, so both
        // arrays need at least as many entries as rows returned, up to three.
        Cursor row = getTopComments(3);

        for (int i = 0; i != 3; i++) {
            // With fewer than three live comments the loop stops early; views for missing slots
            // are not hidden here.
            if (row.isAfterLast()) {
                break;
            }
            Log.d("TOP3", "nb usage: " + row.getLong(row.getColumnIndex(NB_USAGE)));
            comments[i] = new Comment(row.getString(row.getColumnIndex(TEXT)), row.getLong(row.getColumnIndex(UID)));
            // Texts of 24 characters or fewer are shown whole; a 25-character text becomes its
            // first 25 characters plus "...", which is 28 characters shown.
            if (comments[i].getText().length() < 25)
                textfield[i].setText(comments[i].getText());
            else {
                String textTruncate = comments[i].getText().substring(0, 25) + "...";
                textfield[i].setText(textTruncate);
            }

            textfield[i].setVisibility(View.VISIBLE);

            // separator1 is shown only when a second comment exists and separator2 only when a
            // third exists, so no separator appears before the first entry.
            switch (i) {
                case 0:
                    break;
                case 1:
                    separator1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    separator2.setVisibility(View.VISIBLE);
                    break;
            }

            final int finalI = i;
            textfield[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A space is added between the current text and the chosen comment unless the
                    // field is empty or already ends with a space, so "ok" plus "fine" gives "ok
                    // fine ".
                    String text = comment.getText().toString();
                    if (text.length() != 0 && !text.endsWith(" ")) {
                        text += " ";
                    }
                    text += comments[finalI].getText() + " ";
                    comment.setText(text);

                    // Moves the cursor to the end so the user keeps typing after the inserted
                    // comment.
                    comment.setSelection(comment.length());
                    // Raises the usage count and then reloads the list, so the display order
                    // follows the new counts and every listener is set again.
                    addUsage(comments[finalI].getUid());

                    fillTopThreeComments(comments, textfield, separator1, separator2, comment);
                }
            });
            row.moveToNext();
        }
        row.close();
    }

    /**
     * Reads nb_usage, adds one and writes it back with a new updated_at, so a count of 4 becomes 5
     * and the row is included in the next generateSyncUp.
     */
    public void addUsage(long uid) {
        Cursor currentComment;
        open();
        currentComment = getCommentByUid(uid);
        if (currentComment != null && currentComment.getCount() > 0) {
            currentComment.moveToFirst();
            long currentNbUsage = currentComment.getLong(currentComment.getColumnIndex(NB_USAGE));

            ++currentNbUsage;
            // The count and the timestamp are numbers joined into the SQL text, while the uid is
            // passed as a bound argument.
            db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + NB_USAGE + " = " + currentNbUsage + ", " + UPDATED_AT + " = " + DataManager.getCurrentTimeMillis() + " WHERE uid = ?", new String[]{String.valueOf(uid)});
        }
        if (!currentComment.isClosed()) {
            currentComment.close();
        }
    }

    ///// Methods used to generate and receive the json used for the synchronisation /////

    @Override
    public JSONObject generateSyncUp(long last_sync) throws JSONException {

        JSONObject generatedJSON = new JSONObject();

        // Get all the comments updated since the last sync
        if (db == null || !db.isOpen())
            open();
        // The comparison is strict: with last_sync = 1000, a row stamped 1000 is not sent and a
        // row stamped 1001 is.
        Cursor updated_comments = db.query(true, DATABASE_TABLE, new String[]{ID, UID, TEXT, CREATED_AT, DELETED_AT, UPDATED_AT, NB_USAGE},
                UPDATED_AT + " > ?", new String[]{String.valueOf(last_sync)}, null, null, null, null);

        if (updated_comments != null && updated_comments.getCount() > 0) {
            updated_comments.moveToFirst();
            while (!updated_comments.isAfterLast()) {
                JSONObject obj = jsonDump(updated_comments);
                // The output is keyed by uid as a string, the same form createTableFromJSON reads
                // back as keys.
                generatedJSON.put(String.valueOf(updated_comments.getLong(updated_comments.getColumnIndex(UID))), obj);

                updated_comments.moveToNext();
            }
        }
        if (updated_comments != null)
            updated_comments.close();

        return generatedJSON;
    }

    /**
     * Writes text, deleted_at and updated_at under their column names, which differ from the
     * "deleted" and "updated" keys that createTableFromJSON reads.
     */
    private JSONObject jsonDump(Cursor comment) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(TEXT, comment.getString(comment.getColumnIndex(TEXT)));
        obj.put(DELETED_AT, comment.getLong(comment.getColumnIndex(DELETED_AT)));
        obj.put(UPDATED_AT, comment.getLong(comment.getColumnIndex(UPDATED_AT)));
        return obj;
    }

    @Override
    public String getJSONName() {
        return jsonName;
    }
}
