package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Adapter for the place_aspects link table. Each row pairs a place id with an aspect id.
 */
public class PlaceAspectsDBAdapter
{
	public static final String TAG = "PlaceAspectDBA";
	//Table name
	public static final String DATABASE_TABLE = "place_aspects";
	 
	//Fields for table place_aspects
	public static final String ID = "id";
	// Table-specific fields
	public static final String PLACE = "place_id";
	public static final String ASPECT = "aspect_id";

	//Manager
	private SQLManager manager;
	private SQLiteDatabase db;
	private final Context c;
	
	public PlaceAspectsDBAdapter(Context c)
	{
		this.c = c;
		this.manager = SQLManager.getInstance(c);
		this.manager.close();
	}
	// **** Open ****
	public PlaceAspectsDBAdapter open() throws SQLException
	{	
		// open() always replaces db with the manager's writable database, even when it is already
		// open.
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
	 * CreatePlaceAspect
	 * This fonction create an PlaceAspect and add the ligne into place_aspects table.
	 * 

	 * @return
	 * This fonction return the DB_ID of the new ligne into place_aspects table.
	 */
	public long createPlaceAspect(long placeId, long aspectId)
	{
		if(!db.isOpen())this.open();
		ContentValues initialE = new ContentValues();
		initialE.put(PLACE, placeId);
		initialE.put(ASPECT, aspectId);
		return db.insert(DATABASE_TABLE, null, initialE);
	}

	// **** DELETION **** //
	
	/**
	 * deletePlaceAspect
	 * 
	 * @param placeId
	 * database ID of the place you want remove this association
	 * 
	 * @return TRUE if the deletion succeed
	 * FALSE otherwise
	 */
	public boolean deletePlaceAspect(long placeId)
	{
		// Removes every aspect link for the place. db must already be set by open(), since it is
		// not checked here.
		boolean result = (db.delete(DATABASE_TABLE,PLACE + "=" + placeId, null) > 0) ? true : false;
		return result;
	}
	
	// **** RETRIEVE **** //
	
	/**
	 * getAllPlaceAspects()
	 * This methode is to list all place/aspect associations in base.
	 * @return
	 * Cursor that contains all the place/aspect associations in base
	 * 
	 * Please don't forget to close the curses at the end ! c.close();
	 */
	public Cursor getAllPlaceAspects()
	{
		if(!db.isOpen())this.open();
		// Only the two link columns are returned, not id. The caller closes the cursor.
		return db.query(DATABASE_TABLE, new String[] {PLACE,ASPECT}, null, null, null, null, null);

	}

	public Cursor getAspectByPlaceId(long placeId) throws SQLException 
	{
		if(!db.isOpen())this.open();
		// The query is distinct, so repeated place/aspect pairs come back once. The cursor starts
		// on its first row.
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {PLACE,ASPECT}, PLACE + "=" + placeId, null, null, null, null, null);
		if (c != null) { c.moveToFirst(); }
		return c;
	}

	// ACCESSOR
	public Context getC(){return this.c;}
	
}
