package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Adapter to the SQL database to manage places in which there are a item.
 */
public class ItemPlacesDBAdapter{
	
	// Information for database usage
    public static final String TAG = "ItemPlaceDBA";
	/**
	 * Many-to-many links between items and places; ITEM and PLACE hold local ids.
	 */
	public static final String DATABASE_TABLE = "item_places";
	public static final String ID = "id";
	public static final String PLACE = "place_id";
	public static final String ITEM = "item_id";
	
	private SQLManager manager;
	private SQLiteDatabase db;
	
    /**
     * Constructor. Initialize SQLManager.
     * @param ctx Needed by the SQLManager. Passed through to the SQLManager as a parameter to initialize.
     */
    public ItemPlacesDBAdapter(Context ctx){
    	manager = SQLManager.getInstance(ctx);
    	manager.close();
    }
    
    /**
     * Open the device internal database to manage item places.
     * @return ItemPlacesDBAdapter
     * @throws SQLException In case the database cannot be opened to write.
     */
    public ItemPlacesDBAdapter open() throws SQLException{
    	// Unlike the other adapters, this asks the manager for a writable database on every call
    	// instead of reusing an open handle.
    	db = manager.getWritableDatabase();
    	return this;
    }
    
    /**
     * Close the internal database.
     */
    public void close(){
    	db.close();
    }


    /**
     * Use to insert into the table item_places (item <-> place many-many links)
     * @param itemId The id of the item
     * @param placeId The id of the place
     * @return long The inserted row local id or -1 if failed.
     */
    public long createItemPlace(long itemId, long placeId) {
    	// Requires open() to have been called once, since db is null before that.
    	if(!db.isOpen()) open();
        // Create values for each column
        ContentValues initialValues = new ContentValues();
        // id is created automatically
        initialValues.put(ITEM, itemId);
        initialValues.put(PLACE, placeId);
        // Add a row, return the row number inserted
        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Use to delete the corresponding item-place links.
     * @param itemId The local id of the item.
     * @return boolean True if deleted
     */
    public boolean deleteItemPlace(long itemId) {
        // No open check here, so the handle must already be open. Removes every link of the item.
        return db.delete(DATABASE_TABLE, ITEM + "=" + itemId, null) > 0;
    }
    
    /**
     * Return a Cursor over the list of all item-place links in the database. 
     * @return Cursor [ {@link #ITEM}, {@link #PLACE} ]
     */
    public Cursor getAllItemPlaces() {
    	if(!db.isOpen()) open();
        return db.query(DATABASE_TABLE, new String[] {
        		ITEM,PLACE},
        		null,null,null,null,null);
    }

    /**
     * Return a Cursor over the list of places of one item given its local id.
     * @param itemId The local id of the item.
     * @return Cursor [ {@link #ITEM}, {@link #PLACE} ]<br>Cursor is set to the first row in it, if possible.
     * @throws SQLException
     */
    public Cursor getPlaceByItemId(long itemId) throws SQLException {
    	if(!db.isOpen()) open();
    	// Distinct query, so duplicate item-place pairs come back once.
    	Cursor c = db.query(true, DATABASE_TABLE, new String[] {
        		ITEM,PLACE},
        		ITEM + "=" + itemId, null, null, null, null, null);
        if (c != null) {
        	c.moveToFirst();
        }
        return c;
    }
}
