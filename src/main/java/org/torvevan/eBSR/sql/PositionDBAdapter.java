package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.torvevan.eBSR.MainActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table adapter for "positions". Synced down from JSON keyed by uid, and up through
 * generateSyncUp, where hesitation_id is sent as the hesitation's uid.
 */
public class PositionDBAdapter implements DBAdapterInterface {

	// Database fields de la table position
	public static final String TAG = "PositionDBA";

	public static final String DATABASE_TABLE = "positions";
	public static final String jsonName = "positions";
	
	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
	public static final String DELETED_AT = "deleted_at";
	
	public static final String X = "x";
	public static final String Y = "y";
	public static final String HESITATION = "hesitation_id";

	//SQL Manager and SQL DB
	private SQLiteDatabase db;
	private SQLManager manager;

	
	public PositionDBAdapter(Context context) {
		this.manager = SQLManager.getInstance(context);
		this.manager.close();
	}

	/**
	 * Open the positions database if it is not already open.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could not be obtained
	 */
	@Override
	public PositionDBAdapter open() throws SQLException {
		if (this.db == null || !this.db.isOpen())
			this.db = this.manager.getDb();
		
		return this;
	}

	@Override
	public void close ()
	{
		this.db.close();
	}
	
	public int getPositionCount()
	{
		Cursor c = this.getAllPositions();

		if(c != null)
		{
			int count = c.getCount();
			c.close();
			return count;
		}

		return 0;
	}
	

	public void createTableFromJSON(JSONObject json) throws JSONException
	{
		JSONArray list = json.names();
		HesitationDBAdapter hesitationAdapter = MainActivity.getManager().getHesitationAdapter();

		this.open();
		hesitationAdapter.open();
		SQLiteStatement insert_position = this.db.compileStatement("INSERT INTO "+DATABASE_TABLE+"(uid,"+CREATED_AT+","+UPDATED_AT+","+DELETED_AT+","+X+","+Y+","+HESITATION+") VALUES (?,?,?,0,?,?,?)");
		SQLiteStatement update_position = this.db.compileStatement("UPDATE "+DATABASE_TABLE+" SET "+UPDATED_AT+" = ?, "+DELETED_AT+" = ?,"+X+" = ?,"+Y+" = ? WHERE id = ?");
		SQLiteStatement delete_position = this.db.compileStatement("DELETE FROM "+DATABASE_TABLE+" WHERE uid = ?");

		Cursor locateObject = null;

		if(list != null)
		{
			try{
				
				// One transaction for all entries: a JSONException in any entry skips
				// setTransactionSuccessful, and every row written so far is rolled back.
				this.db.beginTransactionNonExclusive();
				
				for(int i=0; i< list.length(); i++)
				{
		
					JSONObject jsonObject = json.getJSONObject(list.get(i).toString());
					// Keys are parsed as doubles and then cast, so "7.0" becomes uid 7.
					long uid = (long) Double.parseDouble(list.get(i).toString());

					locateObject = this.getPositionByUid(uid);
		
					// Resolved before branching. hesitation_id stays 0 when no hesitation has that
					// uid, and 0 is what an insert then stores.
					Cursor c = hesitationAdapter.getHesitationByUid(jsonObject.getLong("hesitation"));
					long hesitation_id = 0;
					if(c != null && c.getCount() > 0)
						hesitation_id = c.getLong(c.getColumnIndex("id"));
					if(c.isClosed() == false)
						c.close();
		
		
					//Si l'objet existe déjà ou qu'il a été supprimé.
					if(locateObject != null && locateObject.getCount() > 0)
					{
						//Si l'objet a été supprimé
						if(!jsonObject.isNull("deleted") && jsonObject.getLong("deleted") != 0)
						{
							delete_position.clearBindings();
							delete_position.bindLong(1,uid);			
							delete_position.executeUpdateDelete();
						}
						//si c'est une mise a jour de position
						else
						{
							long rowid = locateObject.getLong(locateObject.getColumnIndex(ID));
							// Newer-wins: an update is applied only when the incoming "updated" is
							// strictly greater than the stored updated_at, so equal timestamps are
							// ignored. hesitation_id is never changed by an update.
							if(jsonObject.getLong("updated") > locateObject.getLong(locateObject.getColumnIndex(UPDATED_AT))
									&& rowid > 0)
							{
								
								update_position.clearBindings();
								update_position.bindLong(1, jsonObject.getLong("updated"));
								update_position.bindLong(2, 0);
								// Coordinates are stored as fractional numbers, as in createPosition
								// and jsonDump.
								update_position.bindDouble(3, jsonObject.getDouble("x"));
								update_position.bindDouble(4, jsonObject.getDouble("y"));

								update_position.bindLong(5, rowid);
		
								update_position.executeUpdateDelete();
							}
						}
					}
						//Insertion, unless the server says the position is deleted
					else if(jsonObject.isNull("deleted") || jsonObject.getLong("deleted") == 0)
					{
						insert_position.clearBindings();
						insert_position.bindLong(1, uid);
						insert_position.bindLong(2, uid);
						insert_position.bindLong(3, jsonObject.getLong("updated"));
						insert_position.bindDouble(4, jsonObject.getDouble("x"));
						insert_position.bindDouble(5, jsonObject.getDouble("y"));
						insert_position.bindLong(6, hesitation_id);
		
						insert_position.executeInsert();
					}
		
					if(locateObject != null)
						locateObject.close();

				}
				Log.d("SQL-positions", "successful");
				db.setTransactionSuccessful();
			} finally{
				Log.d("SQL-positions", "end transac");
				db.endTransaction();
				insert_position.close();
				update_position.close();
				delete_position.close();
			}
		}
		else
		{
			insert_position.close();
			update_position.close();
			delete_position.close();
		}

		if(locateObject != null)
			if (locateObject.isClosed() == false)
				locateObject.close();

		// Closes the database handle this adapter holds. Later calls reopen it through open(),
		// which checks isOpen().
		this.close();
	}

	//********************************************************
	// CRUD from POSITION TABLE

	public long createPosition(long id, long uid, long created_date, long last_update,float x, float y, long position_id) {

		this.open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(UID,							uid);
		initialValues.put(CREATED_AT,					created_date);
		initialValues.put(UPDATED_AT,					last_update);
		initialValues.put(DELETED_AT, 		0);
		initialValues.put(X, x);
		initialValues.put(Y, y);
		initialValues.put(HESITATION, position_id);

		Log.i(TAG,"Position : " + uid + " correctly added.");
		return db.insert(DATABASE_TABLE, null, initialValues);
	}


	/**
	 * 
	 * Method to delete a row in the table POSITION
	 * 
	 * @param uid			id from API database
	 * @return boolean of ok 
	 */
	public boolean deletePosition(long uid) {

		this.open();
		boolean ok = false;
		if(db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0)
			ok = true;

		if (ok)
			Log.i(TAG,"Position : " + uid + " correctly deleted.");
		else
			Log.i(TAG,"Position : " + uid + " not deleted.");

		return ok;
	}
	
	

	/**
	 * 
	 * Method to get all POSITIONS
	 * 
	 * @return Cursor
	 */
	public Cursor getAllPositions() {

		this.open();
		return db.query(DATABASE_TABLE,
				new String[]{ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,X,Y,HESITATION},
				null,null, null,null, null);
	}

	
	/**
	 * 
	 * Method to get one position with his id
	 * 
	 * @param rowID			id from SQL database
	 * @return Cursor
	 */
	public Cursor getPositionByDbId(long rowID) throws SQLException {

		this.open();
		Cursor c =
				db.query(true , DATABASE_TABLE , new String[]{ID,UID, CREATED_AT, UPDATED_AT,DELETED_AT,X,Y,HESITATION}, ID+"="+rowID, null, null, null, null, null);
		if(c != null)
			c.moveToFirst();
		return c;
	}


	/**
	 * 
	 * Method to get one position with his id
	 * 
	 * @param uid			id from API database
	 * @return Cursor
	 * 
	 */
	public Cursor getPositionByUid(long uid) throws SQLException {

		this.open();
		Cursor c =
				db.query(true , DATABASE_TABLE , new String[]{ID,UID, CREATED_AT, UPDATED_AT,DELETED_AT,X,Y,HESITATION}, UID+"="+uid, null, null, null, null, null);
		if(c != null)
			c.moveToFirst();

		return c;
	}

	
	/**
	 * 
	 * Method to get one position with his Hesitation
	 * 
	 * @param hesitationId			id from SQL HESITATION database
	 * @return Cursor
	 */
	public Cursor getPositionByHesitationId(long hesitationId) throws SQLException {

		// Only the first matching row is positioned. Callers must check getCount() before reading.
		// Rows marked deleted are left out.
		this.open();
		Cursor c =
				db.query(true , DATABASE_TABLE , new String[]{ID,UID, CREATED_AT, UPDATED_AT,DELETED_AT,X,Y,HESITATION}, HESITATION+"="+hesitationId+" AND "+DELETED_AT+" = ?", new String[]{"0"}, null, null, null, null);
		if(c != null)
			c.moveToFirst();

		return c;
	}

	
	/**
	 * 
	 * Method to update a row in the table position
	 * 
	 * @param db_id			id from SQL database
	 * @param api_id		uid from API database
	 * @param date_update	date of last update
	 * @param date_delete	date of delete
	 * @param x_			axe x
	 * @param y_			axe y
	 * @return boolean of ok
	 */
	public boolean updatePosition(long db_id, long api_id, long date_update, long date_delete, float x_, float y_) {

		// Also overwrites uid with api_id. hesitation_id is left as it was.
		this.open();
		ContentValues args = new ContentValues();
		args.put(UID, 						api_id);
		args.put(UPDATED_AT,	date_update);
		args.put(DELETED_AT,	date_delete);
		args.put(X, x_);
		args.put(Y, y_);


		Log.i(TAG,"Positions : " + db_id + " correctly updated.");
		return (db.update(DATABASE_TABLE, args, ID + "=" + db_id, null) > 0);
	}

	@Override
	public JSONObject generateSyncUp(long last_update_time) throws JSONException
	{
		JSONObject syncUp = new JSONObject();
		// A db not yet set by an earlier open(), or since closed, is opened here.
		if(this.db == null || !this.db.isOpen())
			this.open();

		// Only rows with updated_at strictly after last_update_time are sent. The result is keyed
		// by the uid as a string, e.g. {"15": {...}}.
		Cursor c = db.query(true , DATABASE_TABLE , new String[]{ID,UID, CREATED_AT, UPDATED_AT,DELETED_AT,X,Y,HESITATION}, UPDATED_AT+" > " + last_update_time, null, null, null, null, null);
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			while(c.isAfterLast() == false)
			{
				JSONObject jsonObject = jsonDump(c);

				syncUp.put(String.valueOf(c.getLong(c.getColumnIndex(UID))), jsonObject);
				c.moveToNext();
			}
		}
		if(c != null)
			c.close();

		return syncUp;
	}

	/**
	 * Builds the upload form of one row from the cursor's current position. The caller must
	 * already have moved the cursor onto a row.
	 */
	public JSONObject jsonDump(Cursor c) throws JSONException
	{
		HesitationDBAdapter hesitationAdapter = MainActivity.getManager().getHesitationAdapter();
		JSONObject position = new JSONObject();
		position.put("x", c.getFloat( c.getColumnIndex("x") ));
		position.put("y", c.getFloat( c.getColumnIndex("y") ));
		// hesitation_id is looked up first as a hesitation db id, then as a hesitation uid.
		// "hesitation" is sent as 0 when neither lookup finds a row.
		Cursor locateObject = hesitationAdapter.getHesitationByDbId(c.getLong( c.getColumnIndex("hesitation_id") ));
		if(locateObject == null || locateObject.getCount() <1)
		{
			Log.d("position", "Search by uid");
			if(locateObject != null)
				locateObject.close();
			locateObject = hesitationAdapter.getHesitationByUid(c.getLong( c.getColumnIndex("hesitation_id") ));
		}
		long hesitationUid = 0;
		if(locateObject != null && locateObject.getCount() > 0)
		{
			hesitationUid = locateObject.getLong(locateObject.getColumnIndex("uid"));
		}
		if(locateObject != null)
			if(locateObject.isClosed() == false)
				locateObject.close();
		position.put("updated", c.getLong( c.getColumnIndex("updated_at") ));
		position.put("deleted", c.getLong( c.getColumnIndex("deleted_at") ));
		position.put("hesitation", hesitationUid);


		return position;
	}

	@Override
	public String getJSONName()
	{
		return jsonName;
	}
}
