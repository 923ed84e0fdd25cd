package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.containers.Item;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter to the SQL database to manage items.
 */
public class ItemDBAdapter {
	
	// Information for database usage
    public static final String TAG = "ItemDBA";
	/**
	 * Table of items. LOCALES_NAME maps to the column named "type" and holds a JSON object of
	 * names keyed by locale.
	 */
	public static final String DATABASE_TABLE = "items";
	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
	public static final String DELETED_AT = "deleted_at";
	public static final String LOCALES_NAME ="type";
	
	private SQLManager manager;
	private SQLiteDatabase db;
	
	/**
	 * Constructor. Initialize SQLManager.
	 * @param ctx Needed by the SQLManager. Passed through to the SQLManager as a parameter to initialize.
	 */
    public ItemDBAdapter(Context ctx){
    	manager = SQLManager.getInstance(ctx);
    	manager.close();
    }
    
    /**
     * Open the device internal database to manage items.
     * @return ItemDBAdapter
     * @throws SQLException In case the database cannot be opened to write.
     */
    public ItemDBAdapter open() throws SQLException{
    	if(db == null || !db.isOpen()){
    		db = manager.getDb();
    	}
    	return this;
    }
    
    /**
     * Close the internal database.
     */
    public void close(){
    	db.close();
    }
    
    /**
     * Use to get items count in local database.
     * @return int The number of items in database.
     */
    public int getItemCount(){
    	Cursor c = getAllItems();
    	if(c != null){
    		int count = c.getCount();
    		c.close();
    		return count;
    	}
    	return 0;
    }

    /**
     * Return the current SQLite database.
     * @return SQLitedatabase The current SQLite database.
     */
    public SQLiteDatabase getDB(){
    	return db;
    }
    
    /**
     * Create the items table using the JSON response sent back by the server from previous synchronizations.
     * @param itemsJSON The JSON containing items
     * @throws JSONException 
     */
    // Create the table from root JSON
    public void createTableFromJSON(JSONObject itemsJSON) throws JSONException{
    	// Keys of the server object are item uids. Every item is inserted, updated or deleted and
    	// then linked to its places, all inside one transaction.
    	JSONArray itemsArrayJSON = itemsJSON.names();
    	Cursor c = null;
    	JSONObject itemRootJSON;
    	JSONArray placesJSON;
    	Cursor place = null;
    	long uid = 0;
    	ItemPlacesDBAdapter itemPlacesDBAdapter = MainActivity.getManager().getItemPlaceAdapter();
    	PlaceDBAdapter placeDBAdapter = MainActivity.getManager().getPlaceAdapter();
    	
		open();
		itemPlacesDBAdapter.open();
		placeDBAdapter.open();

		// DELETED_AT is a literal 0, leaving four parameters: uid, created, updated and names.
		SQLiteStatement stmtInsert = db.compileStatement("INSERT INTO " +
				DATABASE_TABLE +
				"("+UID+","+
				CREATED_AT+","+
				UPDATED_AT+","+
				DELETED_AT+","+
				LOCALES_NAME+") VALUES (?,?,?,0,?)");
		
		// Matches rows by local ID, while the delete statement below matches by UID.
		SQLiteStatement stmtUpdate = db.compileStatement("UPDATE "+
				DATABASE_TABLE+" SET "+UPDATED_AT+
				" = ?, "+DELETED_AT+
				" = ?,"+LOCALES_NAME+
				" = ? WHERE "+ID+" = ?");
		
		SQLiteStatement stmtDelete = db.compileStatement("DELETE FROM "+
				DATABASE_TABLE+" WHERE "+UID+" = ?");
		
		SQLiteStatement stmtInsertLoc = db.compileStatement("INSERT INTO "+
				ItemPlacesDBAdapter.DATABASE_TABLE+
				"("+ItemPlacesDBAdapter.ITEM+","+
				ItemPlacesDBAdapter.PLACE+
				") VALUES (?,?)");
		
		if(itemsArrayJSON != null){
			try{
				// A JSONException or SQL error skips setTransactionSuccessful, and endTransaction
				// then rolls back the whole sync.
				db.beginTransactionNonExclusive();
				for(int i = 0; i < itemsArrayJSON.length(); i++){
    				itemRootJSON = itemsJSON.getJSONObject(itemsArrayJSON.get(i).toString());
    				// Numeric key text such as "7.0" is parsed as double and truncated, giving 7.
    				uid = (long) Double.parseDouble(itemsArrayJSON.get(i).toString());
    	    		c = getItemByUid(uid);
    	    		
    	    		/* Add or edit or delete*/
    	    		long item_id = 0;
    	    		// A row whose local id is not positive is treated as absent, and a new row is
    	    		// inserted, unless the entry is marked deleted.
    	    		if((c==null || c.getCount()<=0 || c.getLong(c.getColumnIndex(ID))<=0) && (itemRootJSON.isNull("deleted") || itemRootJSON.getLong("deleted")==0)){
    	    			stmtInsert.clearBindings();
	    				stmtInsert.bindLong(1, uid);
	    				stmtInsert.bindLong(2, uid);
	    				stmtInsert.bindLong(3, itemRootJSON.getLong("updated"));
	    				// The locales_name object is stored as its JSON text.
	    				stmtInsert.bindString(4, itemRootJSON.getJSONObject("locales_name").toString());
	    				item_id = stmtInsert.executeInsert();
    	    		}
    	    		else{
    	    			// Unlike inventories, an existing item is overwritten without comparing
    	    			// timestamps.
    	    			if((itemRootJSON.isNull("deleted") || itemRootJSON.getLong("deleted")==0)){
    	    				item_id = c.getLong(c.getColumnIndex(ID));
    	    				stmtUpdate.clearBindings();
    	    				stmtUpdate.bindLong(1, itemRootJSON.getLong("updated"));
    	    				stmtUpdate.bindLong(2, 0);
    	    				stmtUpdate.bindString(3, itemRootJSON.getJSONObject("locales_name").toString());
    	    				stmtUpdate.bindLong(4, item_id);
    	    				stmtUpdate.executeUpdateDelete();
    	    			}
		        	   	else{
		        			stmtDelete.clearBindings();
	        				stmtDelete.bindLong(1, uid);
	        				stmtDelete.executeUpdateDelete();
		        	   	}
    	    		}
    	    		if(c != null) c.close();
    	    		//Create links
    	    		placesJSON = itemRootJSON.getJSONArray("items");
    	    		// The item's stored place links are replaced by the incoming list.
    	    		if(item_id > 0)
    	    			db.delete(ItemPlacesDBAdapter.DATABASE_TABLE, ItemPlacesDBAdapter.ITEM + " = ?", new String[]{String.valueOf(item_id)});
    				for(int j = 0; item_id > 0 && j < placesJSON.length(); j++){
    					// uid is reused here for the place uid, since the item uid is not needed
    					// again in this iteration.
    					uid = (long)Double.parseDouble(placesJSON.getString(j).toString());
            			place = placeDBAdapter.getPlaceByUid(uid);
            			if(place != null && place.getCount() > 0){
            				long place_id = place.getLong(place.getColumnIndex(ID));
            				stmtInsertLoc.clearBindings();
            				stmtInsertLoc.bindLong(1, item_id);
            				stmtInsertLoc.bindLong(2, place_id);
		    				stmtInsertLoc.executeInsert();
            			}
            			if(!place.isClosed())
            				place.close();
    				}	    	    		
    	    	}
    			Log.d("SQL-items","successful");
				db.setTransactionSuccessful();
			} finally{
				Log.d("SQL-items","end transac");
				db.endTransaction();
			}
		}
		if(c != null && !c.isClosed()) c.close();
		stmtInsert.close();
		stmtUpdate.close();
		stmtDelete.close();
		stmtInsertLoc.close();
    }

    /**
     * Used to add a new item record to the local database.
     * @param uid The server id.
     * @param created_at When the item was created in the server
     * @param updated_at When the item was last updated in the server
     * @param jsonNames Names in the different supported languages.
     * @return long The inserted row local id or -1 if failed.
     */
    public long createItem(long uid, long created_at, long updated_at, String jsonNames) {
    	open();
        // Create values for each column
        ContentValues initialValues = new ContentValues();
        // id is created automatically
        initialValues.put(UID, uid);
        initialValues.put(CREATED_AT, created_at);
        initialValues.put(UPDATED_AT, updated_at);
        initialValues.put(DELETED_AT, 0);
        initialValues.put(LOCALES_NAME, jsonNames);
        // Add a row, return the row number inserted
        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Use to delete an item knowing its server id.
     * @param uid The server id.
     * @return boolean True if deleted.
     */
    public boolean deleteItem(long uid) {
    	open();
        boolean result = db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0;
        if(result){
        	Log.i(TAG,"Item : "+uid+" correctly deleted.");
        }
        else{
        	Log.i(TAG,"Item : "+uid+" not deleted.");
        }
        // True if at least one row was deleted
        return result;
    }
    
    /**
     * Return the local database items table.
     * @return Cursor Items are stored this formatted way<br> [{@link #ID},{@link #UID},{@link #CREATED_AT},{@link #UPDATED_AT},{@link #DELETED_AT},{@link #LOCALES_NAME}]
     */
    // Return a Cursor over the list of all items in the database,
    public Cursor getAllItems() {
    	open();
        return db.query(DATABASE_TABLE, new String[] {
        		ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,LOCALES_NAME},
        		null,null,null,null,null);
    }

    /**
     * Use to get the item knowing its local id.
     * @param dbId The local id.
     * @return Cursor Items are stored this formatted way<br> [{@link #ID},{@link #UID},{@link #CREATED_AT},{@link #UPDATED_AT},{@link #DELETED_AT},{@link #LOCALES_NAME}]<br>Cursor is set to the first row in it, if possible.
     * @throws SQLException
     */
    public Cursor getItemByDbId(long dbId) throws SQLException {
    	open();
        Cursor c = db.query(true, DATABASE_TABLE, new String[] {
        		ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,LOCALES_NAME},
        		ID + "=" + dbId, null, null, null, null, null);
        if (c != null) {
        	c.moveToFirst();
        }
        return c;
    }
    
    /**
     * Use to get the item knowing its server id.
     * @param uid The server id.
     * @return Cursor Items are stored this formatted way<br> [{@link #ID},{@link #UID},{@link #CREATED_AT},{@link #UPDATED_AT},{@link #DELETED_AT},{@link #LOCALES_NAME}]<br>Cursor is set to the first row in it, if possible.
     * @throws SQLException
     */
    public Cursor getItemByUid(long uid) throws SQLException {
    	open();
        Cursor c = db.query(true, DATABASE_TABLE, new String[] {
        		ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,LOCALES_NAME},
        		UID + "=" + uid, null, null, null, null, null);
        if (c != null) {
        	c.moveToFirst();
        }
        return c;
    }
    
    /**
     * Use to get the object item from a given name. Inserted in a container named "Item".
     * @param name The item name
     * @return {@link Item}. Contains the item information.
     */
    public Item getItemObjectByName(String name){
    	if(name.contains("'")){
    		name = name.replaceAll("'", "'");
    	}
    	
    	open();
    	
    	// Initialize item to return
    	Item item = new Item();
    	
    	// Scans every item and compares its name in the current locale. The first match wins, and
    	// an empty Item is returned when nothing matches.
    	Cursor c = this.getAllItems();
    	
    	if(c != null && c.getCount()>0){
    		// Get all column indexes
    		int idIndex = c.getColumnIndex(ID);
    		int uidIndex = c.getColumnIndex(UID);
    		int jsonNameIndex = c.getColumnIndex(LOCALES_NAME);
    		c.moveToFirst();
    		while(!c.isAfterLast()){
    			if (c != null) {
    				String langName = "JSON error";
    				
    				try {
    					JSONObject json = new JSONObject(c.getString(jsonNameIndex));
    					// A missing locale yields "error getting name", and unparseable JSON keeps
    					// "JSON error"; either one is what gets compared.
    					langName = json.optString(MainActivity.getManager().getLocale(),
    							"error getting name");
    				} catch (JSONException e) {
    				}
    				
    				// Set the item object
    				if(langName.equals(name)){
    					item.setDbId(c.getLong(idIndex));
    					item.setUid(c.getLong(uidIndex));
    					item.setType(langName);
    					break;
    				}
    			}
    			c.moveToNext();
    		}
    	}
    	c.close();
    	return item;
    }
    
    /**
     * Return an object of item given its local id.
     * @param id The item local id.
     * @return {@link Item}. Contains the item information.
     */
    public Item getItemObjectByDbId(long id){
    	open();
    	// Returned empty when no row has this id.
    	Item item = new Item();
    	
    	Cursor c = db.query(true, DATABASE_TABLE, new String[] {
        		ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,LOCALES_NAME},
        		ID + "=" + id, null, null, null, null, null);
    	if(c != null && c.getCount() > 0){
    		c.moveToFirst();
    		
    		String langName = "JSON error";
    		try {
				JSONObject json = new JSONObject(c.getString(
						c.getColumnIndex(LOCALES_NAME)));
				// A missing locale leaves "error getting name" as the type, and unreadable JSON
				// leaves "JSON error".
				langName = json.optString(MainActivity.getManager()
						.getLocale(),
						"error getting name");
			} catch (JSONException e) {
			}
			
			// Set the item object
			item.setDbId(c.getLong(c.getColumnIndex(ID)));
			item.setUid(c.getLong(c.getColumnIndex(UID)));
			item.setType(langName);
    	}
    	c.close();
    	return item;
    }
    
    /**
     * Return an object of item given its server id.
     * @param uid The item server id.
     * @return {@link Item}. Contains the item information.
     */
    public Item getItemObjectByUid(long uid){
    	open();
    	// Returned empty when no row has this uid.
    	Item item = new Item();
    	
    	Cursor c = db.query(true, DATABASE_TABLE, new String[] {
        		ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,LOCALES_NAME},
        		UID + "=" + uid, null, null, null, null, null);
    	if(c != null && c.getCount() > 0){
    		c.moveToFirst();
    		
    		String langName = "JSON error";
    		try {
				JSONObject json = new JSONObject(c.getString(
						c.getColumnIndex(LOCALES_NAME)));
				langName = json.optString(MainActivity.getManager()
						.getLocale(),
						"error getting name");
			} catch (JSONException e) {
			}
			
			// Set the item object
			item.setDbId(c.getLong(c.getColumnIndex(ID)));
			item.setUid(c.getLong(c.getColumnIndex(UID)));
			item.setType(langName);
    	}
    	c.close();
    	return item;
    }

    /**
     * Use to update the given item.
     * @param dbId Local id of the item to update.
     * @param uid Server id of the item to update.
     * @param updated_at Timestamp of the update of the item
     * @param deleted_at Timestamp of the future deletion of the item in the server.
     * @param jsonNames The names in the different languages.
     * @return boolean <i>true</i> if update of the item occured.
     */
    public boolean updateItem(long dbId, long uid, long updated_at, long deleted_at, String jsonNames) {
    	open();
        ContentValues values = new ContentValues();
        values.put(UPDATED_AT, updated_at);
        values.put(DELETED_AT, deleted_at);
        values.put(LOCALES_NAME, jsonNames);
        return db.update(DATABASE_TABLE, values, ID + "=" + dbId, null) > 0;
    }
}
