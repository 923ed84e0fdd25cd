/*
 * Stores one row per picture, keyed by a uid taken from incoming JSON alongside the local row id,
 * with timestamps, a file path and a type. createTableFromJSON merges a JSON payload into existing
 * rows found by uid. It writes decoded JPEG files to the picture directory, or deletes the file,
 * the row and its hesitation links when the payload marks the entry deleted. The list methods
 * compare rows against the files on disk to report uids whose pictures are absent. Every public
 * method calls open() itself, so callers need not open the adapter first.
 */
package org.torvevan.eBSR.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.utils.FileManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDBAdapter {

    public static final String TAG = "ImagesDBA";

    // Database table
    public static final String DATABASE_TABLE = "images";

    // Name of columns
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String DELETED_AT = "deleted_at";
    public static final String PATH = "path";
    public static final String TYPE = "type";

    /**
     * Values of the type column; MISSING rows are always reported by the missing-image lists, and
     * CREATED is the only type getImageCreatedWithTimestamp selects.
     */
    public static final int TYPE_IMG_MISSING = 0;
    public static final int TYPE_IMG_RECEIVED = 1;
    public static final int TYPE_IMG_CREATED = 2;

    private SQLiteDatabase db;
    private SQLManager manager;

    /**
     * Only fetches the SQLManager singleton; the database handle is taken lazily by open().
     */
    public ImageDBAdapter(Context context){
        manager = SQLManager.getInstance(context);
        manager.close();

    }

    /**
     * Keeps the handle while it is open, otherwise takes a writable database from the manager.
     */
    public ImageDBAdapter open() throws SQLException {
        if (db == null || !db.isOpen())
            db = manager.getWritableDatabase();
        return this;
    }

    public void close() {
        db.close();
    }

    /**
     * Counts by running the full-table query and closing its cursor; the result is 0 if no cursor
     * comes back.
     */
    public int getImageCount(){
        Cursor imageCursor = getAllImages();
        int nbImages = 0;

        if (imageCursor != null) {
            nbImages = imageCursor.getCount();
            imageCursor.close();
        }

        return nbImages;
    }

    /**
     * Each key of imagesObject is a uid, and its value holds updated, type, base64 data and
     * optionally deleted. Only rows that already exist with that uid are updated or deleted; no
     * row is inserted here.
     */
    public void createTableFromJSON(JSONObject imagesObject) throws JSONException {

        Cursor mCursor = null;
        FileManager fileManager = new FileManager();
        JSONArray keynames = imagesObject.names();
        open();

        if (keynames != null) {
            for (int i = 0; i < keynames.length(); i++) {
                JSONObject cImage = imagesObject.getJSONObject(keynames.get(i).toString());
                // Parsing through double accepts keys written as decimals or exponents, e.g. "42"
                // gives 42 and "1.5e3" gives 1500; a fractional part is truncated.
                long uid = (long)Double.parseDouble(keynames.get(i).toString());
                long updatedAt = cImage.getLong("updated");
                int type = cImage.getInt("type");


                // The file name depends on the uid alone, so whether this file already exists
                // decides between the decode branch and the deletion branch.
                String imagePath = FileManager.getDirPath(FileManager.PICTURE)+uid+".jpg";
                File imgFile = new  File(imagePath);

                if(!imgFile.exists()){
                    try {
                        Bitmap bm = FileManager.easyDecodeBase64(cImage.getString("data"));
                        if (bm != null) {
                            fileManager.saveImgInDir(bm, imgFile);
                            bm.recycle();
                            mCursor = getImageByUid(uid);
                            if (mCursor != null){
                                if (mCursor.getCount() > 0){
                                    long dbId = mCursor.getLong(mCursor.getColumnIndex(ID));
                                    // Any incoming type other than 0 is stored as RECEIVED, so an
                                    // incoming 2 is not kept as CREATED.
                                    int newType = (type == 0)?TYPE_IMG_MISSING:TYPE_IMG_RECEIVED;
                                    updateImage(dbId, uid, updatedAt, 0, imagePath, newType);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing or unreadable data field lands here; the row keeps its uid but
                        // gets an empty path and MISSING type, so getMissingImagesUids reports it
                        // again.
                        e.printStackTrace();

                        mCursor = getImageByUid(uid);
                        if(mCursor != null){
                            if(mCursor.getCount() > 0){
                                long dbId = mCursor.getLong(mCursor.getColumnIndex(ID));
                                updateImage(dbId, uid, updatedAt, 0, "", TYPE_IMG_MISSING);
                            }
                        }

                    } catch (IOException e) {
                        // Saving the file failed; the row is marked MISSING with an empty path, as
                        // in the JSON case.
                        e.printStackTrace();

                        mCursor = getImageByUid(uid);
                        if(mCursor != null){
                            if(mCursor.getCount() > 0){
                                long dbId = mCursor.getLong(mCursor.getColumnIndex(ID));
                                updateImage(dbId, uid, updatedAt, 0, "", TYPE_IMG_MISSING);
                            }
                        }

                    } catch (OutOfMemoryError e) {
                        // Catching the error from decoding a large picture lets the loop carry on
                        // with the remaining keys after marking this one MISSING.
                        e.printStackTrace();

                        mCursor = getImageByUid(uid);
                        if(mCursor != null) {
                            if (mCursor.getCount() > 0) {
                                long dbId = mCursor.getLong(mCursor.getColumnIndex(ID));
                                updateImage(dbId, uid, updatedAt, 0, "", TYPE_IMG_MISSING);
                            }
                        }

                    }
                }else{ // if exists try delete
                    // Deletion is handled only in this branch, when the file for this uid is
                    // already present locally.
                    mCursor = getImageByUid(uid);
                    if(mCursor != null){
                        if(mCursor.getCount() > 0) {

                            // A null or zero deleted value means the entry is still live.
                            if(!cImage.isNull("deleted") && cImage.getLong("deleted") != (long)0) {

                                String path = mCursor.getString(mCursor.getColumnIndex(PATH));
                                File f = new File(path);
                                if (f.exists()) {
                                    f.delete();
                                }


                                // remove db
                                deleteImage(uid);
                                // Links in the hesitation table refer to the image by its local
                                // row id, not its uid, so that id is read from the cursor to clear
                                // them.
                                HesitationImagesDBAdapter hesitationImageDBHelper = MainActivity.getManager().getHesitationImageAdapter();
                                long imageDbId = mCursor.getLong(mCursor.getColumnIndex(ID));
                                Cursor hesitationImageCursor = hesitationImageDBHelper.getImageByImageId(imageDbId);
                                if (hesitationImageCursor != null) {
                                    if (hesitationImageCursor.getCount() > 0) {
                                        hesitationImageDBHelper.deleteImageHesitation(imageDbId);
                                    }
                                    hesitationImageCursor.close();
                                }
                            }else{
                                // Still live: refresh path and type and reset deleted_at to 0.
                                long dbId = mCursor.getLong(mCursor.getColumnIndex(ID));
                                int newType = (type == 0)?TYPE_IMG_MISSING:TYPE_IMG_RECEIVED;
                                updateImage(dbId, uid, updatedAt, 0, imagePath, newType);
                            }
                        }
                    }
                }
                // mCursor is reassigned for each key, so it is closed here before the next
                // iteration opens another one.
                if (mCursor != null && !mCursor.isClosed()){
                    mCursor.close();
                }
            }
        }

        if (mCursor != null && !mCursor.isClosed()){
            mCursor.close();
        }
    }

    /**
     * Inserts with deleted_at set to 0, the value updateImage is given for live rows; returns the
     * new row id, or -1 on failure.
     */
    public long createImage(long uid, long create, long update, String path, int type){
        open();
        ContentValues values = new ContentValues();
        values.put(UID, uid);
        values.put(CREATED_AT, create);
        values.put(UPDATED_AT, update);
        values.put(DELETED_AT, 0);
        values.put(PATH, path);
        values.put(TYPE, type);

        return db.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Deletes by uid, not row id, and returns true when at least one row was removed.
     */
    public boolean deleteImage(long uid) {
        open();

        boolean isExecuted = db.delete(DATABASE_TABLE, UID + "=" + uid, null) > 0;

        if (isExecuted) {
            Log.i(TAG, "Image : " + uid + " correctly deleted.");
        } else {
            Log.i(TAG, "Image : " + uid + " not deleted.");
        }

        return isExecuted;
    }

    public Cursor getAllImages() {
        open();

        String[] columns = new String[]{
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                PATH,
                TYPE
        };

        return db.query(DATABASE_TABLE, columns, null, null, null, null, null);
    }


    /**
     * Selects CREATED rows whose updated_at is strictly later than timestamp, with both values
     * bound as arguments. For example, timestamp 1000 keeps a row updated at 1001 but not one at
     * 1000. The cursor is returned at its first row for the caller to close.
     */
    public Cursor getImageCreatedWithTimestamp(long timestamp){
        open();

        String[] columns = new String[]{
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                PATH,
                TYPE
        };
        String[] selection = {String.valueOf(timestamp),String.valueOf(TYPE_IMG_CREATED)};


        Cursor mCursor = db.query(true, DATABASE_TABLE, columns, UPDATED_AT + " > ? AND "+ TYPE +" = ?", selection, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    /**
     * The returned cursor is already on its first row when one matches, and the caller closes it.
     */
    public Cursor getImageByDbId(long dbId) throws SQLException {
        open();

        String[] columns = new String[]{
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                PATH,
                TYPE
        };

        String selection = ID + "=" + dbId;

        Cursor mCursor = db.query(true, DATABASE_TABLE, columns, selection, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * createTableFromJSON reads only the first row of this cursor for a given uid.
     */
    public Cursor getImageByUid(long uid) throws SQLException {
        open();

        String[] columns = new String[]{
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                PATH,
                TYPE
        };

        String selection = UID + "=" + uid;

        Cursor mCursor = db.query(true, DATABASE_TABLE, columns, selection, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public Cursor getImageByPath(String path) throws SQLException {
        open();

        String[] columns = new String[]{
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                PATH,
                TYPE
        };

        // Single quotes are doubled so the path stays a single SQL string literal, e.g. a'b
        // becomes 'a''b' in the selection.
        if(path.contains("'")){
            path = path.replaceAll("'", "''");
        }

        String selection = PATH + "=" + "'"+path+"'";

        Cursor mCursor = db.query(true, DATABASE_TABLE, columns, selection, null, null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Reports whether any row carries the uid, closing the cursor in both branches.
     */
    public boolean doesImageExists(long uid) {
        open();
        boolean isExist = false;

        String[] columns = new String[]{
                ID,
                UID,
                CREATED_AT,
                UPDATED_AT,
                DELETED_AT,
                PATH,
                TYPE
        };

        String selection = UID + "=" + uid;

        Cursor mCursor = db.query(true, DATABASE_TABLE, columns, selection, null, null, null, null, null);

        if (mCursor != null && mCursor.getCount() > 0) {
            isExist = true;
            if (!mCursor.isClosed()){
                mCursor.close();
            }
        } else {
            if (!mCursor.isClosed()){
                mCursor.close();
            }
        }

        return isExist;
    }

    /**
     * A row counts as missing when no file exists at its stored path or its type is MISSING. The
     * results are uid strings in ascending uid order.
     */
    public ArrayList<String> getMissingImagesUids(){
        ArrayList<String> missingUidArrayList = new ArrayList<String>();
        open();
        Cursor mCursor = db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, PATH, TYPE}, null, null, null, null, UID + " ASC");


        if (mCursor != null && mCursor.getCount() > 0) {

            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()){
                String path = mCursor.getString(mCursor.getColumnIndex(PATH));
                int type = mCursor.getInt(mCursor.getColumnIndex(TYPE));

                File file = new File(path);
                boolean isMissing = (type == TYPE_IMG_MISSING) ? true : false;
                if(!file.exists() || isMissing) {
                    long uid = mCursor.getLong(mCursor.getColumnIndex(UID));
                    missingUidArrayList.add(String.valueOf(uid));
                }
                mCursor.moveToNext();
            }
        }
        if (!mCursor.isClosed()){
            mCursor.close();
        }
        return missingUidArrayList;
    }

    /**
     * Uses the same missing test as getMissingImagesUids, limited to images linked through
     * hesitation_images to a hesitation whose resolution has value_of = 1. The join is not
     * distinct, so an image linked to several such hesitations is listed once per link.
     */
    public ArrayList<String> getNonResolvedImageUids(){
        ArrayList<String> missingUidArrayList = new ArrayList<String>();
        open();




        String sql = DATABASE_TABLE + " INNER JOIN " + HesitationImagesDBAdapter.DATABASE_TABLE + " ON " + DATABASE_TABLE + "." + ID + "=" + HesitationImagesDBAdapter.DATABASE_TABLE + "." + HesitationImagesDBAdapter.IMAGE;
        sql += " INNER JOIN hesitations ON " + HesitationImagesDBAdapter.DATABASE_TABLE + "." + HesitationImagesDBAdapter.HESITATION + "=hesitations.id";
        sql += " INNER JOIN resolutions ON hesitations.resolution_id=resolutions.id";


        // Columns are qualified with the images table because id also exists in each joined table.
        Cursor mCursor = db.query(sql, new String[]{DATABASE_TABLE + "." + ID, DATABASE_TABLE + "." + UID, DATABASE_TABLE + "." + CREATED_AT, DATABASE_TABLE + "." + UPDATED_AT, DATABASE_TABLE + "." + DELETED_AT, DATABASE_TABLE + "." + PATH, DATABASE_TABLE + "." + TYPE}, "resolutions.value_of=1", null, null, null,DATABASE_TABLE + "." + UID + " ASC");


        if (mCursor != null && mCursor.getCount() > 0) {

            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()){

                String path = mCursor.getString(mCursor.getColumnIndex(PATH));

                Log.d("UID","missing path = "+path);

                int type = mCursor.getInt(mCursor.getColumnIndex(TYPE));

                File file = new File(path);
                boolean isMissing = (type == TYPE_IMG_MISSING) ? true : false;


                if(!file.exists() || isMissing){
                    long uid = mCursor.getLong(mCursor.getColumnIndex(UID));
                    Log.d("UID","missing uid ="+uid);

                    missingUidArrayList.add(String.valueOf(uid));
                }
                mCursor.moveToNext();
            }
        }
        if (!mCursor.isClosed()){
            mCursor.close();
        }
        return missingUidArrayList;
    }

    /**
     * Rewrites a row's path to the standard location, picture directory plus uid plus .jpg, when a
     * file exists there but the stored path differs. For example, a stored /old/7.jpg becomes the
     * picture directory's 7.jpg. updated_at and type are kept, and deleted_at is set to 0.
     */
    public void updateImagesPath(){
        open();
        Cursor mCursor = db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, PATH, TYPE}, null, null, null, null, UID + " ASC");


        if (mCursor != null && mCursor.getCount() > 0) {

            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()){
                long uid = mCursor.getLong(mCursor.getColumnIndex(UID));
                long dbId = mCursor.getLong(mCursor.getColumnIndex(ID));
                long updatedAt = mCursor.getLong(mCursor.getColumnIndex(UPDATED_AT));
                String path = mCursor.getString(mCursor.getColumnIndex(PATH));
                int type = mCursor.getInt(mCursor.getColumnIndex(TYPE));

                String imagePath = FileManager.getDirPath(FileManager.PICTURE)+uid+".jpg";
                if((new File(imagePath)).exists() && !imagePath.contentEquals(path)){
                    updateImage(dbId, uid, updatedAt, 0l, imagePath, type);
                }
                mCursor.moveToNext();
            }
        }
        if (!mCursor.isClosed()){
            mCursor.close();
        }
    }

    /**
     * Lists every uid as a string in ascending order, regardless of type or file state.
     */
    public ArrayList<String> getImagesUid(){
        ArrayList<String> uidArrayList = new ArrayList<>();
        open();
        Cursor mCursor = db.query(DATABASE_TABLE, new String[]{ID, UID, CREATED_AT, UPDATED_AT, DELETED_AT, PATH, TYPE}, null, null, null, null, UID + " ASC");


        if (mCursor != null && mCursor.getCount() > 0) {

            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()){
                long uid = mCursor.getLong(mCursor.getColumnIndex(UID));
                uidArrayList.add(String.valueOf(uid));
                mCursor.moveToNext();
            }
        }
        if (!mCursor.isClosed()){
            mCursor.close();
        }
        return uidArrayList;
    }

    /**
     * Rows are matched by uid, and dbId only appears in the log message. Returns true when at
     * least one row changed.
     */
    public boolean updateImage(long dbId, long uid, long updatedAt, long deletedAt, String path, int type){

        open();

        ContentValues args = new ContentValues();
        args.put(UPDATED_AT, updatedAt);
        args.put(DELETED_AT, deletedAt);
        args.put(PATH, path);
        args.put(TYPE, type);

        boolean isExecuted = db.update(DATABASE_TABLE, args, UID + "=" + uid, null) > 0;

        Log.i(TAG, "Image : " + dbId + " correctly updated ; Path => " + path);

        return isExecuted;
    }
}
