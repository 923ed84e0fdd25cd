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
 * Adapter for the patterns table. Its JSON import also fills pattern_rooms from each pattern's
 * "rooms" uid list.
 */
public class PatternDBAdapter
{
	public static final String TAG = "PatternDBA";
	//Table name
	public static final String DATABASE_TABLE = "patterns";
	 
	//Fields for table patterns
	public static final String ID = "id"; //NOT IN JSON
	public static final String UID = "uid"; //NOT IN JSON
	public static final String NAME = "name";
	// Table-specific fields
	public static final String CREATED_AT = "created_at"; //FULL DATE INT
	public static final String UPDATED_AT = "updated_at"; //FULL DATE INT
	public static final String DELETED_AT = "deleted_at"; //FULL DATE INT

	//Manager
	private SQLManager manager;
	private SQLiteDatabase db;
	
	public PatternDBAdapter(Context c)
	{
		this.manager = SQLManager.getInstance(c);
		this.manager.close();
	}
	// **** Open ****
	public PatternDBAdapter open() throws SQLException
	{	
		if(db == null || !db.isOpen()) 
			db = manager.getDb();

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
		return this.db;
	}
	
	public int getPatternCount()
	{
		Cursor c = this.getAllPatterns();
		if(c != null){ int count = c.getCount(); c.close(); return count; }
		else return 0;
	}
	//############# Creation from JSON ##########################//
	public void createTableFromJSON(JSONObject objects)throws JSONException
	{
		JSONArray names = objects.names();
		// The room and link adapters come from the shared manager. They are opened before any
		// statement so room lookups work inside the transaction.
		PatternRoomsDBAdapter pRoomA = MainActivity.getManager().getPatternRoomAdapter();
		RoomDBAdapter rA = MainActivity.getManager().getRoomAdapter();
		
		this.open();// Open database
		pRoomA.open();
		rA.open();
		
		SQLiteStatement createPattern = db.compileStatement("INSERT INTO "+DATABASE_TABLE+"("+UID+","+CREATED_AT+","+UPDATED_AT+","+DELETED_AT+","+NAME
				+") VALUES (?,?,?,0,?)");
		// This statement is to DELETE patterns from base
		SQLiteStatement deletePattern = db.compileStatement("DELETE FROM "+DATABASE_TABLE+" WHERE "+UID+" = ?");
		
		// This statement is compiled on this adapter's db, so link inserts join the same
		// transaction as the pattern rows.
		SQLiteStatement createPatternRoom = db.compileStatement("INSERT INTO "+PatternRoomsDBAdapter.DATABASE_TABLE+"("+PatternRoomsDBAdapter.PATTERN+","+PatternRoomsDBAdapter.ROOM
				+") VALUES (?,?)");
		Cursor c = null;
		if(names != null)
		{
			try
			{
				// Pattern rows and their room links commit or roll back together.
				db.beginTransactionNonExclusive(); // Begin transaction to optimize
				for(int $i = 0;$i < names.length();$i++)
				{
					JSONObject patternToSync = objects.getJSONObject(names.get($i).toString()); // By getting id
					long patternUid = (long) (Double.parseDouble(names.get($i).toString()));
					// getPatternByRowId matches on uid, not on the local id.
					c = getPatternByRowId(patternUid);
					// pId is the local id of the pattern, from the insert below or from the stored
					// row, and is bound as pattern_id for the links.
					long pId = 0;
					boolean patternDeleted = false;
					if((c == null || c.getCount() <= 0) && !patternToSync.isNull("deleted") && patternToSync.getLong("deleted") != 0)
					{
						patternDeleted = true;
					}
					else if(c == null || c.getCount() <= 0)
					{
						// Then this uid is not in base so we create it
						createPattern.clearBindings();
						createPattern.bindLong(1, patternUid);
						createPattern.bindLong(2, patternUid); // default created_at is uid outside the app
						createPattern.bindLong(3, patternToSync.getLong("updated"));
						createPattern.bindString(4, patternToSync.getString(NAME));
						pId = createPattern.executeInsert();
					}
					else
					{
						pId = c.getLong(c.getColumnIndex(ID));
						// The stored links of this pattern are replaced by the incoming rooms list.
						db.delete(PatternRoomsDBAdapter.DATABASE_TABLE, PatternRoomsDBAdapter.PATTERN + " = ?", new String[]{String.valueOf(pId)});
						// If we have to delete the given object we delete it
						if(!patternToSync.isNull("deleted") && patternToSync.getLong("deleted") != 0) 
						{
							deletePattern.clearBindings();
							deletePattern.bindLong(1, patternUid);
							deletePattern.executeUpdateDelete();
							patternDeleted = true;
						}
					}
					if(c != null) c.close();// In all cases in this for we close the curses 
					if(patternDeleted) continue;

					///***** Pattern Room *****///
					JSONArray roomsArray = patternToSync.getJSONArray("rooms");
					long rId;
					Cursor r;
					for(int $j = 0; $j < roomsArray.length(); $j++)// For all rooms of the pattern
					{
						// Room uids arrive as strings and are parsed like pattern keys. Rooms not
						// found locally get no link.
						r = rA.getRoomByUid((long) (Double.parseDouble(roomsArray.getString($j))));
						if (r != null && r.getCount()>0) 
						{
							// The link stores the local room id, not the room uid.
							rId = r.getLong(r.getColumnIndex("id"));
							createPatternRoom.clearBindings();
							createPatternRoom.bindLong(1, pId);
							createPatternRoom.bindLong(2, rId);
							createPatternRoom.executeInsert();
						}
						if (!r.isClosed()) r.close();
					}
				}
				Log.d("SQL-"+DATABASE_TABLE, "successful");
				db.setTransactionSuccessful();
			}
			finally
			{
				Log.d("SQL-"+DATABASE_TABLE, "end transac");
				db.endTransaction();
				createPattern.close();
				deletePattern.close();
				createPatternRoom.close();
			}
		}
		else
		{
			createPattern.close();
			deletePattern.close();
			createPatternRoom.close();
		}
		if(c != null) if(!c.isClosed()) c.close();// In all cases we close the curses
	}

	// **** CREATION **** //
	
	/**
	 * createPattern
	 * This fonction create a Pattern and add the ligne into patterns table.
	 * 

	 * @return
	 * This fonction return the DB_ID of the new ligne into patterns table.
	 */
	public long createPattern(long uid, long createdAt, long updatedAt, String name)
	{
		this.open();
		ContentValues initialE = new ContentValues();
		initialE.put(UID, uid);
		initialE.put(CREATED_AT, createdAt);
		initialE.put(UPDATED_AT, updatedAt);
		initialE.put(DELETED_AT, 0); // If we create it, it's not deleted
		initialE.put(NAME, name);
		return db.insert(DATABASE_TABLE, null, initialE);
	}

	// **** DELETION **** //
	
	/**
	 * deletePattern
	 * 
	 * @param uid
	 * The uid  you want to delete
	 * 
	 * @return TRUE if the deletion succeed
	 * FALSE otherwise
	 */
	public boolean deletePattern(long uid)
	{
		this.open();
		boolean result = (db.delete(DATABASE_TABLE,UID + "=" + uid, null) > 0) ? true : false;
		if(result) Log.i(TAG, "Pattern : "+uid+" correctly deleted.");
		else Log.i(TAG, "Pattern : "+uid+" not deleted.");

		return result;
	}
	/**
	 * Prints every pattern name to standard output.
	 */
	public void showAllPatterns()
	{
		this.open();
		Cursor cursor = this.getAllPatterns();
		if(cursor != null)
			cursor.moveToFirst();
		cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            System.out.println("PATTERN IN DB : "+cursor.getString(cursor.getColumnIndex(PatternDBAdapter.NAME)));
            cursor.moveToNext();
        }
        cursor.close();
	}
	
	// **** RETRIEVE **** //
	
	/**
	 * getAllPatterns()
	 * This methode is to list all patterns in base.
	 * @return
	 * Cursor that contains all the pattern objects in base
	 * 
	 * Please don't forget to close the curses at the end ! c.close();
	 */
	public Cursor getAllPatterns()
	{
		this.open();
		// No ordering is applied. The caller closes the cursor.
		return db.query(DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, null, null, null, null, null);

	}
	public Cursor getPatternByName(String patternName) throws SQLException 
	{
		// Single quotes are doubled for the SQL literal below, e.g. a'b becomes a''b.
		if(patternName.contains("'"))
			patternName = patternName.replaceAll("'", "''");
		this.open();
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, NAME + "='" + patternName+"'", null, null, null, null, null);
		if (c != null) { c.moveToFirst(); }
		return c;
	}
	public Cursor getPatternByRowId(long patternId) throws SQLException 
	{
		this.open();
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, UID + "=" + patternId, null, null, null, null, null);
		if (c != null) { c.moveToFirst(); }
		return c;
	}

	/**
	 * updatePattern
	 * This methode is to update the current pattern object in base.
	 * Please note that the DB_ID field will be not updated.
	 *
	 *
	 * @return
	 * true if the update is correclty added
	 * false otherwise
	 */
	public boolean updatePattern(long dbId,long createdAt, long updatedAt,long deletedAt,String name)
	{
		// createdAt is not written. Only updated_at, deleted_at and name change.
		this.open();
		ContentValues args = new ContentValues();
		args.put(UPDATED_AT, updatedAt);
		args.put(DELETED_AT, deletedAt);
		args.put(NAME, name);

		return db.update(DATABASE_TABLE, args, ID + "=" + dbId, null) > 0;
	}
	
	
}
