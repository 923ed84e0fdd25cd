/*
 * Wraps the assessments table, where each row links an inventory and a room by their local ids.
 * createTableFromJSON imports a server map keyed by uid and turns the server's inventory and room
 * uids into local ids through InventoryDBAdapter and RoomDBAdapter. generateSyncUp and jsonDump go
 * the other way: they emit rows changed since a given time, keyed by uid, with local references
 * turned back into uids. Inventories and rooms must already be imported, or their references are
 * stored as 0. Each method calls open() itself.
 */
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

public class AssessmentDBAdapter implements DBAdapterInterface {

	private SQLiteDatabase db;
	private SQLManager manager;

	public static final String TAG = "AssessmentDBA";

	//JSON name
	public static final String jsonName = "assessments";

	//Table name
	public static final String DATABASE_TABLE = "assessments";

	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
	public static final String DELETED_AT = "deleted_at";

	/**
	 * inventory_id and room_id store local row ids, not server uids. The import and export paths
	 * translate between the two.
	 */
	public static final String INVENTORY = "inventory_id";
	public static final String ROOM = "room_id";
	public static final String ADDED_ON = "added_on";


	public AssessmentDBAdapter(Context context) {
		manager = SQLManager.getInstance(context);
		manager.close();
	}

	@Override
	public AssessmentDBAdapter open() throws SQLException{
		if(db == null || !db.isOpen()) {
			db = manager.getDb();
		}
		return this;
	}

	@Override
	public void close(){
		db.close();
	}

	public int getAssessmentCount(){
		Cursor c = this.getAllAssessments();
		if(c != null){
			int count = c.getCount();
			c.close();
			return count;
		}else return 0;
	}

	/**
	 * Rows are inserted when the uid is unknown and not deleted, and deleted by uid when deleted
	 * is nonzero. An existing row is updated only if the incoming updated value is newer than its
	 * stored updated_at. For example, stored 1000 and incoming 1500 updates, while incoming 1000
	 * leaves the row untouched.
	 */
	public void createTableFromJSON(JSONObject data) throws JSONException{
		JSONArray keys = data.names();
		Cursor cursor = null;
		InventoryDBAdapter idbA = MainActivity.getManager().getInventoryAdapter();
		RoomDBAdapter rdbA = MainActivity.getManager().getRoomAdapter();
		this.open();
		idbA.open();
		rdbA.open();
		SQLiteStatement INSERT_STMT = db.compileStatement("INSERT INTO " + DATABASE_TABLE + "(" + UID + "," + CREATED_AT + "," + UPDATED_AT + "," + DELETED_AT + "," + INVENTORY + "," + ROOM + "," + ADDED_ON + ") VALUES (?,?,?,0,?,?,?)");
		SQLiteStatement UPDATE_STMT = db.compileStatement("UPDATE " + DATABASE_TABLE + " SET " + UPDATED_AT + " = ?, " + DELETED_AT + " = ?," + INVENTORY + " = ?," + ROOM + " = ?," + ADDED_ON + " = ? WHERE " + ID + " = ?");
		SQLiteStatement DELETE_STMT = db.compileStatement("DELETE FROM " + DATABASE_TABLE + " WHERE " + UID + " = ?");
		if(keys != null){
			try{
				db.beginTransactionNonExclusive();
				for(int i = 0; i < keys.length(); i++){
					JSONObject assessment = data.getJSONObject(keys.get(i).toString());
					long uid = new Double(Double.parseDouble(keys.get(i).toString())).longValue();
					cursor = this.getAssessmentByUid(uid);
					if((cursor == null || cursor.getCount() <= 0) && (assessment.isNull("deleted") || assessment.getLong("deleted") == 0)){//if the assessment is not in db and not deleted
						// Stays 0 when no inventory row has the given uid; the same holds for the
						// room id below.
						long id_inv = 0;
						long id_room = 0;
						Cursor inv_cursor = idbA.getInventoryByUid(assessment.getLong("inventory"));
						if(inv_cursor != null && inv_cursor.getCount() > 0){
							id_inv = inv_cursor.getLong(inv_cursor.getColumnIndex(ID));
						}
						if(!inv_cursor.isClosed())
							inv_cursor.close();
						Cursor r_cursor = rdbA.getRoomByUid(assessment.getLong("room"));
						if(r_cursor != null && r_cursor.getCount() > 0){
							id_room = r_cursor.getLong(r_cursor.getColumnIndex(ID));
						}
						if(!r_cursor.isClosed())
							r_cursor.close();
						INSERT_STMT.clearBindings();
						INSERT_STMT.bindLong(1, uid); //uid
						INSERT_STMT.bindLong(2, uid);
						INSERT_STMT.bindLong(3, assessment.getLong("updated"));	
						INSERT_STMT.bindLong(4, id_inv); //inventory
						INSERT_STMT.bindLong(5, id_room); //room
						// added_on is read as an int here, while the update path reads it as a
						// long.
						INSERT_STMT.bindLong(6, assessment.getInt("added_on"));
						INSERT_STMT.executeInsert();
					}else{
						if(!assessment.isNull("deleted") && assessment.getLong("deleted") != 0){//we've deleted this assessment
							DELETE_STMT.clearBindings();
							DELETE_STMT.bindLong(1, uid); // uid
							DELETE_STMT.executeUpdateDelete();
						}else{
							// The lookup cursor is already on the matching row, so its local id is
							// read directly.
							long id = cursor.getLong(cursor.getColumnIndex(ID));
							long id_inv = 0;
							Cursor inv_cursor = idbA.getInventoryByUid(assessment.getLong("inventory"));
							if(inv_cursor != null && inv_cursor.getCount() > 0){
								id_inv = inv_cursor.getLong(inv_cursor.getColumnIndex(ID));
							}
							if(!inv_cursor.isClosed())
								inv_cursor.close();
							long id_room = 0;
							Cursor r_cursor = rdbA.getRoomByUid(assessment.getLong("room"));
							if(r_cursor != null && r_cursor.getCount() > 0){
								id_room = r_cursor.getLong(r_cursor.getColumnIndex(ID));
							}
							if(!r_cursor.isClosed())
								r_cursor.close();
							// The id > 0 check keeps the update from running for a row without a
							// positive local id.
							if(assessment.getLong("updated") > cursor.getLong(cursor.getColumnIndex(UPDATED_AT))
									&& id > 0){
								UPDATE_STMT.clearBindings();
								UPDATE_STMT.bindLong(1, assessment.getLong("updated")); //update_at
								UPDATE_STMT.bindLong(2, 0); //deleted_at
								UPDATE_STMT.bindLong(3, id_inv); //inventory_id
								UPDATE_STMT.bindLong(4, id_room); //room_id
								UPDATE_STMT.bindLong(5, assessment.getLong("added_on"));
								UPDATE_STMT.bindLong(6, id);
								UPDATE_STMT.executeUpdateDelete();
							}
						}
					}
					if(cursor != null){
						cursor.close();
					}
				}
				Log.d("SQL-assessments", "successful");
				// Reached only after every key is processed. An exception leaves the transaction
				// unmarked, and endTransaction then rolls back all changes.
				db.setTransactionSuccessful();
			}finally{
				Log.d("SQL-assessments", "end transac");
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}
				db.endTransaction();
				INSERT_STMT.close();
				UPDATE_STMT.close();
				DELETE_STMT.close();
			}
		}else{
			INSERT_STMT.close();
			UPDATE_STMT.close();
			DELETE_STMT.close();
		}
		if(cursor!= null && !cursor.isClosed()){
			cursor.close();
		}
	}


	/**
	 * The id argument is stored in the uid column and deleted_at starts at 0. The return value is
	 * the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long createAssessment(long id, long createdAt, long updatedAt, long inv_id, long roomId, int addedOn){
		open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(UID, id);
		initialValues.put(CREATED_AT, createdAt);
		initialValues.put(UPDATED_AT, updatedAt);
		initialValues.put(DELETED_AT, 0);
		initialValues.put(INVENTORY, inv_id);
		initialValues.put(ROOM, roomId);
		initialValues.put(ADDED_ON, addedOn);
		Log.i(TAG, "Assessment : " + id + " from inventory id " + inv_id + " correctly created.");
		return db.insert(DATABASE_TABLE, null, initialValues);

	}

	/**
	 * Removes every assessment of that room and returns true when at least one row went.
	 */
	public boolean deleteAssessmentByRoomId(long roomId){
		open();
		boolean result = (db.delete(DATABASE_TABLE, ROOM + "=" + roomId, null) > 0);
		if(result){
			Log.i(TAG, "Assessment with room id : " + roomId + " correctly deleted.");
		}else{
			Log.i(TAG, "Assessment with room id : " + roomId + " not deleted.");
		}
		return result;
	}

	public boolean deleteAssessmentByDbId(long dbId){
		open();
		boolean result = (db.delete(DATABASE_TABLE, ID + "=" + dbId, null) > 0);
		if(result){
			Log.i(TAG, "Assessment with database id : " + dbId + " correctly deleted.");
		}else{
			Log.i(TAG, "Assessment with database id : " + dbId + " not deleted.");
		}
		return result;
	}

	public boolean deleteAssessmentByUid(long uid){
		open();
		boolean result = (db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0);
		if(result){
			Log.i(TAG, "Assessment : " + uid + " correctly deleted.");
		}else{
			Log.i(TAG, "Assessment : " + uid + " not deleted.");
		}
		return result;
	}

	public Cursor getAllAssessments(){
		open();
		return db.query(DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, INVENTORY, ROOM, ADDED_ON}, null, null, null, null, null);
	}

	public Cursor getAssessmentByDbId(long dbId) throws SQLException {
		open();
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, INVENTORY, ROOM, ADDED_ON}, ID + "=" + dbId, null, null, null, null, null);
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getAssessmentByUid(long uid) throws SQLException {
		open();
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, INVENTORY, ROOM, ADDED_ON}, UID + "=" + uid, null, null, null, null, null);
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Finds the assessment linking one room to one inventory, both given as local ids.
	 */
	public Cursor getAssessmentByRoomInv(long idRoom, long inv_id) throws SQLException {
		open();
		Cursor cursor =
				db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, INVENTORY, ROOM, ADDED_ON}, ROOM + "=" + idRoom + " AND " + INVENTORY + "=" + inv_id, null, null, null, null, null);
		if(cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getAssessmentByRoomId(long roomId) throws SQLException {
		open();
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, INVENTORY, ROOM, ADDED_ON}, ROOM + "=" + roomId, null, null, null, null, null);
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getAssessmentByInventoryId(long inv_id) throws SQLException {
		open();
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, INVENTORY, ROOM, ADDED_ON}, INVENTORY + "=" + inv_id, null, null, null, null, null);
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * The dbId argument is matched against the local id column. Setting updated_at to
	 * DataManager.getCurrentTimeMillis() makes the row eligible for the next generateSyncUp once that
	 * value exceeds lastSync.
	 */
	public boolean refreshAssessment(long dbId){
		open();
		ContentValues args = new ContentValues();
		args.put(UPDATED_AT, DataManager.getCurrentTimeMillis());
		boolean result = (db.update(DATABASE_TABLE, args, ID + "=" + dbId, null) > 0);
		Log.i(TAG, "Assessment : " + dbId + " " + " correctly refreshed.");
		return result;
	}

	/**
	 * Also keyed on the local id column; inventoryId is written to inventory_id.
	 */
	public boolean updateAssessment(long dbId, long createdAt, long updatedAt, long deletedAt, long inventoryId, long roomId, int addedOn){
		open();
		ContentValues args = new ContentValues();
		args.put(UPDATED_AT, updatedAt);
		args.put(INVENTORY, inventoryId);
		args.put(DELETED_AT, deletedAt);
		args.put(ROOM, roomId);
		args.put(ADDED_ON, addedOn);
		Log.i(TAG, "Assessment : " + dbId + " from inventory id " + inventoryId + " correctly updated.");
		return (db.update(DATABASE_TABLE, args, ID + "=" + dbId, null) > 0);
	}


	@Override
	public JSONObject generateSyncUp(long lastSync) throws JSONException {
		JSONObject result = new JSONObject();
		if(db == null || !db.isOpen()){
			this.open();
		}
		Cursor cursor = db.query(true, DATABASE_TABLE, new String[] {ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT,INVENTORY, ROOM, ADDED_ON}, UPDATED_AT + " > " + lastSync, null, null, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				JSONObject data = jsonDump(cursor);
				// Keys the output by server uid as a string, matching the key format
				// createTableFromJSON reads.
				result.put(String.valueOf(cursor.getLong(cursor.getColumnIndex(AssessmentDBAdapter.UID))), data);
				cursor.moveToNext();
			}
			cursor.close();
		}
		if(cursor != null)
			cursor.close();
		return result;
	}

	/**
	 * Reads from the cursor's current row, so the caller positions it first. It swaps the local
	 * inventory and room ids back to their uids.
	 */
	public JSONObject jsonDump(Cursor assessment) throws JSONException{
		InventoryDBAdapter idbA = MainActivity.getManager().getInventoryAdapter();
		RoomDBAdapter rdbA = MainActivity.getManager().getRoomAdapter();
		JSONObject row = new JSONObject();
		idbA.open();
		//we have to replace the referential integrity for now (id in local db -> uid on server)
		Cursor i_cursor = idbA.getInventoryByDbId(assessment.getLong(assessment.getColumnIndex(INVENTORY)));
		// If no inventory row has that local id, the "inventory" key is left out of the row
		// entirely.
		if(i_cursor != null && i_cursor.moveToFirst()){
			row.put("inventory", i_cursor.getLong(i_cursor.getColumnIndex(UID)));

		}
		if(i_cursor != null)
			i_cursor.close();
		idbA.close();

		rdbA.open();
		// Uses the uid of whatever Room object getRoomObjectByDbId returns for this local id.
		long id_room = rdbA.getRoomObjectByDbId(assessment.getLong(assessment.getColumnIndex(ROOM))).getUid();
		rdbA.close();
		row.put("room", id_room);
		row.put("added_on",assessment.getInt(assessment.getColumnIndex(ADDED_ON)));

		row.put("updated", assessment.getLong(assessment.getColumnIndex(AssessmentDBAdapter.UPDATED_AT)));
		row.put("deleted", assessment.getLong(assessment.getColumnIndex(AssessmentDBAdapter.DELETED_AT)));
		return row;
	}


	@Override
	public String getJSONName() {
		return jsonName;
	}

}
