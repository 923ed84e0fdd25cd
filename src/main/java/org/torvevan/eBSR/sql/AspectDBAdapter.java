/*
 * Wraps the aspects SQLite table, whose handle comes from the shared SQLManager. Each read method
 * calls open() itself, so callers never open the adapter first. The lookup methods return cursors
 * already moved to their first row. createTableFromJSON merges a server map keyed by uid into the
 * table inside one transaction. The name column holds a JSON object keyed by locale, and it is
 * resolved against MainActivity's manager locale when Aspect objects are built.
 */
package org.torvevan.eBSR.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.containers.Aspect;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AspectDBAdapter {

	private SQLiteDatabase db;
	private SQLManager manager;

	public static final String TAG = "AspectDBA";

	//Table name
	public static final String DATABASE_TABLE = "aspects";

	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
	public static final String DELETED_AT = "deleted_at";

	public static final String LOCALES_NAME = "name";

	public AspectDBAdapter(Context context) {
		manager = SQLManager.getInstance(context);
		manager.close();
	}

	/**
	 * Fetches a new handle from the manager only when none is held or the held one was closed, so
	 * repeated calls are cheap.
	 */
	public AspectDBAdapter open() throws SQLException{
		if(db == null || !db.isOpen()) {
			db = manager.getDb();
		}
		return this;
	}

	public void close(){
		db.close();
	}

	/**
	 * Counts by running a full-table query, then closes that cursor.
	 */
	public int getAspectCount(){
		Cursor c = this.getAllAspects();
		if(c != null){
			int count = c.getCount();
			c.close();
			return count;
		}else return 0;
	}

	/**
	 * Each key of data is an aspect uid and each value holds updated, deleted and locales_name. An
	 * unknown, undeleted uid is inserted. A nonzero deleted removes the row by uid. Anything else
	 * overwrites the stored row with no timestamp check. For example, key "42" with deleted 0 and
	 * no matching row inserts uid 42 with created_at also set to 42.
	 */
	public void createTableFromJSON(JSONObject data) throws JSONException{
		JSONArray keys = data.names();
		Cursor cursor = null;
		this.open();
		SQLiteStatement INSERT_STMT = db.compileStatement("INSERT INTO " + DATABASE_TABLE + "(" + UID + "," + CREATED_AT + "," + UPDATED_AT + "," + DELETED_AT + "," + LOCALES_NAME + ") VALUES (?,?,?,0,?)");
		SQLiteStatement UPDATE_STMT = db.compileStatement("UPDATE " + DATABASE_TABLE + " SET " + UPDATED_AT + " = ?, " + DELETED_AT + " = ?," + LOCALES_NAME + " = ? WHERE " + ID + " = ?");
		SQLiteStatement DELETE_STMT = db.compileStatement("DELETE FROM " + DATABASE_TABLE + " WHERE " + UID + " = ?");

		if(keys != null){
			try{
				db.beginTransactionNonExclusive();
				for(int i = 0; i < keys.length(); i++){
					JSONObject aspect = data.getJSONObject(keys.get(i).toString());
					// Parsing through Double accepts keys written as decimals, so "42.0" becomes
					// uid 42.
					long uid = new Double(Double.parseDouble(keys.get(i).toString())).longValue();
					cursor = this.getAspectByUid(uid);
					if((cursor == null || cursor.getCount() <= 0) && (aspect.isNull("deleted") || aspect.getLong("deleted") == 0)){//if the aspect is not in db and not deleted
						INSERT_STMT.clearBindings();
						INSERT_STMT.bindLong(1, uid); //uid
						INSERT_STMT.bindLong(2, uid);
						INSERT_STMT.bindLong(3, aspect.getLong("updated"));	
						INSERT_STMT.bindString(4, aspect.getJSONObject("locales_name").toString());
						INSERT_STMT.executeInsert();
					}else{
						// Reached when the row exists or the incoming aspect is marked deleted. A
						// delete for a uid with no row affects nothing.
						if(!aspect.isNull("deleted") && !aspect.isNull("deleted") && aspect.getLong("deleted") != 0){//we've deleted this aspect
							DELETE_STMT.clearBindings();
							DELETE_STMT.bindLong(1, uid); // uid
							DELETE_STMT.executeUpdateDelete();
						}else{
							UPDATE_STMT.clearBindings();
							UPDATE_STMT.bindLong(1, aspect.getLong("updated")); //update_at
							UPDATE_STMT.bindLong(2, 0); //deleted_at
							UPDATE_STMT.bindString(3, aspect.getJSONObject("locales_name").toString()); //aspect
							// Uses the local id of the matched row, which the lookup cursor is
							// already positioned on.
							UPDATE_STMT.bindLong(4, cursor.getLong(cursor.getColumnIndex(ID))); //id
							UPDATE_STMT.executeUpdateDelete();
						}
					}

					if(cursor != null){
						cursor.close();
					}
				}
				Log.d("SQL-aspects", "successful");
				// Marks success only after every key is processed. If a JSONException escapes,
				// endTransaction in the finally block rolls back the whole batch.
				db.setTransactionSuccessful();
			}finally{
				Log.d("SQL-aspects", "end transac");
				db.endTransaction();
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}
				INSERT_STMT.close();
				UPDATE_STMT.close();
				DELETE_STMT.close();
			}

		}else{
			// org.json returns null from names() for an empty object, so the compiled statements
			// still need closing here.
			INSERT_STMT.close();
			UPDATE_STMT.close();
			DELETE_STMT.close();
		}
		if(cursor!= null && !cursor.isClosed()){
			cursor.close();
		}
	}

	public Cursor getAllAspects(){
		open();
		return db.query(DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME}, null, null, null, null, null);
	}

	/**
	 * An unmatched id gives an empty cursor (getCount 0). The caller must close it.
	 */
	public Cursor getAspectByDbId(long dbId) throws SQLException {
		open();
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME}, ID + "=" + dbId, null, null, null, null, null);
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getAspectByUid(long uid) throws SQLException {
		open();
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, LOCALES_NAME}, UID + "=" + uid, null, null, null, null, null);
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Scans every row and compares the current-locale name with aName or with its
	 * first-letter-lowercased form. It stops at the first match. Without a match it returns an
	 * Aspect whose setters were never called.
	 */
	public Aspect getAspectObjectByName(String aName){
		open();
		if(aName.contains("'"))
			aName = aName.replaceAll("'", "'");
		Cursor cursor = null;
		Aspect aspect = new Aspect();
		cursor = this.getAllAspects();
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				if(cursor != null){
					String name = "error";
					try {
						// Malformed JSON leaves "error", and a missing locale key gives "error
						// getting name", so neither can match a real name.
						name = new JSONObject(cursor.getString(cursor.getColumnIndex(LOCALES_NAME))).optString(MainActivity.getManager().getLocale(), "error getting name");
					} catch (JSONException e) {
					}
					if(name.equals(aName) || name.equals(DataManager.downCaseFirstLetter(aName))){
						aspect.setDbId(cursor.getLong(cursor.getColumnIndex(ID)));
						aspect.setUid(cursor.getLong(cursor.getColumnIndex(UID)));
						aspect.setType(name);
						break;
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		return aspect;
	}

	/**
	 * Builds the Aspect from the row with this local id. An unknown id returns an Aspect whose
	 * setters were never called.
	 */
	public Aspect getAspectObjectByDbId(long dbId){
		open();
		Aspect aspect = new Aspect();
		Cursor c = db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,LOCALES_NAME}, ID + "=" + dbId, null, null, null, null, null);
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			String name_json = c.getString(c.getColumnIndex(LOCALES_NAME));
			String name = "JSON error";
			try {
				name = new JSONObject(name_json).optString(MainActivity.getManager().getLocale(), "error getting name");
			} catch (JSONException e) {
			}
			aspect.setDbId(c.getLong(c.getColumnIndex(ID)));
			aspect.setUid(c.getLong(c.getColumnIndex(UID)));
			aspect.setType(name);			
		}
		c.close();
		return aspect;
	}

}
