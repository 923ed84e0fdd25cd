package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Adapter for the pattern_rooms link table. Each row pairs a pattern id with a room id.
 */
public class PatternRoomsDBAdapter
{
	public static final String TAG = "PatternRoomDBA";
	//Table name
	public static final String DATABASE_TABLE = "pattern_rooms";
	 
	//Fields for table pattern_rooms
	public static final String ID = "id";
	// Table-specific fields
	public static final String PATTERN = "pattern_id";
	public static final String ROOM = "room_id";

	//Manager
	private SQLManager manager;
	private SQLiteDatabase db;
	private final Context c;
	
	public PatternRoomsDBAdapter(Context c)
	{
		this.c = c;
		this.manager = SQLManager.getInstance(c);
		this.manager.close();
	}
	// **** Open ****
	public PatternRoomsDBAdapter open() throws SQLException
	{	
		// Unlike the pattern and organizer adapters, open() always replaces db with the manager's
		// writable database, even when it is already open.
		this.db = manager.getWritableDatabase();
		return this;
	}

	// **** Close ****
	public void close()
	{
		db.close();
	}
	
	// **** Accessor ****
	public SQLiteDatabase getDB()
	{
		return db;
	}
	
	// **** CREATION **** //
	
	/**
	 * CreatePatternRoom
	 * This fonction create an PatternRoom and add the ligne into pattern_rooms table.
	 * 

	 * @return
	 * This fonction return the DB_ID of the new ligne into pattern_rooms table.
	 */
	public long createPatternRoom(long patternId, long roomId)
	{
		if(!db.isOpen())this.open();
		ContentValues initialE = new ContentValues();
		initialE.put(PATTERN, patternId);
		initialE.put(ROOM, roomId);
		return db.insert(DATABASE_TABLE, null, initialE);
	}

	// **** DELETION **** //
	
	/**
	 * deletePatternRoom
	 * 
	 * @param patternId
	 * database ID of the pattern you want remove this association
	 * 
	 * @return TRUE if the deletion succeed
	 * FALSE otherwise
	 */
	public boolean deletePatternRoom(long patternId)
	{
		// Removes every link for the pattern, not a single pair. db must already be set by open(),
		// since it is not checked here.
		boolean result = (db.delete(DATABASE_TABLE,PATTERN + "=" + patternId, null) > 0) ? true : false;
		return result;
	}
	
	// **** RETRIEVE **** //
	
	/**
	 * getAllPatternRooms()
	 * This methode is to list all pattern/room associations in base.
	 * @return
	 * Cursor that contains all the pattern/room associations in base
	 * 
	 * Please don't forget to close the curses at the end ! c.close();
	 */
	public Cursor getAllPatternRooms()
	{
		if(!db.isOpen())this.open();
		// Only the two link columns are returned, not id. The caller closes the cursor.
		return db.query(DATABASE_TABLE, new String[] {PATTERN,ROOM}, null, null, null, null, null);

	}

	public Cursor getRoomByPatternId(long patternId) throws SQLException 
	{
		if(!db.isOpen())this.open();
		// The query is distinct, so repeated pattern/room pairs come back once. The cursor starts
		// on its first row.
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {PATTERN,ROOM}, PATTERN + "=" + patternId, null, null, null, null, null);
		if (c != null) { c.moveToFirst(); }
		return c;
	}

	// ACCESSOR
	public Context getC(){return this.c;}
	
}
