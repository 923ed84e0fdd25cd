/*
 * Keeps the local rooms table in step with sync data and turns its rows into Room objects and
 * cursors. createTableFromJSON takes a JSON object keyed by room uid. It first stores each room's
 * floor plan as a JPEG under the plan directory. Then, in one transaction, it inserts, updates or
 * deletes room rows and rebuilds their links to items in the room_items table. The readers open
 * the database on demand and return either Room objects, named from the localized name JSON, or
 * cursors (most already on their first row) that the caller closes. generateSyncUp goes the other
 * way, dumping rows changed after a timestamp back into JSON keyed by uid.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.Synchronization;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomDBAdapter implements DBAdapterInterface{
    /**
     * Singleton from SQLManager; open() takes its database handle from here.
     */
    private SQLManager manager;

    /**
     * All columns
     */
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String DELETED_AT = "deleted_at";
    public static final String LOCALES_NAME = "name";
    public static final String MAP = "map";
    public static final String FLOOR = "floor";
    public static final String TYPE_OF = "type_of";
    // possible values for STATUS
    public static final String FREE = "free";
    public static final String OPEN = "open";
    public static final String OCCUPIED = "occupied";

    public static final String STATUS = "status";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    /**
     * The column is named rank; sync data supplies it under the key order, and getAllRooms sorts
     * by it.
     */
    public static final String ORDER = "rank";

    public static final String DATABASE_TABLE = "rooms";
    /**
     * Key under which this table's data is exchanged, returned by getJSONName.
     */
    public static final String jsonName = "rooms";

    public static final String TAG = "RoomDBA";

    /**
     * Current handle: null until the first open(), and fetched again by open() whenever it has
     * been closed.
     */
    private SQLiteDatabase db;

    /**
     * Only fetches the manager; no database handle is taken until open() or a query runs.
     */
    public RoomDBAdapter(Context ctx) {
        manager = SQLManager.getInstance(ctx);
        manager.close();
    }

    @Override
    public RoomDBAdapter open() throws SQLException
    {
        if(db == null || !db.isOpen())
        db = manager.getDb();
        return this;
    }

    @Override
    public void close()
    {
        // Requires a prior open(), since db is null until then.
        db.close();
    }


    /**
     * Counts by running the full rank-ordered query and reading its size; a null cursor counts as
     * 0.
     */
    public int getRoomCount(){
        Cursor c = getAllRooms();

        if(c != null) {
            int count = c.getCount();
            c.close();
            return count;
        }
        else
            return 0;
    }

    /**
     * Applies a sync payload whose values hold status, locales_name, updated, deleted, height,
     * width, order, floor, optional type_of, medium_id and furnitures. It makes two passes over
     * the same keys: the first only writes missing plan images to disk, the second changes the
     * database.
     */
    public void createTableFromJSON(JSONObject elements) throws JSONException{
        JSONArray keys = elements.names();
        Synchronization s = new Synchronization(MainActivity.getManager().getAct());
        RoomItemsDBAdapter ridb = MainActivity.getManager().getRoomItemAdapter();
        ItemDBAdapter idb = MainActivity.getManager().getItemAdapter();
        // Created only when an image actually has to be written.
        FileManager fileSystem = null;

        if(keys != null){
            for (int i = 0; i < keys.length(); i++){

                JSONObject row = elements.getJSONObject(keys.get(i).toString());

                // Keys may arrive in decimal form, so they are parsed as double and truncated,
                // e.g. "42.0" becomes 42 and the map file is getDirPath(FileManager.PLAN) + "42.jpg". The update
                // and insert below build the same path and must stay in step.
                String mapName = FileManager.getDirPath(FileManager.PLAN) + (long) Double.parseDouble(keys.get(i).toString()) + ".jpg";
                File map = new File(mapName);

                // An existing file is never replaced, so a known uid keeps the plan image it
                // already has on disk.
                if (!map.exists()) {
                    String data = null;
                    fileSystem = new FileManager();
                    // The image is fetched by the row's medium_id; a null result leaves no file,
                    // and a later sync tries again.
                    data = s.getMediaData(row.getString("medium_id"));
                    if(data != null){
                        try {
                            // The empty file is created before decoding, and every failure path
                            // below deletes it again, because a leftover file would pass the
                            // exists() check and block the download on later syncs.
                            map.createNewFile();

                            Bitmap mapBm = FileManager.decodeBase64(data, row.getInt("height"), row.getInt("width"));

                            if (mapBm != null) {
                                fileSystem.saveResImgInDir(mapBm, map);
                                // Each plan is decoded into its own bitmap inside the loop, so its
                                // pixels are freed as soon as the file is saved.
                                mapBm.recycle();
                            } else {
                                map.delete();
                            }
                        } catch (JSONException e) {
                            map.delete();
                            e.printStackTrace();
                        } catch (IOException e) {
                            map.delete();
                            e.printStackTrace();
                        }
                    }else{
                        Log.d(TAG, "Map Data not found");
                    }
                } else {
                  Log.i(TAG, "Map already addded");
                }
            }
        }

        // The image pass is finished at this point, so the transaction below covers only database
        // writes. The item adapter is opened because the furniture loop looks items up through it.
        open();
        ridb.open();
        idb.open();
        // Twelve columns but eleven placeholders: DELETED_AT is the literal 0, so inserted rooms
        // start undeleted and bind index 4 is the name while 11 is type_of.
        String sql =
                "INSERT INTO " + DATABASE_TABLE + "(" +
                        UID + "," +
                        CREATED_AT + "," +
                        UPDATED_AT + "," +
                        DELETED_AT + "," +
                        LOCALES_NAME + "," +
                        STATUS + "," +
                        MAP + "," +
                        HEIGHT + "," +
                        WIDTH + "," +
                        ORDER + "," +
                        FLOOR + "," +
                        TYPE_OF + ") " +
                        " VALUES (?,?,?,0,?,?,?,?,?,?,?,?)";

        // Removes a stored room by its server uid when the payload marks it deleted.
        String del =
                "DELETE FROM " + DATABASE_TABLE + " WHERE " + UID + " = ?";

        // One link row pairs a room's local id with an item's local id.
        String sql2 =
                "INSERT INTO " + RoomItemsDBAdapter.DATABASE_TABLE+ "(" +
                        RoomItemsDBAdapter.ROOM +
                        "," +
                        RoomItemsDBAdapter.ITEM + ") " +
                        " VALUES (?,?)";


        // Compiled once and reused for every key; each use starts with clearBindings so no value
        // from the previous room carries over.
        SQLiteStatement statement = db.compileStatement(sql);
        SQLiteStatement deleteStatement = db.compileStatement(del);
        SQLiteStatement statement2 = db.compileStatement(sql2);

        // Declared outside the loop so that a cursor left open by an exception is still closed
        // after the transaction ends.
        Cursor c = null;
        // Holds the caught exception so that it can be rethrown only after the statements and
        // cursor are closed.
        Exception failure = null;
        if(keys != null) {
            try {

                // Every change from this sync commits together. Any exception skips
                // setTransactionSuccessful, so endTransaction rolls back all rows, and the
                // exception is rethrown once everything is closed.
                db.beginTransactionNonExclusive();

                for (int i = 0; i < keys.length(); i++) {
                    JSONObject row = elements.getJSONObject(keys.get(i).toString());
                    long uid = (long) Double.parseDouble(keys.get(i).toString());
                    long dbId = 0;
                    boolean linkItems = false;
                    c = getRoomByUid(uid);
                    // A room already stored by uid is updated or removed. Any other uid is
                    // inserted, unless it is marked deleted.
                    if(c != null && c.getCount() > 0) {
                         // A deleted value that is null or 0 means the room is live; any other
                         // value means the server removed it.
                         if(row.isNull("deleted") || row.getLong("deleted") == 0) {
                            dbId = c.getLong(c.getColumnIndex(ID));
                            // Only a strictly newer server timestamp rewrites the row. Equal or
                            // older ones leave both the row and its item links untouched, because
                            // linkItems stays false. Example: stored 1500 and incoming 1600
                            // updates, while incoming 1500 does nothing.
                            if (row.getLong("updated") > c.getLong(c.getColumnIndex(UPDATED_AT))
                                    && dbId > 0) {
                                long type = 0;
                                if(row.has("type_of")){
                                    type = row.getLong("type_of");
                                }
                                this.updateRoom(dbId,
                                        row.getLong("updated"),
                                        0,
                                        row.getJSONObject("locales_name").toString(),
                                        row.getString("status"),
                                        FileManager.getDirPath(FileManager.PLAN) + (long) Double.parseDouble(keys.get(i).toString()) + ".jpg",
                                        row.getInt("height"),
                                        row.getInt("width"),
                                        row.getInt("floor"),
                                        type);
                                // Old links are removed by the room's local id so that the
                                // furniture loop below rebuilds the full set rather than adding
                                // duplicates.
                                db.delete(RoomItemsDBAdapter.DATABASE_TABLE, RoomItemsDBAdapter.ROOM + " = ?", new String[]{String.valueOf(dbId)});
                                linkItems = true;
                            }
                        }
                        else{ //remove locally
                            deleteStatement.clearBindings();
                            deleteStatement.bindLong(1, uid);
                            deleteStatement.executeUpdateDelete();
                        }
                    }
                    else if(row.isNull("deleted") || row.getLong("deleted") == 0) {
                        statement.clearBindings();
                        statement.bindLong(1, uid);
                        statement.bindLong(2, uid);
                        statement.bindLong(3, row.getLong("updated"));
                        statement.bindString(4, row.getJSONObject("locales_name").toString());
                        statement.bindString(5, row.getString("status"));
                        statement.bindString(6, FileManager.getDirPath(FileManager.PLAN) + (long) Double.parseDouble(keys.get(i).toString()) + ".jpg");
                        statement.bindLong(7, row.getInt("height"));
                        statement.bindLong(8, row.getInt("width"));
                        statement.bindLong(9, row.getInt("order"));
                        statement.bindLong(10, row.getInt("floor"));
                        if(row.has("type_of")){
                            statement.bindLong(11, row.getLong("type_of"));
                        }else{
                            statement.bindLong(11, 0);
                        }

                        // The new row id becomes the room id for the links written below.
                        dbId = statement.executeInsert();
                        linkItems = true;
                    }
                    if(c != null)
                        c.close();

                    // Read for every key, even when no linking follows, so a row without
                    // furnitures throws JSONException and fails the whole sync.
                    JSONArray roomItems = row.getJSONArray("furnitures");

                    // With linkItems in the loop condition, linking is skipped for deleted rows
                    // and for rows that were not newer.
                    for (int j = 0; linkItems && j < roomItems.length(); j++) {
                        // Each entry is an array whose first element is an item uid, truncated the
                        // same way as room keys; it reuses the uid variable, which is not read
                        // again for this room.
                        uid = (long) Double.parseDouble(roomItems.getJSONArray(j).getString(0));
                        Cursor item = idb.getItemByUid(uid);

                        // Only items already stored locally get a link; unknown uids are skipped,
                        // so an item synced later gets no link until the room itself is updated
                        // again.
                        if(item != null && item.getCount() > 0) {
                            long itemId = item.getLong(item.getColumnIndex(ID));
                            statement2.clearBindings();
                            statement2.bindLong(1, dbId);
                            statement2.bindLong(2, itemId);
                            statement2.executeInsert();
                        }
                        if(!item.isClosed())
                            item.close();
                    }
                }
            Log.d("SQL-rooms", "successful");
            // Reached only when every key was processed without an exception.
            db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("SQL", "fail transac");
                e.printStackTrace();
                failure = e;
            } finally {
            Log.d("SQL-rooms", "end transac");
                db.endTransaction();
            }
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        statement.close();
        deleteStatement.close();
        statement2.close();
        // JSONException and unchecked exceptions are rethrown here; any other checked exception
        // has only been logged.
        if (failure instanceof JSONException)
            throw (JSONException) failure;
        if (failure instanceof RuntimeException)
            throw (RuntimeException) failure;
    }

    /**
     * Every column of every room ordered by rank, with the cursor not yet moved; callers move it
     * to the first row and close it.
     */
    public Cursor getAllRooms() {
        open();
        return db.query(DATABASE_TABLE, new String[] {
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                LOCALES_NAME,
                STATUS,
                MAP,
                HEIGHT,
                WIDTH,
                ORDER,
                FLOOR,
                TYPE_OF
        }, null, null, null, null, ORDER);
    }

    /*
     *  returns number of floors - not the number of rooms!
     */
    public int getFloorCount(){
        open();
        // Grouping by floor leaves one row per distinct floor, so rooms on floors 0, 0 and 2 give
        // 2. A null cursor gives -1, unlike getRoomCount's 0.
        Cursor c = db.query(DATABASE_TABLE, new String[] {
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                LOCALES_NAME,
                STATUS,
                MAP,
                HEIGHT,
                WIDTH,
                ORDER,
                FLOOR,
                TYPE_OF
        }, null, null, FLOOR, null, null);

        if(c != null) {
            int size = c.getCount();
            c.close();
            return size;
        }
        else
            return -1;
    }

    /**
     * One row per distinct floor, sorted by floor; the other columns in each row come from one of
     * that floor's rooms, which SQLite picks without a fixed rule.
     */
    public Cursor getFloors() {
        open();
        Cursor c = db.query(DATABASE_TABLE, new String[] {
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                LOCALES_NAME,
                STATUS,
                MAP,
                HEIGHT,
                WIDTH,
                ORDER,
                FLOOR,
                TYPE_OF
        }, null, null, FLOOR, null, FLOOR);

        if(c != null)
            c.moveToFirst();
        return c;
    }

    /**
     * The int floor is concatenated into the selection; the cursor is on its first row and is
     * empty when no room is on that floor.
     */
    public Cursor getRoomsByFloor(int floor){
        open();
        Cursor c = db.query(true, DATABASE_TABLE,new String[] {
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                LOCALES_NAME,
                STATUS,
                MAP,
                HEIGHT,
                WIDTH,
                ORDER,
                FLOOR,
                TYPE_OF
        }, FLOOR + "=" + floor, null, null, null, null, null);
        if(c != null)
            c.moveToFirst();
       return c;
    }

    /**
     * Builds one Room per row in rank order, using the same field mapping as getRoomObjectByDbId.
     */
    public ArrayList<Room> getRoomList(){
        ArrayList<Room> roomList = new ArrayList<>();
        open();
        Cursor c = getAllRooms();
        if (c != null)
            c.moveToFirst();

        c.moveToFirst();

        while (!c.isAfterLast()) {
            Room ro = new Room();
            try
            {
                // LOCALES_NAME holds a JSON object of names keyed by locale; the current locale's
                // entry is used, or a fixed fallback text when that entry is absent.
                JSONObject jsonObj = new JSONObject(c.getString(c.getColumnIndex(RoomDBAdapter.LOCALES_NAME)));
                ro.setName(jsonObj.optString(MainActivity.getManager().getLocale(), "error getting name"));
            }
            catch(JSONException e)
            {
                ro.setName("JSON error");
            }

            ro.setDbId(c.getLong(c.getColumnIndex(RoomDBAdapter.ID)));
            ro.setUid(c.getLong(c.getColumnIndex(RoomDBAdapter.UID)));
            ro.setMapSrc(c.getString(c.getColumnIndex(RoomDBAdapter.MAP)));
            ro.setFloor(c.getInt(c.getColumnIndex(RoomDBAdapter.FLOOR)));
            // A status other than free, open or occupied sets none of the three flags, leaving the
            // Room's own defaults.
            if (c.getString(c.getColumnIndex(RoomDBAdapter.STATUS)).contentEquals(RoomDBAdapter.FREE)) {
                ro.setFree(true);
                ro.setOccupied(false);
                ro.setOpen(false);
            } else
            if (c.getString(c.getColumnIndex(RoomDBAdapter.STATUS)).contentEquals(RoomDBAdapter.OPEN)) {
                ro.setFree(false);
                ro.setOccupied(false);
                ro.setOpen(true);
            } else
            if (c.getString(c.getColumnIndex(RoomDBAdapter.STATUS)).contentEquals(RoomDBAdapter.OCCUPIED)) {
                ro.setFree(false);
                ro.setOccupied(true);
                ro.setOpen(false);
            }
            ro.setOrder(c.getInt(c.getColumnIndex(RoomDBAdapter.ORDER)));
            ro.setFilled(false);
            ro.setTypeOf(c.getInt(c.getColumnIndex(RoomDBAdapter.TYPE_OF)));
            // The pair holds height first, then width.
            ro.setImgSize(new Pair<>(c.getFloat(c.getColumnIndex(RoomDBAdapter.HEIGHT)),
                    c.getFloat(c.getColumnIndex(RoomDBAdapter.WIDTH))));
            roomList.add(ro);
            c.moveToNext();
        }

        c.close();

        return roomList;

    }

    /**
     * Uses the same rank order as getRoomList, since both read getAllRooms, so index i names the
     * same room in both lists.
     */
    public ArrayList<String> getRoomNamesList() {
        ArrayList<String> roomNames = new ArrayList<String>();
        open();
        Cursor c = getAllRooms();
        if (c != null)
            c.moveToFirst();

        c.moveToFirst();

        while (!c.isAfterLast()) {
            String name = null;
            try {
                JSONObject jsonObj = new JSONObject(c.getString(c.getColumnIndex(LOCALES_NAME)));
                name = jsonObj.optString(MainActivity.getManager().getLocale(), "error getting name");
            } catch (JSONException e) {
                name = "error";
            }

            roomNames.add(name);
            c.moveToNext();
        }
        c.close();
        return roomNames;
    }

    /**
     * Returns null when no row has that local id; otherwise a Room filled like the entries of
     * getRoomList.
     */
    public Room getRoomObjectByDbId(long dbId){
        open();
        Room room = null;
        Cursor c = db.query(true,DATABASE_TABLE, new String[] {
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                LOCALES_NAME,
                STATUS,
                MAP,
                HEIGHT,
                WIDTH,
                ORDER,
                FLOOR,
                TYPE_OF
        }, ID + "=" + dbId, null, null, null, null, null);

        if(c != null && c.getCount() > 0) {
            c.moveToFirst();
            room = new Room();
            try {
                JSONObject jsonobj = new JSONObject(c.getString(c.getColumnIndex(LOCALES_NAME)));
                room.setName(jsonobj.optString(MainActivity.getManager().getLocale(), "error getting name"));
            } catch (JSONException e) {
                room.setName("JSON error");
            }
            room.setDbId(c.getLong(c.getColumnIndex(ID)));
            room.setUid(c.getLong(c.getColumnIndex(UID)));
            room.setMapSrc(c.getString(c.getColumnIndex(MAP)));
            room.setFloor(c.getInt(c.getColumnIndex(FLOOR)));
            if (c.getString(c.getColumnIndex(STATUS)).contentEquals(FREE)) {
                room.setFree(true);
                room.setOccupied(false);
                room.setOpen(false);
            } else if (c.getString(c.getColumnIndex(STATUS)).contentEquals(OPEN)) {
                room.setFree(false);
                room.setOccupied(false);
                room.setOpen(true);
            } else if (c.getString(c.getColumnIndex(STATUS)).contentEquals(OCCUPIED)) {
                room.setFree(false);
                room.setOccupied(true);
                room.setOpen(false);
            }
            room.setOrder(c.getInt(c.getColumnIndex(ORDER)));
            room.setFilled(false);
            room.setTypeOf(c.getLong(c.getColumnIndex(TYPE_OF)));
            room.setImgSize(new Pair<>(c.getFloat(c.getColumnIndex(HEIGHT)),
                    c.getFloat(c.getColumnIndex(WIDTH))));

        }
        if (c != null)
            c.close();
        return room;
    }

    /**
     * Scans every room in rank order and returns the first whose name in the current locale equals
     * s exactly, or null when none does. Case and other locales are not considered.
     */
    public Room getRoomObjectByName(String s) {
        open();
        Room room = null;
        if (s.contains("'")) {
            s = s.replaceAll("'", "'");
        }
        Cursor c = getAllRooms();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            while (!c.isAfterLast()) {

                if (c != null) {
                    String name = "JSON error";
                    try {
                        JSONObject jsonobj = new JSONObject(c.getString(c.getColumnIndex(LOCALES_NAME)));
                        name = jsonobj.optString(MainActivity.getManager().getLocale(), "error getting name");
                    } catch (JSONException e) {

                    }
                    if(name.equals(s)) {
                        room = new Room();
                        room.setDbId(c.getLong(c.getColumnIndex(ID)));
                        room.setUid(c.getLong(c.getColumnIndex(UID)));
                        room.setName(name);
                        room.setMapSrc(c.getString(c.getColumnIndex(MAP)));
                        room.setFloor(c.getInt(c.getColumnIndex(FLOOR)));
                        if (c.getString(c.getColumnIndex(STATUS)).contentEquals(FREE)) {
                            room.setFree(true);
                            room.setOccupied(false);
                            room.setOpen(false);
                        } else if (c.getString(c.getColumnIndex(STATUS)).contentEquals(OPEN)) {
                            room.setFree(false);
                            room.setOccupied(false);
                            room.setOpen(true);
                        } else if (c.getString(c.getColumnIndex(STATUS)).contentEquals(OCCUPIED)) {
                            room.setFree(false);
                            room.setOccupied(true);
                            room.setOpen(false);
                        }
                        room.setOrder(c.getInt(c.getColumnIndex(ORDER)));
                        room.setFilled(false);
                        room.setTypeOf(c.getLong(c.getColumnIndex(TYPE_OF)));
                        room.setImgSize(new Pair<>(c.getFloat(c.getColumnIndex(HEIGHT)),
                                c.getFloat(c.getColumnIndex(WIDTH))));

                        break;
                    }
                }
                c.moveToNext();
            }
        }

        c.close();
        return room;
    }

    /**
     * Cursor form of the lookup by local id, positioned on the first row; the caller closes it.
     */
    public Cursor getRoomByDbId(long dbId){
        open();
        Cursor c = db.query(true, DATABASE_TABLE, new String[]{
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                LOCALES_NAME,
                STATUS,
                MAP,
                HEIGHT,
                WIDTH,
                ORDER,
                FLOOR,
                TYPE_OF
        }, ID + "=" + dbId, null, null, null, null, null);

        if(c != null)
            c.moveToFirst();
        return c;
    }

    /**
     * createTableFromJSON uses this to tell stored rooms from new ones; a count of 0 means the uid
     * is not stored.
     */
    public Cursor getRoomByUid(long uid){
        open();
        Cursor c = db.query(true, DATABASE_TABLE, new String[]{
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                LOCALES_NAME,
                STATUS,
                MAP,
                HEIGHT,
                WIDTH,
                ORDER,
                FLOOR,
                TYPE_OF
            }, UID + "=" + uid, null, null, null, null, null);

        if(c != null)
            c.moveToFirst();
        return c;
    }

    /**
     * All rooms with the given type, positioned on the first row.
     */
    public Cursor getRoomByTypeOf(long typeOf){
        open();
        Cursor c = db.query(true, DATABASE_TABLE,new String[] {
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                LOCALES_NAME,
                STATUS,
                MAP,
                HEIGHT,
                WIDTH,
                ORDER,
                FLOOR,
                TYPE_OF
            }, TYPE_OF + "=" + typeOf, null, null, null, null, null);
        if(c != null)
            c.moveToFirst();
        return c;
    }

    /**
     * Compares against the whole LOCALES_NAME column, which createTableFromJSON fills with the
     * full JSON object text. location therefore matches only that exact text, not a single
     * localized name. The value is bound as an argument rather than joined into the SQL.
     */
    public Cursor getRoomByName(String location) throws SQLException
    {
        open();

        if(location.contains("'")){
            location = location.replaceAll("'", "'");
        }
        Cursor c =
                db.query(true, DATABASE_TABLE, new String[] {
                                        ID,
                                        UID,
                                        CREATED_AT,
                                        UPDATED_AT,
                                        DELETED_AT,
                                        LOCALES_NAME,
                                        STATUS,
                                        MAP,
                                        HEIGHT,
                                        WIDTH,
                                        ORDER,
                                        FLOOR,
                                        TYPE_OF
                                }, LOCALES_NAME + "=?",
                        new String[] { location },
                        null,
                        null,
                        null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    @Override
    public JSONObject generateSyncUp(long timestamp) throws JSONException{

        JSONObject allRooms = new JSONObject();
        //Retrieve all rows that are updated after timestamp

        if(db == null || !db.isOpen())
            open();
        Cursor c = db.query(true,
                DATABASE_TABLE,
                new String[]{
                        ID,
                        UID,
                        CREATED_AT,
                        UPDATED_AT,
                        DELETED_AT,
                        LOCALES_NAME,
                        STATUS,
                        MAP,
                        HEIGHT,
                        WIDTH,
                        ORDER,
                        FLOOR,
                        TYPE_OF
                }, UPDATED_AT + " > " + timestamp, null, null, null, null, null);

        if(c != null && c.getCount() > 0){
            c.moveToFirst();

            while(!c.isAfterLast()){
                // A row whose names are not valid JSON makes this throw, ending the whole dump
                // with a JSONException.
                JSONObject rm = jsonDump(c);
                long uid = c.getLong(c.getColumnIndex(UID));
                allRooms.put(String.valueOf(uid), rm);
                c.moveToNext();
            }
            c.close();
        }
        if(c != null)
            c.close();

        return allRooms;
    }

    /**
     * Rewrites one row by local id and returns true when a row changed. Status is written only
     * when it is free, open or occupied; any other value keeps the stored status.
     */
    public boolean updateRoom(long roomId, long upDate, long delDate, String name, String status, String map, float height, float width, int floor, long type)  {
        if(!db.isOpen())
            open();
        ContentValues cv = new ContentValues();
        cv.put(RoomDBAdapter.UPDATED_AT, upDate);
        cv.put(RoomDBAdapter.DELETED_AT, delDate);
        cv.put(RoomDBAdapter.LOCALES_NAME, name);
        cv.put(RoomDBAdapter.MAP, map);
        cv.put(RoomDBAdapter.FLOOR, floor);

            if (status.contentEquals("free")) {
                cv.put(STATUS, "free");
            } else if (status.contentEquals("open")) {
                cv.put(STATUS, "open");
            } else if (status.contentEquals("occupied")) {
                cv.put(STATUS, "occupied");
            }

        cv.put(RoomDBAdapter.HEIGHT, height);
        cv.put(RoomDBAdapter.WIDTH, width);
        cv.put(RoomDBAdapter.TYPE_OF, type);

        return db.update(RoomDBAdapter.DATABASE_TABLE, cv,
                RoomDBAdapter.ID + "=" + roomId, null) > 0;
    }

    /**
     * Only status, locales_name (as a nested object), floor, updated and deleted go into the dump;
     * map, size, rank and type stay local.
     */
    public JSONObject jsonDump(Cursor c) throws JSONException{

        JSONObject retVal = new JSONObject();

        retVal.put("status", c.getString(c.getColumnIndex(STATUS)));
            JSONObject locales = new JSONObject(c.getString(c.getColumnIndex(LOCALES_NAME)));
        retVal.put("locales_name", locales);
        retVal.put("floor", c.getInt(c.getColumnIndex(FLOOR)));
        retVal.put("updated", c.getLong(c.getColumnIndex(UPDATED_AT)));
        retVal.put("deleted", c.getLong(c.getColumnIndex(DELETED_AT)));

        return retVal;
    }

    @Override
    public String getJSONName() {
        return jsonName;
    }

}
