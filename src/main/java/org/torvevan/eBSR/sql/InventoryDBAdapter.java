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

/**
 * Adapter to the SQL database to manage inventories.
 */
public class InventoryDBAdapter implements DBAdapterInterface{
	
	// Information for database usage
    public static final String TAG = "InventoryDBA";
	/**
	 * Each row keeps the server id in UID and links to a local event row through EVENT, which
	 * holds the event's local id.
	 */
	public static final String DATABASE_TABLE = "inventories";
	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
	public static final String DELETED_AT = "deleted_at";
	public static final String TYPE = "type";
	/**
	 * Stored inverted: 0 means finished and 1 means still modifiable. Every reader and writer in
	 * this class follows that encoding.
	 */
	public static final String IS_FINISHED = "is_finished";
	public static final String EVENT = "event_id";
	public static final String PATH = "path";
	public static final String DEVICE_ID = "device_id";
	
	
	// Name in JSON objects
    static public final String jsonName = "inventories";
	
	/**
	 * Stays null until the first open() call fetches it from the manager.
	 */
	private SQLManager manager;
	private SQLiteDatabase db;
	
	/**
	 * Constructor. Initialize the SQLManager.
	 * @param ctx Needed by the SQLManager to create (or update) the database.
	 */
    public InventoryDBAdapter(Context ctx){
    	// No handle is kept here; each method calls open() to get one when it needs it.
    	manager = SQLManager.getInstance(ctx);
    	manager.close();
    }

    /**
     * Open the device internal database to manage inventories.
     * @return InventoryDBAdapter
     * @throws SQLException In case the database cannot be opened to write.
     */
    @Override
    public InventoryDBAdapter open() throws SQLException{
    	// Reuses the current handle while it is open and fetches a new one only when none was
    	// taken yet or it was closed, so repeated open() calls are cheap.
    	if(db == null || !db.isOpen()){
    		db = manager.getDb();
    	}
    	return this;
    }
    
    /**
     * Close the internal database.
     */
    @Override
    public void close(){
    	// Requires a previous open(); db is null before that.
    	db.close();
    }
    
    /**
     * Return the current SQLite database.
     * @return SQLitedatabase The current SQLite database.
     */
    public SQLiteDatabase getDB(){
    	return db;
    }
    
    /**
     * Use to return the number of inventories currently in the local database.
     * @return int the number of inventories
     */
    public int getInventoryCount(){
    	Cursor c = getAllInventories();
    	if(c != null){
    		int count = c.getCount();
    		c.close();
    		return count;
    	}
    	return 0;
    }

    /**
     * Create the inventories table using the JSON response sent back by the server from previous synchronizations.
     * @param inventoriesJSON The JSON containing inventories
     * @throws JSONException 
     */
    // Create the table from root JSON
	public void createTableFromJSON(JSONObject inventoriesJSON) throws JSONException{
    	// Keys of the server object are inventory uids, and each value is one inventory. Each one
    	// is inserted, updated or deleted depending on its local state, all inside one
    	// transaction.
    	JSONArray inventoriesArrayJSON = inventoriesJSON.names();
    	Cursor c = null;
    	Cursor event = null;
    	long uid = 0;
    	JSONObject inventoryRootJSON;
    	
    	EventDBAdapter eventDB = MainActivity.getManager().getEventAdapter();
    	
    	open();
		eventDB.open();
		
		// DELETED_AT is written as a literal 0, so only eight parameters are bound: uid, created,
		// updated, type, finished, event, path and device.
		SQLiteStatement stmtInsert = db.compileStatement("INSERT INTO " +
				DATABASE_TABLE +
				"("+UID+","+
				CREATED_AT+","+
				UPDATED_AT+","+
				DELETED_AT+","+
				TYPE+","+
				IS_FINISHED+","+
				EVENT+","+
				PATH+","+
				DEVICE_ID+") VALUES (?,?,?,0,?,?,?,?,?)");
		
		// Compiled once and rebound for every inventory. Parameter order is updated, deleted,
		// finished, path, device, then uid.
		SQLiteStatement stmtUpdate = db.compileStatement("UPDATE " +
				DATABASE_TABLE + " SET " + UPDATED_AT +
				" = ?, " + DELETED_AT +
				" = ?," + IS_FINISHED +
				" = ?," + PATH +
				" = ?," + DEVICE_ID +
				" = ? WHERE " + UID + " = ?");
		
		SQLiteStatement stmtDelete = db.compileStatement("DELETE FROM " +
				DATABASE_TABLE + " WHERE " + UID + " = ?");
		
    	if(inventoriesArrayJSON != null){
    		try{
    			// All rows of one sync commit together. A JSONException or SQL error leaves
    			// setTransactionSuccessful uncalled, and endTransaction then rolls every change
    			// back.
    			db.beginTransactionNonExclusive();
    			for(int i = 0; i < inventoriesArrayJSON.length(); i++){
    				inventoryRootJSON = inventoriesJSON.getJSONObject(inventoriesArrayJSON.get(i).toString());
    				// Keys may arrive as numeric text such as "12" or "12.0". Parsing through
    				// double and casting keeps the integer part, so "12.0" becomes 12.
    				uid = (long)Double.parseDouble(inventoriesArrayJSON.get(i).toString());
            		// A missing or null device id is stored as 0.
            		int device_id = (inventoryRootJSON.isNull(DEVICE_ID))?0:inventoryRootJSON.getInt(DEVICE_ID);
    	    		c = getInventoryByUid(uid);
    	    		// No local row has this uid, so the inventory is new here.
    	    		if(c == null || c.getCount() <= 0 ){
    	    			//Check if event exists
    	    			event = eventDB.getEventByUid(inventoryRootJSON.getLong("event"));
    	    			// An inventory is inserted only when its event already exists locally;
    	    			// otherwise it is skipped in this pass.
    	    			if(event != null && event .getCount() > 0 && (inventoryRootJSON.isNull("deleted") || inventoryRootJSON.getLong("deleted") == 0)){
    	    				// The server gives the event's uid in "event", and this translates it
    	    				// to the local event id that EVENT stores.
    	    				long eventId = event.getLong(event.getColumnIndex(ID));
    	    				//Insert an inventory
    	    				stmtInsert.clearBindings();
    	    				stmtInsert.bindLong(1, uid);
    	    				stmtInsert.bindLong(2, uid);
    	    				stmtInsert.bindLong(3, inventoryRootJSON.getLong("updated"));
    	    				stmtInsert.bindString(4, inventoryRootJSON.getString(InventoryDBAdapter.TYPE));
    	    				// finished true is stored as 0, false as 1.
    	    				stmtInsert.bindLong(5, (inventoryRootJSON.getBoolean("finished"))?0:1);
    	    				stmtInsert.bindLong(6, eventId);
    	    				// Inventories coming from the server start with an empty path.
    	    				stmtInsert.bindString(7, "");
    	    				stmtInsert.bindLong(8, device_id);
    	    				stmtInsert.executeInsert();
    	    			}
    	    			if(!event.isClosed()) event.close();
    	    		}
    	    		else{
    		    		long localId = c.getLong(c.getColumnIndex(InventoryDBAdapter.ID));
    	    			// A null or zero "deleted" means the inventory still exists on the server.
    	    			// Any other value removes the local row.
    	    			if((inventoryRootJSON.isNull("deleted") || inventoryRootJSON.getLong("deleted") == 0)){
    	    				// Only a strictly newer server timestamp overwrites the row. A local
    	    				// UPDATED_AT that is equal or later is kept.
    	    				if(inventoryRootJSON.getLong("updated") > c.getLong(c.getColumnIndex(InventoryDBAdapter.UPDATED_AT)) && localId > 0){
    	    					//Update an inventory
	    						stmtUpdate.clearBindings();
	    						stmtUpdate.bindLong(1, inventoryRootJSON.getLong("updated"));
	    						stmtUpdate.bindLong(2, 0);
	    						stmtUpdate.bindLong(3, (inventoryRootJSON.getBoolean("finished")?0:1));
	    						// The update also resets the local path to an empty string.
	    						stmtUpdate.bindString(4, "");
	    						stmtUpdate.bindLong(5, device_id);
	    						stmtUpdate.bindLong(6, uid);
	    						stmtUpdate.executeUpdateDelete();
    	    				}
    	    			}
		        	   	else{
	        			//Delete an inventory
    	    				stmtDelete.clearBindings();
	        				stmtDelete.bindLong(1, uid);
	        				stmtDelete.executeUpdateDelete();
		        	   	}
    	    		}
    	    		// Closed on every iteration because c is reassigned on the next one.
    	    		if(c != null) c.close();
	    		}
    			Log.d("SQL-inventories","successful");
    			// Reached only when every inventory was processed without an exception.
    			db.setTransactionSuccessful();
    		}finally{
    			Log.d("SQL-inventories","end transac");
    			db.endTransaction();
    		}
    	}
    	if(c != null && !c.isClosed()){
    		c.close();
    	}
    	stmtInsert.close();
    	stmtUpdate.close();
    	stmtDelete.close();
    }

    /**
     * Use to add an inventory to the local database.
     * @param uid The server id.
     * @param created_at Timestamp of creation of the inventory in server
     * @param updated_at Timestamp of update of the inventory in server
     * @param type Type of inventory. Can be "input" or "output"
     * @param is_finished Inventory is modifiable or not. If set to <i>true</i>, is not modifiable.
     * @param event_id Local id of the assigned event
     * @param path Local path to the image.
     * @param device_id Id of device
     * @return long Inserted row local id or -1 if failed
     */
    public long createInventory(long uid, long created_at, long updated_at, String type, boolean is_finished, long event_id, String path, int device_id) {
        // Open database
    	open();
        // Create values for each column
        ContentValues initialValues = new ContentValues();
        // id is created automatically
        initialValues.put(UID, uid);
        initialValues.put(CREATED_AT, created_at);
        initialValues.put(UPDATED_AT, updated_at);
        initialValues.put(DELETED_AT, 0);
        initialValues.put(TYPE, type);
        if(is_finished){
        	initialValues.put(IS_FINISHED, 0);
        }
        else {
        	initialValues.put(IS_FINISHED, 1);
        }
        initialValues.put(EVENT, event_id);
        initialValues.put(PATH, path);
        initialValues.put(DEVICE_ID, device_id);
        long toReturn = db.insert(DATABASE_TABLE, null, initialValues);
        Log.i(TAG,"Inventory : "+toReturn+" of type : "+type+" and finished : "+is_finished+" from event "+event_id+" created by :"+device_id+" correctly added.");
        // Add a row, return the row number inserted
        return toReturn;
    }
    
    /**
     * Use to delete an inventory knowing its server id.
     * @param uid The server id.
     * @return boolean True if deleted.
     */
    public boolean deleteInventory(long uid) {
    	open();
        boolean result =  db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0;
        if(result){
        	Log.i(TAG,"Inventory: "+uid+" correctly deleted.");
        }
        else{
        	Log.i(TAG,"Inventory : "+uid+" not deleted.");
        }
        // True if at least one row was deleted
        return result;
    }
    
    /**
     * Use to get all the inventories.
     * @return Cursor All inventories are stored this formatted way :<br>
     * [{@link #ID}, {@link #UID}, {@link #CREATED_AT}, {@link #UPDATED_AT}, {@link #DELETED_AT}, {@link #TYPE}, {@link #IS_FINISHED}, {@link #EVENT}, {@link #DEVICE_ID}]<br>
     * The cursor contains all the results returned by the query, ordered by {@link #EVENT}; get a column with c.getColumnIndex(InventoryDBAdapter.UID) &c ; <br>
     */
    // Return a Cursor over the list of all inventories
    // [ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID]
    public Cursor getAllInventories() {
        open();
        // Sorted by local event id, so inventories of the same event are adjacent.
        return db.query(DATABASE_TABLE, new String[] {
        		ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID},
                        null, null, null, null, EVENT);
    }
    
    /**
     * Use to get the inventory knowing its local id.
     * @param dbId The local id.
     * @return Cursor The result of the query. Stored this formatted way :<br>
     * [{@link #ID}, {@link #UID}, {@link #CREATED_AT}, {@link #UPDATED_AT}, {@link #DELETED_AT}, {@link #TYPE}, {@link #IS_FINISHED}, {@link #EVENT}, {@link #DEVICE_ID}]<br>
     * The cursor contains all the results returned by the query : get a column with c.getColumnIndex(InventoryDBAdapter.UID) &c ; <br>
     * Cursor is set to the first row in it, if possible.
     * @throws SQLException
     */
    //Get an inventory with a given dbId
  	public Cursor getInventoryByDbId(long dbId) throws SQLException {
        open();
        // After moveToFirst an empty result sits on no row, so callers check getCount() before
        // reading columns.
        Cursor c = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID},
        		ID + "=" + dbId, null, null, null, null, null);
        if (c != null) {
        	c.moveToFirst();
        }
        return c;
    }
  	
  	/**
  	 * Get an inventory with a given uid.
  	 * @param uid The server id.
  	 * @return Cursor The result of the query. Stored this formatted way :<br>
  	 * [{@link #ID}, {@link #UID}, {@link #CREATED_AT}, {@link #UPDATED_AT}, {@link #DELETED_AT}, {@link #TYPE}, {@link #IS_FINISHED}, {@link #DEVICE_ID}]<br>
     * The cursor contains all the results returned by the query : get a column with c.getColumnIndex(InventoryDBAdapter.UID) &c ; <br>
     * Cursor is set to the first row in it, if possible.
  	 * @throws SQLException
  	 */
  	public Cursor getInventoryByUid(long uid) throws SQLException {
        open();
        // This projection leaves out EVENT, so getColumnIndex(EVENT) on the result returns -1.
        Cursor c = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, DEVICE_ID},
        		UID + "=" + uid, null, null, null, null, null);
        if (c != null) {
        	c.moveToFirst();
        }
        return c;
    }
  	
  	/**
  	 * Use to get the inventories related to the selected event.
  	 * @param eventDbId The local id of the event.
  	 * @return Cursor The result of the query. Stored this formatted way :<br>
  	 * [{@link #ID}, {@link #UID}, {@link #CREATED_AT}, {@link #UPDATED_AT}, {@link #DELETED_AT}, {@link #TYPE}, {@link #IS_FINISHED}, {@link #EVENT}, {@link #DEVICE_ID}]<br>
     * The cursor contains all the results returned by the query : get a column with c.getColumnIndex(InventoryDBAdapter.UID) &c ; <br>
     * Cursor is set to the first row in it, if possible.
  	 * @throws SQLException
  	 */
  	public Cursor getInventoryByEventId(long eventDbId) throws SQLException {
        open();
        Cursor c = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID},
        		EVENT + "=" + eventDbId, null, null, null, null, null);
        if (c != null) {
        	c.moveToFirst();
        }
        return c;
    }
  	
  	/**
  	 * Use to get one of the (output) inventory related to the selected event.
  	 * @param eventDbId The local id of the event.
  	 * @return Cursor The result of the query. Stored this formatted way :<br>
  	 * [{@link #ID}, {@link #UID}, {@link #CREATED_AT}, {@link #UPDATED_AT}, {@link #DELETED_AT}, {@link #TYPE}, {@link #IS_FINISHED}, {@link #EVENT}, {@link #DEVICE_ID}]<br>
     * The cursor contains all the results returned by the query : get a column with c.getColumnIndex(InventoryDBAdapter.UID) &c ; <br>
     * Cursor is set to the first row in it, if possible.
  	 */
  	public Cursor getOutputInventoryByEventId(long eventDbId){
        open();
        // Holds every output inventory of the event; callers read the first row.
        Cursor c = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID},
        		EVENT + "=" + eventDbId + " AND " + TYPE +"='output'", null, null, null, null, null);
        if (c != null) {                   
        	c.moveToFirst();
        }
        return c;
    }
  	
  	/**
  	 * Use to get one of the (input) inventory related to the selected event.
  	 * @param eventDbId The local id of the event.
  	 * @return Cursor The result of the query. Stored this formatted way :<br>
  	 * [{@link #ID}, {@link #UID}, {@link #CREATED_AT}, {@link #UPDATED_AT}, {@link #DELETED_AT}, {@link #TYPE}, {@link #IS_FINISHED}, {@link #EVENT}, {@link #DEVICE_ID}]<br>
     * The cursor contains all the results returned by the query : get a column with c.getColumnIndex(InventoryDBAdapter.UID) &c ; <br>
     * Cursor is set to the first row in it, if possible.
  	 */
  	public Cursor getInputInventoryByEventId(long eventDbId){
        open();
        Cursor c = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID},
        		EVENT + "=" + eventDbId + " AND " + TYPE +"='input'", null, null, null, null, null);
        if (c != null) {
        	c.moveToFirst();
        }
        return c;
    }
    
  	/**
  	 * This method check if the input inventory is finished or not.
  	 * @param eventId The local id of the event to check.
  	 * @return boolean. <i>true</i> if it is finished.
  	 */
  	public boolean isInputInventoryFinished(long eventId){
  		open();
  		Cursor c = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID },
				EVENT + "=" + eventId + " AND " + TYPE + "='input'", null, null, null, null, null);
  		// Stays -1 when the event has no input inventory, so a missing inventory reads as not
  		// finished.
  		int is_finished = -1;
  		if(c != null){
  			c.moveToFirst();
  			if(c.getCount() > 0)
  				is_finished =  c.getInt(c.getColumnIndex(IS_FINISHED));
  		}
  		c.close();
  		// 0 in IS_FINISHED means finished.
  		return (is_finished == 0);
  	}
  	
  	/**
  	 * This method check if the output inventory is finished or not.
  	 * @param eventId The local id of the event to check.
  	 * @return boolean. <i>true</i> if it is finished.
  	 */
  	public boolean isOutputInventoryFinished(long eventId){
  		open();
  		Cursor c = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID },
				EVENT + "=" + eventId + " AND " + TYPE + "='output'", null, null, null, null, null);
  		// Same rule as the input check: no output inventory reads as not finished.
  		int is_finished = -1;
  		if(c != null){
  			c.moveToFirst();
  			if(c.getCount() > 0)
  				is_finished =  c.getInt(c.getColumnIndex(IS_FINISHED));
  		}
  		c.close();
  		return (is_finished == 0);
  	}

    /**
     * Use to refresh an inventory, set its {@link #UPDATED_AT} to the current timestamp.
     * @param dbId The local id of the inventory
     * @return boolean <i>true</i> if inventory was successfully refreshed.
     */
  	public boolean refreshInventory(long dbId){
  		open();
    	ContentValues values = new ContentValues();
    	// Only UPDATED_AT changes, and that is the column generateSyncUp filters on.
    	values.put(UPDATED_AT, DataManager.getCurrentTimeMillis());
    	Log.i(TAG,"Inventory : "+dbId+" correctly refreshed.");
        return (db.update(DATABASE_TABLE, values, ID + "=" + dbId, null) > 0);
    }

    /**
     * Use to update an inventory.
     * @param dbId Local id of the inventory.
     * @param uid Server id of the inventory
     * @param updated_at Timestamp of the update
     * @param deleted_at Timestamp of the future deletion in the server
     * @param is_finished If inventory is still modifiable of not.
     * @param path Path to the image
     * @param device_id Id of device
     * @return boolean <i>true</i> if inventory updated.
     */
  	public boolean updateInventory(long dbId, long uid, long updated_at, long deleted_at, boolean is_finished, String path, int device_id) {
        open();
        ContentValues values = new ContentValues();
        values.put(UPDATED_AT, updated_at);
        values.put(DELETED_AT, deleted_at);
        // is_finished true is stored as 0, matching the inverted IS_FINISHED encoding.
        if(is_finished){
        	Log.i(TAG,"Inventory update finished.");
            values.put(IS_FINISHED, 0);
        }
        else {
        	Log.i(TAG,"Inventory update not finished.");
        	values.put(IS_FINISHED, 1);
        }
        values.put(PATH, path);
        values.put(DEVICE_ID, device_id);
        Log.i(TAG,"Inventory : "+dbId+" correctly updated.");
        return db.update(DATABASE_TABLE, values, ID + "=" + dbId, null) > 0;
    }

  	
  	/**
  	 * This method create the JSON to send to the server during a synchronization.
  	 * @param from Timestamp telling from when we want changes
  	 * @return JSONObject The JSON containing inventories modified since timestamp <i>from</i>
  	 * @throws JSONException
  	 */
    // Generate a simple JSON dump to push from the table
    @Override
	public JSONObject generateSyncUp(long from) throws JSONException{
    	Cursor c = null;
    	JSONObject inventoriesJSON = new JSONObject();
    	JSONObject inventoryRootJSON;
       	// Uses db without calling open(), so a previous open() is required. The comparison is
       	// strict: rows whose UPDATED_AT equals from are not sent.
       	c = db.query(true, DATABASE_TABLE, new String[] { ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, TYPE, IS_FINISHED, EVENT, DEVICE_ID },
        		UPDATED_AT + " > " +from, null, null, null, null, null);
        if (c != null && c.getCount() > 0) {
        	c.moveToFirst();
       		while(!c.isAfterLast()){
       			inventoryRootJSON = jsonDump(c);
       			// Keyed by uid as text, the same shape createTableFromJSON reads. Rows sharing a
       			// uid keep only the last one.
       			inventoriesJSON.put(String.valueOf(c.getLong(c.getColumnIndex(UID))), inventoryRootJSON);
       			c.moveToNext();
       		}
        }
        if(c != null)
        	c.close();
        return inventoriesJSON;
    }

    /**
     * Useful for synchronizations. This method return a JSONObject generated from the current cursor position in a inventory result's query.
     * @param c a cursor over the query.
     * @return JSONObject
     * @throws JSONException
     */
    // A simple serializer, override if you want more control over the object structure
    // This is used for the sync-up
    public JSONObject jsonDump(Cursor c) throws JSONException{
    	JSONObject json = new JSONObject();
    	Cursor cev;
    	EventDBAdapter eventDB = MainActivity.getManager().getEventAdapter();
    	eventDB.open();
    	// EVENT holds the local event id, while the server object carries the event's uid.
    	long event_id = c.getLong(c.getColumnIndex(EVENT));
    	cev = eventDB.getEventByDbId(event_id);
    	// When no local event row matches, "event" is left out of the object.
    	if(cev != null && cev.moveToFirst()){
    		json.put("event", cev.getLong(cev.getColumnIndex(UID)));
    	}
    	if(cev != null) cev.close();
		eventDB.close();
    	json.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
    	// 0 in IS_FINISHED maps back to finished = true.
    	if(c.getInt(c.getColumnIndex(IS_FINISHED)) == 0){
    		json.put("finished", true);
    	}
    	else {
    		json.put("finished", false);
    	}
    	json.put("updated", c.getLong(c.getColumnIndex(UPDATED_AT)));
    	json.put("deleted", c.getLong(c.getColumnIndex(DELETED_AT)));
    	json.put(DEVICE_ID, c.getInt(c.getColumnIndex(DEVICE_ID)));
    	json.put("draft", false);
        return json;
    }

	@Override
	public String getJSONName() {
		return jsonName;
	}
}
