/*
 * Stores hesitation rows in the SQLite table "hesitations" and converts them to and from JSON for
 * sync. Each row points to a room, furniture, item, resolution, recipient and aspect by their
 * local row ids, while the JSON form carries the uids of those records instead.
 * createTableFromJSON turns incoming uids into local ids, and jsonDump turns local ids back into
 * uids; both reach the other adapters through MainActivity's manager. Each method that reads or
 * writes the table calls open() first, so the shared db handle is fetched from SQLManager on
 * demand and reused while it stays open. generateSyncUp selects rows whose updated_at exceeds a
 * sequence value and dumps each one, keyed by its uid.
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
import org.torvevan.eBSR.utils.FileManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HesitationDBAdapter implements DBAdapterInterface {

	private SQLManager manager;
	/**
	 * Table name, used both in the SQL that is built here and in every query call.
	 */
	public static final String DATABASE_TABLE = "hesitations";

	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String CREATED_AT = "created_at";
	public static final String UPDATED_AT = "updated_at";
	public static final String DELETED_AT = "deleted_at";
	public static final String ROOM = "room_id";
	public static final String FURNITURE = "furniture_id";
	public static final String ITEM = "item_id";
	public static final String RESOLUTION = "resolution_id";
	public static final String RECIPIENT = "recipient_id";
	public static final String ASPECT = "aspect_id";
	public static final String SINGLE = "is_single";
	public static final String CREATED_ON = "created_on";
	public static final String REFERENCE = "reference";


	public static final String TAG = "HesitationDBA";

    /**
     * Key returned by getJSONName; it has the same text as the table name.
     */
    public static final String jsonName = "hesitations";


	/**
	 * Shared handle assigned by open(). It stays null until the first open() and is closed by
	 * close().
	 */
	private SQLiteDatabase db;

	public HesitationDBAdapter(Context ctx) {
		this.manager = SQLManager.getInstance(ctx);
		this.manager.close();
	}

	@Override
	public HesitationDBAdapter open() throws SQLException {
		// A new handle is fetched only when none is set or the current one was closed, so repeated
		// calls reuse the same connection; returning this allows chaining.
		if (db == null || !db.isOpen())
			db = manager.getDb();
		return this;
	}

	@Override
	public void close() {
		db.close();
	}

	/**
	 * Counts every row, with no filter on deleted_at, by running getAllHesitations and closing its
	 * cursor afterwards; a null cursor counts as 0.
	 */
	public int getHesitationCount() {
		Cursor c = getAllHesitations();
		if (c != null) {
			int count = c.getCount();
			c.close();
			return count;
		} else
			return 0;
	}
    
    /**
     * Each top-level key of json is a hesitation uid, and its value is an object in the form
     * jsonDump writes. For each entry the local row is inserted, deleted or updated, and its image
     * links are added. All of this runs in one transaction, so a thrown exception leaves the table
     * unchanged.
     */
    public void createTableFromJSON(JSONObject json) throws JSONException {
        JSONArray jar = json.names();
        JSONObject values;
        // The related adapters are opened before the transaction starts, because their uid lookups
        // run inside the loop.
        PositionDBAdapter p = MainActivity.getManager().getPositionAdapter();
        HesitationImagesDBAdapter hi = MainActivity.getManager().getHesitationImageAdapter();
		ImageDBAdapter im = MainActivity.getManager().getImageAdapter();
        RoomDBAdapter r = MainActivity.getManager().getRoomAdapter();
        ItemDBAdapter it = MainActivity.getManager().getItemAdapter();
        PlaceDBAdapter pl = MainActivity.getManager().getPlaceAdapter();
        ResolutionDBAdapter re = MainActivity.getManager().getResolutionAdapter();
        RecipientDBAdapter rp = MainActivity.getManager().getRecipientAdapter();
        AspectDBAdapter apd = MainActivity.getManager().getAspectAdapter();
        Cursor cursor = null;
        this.open();
        p.open();
        hi.open();
		im.open();
        r.open();
        it.open();
        pl.open();
        re.open();
        rp.open();
        apd.open();
        // The statements are compiled once and reused for every entry, with clearBindings before
        // each use. deleted_at is the literal 0, so a newly inserted row is never marked deleted.
        SQLiteStatement toInsert = db.compileStatement("INSERT INTO " + DATABASE_TABLE +
                "(" + UID + "," + CREATED_AT + "," + UPDATED_AT + "," +
                DELETED_AT + "," + ROOM + "," + ITEM + "," + FURNITURE + "," +
                RESOLUTION + "," + RECIPIENT + "," + ASPECT + "," + SINGLE + "," + CREATED_ON + "," + REFERENCE + ")" +
                " VALUES (?,?,?,0,?,?,?,?,?,?,?,?,?)");
        SQLiteStatement toUpdate = db.compileStatement("UPDATE " + DATABASE_TABLE +
                " SET " + UPDATED_AT + " = ?, " + DELETED_AT + " = ?," +
                ROOM + " = ?," + ITEM + " = ?," + FURNITURE + " = ?," +
                RESOLUTION + " = ?," + ASPECT + " = ?," + RECIPIENT + " = ?," + SINGLE + " = ?" +
                " WHERE " + ID + " = ?");

        SQLiteStatement toDelete = db.compileStatement("DELETE FROM " + DATABASE_TABLE +
                " WHERE " + UID + " = ?");


        // Creates a placeholder image row when a hesitation names an image uid that has no local
        // row yet.
        SQLiteStatement initImage = db.compileStatement("INSERT INTO " +
                "images(uid,created_at,updated_at,deleted_at,path,type)" + " VALUES (?,?,?,0,?,?)");
        SQLiteStatement toInsert2 = db.compileStatement("INSERT INTO " + "hesitation_images" +
                "(hesitation_id,image_id)" +
                " VALUES (?,?)");
        if (jar != null) {
            try {
                long uid, jid;
                db.beginTransactionNonExclusive();
                for (int i = 0; i < jar.length(); i++) {
                    values = json.getJSONObject(jar.get(i).toString());
                    // Keys are parsed as doubles and then cast, so both "17" and "17.0" give the
                    // uid 17.
                    uid = (long) Double.parseDouble(jar.get(i).toString());
                    cursor = getHesitationByUid(uid);
                    if (cursor != null && cursor.getCount() > 0)
                        jid = cursor.getLong(cursor.getColumnIndex(ID));
                    else jid = 0;
                    // A row is inserted when no local row has this uid or its id is not positive,
                    // and the entry is not marked deleted. Otherwise it is a delete or an update.
                    if ((cursor == null || cursor.getCount() <= 0 || jid <= 0) && (values.isNull("deleted") || values.getLong("deleted") == 0)) {
                        // The incoming uids are mapped to local row ids. JSON "furniture" is
                        // resolved through the item adapter into furniture_id, and JSON "item"
                        // through the place adapter into item_id; jsonDump applies the reverse
                        // mapping.
                        long newRoom = SQLManager.extractId(r.getRoomByUid(values.getLong("room")), ID);
                        long newItem = SQLManager.extractId(it.getItemByUid(values.getLong("furniture")), ID);
                        long newPlace = SQLManager.extractId(pl.getPlaceByUid(values.getLong("item")), ID);
                        long newRes = SQLManager.extractId(re.getResolutionByUid(values.getLong("resolution")), ID);
                        Cursor recipCursor = null;

						// Recipient is optional. When it is null no lookup is made and extractId
						// receives a null cursor.
						if(!values.isNull("recipient")) {
							recipCursor = rp.getRecipientByUid(values.getLong("recipient"));
						}
                        long newRecip = SQLManager.extractId(recipCursor, ID);
                        long newAsp = SQLManager.extractId(apd.getAspectByUid(values.getLong("aspect")), ID);
                        toInsert.clearBindings();
                        toInsert.bindLong(1, uid);
                        // created_at is filled with the uid itself, not with a timestamp from the
                        // JSON.
                        toInsert.bindLong(2, uid);
                        toInsert.bindLong(3, values.getLong("updated"));

                        toInsert.bindLong(4, newRoom);
                        toInsert.bindLong(5, newPlace);
                        toInsert.bindLong(6, newItem);
                        toInsert.bindLong(7, newRes);
                        toInsert.bindLong(8, newRecip);
                        toInsert.bindLong(9, newAsp);
                        // orphan true is stored as is_single 0 and false as 1; jsonDump reads it
                        // back the same way.
                        toInsert.bindLong(10, values.getBoolean("orphan") ? 0 : 1);
                        // created_on and reference use JSON keys that match their column names,
                        // unlike the other fields.
                        toInsert.bindLong(11, values.getInt(CREATED_ON));
                        toInsert.bindString(12,values.getString(REFERENCE));
                        // jid now holds the new row id, which the image-link step below needs.
                        jid = toInsert.executeInsert();

                    } else {
                        // This branch is reached either for a deleted entry or for a live entry
                        // whose local row exists with a positive id. A delete by uid removes zero
                        // rows when no local row exists.
                        if (!values.isNull("deleted")
                                && values.getLong("deleted") != 0) {
                            toDelete.clearBindings();
                            toDelete.bindLong(1, uid);
                            toDelete.executeUpdateDelete();
                        } else {
                            // Only strictly newer remote data overwrites the local row. For
                            // example, remote 2000 against local 1500 updates the row, while 1500
                            // against 1500 keeps it. Here cursor is non-null and positioned on a
                            // row, because the first branch took every other live case.
                            if (values.getLong("updated") > cursor
                                    .getLong(cursor.getColumnIndex(UPDATED_AT))
                                    && jid > 0) {

                                long newRoom = SQLManager.extractId(r.getRoomByUid(values.getLong("room")), ID);
                                long newItem = SQLManager.extractId(it.getItemByUid(values.getLong("furniture")), ID);
                                long newPlace = SQLManager.extractId(pl.getPlaceByUid(values.getLong("item")), ID);
                                long newRes = SQLManager.extractId(re.getResolutionByUid(values.getLong("resolution")), ID);
                                Cursor recipCursor = null;
								if(!values.isNull("recipient")) {
									recipCursor = rp.getRecipientByUid(values.getLong("recipient"));
								}
                                long newRecip = SQLManager.extractId(recipCursor, ID);
                                long newAsp = SQLManager.extractId(apd.getAspectByUid(values.getLong("aspect")), ID);

                                toUpdate.clearBindings();
                                toUpdate.bindLong(1, values.getLong("updated"));
                                toUpdate.bindLong(2, 0);
                                toUpdate.bindLong(3, newRoom);
                                toUpdate.bindLong(4, newPlace);
                                toUpdate.bindLong(5, newItem);
                                toUpdate.bindLong(6, newRes);
                                toUpdate.bindLong(7, newAsp);
                                toUpdate.bindLong(8, newRecip);
                                // The local is_single value is kept. created_on and reference are
                                // not touched by an update.
                                toUpdate.bindLong(9, cursor.getInt(cursor.getColumnIndex(SINGLE)));

                                toUpdate.bindLong(10, jid);
                                toUpdate.executeUpdateDelete();
                            }
                        }
                    }
					// Each lookup cursor is closed inside its own iteration, because the next
					// iteration replaces it.
					if (cursor != null) {
						cursor.close();
					}
                    // optJSONArray gives null when "images" is absent. jsonDump only writes "images"
                    // when the hesitation has at least one image.
                    JSONArray array2 = values.optJSONArray("images");

					// Images are linked for inserted rows, for updated rows and for rows left
					// unchanged, since jid holds the local id in each case; deleted entries are
					// skipped.
					if(array2 != null && array2.length() > 0 && (values.isNull("deleted") || values.getLong("deleted") == 0)){
						for(int j = 0; j < array2.length(); j++){
							// Image uids are parsed the same way as hesitation keys, through a
							// double.
							long uid2 = (long) Double.parseDouble(array2.getString(j));

							Cursor imageCursor = im.getImageByUid(uid2);
							if(imageCursor != null && imageCursor.getCount() > 0) {
								long iid = imageCursor.getLong(imageCursor.getColumnIndex("id"));
								// Skips the insert when this hesitation is already linked to this
								// image, so importing the same payload twice adds no duplicate
								// links.
								if(!hi.doesHesitationImageExists(jid,iid)){
									toInsert2.clearBindings();
                                    toInsert2.bindLong(1, jid);
                                    toInsert2.bindLong(2, iid);
                                    toInsert2.executeInsert();
								}
							}
							// If the image did not exist, then we generate it
							if(imageCursor == null || (imageCursor != null && imageCursor.getCount() == 0)) {
								initImage.clearBindings();
								initImage.bindLong(1,uid2);
								initImage.bindLong(2, uid2);
								initImage.bindLong(3, uid2);
								// The path is built from the uid, so uid 42 becomes the picture
								// directory followed by "42.jpg". The uid also fills uid,
								// created_at and updated_at, and the type is 0.
								initImage.bindString(4, FileManager.getDirPath(FileManager.PICTURE) + uid2 + ".jpg");
								initImage.bindLong(5,0);
								long insId = initImage.executeInsert();
								toInsert2.clearBindings();
                                toInsert2.bindLong(1,jid);
                                toInsert2.bindLong(2,insId);
                                // The new image row is linked straight away, using the id that
                                // executeInsert returned.
                                toInsert2.executeInsert();
							}
							if (imageCursor != null) {
								imageCursor.close();
							}
						}
					}
                }

				Log.d("SQL-hesitations", "successful");
                // The transaction is marked successful only when every entry has been processed.
                // An exception from the loop skips this step, so endTransaction in the finally
                // block rolls everything back.
                db.setTransactionSuccessful();
            } finally {
				Log.d("SQL-hesitations", "end transac");

				db.endTransaction();
			}
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        // The compiled statements are released once the import is finished.
        toInsert.close();
        toUpdate.close();
        toDelete.close();
        initImage.close();
        toInsert2.close();
    }

	/**
	 * Inserts one row with the caller's values and returns the new row id, or -1 when
	 * SQLiteDatabase.insert fails. The success message is logged whatever the result.
	 */
	public long createHesitation(long uid, final long createdAt,
			long updatedAt, final long room, final long item, final long furniture,
			final long resolution, final long recipient, final long aspect,
								 final boolean isOrphan, final int created_on, final String reference) {


        open();
		final ContentValues initialValues = new ContentValues();
        initialValues.put(UID, uid);
        initialValues.put(CREATED_AT, createdAt);
        initialValues.put(UPDATED_AT, updatedAt);
        initialValues.put(DELETED_AT, 0);


		initialValues.put(ROOM, room);
		initialValues.put(ITEM, item);
		initialValues.put(FURNITURE, furniture);
		initialValues.put(RESOLUTION, resolution);
		initialValues.put(RECIPIENT, recipient);
		initialValues.put(ASPECT, aspect);

		// Same encoding as the import path: isOrphan true is stored as 0.
		initialValues.put(SINGLE, isOrphan ? 0 : 1);
        initialValues.put(CREATED_ON, created_on);
		initialValues.put(REFERENCE, reference);




		long retVal = db.insert(DATABASE_TABLE, null, initialValues);
		Log.i(TAG, "Hesitation : " + retVal + " correctly added.");
		return retVal;
	}

	/**
	 * Builds the same row as createHesitation, except that is_single is always written as 1, which
	 * jsonDump exports as orphan false.
	 */
	public long createSingleHesitation(long uid, final long createdAt,
									   long updatedAt, final long room, final long item, final long furniture,
									   final long resolution, final long recipient, final long aspect,
									   final boolean isOrphan, final int created_on, final String reference) {


		open();
		final ContentValues initialValues = new ContentValues();
		initialValues.put(UID, uid);
		initialValues.put(CREATED_AT, createdAt);
		initialValues.put(UPDATED_AT, updatedAt);
		initialValues.put(DELETED_AT, 0);


		initialValues.put(ROOM, room);
		initialValues.put(ITEM, item);
		initialValues.put(FURNITURE, furniture);
		initialValues.put(RESOLUTION, resolution);
		initialValues.put(RECIPIENT, recipient);
		initialValues.put(ASPECT, aspect);

		initialValues.put(SINGLE, 1);
		initialValues.put(CREATED_ON, created_on);
		initialValues.put(REFERENCE, reference);




		long retVal = db.insert(DATABASE_TABLE, null, initialValues);
		Log.i(TAG, "Hesitation : " + retVal + " correctly added.");
		return retVal;
	}
    

	
	/**
	 * Matches on the uid column, so the argument is a uid and not the row id. Returns true when at
	 * least one row was removed.
	 */
	public boolean deleteHesitation(final long id) {
		open();
		boolean retVal = db.delete(DATABASE_TABLE, UID + "=" + id, null) > 0;
        if (retVal)
            Log.i(TAG, "Hesitation : " + id + " correctly deleted.");
        else
            Log.i(TAG, "Hesitation : " + id+ " not deleted.");
		return retVal;
	}

	/**
	 * Unlike the single-row lookups below, this cursor is not moved to its first row; callers must
	 * position it themselves.
	 */
	public Cursor getAllHesitations() {
		open();
		return db.query(DATABASE_TABLE, new String[] { ID,
				UID, CREATED_AT, UPDATED_AT,
				DELETED_AT, ROOM, ITEM, FURNITURE,
				RESOLUTION, RECIPIENT, ASPECT, SINGLE, CREATED_ON, REFERENCE }, null, null, null,
				null, null);
	}

	/**
	 * Looks up by the local row id. moveToFirst lets callers read the first row at once; on no
	 * match the cursor is empty and getCount is 0.
	 */
	public Cursor getHesitationByDbId(final long id) throws SQLException {
		open();
		Cursor mCursor =

				db.query(true, DATABASE_TABLE, new String[] { ID,
						UID, CREATED_AT, UPDATED_AT,
						DELETED_AT, ROOM, ITEM, FURNITURE,
						RESOLUTION, RECIPIENT, ASPECT, SINGLE, CREATED_ON, REFERENCE }, ID + "=" + id, null,
						null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
		return mCursor;

	}

	/**
	 * Looks up by uid. createTableFromJSON relies on the cursor already being positioned when it
	 * reads id and updated_at.
	 */
	public Cursor getHesitationByUid(final long id) throws SQLException {
		open();
		Cursor mCursor =

				db.query(true, DATABASE_TABLE, new String[] { ID,
						UID, CREATED_AT, UPDATED_AT,
						DELETED_AT, ROOM, ITEM, FURNITURE,
						RESOLUTION, RECIPIENT, ASPECT, SINGLE, CREATED_ON, REFERENCE}, UID + "=" + id, null,
						null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
		return mCursor;

	}

	/**
	 * Rows that share the same room, furniture and item ids, ordered by reference.
	 */
	public Cursor getSimilarHesitations(final long room, final long furniture, final long item) {
		open();
		Cursor mCursor =

				db.query(true, DATABASE_TABLE, new String[] { ID,
						UID, CREATED_AT, UPDATED_AT,
						DELETED_AT, ROOM, ITEM, FURNITURE,
						RESOLUTION, RECIPIENT, ASPECT, SINGLE, CREATED_ON, REFERENCE}, ROOM + " = " + room + " AND " + FURNITURE + " = " + furniture + " AND " + ITEM + " = " + item, null,
						null, null, REFERENCE, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Prefix match on reference combined with an exact created_on. For example, ref "AB" and
	 * last_hesitation 3 return the rows whose reference starts with "AB" and whose created_on is
	 * 3, ordered by reference. Because of the "!= 0" term, last_hesitation 0 returns nothing. Any
	 * % or _ inside ref also acts as a LIKE wildcard.
	 */
	public Cursor getHesitationLikeRef(String ref, int last_hesitation) throws SQLException {
		open();
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] { ID,
						UID, CREATED_AT, UPDATED_AT,
						DELETED_AT, ROOM, ITEM, FURNITURE,
						RESOLUTION, RECIPIENT, ASPECT, SINGLE, CREATED_ON, REFERENCE}, REFERENCE + " LIKE ? AND " + CREATED_ON + " = ? AND " + CREATED_ON + " != ?", new String[] {ref+"%", String.valueOf(last_hesitation), "0"},
						null, null, REFERENCE, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Returns every row for the given room id, with the cursor already on its first row.
	 */
	public Cursor getHesitationByRoomId(final long room) throws SQLException {
		open();
		Cursor mCursor =

				db.query(true, DATABASE_TABLE, new String[] { ID,
						UID, CREATED_AT, UPDATED_AT,
						DELETED_AT, ROOM, ITEM, FURNITURE,
						RESOLUTION, RECIPIENT, ASPECT, SINGLE, CREATED_ON, REFERENCE}, ROOM + "=" + room, null,
						null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
		return mCursor;
	}

    /**
     * Returns only the id and aspect_id columns, for rows of the room whose resolution_id equals
     * some resolutions.uid; rows with no such resolution drop out of the inner join.
     */
    public Cursor getHesitationByRoomIdUnsolved(final long room) {
        open();

        Cursor mCursor = db.rawQuery("SELECT " + DATABASE_TABLE + "." + ID + " AS " + ID + ", " + DATABASE_TABLE + "." + ASPECT + " AS " + ASPECT + " FROM " + DATABASE_TABLE + " INNER JOIN " + "resolutions"
                +" ON " + DATABASE_TABLE + "." + RESOLUTION + " = " + "resolutions.uid" + " WHERE " + DATABASE_TABLE + "." + ROOM + " = ?", new String[]{String.valueOf(room)});
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

	/**
	 * Exact match on reference, passed as a bound argument.
	 */
	public Cursor getHesitationByRef(String ref) throws SQLException {
		open();
		Cursor mCursor =

				db.query(true, DATABASE_TABLE, new String[] { ID,
						UID, CREATED_AT, UPDATED_AT,
						DELETED_AT, ROOM, ITEM, FURNITURE,
						RESOLUTION, RECIPIENT, ASPECT, SINGLE, CREATED_ON, REFERENCE}, REFERENCE + "=?", new String[] {String.valueOf(ref)},
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	
	/**
	 * Stamps updated_at with the current time, which makes the row newer than an older seq in
	 * generateSyncUp.
	 */
	public boolean refreshHesitation(final long id) {
		open();
		ContentValues cv = new ContentValues();
		cv.put(UPDATED_AT, DataManager.getCurrentTimeMillis());
		// Matches on the row id, not the uid. The log line below is written whether or not a row
		// matched.
		boolean retVal = db.update(DATABASE_TABLE, cv, ID + "=" + id, null) > 0;
        Log.i(TAG, "Hesitation : " + id+ "  correctly refreshed.");
		return retVal;
	}
	
	/**
	 * Matches on the row id; uid, created_on and reference are left unchanged. The update log is
	 * written before the update runs and does not reflect its result.
	 */
	public boolean updateHesitation(final long id, long uid, final long updatedAt,
			final long deletedAt, final long room, final long item, final long furniture,
			final long resolution, final long aspect, final long recipient,
			final int isSingle) {
        open();

        ContentValues cv = new ContentValues();
		cv.put(UPDATED_AT, updatedAt);
		cv.put(DELETED_AT, deletedAt);
		cv.put(ROOM, room);
		cv.put(ITEM, item);
		cv.put(FURNITURE, furniture);
		cv.put(RESOLUTION, resolution);
		cv.put(ASPECT, aspect);
		cv.put(RECIPIENT, recipient);
        cv.put(SINGLE, isSingle);

        Log.i(TAG, "Hesitation : " + id + " correctly updated.");
		// Returns true when at least one row changed.
		return db.update(DATABASE_TABLE, cv, ID + "=" + id, null) > 0;
	}

	@Override
	public JSONObject generateSyncUp(long seq) throws JSONException {
		JSONObject retVal = new JSONObject();
		Cursor c = null;
        // A db not yet assigned by open(), or since closed, is opened here.
        if(db == null || !db.isOpen())
            this.open();
        // Deleted rows are included as well, because deleted_at is exported for the receiver. For
        // example, with seq 1000 a row with updated_at 1500 is sent and a row with 900 is not.
        c = db.query(true, DATABASE_TABLE, new String[] { ID, UID,
                        CREATED_AT, UPDATED_AT, DELETED_AT, ROOM, ITEM, FURNITURE, RESOLUTION,   RECIPIENT, ASPECT,SINGLE, CREATED_ON, REFERENCE},
                        UPDATED_AT + " > '" + seq + "'", null,
                        null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final JSONObject obj = jsonDump(c);
                // Keyed by uid, so the output has the same shape that createTableFromJSON reads on
                // import; no matches give an empty object.
                retVal.put(String.valueOf(c.getLong(c.getColumnIndex(UID))), obj);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return retVal;

	}
	/**
	 * Converts the row at the cursor's current position into the sync form, turning each local
	 * foreign id back into its uid. Each adapter is opened just before its lookup and closed right
	 * after it.
	 */
	public JSONObject jsonDump(final Cursor c) throws JSONException{
		ItemDBAdapter nm = MainActivity.getManager().getItemAdapter();
		PlaceDBAdapter np = MainActivity.getManager().getPlaceAdapter();
		AspectDBAdapter asp = MainActivity.getManager().getAspectAdapter();
		RoomDBAdapter r= MainActivity.getManager().getRoomAdapter();
		RecipientDBAdapter recipient= MainActivity.getManager().getRecipientAdapter();
		ResolutionDBAdapter resolution= MainActivity.getManager().getResolutionAdapter();
		HesitationImagesDBAdapter imagesHesitation = MainActivity.getManager().getHesitationImageAdapter();
		ImageDBAdapter images = MainActivity.getManager().getImageAdapter();
		JSONObject obj = new JSONObject();
		long id = c.getLong(c.getColumnIndex(ID));
		// is_single 0 is exported as orphan true, which mirrors the import mapping.
		int single = c.getInt(c.getColumnIndex(SINGLE));
		obj.put(REFERENCE, c.getString(c.getColumnIndex(REFERENCE)));
		obj.put(CREATED_ON, c.getInt(c.getColumnIndex(CREATED_ON)));



		nm.open();
		obj.put("furniture", nm.getItemObjectByDbId(c.getLong(c.getColumnIndex(FURNITURE))).getUid());
		nm.close();

		np.open();
		obj.put("item", np.getPlaceObjectByDbId(c.getLong(c.getColumnIndex(ITEM))).getUid());
		np.close();

		asp.open();
		obj.put("aspect", asp.getAspectObjectByDbId(c.getLong(c.getColumnIndex(ASPECT))).getUid());
		asp.close();

		r.open();
		obj.put("room", r.getRoomObjectByDbId(c.getLong(c.getColumnIndex(ROOM))).getUid());
		r.close();

		recipient.open();
		obj.put("recipient", recipient.getRecipientObjectByDbId(c.getLong(c.getColumnIndex(RECIPIENT))).getUid());
		recipient.close();

		resolution.open();
		// The resolution is read through a cursor and extractId on "uid", not through an object
		// lookup like the other references.
		Cursor c2 = resolution.getResolutionByDbId(c.getLong(c.getColumnIndex(RESOLUTION)));
		long resLong = SQLManager.extractId(c2, "uid");
		resolution.close();
		obj.put("resolution", resLong);
		obj.put("orphan", single == 0 ? true : false);
		imagesHesitation.open();
		images.open();
		// Links are first looked up by the row id. When none are found, the lookup is retried with
		// the hesitation's uid as the key.
		Cursor cImage = imagesHesitation.getImageByHesitationId(id);
		if(cImage != null && cImage.getCount() == 0) {
			cImage = imagesHesitation.getImageByHesitationId(c.getLong(c.getColumnIndex(UID)));
		}
		// The "images" array is written only when links exist, which matches the absent-key case
		// handled on import.
		if(cImage != null && cImage.getCount() > 0) {
			JSONArray a = new JSONArray();
			for(cImage.moveToFirst(); !cImage.isAfterLast(); cImage.moveToNext()) {
				// Only images that still have a row add their uid to the array; links to missing
				// images are left out.
				Cursor cCurrentImage = images.getImageByDbId(cImage.getLong(cImage.getColumnIndex("image_id")));
				if(cCurrentImage != null && cCurrentImage.getCount() > 0) {
					a.put(cCurrentImage.getLong(cCurrentImage.getColumnIndex("uid")));
				}
				if(cCurrentImage != null) {
					cCurrentImage.close();
				}
			}
			obj.put("images", a);
		}
		if(cImage != null && !cImage.isClosed())
			cImage.close();
		
		// updated and deleted are written last and are read back on import for the newer-than and
		// delete checks.
		obj.put("updated", c.getLong(c.getColumnIndex(UPDATED_AT)));
		obj.put("deleted", c.getLong(c.getColumnIndex(DELETED_AT)));

		// The image adapters stay open through the whole loop and are closed only once every link
		// has been read.
		images.close();
		imagesHesitation.close();
		return obj;
	}

	@Override
	public String getJSONName() {
		return jsonName;
	}
}
