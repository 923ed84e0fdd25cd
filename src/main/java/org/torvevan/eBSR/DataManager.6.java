/*
 * Holds the app's shared state (current event, room list, SQL manager, network state) and moves
 * images and signatures between local storage and the server. Static helpers fix the case of a
 * first letter, including accented vowels, and test whether an event covers a date. The main
 * routine, generateImageSyncUp, opens the user and image adapters. It collects images changed
 * since the last upload and the signature files on disk, and posts them as one JSON payload
 * through Synchronization. Only an HTTP 201 reply clears the signature files, empties the current
 * event's organizer list and moves the upload timestamp forward, so a failed post is retried with
 * the same data on the next call.
 */
package org.torvevan.eBSR;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Organizer;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.sql.SQLManager;
import org.torvevan.eBSR.sql.UserDBAdapter;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.Synchronization;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Activity handed to Synchronization when an upload is built.
     */
    private MainActivity mAct;

    private SQLManager sqlManager;
    /**
     * Raw network state code, stored and returned as is by setWifiState and getWifiState.
     */
    private int networkState;
    private UserDBAdapter userAdapter;
    private ImageDBAdapter imageAdapter;

    private ArrayList<Room> roomList;
    /**
     * Event whose current inventory uid and organizer list fill the signature entries of the
     * upload.
     */
    private Event current;

    /**
     * Accented lowercase vowels are mapped through the cor/orig tables, with only the first
     * character replaced, e.g. "ámbar" becomes "Ámbar". Any other string gets toUpperCase on its
     * first character, e.g. "hello" becomes "Hello". An empty string throws
     * StringIndexOutOfBoundsException at charAt(0).
     */
    public static String upperCaseFirstLetter(String str) {
        char[] cor = {'Á', 'É', 'Í', 'Ó', 'Ú' };
        char[] orig = { 'á', 'é', 'í', 'ó', 'ú' };

        for(int i = 0; i < orig.length; ++i) {
            if(orig[i] == str.charAt(0)) {
                StringBuilder s = new StringBuilder(str);
                s.setCharAt(0, cor[i]);
                return s.toString();
            }
        }

        return str.substring(0,1).toUpperCase() + str.substring(1);
    }

    /**
     * Not a mirror of upperCaseFirstLetter. An accented capital vowel first gets only that
     * character lowered ("ÉXITO" becomes "éXITO"), but any other string is lowered entirely
     * ("HELLO" becomes "hello"). An empty string throws at charAt(0).
     */
    public static String downCaseFirstLetter(String str) {
        char[] cor = {'Á', 'É', 'Í', 'Ó', 'Ú' };
        char[] orig = { 'á', 'é', 'í', 'ó', 'ú' };

        for(int i = 0; i < cor.length; ++i) {
            if(cor[i] == str.charAt(0)) {
                StringBuilder s = new StringBuilder(str);
                s.setCharAt(0, orig[i]);
                return s.toString();
            }
        }

        return str.toLowerCase();
    }

    /**
     * Returns raw epoch milliseconds, not the start of a day. The upload uses it for "updated"
     * values, for client signature keys and as the new last-upload timestamp.
     */
    public static long getCurrentDay() {
        return System.currentTimeMillis();
    }

    public ArrayList<Room> getRoomList() {
        return roomList;
    }

    public void setRoomList(ArrayList<Room> roomList) {
        this.roomList = roomList;
    }

    public SQLManager getSqlManager() {
        return sqlManager;
    }

    public void setSqlManager(SQLManager sqlManager) {
        this.sqlManager = sqlManager;
    }

    public Event getCurrent() {
        return current;
    }

    public void setCurrent(Event current) {
        this.current = current;
    }

    /**
     * Each date string is turned into milliseconds by fromDateToTimestamp, so the check depends on
     * that parser's format.
     */
    public static boolean isEventAtDate(Event e, String date) {
        Date d = new Date(fromDateToTimestamp(date));
        Date start = new Date(fromDateToTimestamp(e.getStartDate()));
        Date end = new Date(fromDateToTimestamp(e.getEndDate()));

        // Inclusive range test: with start 10 and end 20, d = 15 and d = 20 give true and d = 21
        // gives false.
        return (start.getTime() < d.getTime() && end.getTime() > d.getTime()) || (start.getTime() == d.getTime()) || (end.getTime() == d.getTime());
    }

    public int getWifiState() {
        return networkState;
    }

    public void setWifiState(int s) {
        networkState = s;
    }

    /**
     * Decodes a base64 image and stores it as logo.jpg in the directory returned for index 0,
     * replacing any earlier file of that name.
     */
    public void retrieveLogo(String base64) {
        FileManager f = new FileManager();
        Bitmap img = null;
        File file = new File(FileManager.getDirPath(0) + "logo" + ".jpg");

        try {
            img = FileManager.easyDecodeBase64(base64);
            if (img != null) {
                f.saveResImgInDir(img, file);
                // Recycling frees the bitmap's pixel memory at once, because the bitmap is not
                // used after it is saved. Any decode or save exception is printed and swallowed,
                // so callers get no failure signal.
                img.recycle();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the "images" object of the payload is passed on. It goes to the image adapter of
     * MainActivity.getManager(), not to this instance's imageAdapter field. A parse error or a
     * missing key is printed, and no table is built.
     */
    public void syncImagesDown(String jSource) {
        JSONObject obje;

        try {
            obje = new JSONObject(jSource);
            obje = obje.getJSONObject("images");
            MainActivity.getManager().getImageAdapter().createTableFromJSON(obje);
        } catch(JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Builds and posts the image and signature payload; the outline is given above. Both adapters
     * stay open until just before the status check, so every cursor read must happen in between. A
     * malformed client file name raises NumberFormatException, and a client index beyond the
     * organizer list raises IndexOutOfBoundsException. Neither is caught, so either one leaves the
     * adapters open.
     */
    public void generateImageSyncUp() throws JSONException {
        int status = 0;

        // Used to invoke HTTP post request...
        System.gc();
        Synchronization synch = new Synchronization(mAct);
        // A value of 0 means no upload has yet been recorded.
        long targetTimestamp = getLastImageSyncTimestamp();

        // Fall back to the last download sync when images were never synced up
        targetTimestamp = targetTimestamp == 0 ? getLastSyncDownTimestamp() : targetTimestamp;

        userAdapter.open();
        imageAdapter.open();
        // Rows created after targetTimestamp; their count picks between the two branches below.
        Cursor c = imageAdapter.getImageCreatedWithTimestamp(targetTimestamp);
        JSONObject obj = new JSONObject();

        if(c != null && c.getCount() > 0) {
            JSONObject images = new JSONObject();

            // Each row's file is read from its stored path and sent as base64 with its update and
            // delete times, keyed by the row's uid as a string.
            for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                JSONObject current = new JSONObject();
                String path = c.getString(c.getColumnIndex("path"));
                long uid = c.getLong(c.getColumnIndex("uid"));
                Bitmap image = FileManager.loadImgFromDir(path);
                long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
                long deleteAt = c.getLong(c.getColumnIndex("deleted_at"));

                // A row whose file cannot be loaded is left out of the payload, but the timestamp
                // still moves forward on success, so that row is not offered again.
                if(image != null) {
                    current.put("data", FileManager.encodeTobase64(image));
                    current.put("updated", updatedAt);
                    current.put("deleted", deleteAt);

                    images.put("" + uid, current);
                }
            }

            obj.put("images", images);

            // Signature images live in the directory for index 1, and the file name suffix sets
            // their role: "_user.png" marks the owner, "_client_<n>.png" marks organizer n of the
            // current event.
            File dir = new File(FileManager.getDirPath(1));
            if(dir.exists()) {
                JSONObject signatures = new JSONObject();

                // Load signature
                File[] files = dir.listFiles();
                int i = 0;
                for(; i < files.length; ++i) {
                    File signatureFile = files[i];

                    if(signatureFile.getAbsolutePath().endsWith("_user.png")) {
                        // This empty "signatures" value is always overwritten once the loop ends.
                        obj.put("signatures", new JSONObject());
                        System.out.println(signatureFile.getAbsolutePath());
                        // The key of the owner signature comes from getUserSignature's first
                        // value, not from the file.
                        Pair<Long, String> p = getUserSignature();
                        JSONObject jSignature = new JSONObject();
                        Bitmap signature = FileManager.loadImgFromDir(signatureFile.getAbsolutePath());

                        if(signature != null) {
                            jSignature.put("data", FileManager.encodeTobase64(signature));
                            jSignature.put("inventory", getCurrent().getCurrentInv().getUid());
                            jSignature.put("type","owner");

                            // Retrieve current user data
                            JSONObject userData = new JSONObject();
                            userData.put("login", getUsername());

                            // The logged-in user's row supplies name, mail, uid, type and saved
                            // flag. Without a match, empty strings, a null uid and type_of 0 are
                            // sent instead.
                            Cursor cursor = userAdapter.searchUser(getUsername());
                            if (cursor != null && cursor.getCount() > 0) {
                                userData.put("fname", cursor.getString(cursor.getColumnIndex("fname")));
                                userData.put("lname", cursor.getString(cursor.getColumnIndex("lname")));
                                userData.put("email", cursor.getString(cursor.getColumnIndex("mail")));
                                userData.put("uid", cursor.getLong(cursor.getColumnIndex("uid")));
                                userData.put("type_of", cursor.getInt(cursor.getColumnIndex("type_of")));
                                userData.put("is_saved", cursor.getInt(cursor.getColumnIndex("is_saved")) == 1);

                            } else {
                                userData.put("fname", "");
                                userData.put("lname", "");
                                userData.put("email", "");
                                userData.put("uid", JSONObject.NULL);
                                userData.put("type_of", 0);
                                userData.put("is_saved", false);
                            }

                            if(cursor != null) {
                                cursor.close();
                            }

                            jSignature.put("user", userData);
                            jSignature.put("updated", getCurrentDay());
                            jSignature.put("deleted", 0);

                            signatures.put("" + p.first,jSignature);
                        }

                    } else if(signatureFile.getAbsolutePath().contains("_client_")) {
                        String path = signatureFile.getAbsolutePath();
                        // The organizer index is the text between "_client_" and ".png": for
                        // "..._client_3.png" the substring is "_client_3.png", which is stripped
                        // down to "3", so organizer 3 is read.
                        int index = Integer.parseInt(path.substring(path.indexOf("_client_")).replace("_client_", "").replace(".png", ""));
                        Organizer client = (Organizer) getCurrent().getOrganizerData().get(index);

                        JSONObject jClient = new JSONObject();
                        Bitmap clientSignature = FileManager.loadImgFromDir(signatureFile.getAbsolutePath());

                        if(clientSignature != null) {
                            jClient.put("data", FileManager.encodeTobase64(clientSignature));
                            jClient.put("inventory", client.getInventoryId());
                            jClient.put("type", "client");

                            // Retrieve user client
                            JSONObject clientData = new JSONObject();
                            clientData.put("login", "");
                            clientData.put("fname", client.getFname());
                            clientData.put("lname", client.getLname());
                            clientData.put("email", client.getMail());

                            // The client is looked up by first name, last name and mail. Without a
                            // match the entry goes out with a null uid, type_of 1 (the owner
                            // fallback uses 0) and is_saved false.
                            Cursor cursor = userAdapter.searchUser(client.getFname(), client.getLname(), client.getMail());

                            if(cursor != null && cursor.getCount() > 0) {
                                clientData.put("uid", cursor.getLong(cursor.getColumnIndex("uid")));
                                clientData.put("type_of", cursor.getInt(cursor.getColumnIndex("type_of")));
                                clientData.put("is_saved", cursor.getInt(cursor.getColumnIndex("is_saved")) == 1);
                            } else {
                                clientData.put("uid", JSONObject.NULL);
                                clientData.put("type_of", 1);
                                clientData.put("is_saved", false);
                            }

                            if(cursor != null) {
                                cursor.close();
                            }

                            jClient.put("user", clientData);
                            jClient.put("updated", getCurrentDay());
                            jClient.put("deleted", 0);

                            // Client entries are keyed by the current millisecond. Two clients
                            // handled within the same millisecond get the same key, and the later
                            // one replaces the earlier.
                            signatures.put("" + getCurrentDay(), jClient);
                        }
                    }
                }
                // After the loop i equals files.length, so the empty object is chosen only for an
                // empty directory. Otherwise the collected map is sent, even if no file name
                // matched.
                if(i == 0) {
                    obj.put("signatures", new JSONObject());
                } else {
                    obj.put("signatures", signatures);
                }
            }
            String jImgData = obj.toString();
            // The payload is also written locally under "image_sync" before posting; the branch
            // without images skips this.
            FileManager.write(jImgData, "image_sync");
            try {
                // Any exception resets status to 0, so the cleanup below does not run and the same
                // data is offered again next time.
                status = synch.syncImagesUp(jImgData);
            } catch (Exception e) {
                Log.e("[IMAGES POST REQUEST 1]", "Error on image posting");
                e.printStackTrace();
                status = 0;
            }
            Log.d("[IMAGES POST REQUEST 1]", "Done with HTTP images posting");
        } else {
            // With no new images, signatures are posted only when an event is set, because their
            // entries read its inventory and organizers. With no event, nothing is sent and status
            // stays 0.
            if(getCurrent() != null) {
                obj.put("images", new JSONObject());

                File dir = new File(FileManager.getDirPath(1));
                if(dir.exists()) {
                    JSONObject signatures = new JSONObject();

                    // Load signature
                    File[] files = dir.listFiles();
                    int k = 0;
                    // listFiles returns null when the path cannot be listed; the loop is then
                    // skipped and k stays 0.
                    if(files != null) {
                        for(; k < files.length; ++k) {
                            File f = files[k];

                            if(f.getAbsolutePath().endsWith("_user.png")) {
                                System.out.println(f.getAbsolutePath());
                                Pair<Long, String> p = getUserSignature();
                                JSONObject current = new JSONObject();
                                Bitmap signature = FileManager.loadImgFromDir(f.getAbsolutePath());

                                if(signature != null) {
                                    current.put("data", FileManager.encodeTobase64(signature));
                                    current.put("inventory", getCurrent().getCurrentInv().getUid());
                                    current.put("type","owner");

                                    // Retrieve current user data
                                    JSONObject userData = new JSONObject();
                                    userData.put("login", getUsername());

                                    Cursor cursor = userAdapter.searchUser(getUsername());
                                    if (cursor != null && cursor.getCount() > 0) {
                                        userData.put("fname", cursor.getString(cursor.getColumnIndex("fname")));
                                        userData.put("lname", cursor.getString(cursor.getColumnIndex("lname")));
                                        userData.put("email", cursor.getString(cursor.getColumnIndex("mail")));
                                        userData.put("uid", cursor.getLong(cursor.getColumnIndex("uid")));
                                        userData.put("type_of", cursor.getInt(cursor.getColumnIndex("type_of")));
                                        userData.put("is_saved", cursor.getInt(cursor.getColumnIndex("is_saved")) == 1);
                                    } else {
                                        userData.put("fname", "");
                                        userData.put("lname", "");
                                        userData.put("email", "");
                                        userData.put("uid", JSONObject.NULL);
                                        userData.put("type_of", 0);
                                        userData.put("is_saved", false);
                                    }

                                    if(cursor != null) {
                                        cursor.close();
                                    }

                                    current.put("user", userData);
                                    current.put("updated", getCurrentDay());
                                    current.put("deleted", 0);

                                    signatures.put("" + p.first, current);
                                }
                            } else if(f.getAbsolutePath().contains("_client_")) {
                                String path = f.getAbsolutePath();
                                String suffix = path.substring(path.indexOf("_client_"));
                                System.out.println(suffix);
                                // Same parsing as the images branch: "_client_12.png" gives index
                                // 12.
                                int index = Integer.parseInt(suffix.replace("_client_", "").replace(".png", ""));
                                Organizer client = (Organizer) getCurrent().getOrganizerData().get(index);

                                JSONObject current = new JSONObject();
                                Bitmap clientSignature = FileManager.loadImgFromDir(f.getAbsolutePath());

                                if(clientSignature != null) {
                                    current.put("data", FileManager.encodeTobase64(clientSignature));
                                    current.put("inventory", client.getInventoryId());
                                    current.put("type", "client");

                                    // Retrieve user client
                                    JSONObject clientData = new JSONObject();
                                    clientData.put("login", "");
                                    clientData.put("fname", client.getFname());
                                    clientData.put("lname", client.getLname());
                                    clientData.put("email", client.getMail());

                                    Cursor cursor = userAdapter.searchUser(client.getFname(), client.getLname(), client.getMail());

                                    if(cursor != null && cursor.getCount() > 0) {
                                        clientData.put("uid", cursor.getLong(cursor.getColumnIndex("uid")));
                                        clientData.put("type_of", cursor.getInt(cursor.getColumnIndex("type_of")));
                                        clientData.put("is_saved", cursor.getInt(cursor.getColumnIndex("is_saved")) == 1);
                                    } else {
                                        clientData.put("uid", JSONObject.NULL);
                                        clientData.put("type_of", 1);
                                        clientData.put("is_saved", false);
                                    }

                                    if(cursor != null) {
                                        cursor.close();
                                    }

                                    current.put("user", clientData);
                                    current.put("updated", getCurrentDay());
                                    current.put("deleted", 0);

                                    signatures.put("" + getCurrentDay(), current);
                                }
                            }
                        }
                    }
                    // As above, k reaches files.length, so the empty object is chosen only when no
                    // files were listed.
                    if(k == 0) {
                        obj.put("signatures", new JSONObject());
                    } else {
                        obj.put("signatures", signatures);
                    }
                }
                String jImgData = obj.toString();

                try {
                    status = synch.syncImagesUp(jImgData);
                } catch (Exception e) {
                    Log.e("[IMAGES POST REQUEST 1]", "Error on image posting");
                    e.printStackTrace();
                    status = 0;
                }
                Log.d("[IMAGES POST REQUEST 1]", "Done with HTTP images posting");
            }
        }
        // The cursor is closed before the adapters so that no open result set outlives its
        // database.
        if (c != null && !c.isClosed()) {
            c.close();
        }

        userAdapter.close();
        imageAdapter.close();

        // Only HTTP 201 Created counts as success; every other status, including the 0 used for
        // failures, keeps the files and the timestamp as they were.
        if(status == 201) {
            File dir = new File(FileManager.getDirPath(1));
            if(dir.listFiles() != null) {
                // Every file in the signature directory is deleted, matched or not, so no
                // signature is uploaded twice.
                for (File file : dir.listFiles()) {
                    file.delete();
                }
            }
            if(getCurrent() != null) {
                for (Organizer org : getCurrent().getOrganizerData()) {
                    System.out.println(org.getFname());
                    System.out.println(org.getLname());
                    System.out.println(org.getMail());
                    System.out.println(org.getInventoryId());
                }
                // The organizer list is replaced with an empty one so that client indices start
                // over for signatures taken later.
                getCurrent().setOrganizerData(new ArrayList<Organizer>());
            }
            // Recording now moves the base forward: the next call sends only images created after
            // this upload.
            setLastImageSyncTimestamp(getCurrentDay());
        }
        System.gc();
    }
}
