/*
 * Holds the app-wide state that activities and sync code share: one slot per database adapter,
 * cached lists of events, recipients, items, aspects and places, the signed-in user's data and id,
 * map zoom and pan, references to two activities, version info and preferences. Nearly every
 * member is a plain getter and setter pair that stores and returns the same reference. A slot
 * therefore stays null, or at its default, until some caller has set it, so adapters must be set
 * before anything reads them. Screen size and tab id are static and so shared by all instances.
 * The only computed members read the Wi-Fi hardware address and scale a coordinate, and the
 * remaining static methods return fixed server addresses.
 */
package org.torvevan.eBSR;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Recipient;
import org.torvevan.eBSR.sql.AspectDBAdapter;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.CommentDBAdapter;
import org.torvevan.eBSR.sql.CustomValuesDBAdapter;
import org.torvevan.eBSR.sql.DefaultLibrariesDBAdapter;
import org.torvevan.eBSR.sql.EventDBAdapter;
import org.torvevan.eBSR.sql.ExtraFieldsDBAdapter;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.sql.ItemDBAdapter;
import org.torvevan.eBSR.sql.ItemPlacesDBAdapter;
import org.torvevan.eBSR.sql.OrganizerDBAdapter;
import org.torvevan.eBSR.sql.PatternDBAdapter;
import org.torvevan.eBSR.sql.PatternRoomsDBAdapter;
import org.torvevan.eBSR.sql.PlaceAspectsDBAdapter;
import org.torvevan.eBSR.sql.PlaceDBAdapter;
import org.torvevan.eBSR.sql.PositionDBAdapter;
import org.torvevan.eBSR.sql.RecipientDBAdapter;
import org.torvevan.eBSR.sql.ResolutionDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.RoomItemsDBAdapter;
import org.torvevan.eBSR.sql.TypeOfDBAdapter;
import org.torvevan.eBSR.sql.UserDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;

/**
 * There is no constructor logic; everything beyond the field defaults comes from setters called
 * elsewhere.
 */
public class DataManager {

    /**
     * Static, so every DataManager instance sees the same tab id and screen size; the
     * instance-style getTabId and setTabId below also read and write this shared value, not a
     * per-object one.
     */
    private static int tabId,screenWidth,screenHeight;
    /**
     * The five cached lists start as null and are only replaced whole by their setters; the
     * getters return the stored list itself, so a caller that adds or removes entries changes what
     * every other caller sees.
     */
    private ArrayList<Event> eventList;
    /**
     * Each entry pairs a String key with a Recipient; this class never reads either part.
     */
    private ArrayList<Pair<String, Recipient>> recipientList;
    private ArrayList<Item> itemList;
    private ArrayList<Aspect> aspectList;
    private ArrayList<Place> placeList;
    /**
     * Every adapter slot stays null until its setter runs, and nothing here opens, closes or
     * checks the adapters it holds.
     */
    private OrganizerDBAdapter organizerAdapter;
    private EventDBAdapter eventAdapter;
    private RoomDBAdapter roomAdapter;
    private ItemDBAdapter itemAdapter;
    private RoomItemsDBAdapter roomItemAdapter;
    private PlaceDBAdapter placeAdapter;
    private AspectDBAdapter aspectAdapter;
    private ItemPlacesDBAdapter itemPlaceAdapter;
    private PlaceAspectsDBAdapter placeAspectAdapter;
    private HesitationDBAdapter hesitationAdapter;
    private InventoryDBAdapter inventoryAdapter;

    private WarningDBAdapter warningAdapter;
    private AssessmentDBAdapter assessmentAdapter;
    private PositionDBAdapter positionAdapter;
    private PatternDBAdapter patternAdapter;
    private PatternRoomsDBAdapter patternRoomAdapter;
    private ResolutionDBAdapter resolutionAdapter;
    private RecipientDBAdapter recipientAdapter;
    private ImageDBAdapter imageAdapter;
    private HesitationImagesDBAdapter hesitationImageAdapter;
    private CommentDBAdapter commentAdapter;
    private UserDBAdapter userAdapter;
    private DefaultLibrariesDBAdapter defaultLibrariesAdapter;
    private ExtraFieldsDBAdapter extraFieldsDBAdapter;
    private CustomValuesDBAdapter customValuesDBAdapter;
    private TypeOfDBAdapter         typeOfAdapter;
    /**
     * Three slots, all null until filled; setUserData swaps in whatever array it receives, with no
     * check on its length.
     */
    private String[] userData = new String[3];
    /**
     * Stays 0 until setUserId is called, so code that reads it earlier gets 0 rather than a real
     * id.
     */
    private long userId = 0;
    private SyncManager syncManager;
    /**
     * 1 means no scaling and the pan starts at the origin; getCurrentPan returns this same PointF,
     * so changing its x or y in place alters the stored pan without calling the setter.
     */
    private float currentZoom = 1f;
    private PointF currentPan = new PointF(0f, 0f);
    /**
     * Null until setSharedpreferences is called.
     */
    private SharedPreferences sharedpreferences;

    public MainActivity getAct() { return mAct; }
    public void setAct(MainActivity mainActivity) { this.mAct = mainActivity; }

    /**
     * Both activity references, this one and iAct, are null until their setters run, and each
     * keeps its activity object for as long as this instance is held.
     */
    private MainActivity mAct;
    public ArrayList<Event> getEventList() {
        return eventList;
    }
    public void setEventList(ArrayList<Event> eventList) {
        this.eventList = eventList;
    }
    public ArrayList<Pair<String, Recipient>> getRecipientList() {
        return recipientList;
    }
    public void setRecipientList(ArrayList<Pair<String, Recipient>> recipientList) {
        this.recipientList = recipientList;
    }

    public OrganizerDBAdapter getOrganizerAdapter() {
        return organizerAdapter;
    }

    public void setOrganizerAdapter(OrganizerDBAdapter organizerAdapter) {
        this.organizerAdapter = organizerAdapter;
    }

    public RoomDBAdapter getRoomAdapter() {
        return roomAdapter;
    }

    public void setRoomAdapter(RoomDBAdapter roomAdapter) {
        this.roomAdapter = roomAdapter;
    }

    public ArrayList<Item> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<Item> itemList) {
        this.itemList = itemList;
    }

    public ArrayList<Aspect> getAspectList() {
        return aspectList;
    }

    public void setAspectList(ArrayList<Aspect> aspectList) {
        this.aspectList = aspectList;
    }

    public ArrayList<Place> getPlaceList() {
        return placeList;
    }

    public void setPlaceList(ArrayList<Place> placeList) {
        this.placeList = placeList;
    }

    public EventDBAdapter getEventAdapter() {
        return eventAdapter;
    }

    public void setEventAdapter(EventDBAdapter eventAdapter) {
        this.eventAdapter = eventAdapter;
    }

    public SharedPreferences getSharedpreferences() {
        return sharedpreferences;
    }

    public void setSharedpreferences(SharedPreferences sharedpreferences) {
        this.sharedpreferences = sharedpreferences;
    }

    public ItemDBAdapter getItemAdapter() {
        return itemAdapter;
    }

    public void setItemAdapter(ItemDBAdapter itemAdapter) {
        this.itemAdapter = itemAdapter;
    }

    public RoomItemsDBAdapter getRoomItemAdapter() {
        return roomItemAdapter;
    }

    public void setRoomItemAdapter(RoomItemsDBAdapter roomItemAdapter) {
        this.roomItemAdapter = roomItemAdapter;
    }

    public PlaceDBAdapter getPlaceAdapter() {
        return placeAdapter;
    }

    public void setPlaceAdapter(PlaceDBAdapter placeAdapter) {
        this.placeAdapter = placeAdapter;
    }

    public AspectDBAdapter getAspectAdapter() {
        return aspectAdapter;
    }

    public void setAspectAdapter(AspectDBAdapter aspectAdapter) {
        this.aspectAdapter = aspectAdapter;
    }

    public ItemPlacesDBAdapter getItemPlaceAdapter() {
        return itemPlaceAdapter;
    }

    public void setItemPlaceAdapter(ItemPlacesDBAdapter itemPlaceAdapter) {
        this.itemPlaceAdapter = itemPlaceAdapter;
    }

    public PlaceAspectsDBAdapter getPlaceAspectAdapter() {
        return placeAspectAdapter;
    }

    public void setPlaceAspectAdapter(PlaceAspectsDBAdapter placeAspectAdapter) {
        this.placeAspectAdapter = placeAspectAdapter;
    }

    public HesitationDBAdapter getHesitationAdapter() {
        return hesitationAdapter;
    }

    public void setHesitationAdapter(HesitationDBAdapter hesitationAdapter) {
        this.hesitationAdapter = hesitationAdapter;
    }

    public InventoryDBAdapter getInventoryAdapter() {
        return inventoryAdapter;
    }

    public void setInventoryAdapter(InventoryDBAdapter inventoryAdapter) {
        this.inventoryAdapter = inventoryAdapter;
    }

    public WarningDBAdapter getWarningAdapter() {
        return warningAdapter;
    }

    public void setWarningAdapter(WarningDBAdapter warningAdapter) {
        this.warningAdapter = warningAdapter;
    }

    public AssessmentDBAdapter getAssessmentAdapter() {
        return assessmentAdapter;
    }

    public void setAssessmentAdapter(AssessmentDBAdapter assessmentAdapter) {
        this.assessmentAdapter = assessmentAdapter;
    }

    public PositionDBAdapter getPositionAdapter() {
        return positionAdapter;
    }

    public void setPositionAdapter(PositionDBAdapter positionAdapter) {
        this.positionAdapter = positionAdapter;
    }

    public PatternDBAdapter getPatternAdapter() {
        return patternAdapter;
    }

    public void setPatternAdapter(PatternDBAdapter patternAdapter) {
        this.patternAdapter = patternAdapter;
    }

    public PatternRoomsDBAdapter getPatternRoomAdapter() {
        return patternRoomAdapter;
    }

    public void setPatternRoomAdapter(PatternRoomsDBAdapter patternRoomAdapter) {
        this.patternRoomAdapter = patternRoomAdapter;
    }

    public ResolutionDBAdapter getResolutionAdapter() {
        return resolutionAdapter;
    }

    public void setResolutionAdapter(ResolutionDBAdapter resolutionAdapter) {
        this.resolutionAdapter = resolutionAdapter;
    }

    public RecipientDBAdapter getRecipientAdapter() { return recipientAdapter; }

    public void setRecipientAdapter(RecipientDBAdapter recipientAdapter) { this.recipientAdapter = recipientAdapter; }

    public ImageDBAdapter getImageAdapter() { return imageAdapter; }

    public void setImageAdapter(ImageDBAdapter imageAdapter) { this.imageAdapter = imageAdapter; }

    public HesitationImagesDBAdapter getHesitationImageAdapter() { return hesitationImageAdapter; }

    public void setHesitationImageAdapter(HesitationImagesDBAdapter hesitationImageAdapter) { this.hesitationImageAdapter = hesitationImageAdapter; }

    public void setCommentAdapter(CommentDBAdapter commentAdapter) {
        this.commentAdapter = commentAdapter;
    }

    public CommentDBAdapter getCommentAdapter() {
        return commentAdapter;
    }

    public UserDBAdapter getUserAdapter() {
        return userAdapter;
    }

    public void setUserAdapter(UserDBAdapter userAdapter) {
        this.userAdapter = userAdapter;
    }

    public DefaultLibrariesDBAdapter  getDefaultLibrariesAdapter() {
        return defaultLibrariesAdapter;
    }

    public void setDefaultLibrariesAdapter(DefaultLibrariesDBAdapter defaultLibrariesAdapter) { this.defaultLibrariesAdapter = defaultLibrariesAdapter; }

    public ExtraFieldsDBAdapter  getExtraFieldsAdapter() {
        return extraFieldsDBAdapter;
    }

    public void setExtraFieldsAdapter(ExtraFieldsDBAdapter extraFieldsDBAdapter) { this.extraFieldsDBAdapter = extraFieldsDBAdapter; }

    public CustomValuesDBAdapter getCustomValuesAdapter () {
        return customValuesDBAdapter;
    }

    public void setCustomValuesAdapter(CustomValuesDBAdapter customValuesDBAdapter) { this.customValuesDBAdapter = customValuesDBAdapter; }

    public TypeOfDBAdapter getTypeOfAdapter () {
        return typeOfAdapter;
    }

    public void setTypeOfAdapter(TypeOfDBAdapter typeOfAdapter) { this.typeOfAdapter = typeOfAdapter; }

    public String[] getUserData() {
        return userData;
    }

    public void setUserData(String[] userData) {
        this.userData = userData;
    }

    public long getUserId() { return userId; }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public SyncManager getSyncManager() { return syncManager; }

    public void setSyncManager(SyncManager syncManager) { this.syncManager = syncManager; }

    public float getCurrentZoom() { return currentZoom; }
    /**
     * Any float is accepted here, including zero or negative values; no range is enforced.
     */
    public void setCurrentZoom(float currentZoom) {
        this.currentZoom = currentZoom;
    }
    public PointF getCurrentPan() { return currentPan; }
    public void setCurrentPan(PointF currentPan) {
        this.currentPan = currentPan;
    }

    public InventoryActivity getiAct() { return iAct; }
    public void setiAct(InventoryActivity iAct) { this.iAct = iAct; }
    private InventoryActivity iAct;

    /**
     * Start at 0 and the empty string, and nothing in this class fills them in, so they keep these
     * values until a caller sets them.
     */
    private int versionCode = 0;
    private String versionName = "";

    public int getVersionCode() { return versionCode; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }

    public static int getScreenHeight() { return screenHeight; }

    public static void setScreenHeight(int height) { screenHeight = height; }

    public static int getScreenWidth() { return screenWidth; }

    public static void setScreenWidth(int width) { screenWidth = width; }

    public int getTabId() {
        return tabId;
    }
    /**
     * Writes the static field through the class name, so the new value applies to all instances at
     * once.
     */
    public void setTabId(int tabId) {
        DataManager.tabId = tabId;
    }
    /**
     * Null until setMacAddr runs; after that it holds the default string, an empty string, or an
     * upper-case colon-separated hex string.
     */
    private String macAddr;
    public String getMacAddr() { return macAddr;}

    // Reads the hardware address of the wlan0 interface; keeps a placeholder address when none is found.
    public void setMacAddr() {
        macAddr = "02:00:00:00:00:00";
        // Any exception from listing or reading the interfaces is discarded, leaving whatever
        // value macAddr held at that point.
        try {
            // Only the first interface named wlan0, compared ignoring case, is used; every other
            // interface is skipped, and if none matches the default set above stays.
            ArrayList<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // The empty array is overwritten for the matching interface and is otherwise
                // unused.
                byte[] macBytes = new byte[0];

                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    macBytes = nif.getHardwareAddress();
                    // A null hardware address yields an empty macAddr rather than the default, so
                    // callers can tell an interface without an address apart from no interface at
                    // all.
                    if (macBytes == null) {
                        macAddr = "";
                        Log.e("MACADDR", "addr: "+ macAddr);
                        return;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Masking with 0xFF turns a negative byte into 0 to 255 before formatting;
                        // for example bytes 0x0A and -1 give "0a:ff:", which the trim below turns
                        // into "0a:ff" and toUpperCase into "0A:FF".
                        res1.append(String.format("%02x", b & 0xFF) + ":");
                    }

                    // Guard so an empty address array leaves an empty string instead of failing on
                    // deleteCharAt(-1).
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    macAddr = res1.toString().toUpperCase();
                    Log.e("MACADDR", "addr: "+ macAddr);
                    return;
                }
            }
        } catch (Exception ex) {
        }


    }

    /**
     * Scales by mod over cmod and then shifts by offset: coordPart 50, mod 2, cmod 4, offset 10
     * gives 50 times 2 = 100, 100 / 4 = 25, 25 + 10 = 35. Multiplication happens before division,
     * and because the math is float, a cmod of 0 gives infinity or NaN instead of throwing.
     */
    public static float getFakeCoord(float coordPart, float mod, float cmod, int offset) { return (((coordPart * mod)/cmod) + offset); }

    /**
     * Returns only the host name, with no scheme or path; each URL below embeds the same host as
     * literal text, so moving to another server means editing every one of them.
     */
    public static String getHostName() { return "service.example"; }

    // Connection URLs
    public static String getConnectionUrl()         { return "https://service.example/api/login"; }
    public static String getDisconnectionUrl()      { return "https://service.example/api/logout"; }
    public static String getVersionurl()            { return "https://service.example/api/version"; }
    public static String getLogourl()               { return "https://service.example/api/logo"; }
    /**
     * Like the other addresses, a fixed literal; nothing is read from settings or preferences.
     */
    public static String getCrashurl()               { return "https://service.example/api/crashes"; }

    // Synchronisation URLs
    public static String getSynchronizeDataUrl()    { return "https://service.example/api/synchronize/app/classic/type"; }
    /**
     * The data, image and media endpoints share one path prefix and differ only in their last
     * segment.
     */
    public static String getSynchronizeImageUrl()   { return "https://service.example/api/synchronize/app/classic/images"; }
    public static String getSynchronizeMediaUrl()   { return "https://service.example/api/synchronize/app/classic/medias"; }

}
