package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.containers.Place;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table adapter for "places". Each row's locales_name column holds a JSON object keyed by locale;
 * the readers below pick the name for MainActivity.getManager().getLocale().
 */
public class PlaceDBAdapter {

	// Database fields de la table place
	public static final String 					TAG = "PlaceDBA";

	public static final String 					DATABASE_TABLE = "places";
	public static final String					LOCALES_NAME = "name";

	public static final String 					ID = "id";
	public static final String 					UID = "uid";
	public static final String 					CREATED_AT = "created_at";
	public static final String 					UPDATED_AT = "updated_at";
	public static final String 					DELETED_AT = "deleted_at";


	//SQL Manager and SQL DB
	private SQLiteDatabase 						db;
	private SQLManager 							manager;
	
	
	public PlaceDBAdapter(Context context) {
		this.manager = SQLManager.getInstance(context);
		this.manager.close();
	}
	
	
	/**
     * Open the places database if it is not already open.
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could not be obtained
     */
    public PlaceDBAdapter open() throws SQLException 
    {
    	if (this.db == null || !this.db.isOpen())
    		this.db = this.manager.getDb();
        return this;
    }
	
	
    public void close ()
    {
    	this.db.close();
    }
    
    
    public int getPlaceCount()
    {
    	Cursor c = this.getAllPlaces();
    	
    	if(c != null)
    	{
    		int count = c.getCount();
    		c.close();
    		return count;
    	}
    	
    	return 0;
    }
    
    public SQLiteDatabase getDB()
    {
    	return this.db;
    }
	
	
	/**
	 * Syncs the places table from a JSON object whose keys are place uids and whose values carry
	 * "deleted", "updated", "locales_name" and "aspects". Rows whose uid is absent from the JSON
	 * are left untouched.
	 */
	public void createTableFromJSON(JSONObject json) throws JSONException
	{
		JSONArray list = json.names();
		PlaceAspectsDBAdapter adapterAP = MainActivity.getManager().getPlaceAspectAdapter();
		AspectDBAdapter adapterA = MainActivity.getManager().getAspectAdapter();
		
		this.open();
		adapterAP.open();
		adapterA.open();
		Cursor locateObject = null;

        SQLiteStatement insert_place = this.db.compileStatement("INSERT INTO "+DATABASE_TABLE+"(uid,"+CREATED_AT+","+UPDATED_AT+","+DELETED_AT+","+LOCALES_NAME+") VALUES (?,?,?,0,?)");
        SQLiteStatement update_place = this.db.compileStatement("UPDATE "+DATABASE_TABLE+" SET "+UPDATED_AT+" = ?, "+DELETED_AT+" = ?,"+LOCALES_NAME+" = ? WHERE id = ?");
        SQLiteStatement delete_place = this.db.compileStatement("DELETE FROM "+DATABASE_TABLE+" WHERE uid = ?");
        
        SQLiteStatement insert_place_aspects = this.db.compileStatement("INSERT INTO place_aspects(place_id,aspect_id) VALUES (?,?)");
        
		if(list != null)
		{
			try{
				
				// Every entry commits together. A JSONException from any entry (for example a
				// missing "updated", "locales_name" or "aspects") propagates before
				// setTransactionSuccessful, so endTransaction rolls back every entry already
				// applied.
				this.db.beginTransactionNonExclusive();
				for(int i=0; i< list.length(); i++)
				{
					JSONObject jsonObject = json.getJSONObject(list.get(i).toString());
					// Keys are parsed as doubles and then cast, so a key written as "42.0" still
					// gives uid 42.
					long uid = (long) Double.parseDouble(list.get(i).toString());
					
					locateObject = this.getPlaceByUid(uid);
					// rowid stays 0 when the place is deleted or the found id is not positive.
					// Aspect links are only written when it is positive, with it as their place_id.
					long rowid = 0;
					
					//Si l'objet existe déjà ou qu'il a été supprimé.
					if(locateObject != null && locateObject.getCount() > 0)
					{
						//Si l'objet a été supprimé
						if(!jsonObject.isNull("deleted") && jsonObject.getLong("deleted") != 0 )
						{
							delete_place.clearBindings();
							delete_place.bindLong(1,uid);			
							delete_place.executeUpdateDelete();
						}
						//si c'est une mise a jour du lieu
						else
						{
							rowid = locateObject.getLong(locateObject.getColumnIndex(ID));
							if(rowid > 0)
							{
								update_place.clearBindings();
								update_place.bindLong(1, jsonObject.getLong("updated"));
								// An update always resets deleted_at to 0. A deletion is never
								// stored as a flag here: it removes the row instead.
								update_place.bindLong(2, 0);
								
								JSONObject test = jsonObject.getJSONObject("locales_name");
								update_place.bindString(3, test.toString());
								update_place.bindLong(4, rowid);
								
								update_place.executeUpdateDelete();
							}
						}
					}
					//Insertion
					else if(jsonObject.isNull("deleted") || jsonObject.getLong("deleted") == 0)
					{
						insert_place.clearBindings();
						insert_place.bindLong(1, uid);
						insert_place.bindLong(2, uid);
						insert_place.bindLong(3, jsonObject.getLong("updated"));

						JSONObject test = jsonObject.getJSONObject("locales_name");
						insert_place.bindString(4, test.toString());
						
						rowid = insert_place.executeInsert();
					}
					
					if(locateObject != null)
						locateObject.close();
					
					
					
					//TABLE PLACE_ASPECTS
					JSONArray tab_assp = jsonObject.getJSONArray("aspects");
					if(rowid > 0)
						this.db.delete("place_aspects", "place_id = ?", new String[]{String.valueOf(rowid)});
					for(int j=0; j<tab_assp.length(); j++)
					{						
						Cursor c_aspect = adapterA.getAspectByUid((long) Double.parseDouble(tab_assp.getString(j)));
						if(rowid > 0 && c_aspect != null && c_aspect.getCount() > 0)
						{
							long id_aspect = c_aspect.getLong(c_aspect.getColumnIndex("id"));

							insert_place_aspects.clearBindings();
							insert_place_aspects.bindLong(1,rowid);
							insert_place_aspects.bindLong(2, id_aspect);
							insert_place_aspects.executeInsert();
						}
						if(c_aspect.isClosed() == false)
							c_aspect.close();
					}
				}
				
				Log.d("SQL-places", "successful");
				db.setTransactionSuccessful();
			} finally{
				Log.d("SQL-places", "end transac");
				db.endTransaction();
				insert_place.close();
				update_place.close();
				delete_place.close();
				insert_place_aspects.close();
			}
		}
		else
		{
			insert_place.close();
			update_place.close();
			delete_place.close();
			insert_place_aspects.close();
		}

		// Covers a cursor left open when an exception leaves the loop early.
		if(locateObject != null)
			if (locateObject.isClosed() == false)
				locateObject.close();

	}
	
	//*********************************************************
	// CRUD from PLACE TABLE
	
	/**
	 * 
	 * Method to add a row in the table PLACES
	 * 
	 * @param uid				uid from api
	 * @param created_date		creation date
	 * @param last_update		date of last update
	 * @param aname				name
	 * @return id of new row
	 */
	public long createPlace(long uid, long created_date, long last_update, String aname) {
		
		this.open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(UID,				uid);
		initialValues.put(CREATED_AT,		created_date);
		initialValues.put(UPDATED_AT,		last_update);
		initialValues.put(DELETED_AT,		0);
		initialValues.put(LOCALES_NAME,		aname);

		return db.insert(DATABASE_TABLE, null, initialValues);
	}
	
	
	/**
	 * 
	 * Method to delete a row in the table Place
	 * 
	 * @param uid			uid from api
	 * @return boolean of ok 
	 */
	public boolean deletePlace(long uid) {
		
		this.open();
		boolean ok = false;
		if(db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0)
			ok = true;

		if (ok)
			Log.i(TAG,"Place : " + uid + " correctly deleted.");
		else
			Log.i(TAG,"Place : " + uid + " not deleted.");

		return ok;
	}
	
	
	public void showAllPlaces()
	{

		this.open();

		Cursor c = this.getAllPlaces();
		if(c != null)
			c.moveToFirst();
		c.moveToFirst();
		while(c.isAfterLast() == false){

			System.out.println("PLACE IN DB : " + c.getString(c.getColumnIndex(PlaceDBAdapter.LOCALES_NAME)));
			c.moveToNext();
		}

		c.close();
	}
	
	
	/**
	 * 
	 * Method to get all Place
	 * 
	 * @return Cursor
	 */
	public Cursor getAllPlaces() {
		this.open();
		return db.query(DATABASE_TABLE, new String[]{ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,LOCALES_NAME}, null, null, null, null, null);
	}
	
	
	/**
	 * 
	 * Method to get one place with his id from DB database
	 * 
	 * @param rowID			id from SQL database
	 * @return Cursor
	 */
	public Cursor getPlaceByDbId(long rowID) throws SQLException {

		this.open();
		Cursor c = db.query(true , DATABASE_TABLE,new String[]{ID,UID, CREATED_AT,UPDATED_AT,DELETED_AT,LOCALES_NAME}, ID+"="+rowID, null, null, null, null, null);
		if(c != null)
			c.moveToFirst();
		return c;
	}
	
	
	/**
	 * 
	 * Method to get one place with his id from API
	 * 
	 * @param uid		id as key(UID) from API database
	 * @return Cursor
	 */
	public Cursor getPlaceByUid(long uid) throws SQLException {
		
		this.open();
		Cursor c = db.query(true , DATABASE_TABLE , new String[]{ID,UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME}, UID +"="+uid, null, null, null, null, null);
		if(c != null)
			c.moveToFirst();
		return c;
	}
	
	
	/**
	 * 
	 * Method to get Place object By Name
	 * 
	 * @param pName		name corresponding to the current locale of application
	 * @return Place
	 */
	public Place getPlaceObjectByName(String pName) {
		
		if(pName.contains("'"))
		{
			String tmp = pName.replaceAll("'", "'");
			pName = tmp;
		}
		
		this.open();
		Place p = new Place();
		Cursor c = this.getAllPlaces();
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			while(c.isAfterLast() == false)
			{
				if(c != null)
				{
					String name = "JSON error";
					try
					{
						JSONObject tmp = new JSONObject(c.getString(c.getColumnIndex(PlaceDBAdapter.LOCALES_NAME)));
						name = tmp.optString(MainActivity.getManager().getLocale(), "error getting name");
					} catch (JSONException e) {}
					
					if(name.equals(pName))
					{
						p.setDbId(c.getLong(c.getColumnIndex(PlaceDBAdapter.ID)));
						p.setUid(c.getLong(c.getColumnIndex(PlaceDBAdapter.UID)));
						p.setName(name);
						break;
					}
				}
				c.moveToNext();
			}
		}
		c.close();
		return p;
	}
	
	
	/**
	 * Returns a Place with no fields set when no row has this id.
	 */
	public Place getPlaceObjectByDbId(long db_id)
	{
		
		this.open();
		Place p = new Place();
		Cursor c = db.query(true , DATABASE_TABLE , new String[]{ID,UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME}, ID +"="+db_id, null, null, null, null, null);
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			{

				String name = "JSON error";
				try
				{
					JSONObject tmp = new JSONObject(c.getString(c.getColumnIndex(PlaceDBAdapter.LOCALES_NAME)));
					name = tmp.optString(MainActivity.getManager().getLocale(), "error getting name");
				} catch (JSONException e) {}
					
					p.setDbId(c.getLong(c.getColumnIndex(PlaceDBAdapter.ID)));
					p.setUid(c.getLong(c.getColumnIndex(PlaceDBAdapter.UID)));
					p.setName(name);
			}
		}
		c.close();
		return p;
	}
	
	
	/**
	 * Returns a Place with no fields set when no row has this uid.
	 */
	public Place getPlaceObjectByUid(long uid)
	{
		
		this.open();
		Place p = new Place();
		Cursor c = db.query(true , DATABASE_TABLE , new String[]{ID,UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME}, UID +"="+uid, null, null, null, null, null);
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			{

				String name = "JSON error";
				try
				{
					JSONObject tmp = new JSONObject(c.getString(c.getColumnIndex(PlaceDBAdapter.LOCALES_NAME)));
					name = tmp.optString(MainActivity.getManager().getLocale(), "error getting name");
				} catch (JSONException e) {}
					
					p.setDbId(c.getLong(c.getColumnIndex(PlaceDBAdapter.ID)));
					p.setUid(c.getLong(c.getColumnIndex(PlaceDBAdapter.UID)));
					p.setName(name);
			}
		}
		c.close();
		return p;
	}
	
	
	
	
	/**
	 * 
	 * Method to update a row in the table PLACE
	 * @param db_id			id from SQL database
	 * @param date_update	date of last update
	 * @param date_delete	date of delete
	 * @param pname			name
	 * @return boolean of ok
	 */
	public boolean updatePlace(long db_id, long date_update, long date_delete, String pname) {

		this.open();
		ContentValues args = new ContentValues();
		args.put(UPDATED_AT,	date_update);
		args.put(DELETED_AT,	date_delete);
		args.put(LOCALES_NAME,	pname);

		// True only when at least one row with this db id was changed.
		return (db.update(DATABASE_TABLE, args, ID + "=" + db_id, null) > 0);
	}
}
