package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.torvevan.eBSR.containers.Organizer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the organizers table. Rows are matched to sync JSON by uid, while the local id is
 * the key for updates and deletions by db id.
 */
public class OrganizerDBAdapter implements DBAdapterInterface
{
	public static final String TAG = "OrganizerDBA";
	//Table name
	public static final String DATABASE_TABLE = "organizers";
	// Field for JSON sync
	public static final String jsonName = "organizers";
	 
	//Fields for table organizers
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
	
	/**
	 * Call open() before any other method. db stays null until then, and most methods test
	 * db.isOpen() directly.
	 */
	public OrganizerDBAdapter(Context c)
	{
		this.manager = SQLManager.getInstance(c);
		this.manager.close();
	}
	// **** Open ****
	public OrganizerDBAdapter open() throws SQLException
	{	
		// An open handle is reused. A new one is fetched from the manager only when none exists
		// yet or the old one was closed.
		if(db == null || !db.isOpen()) 
			db = manager.getDb();

		return this;
	}

	// **** Close ****
	public void close()
	{
		db.close();
	}
	
	public int getOrganizerCount()
	{
		Cursor c = getAllOrganizer();
		if(c == null) return 0;
		int count = c.getCount();
		c.close();
		return count;
	}
	
	//############# Creation from JSON ##########################//
	
	public void createTableFromJSON(JSONObject objects) throws JSONException
	{
		// names() gives null for an empty object, so an empty batch writes nothing and opens no
		// transaction.
		JSONArray names = objects.names();
		this.open();
		// New rows always start with deleted_at 0, whatever the JSON holds.
		SQLiteStatement createOrga = db.compileStatement("INSERT INTO "+DATABASE_TABLE+"("+UID+","+CREATED_AT+","+UPDATED_AT+","+DELETED_AT+","+NAME
				+") VALUES (?,?,?,0,?)");
		SQLiteStatement updateOrga = db.compileStatement("UPDATE "+DATABASE_TABLE+" SET "+UPDATED_AT+" = ?, "+DELETED_AT+" = ?,"+NAME+" = ? WHERE "+ID+" = ?");
		// This statement to DELETE organizers from base
		SQLiteStatement deleteOrga = db.compileStatement("DELETE FROM "+DATABASE_TABLE+" WHERE "+UID+" = ?");
		Cursor c = null;
		if(names != null)
		{
			try
			{
				// All inserts, updates and deletes for the batch commit together. If any JSON read
				// throws, endTransaction runs without setTransactionSuccessful and the whole batch
				// rolls back.
				db.beginTransactionNonExclusive(); // Begin transaction to optimize
				for(int $i = 0;$i < names.length();$i++)
				{
					JSONObject organizerToSync = objects.getJSONObject(names.get($i).toString()); // By getting id
					// Keys are parsed as doubles and then truncated, so "42" and "42.0" both give
					// uid 42.
					long eventUid = (long) (Double.parseDouble(names.get($i).toString()));
					c = getOrganizerByUid(eventUid);
					// The uid is already stored, so this object is either deleted or updated here.
					// Otherwise it is inserted below, unless it is marked deleted.
					if(c != null && c.getCount() > 0)
					{
						// If we have to delete the given object we delete it
						if(!organizerToSync.isNull("deleted") && organizerToSync.getLong("deleted") != 0) 
						{
							deleteOrga.clearBindings();
							deleteOrga.bindLong(1, eventUid);
							deleteOrga.executeUpdateDelete();
						}
						// Otherwise we update the organizer with the new values
						else 
						{
							// The update is keyed on the local id and skipped when that id is not
							// positive.
							if(c.getLong(c.getColumnIndex(ID)) > 0)
							{
								updateOrga.clearBindings();
								// updated_at and the name come from the JSON. deleted_at is reset
								// to 0.
								updateOrga.bindLong(1, organizerToSync.getLong("updated"));
								updateOrga.bindLong(2, 0);
								updateOrga.bindString(3, organizerToSync.getString(NAME));
								updateOrga.bindLong(4, c.getLong(c.getColumnIndex(ID)));
								updateOrga.executeUpdateDelete();
							}
						}
					}
					else if(organizerToSync.isNull("deleted") || organizerToSync.getLong("deleted") == 0)
					{
						// Then this uid is not in base so we create it
						createOrga.clearBindings();
						createOrga.bindLong(1, eventUid);
						// created_at gets the uid value.
						createOrga.bindLong(2, eventUid); // default created_at is uid outside the app
						createOrga.bindLong(3, organizerToSync.getLong("updated"));
						createOrga.bindString(4, organizerToSync.getString(NAME));
						createOrga.executeInsert();
					}
					// Each loop pass opens a new cursor, so it is closed here before c is
					// reassigned.
					if(c != null) c.close();// In all cases in this for we close the curses 
				}
				Log.d("SQL-"+DATABASE_TABLE, "successful");
				// This is reached only if every object in the batch was handled without an
				// exception.
				db.setTransactionSuccessful();
			}
			finally
			{
				Log.d("SQL-"+DATABASE_TABLE, "end transac");
				db.endTransaction();
				if(c != null && !c.isClosed()) c.close();
				createOrga.close();
				updateOrga.close();
				deleteOrga.close();
			}
		}
		else
		{
			createOrga.close();
			updateOrga.close();
			deleteOrga.close();
		}
		// c still refers to the last loop cursor, which is normally closed already, so this close
		// is guarded.
		if(c != null) if(!c.isClosed()) c.close();// In all cases we close the curses
	}
	
	// **** CREATION ****
	
	/**
	 * createOrganizer
	 * This fonction create an Organizer and add the ligne into organizers table.
	 * 
	 * @return
	 * This fonction return the DB_ID of the new ligne into organizers table.
	 */
	public long createOrganizer(long uid, long createdAt, long updatedAt, String name)
	{
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		if(!db.isOpen()) this.open();
		ContentValues initialE = new ContentValues();
		initialE.put(UID, uid);
		initialE.put(CREATED_AT, createdAt);
		initialE.put(UPDATED_AT, updatedAt);
		initialE.put(DELETED_AT, 0); // If we create it, it's not deleted
		initialE.put(NAME, name);

		long id = db.insert(DATABASE_TABLE, null, initialE);
		Log.i(TAG, "Organizer : "+id+" correctly added.");
		return id;
	}

	// **** DELETION ****
	
	/**
	 * deleteOrganizerByUid
	 * 
	 * @param uid
	 * The uid of the Organizer you want to delete
	 * 
	 * @return TRUE if the deletion succeed
	 * FALSE otherwise
	 */
	public boolean deleteOrganizerByUid(long uid)
	{
		if(!db.isOpen()) this.open();
		// The uid is concatenated as a number. The result is true when at least one row with that
		// uid was removed.
		boolean result = (db.delete(DATABASE_TABLE,UID + "=" + uid, null) > 0) ? true : false;
		if(result) Log.i(TAG, "Organizer : "+uid+" correctly deleted.");
		else Log.i(TAG, "Organizer : "+uid+" not deleted.");

		return result;
	}

	public boolean deleteOrganizerByDbId(long dbId)
	{
		if(!db.isOpen()) this.open();
		boolean result = (db.delete(DATABASE_TABLE,ID + "=" + dbId, null) > 0) ? true : false;
		if(result) Log.i(TAG, "Organizer with database id : "+dbId+" correctly deleted.");
		else Log.i(TAG, "Organizer with database id : "+dbId+" not deleted.");

		return result;
	}
	// **** RETRIEVE ****

	public ArrayList<String> getOrganizersNames()
	{
		// Names are deduplicated by exact match, so "Foo" and "FOO" are both kept. The final sort
		// ignores case.
		ArrayList<String> list = new ArrayList<String>();
		
		if(!db.isOpen()) this.open();
		Cursor c = this.getAllOrganizer();
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					String name = c.getString(c.getColumnIndex(NAME));
					if(!list.contains(name)) list.add(name);
					c.moveToNext();
				}
			}
		}
		if(!c.isClosed()) c.close();
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}

	/**
	 * getAllOrganizer()
	 * 
	 * @return
	 * Cursor that contains all the Organizer object in base
	 * 
	 * Please don't forget to close the curses at the end ! c.close();
	 */
	public Cursor getAllOrganizer()
	{
		if(!db.isOpen()) this.open();
		// Rows are ordered by name ignoring case. The caller closes the cursor.
		return db.query(DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, null, null, null, null, NAME+" COLLATE NOCASE");

	}
	public Organizer getOrganizerObjectByName(String organizerName)
	{
		// Single quotes are doubled so the name can sit inside a SQL string literal, e.g. a'b
		// becomes a''b.
		if(organizerName.contains("'"))
			organizerName = organizerName.replaceAll("'", "''");
		if(!db.isOpen()) this.open();
		// When nothing matches, an empty Organizer is returned rather than null.
		Organizer result = new Organizer();
		// Only the first matching row is read.
		Cursor c = db.query(true, DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, NAME + "='" + organizerName+"'", null, null, null, null, null);
		if(c != null) if(c.getCount() > 0)
		{
			c.moveToFirst();
			result.setDbId(c.getLong(c.getColumnIndex(ID)));
			result.setUid(c.getLong(c.getColumnIndex(UID)));
			result.setName(c.getString(c.getColumnIndex(NAME)));

		}
		if(!c.isClosed()) c.close();
		return result;
	}
	public Organizer getOrganizerObjectByDbId(long id)
	{
		if(!db.isOpen()) this.open();
		Organizer result = new Organizer();
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, ID + "=" + id, null, null, null, null, null);
		if(c != null) if(c.getCount() > 0)
		{
			c.moveToFirst();
			result.setDbId(c.getLong(c.getColumnIndex(ID)));
			result.setUid(c.getLong(c.getColumnIndex(UID)));
			result.setName(c.getString(c.getColumnIndex(NAME)));

		}
		if(!c.isClosed()) c.close();
		return result;
	}

	public Organizer getOrganizerObjectByUid(long uid)
	{
		if(!db.isOpen()) this.open();
		Organizer result = new Organizer();
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, UID + "=" + uid, null, null, null, null, null);
		if(c != null) if(c.getCount() > 0)
		{
			c.moveToFirst();
			result.setDbId(c.getLong(c.getColumnIndex(ID)));
			result.setUid(c.getLong(c.getColumnIndex(UID)));
			result.setName(c.getString(c.getColumnIndex(NAME)));

		}
		if(!c.isClosed()) c.close();
		return result;
	}
	/** 
	 * getOrganizerByUid
	 * 
	 * @param uid
	 * Uid of the Organizer
	 * 
	 * @return
	 * a cursor that contains all field in DATABASE_TABLE for the given uid
	 * 
	 * @throws SQLException
	 */
	public Cursor getOrganizerByUid(long uid) throws SQLException 
	{
		if(!db.isOpen()) this.open();
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, UID + "=" + uid, null, null, null, null, null);
		// The cursor comes back on its first row, or after the end when nothing matches. The
		// caller closes it.
		if (c != null) { c.moveToFirst(); }
		return c;
	}
	public Cursor getOrganizerByDbId(long id) throws SQLException 
	{
		if(!db.isOpen()) this.open();
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, ID + "=" + id, null, null, null, null, null);
		if (c != null) { c.moveToFirst(); }
		return c;
	}

	/**
	 * createdAt is not written. Only updated_at, deleted_at and name change.
	 */
	public boolean updateOrganizer(long dbId,long createdAt, long updatedAt,long deletedAt,String name)
	{
		if(!db.isOpen()) this.open();
		ContentValues args = new ContentValues();
		args.put(UPDATED_AT, updatedAt);
		args.put(DELETED_AT, deletedAt);
		args.put(NAME, name);
		return db.update(DATABASE_TABLE, args, ID + "=" + dbId, null) > 0;
	}


	// **** JSON FOR SYNC ****

	/**
	 * generateSyncUp
	 * 
	 * Generate a JSON Object with all the local update. A local update is an object that need to be update in the server.
	 * It mean that the updated_at field of the object is > than the given last update.
	 *
	 * @return
	 * a JSON object keyed by uid
	 * 
	 * @param lastUpdate
	 * last update we done
	 * 
	 * @throws JSONException 
	 */
	public JSONObject generateSyncUp(long lastUpdate) throws JSONException
	{
		// Rows with updated_at strictly greater than lastUpdate are exported. The result is keyed
		// by uid as a string, so rows sharing a uid keep only the last one.
		JSONObject jsonReturn = new JSONObject();
		if(db == null || !db.isOpen()) this.open();
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {ID,UID,CREATED_AT,UPDATED_AT,DELETED_AT,NAME}, UPDATED_AT + " > " + lastUpdate, null, null, null, null, null);

		if(c != null)
		{
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					JSONObject json = jsonDump(c);
					jsonReturn.put(String.valueOf(c.getLong(c.getColumnIndex(UID))), json);
					c.moveToNext();
				}
				c.close();
			}
		}
		if(c != null) c.close();
		return jsonReturn;
	}

	/**
	 * jsonDump
	 * 
	 * A simply methode to parse the current cursor of this table into a JSONOBject
	 * Often used to generate generateSyncUp
	 * 
	 * @param cursor
	 * A curse that is initialized and point at a row of the table
	 * 
	 * @return
	 * JSONObject representing the object.
	 * 
	 * @see generateSyncUp
	 * 
	 * @throws JSONException 
	 */
	public JSONObject jsonDump(Cursor cursor) throws JSONException
	{
		// Only name, "updated" and "deleted" are written. The uid is the key in generateSyncUp,
		// and these are the fields createTableFromJSON reads back.
		JSONObject json = new JSONObject();
		json.put(NAME, cursor.getString(cursor.getColumnIndex(NAME)));
		json.put("updated", cursor.getLong(cursor.getColumnIndex(UPDATED_AT)));
		json.put("deleted", cursor.getLong(cursor.getColumnIndex(DELETED_AT)));

		return json;
	}
	
	/**
	 * This key holds this table's objects in the sync JSON.
	 */
	public String getJSONName()
	{
		return jsonName;
	}

}
