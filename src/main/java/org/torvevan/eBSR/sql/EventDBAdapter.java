package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.containers.Event;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the events table. Rows are identified locally by id and towards the server by uid;
 * generateSyncUp and getJSONName serve the sync interface.
 */
public class EventDBAdapter implements DBAdapterInterface{

    public static final String TAG = "EventDBA";
    // Table name
    public static final String DATABASE_TABLE = "events";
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
     * If set, not existing in server anymore
     */
    public static final String DELETED_AT = "deleted_at";
    /**
     * Title of event
     */
    public static final String TITLE = "title";
    /**
     * Description of event
     */
    public static final String DESCRIPTION ="description";
    /**
     * Number of guests for planning
     */
    public static final String GUESTS = "guests";
    /**
     * Start date
     */
    public static final String START_DATE = "start_date";
    /**
     * End date
     */
    public static final String END_DATE = "end_date";
    /**
     * Start time
     */
    public static final String START_TIME = "start_time";
    /**
     * End time
     */
    public static final String END_TIME = "end_time";
    /**
     * Organizer, in JSON "organizer" -> server organizer uid, in SQL "organizer_id" -> local organizer id
     */
    public static final String ORGANIZER = "organizer_id";

    public static final String jsonName = "events";

    private SQLiteDatabase db;
    private SQLManager manager;

    /**
     * Constructor
     * @param _context application context
     */
    public EventDBAdapter(Context _context){
        manager = SQLManager.getInstance(_context);
        manager.close();
    }

    /**
     * Open database
     * @return EventDBAdapter open
     * @throws SQLException if the database could not be opened
     */
    public EventDBAdapter open() throws SQLException{
        // Reuses the held handle, fetching a new one from the manager only when none is held or it
        // was closed.
        if(db == null || !db.isOpen()) db = manager.getDb();
        return this;
    }

    /**
     * Close all opened instances of the database.
     */
    public void close(){
        db.close();
    }

    /**
     * get Event count
     * @return number of events
     */
    public int getEventCount(){
        // Counts every row, including those whose deleted_at is non-zero.
        Cursor cursor = getAllEvents();
        if(cursor != null){
            int count = cursor.getCount();
            cursor.close();
            return count;
        }else return 0;
    }

    /**
     * Create a table from JSON
     * @param jsonEvents
     * @throws JSONException
     */
    public void createTableFromJSON (JSONObject jsonEvents) throws JSONException{

        // names() is null for an empty object, and then only a log line is written.
        JSONArray keys = jsonEvents.names();
        OrganizerDBAdapter orgAdapter = MainActivity.getManager().getOrganizerAdapter();
        Cursor cursor = null;
        this.open();
        orgAdapter.open();

        SQLiteStatement insertStmt = db.compileStatement("INSERT INTO events(uid,created_at,updated_at,deleted_at,title,description,guests,start_date,end_date,start_time,end_time,organizer_id) VALUES (?,?,?,0,?,?,?,?,?,?,?,?)");
        SQLiteStatement updateStmt = db.compileStatement("UPDATE events SET updated_at = ?, deleted_at = ?,title = ?,description = ?,guests = ?,start_date = ?,end_date = ?,start_time = ?,end_time = ?,organizer_id = ? WHERE uid = ?");
        SQLiteStatement deleteStmt = db.compileStatement("DELETE FROM events WHERE uid = ?");
        if(keys != null){
            // Every row goes in one transaction. Any exception before setTransactionSuccessful
            // makes endTransaction roll back all rows written so far, including a field missing
            // for getLong.
            try{
                // start insertion -> transaction
                db.beginTransactionNonExclusive();

                for(int i = 0; i < keys.length(); i++){
                    // getting JSON object
                    JSONObject jsonObj = jsonEvents.getJSONObject(keys.get(i).toString());
                    // Keys are server uids. Parsing as a double and casting accepts "42" or "42.0"
                    // and truncates fractions. A non-numeric key throws NumberFormatException, and
                    // the finally then rolls back the whole batch.
                    long uid = (long)Double.parseDouble(keys.get(i).toString());
                    String title = jsonObj.getString("name");

                    // does the event already exist locally?
                    cursor = getEventByUid(uid);
                    // Existing events are matched by the server uid taken from the key, which the
                    // delete and update below also target.
                    if(cursor != null && cursor.getCount()>0){
                        // A present, non-zero "deleted" removes the row outright rather than
                        // setting deleted_at.
                        if(!jsonObj.isNull("deleted") && jsonObj.getLong("deleted") != 0){
                            deleteStmt.clearBindings();
                            deleteStmt.bindLong(1, uid);
                            deleteStmt.executeUpdateDelete();
                        }else{
                            // getting local DB id
                            long id = cursor.getLong(cursor.getColumnIndex(ID));
                            // organizer
                            long organizer = SQLManager.extractId(orgAdapter.getOrganizerByDbId(cursor.getLong(cursor.getColumnIndex(EventDBAdapter.ORGANIZER))), "id");

                            // Updates happen only when the server copy is strictly newer than the
                            // stored updated_at. Equal or older entries are left as they are.
                            if (jsonObj.getLong("updated")>cursor.getLong(cursor.getColumnIndex(UPDATED_AT))){
                                if(id > 0){
                                    // update the content in local database
                                    updateStmt.clearBindings();
                                    // Only updated_at, title and organizer can change here.
                                    // deleted_at is reset to 0, and the other columns are copied
                                    // back from the local row.
                                    updateStmt.bindLong(1, jsonObj.getLong("updated"));
                                    updateStmt.bindLong(2, 0);
                                    updateStmt.bindString(3, title);
                                    updateStmt.bindString(4, cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
                                    updateStmt.bindLong(5, cursor.getInt(cursor.getColumnIndex(GUESTS)));
                                    updateStmt.bindLong(6, cursor.getLong(cursor.getColumnIndex(START_DATE)));
                                    updateStmt.bindLong(7,cursor.getLong(cursor.getColumnIndex(END_DATE)));
                                    updateStmt.bindLong(8, cursor.getLong(cursor.getColumnIndex(START_TIME)));
                                    updateStmt.bindLong(9,cursor.getLong(cursor.getColumnIndex(END_TIME)));
                                    updateStmt.bindLong(10, organizer);
                                    updateStmt.bindLong(11, uid);
                                    updateStmt.executeUpdateDelete();
                                }
                            }
                        }
                    }else if(jsonObj.isNull("deleted") || jsonObj.getLong("deleted") == 0){
                        // The JSON holds the server organizer uid, but the column stores the local
                        // organizer id, so it is looked up through the organizer adapter first.
                        long organizer = SQLManager.extractId((jsonObj.isNull("organizer") ? null : orgAdapter.getOrganizerByUid(jsonObj.getLong("organizer"))), "id");
                        insertStmt.clearBindings();
                        insertStmt.bindLong(1, uid);
                        // created_at also receives the uid, as in createEvent.
                        insertStmt.bindLong(2, uid);
                        insertStmt.bindLong(3, jsonObj.getLong("updated"));
                        insertStmt.bindString(4, title);
                        // Fields the server payload does not carry get defaults: an empty
                        // description, zero guests, and zero start and end times. deleted_at is
                        // the literal 0 in the SQL, so only eleven placeholders are bound.
                        insertStmt.bindString(5, "");
                        insertStmt.bindLong(6, 0);
                        // "start_at" and "end_at" fill start_date and end_date. jsonDump writes
                        // them back under the same names.
                        insertStmt.bindLong(7, jsonObj.getLong("start_at"));
                        insertStmt.bindLong(8, jsonObj.getLong("end_at"));
                        insertStmt.bindLong(9, 0);
                        insertStmt.bindLong(10, 0);
                        insertStmt.bindLong(11, organizer);
                        insertStmt.executeInsert();
                    }
                    if(cursor !=  null)cursor.close();
                }
                Log.d("SQL-"+DATABASE_TABLE, "successful");
                db.setTransactionSuccessful();
            } finally {
                Log.d("SQL-"+DATABASE_TABLE, "end transac");
                db.endTransaction();
                insertStmt.close();
                updateStmt.close();
                deleteStmt.close();
            }
        }else{
            Log.d("SQL-"+DATABASE_TABLE, "Not data found");
            insertStmt.close();
            updateStmt.close();
            deleteStmt.close();
        }

        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    /**
     * Create a new Event using the title
     * @param event the event
     * @return id of the new row -> event id
     */
    public long createEvent(Event event){
        open();
        ContentValues db_content = new ContentValues();
        // The uid comes from the current time and is set on the event before the insert. The stored
        // row also uses it for created_at and updated_at.
        long uid = DataManager.getCurrentTimeMillis();
        event.setUid(uid);
        db_content.put(UID, uid);
        db_content.put(CREATED_AT, uid); // uid already contains current date
        db_content.put(UPDATED_AT, uid);
        db_content.put(DELETED_AT, 0);
        db_content.put(TITLE, event.getTitle());
        db_content.put(DESCRIPTION, event.getDesc());
        db_content.put(GUESTS, event.getGuestNb());
        db_content.put(START_DATE, DataManager.fromDateToTimestamp(event.getStartDate()));
        db_content.put(END_DATE, DataManager.fromDateToTimestamp(event.getEndDate()));
        db_content.put(START_TIME, DataManager.fromDateToTimestamp(event.getStartTime()));
        db_content.put(END_TIME, DataManager.fromDateToTimestamp(event.getEndTime()));
        db_content.put(ORGANIZER, event.getOrganizer().getDbId());
        Log.i(TAG, "Event : " + event.getTitle() + " " + event.getDbId() + " correctly added.");

        // db.insert returns -1 on failure, and that value is set as the event's dbId and returned.
        long id = db.insert(DATABASE_TABLE, null, db_content);
        event.setDbId(id);
        return id;
    }

    /**
     * Create an event in database
     * @param uid server id
     * @param created local created
     * @param updated server updated
     * @param title
     * @param description
     * @param guests
     * @param start_date
     * @param end_date
     * @param start_time
     * @param end_time
     * @param organizer local organizer id
     * @return new row -> local DB id of event
     */
    public long createEvent(long uid, long created, long updated, String title, String description, int guests, long start_date, long end_date, long start_time, long end_time, long organizer){

        open();
        ContentValues db_content = new ContentValues();
        db_content.put(UID, uid);
        db_content.put(CREATED_AT, created);
        db_content.put(UPDATED_AT, updated);
        db_content.put(DELETED_AT, 0);
        db_content.put(TITLE, title);
        db_content.put(DESCRIPTION, description);
        db_content.put(GUESTS, guests);
        db_content.put(START_DATE, start_date);
        db_content.put(END_DATE, end_date);
        db_content.put(START_TIME, start_time);
        db_content.put(END_TIME, end_time);
        db_content.put(ORGANIZER, organizer);
        long id = db.insert(DATABASE_TABLE, null, db_content);

        Log.i(TAG, "Event : " + title + " " + id + " correctly added.");
        return id;
    }

    /**
     * Delete an event -> can only be called when no reference
     * @param uid server id
     * @return true in case of success
     */
    public boolean deleteEvent(long uid){
        this.open();
        // Returns true only if a row with this uid was removed; an unknown uid gives false.
        boolean result = db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0;
        if(result) Log.i(TAG, "Event : " + uid + " correctly deleted.");
        else Log.i(TAG, "Event : " + uid + " not deleted.");
        return result;
    }

    /**
     * get all events
     * @return query result -> order by title
     */
    public Cursor getAllEvents(){
        this.open();
        // Includes rows with non-zero deleted_at. Unlike the single-row getters, the cursor is not
        // moved to the first row.
        return db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TITLE, DESCRIPTION, GUESTS, START_DATE, END_DATE, START_TIME, END_TIME, ORGANIZER},  null, null, null, null, TITLE);
    }

    /**
     * Single item fetching from table
     * @param name name of event -> single objet
     * @return query result
     */
    public Cursor getEventByName(String name){
        open();
        // Single quotes are doubled so the title can sit inside the quoted SQL literal; for
        // example, Chef's table becomes Chef''s table.
        if(name.contains("'")) name=name.replaceAll("'","''");
        // query
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TITLE, DESCRIPTION, GUESTS, START_DATE, END_DATE, START_TIME, END_TIME, ORGANIZER}, TITLE + "='" + name + "'", null, null, null, TITLE + " ASC", null);
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Fetch all events occuring in a day, before or at
     * @param date
     * @return cursor
     */
    public Cursor getEventsAtDate(long date){
        open();
        // get the next day
        long nextDay = new Date(date + TimeUnit.DAYS.toMillis(1)).getTime();

        // An event matches if it starts in [date, nextDay), ends in [date, nextDay), or starts
        // before date and ends after it. The third pair of arguments covers events spanning the
        // whole day.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TITLE, DESCRIPTION, GUESTS, START_DATE, END_DATE, START_TIME, END_TIME, ORGANIZER},
                "(? <= " + START_DATE + " AND " + START_DATE + " < ?) OR (? <= " +END_DATE + " AND " + END_DATE + " < ?) OR (" + START_DATE + " < ? AND ? < " + END_DATE + ")",
                new String[]{String.valueOf(date), String.valueOf(nextDay), String.valueOf(date), String.valueOf(nextDay), String.valueOf(date), String.valueOf(date)}, null, null, CREATED_AT+" ASC", null);
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Get the event list for one month
     * @param first the first day of the month
     * @param last the last day of the month
     * @return cursor
     */
    public Cursor getEventListInMonth(long first, long last){
        open();
        // Only events lying fully inside [first, last], bounds included, are returned. An event
        // that starts or ends outside the month is left out.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TITLE, DESCRIPTION, GUESTS, START_DATE, END_DATE, START_TIME, END_TIME, ORGANIZER},
                START_DATE + " >= " + first + " AND " + END_DATE + " <= " +  last, null, null, null, CREATED_AT+" ASC", null);
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Single item fetching from table
     * @param uid server id of event
     * @return query result
     */
    public Cursor getEventByUid(long uid){
        open();

        // query
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TITLE, DESCRIPTION, GUESTS, START_DATE, END_DATE, START_TIME, END_TIME, ORGANIZER}, UID + "=" + uid, null, null, null, TITLE + " ASC", null);
        // Leaves the cursor on its first row; getCount() is 0 when nothing matches.
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Single item fetching from table
     * @param dbId local database id of event
     * @return query result
     */
    public Cursor getEventByDbId(long dbId){
        open();
        // query
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TITLE, DESCRIPTION, GUESTS, START_DATE, END_DATE, START_TIME, END_TIME, ORGANIZER}, ID + "=" + dbId, null, null, null, TITLE + " ASC", null);
        if(cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Update method linked to the event uid
     * @param id local DB id, not used
     * @param uid server id
     * @param updated
     * @param deleted
     * @param title
     * @param description
     * @param guests
     * @param start_date
     * @param end_date
     * @param start_time
     * @param end_time
     * @param organizer local DB id of organizer
     * @return true in case of success
     */
    public boolean updateEvent(long id, long uid, long updated, long deleted, String title, String description, int guests, long start_date, long end_date, long start_time, long end_time, long organizer){
        open();

        ContentValues db_content = new ContentValues();
        db_content.put(UPDATED_AT, updated);
        db_content.put(DELETED_AT, deleted);
        db_content.put(TITLE, title);
        db_content.put(DESCRIPTION, description);
        db_content.put(GUESTS, guests);
        db_content.put(START_DATE, start_date);
        db_content.put(END_DATE, end_date);
        db_content.put(START_TIME, start_time);
        db_content.put(END_TIME, end_time);
        db_content.put(ORGANIZER, organizer);

        Log.i(TAG, "Event : " + title + " correctly updated.");
        int result;
        // Rows are matched by uid, and the id parameter is ignored. Returns true if at least one
        // row matched.
        result = db.update(DATABASE_TABLE, db_content, UID + "=" + uid, null);

        return result > 0;
    }

    /**
     * Update method
     * Look for the item that is linked to the event id
     * @param event the new event
     * @param deleted value of deleted column
     * @return true in case of an update
     */
    public boolean updateEvent(Event event, long deleted){
        open();

        ContentValues db_content = new ContentValues();
        // updated_at becomes the current time, so generateSyncUp picks the row up when that is
        // later than lastSynced.
        db_content.put(UPDATED_AT, DataManager.getCurrentTimeMillis());
        db_content.put(DELETED_AT, deleted);
        db_content.put(TITLE, event.getTitle());
        db_content.put(DESCRIPTION, event.getDesc());
        db_content.put(GUESTS, event.getGuestNb());
        db_content.put(START_DATE, DataManager.fromDateToTimestamp(event.getStartDate()));
        db_content.put(END_DATE, DataManager.fromDateToTimestamp(event.getEndDate()));
        db_content.put(START_TIME, DataManager.fromDateToTimestamp(event.getStartTime()));
        db_content.put(END_TIME, DataManager.fromDateToTimestamp(event.getEndTime()));
        db_content.put(ORGANIZER, event.getOrganizer().getDbId());

        Log.i(TAG, "Event : " + event.getTitle() + " correctly updated.");
        boolean result = false;
        // The row is located by local id first, then by uid, then by exact title. With none of
        // these set, nothing is updated and false is returned.
        if(event.getDbId() != 0){
            result = db.update(DATABASE_TABLE, db_content, ID + "=" + event.getDbId(), null) > 0;
        }else if(event.getUid() != 0){
            result = db.update(DATABASE_TABLE, db_content, UID + "=" + event.getUid(), null) > 0;
        }else if(!event.getTitle().isEmpty()){
            // The title is bound as an argument here, so no quote escaping is needed.
            result = db.update(DATABASE_TABLE, db_content, TITLE + "=?", new String[]{event.getTitle()}) > 0;
        }
        return result;
    }

    @Override
    public JSONObject generateSyncUp(long lastSynced) throws JSONException {

        JSONObject result = new JSONObject();

        if (db == null || !db.isOpen()) this.open();
        // Only rows changed strictly after lastSynced are sent. This includes rows with non-zero
        // deleted_at, so deletions reach the server through the "deleted" field.
        Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TITLE, DESCRIPTION, GUESTS, START_DATE, END_DATE, START_TIME, END_TIME, ORGANIZER}, UPDATED_AT + " > " + lastSynced, null, null, null, TITLE + " ASC", null);

        if (cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                JSONObject item = jsonDump(cursor);
                // Entries are keyed by uid as a string, so two rows with the same uid leave only
                // the later one in the result.
                result.put(String.valueOf(cursor.getLong(cursor.getColumnIndex(UID))), item);
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (cursor != null) cursor.close();

        return result;
    }

    /**
     * Dump of json format from array
     * @param cursor array with one item to dump
     * @return json format
     * @throws JSONException
     */
    public JSONObject jsonDump(Cursor cursor) throws JSONException {
        OrganizerDBAdapter orgAdapter = MainActivity.getManager().getOrganizerAdapter();

        JSONObject e = new JSONObject();
        // Reads the row the cursor currently points at and does not move it. Only the dates, name,
        // updated, deleted and organizer are sent; description, guests and times stay local.
        // "shape" is always 0.
        e.put("start_at", cursor.getLong(cursor.getColumnIndex(START_DATE)));
        e.put("shape", 0);
        e.put("end_at",cursor.getLong(cursor.getColumnIndex(END_DATE)));
        e.put("name", cursor.getString(cursor.getColumnIndex(TITLE)));
        e.put("updated", cursor.getLong(cursor.getColumnIndex(UPDATED_AT)));
        e.put("deleted", cursor.getLong(cursor.getColumnIndex(DELETED_AT)));
        orgAdapter.open();
        // The column holds the local organizer id, but the server expects its uid. This is the
        // reverse of the lookup in createTableFromJSON.
        long organizer = orgAdapter.getOrganizerObjectByDbId(cursor.getLong(cursor.getColumnIndex(ORGANIZER))).getUid();
        orgAdapter.close();
        e.put("organizer", organizer);
        return e;
    }

    public String getJSONName() {
        // Returns "events", the same name as DATABASE_TABLE.
        return jsonName;
    }
}
