/*
 * Keeps the app's local state in two stores: SharedPreferences, for settings, credentials,
 * signatures, sync timestamps and the stock-reference counter, and a set of database adapters,
 * whose rows it turns into Room, Item, Place, Aspect and Event objects. Each database method opens
 * the adapters it needs, walks the cursors, closes them and then closes the adapters, so no
 * adapter stays open between calls. generateEventFromDB caches its result in eventList, and
 * getEventPos and updateEvent work on that cache. Stock ids combine a month prefix with a counter
 * that findLastMonthRef recomputes from hesitation references on every call. Static helpers
 * convert between "dd/MM/yyyy" strings and millisecond timestamps through one shared formatter.
 */
package org.torvevan.eBSR;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Pair;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Organizer;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Recipient;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.sql.AspectDBAdapter;
import org.torvevan.eBSR.sql.EventDBAdapter;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.ItemDBAdapter;
import org.torvevan.eBSR.sql.OrganizerDBAdapter;
import org.torvevan.eBSR.sql.PlaceDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.RoomItemsDBAdapter;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Preference key under which generateStockId stores the "MM-yy" month of the last generated
     * id.
     */
    public static final String date = "currentDateKey";
    /**
     * Shared by every static date helper. isDateFormatGood switches it to strict parsing, so
     * fromDateToTimestamp parses strictly from then on as well.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Picks the range that new references start from in findLastMonthRef when the current month
     * has no reference yet.
     */
    private static int tabId;
    private SharedPreferences sharedpreferences;
    private RoomDBAdapter roomAdapter;
    private EventDBAdapter eventAdapter;
    /**
     * Name-to-recipient pairs searched in order by getRecipByName.
     */
    private ArrayList<Pair<String, Recipient>> recipientList;
    private ItemDBAdapter itemAdapter;
    private PlaceDBAdapter placeAdapter;
    private AspectDBAdapter aspectAdapter;
    /**
     * Cache filled by generateEventFromDB. getEventPos and updateEvent read it and need that call
     * to have happened first.
     */
    private ArrayList<Event> eventList;
    private OrganizerDBAdapter organizerAdapter;
    private RoomItemsDBAdapter roomItemAdapter;
    private HesitationDBAdapter hesitationAdapter;

    /**
     * Fill provided room with related items
     *
     * @param test Room provided
     */
    public void fillRoomWithItems(Room test) {
        // Both adapters are opened together because each link row from roomItemAdapter is resolved
        // to a full Item through itemAdapter.
        itemAdapter.open();
        roomItemAdapter.open();
        Cursor roomItemsCursor = roomItemAdapter.getItemByRoomId(test.getDbId());
        // A null or empty link cursor skips the loop, and the room is still sorted and the
        // adapters are still closed below.
        if (roomItemsCursor != null && roomItemsCursor.getCount() > 0) {
            roomItemsCursor.moveToFirst();
            while (roomItemsCursor.isAfterLast() == false) {
                long item_db_id = roomItemsCursor.getLong(roomItemsCursor.getColumnIndex("item_id"));
                Cursor itemCursor = itemAdapter.getItemByDbId(item_db_id);
                if (itemCursor != null && itemCursor.getCount() > 0) {
                    long db_id = itemCursor.getLong(itemCursor.getColumnIndex("id"));
                    Item tmpitem = itemAdapter.getItemObjectByDbId(db_id);
                    test.getItemList().add(tmpitem);
                }
                // Each per-item cursor is closed inside the loop, so only one item cursor is open
                // at a time.
                if (itemCursor != null && itemCursor.isClosed() == false) {
                    itemCursor.close();
                }
                roomItemsCursor.moveToNext();
            }
        }
        if (roomItemsCursor != null && roomItemsCursor.isClosed() == false) {
            roomItemsCursor.close();
        }
        // Orders the room's item list by the natural ordering of each item's getType() value.
        Collections.sort(test.getItemList(), new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return o1.getType().compareTo(o2.getType());
            }
        });
        roomItemAdapter.close();
        itemAdapter.close();
    }

    /**
     * Generate creation date of stock, according to date
     *
     * @return Creation date
     */
    public String generateStockCreationDate() {
        // Formats the current month and two-digit year, such as month 3 of a year ending in 24
        // giving "03.24". generateStockId uses "MM-yy" for the same parts.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM.yy");
        return sdf.format(cal.getTime());
    }

    /**
     * Set language
     *
     * @param string Language string
     */
    public void setLocale(String string) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("locale", string);
        // commit() writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    /**
     * Set last sync datetime for image synchro
     *
     * @param time Datetime to save
     */
    public void setLastImageSyncTimestamp(long time) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong("lastImageSynchroKey", time);
        editor.commit();
    }

    /**
     * Set last sync datetime for application synchro
     *
     * @param time Datetime to save
     */
    public void setLastSyncDownTimestamp(long time) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong("lastSynchroDownKey", time);
        editor.commit();
    }

    /**
     * Set last sync datetime for application synchro
     *
     * @param time Datetime to save
     */
    public void setLastSyncUpTimestamp(long time) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong("lastSynchroUpKey", time);
        editor.commit();
    }

    /**
     * Get user signature
     *
     * @return Signature pair containing a timestamp and a filename
     */
    public Pair<Long, String> getUserSignature() {
        String username = "";
        long timestamp = 0;
        // Both keys must exist. If only one was written, the method returns the empty pair (0,
        // "").
        if (sharedpreferences.contains("userTimestamp") && sharedpreferences.contains("userSignature")) {
            username = sharedpreferences.getString("userSignature", "");
            timestamp = sharedpreferences.getLong("userTimestamp", 0);
        }
        return new Pair<Long, String>(timestamp, username);
    }

    /**
     * Set user signature
     *
     * @param imagePath FilePath of signature
     */
    public void setUserSignature(String imagePath) {
        // The stored timestamp comes from getCurrentDay(), not from the moment the image was
        // saved.
        long timestamp = getCurrentDay();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong("userTimestamp", timestamp);
        editor.putString("userSignature", imagePath);
        editor.commit();
    }

    /**
     * Get current client signature
     *
     * @return Signature pair containing a timestamp and a filename
     */
    public Pair<Long, String> getClientSignature() {
        String clientname = "";
        long timestamp = 0;
        // Same rule as the user signature: both keys must exist, or (0, "") is returned.
        if (sharedpreferences.contains("clientTimestamp") && sharedpreferences.contains("clientSignature")) {
            clientname = sharedpreferences.getString("clientSignature", "");
            timestamp = sharedpreferences.getLong("clientTimestamp", 0);
        }
        return new Pair<Long, String>(timestamp, clientname);
    }

    /**
     * Set client signature
     *
     * @param imagePath FilePath of signature
     */
    public void setClientSignature(String imagePath) {
        long timestamp = getCurrentDay();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong("clientTimestamp", timestamp);
        editor.putString("clientSignature", imagePath);
        editor.commit();
    }

    /**
     * Get locale preference
     *
     * @return Locale string
     */
    public String getLocale() {
        // Returns "" when no locale was ever saved. The "fr" default is never used because the key
        // exists whenever getString is reached.
        if (sharedpreferences.contains("locale")) {
            return sharedpreferences.getString("locale", "fr");
        }
        return "";
    }

    /**
     * Get last sync timestamp of image synch.
     *
     * @return This timestamp
     */
    public long getLastImageSyncTimestamp() {
        // The contains check means a missing key gives 0, which callers can read as never synced.
        if (sharedpreferences.contains("lastImageSynchroKey")) {
            return sharedpreferences.getLong("lastImageSynchroKey", 0);
        }
        return 0;
    }

    /**
     * Get last successful connection timestamp
     *
     * @return Last successful connection timestamp
     */
    public long getLastConnTimestamp() {
        if (sharedpreferences.contains("lastConnKey")) {
            return sharedpreferences.getLong("lastConnKey", 0);
        }
        return 0;
    }

    /**
     * Get last sync timestamp of data synch.
     *
     * @return This timestamp
     */
    public long getLastSyncDownTimestamp() {
        if (sharedpreferences.contains("lastSynchroDownKey")) {
            return sharedpreferences.getLong("lastSynchroDownKey", 0);
        }
        return 0;
    }

    /**
     * Get last sync timestamp of data synch.
     *
     * @return This timestamp
     */
    public long getLastSyncUpTimestamp() {
        if (sharedpreferences.contains("lastSynchroUpKey")) {
            return sharedpreferences.getLong("lastSynchroUpKey", 0);
        }
        return 0;
    }

    /**
     * Set connection data
     *
     * @param conString Connection String
     */
    public void setConnectionData(String conString) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Expects "login:password". Input without a colon writes and commits nothing. With
        // "user:pass:x" only "user" and "pass" are stored.
        if (conString.length() > 0) {
            if (conString.contains(":")) {
                editor.putString("userLoginKey", conString.split(":")[0]);
                editor.putString("userPasswordKey", conString.split(":")[1]);
                editor.commit();
            }
        }
    }

    /**
     * Get SavedPassword
     *
     * @return password
     */
    public String getPassword() {
        String pass = "";
        if (sharedpreferences.contains("userPasswordKey")) {
            pass = sharedpreferences.getString("userPasswordKey", "");
        }
        return pass;
    }

    /**
     * Get saved login username
     */
    public String getUsername() {
        String pass = "";
        if (sharedpreferences.contains("userLoginKey")) {
            pass = sharedpreferences.getString("userLoginKey", "");
        }
        return pass;
    }

    /**
     * Check if 2 given dates are logical. Date2 should be after date1.
     *
     * @param string1 String date1
     * @param string2 String date2
     * @return Boolean valid or not
     */
    public static boolean areDatesLogical(String string1, String string2) {
        long time1 = fromDateToTimestamp(string1);
        long time2 = fromDateToTimestamp(string2);
        boolean res = true;
        // The allowed gap is one second. Two dates on the same day give equal timestamps and
        // return true. The result is false only when the first is at least 1000 ms later than the
        // second. A parse failure gives -1 for that side.
        if (time1 >= time2 + 1000) {
            res = false;
        }
        return res;
    }

    /**
     * Generate stock id
     *
     * @return Unique id
     */
    public String generateStockId() {
        String res = "";
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-yy");
        // The month prefix comes from this "MM-yy" string. When it differs from the stored month,
        // the new month is saved and used. Otherwise the stored value is reused. The result is the
        // same "MMyy" prefix either way.
        String curdate = sdf.format(cal.getTime());
        Calendar c = Calendar.getInstance();
        c.setTime(c.getTime());
        c.get(Calendar.MONTH);
        if (sharedpreferences.contains(date)) {
            if (!curdate.equals(sharedpreferences.getString(date, ""))) {
                res = curdate.replace("-", "");
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(date, curdate);
                editor.commit();
            } else {
                res += sharedpreferences.getString(date, "").replace("-", "");
            }
        } else {
            res = curdate.replace("-", "");
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(date, curdate);
            editor.commit();
        }

        // Overwrites currentIdKey with the next free reference from the database before it is
        // read. The counter read below is therefore always the freshly computed value, not the
        // id+1 written by an earlier call.
        resetStockId();

        res += "-";
        int id = 0;
        if (sharedpreferences.contains("currentIdKey")) {
            // The fallback 1 is not reached in practice, because resetStockId has just written the
            // key.
            id = sharedpreferences.getInt("currentIdKey", 1);
        }
        String result;
        String strid = Integer.toString(id);
        // Pads to at least three digits: 7 becomes "007", 42 becomes "042", and 1501 stays "1501".
        // The full id looks like "MMyy-007".
        if (strid.length() == 1) {
            result = "00" + Integer.toString(id);
        } else if (strid.length() == 2) {
            result = "0" + Integer.toString(id);
        } else {
            result = Integer.toString(id);
        }
        res += result;
        SharedPreferences.Editor editor;
        editor = sharedpreferences.edit();
        // Stores the next number, but the next generateStockId call replaces it through
        // resetStockId anyway.
        editor.putInt("currentIdKey", id + 1);
        editor.commit();
        return res;
    }

    /**
     * Store the next free reference of the current month as current stock id.
     */
    public void resetStockId() {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("currentIdKey", findLastMonthRef());
        editor.commit();
    }

    /**
     * Find the next reference number of the current month, starting from a
     * per-tab base when no reference exists yet.
     *
     * @return Intval reference
     */
    public int findLastMonthRef() {
        // Uses the "dd/MM/yyyy" form of the current day to build the prefix.
        String currentDate = DataManager.fromTimestampToDate(DataManager.getCurrentDay());
        int res = 1;
        // Builds "MM" plus the last two year digits, then a dash, giving "MMyy-". This is the same
        // prefix generateStockId writes, so the query finds references of the current month.
        String yearMonth = currentDate.split("/")[1] + currentDate.split("/")[2].charAt(2) + currentDate.split("/")[2].charAt(3);
        yearMonth += "-";
        hesitationAdapter.open();
        // Filtered by tabId, so each tab counts within its own references.
        Cursor hesitationCursor = hesitationAdapter.getHesitationLikeRef(yearMonth, tabId);
        if (hesitationCursor != null && hesitationCursor.getCount() > 0) {
            // Takes the last row the adapter returns and adds one to the number after the dash. A
            // reference ending in "-041" gives 42. A reference without a dash, or with a
            // non-numeric part, throws here.
            hesitationCursor.moveToLast();
            String ref = hesitationCursor.getString(hesitationCursor.getColumnIndex("reference"));
            res = Integer.valueOf(ref.split("-")[1]) + 1;
        } else {
            // First reference of the month when none exists. tabId 3 gives 1 + 4500 = 4501, tabId
            // 2 gives 1500 + 1 = 1501, and tabId 1 gives 1.
            if (tabId > 2) {
                res += tabId * 1500;
            } else {
                res = (tabId - 1) * 1500 + 1;
            }
        }
        if (hesitationCursor != null && hesitationCursor.isClosed() == false) {
            hesitationCursor.close();
        }
        hesitationAdapter.close();
        return res;
    }

    /**
     * Get recipient by name
     *
     * @param string Recipient name
     * @return Recipient found or null
     */
    public Recipient getRecipByName(String string) {
        // Linear search returning the first pair whose name equals the argument exactly, so with
        // duplicate names the earliest wins.
        for (int cur = 0; cur < recipientList.size(); cur++) {
            if (recipientList.get(cur).first.equals(string)) {
                return recipientList.get(cur).second;
            }
        }
        return null;
    }

    /**
     * Transform timestamp to date.
     *
     * @param value Value given
     * @return Date obtained
     */
    public static String fromTimestampToDate(long value) {
        // "xx" is returned if formatting throws. Otherwise the value is read as milliseconds and
        // formatted as "dd/MM/yyyy".
        String res = "xx";
        try {
            Date d = new Date(value);
            res = dateFormatter.format(d);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Generate room arraylist from database.
     *
     * @return Generated room list
     */
    public ArrayList<Room> generateRoomFromDB() {
        ArrayList<Room> res = new ArrayList<Room>();
        roomAdapter.open();
        Cursor c = roomAdapter.getAllRooms();
        // moveToNext starts from before the first row, so an empty cursor adds nothing.
        while (c.moveToNext()) {
            Room tmp = new Room();
            if (c != null) {
                String name = "JSON error";
                try {
                    // The name column holds a JSON object keyed by locale. The locale comes from
                    // the global manager. A missing key gives "error getting name", and a
                    // malformed JSON value leaves "JSON error".
                    name = new JSONObject(c.getString(c.getColumnIndex("name"))).optString(MainActivity.getManager().getLocale(), "error getting name");
                } catch (JSONException e) {
                }
                tmp.setDbId(c.getLong(c.getColumnIndex("id")));
                tmp.setUid(c.getLong(c.getColumnIndex("uid")));
                tmp.setName(name);
                tmp.setMapSrc(c.getString(c.getColumnIndex("map")));
                tmp.setFloor(c.getInt(c.getColumnIndex("floor")));
                // Status is matched by substring in the order free, open, occupied. A status
                // containing none of them leaves the room's flags as the Room constructor set
                // them.
                if (c.getString(c.getColumnIndex("status")).contains("free")) {
                    tmp.setFree(true);
                    tmp.setOccupied(false);
                    tmp.setOpen(false);
                } else if (c.getString(c.getColumnIndex("status")).contains("open")) {
                    tmp.setFree(false);
                    tmp.setOccupied(false);
                    tmp.setOpen(true);
                } else if (c.getString(c.getColumnIndex("status")).contains("occupied")) {
                    tmp.setFree(false);
                    tmp.setOccupied(true);
                    tmp.setOpen(false);
                }
                // The pair is (height, width), in that order.
                Pair<Float, Float> size = new Pair<Float, Float>(c.getFloat(c.getColumnIndex("height")), c.getFloat(c.getColumnIndex("width")));
                tmp.setImgSize(size);
                res.add(tmp);
            }
        }
        if (c != null) {
            c.close();
        }
        roomAdapter.close();
        return res;
    }

    /**
     * Generate item arraylist from database.
     *
     * @return Generated item list
     */
    public ArrayList<Item> generateItemFromDB() {
        ArrayList<Item> res = new ArrayList<Item>();
        itemAdapter.open();
        Cursor c = itemAdapter.getAllItems();
        while (c.moveToNext()) {
            Item tmp = new Item();
            if (c != null) {
                String type = "JSON error";
                try {
                    // The type is localized the same way as room names, from a per-locale JSON
                    // object.
                    type = new JSONObject(c.getString(c.getColumnIndex("type"))).optString(MainActivity.getManager().getLocale(), "error getting name");
                } catch (JSONException e) {
                }
                tmp.setDbId(c.getLong(c.getColumnIndex("id")));
                tmp.setUid(c.getLong(c.getColumnIndex("uid")));
                tmp.setType(type);
                res.add(tmp);
            }
        }
        // Unlike the room method, this one does not close the item cursor.
        itemAdapter.close();
        return res;
    }

    /**
     * Generate place arraylist from database.
     *
     * @return Generated place list
     */
    public ArrayList<Place> generatePlaceFromDB() {
        ArrayList<Place> res = new ArrayList<Place>();
        placeAdapter.open();
        Cursor c = placeAdapter.getAllPlaces();
        while (c.moveToNext()) {
            Place tmp = new Place();
            if (c != null) {
                String name = "JSON error";
                try {
                    // Same JSON-per-locale naming as rooms and items.
                    name = new JSONObject(c.getString(c.getColumnIndex("name"))).optString(MainActivity.getManager().getLocale(), "error getting name");
                } catch (JSONException e) {
                }
                tmp.setDbId(c.getLong(c.getColumnIndex("id")));
                tmp.setUid(c.getLong(c.getColumnIndex("uid")));
                tmp.setName(name);
                res.add(tmp);
            }
        }
        placeAdapter.close();
        return res;
    }

    /**
     * Generate aspect arraylist from database.
     *
     * @return Generated aspect list
     */
    public ArrayList<Aspect> generateAspectFromDB() {
        ArrayList<Aspect> res = new ArrayList<Aspect>();
        aspectAdapter.open();
        Cursor c = aspectAdapter.getAllAspects();
        while (c.moveToNext()) {
            Aspect tmp = new Aspect();
            if (c != null) {
                String type = "JSON error";
                try {
                    // The aspect's type is read from the "name" column, localized the same way.
                    type = new JSONObject(c.getString(c.getColumnIndex("name"))).optString(MainActivity.getManager().getLocale(), "error getting name");
                } catch (JSONException e) {
                }
                tmp.setDbId(c.getLong(c.getColumnIndex("id")));
                tmp.setUid(c.getLong(c.getColumnIndex("uid")));
                tmp.setType(type);
                res.add(tmp);
            }
        }
        aspectAdapter.close();
        return res;
    }

    /**
     * Generate event list from database.
     *
     * @return ArrayList<Event> Obtained event list
     */
    public ArrayList<Event> generateEventFromDB() {
        ArrayList<Event> res = new ArrayList<Event>();
        eventAdapter.open();
        // The organizer adapter stays open for the whole loop because each event row looks up its
        // organizer by organizer_id.
        organizerAdapter.open();
        Cursor c = eventAdapter.getAllEvents();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                // An event whose organizer row is missing still gets added, with an empty
                // Organizer.
                Organizer curOrga = new Organizer();
                long orgId = c.getLong(c.getColumnIndex("organizer_id"));
                Cursor orgaCursor = organizerAdapter.getOrganizerByDbId(orgId);
                if (orgaCursor != null && orgaCursor.getCount() > 0) {
                    curOrga = new Organizer();
                    curOrga.setDbId(orgaCursor.getLong(orgaCursor.getColumnIndex("id")));
                    curOrga.setUid(orgaCursor.getLong(orgaCursor.getColumnIndex("uid")));
                    curOrga.setName(orgaCursor.getString(orgaCursor.getColumnIndex("name")));
                }
                if (orgaCursor != null) {
                    orgaCursor.close();
                }
                // start_time and end_time go through the same day-only formatter as the dates, so
                // they keep no hour. The trailing arguments are empty placeholders for id, room
                // and recipient data.
                res.add(new Event(c.getLong(c.getColumnIndex("id")), c.getLong(c.getColumnIndex("uid")), c.getString(c.getColumnIndex("title")),
                        c.getString(c.getColumnIndex("description")), c.getInt(c.getColumnIndex("guests")),
                        DataManager.fromTimestampToDate(c.getLong(c.getColumnIndex("start_date"))), DataManager.fromTimestampToDate(c.getLong(c.getColumnIndex("end_date"))),
                        DataManager.fromTimestampToDate(c.getLong(c.getColumnIndex("start_time"))), DataManager.fromTimestampToDate(c.getLong(c.getColumnIndex("end_time"))),
                        curOrga, 0L, new ArrayList<Room>(), new ArrayList<Recipient>(), new Room(), new Recipient()));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        organizerAdapter.close();
        eventAdapter.close();
        // Replaces the cache that getEventPos and updateEvent search.
        eventList = res;
        return res;
    }

    /**
     * Transform date to timestamp.
     *
     * @param string Date to transform
     * @return Timestamp obtained.
     */
    public static long fromDateToTimestamp(String string) {
        long res = -1;
        try {
            String date = formatDate(string);
            Date d = dateFormatter.parse(date);
            // parse returns milliseconds. When that value has exactly ten digits it is multiplied
            // by 1000, otherwise it is returned as is. Any failure, including null input, returns
            // -1.
            if (String.valueOf(d.getTime()).length() == 10) {
                res = d.getTime() * 1000;
            } else {
                res = d.getTime();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Get event in list position
     *
     * @param event Event wanted
     * @return event position, -1 if not found
     */
    public int getEventPos(Event event) {
        // Matches with Event.equals and returns the first index found.
        for (int cur = 0; cur < eventList.size(); cur++) {
            if (eventList.get(cur).equals(event)) {
                return cur;
            }
        }
        return -1;
    }

    /**
     * Check if room is already in list contained
     *
     * @param list Containing list
     * @param room Room to check
     * @return Booleaan res
     */
    public static boolean isRoomInList(ArrayList<Room> list, Room room) {
        boolean res = false;
        for (int cur = 0; cur < list.size(); cur++) {
            // A room counts as present when it is equal or has the same name, so two distinct
            // rooms with one name are treated as duplicates.
            if (list.get(cur).equals(room) || list.get(cur).getName().contentEquals(room.getName())) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Update Event
     *
     * @param curEvent Current Event
     */
    public void updateEvent(Event curEvent) {
        for (int curE = 0; curE < eventList.size(); curE++) {
            // Replaces the first cached event with the same database id. If none matches, the
            // cache is left unchanged and the event is not added.
            if (eventList.get(curE).getDbId() == curEvent.getDbId()) {
                eventList.set(curE, curEvent);
                break;
            }
        }
    }

    /**
     * Get title of every event in one month.
     *
     * @param month Given month
     * @param year  Given year
     * @return ArrayList<String> Monthly event list
     */
    public ArrayList<String> getMonthEventlist(int year, int month) {
        ArrayList<String> res = new ArrayList<String>();
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Calendar months are zero-based, and month + 1 = 12 rolls into January of the next year.
        // Both bounds keep the current time of day, so they are exactly one month apart.
        cal.set(year, month, 1);
        long timestamp1 = cal.getTimeInMillis();
        cal.set(year, month + 1, 1);
        long timestamp2 = cal.getTimeInMillis();

        eventAdapter.open();
        Cursor evCursor = eventAdapter.getEventListInMonth(timestamp1, timestamp2);
        if (evCursor != null && evCursor.getCount() > 0) {
            evCursor.moveToFirst();
            while (evCursor.isAfterLast() == false) {
                res.add(evCursor.getString(evCursor.getColumnIndex("title")));
                evCursor.moveToNext();
            }
        }
        if (evCursor != null && evCursor.isClosed() == false) {
            evCursor.close();
        }
        eventAdapter.close();
        return res;
    }

    /**
     * Get event for this given day.
     *
     * @param day Given day
     * @return ArrayList<Event>
     */
    public ArrayList<Event> getEventlistAtDate(String day) {
        ArrayList<Event> res = new ArrayList<Event>();
        // Reads the event list of the global manager rather than this instance's fields, and
        // filters it with isEventAtDate.
        for (int cur = 0; cur < MainActivity.getManager().getEventList().size(); cur++) {
            if (isEventAtDate((Event) MainActivity.getManager().getEventList().get(cur), day)) {
                res.add((Event) MainActivity.getManager().getEventList().get(cur));
            }
        }
        return res;
    }

    /**
     * Get event cursor for this given day.
     *
     * @param day timestamp
     * @return Event Cursor obtained
     */
    public Cursor getEventsAtDate(long day) {
        eventAdapter.open();
        Cursor evCursor = eventAdapter.getEventsAtDate(day);
        // The adapter is closed before returning, and the caller owns the returned cursor and must
        // close it.
        eventAdapter.close();

        return evCursor;
    }


    /**
     * Format a well formed Date. Use in preparation of transform into Timestamp.
     *
     * @param s Date given.
     * @return String Date formated.
     */
    public static String formatDate(String s) {

        String fdate = s;
        // Pads a one-digit day and then a one-digit month with a leading zero, so "5/3/yyyy"
        // becomes "05/03/yyyy" and the shared pattern can parse it. An empty string is returned
        // unchanged.
        if (!s.isEmpty()) {
            String[] tmptab = s.split("/");
            if (tmptab != null) {
                if (tmptab[0].length() == 1) {
                    fdate = new StringBuilder(s).insert(0, "0").toString();
                }
                if (tmptab.length > 1) {
                    if (tmptab[1].length() == 1) {
                        // The month's position is found after the day is padded, so the zero goes
                        // right after the first slash.
                        fdate = new StringBuilder(fdate).insert(fdate.indexOf("/") + 1, "0").toString();
                    }
                }
            }
        }
        return fdate;
    }

    /**
     * Check if date is well formatted.
     *
     * @param date String Date
     * @return Boolean True if formatted.
     */
    public static boolean isDateFormatGood(String date) {
        if (date == null) {
            return false;
        }

        // Requires exactly as many characters as "dd/MM/yyyy", which is 10. Unpadded input such as
        // "5/3/yyyy" fails here before parsing.
        if (date.trim().length() != dateFormatter.toPattern().length()) {
            return false;
        }

        // Strict parsing rejects values such as day 32 or month 13 instead of rolling them over.
        // The setting stays on the shared formatter.
        dateFormatter.setLenient(false);

        try {
            dateFormatter.parse(date.trim());
        } catch (ParseException pe) {
            return false;
        }

        return true;
    }

    /**
     * Get the current day and time as a formatted string.
     *
     * @return Formatted current day
     */
    public static String getStringCurrentDay() {
        // Uses the default locale for day and month names. kk gives hours 1 to 24, so midnight
        // shows as 24.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy \u00e0 kk:mm");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

}
