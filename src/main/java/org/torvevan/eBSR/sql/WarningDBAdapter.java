/*
 * Stores warning rows in the warnings table of the app's SQLite database and converts them to and
 * from the JSON used for syncing. Most queries and writes first call open(), which reuses the
 * current database handle or fetches one from the shared SQLManager. createTableFromJSON merges an
 * incoming JSON object keyed by uid into the table, turning the uids of linked hesitation,
 * assessment, aspect and resolution rows into local ids. generateSyncUp and jsonDump go the other
 * way, turning local ids back into uids. The methods that take a boolean store the recurring flag
 * inverted, writing true as 0 and false as 1.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.torvevan.eBSR.MainActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarningDBAdapter implements DBAdapterInterface{
	public static final String TAG = "WarningDBA";
	public static final String jsonName = "warnings";

	// Database fields
	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
	public static final String DELETED_AT = "deleted_at";
	public static final String HESITATION = "hesitation_id";
	public static final String ASSESSMENT = "assessment_id";
	public static final String ASPECT = "aspect_id";
	public static final String PRICE = "price";
	public static final String COVERAGE = "coverage";
	public static final String COMMENT = "comment";
	public static final String RESOLUTION = "resolution_id";
	public static final String RECURRING = "recurring";
	public static final String DATABASE_TABLE = "warnings";

	/**
	 * Handle shared by every query here; it is null until open() first runs and is replaced
	 * whenever it is found closed.
	 */
	private SQLiteDatabase db;
	private SQLManager manager;

	public WarningDBAdapter(Context ctx)
	{
		manager = SQLManager.getInstance(ctx);
		manager.close();
	}

	//---opens the database---
	@Override
	public WarningDBAdapter open() throws SQLException
	{
		// A new handle is fetched only when the current one is missing or closed, so every method
		// can call open() without getting a fresh handle each time.
		if (db == null || !db.isOpen()){
			db = manager.getDb();
		}
		return this;
	}
	//---closes the database---
	@Override
	public void close()
	{
		// This closes the shared handle itself, so a later method must reopen it through open();
		// generateSyncUp does not call open() and needs one first.
		db.close();
	}
	public SQLiteDatabase getDB(){
		return db;
	}

	/**
	 * @return the amount of Warning in the warnings table.
	 */
	public int getWarningCount() {
		// Counts rows by running the full-table query and reading its row count; the result stays
		// 0 if no cursor comes back.
		int result = 0;
		Cursor cursor = getAllWarnings();
		if(cursor != null) {
			result = cursor.getCount();
			cursor.close();
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	public void createTableFromJSON(JSONObject json) throws JSONException{
		// The top-level names are warning uids as strings, and each maps to that warning's JSON
		// fields.
		JSONArray assessmentJSONNames = json.names();
		AssessmentDBAdapter assessM = MainActivity.getManager().getAssessmentAdapter();
		AspectDBAdapter aspectM = MainActivity.getManager().getAspectAdapter();
		HesitationDBAdapter hesitationM = MainActivity.getManager().getHesitationAdapter();
		ResolutionDBAdapter resolutionM = MainActivity.getManager().getResolutionAdapter();

		// The four related adapters are opened because the loop looks up their rows by uid to find
		// local ids.
		this.open();
		assessM.open();
		aspectM.open();
		hesitationM.open();
		resolutionM.open();

		// deleted_at is written as the literal 0, so the statement takes 11 bound values in column
		// order; it is compiled once and rebound for each warning.
		SQLiteStatement stmtInsert = this.getDB().compileStatement("INSERT INTO warnings("+UID+","+CREATED_AT+","+UPDATED_AT+","+DELETED_AT+","+HESITATION+","+
				ASSESSMENT+","+ASPECT+","+PRICE+","+COVERAGE+","+COMMENT+","+RESOLUTION+","+RECURRING+") VALUES (?,?,?,0,?,?,?,?,?,?,?,?)");

		// The update leaves uid, created_at and assessment_id unchanged; its tenth placeholder is
		// the uid in the WHERE clause.
		SQLiteStatement stmtUpdate = this.getDB().compileStatement(
				"UPDATE warnings SET "+UPDATED_AT+" = ?, "+DELETED_AT+" = ?,"+HESITATION+" = ?,"+ASPECT+" = ?,"+PRICE+" = ?,"+COVERAGE+" = ?,"+COMMENT+" = ?,"+RESOLUTION+" = ?,"+RECURRING+" = ? WHERE "+UID+" = ?");
		SQLiteStatement stmtDelete = this.getDB().compileStatement(
				"DELETE FROM warnings WHERE "+UID+" = ?");
		Cursor cursor = null;
		Cursor cursor2 = null;
		// When the JSON has no names, json.names() gives null, so nothing is merged and the
		// statements are only closed.
		if (assessmentJSONNames!=null){
			try{
				// All deletes, updates and inserts run in one transaction: if any step throws,
				// endTransaction in the finally block rolls everything back, because
				// setTransactionSuccessful was never reached.
				this.getDB().beginTransactionNonExclusive();

				for (int i=0;i<assessmentJSONNames.length();i++){
					JSONObject jsonWarning = json.getJSONObject(assessmentJSONNames.get(i).toString());

					// The key is parsed as a double and then truncated, so a key of "1500.0" gives
					// uid 1500; a non-numeric key throws NumberFormatException and aborts the
					// transaction.
					long uid = (long)Double.parseDouble(assessmentJSONNames.get(i).toString());

					cursor = this.getWarningByUid(uid);
					// Three cases follow: a known uid is deleted or updated, an unknown uid is
					// inserted unless it is marked deleted, and an unknown uid that is marked
					// deleted is skipped.
					if (cursor != null && cursor.getCount()>0){
						//if warning is already in local DB
						if (!jsonWarning.isNull("deleted") && jsonWarning.getLong("deleted") != 0){
							//if warning in array has a deleted field, delete it locally TODO no check performed here for deletion safety, may want to add check
							stmtDelete.clearBindings();
							stmtDelete.bindLong(1, uid);
							stmtDelete.executeUpdateDelete();
						}else{
							long id = cursor.getLong(cursor.getColumnIndex(WarningDBAdapter.ID));
							// Only a strictly newer JSON updated value rewrites the local row:
							// with a local updated_at of 2000, a JSON updated of 2000 leaves the
							// row alone, while 2001 rewrites it.
							if(jsonWarning.getLong("updated") > cursor.getLong(cursor.getColumnIndex(WarningDBAdapter.UPDATED_AT)) && id > 0){
								//if the warning needs to be updated
								cursor2 = assessM.getAssessmentByUid(jsonWarning.getLong("assessment"));
								long assessmentId = 0;
								if (cursor2!=null && cursor2.getCount()>0){
									assessmentId = cursor2.getLong(cursor2.getColumnIndex(ID));
								}
								if (!cursor2.isClosed()){
									cursor2.close();
								}
								cursor2 = aspectM.getAspectByUid(jsonWarning.getLong("aspect"));
								long aspectId = 0;
								if (cursor2!=null && cursor2.getCount()>0){
									aspectId = cursor2.getLong(cursor2.getColumnIndex(ID));
								}
								if (!cursor2.isClosed()){
									cursor2.close();
								}
								cursor2 = hesitationM.getHesitationByUid(jsonWarning.getLong("origin"));
								long hesitationId = 0;
								if (cursor2!=null && cursor2.getCount()>0){
									hesitationId = cursor2.getLong(cursor2.getColumnIndex(ID));
								}
								if (!cursor2.isClosed()){
									cursor2.close();
								}
								cursor2 = resolutionM.getResolutionByUid(jsonWarning.getLong("resolution"));
								long resolutionId = 0;
								if (cursor2!=null && cursor2.getCount()>0){
									resolutionId = cursor2.getLong(cursor2.getColumnIndex(ID));
								}
								if (!cursor2.isClosed()){
									cursor2.close();
								}
								stmtUpdate.clearBindings();
								stmtUpdate.bindLong(1, jsonWarning.getLong("updated")); //updated_at
								// An update always clears deleted_at, because deletions are
								// handled in the branch above.
								stmtUpdate.bindLong(2, 0); //deleted_at
								stmtUpdate.bindLong(3, hesitationId); //hesitationId
								stmtUpdate.bindLong(4, aspectId);
								// price arrives as a string, is parsed as a float and widened to
								// double for binding; a non-numeric price throws and aborts the
								// transaction.
								stmtUpdate.bindDouble(5, Float.valueOf(jsonWarning.getString("price")));
								stmtUpdate.bindLong(6, (int) jsonWarning.getInt("coverage"));
								stmtUpdate.bindString(7, jsonWarning.getString("comment"));
								stmtUpdate.bindLong(8, resolutionId);
								// JSON true is bound as 0 and false as 1, the same encoding
								// jsonDump reads back.
								stmtUpdate.bindLong(9, jsonWarning.getBoolean("recurring") ? 0 : 1); //recurring
								stmtUpdate.bindLong(10, uid); //uid used only in the where clause
								stmtUpdate.executeUpdateDelete();
							}
						}
					}else if (jsonWarning.isNull("deleted") || jsonWarning.getLong("deleted") == 0){
						//if warning does not exists in local DB
						cursor2 = assessM.getAssessmentByUid(jsonWarning.getLong("assessment"));
						long assessmentId = 0;
						if (cursor2!=null && cursor2.getCount()>0){
							assessmentId = cursor2.getLong(cursor2.getColumnIndex(ID));
						}
						if (!cursor2.isClosed()){
							cursor2.close();
						}
						cursor2 = aspectM.getAspectByUid(jsonWarning.getLong("aspect"));
						long aspectId = 0;
						if (cursor2!=null && cursor2.getCount()>0){
							aspectId = cursor2.getLong(cursor2.getColumnIndex(ID));
						}
						if (!cursor2.isClosed()){
							cursor2.close();
						}
						cursor2 = hesitationM.getHesitationByUid(jsonWarning.getLong("origin"));
						long hesitationId = 0;
						if (cursor2!=null && cursor2.getCount()>0){
							hesitationId = cursor2.getLong(cursor2.getColumnIndex(ID));
						}
						if (!cursor2.isClosed()){
							cursor2.close();
						}
						cursor2 = resolutionM.getResolutionByUid(jsonWarning.getLong("resolution"));
						long resolutionId = 0;
						if (cursor2!=null && cursor2.getCount()>0){
							resolutionId = cursor2.getLong(cursor2.getColumnIndex(ID));
						}
						if (!cursor2.isClosed()){
							cursor2.close();
						}
						stmtInsert.clearBindings();
						stmtInsert.bindLong(1, uid);
						stmtInsert.bindLong(2, uid); //createdAt assumed to be same as uid
						stmtInsert.bindLong(3, jsonWarning.getLong("updated")); //updated_at
						stmtInsert.bindLong(4, hesitationId); //hesitationId
						stmtInsert.bindLong(5, assessmentId);
						stmtInsert.bindLong(6, aspectId);
						stmtInsert.bindDouble(7, Float.valueOf(jsonWarning.getString("price")));
						stmtInsert.bindLong(8, (int) jsonWarning.getInt("coverage"));
						stmtInsert.bindString(9, jsonWarning.getString("comment"));
						stmtInsert.bindLong(10, resolutionId);
						stmtInsert.bindLong(11, jsonWarning.getBoolean("recurring") ? 0 : 1);
						stmtInsert.executeInsert();
					}
					// The lookup cursor for each warning is closed at the end of its iteration, so
					// cursors do not pile up across the loop.
					if (cursor != null){
						cursor.close();
					}
				}
				Log.d("SQL-warnings","successful");
				this.getDB().setTransactionSuccessful();
			}catch (SQLiteDatabaseLockedException e){
				e.printStackTrace();
				throw e;
			} finally {
				Log.d("SQL-warnings","end transac");
				this.getDB().endTransaction();
				stmtInsert.close();
				stmtUpdate.close();
				stmtDelete.close();
			}
		}else{
			stmtInsert.close();
			stmtUpdate.close();
			stmtDelete.close();
		}
		// On the normal path the loop has already closed this cursor, and the isClosed check keeps
		// it from being closed twice.
		if (cursor!=null && !cursor.isClosed()){
			cursor.close();
		}
		// Only this adapter's handle is closed here; the four related adapters opened above are
		// left open.
		this.close();
	}
	/**
	 * Inserts a row with deleted_at 0, storing recurring true as 0 and false as 1. It returns the
	 * row id from SQLiteDatabase.insert, which is -1 on failure.
	 */
	public long createWarning(long uid,long createdAt, long updatedAt,
			long hesitationId, long assessmentId, long aspectId, float price,
			int coverage, String comment, long resolutionId, boolean recurring) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(UID, uid);
		initialValues.put(CREATED_AT, createdAt);
		initialValues.put(UPDATED_AT, updatedAt);
		initialValues.put(DELETED_AT, 0);
		initialValues.put(HESITATION, hesitationId);
		initialValues.put(ASSESSMENT, assessmentId);
		initialValues.put(ASPECT, aspectId);
		initialValues.put(PRICE, price);
		initialValues.put(COVERAGE, coverage);
		initialValues.put(COMMENT, comment);
		initialValues.put(RESOLUTION, resolutionId);
		if(recurring)
			initialValues.put(RECURRING, 0);
		else
			initialValues.put(RECURRING, 1);
		this.open();
		long result = db.insert(DATABASE_TABLE, null, initialValues);
		Log.i(TAG,"1 Warning : "+uid+" correctly added.");
		return result;

	}
	/**
	 * Unlike the other overload, this one takes recurring already encoded as an int and stores it
	 * as given; it is also synchronized on the adapter.
	 */
	public synchronized long createWarning(long id,long uid,long createdAt, long updatedAt,
			long hesitationId, long assessmentId, long aspectId, float price,
			int coverage, String comment, long resolutionId, int recurring) {
		ContentValues initialValues = new ContentValues();
		
		// A null comment, the text "null", the text "0" or an empty comment is stored as the empty
		// string, so a comment of "0" is saved as "".
		if(comment==null || comment.contentEquals("null") || comment.contentEquals("0") || comment.isEmpty())
			comment = "";	

		initialValues.put(UID, uid);
		initialValues.put(CREATED_AT, createdAt);
		initialValues.put(UPDATED_AT, updatedAt);
		initialValues.put(DELETED_AT, 0);
		initialValues.put(HESITATION, hesitationId);
		initialValues.put(ASSESSMENT, assessmentId);
		initialValues.put(ASPECT, aspectId);
		initialValues.put(PRICE, price);
		initialValues.put(COVERAGE, coverage);
		initialValues.put(COMMENT, comment);
		initialValues.put(RESOLUTION, resolutionId);
		initialValues.put(RECURRING, recurring);

		this.open();
		long result =  db.insert(DATABASE_TABLE, null, initialValues);
		Log.i(TAG,"2 Warning : "+uid+" correctly added.");
		return result;

	}

	//---deletes a particular warning---
	public boolean deleteWarning(long uid)
	{
		this.open();
		// uid is matched against the uid column, not id.
		boolean result = db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0;
		// The result is true only when at least one row had this uid.
		if(result){
			Log.i(TAG,"Warning : "+uid+" correctly deleted.");
		}else{
			Log.i(TAG,"Warning : "+uid+" not deleted.");
		}
		return result;
	}

	//---retrieves all the warnings---
	public Cursor getAllWarnings()
	{
		this.open();
		// Selects every column of every row, including rows with a nonzero deleted_at; the caller
		// must close the cursor.
		Cursor result = db.query(DATABASE_TABLE, new String[] {ID,
				UID, CREATED_AT, UPDATED_AT, DELETED_AT,
				HESITATION,ASSESSMENT,ASPECT,PRICE,COVERAGE,COMMENT,RESOLUTION,RECURRING}, 
				null, 
				null, 
				null, 
				null, 
				null);
		return result;
	}

	//---retrieves a particular warning---
	public Cursor getWarningByUid(long uid) throws SQLException
	{
		this.open();
		// The query is distinct, and the uid number is written straight into the WHERE clause.
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID,
						UID, CREATED_AT, UPDATED_AT, DELETED_AT,
						HESITATION,ASSESSMENT,ASPECT,PRICE,COVERAGE,COMMENT,RESOLUTION,RECURRING}, 
						UID + "=" + uid, 
						null,
						null, 
						null, 
						null, 
						null);
		// Moving to the first row lets callers read columns at once after checking getCount(), as
		// createTableFromJSON does.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//---retrieves a particular warning---
	public Cursor getWarningByDbId(long rowId) throws SQLException
	{
		this.open();
		// Works like getWarningByUid but matches on the local id column.
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID,
						UID, CREATED_AT, UPDATED_AT, DELETED_AT,
						HESITATION,ASSESSMENT,ASPECT,PRICE,COVERAGE,COMMENT,RESOLUTION,RECURRING}, 
						ID + "=" + rowId, 
						null,
						null, 
						null, 
						null, 
						null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getWarningByAssessmentId(long aId) throws SQLException {
		this.open();
		// Matches on the stored local assessment id, not on an assessment uid.
		Cursor mCursor =db.query(true, DATABASE_TABLE, new String[] {ID,
				UID, CREATED_AT, UPDATED_AT, DELETED_AT,
				HESITATION,ASSESSMENT,ASPECT,PRICE,COVERAGE,COMMENT,RESOLUTION,RECURRING}, 
				ASSESSMENT + "=" + aId, 
				null,
				null, 
				null, 
				null, 
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getWarningByHesitationAssessment(long hesId, long asseId) {
		this.open();
		// Both conditions must hold, and each compares a local id.
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {ID,
				UID, CREATED_AT, UPDATED_AT, DELETED_AT,
				HESITATION,ASSESSMENT,ASPECT,PRICE,COVERAGE,COMMENT,RESOLUTION,RECURRING}, 
				HESITATION + "=" + hesId + " AND " + ASSESSMENT + "=" + asseId, 
				null,
				null, 
				null, 
				null, 
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getLastWarningByHesitation(long hesId) throws SQLException
	{
		this.open();
		// Rows are sorted by created_at descending, and the cursor is then moved to the first row,
		// which is the row with the largest created_at.
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID,
						UID, CREATED_AT, UPDATED_AT, DELETED_AT,
						HESITATION,ASSESSMENT,ASPECT,PRICE,COVERAGE,COMMENT,RESOLUTION,RECURRING}, 
						HESITATION + "=" + hesId, 
						null,
						null, 
						null, 
						CREATED_AT + " DESC", 
						null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getWarningByHesitationId(long hesId) throws SQLException
	{
		this.open();
		// Returns every row for the hesitation in no set order, unlike getLastWarningByHesitation,
		// which sorts by created_at.
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID,
						UID, CREATED_AT, UPDATED_AT, DELETED_AT,
						HESITATION,ASSESSMENT,ASPECT,PRICE,COVERAGE,COMMENT,RESOLUTION,RECURRING}, 
						HESITATION + "=" + hesId, 
						null,
						null, 
						null, 
						null, 
						null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//---updates a particular warning---
	public boolean updateWarning(long id, long uid, long updatedAt,
			long deletedAt, long hesitationId, long aspectId, float price,
			int coverage, String comment, long resolutionId, boolean recurring)
	{
		// Rows are matched by uid; uid, created_at and assessment_id are not changed.
		this.open();
		boolean result = false;

		ContentValues args = new ContentValues();
		args.put(UPDATED_AT, updatedAt);
		args.put(DELETED_AT, deletedAt);
		args.put(HESITATION, hesitationId);
		args.put(ASPECT, aspectId);
		args.put(PRICE, price);
		args.put(COVERAGE, coverage);
		args.put(COMMENT, comment);
		args.put(RESOLUTION, resolutionId);
		if(recurring)
			args.put(RECURRING, 0);
		else
			args.put(RECURRING, 1);

		Log.i(TAG,"Warning : "+uid+" correctly updated. coverage: "+coverage);
		// The result is true when at least one row matched the uid.
		result =  db.update(DATABASE_TABLE, args, UID + "=" + uid, null) > 0;
		return result;
	}

	@Override
	public JSONObject generateSyncUp(long lastSync) throws JSONException {
		JSONObject result = new JSONObject();

		// Only rows with updated_at strictly greater than lastSync are sent: with lastSync 1000, a
		// row updated at 1000 is skipped and one updated at 1001 is included.
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {ID,
						UID, CREATED_AT, UPDATED_AT, DELETED_AT,
						HESITATION,ASSESSMENT,ASPECT,PRICE,COVERAGE,COMMENT,RESOLUTION,RECURRING}, 
						UPDATED_AT + " > " + lastSync, 
						null,
						null, 
						null, 
						null, 
						null);
		if (mCursor != null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()){
				JSONObject temp = jsonDump(mCursor);
				// Each entry is keyed by its uid as a string, the same shape that
				// createTableFromJSON reads.
				result.put(String.valueOf(mCursor.getLong(mCursor.getColumnIndex(UID))), temp);
				mCursor.moveToNext();
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return result;
	}

	/**
	 * Builds the sync JSON for the current row of mCursor, translating each stored local id back
	 * to the referenced row's uid. A referenced row that does not exist, stored as 0 on import,
	 * gives 0, as SQLManager.extractId reads it. Each helper adapter is closed after its lookup.
	 */
	public JSONObject jsonDump(Cursor mCursor) throws JSONException {
		HesitationDBAdapter hesM = MainActivity.getManager().getHesitationAdapter();
		AssessmentDBAdapter assM = MainActivity.getManager().getAssessmentAdapter();
		AspectDBAdapter asppM = MainActivity.getManager().getAspectAdapter();
		ResolutionDBAdapter resM = MainActivity.getManager().getResolutionAdapter();

		JSONObject temp = new JSONObject();

		Cursor cursor = null;

		hesM.open();
		cursor = hesM.getHesitationByDbId(mCursor.getLong(mCursor.getColumnIndex(HESITATION)));
		long originId = SQLManager.extractId(cursor, UID);
		hesM.close();

		temp.put("origin", originId);

		assM.open();
		cursor = assM.getAssessmentByDbId(mCursor.getLong(mCursor.getColumnIndex(ASSESSMENT)));
		long assessmentId = SQLManager.extractId(cursor, UID);
		assM.close();

		temp.put("assessment", assessmentId);

		asppM.open();
		// The aspect uid is read from the object returned by getAspectObjectByDbId, not through a
		// cursor and SQLManager.extractId.
		long aspectId = asppM.getAspectObjectByDbId(mCursor.getLong(mCursor.getColumnIndex(ASPECT))).getUid();
		asppM.close();

		temp.put("aspect", aspectId);

		// recurring is stored inverted: 0 means recurring
		if(mCursor.getLong(mCursor.getColumnIndex(RECURRING)) == 0){
			temp.put("recurring", true);
		}else{
			temp.put("recurring", false);
		}
		
		resM.open();
		cursor = resM.getResolutionByDbId(mCursor.getLong(mCursor.getColumnIndex(RESOLUTION)));
		long resolution = SQLManager.extractId(cursor, UID);
		resM.close();
		
		temp.put("resolution", resolution);
		
		
		// price is read as a float and boxed as a Float through its string form before it is put.
		temp.put("price", Float.valueOf(String.valueOf(mCursor.getFloat(mCursor.getColumnIndex(PRICE)))));
		temp.put("comment", mCursor.getString(mCursor.getColumnIndex(COMMENT)));
		temp.put("coverage", (int) mCursor.getInt(mCursor.getColumnIndex(COVERAGE)));
		// updated and deleted are sent as stored, so a row whose deleted_at was set through
		// updateWarning goes out with that nonzero value.
		temp.put("updated", (long) mCursor.getLong(mCursor.getColumnIndex(UPDATED_AT)));
		temp.put("deleted", (long) mCursor.getLong(mCursor.getColumnIndex(DELETED_AT)));
		return temp;
	}
	@Override
	public String getJSONName() {
		return jsonName;
	}
}
