/*
 * Central holder for the app's database adapters, in-memory lists, screen size and preference
 * keys, built once from the main activity. The constructor reads screen and package data, prepares
 * directories, then creates every adapter without opening any. Most query methods open the
 * adapters they need, read cursors into lists or container objects, and close them again, so
 * callers never get an open connection back. loadEventFromDb fills an event's input and output
 * inventories and its room list from several tables, then passes the event to updateEvent.
 */
package org.torvevan.eBSR;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import java.io.File;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.ExtraField;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Organizer;
import org.torvevan.eBSR.containers.Pin;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Recipient;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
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
import org.torvevan.eBSR.sql.SQLManager;
import org.torvevan.eBSR.sql.TypeOfDBAdapter;
import org.torvevan.eBSR.sql.UserDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.ReportFactory;
import org.torvevan.eBSR.utils.Synchronization;

/**
 * Holds the database adapters and the global application data.
 */
public class DataManager {

	/**
	 * Name of the private SharedPreferences file opened in the constructor; the public string
	 * constants below are keys read and written in that file.
	 */
	public static final String PREF = "inventoryPref";
	public static final String cSign = "clientSignature";
	public static final String cTs = "clientTimestamp";
	public static final String connSynchro = "lastConnKey";
	public static final String crash = "crashes";
	public static final String date = "currentDateKey";
	/**
	 * Host of the default server, read by getHostName, getAppVersion and getServerBase.
	 */
	private static final String hostName = "service.example";
	public static final String id = "currentIdKey";
	public static final String imgSynchro = "lastImageSynchroKey";
	public static final String locale = "locale";
	public static final String pwd = "userPasswordKey";
	/**
	 * Pixel size of the default display, written by getScreenDimensions; static, so the last
	 * DataManager built sets the value for every caller.
	 */
	private static int screenHeight;
	private static int screenWidth;
	public static final String stock = "stockHelp";
	public static final String synchroDown = "lastSynchroDownKey";
	public static final String synchroUp = "lastSynchroUpKey";
	private static int tabId;
	public static final String uSign = "userSignature";
	public static final String uTs = "userTimestamp";
	public static final String user = "userLoginKey";
	/**
	 * Day, month and four-digit year separated by slashes, with day and month padded to two
	 * digits.
	 */
	private final static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Zoom starts at 1.0 (no scaling) and pan at the origin until another part of the app changes
	 * them.
	 */
	private float currentZoom = 1.0F;
	private PointF currentPan = new PointF(0.0F, 0.0F);
	private SQLManager sqlManager;
	private SharedPreferences sharedpreferences;


	//Database adapters
	private AspectDBAdapter aspectAdapter;
	private AssessmentDBAdapter assessmentAdapter;
	private CommentDBAdapter commentAdapter;
	private DefaultLibrariesDBAdapter defaultLibrariesAdapter;
	private EventDBAdapter eventAdapter;
	private ExtraFieldsDBAdapter extraFieldsDBAdapter;
	private HesitationDBAdapter hesitationAdapter;
	private HesitationImagesDBAdapter hesitationImageAdapter;
	private ImageDBAdapter imageAdapter;
	private InventoryDBAdapter inventoryAdapter;
	private ItemDBAdapter itemAdapter;
	private ItemPlacesDBAdapter itemPlaceAdapter;
	private OrganizerDBAdapter organizerAdapter;
	private PatternDBAdapter patternAdapter;
	private PatternRoomsDBAdapter patternRoomAdapter;
	private PlaceAspectsDBAdapter placeAspectAdapter;
	private PlaceDBAdapter placeAdapter;
	private PositionDBAdapter positionAdapter;
	private RecipientDBAdapter recipientAdapter;
	/**
	 * Each entry pairs a string key with a Recipient; the list starts empty in the constructor.
	 */
	private ArrayList<Pair<String, Recipient>> recipientList;
	private ResolutionDBAdapter resolutionAdapter;
	private RoomDBAdapter roomAdapter;
	private RoomItemsDBAdapter roomItemAdapter;
	private UserDBAdapter userAdapter;
	private CustomValuesDBAdapter customValuesDBAdapter;
	private TypeOfDBAdapter typeOfAdapter;
	private WarningDBAdapter warningAdapter;

	/**
	 * Event currently being worked on; loadEventFromDb fills the Event passed to it, not this
	 * field.
	 */
	private Event current;
	private ArrayList<Event> eventList;
	private ArrayList<Room> roomList;
	private ArrayList<Item> itemList;
	private ArrayList<Aspect> aspectList;
	private ArrayList<Place> placeList;
	private InventoryActivity iAct;
	private MainActivity mAct;
	private SyncManager syncManager;

	private String macAddr;
	private int networkState;
	private long userId = 0L;
	/**
	 * Fixed three slots; the array is created once here and callers store values into it.
	 */
	private String[] userData = new String[3];
	/**
	 * Stays 0 and an empty name if the package lookup in the constructor fails.
	 */
	private int versionCode = 0;
	private String versionName = "";

	/**
	 * Opens a fixed set of sixteen adapters; adapters not listed here must be opened by whoever
	 * uses them.
	 */
	public void openAllDb() {
		aspectAdapter.open();
		assessmentAdapter.open();
		organizerAdapter.open();
		eventAdapter.open();
		hesitationAdapter.open();
		imageAdapter.open();
		inventoryAdapter.open();
		itemAdapter.open();
		patternAdapter.open();
		placeAdapter.open();
		positionAdapter.open();
		recipientAdapter.open();
		resolutionAdapter.open();
		roomAdapter.open();
		warningAdapter.open();
		typeOfAdapter.open();
	}

	/**
	 * Closes the same adapters mostly in reverse order of opening, except typeOfAdapter, which is
	 * opened last and also closed last.
	 */
	public void closeAllDb() {
		warningAdapter.close();
		roomAdapter.close();
		resolutionAdapter.close();
		recipientAdapter.close();
		positionAdapter.close();
		placeAdapter.close();
		patternAdapter.close();
		itemAdapter.close();
		inventoryAdapter.close();
		imageAdapter.close();
		hesitationAdapter.close();
		eventAdapter.close();
		organizerAdapter.close();
		assessmentAdapter.close();
		aspectAdapter.close();
		typeOfAdapter.close();
	}


	/**
	 * mAct must be assigned first because getScreenDimensions and the package lookup below both go
	 * through it.
	 */
	public DataManager(Context cntx, MainActivity mAct){
		this.mAct = mAct;


		eventList = new ArrayList<Event>();
		roomList = new ArrayList<Room>();
		itemList = new ArrayList<Item>();
		aspectList = new ArrayList<Aspect>();
		placeList = new ArrayList<Place>();
		// All lists start empty so that getters return a list, not null, before any data is
		// loaded.
		this.setRecipientList(new ArrayList<Pair<String,Recipient>>());

		getScreenDimensions();

		FileManager fileManager = new FileManager();
		fileManager.prepareDirectories();

		setMacAddr();

		// Get current version code and name
		try {
			// Flag 0 asks for basic package info only; on NameNotFoundException the trace is
			// printed and construction carries on with the default version values.
			PackageInfo pInfo = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
			setVersionCode(pInfo.versionCode);
			setVersionName(pInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// Shared SQLManager instance; each adapter below is only constructed here and is still
		// closed when the constructor returns.
		sqlManager = SQLManager.getInstance(this.mAct);
		this.setSyncManager(new SyncManager(this.mAct));
		this.setEventAdapter(new EventDBAdapter(cntx));
		this.setOrganizerAdapter(new OrganizerDBAdapter(cntx));
		this.setRoomAdapter(new RoomDBAdapter(cntx));
		this.setItemAdapter(new ItemDBAdapter(cntx));
		this.setPlaceAdapter(new PlaceDBAdapter(cntx));
		this.setAspectAdapter(new AspectDBAdapter(cntx));
		this.setRoomItemAdapter(new RoomItemsDBAdapter(cntx));
		this.setItemPlaceAdapter(new ItemPlacesDBAdapter(cntx));
		this.setPlaceAspectAdapter(new PlaceAspectsDBAdapter(cntx));
		this.setHesitationAdapter(new HesitationDBAdapter(cntx));
		this.setInventoryAdapter(new InventoryDBAdapter(cntx));
		this.setAssessmentAdapter(new AssessmentDBAdapter(cntx));
		this.setWarningAdapter(new WarningDBAdapter(cntx));
		this.setPositionAdapter(new PositionDBAdapter(cntx));
		this.setHesitationImageAdapter(new HesitationImagesDBAdapter(cntx));
		this.setPatternAdapter(new PatternDBAdapter(cntx));
		this.setPatternRoomAdapter(new PatternRoomsDBAdapter(cntx));
		this.setResolutionAdapter(new ResolutionDBAdapter(cntx));
		this.setRecipientAdapter(new RecipientDBAdapter(cntx));
		this.setImageAdapter(new ImageDBAdapter(cntx));
		this.setCommentAdapter(new CommentDBAdapter(cntx));
		this.setUserAdapter(new UserDBAdapter(cntx));
		this.setDefaultLibrariesAdapter(new DefaultLibrariesDBAdapter(cntx));
		this.setExtraFieldsAdapter(new ExtraFieldsDBAdapter(cntx));
		this.setCustomValuesAdapter(new CustomValuesDBAdapter(cntx));
		this.setTypeOfAdapter(new TypeOfDBAdapter(cntx));

		// MODE_PRIVATE keeps the preference file readable by this app alone.
		sharedpreferences = mAct.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Debug helper that opens fifteen adapters, prints each table's row count to standard output,
	 * and closes them in reverse order.
	 */
	public void displayDatabase() {
		aspectAdapter.open();
		assessmentAdapter.open();
		organizerAdapter.open();
		eventAdapter.open();
		hesitationAdapter.open();
		imageAdapter.open();
		inventoryAdapter.open();
		itemAdapter.open();
		patternAdapter.open();
		placeAdapter.open();
		positionAdapter.open();
		recipientAdapter.open();
		resolutionAdapter.open();
		roomAdapter.open();
		warningAdapter.open();
		System.out.println("Aspect count : " + aspectAdapter.getAspectCount());
		System.out.println("Assessment count : " + assessmentAdapter.getAssessmentCount());
		System.out.println("Organizer count : " + organizerAdapter.getOrganizerCount());
		System.out.println("Event count : " + eventAdapter.getEventCount());
		System.out.println("Hesitation count : " + hesitationAdapter.getHesitationCount());
		System.out.println("Image count : " + imageAdapter.getImageCount());
		System.out.println("Inventory count : " + inventoryAdapter.getInventoryCount());
		System.out.println("Item count : " + itemAdapter.getItemCount());
		System.out.println("Pattern count : " + patternAdapter.getPatternCount());
		System.out.println("Place count : " + placeAdapter.getPlaceCount());
		System.out.println("Position count : " + positionAdapter.getPositionCount());
		System.out.println("Recipient count : " + recipientAdapter.getRecipientCount());
		System.out.println("Resolution count : " + resolutionAdapter.getResolutionCount());
		System.out.println("Room count : " + roomAdapter.getRoomCount());
		System.out.println("Warning count : " + warningAdapter.getWarningCount());

		warningAdapter.close();
		roomAdapter.close();
		resolutionAdapter.close();
		recipientAdapter.close();
		positionAdapter.close();
		placeAdapter.close();
		patternAdapter.close();
		itemAdapter.close();
		inventoryAdapter.close();
		imageAdapter.close();
		hesitationAdapter.close();
		eventAdapter.close();
		organizerAdapter.close();
		assessmentAdapter.close();
		aspectAdapter.close();
	}
	
	/**
	 * Width in density-independent pixels: for example 1080 px at density 2.625 gives about 411.4.
	 */
	public static float getScreenWidth(Context context)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (displayMetrics.widthPixels / displayMetrics.density);
	}

	public static float getScreenHeight(Context context)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (displayMetrics.heightPixels / displayMetrics.density);
	}
	/**
	 * Stores raw pixel size, not dp, into the static fields; Display.getSize fills the Point
	 * passed to it.
	 */
	public void getScreenDimensions()
	{
		Display display = mAct.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		setScreenWidth(size.x);
		setScreenHeight(size.y);
	}
	
	/**
	 * Finds the pattern row by name, takes its id, then turns every room_id linked to that pattern
	 * into a Room object. Returns an empty list when the name matches nothing. Opens and closes
	 * its own three adapters.
	 */
	public ArrayList<Room> getRoomsFromPattern(String pattern) {

		ArrayList<Room> roomList = new ArrayList<>();

		patternAdapter.open();
		patternRoomAdapter.open();
		roomAdapter.open();

		// Only the first row's id is read, so if several patterns share a name the later ones are
		// ignored.
		Cursor c = patternAdapter.getPatternByName(pattern);

		if (c != null && c.getCount() > 0) {
			
			long id = c.getLong(c.getColumnIndex("id"));
		
			Cursor roomCursor = patternRoomAdapter.getRoomByPatternId(id);
			
			if (roomCursor != null && roomCursor.getCount() > 0) {
				roomCursor.moveToFirst();
				while (!roomCursor.isAfterLast()) {
					
					long roomId = roomCursor.getLong(roomCursor.getColumnIndex("room_id"));
					Room r = roomAdapter.getRoomObjectByDbId(roomId);
					roomList.add(r);
					
					roomCursor.moveToNext();
				}
			}
			
			// The room cursor is closed inside the pattern branch because it only exists there.
			if (roomCursor != null && !roomCursor.isClosed()) {
				roomCursor.close();
			}
		}
		
		if (c != null && !c.isClosed()) {
			c.close();
		}
		
		// Closed in the reverse order of opening.
		roomAdapter.close();
		patternRoomAdapter.close();
		patternAdapter.close();
		
		return roomList;
	}
	
	/**
	 * Builds a label of the form prefix-versionName. A host with three or more dot-separated
	 * labels, such as a.b.c, gives prefix a, so a versionName of 2.1 becomes a-2.1; a host with
	 * two labels or fewer gives prod-2.1.
	 */
	public String getAppVersion() {
		
		String app = "";

		// Use the first label of the host name as prefix when the host has a subdomain
		String[] splittedList = hostName.split("\\.");

		if (splittedList.length > 2) {
			app = splittedList[0];
		} else {
			app = "prod";
		}
		
		// versionName is an empty string when the package lookup failed, which leaves a trailing
		// dash.
		String appname = app + "-" + versionName;
	    return appname;
	}
	
	/**
	 * Returns the name column of every pattern row in cursor order, or an empty list when there
	 * are none.
	 */
	public ArrayList<String> getPatternList() {

		ArrayList<String> patternData = new ArrayList<>();

		patternAdapter.open();
		Cursor c = patternAdapter.getAllPatterns();
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				patternData.add(c.getString(c.getColumnIndex("name")));
				c.moveToNext();
			}
		}
		
		if (c != null && !c.isClosed()) {
			c.close();
		}
		
		patternAdapter.close();
		
		return patternData;
	}
	
	/**
	 * True when at least one event row matches the name exactly as the adapter query compares it;
	 * false for no rows or a null cursor.
	 */
	public boolean checkEventName(String name) {

		boolean present;

		eventAdapter.open();
		Cursor c = eventAdapter.getEventByName(name);
		eventAdapter.close();
		present = (c != null && c.getCount() > 0);
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return present;
	}
	
	/**
	 * Reads the input inventory (type 0) and the output inventory (type 1) for the event's
	 * database id, then loads rooms from the assessments of whichever inventory is marked current,
	 * then shares the room list with the inventories and calls updateEvent.
	 */
	public void loadEventFromDb(Event current) {

		// Database id of the event
		long eventId = current.getDbId();
		
		// The inventory adapter stays open for both the input and the output query and is closed
		// after both.
		inventoryAdapter.open();

		// Load the inputInventory
		Cursor c = inventoryAdapter.getInputInventoryByEventId(eventId);
		
		if (c != null && c.getCount() > 0) {
			current.getInputInv().setDbId(c.getLong(c.getColumnIndex("id")));
			current.getInputInv().setUid(c.getLong(c.getColumnIndex("uid")));
			// Type 0 marks the input inventory; the output inventory below gets type 1.
			current.getInputInv().setType(0);
			current.getInputInv().setDeviceId(c.getInt(c.getColumnIndex("device_id")));
			// if is_finished = 0
			if (c.getInt(c.getColumnIndex("is_finished")) == 0) {
				current.getInputInv().setFinished(true);
				current.getInputInv().setCurrent(false);
			} else {
				current.getInputInv().setFinished(false);
				current.getInputInv().setCurrent(true);
			}
			// Unlike the output cursor below, this cursor is closed only when it returned rows.
			c.close();
		}

		// Load the outputInventory
		Cursor outCursor = inventoryAdapter.getOutputInventoryByEventId(eventId);
		
		if (outCursor != null && outCursor.getCount() > 0) {
			current.getOutputInv().setDbId(outCursor.getLong(outCursor.getColumnIndex("id")));
			current.getOutputInv().setUid(outCursor.getLong(outCursor.getColumnIndex("uid")));
			current.getOutputInv().setType(1);
			current.getOutputInv().setDeviceId(outCursor.getInt(outCursor.getColumnIndex("device_id")));
			// if is_finished = 0
			if (outCursor.getInt(outCursor.getColumnIndex("is_finished")) == 0) {
				current.getOutputInv().setFinished(true);
				current.getOutputInv().setCurrent(false);
			} else {
				current.getOutputInv().setFinished(false);
				current.getOutputInv().setCurrent(true);
			}
		}

		if (outCursor != null) {
			outCursor.close();
		}

		// The inventory adapter is closed before the assessment and room adapters are opened.
		inventoryAdapter.close();
		assessmentAdapter.open();
		roomAdapter.open();

		// Load the list of rooms linked to the current input inventory
		if (current.getInputInv().isCurrent()) {
			Cursor assessmentCursor;
			
			// Rooms are loaded only when the event has none yet and the inventory has a positive
			// database id. This stops a second call from adding the same rooms twice.
			if (current.getRoomList().size() == 0 && current.getInputInv().getDbId() > 0) {
				assessmentCursor = assessmentAdapter.getAssessmentByInventoryId(current.getInputInv().getDbId());
				
				if (assessmentCursor != null && assessmentCursor.getCount() > 0) {
					assessmentCursor.moveToFirst();
					while (!assessmentCursor.isAfterLast()) {
						// Each assessment row links one room to the inventory; every row adds one
						// Room, so two rows with the same room_id add that room twice.
						long roomId = assessmentCursor.getLong(assessmentCursor.getColumnIndex("room_id"));
						Room r = roomAdapter.getRoomObjectByDbId(roomId);
						current.getRoomList().add(r);
						assessmentCursor.moveToNext();
					}
				}
				
				if (assessmentCursor != null && !assessmentCursor.isClosed()) {
					assessmentCursor.close();
				}
			}
		}

		roomAdapter.close();
		assessmentAdapter.close();
		// Both adapters are reopened because the block above closed them.
		assessmentAdapter.open();
		roomAdapter.open();

		// Load the list of rooms linked to the current output inventory
		if (current.getOutputInv().isCurrent()) {
			Cursor assessmentCursor;
			// The output inventory adds rooms only if the input step left the event's list empty,
			// so at most one inventory supplies the rooms.
			if (current.getRoomList().size() == 0) {
				if (current.getOutputInv().getDbId() > 0) {
					assessmentCursor = assessmentAdapter.getAssessmentByInventoryId(current.getOutputInv().getDbId());
					if (assessmentCursor != null && assessmentCursor.getCount() > 0) {
						assessmentCursor.moveToFirst();
						while (!assessmentCursor.isAfterLast()) {
							long roomId = assessmentCursor.getLong(assessmentCursor.getColumnIndex("room_id"));
							Room r = roomAdapter.getRoomObjectByDbId(roomId);
							current.getRoomList().add(r);
							assessmentCursor.moveToNext();
						}
					}
					if (assessmentCursor != null && !assessmentCursor.isClosed()) {
						assessmentCursor.close();
					}
				}
			}
		}
		// The two adapters are closed here, whichever branch ran.
		roomAdapter.close();
		assessmentAdapter.close();

		// If the input inventory has no rooms of its own, it is given the event's room list.
		if (current.getInputInv().getRoomList().isEmpty())
			current.getInputInv().setRoomList(current.getRoomList());
		// A finished input inventory also hands the event's room list to the output inventory.
		if (current.getInputInv().isFinished())
			current.getOutputInv().setRoomList(current.getRoomList());
		
		// The event, now carrying inventory ids, state flags and rooms, is handed to updateEvent.
		this.updateEvent(current);
		
	}

    /*
     * Accessors for the app-wide state that activities and sync code share: one slot per database
     * adapter, cached lists of events, recipients, items, aspects and places, the signed-in user's
     * data and id, map zoom and pan, references to two activities, version info and preferences.
     * Nearly every member is a plain getter and setter pair that stores and returns the same
     * reference. Screen size and tab id are static and so shared by all instances. The only computed
     * members read the Wi-Fi hardware address and scale a coordinate, and the static methods at the
     * end return the server addresses.
     */

    public MainActivity getAct() { return mAct; }
    public void setAct(MainActivity mainActivity) { this.mAct = mainActivity; }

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
     * Returns only the host name of the default server, with no scheme or path.
     */
    public static String getHostName() { return hostName; }

    /**
     * Scheme and host that every URL below starts with: the Java system property "ebsr.server"
     * when it is set (for example "http://10.0.2.2:8080"), otherwise "https://" and hostName.
     */
    private static String getServerBase() { return System.getProperty("ebsr.server", "https://" + hostName); }

    // Connection URLs
    public static String getConnectionUrl()         { return getServerBase() + "/api/login"; }
    public static String getDisconnectionUrl()      { return getServerBase() + "/api/logout"; }
    public static String getVersionurl()            { return getServerBase() + "/api/version"; }
    public static String getLogourl()               { return getServerBase() + "/api/logo"; }
    /**
     * Like the other addresses, built on getServerBase; nothing is read from settings or
     * preferences.
     */
    public static String getCrashurl()               { return getServerBase() + "/api/crashes"; }

    // Synchronisation URLs
    public static String getSynchronizeDataUrl()    { return getServerBase() + "/api/synchronize/app/classic/type"; }
    /**
     * The data, image and media endpoints share one path prefix and differ only in their last
     * segment.
     */
    public static String getSynchronizeImageUrl()   { return getServerBase() + "/api/synchronize/app/classic/images"; }
    public static String getSynchronizeMediaUrl()   { return getServerBase() + "/api/synchronize/app/classic/medias"; }

    /*
     * Accessors for the app's shared state (current event, room list, SQL manager, network state),
     * and the code that moves images and signatures between local storage and the server. Static helpers fix the case of a
     * first letter, including accented vowels, and test whether an event covers a date. The main
     * routine, generateImageSyncUp, opens the user and image adapters. It collects images changed
     * since the last upload and the signature files on disk, and posts them as one JSON payload
     * through Synchronization. Only an HTTP 201 reply clears the signature files, empties the current
     * event's organizer list and moves the upload timestamp forward, so a failed post is retried with
     * the same data on the next call.
     */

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
     * Returns raw epoch milliseconds. The upload uses it for "updated" values, for client
     * signature keys and as the new last-upload timestamp.
     */
    public static long getCurrentTimeMillis() {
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
        File file = new File(FileManager.getDirPath(FileManager.PICTURE) + "logo" + ".jpg");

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
                    current.put("data", FileManager.encodeToBase64(image));
                    current.put("updated", updatedAt);
                    current.put("deleted", deleteAt);

                    images.put("" + uid, current);
                }
            }

            obj.put("images", images);

            // Signature images live in the directory for index 1, and the file name suffix sets
            // their role: "_user.png" marks the owner, "_client_<n>.png" marks organizer n of the
            // current event. As in the branch without images, they are sent only when an event is set.
            File dir = new File(FileManager.getDirPath(FileManager.SIGNATURE));
            if(dir.exists() && getCurrent() != null) {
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
                            jSignature.put("data", FileManager.encodeToBase64(signature));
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
                            jSignature.put("updated", getCurrentTimeMillis());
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
                            jClient.put("data", FileManager.encodeToBase64(clientSignature));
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
                            jClient.put("updated", getCurrentTimeMillis());
                            jClient.put("deleted", 0);

                            // Client entries are keyed by the current millisecond. Two clients
                            // handled within the same millisecond get the same key, and the later
                            // one replaces the earlier.
                            signatures.put("" + getCurrentTimeMillis(), jClient);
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

                File dir = new File(FileManager.getDirPath(FileManager.SIGNATURE));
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
                                    current.put("data", FileManager.encodeToBase64(signature));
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
                                    current.put("updated", getCurrentTimeMillis());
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
                                    current.put("data", FileManager.encodeToBase64(clientSignature));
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
                                    current.put("updated", getCurrentTimeMillis());
                                    current.put("deleted", 0);

                                    signatures.put("" + getCurrentTimeMillis(), current);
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
            File dir = new File(FileManager.getDirPath(FileManager.SIGNATURE));
            if(dir.listFiles() != null && getCurrent() != null) {
                // Every file in the signature directory is deleted, matched or not, so no
                // signature is uploaded twice. With no event set none was sent, so they stay.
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
            setLastImageSyncTimestamp(getCurrentTimeMillis());
        }
        System.gc();
    }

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
        // The stored timestamp comes from getCurrentTimeMillis(), not from the moment the image was
        // saved.
        long timestamp = getCurrentTimeMillis();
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
        long timestamp = getCurrentTimeMillis();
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
        String currentDate = DataManager.fromTimestampToDate(DataManager.getCurrentTimeMillis());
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
        // Like the room method, this one closes the item cursor before the adapter.
        if (c != null) {
            c.close();
        }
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
        if (c != null) {
            c.close();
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
        if (c != null) {
            c.close();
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

    /*
     * Keeps stock objects and their database records in step through six SQL adapters, and checks
     * connectivity for the session. Positions of a stock's hesitation are reloaded into a fresh Pin. A
     * stock's edits are written back to its warning, its hesitation and the custom values of both.
     * Hesitations of a room still marked for resolution get new warnings. Stocks are ordered by the
     * month and counter encoded in their ids, which getCreateDateFromId also reads. Most database
     * methods open the adapters they use and close them before returning, so no adapter stays open
     * between calls.
     */

    /**
     * Rebuilds the stock's pin positions from the database. It finds the hesitation whose
     * reference matches s.getId(), then turns every position row of that hesitation into a
     * Position of id, uid and point. Coordinates are read as integers and widened into the PointF.
     * The stock's pins are replaced only when a hesitation is found; a hesitation with no position
     * rows still replaces them with an empty Pin.
     */
    public void resetPositions(Stock s) {
        hesitationAdapter.open();
        positionAdapter.open();
        Cursor mCursorHesitation = hesitationAdapter.getHesitationByRef(s.getId());
        if (null != mCursorHesitation && mCursorHesitation.getCount() > 0) {
            long id = mCursorHesitation.getLong(mCursorHesitation.getColumnIndex("id"));
            Cursor mCursor = positionAdapter.getPositionByHesitationId(id);
            // A new Pin is built on every call, so the one set on the stock holds only the rows
            // read here.
            Pin p = new Pin();
            if ((mCursor != null) && (mCursor.getCount() > 0)) {
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    PointF point = new PointF(0.0f, 0.0f);
                    if (mCursor != null && mCursor.getCount() > 0) {
                        point.x = mCursor.getInt(mCursor.getColumnIndex("x"));
                        point.y = mCursor.getInt(mCursor.getColumnIndex("y"));
                        p.getPositions().add(new Position(mCursor.getLong(mCursor.getColumnIndex("id")), mCursor.getLong(mCursor.getColumnIndex("uid")), point));
                    }
                    mCursor.moveToNext();
                }
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
            s.setPins(p);
        }
        if (mCursorHesitation != null && !mCursorHesitation.isClosed()) {
            mCursorHesitation.close();
        }
        // Both adapters are closed on every path, including when no hesitation matches.
        hesitationAdapter.close();
        positionAdapter.close();
    }

    /**
     * Writes the edited stock back. It updates its warning row, the hesitation that warning points
     * to, and one custom value per extra field on each of them. Every touched row gets
     * getCurrentTimeMillis() as its new timestamp. Nothing is written when no warning has the stock's
     * database id.
     */
    public void updateWarningFromStock(Stock s) {
        warningAdapter.open();
        resolutionAdapter.open();
        hesitationAdapter.open();
        customValuesDBAdapter.open();
        extraFieldsDBAdapter.open();

        Cursor mCursorWarning = warningAdapter.getWarningByDbId(s.getDbId());
        if (null != mCursorWarning && mCursorWarning.getCount() > 0) {
            // The warning's hesitation_id links to the hesitation updated below, and its uid keys
            // the warning's custom values.
            long hesitationDbId = mCursorWarning.getLong(mCursorWarning.getColumnIndex("hesitation_id"));
            long warningUid = mCursorWarning.getLong(mCursorWarning.getColumnIndex("uid"));
            long resId = 0;

            // If the warning has not to be resolved
            if (s.getState() == Stock.STATE_RESOLVED) {
                // State 0 maps to the resolution whose value is 0; any other state, not just 1,
                // maps to the resolution with value 1. The same resId is stored on both the
                // warning and the hesitation.
                resId = resolutionAdapter.getResolutionDbIdByValue(0);
            }
            // The warning has to be resolved
            else {
                resId = resolutionAdapter.getResolutionDbIdByValue(1);
            }

            // Update the warning
            warningAdapter.updateWarning(s.getDbId(),
                    s.getUid(),
                    getCurrentTimeMillis(),
                    0L,
                    hesitationDbId,
                    s.getAspect().getDbId(),
                    s.getPrice(),
                    s.getCoverage(),
                    s.getComment(),
                    resId,
                    s.isRecurring()
            );

            // Handle custom values
            for(Pair p : s.getExtraFields()) {
                // Update or insert per extra field: an existing custom value for this warning and
                // field is updated by its uid, otherwise a new one is created. The created row
                // carries the warning uid as the last argument and 0 in the hesitation slot, so it
                // is linked to the warning only.
                Cursor mCursor = customValuesDBAdapter.getCustomValueByWarningExtra(warningUid, ((ExtraField)p.first).getUid());
                if (null != mCursor && mCursor.getCount() > 0) {
                    customValuesDBAdapter.updateCustomValue(
                            mCursor.getLong(mCursor.getColumnIndex("uid")),
                            (String)p.second
                    );
                } else {
                    long currentTime = getCurrentTimeMillis();
                    customValuesDBAdapter.createCustomValue(currentTime,
                            currentTime,
                            currentTime,
                            ((ExtraField)p.first).getUid(),
                            0L,
                            (String)p.second,
                            warningUid
                    );
                }
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            // The hesitation is found by the database id read from the warning row, not by
            // anything on the stock.
            Cursor mCursorHesitation = hesitationAdapter.getHesitationByDbId(hesitationDbId);
            if (null != mCursorHesitation && mCursorHesitation.getCount() > 0) {
                long mUid = mCursorHesitation.getLong(mCursorHesitation.getColumnIndex("uid"));
                Cursor mCursor = null;
                // Room, place, furniture, aspect and recipient come from the stock, while uid and
                // is_single are kept from the existing hesitation row.
                hesitationAdapter.updateHesitation(mCursorHesitation.getLong(mCursorHesitation.getColumnIndex("id")),
                        mUid,
                        getCurrentTimeMillis(),
                        0L,
                        s.getRoom().getDbId(),
                        s.getPlace().getDbId(),
                        s.getFurniture().getDbId(),
                        resId,
                        s.getAspect().getDbId(),
                        s.getRecipient().getDbId(),
                        mCursorHesitation.getInt(mCursorHesitation.getColumnIndex("is_single"))
                );

                // Handle custom values
                for(Pair p : s.getExtraFields()) {
                    // Same update-or-insert as for the warning, but keyed by the hesitation uid.
                    // Created rows carry the hesitation uid and 0 for the warning, the mirror of
                    // the warning's rows.
                    mCursor = customValuesDBAdapter.getCustomValueByHesitationExtra(mUid, ((ExtraField)p.first).getUid());
                    if (null != mCursor && mCursor.getCount() > 0) {
                        customValuesDBAdapter.updateCustomValue(
                                mCursor.getLong(mCursor.getColumnIndex("uid")),
                                (String)p.second
                        );
                    } else {
                        long currentTime = getCurrentTimeMillis();
                        customValuesDBAdapter.createCustomValue(currentTime,
                                currentTime,
                                currentTime,
                                ((ExtraField)p.first).getUid(),
                                mUid,
                                (String)p.second,
                                0L
                        );
                    }
                    if (mCursor != null) {
                        mCursor.close();
                    }
                }
            }
            if (mCursorHesitation != null) {
                mCursorHesitation.close();
            }
        }
        if (mCursorWarning != null && !mCursorWarning.isClosed()) {
            mCursorWarning.close();
        }
        // All five adapters opened at the start are closed here, whether or not a warning was
        // found.
        customValuesDBAdapter.close();
        extraFieldsDBAdapter.close();
        resolutionAdapter.close();
        warningAdapter.close();
        hesitationAdapter.close();
    }

    /**
     * Reports only that the system has an active network. True does not mean it is connected or
     * reaches the internet; isNetworkConnected checks that.
     */
    public boolean isNetworkEnabled() {
        //Check for connectivity
        ConnectivityManager connManager = (ConnectivityManager)mAct.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return (info != null);
    }

    /**
     * Returns true only when a network is connected and no captive portal is reported. On failure
     * it records the cause in networkState: 1 when there is no active network, 2 when a captive
     * portal is detected. Other false results leave networkState unchanged. The path depends on
     * the API level, since getActiveNetwork needs API 23 and getAllNetworks and
     * NetworkCapabilities need API 21.
     */
    public boolean isNetworkConnected() {
        //Check for connectivity
        ConnectivityManager connManager = (ConnectivityManager)mAct.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!isNetworkEnabled()) {
            // Network disabled
            networkState = 1;
            Log.d("DEBUG", "NETWORK DISABLED");
            return false;
        } else {
            //Check for API level >= 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above only the active network is inspected.
                Network network = connManager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                // obtain a NetworkInfo object and check the connectivity
                // and check for captive portal
                else if (connManager.getNetworkInfo(network).isConnected()) {
                    NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                    Log.d("DEBUG", networkCapabilities.toString());
                    // A connected network that reports the captive portal capability counts as not
                    // connected; its full capabilities are logged just before.
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                        Log.d("DEBUG", "NET_CAPABILITY_CAPTIVE_PORTAL");
                        // Captive portal
                        networkState = 2;
                        return false;
                    } else {
                        Log.d("DEBUG", "NO PORTAL DETECTED");
                        return true;
                    }
                } else {
                    return false;
                }
            }
            //Check for API level 21 and 22
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and 22 have no getActiveNetwork, so every network is scanned. Any
                // connected one behind a captive portal makes the whole check fail, even if
                // another network is usable.
                Network[] networkArray = connManager.getAllNetworks();
                if (networkArray == null || networkArray.length == 0) {
                    Log.d("DEBUG", "NO NETWORK DETECTED");
                    return false;
                }
                // and check for captive portal
                else {
                    for(Network network : networkArray) {
                        if(connManager.getNetworkInfo(network).isConnected()) {
                            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                                Log.d("DEBUG", "NET_CAPABILITY_CAPTIVE_PORTAL");
                                // Captive portal
                                networkState = 2;
                                return false;
                            }
                        }
                    }
                }
                // With no portal found, the answer falls back to the active network's own
                // connected state.
                return connManager.getActiveNetworkInfo().isConnected();
            }

            //Check for API level < 21
            else {
                // Below API 21 no captive portal check is made, so a connected active network is
                // enough.
                return connManager.getActiveNetworkInfo().isConnected();
            }
        }
    }

    /** Get the creation date of the stock, based on its UID
     * @param id The UID of the stock
     * @return The date
     */
    public static String getCreateDateFromId(String id) {
        // Takes the part before the first hyphen and inserts a dot after its second character, for
        // example 0521-004 gives 05.21. orderStocks places its dot before the last two characters
        // instead, which agrees with this only for a four-character prefix. A prefix shorter than
        // two characters makes insert throw StringIndexOutOfBoundsException.
        String[] params = id.split("-");
        StringBuffer buffer = new StringBuffer(params[0]);
        buffer.insert(2, ".");
        return buffer.toString();
    }

    /** Sort stocks of the room
     * @param r The room
     */
    public void sortStockList(Room r) {
        // The room is flagged as sorted and given the new ordered list; orderStocks builds that
        // list without changing the old one.
        ArrayList<Stock> mList = null;
        mList = orderStocks(r.getStockList());
        r.setSorted(true);
        r.setStockList(mList);
    }

    /**
     * Returns a new list ordered by the id's month and year prefix, latest first, then by its
     * numeric counter, highest first. Each id of the form MMyy-NNN is parsed into a Date and
     * Integer pair. The pairs are sorted, rebuilt into id strings and matched back to stocks. For
     * example, ids 0521-004, 0621-012 and 0521-010 come out as 0621-012, 0521-010, 0521-004.
     */
    public ArrayList<Stock> orderStocks(ArrayList<Stock> unordered) {
        ArrayList<Pair<Date, Integer>> listPair = new ArrayList<Pair<Date, Integer>>();
        ArrayList<Pair<Date, ArrayList<Pair<Date, Integer>>>> listDatePair = new ArrayList<Pair<Date, ArrayList<Pair<Date, Integer>>>>();
        ArrayList<String> orderedListId = new ArrayList<String>();
        ArrayList<Stock> finalOrderedList = new ArrayList<Stock>();
        // First step -> dates sorting
        SimpleDateFormat sdf = new SimpleDateFormat("MM.yy");
        // Fill the list of pairs
        for (int i = 0; i < unordered.size(); i++) {
            String[] params = unordered.get(i).getId().split("-");
            // Get the date
            StringBuilder data = new StringBuilder(params[0]);
            // The dot goes before the last two characters so the MM.yy pattern parses, e.g. 0521
            // becomes 05.21. A prefix shorter than two characters, or an id with no hyphen so that
            // params[1] is missing, throws an exception that the catches below do not handle.
            data.insert(data.length()-2, ".");
            params[0] = data.toString();
            // Add the pair to the list
            try {
                // Ids whose prefix does not parse as a date, or whose counter is not an integer,
                // are printed and skipped, so those stocks are left out of the result.
                listPair.add(new Pair<Date, Integer>(sdf.parse(params[0]), Integer.valueOf(params[1])));
            } catch(NumberFormatException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Sort the list
        Collections.sort(listPair, new Comparator<Pair<Date, Integer>>() {
            @Override
            public int compare(Pair<Date, Integer> t1, Pair<Date, Integer> t2) {
                // Comparing t2 to t1 gives descending order, newest month first.
                return t2.first.compareTo(t1.first);
            }
        });

        // Fill the listDatePair with ArrayList of dates -> reunite pairs with same date
        for(int i = 0; i < listPair.size(); ) {
            // Choose a date
            Date currentDate = listPair.get(i).first;
            // Create a new list
            ArrayList<Pair<Date, Integer>> newList = new ArrayList<Pair<Date, Integer>>();
            // Fill it with pairs with this date
            for( ; i < listPair.size(); i++) {
                // The outer loop has no increment. This inner loop advances i past every pair with
                // the current date and stops at the first different one, which starts the next
                // group. Grouping works because the previous sort placed equal dates next to each
                // other.
                if (listPair.get(i).first.equals(currentDate))
                    newList.add(listPair.get(i));
                else
                    break;
            }
            // Sort this list
            Collections.sort(newList, new Comparator<Pair<Date, Integer>>() {
                @Override
                public int compare(Pair<Date, Integer> t1, Pair<Date, Integer> t2) {
                    // Within one month the counters are sorted descending as well.
                    return t2.second.compareTo(t1.second);
                }
            });
            // Add the sorted list in listDatePair
            listDatePair.add(new Pair<Date, ArrayList<Pair<Date, Integer>>>(currentDate, newList));
        }

        // Create the ordered list of IDs
        for(int i = 0; i < listDatePair.size(); i++) {
            for(int j = 0; j < listDatePair.get(i).second.size(); j++) {
                // Counters are left-padded with zeros to three digits, e.g. 4 becomes 004 and 12
                // becomes 012. Four or more digits are kept as they are.
                String IDAdd = String.valueOf(listDatePair.get(i).second.get(j).second);
                // Pad the number to three digits
                if(IDAdd.length() == 1) {
                    StringBuilder IDBuilder = new StringBuilder(IDAdd);
                    IDBuilder.insert(0, "00");
                    IDAdd = IDBuilder.toString();
                } else if (IDAdd.length() == 2) {
                    StringBuilder IDBuilder = new StringBuilder(IDAdd);
                    IDBuilder.insert(0, "0");
                    IDAdd = IDBuilder.toString();
                }
                // The rebuilt id is MMyy-NNN: the date is formatted back to MM.yy and the dot
                // removed, so 05.21 with counter 4 gives 0521-004.
                orderedListId.add(sdf.format(listDatePair.get(i).second.get(j).first).replace(".", "") + "-" + IDAdd );
            }

        }
        // Fill the final list
        for(int i = 0; i < orderedListId.size(); i++) {
            String id = orderedListId.get(i);
            for (int j = 0; j < unordered.size(); j++) {
                // A stock is placed only if its id equals the rebuilt string exactly. An id stored
                // without zero padding, such as 0521-4, is not matched and is left out. Because of
                // the break, an id that occurs twice yields the first matching stock both times.
                if (unordered.get(j).getId().contentEquals(id)) {
                    finalOrderedList.add(unordered.get(j));
                    break;
                }
            }
        }
        return finalOrderedList;
    }

    /** Create new warnings for the hesitations of a room that have to be resolved
     * @param current_event The current event
     * @param r The current room
     * @param id The identifier stored with the new warnings
     */
    public void createWarningsFromRoom(Event current_event, Room r, long id) {
        // For each hesitation in the room whose resolution has value_of 1, creates a new warning
        // dated today and tagged with id. Only customValuesDBAdapter is opened and closed here;
        // the hesitation, resolution and warning adapters are used in the state they are already
        // in.
        long dbId = r.getDbId();
        customValuesDBAdapter.open();
        Cursor mCursor = hesitationAdapter.getHesitationByRoomId(dbId);

        // Retrieve old data to recreate warnings
        if (null != mCursor && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                long mUid = mCursor.getLong(mCursor.getColumnIndex("uid"));
                // The hesitation's resolution_id decides whether it needs a new warning.
                // Hesitations whose resolution has any other value_of are skipped.
                Cursor resCursor = resolutionAdapter.getResolutionByDbId(mCursor.getLong(mCursor.getColumnIndex("resolution_id")));
                if (null != resCursor && resCursor.getCount() > 0) {
                    // If the warning has to be resolved
                    if (resCursor.getInt(resCursor.getColumnIndex("value_of")) == 1) {
                        // Get the current time
                        long currentTime = getCurrentTimeMillis();

                        // Create a new warning from the last warning of the hesitation
                        long mHesitationId = mCursor.getLong(mCursor.getColumnIndex("id"));
                        // The most recent warning of the hesitation serves as the template: its
                        // aspect, comment and recurring flag are copied. The two numeric values
                        // after the aspect start at zero, and the new warning points to the
                        // hesitation's current resolution.
                        Cursor lastWarningCursor = warningAdapter.getLastWarningByHesitation(mHesitationId);
                        if (null != lastWarningCursor && lastWarningCursor.getCount() > 0) {
                            warningAdapter.createWarning(0L,
                                    currentTime,
                                    currentTime,
                                    currentTime,
                                    mHesitationId,
                                    id,
                                    lastWarningCursor.getLong(lastWarningCursor.getColumnIndex("aspect_id")),
                                    0.0F,
                                    0,
                                    lastWarningCursor.getString(lastWarningCursor.getColumnIndex("comment")),
                                    resCursor.getLong(resCursor.getColumnIndex("id")),
                                    lastWarningCursor.getInt(lastWarningCursor.getColumnIndex("recurring"))
                            );
                            // Get the custom value associated with the hesitation
                            Cursor customValueHesitationCursor = customValuesDBAdapter.getCustomValueByHesitationId(mUid);
                            if (null != customValueHesitationCursor && customValueHesitationCursor.getCount() > 0) {
                                // Create the custom value associated with the warning
                                long mCurrentTime = getCurrentTimeMillis();
                                customValuesDBAdapter.createCustomValue(mCurrentTime,
                                        mCurrentTime,
                                        mCurrentTime,
                                        customValueHesitationCursor.getLong(customValueHesitationCursor.getColumnIndex("extra_field_id")),
                                        0L,
                                        customValueHesitationCursor.getString(customValueHesitationCursor.getColumnIndex("type")),
                                        currentTime
                                );
                                if (!customValueHesitationCursor.isClosed()) {
                                    customValueHesitationCursor.close();
                                }
                            }
                        }
                        // No warning linked with the hesitation
                        else {
                            // An orphan hesitation has no earlier warning, so the new one takes
                            // the aspect from the hesitation row, an empty comment and a recurring
                            // flag of 1.
                            Log.d("ORPHAN", "ORPHAN CREATION");
                            // Create a recurring warning with the hesitation's data
                            warningAdapter.createWarning(0L,
                                    currentTime,
                                    currentTime,
                                    currentTime,
                                    mHesitationId,
                                    id,
                                    mCursor.getLong(mCursor.getColumnIndex("aspect_id")),
                                    0.0F,
                                    0,
                                    "",
                                    resCursor.getLong(resCursor.getColumnIndex("id")),
                                    1
                            );
                            // Get the custom value associated with the hesitation
                            Cursor customValueHesitationCursor = customValuesDBAdapter.getCustomValueByHesitationId(mUid);
                            if (null != customValueHesitationCursor && customValueHesitationCursor.getCount() > 0) {
                                // Create the custom value associated with the new warning
                                long mCurrentTime = getCurrentTimeMillis();
                                customValuesDBAdapter.createCustomValue(mCurrentTime,
                                        mCurrentTime,
                                        mCurrentTime,
                                        customValueHesitationCursor.getLong(customValueHesitationCursor.getColumnIndex("extra_field_id")),
                                        0L,
                                        customValueHesitationCursor.getString(customValueHesitationCursor.getColumnIndex("type")),
                                        currentTime
                                );
                                if (!customValueHesitationCursor.isClosed()) {
                                    customValueHesitationCursor.close();
                                }
                            }
                        }
                        // The template cursor is closed in both branches, after the custom value
                        // step.
                        if (null != lastWarningCursor && !lastWarningCursor.isClosed()) {
                            lastWarningCursor.close();
                        }
                    }
                }
                // The resolution cursor is closed for every hesitation, also when no warning was
                // created.
                if (resCursor != null && !resCursor.isClosed()) {
                    resCursor.close();
                }
                mCursor.moveToNext();
            }
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        // Only the adapter opened at the start of this method is closed here.
        customValuesDBAdapter.close();
    }

	/*
	 * Rebuilds Stock objects from database rows through one adapter per table, and refreshes the
	 * assessments of an inventory. A stock is assembled from a hesitation row, its warning row and its
	 * resolution row, then filled with furniture, place, aspect, recipient, image paths, pin positions
	 * and, when a room is filled, extra fields. resetStock opens its adapters, does one lookup and
	 * closes them again. fillRoomWithStock opens none of the shared adapters, and it fills a room only
	 * once before marking it filled. updateAssessments walks the assessments of an inventory and
	 * refreshes each one by its row id.
	 */

	/**
	 * Rebuilds a Stock object from the information stored in the database
	 * @param stock the stock to reset
	 * @return the Stock object reset
	 */
	public Stock resetStock(Stock stock){ 
		// Starts from a fresh Stock, so the result keeps only what is copied or read below. If the
		// uid is not positive, the stock comes back empty. If the warning, hesitation or
		// resolution is missing, it comes back holding only the uid, dbId and room.
		Stock _stock = new Stock();
		
		// Opens every adapter used below; customValuesDBAdapter is not among them. Each one is
		// closed again at the end, whichever branch ran.
		hesitationAdapter.open();
		assessmentAdapter.open();
		itemAdapter.open();
		placeAdapter.open();
		warningAdapter.open();
		aspectAdapter.open();
		positionAdapter.open();
		recipientAdapter.open();
		resolutionAdapter.open();
		imageAdapter.open();
		hesitationImageAdapter.open();
		
		// Only a stock with a positive uid is looked up; a uid of zero or below returns the empty
		// Stock.
		if(stock.getUid() > 0){
			_stock.setUid(stock.getUid());
			_stock.setDbId(stock.getDbId());
			_stock.setRoom(stock.getRoom());
						
			// The warning row is found by the stock's dbId, and the hesitation is found by the
			// stock's string id, which is matched against the hesitation's reference.
			Cursor warningCursor = warningAdapter.getWarningByDbId(stock.getDbId());
			if(warningCursor != null && warningCursor.getCount() > 0){
				Cursor hesitationCursor = hesitationAdapter.getHesitationByRef(stock.getId());
				if(hesitationCursor != null && hesitationCursor.getCount() > 0) {
					// The resolution is reached through the hesitation's resolution_id. Everything
					// below, including the state, is filled only when that resolution exists.
					Cursor resoCursor = resolutionAdapter.getResolutionByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id")));
					if(resoCursor != null && resoCursor.getCount()>0){
						_stock.setState(resoCursor.getInt(resoCursor.getColumnIndex("value_of")));
						long hesitationID = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
						// dbId and uid are overwritten with the warning row's values, so the
						// result points at the warning row even if the argument's copies differed.
						_stock.setDbId(warningCursor.getLong(warningCursor.getColumnIndex("id")));
						_stock.setUid(warningCursor.getLong(warningCursor.getColumnIndex("uid")));
						_stock.setId(hesitationCursor.getString(hesitationCursor.getColumnIndex("reference")));
		
						// The creation date is worked out from the reference string by
						// getCreateDateFromId rather than read from a column.
						_stock.setCreationDate(DataManager.getCreateDateFromId(_stock.getId()));
						
						long idFurniture = hesitationCursor.getLong(hesitationCursor.getColumnIndex("furniture_id"));
						// Place comes from the hesitation's item_id column, while the aspect comes
						// from the warning row, not the hesitation.
						long idPlace = hesitationCursor.getLong(hesitationCursor.getColumnIndex("item_id"));
						long idAspect = warningCursor.getLong(warningCursor.getColumnIndex("aspect_id"));
							
						_stock.setComment(warningCursor.getString(warningCursor.getColumnIndex("comment")));
						// A comment stored as the literal text "null" becomes an empty comment.
						if(_stock.getComment().contentEquals("null")){
							_stock.setComment("");
						}
						
						Item furniture = itemAdapter.getItemObjectByDbId(idFurniture);
						Place place = placeAdapter.getPlaceObjectByDbId(idPlace);
						Aspect aspect = aspectAdapter.getAspectObjectByDbId(idAspect);
						
						// A lookup that returns null leaves the Stock's own default in place.
						if(furniture != null) _stock.setFurniture(furniture);
						if(place != null) _stock.setPlace(place);
						if(aspect != null){
							_stock.setAspect(aspect);
						}
							
						_stock.setPrice(warningCursor.getFloat(warningCursor.getColumnIndex("price")));
						_stock.setCoverage(warningCursor.getInt(warningCursor.getColumnIndex("coverage")));
						
						// Images are linked through a join table. Each hesitation-image row gives
						// an image_id, which is then resolved to a path. A path already in the
						// list is skipped, so two links to the same image add it only once.
						Cursor imageCursor = hesitationImageAdapter.getImageByHesitationId(hesitationID);
						if(imageCursor != null && imageCursor.getCount() > 0) {
							imageCursor.moveToFirst();
							while(!imageCursor.isAfterLast()){
								
								long idImage = imageCursor.getLong(imageCursor.getColumnIndex("image_id"));
									
								Cursor cursorImage = imageAdapter.getImageByDbId(idImage);
								if(cursorImage != null && cursorImage.getCount() > 0){
									String path = cursorImage.getString(cursorImage.getColumnIndex("path"));
									if(!_stock.getPictures().contains(path)){
										_stock.getPictures().add(path);
									}
								}
		
								// The per-image cursor is closed inside the loop, so no lookup
								// cursor is left open from one iteration to the next.
								if(cursorImage != null && !cursorImage.isClosed()){
									cursorImage.close();
								}
								imageCursor.moveToNext();
							}
							if(!imageCursor.isClosed()){
								imageCursor.close();
							}
						}
						// Also closes the cursor when it had no rows and the block above never
						// ran.
						if(imageCursor != null){
							imageCursor.close();
						}
		
						
						// A stored recurring value of 0 marks the stock as recurring. Any other
						// value, such as 1, marks it as not recurring.
						if(warningCursor.getInt(warningCursor.getColumnIndex("recurring")) == 0){
							_stock.setRecurring(true);
						}else{
							_stock.setRecurring(false);
						}
							// All position rows of the hesitation go into one Pin. Each row
							// becomes a Position made from its row id, its uid and a point read
							// from integer columns, so x=120 and y=45 give PointF(120.0, 45.0).
							// With no rows, setPins is never called and the stock keeps its
							// default pins.
							Cursor positionCursor = positionAdapter.getPositionByHesitationId(hesitationID);
							Pin pin = new Pin();
							
							if(positionCursor != null && positionCursor.getCount()>0){
								positionCursor.moveToFirst();
								while(!positionCursor.isAfterLast()){
													
									PointF pointTmp = new PointF(0, 0);
									if(positionCursor != null && positionCursor.getCount()>0){
										pointTmp.x = positionCursor.getInt(positionCursor.getColumnIndex("x"));
										pointTmp.y = positionCursor.getInt(positionCursor.getColumnIndex("y"));
											
										pin.getPositions().add(new Position(positionCursor.getLong(positionCursor.getColumnIndex("id")),
												positionCursor.getLong(positionCursor.getColumnIndex("uid")),
												pointTmp));
									}
									positionCursor.moveToNext();
								}
								if(!positionCursor.isClosed()){
									positionCursor.close();
								}
								
								_stock.setPins(pin);
							}
					
						//recipient
						long idRecipient = hesitationCursor.getLong(hesitationCursor.getColumnIndex("recipient_id"));
						// The recipient lookup result is set directly, without the null check used
						// for furniture, place and aspect.
						_stock.setRecipient(recipientAdapter.getRecipientObjectByDbId(idRecipient));
						
					}
					
					if(resoCursor != null && !resoCursor.isClosed()){
						resoCursor.close();
					}
				}
					
				if(hesitationCursor != null && !hesitationCursor.isClosed()){
					hesitationCursor.close();
				}
				
			}
			
			if(warningCursor != null && !warningCursor.isClosed()){
				warningCursor.close();
			}
		}
		// Every adapter opened at the start is closed here, though not in the same order.
		positionAdapter.close();
		aspectAdapter.close();
		
		hesitationAdapter.close();
		itemAdapter.close();
		recipientAdapter.close();
		placeAdapter.close();
		resolutionAdapter.close();
		warningAdapter.close();
		assessmentAdapter.close();
		imageAdapter.close();
		hesitationImageAdapter.close();
		
		return _stock;
	}
	
	/**
	 * Builds a room's stock list once: a room already marked filled is returned unchanged.
	 * Otherwise each hesitation of the room is checked against the given assessment, and the
	 * qualifying ones are turned into Stock objects. Unlike resetStock, this method neither opens
	 * nor closes the shared adapters.
	 */
	public Room fillRoomWithStock(Event event, Room room, long inventoryId, long assessmentID) {
		ArrayList<Stock> stockListTmp = new ArrayList<Stock>();
		
		if(!room.isFilled()){
			// Hesitations are matched by the room's dbId.
			Cursor hesitationCursor = hesitationAdapter.getHesitationByRoomId(room.getDbId());
			if(hesitationCursor != null && hesitationCursor.getCount() > 0){
				
				//stock loop
				hesitationCursor.moveToFirst();
				while(!hesitationCursor.isAfterLast()){

					long hesitationID = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
					long hesitationUID = hesitationCursor.getLong(hesitationCursor.getColumnIndex("uid"));
					
					// The warning must belong to both this hesitation and the given assessment. A
					// hesitation with no warning for that assessment yields no stock.
					Cursor warningCursor = warningAdapter.getWarningByHesitationAssessment(hesitationID, assessmentID);
					
					Cursor resoCursor = resolutionAdapter.getResolutionByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id")));
					if(resoCursor != null && resoCursor.getCount()>0 && resoCursor.moveToFirst()){
						
						if(warningCursor != null && warningCursor.getCount() > 0 && warningCursor.moveToFirst()){
							
							// Only hesitations whose resolution value_of is 1 become stocks; all
							// others are skipped. Before the stock is built, the hesitation row is
							// written back with the current time and the ids it already had, plus
							// the fixed values 0 and 1 in the two remaining positions.
							if(resoCursor.getInt(resoCursor.getColumnIndex("value_of")) == 1){
								hesitationAdapter.updateHesitation(	hesitationCursor.getLong(hesitationCursor.getColumnIndex("id")), 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("uid")), 
																			getCurrentTimeMillis(), 
																			0, 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("room_id")), 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("item_id")),  
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("furniture_id")),  
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id")), 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("aspect_id")), 
																			hesitationCursor.getLong(hesitationCursor.getColumnIndex("recipient_id")), 
																			1);
								
								// Built the same way as in resetStock, except that the room comes
								// from the argument and no state is set.
								Stock stockTmp = new Stock();
								stockTmp.setRoom(room);
								stockTmp.setDbId(warningCursor.getLong(warningCursor.getColumnIndex("id")));
								stockTmp.setUid(warningCursor.getLong(warningCursor.getColumnIndex("uid")));
								stockTmp.setId(hesitationCursor.getString(hesitationCursor.getColumnIndex("reference")));
								
								stockTmp.setCreationDate(DataManager.getCreateDateFromId(stockTmp.getId()));
								
								long idFurniture = hesitationCursor.getLong(hesitationCursor.getColumnIndex("furniture_id"));
								long idPlace = hesitationCursor.getLong(hesitationCursor.getColumnIndex("item_id"));
								long idAspect = warningCursor.getLong(warningCursor.getColumnIndex("aspect_id"));
								
								stockTmp.setComment(warningCursor.getString(warningCursor.getColumnIndex("comment")));
								if(stockTmp.getComment().contentEquals("null")){
									stockTmp.setComment("");
								}
								
								Item _furniture = itemAdapter.getItemObjectByDbId(idFurniture);
								Place _place = placeAdapter.getPlaceObjectByDbId(idPlace);
								Aspect _aspect = aspectAdapter.getAspectObjectByDbId(idAspect);
								
								
								if(_furniture != null){
									stockTmp.setFurniture(_furniture);
								}
								
								if(_place != null){
									stockTmp.setPlace(_place);
								}
								
								if(_aspect != null){
									stockTmp.setAspect(_aspect);
									System.out.println("Filling room with aspect "+_aspect.getType());
								}
								stockTmp.setPrice(warningCursor.getFloat(warningCursor.getColumnIndex("price")));
								stockTmp.setCoverage(warningCursor.getInt(warningCursor.getColumnIndex("coverage")));
								
								/*
								 * Loading hesitation images
								 */
								Cursor imageCursor = hesitationImageAdapter.getImageByHesitationId(hesitationID);
								if(imageCursor != null && imageCursor.getCount() > 0 && imageCursor.moveToFirst()){
									imageCursor.moveToFirst();
									while(!imageCursor.isAfterLast()) {
										
										long idImage = imageCursor.getLong(imageCursor.getColumnIndex("image_id"));
										
										Cursor cursorImage = imageAdapter.getImageByDbId(idImage);
										if(cursorImage != null && cursorImage.getCount() > 0){
											String path = cursorImage.getString(cursorImage.getColumnIndex("path"));
											if(!stockTmp.getPictures().contains(path)){
												stockTmp.getPictures().add(path);
											}
										}

										if(cursorImage != null && !cursorImage.isClosed()){
											cursorImage.close();
										}
										imageCursor.moveToNext();
									}
									
									if(!imageCursor.isClosed()){
										imageCursor.close();
									}
								}
								if(imageCursor != null){
									imageCursor.close();
								}

								
								if(warningCursor.getInt(warningCursor.getColumnIndex("recurring")) == 0){
									stockTmp.setRecurring(true);
								}else{
									stockTmp.setRecurring(false);
								}
									Cursor positionCursor = positionAdapter.getPositionByHesitationId(hesitationID);
									Pin pin = new Pin();
									
									if(positionCursor != null && positionCursor.getCount()>0){
										positionCursor.moveToFirst();
										while(!positionCursor.isAfterLast()){
											
											PointF pointTmp = new PointF(0, 0);
											if(positionCursor != null && positionCursor.getCount()>0){
												pointTmp.x = positionCursor.getInt(positionCursor.getColumnIndex("x"));
												pointTmp.y = positionCursor.getInt(positionCursor.getColumnIndex("y"));
												
												pin.getPositions().add(new Position(positionCursor.getLong(positionCursor.getColumnIndex("id")),
													positionCursor.getLong(positionCursor.getColumnIndex("uid")),
													pointTmp));
											}
											positionCursor.moveToNext();
										}
										if(!positionCursor.isClosed()){
											positionCursor.close();
										}
										
										stockTmp.setPins(pin);
									}
									
									if(positionCursor != null){
										positionCursor.close();
									}
							
								//recipient
								long idRecipient = hesitationCursor.getLong(hesitationCursor.getColumnIndex("recipient_id"));
								stockTmp.setRecipient(recipientAdapter.getRecipientObjectByDbId(idRecipient));
								
								/*
								 * load the extraFields
								 */
								long idExtraField;
								// Custom values are keyed by the hesitation's uid, not by its id
								// as images and positions are.
								Cursor customFieldCursor = customValuesDBAdapter.getCustomValueByHesitationId(hesitationUID);
								if(customFieldCursor != null && customFieldCursor.getCount() > 0){
									customFieldCursor.moveToFirst();
									while(!customFieldCursor.isAfterLast()){
										idExtraField = customFieldCursor.getLong(customFieldCursor.getColumnIndex("extra_field_id"));
										
										// The extra-field adapter comes from the MainActivity
										// manager and is opened again for each custom value.
										ExtraFieldsDBAdapter extraFieldDBAdapter = MainActivity.getManager().getExtraFieldsAdapter();
										extraFieldDBAdapter.open();
										
										Cursor fieldCursor = extraFieldDBAdapter.getExtraFieldByUid(idExtraField);
										if(fieldCursor != null && fieldCursor.getCount() > 0){
											
											//on recupere le champ name
											fieldCursor.moveToFirst();
											
											// The name column holds a JSON object keyed by locale.
											// With locale en, {"en":"Colour"} gives Colour, and a
											// missing key gives "error getting name". Text that is
											// not valid JSON leaves "JSON error".
											String name = "JSON error";
											JSONObject exJson;
											try {
												exJson = new JSONObject(fieldCursor.getString(fieldCursor.getColumnIndex("name")));
												
												name  = exJson.optString(MainActivity.getManager().getLocale(), "error getting name");
											} catch (JSONException e) {
												/*
												 * do nothing.
												 * keeps the default value 
												 */
											}
											
											ExtraField extraField = new ExtraField();
											extraField.setUid(fieldCursor.getLong(fieldCursor.getColumnIndex("uid")));
											extraField.setName(name);
											// A stored is_primary of 0 means primary, and any
											// other value means not primary.
											extraField.setIsPrimary(fieldCursor.getInt(fieldCursor.getColumnIndex("is_primary")) == 0 ? true : false);
											
											// Each pair links the field to the custom value's type
											// column. Pairs are appended in cursor order.
											Pair<ExtraField, String> pair = new Pair<ExtraField, String>(extraField, customFieldCursor.getString(customFieldCursor.getColumnIndex("type")));
											stockTmp.getExtraFields().add(pair);
											
										}
										
										if(fieldCursor != null && !fieldCursor.isClosed()){
											fieldCursor.close();
										}
										extraFieldDBAdapter.close();
										
										customFieldCursor.moveToNext();
									}
								}
								if(customFieldCursor != null && !customFieldCursor.isClosed()){
									customFieldCursor.close();
								}
								
								
								// Only stocks that passed the warning, resolution and value_of
								// checks reach the list.
								stockListTmp.add(stockTmp);
							}
							
							if(!warningCursor.isClosed()){
								warningCursor.close();
							}
						}
					}
					
					// Closes the warning cursor also when the resolution check failed and the
					// block above was skipped.
					if(warningCursor != null){
						warningCursor.close();
					}
					
					if(resoCursor != null && !resoCursor.isClosed()){
						resoCursor.close();
					}
					// The loop moves on whether or not this hesitation produced a stock.
					hesitationCursor.moveToNext();
				}
				
			}
			
			if(hesitationCursor != null && !hesitationCursor.isClosed()){
				hesitationCursor.close();
			}
			
			// The new list replaces any earlier one and is reordered by sortStockList. The room is
			// then flagged as filled, so later calls skip all queries. A room with no hesitations
			// still gets an empty list and is flagged.
			room.setStockList(stockListTmp);
			sortStockList(room);
			room.setFilled(true);
		}

		return room;
		
	}
	
	/**
	 * Refreshes all assessments of an inventory
	 * @param inventoryID
	 */
	public void updateAssessments(long inventoryID){
		// Opens the assessment adapter for the whole loop and refreshes each assessment of the
		// inventory by its row id. An inventory with no assessments only opens and closes the
		// adapter.
		assessmentAdapter.open();
		Cursor assessmentCursor = assessmentAdapter.getAssessmentByInventoryId(inventoryID);
		if(assessmentCursor != null && assessmentCursor.getCount() > 0){
			assessmentCursor.moveToFirst();
			while(!assessmentCursor.isAfterLast()){
				assessmentAdapter.refreshAssessment(assessmentCursor.getLong(assessmentCursor.getColumnIndex("id")));
				assessmentCursor.moveToNext();
			}
		}
		
		if(assessmentCursor != null && !assessmentCursor.isClosed()){
			assessmentCursor.close();
		}
		assessmentAdapter.close();
	}

    /*
     * Moves inventory data between the SQLite table adapters and the in-memory Event, Room, Stock and
     * Position objects. loadFullEventFromDb reads an event's input and output inventory rows and
     * rebuilds the room list of whichever one is current. duplicateAssessments seeds the output
     * inventory from the input one, or reloads it if it already exists, and then starts a sync.
     * createStockInDb, createSingleStock and savePositions write hesitation, warning, custom value and
     * position rows, and write the new ids back onto the passed objects. prepareRender turns the
     * current inventory into an HTML report file. Each method opens the adapters it uses and closes
     * them before returning.
     */

    /*
        Load all possible data from an event
     */
    public void loadFullEventFromDb(Event e) {
        /*
           Load the event's Inventories, and select which one is current (output or input)
         */
        long eventId = e.getDbId();

        // Holds every inventory row of the event; the "type" column says whether a row is the
        // input or the output inventory.
        Cursor inventory;

        inventoryAdapter.open();
        inventory = inventoryAdapter.getInventoryByEventId(eventId);


        // With no rows, only a notice is printed and both inventory objects keep whatever values
        // they already had.
        if (inventory != null && inventory.getCount() > 0) {
            inventory.moveToFirst();
            while (!inventory.isAfterLast()) {
                // The row type picks the inventory object to fill, with type code 0 for input and
                // 1 for output, the same codes prepareRender uses. Rows of any other type are
                // skipped, and a later row of the same type overwrites an earlier one.
                if (inventory.getString(inventory.getColumnIndex("type")).contentEquals("input")) {
                    e.getInputInv().setDbId(inventory.getLong(inventory.getColumnIndex("id")));
                    e.getInputInv().setUid(inventory.getLong(inventory.getColumnIndex("uid")));
                    e.getInputInv().setType(0);
                    // is_finished always sets finished and current to opposite values, so each
                    // inventory ends up either finished or current, never both.
                    if (inventory.getInt(inventory.getColumnIndex("is_finished")) == 0) {
                        e.getInputInv().setFinished(true);
                        e.getInputInv().setCurrent(false);
                    } else {
                        e.getInputInv().setFinished(false);
                        e.getInputInv().setCurrent(true);
                    }
                } else if (inventory.getString(inventory.getColumnIndex("type")).contentEquals("output")) {
                    e.getOutputInv().setDbId(inventory.getLong(inventory.getColumnIndex("id")));
                    e.getOutputInv().setUid(inventory.getLong(inventory.getColumnIndex("uid")));
                    e.getOutputInv().setType(1);
                    if (inventory.getInt(inventory.getColumnIndex("is_finished")) == 0) {
                        e.getOutputInv().setFinished(true);
                        e.getOutputInv().setCurrent(false);
                    } else {
                        e.getOutputInv().setFinished(false);
                        e.getOutputInv().setCurrent(true);
                    }
                }
                inventory.moveToNext();
            }
        } else System.out.println("NO INV FOR EVENT : " + e.getTitle());
        // Closed on the empty path too, before the adapter itself is closed.
        if(inventory!=null && !inventory.isClosed()){inventory.close();}
        inventoryAdapter.close();


        /*
            Load the assessments/rooms from current inventory
         */
        assessmentAdapter.open();
        roomAdapter.open();

        // Input rooms load only when the input is current, has a saved row (db id above 0) and the
        // event has no rooms yet, so a repeated call does not add the same rooms twice.
        if (e.getInputInv().isCurrent() && (e.getRoomList().size()==0) && e.getInputInv().getDbId() > 0)
        {
            Cursor rooms;
            rooms = assessmentAdapter.getAssessmentByInventoryId(e.getInputInv().getDbId());
            if (rooms!=null && rooms.getCount() > 0)
            {
                rooms.moveToFirst();
                while( ! rooms.isAfterLast() )
                {
                    // Each assessment row ties one room to the inventory; its own id is the
                    // assessment id that fillRoomWithStock receives for that room.
                    long roomId = rooms.getLong(rooms.getColumnIndex("room_id"));
                    Room r = roomAdapter.getRoomObjectByDbId(roomId) ;

                    this.fillRoomWithStock(e, r, e.getInputInv().getDbId(), rooms.getLong(rooms.getColumnIndex("id")));

                    e.getRoomList().add(r);
                    rooms.moveToNext();
                }
            }
            if(rooms!=null && !rooms.isClosed()){rooms.close();}
        }

        roomAdapter.close();
        assessmentAdapter.close();


        /*
            Load assessments/room from current inventory (output)
         */
        assessmentAdapter.open();
        roomAdapter.open();

        // Runs only if the input branch added no rooms, so an event with rooms already loaded
        // never gets output rooms mixed in.
        if (e.getOutputInv().isCurrent() && (e.getRoomList().size()==0))
        {
            if (e.getOutputInv().getDbId() > 0){
                Cursor rooms;
                rooms = assessmentAdapter.getAssessmentByInventoryId(e.getOutputInv().getDbId());
                if (rooms!=null && rooms.getCount() > 0)
                {
                    rooms.moveToFirst();
                    while(! rooms.isAfterLast())
                    {
                        long roomId = rooms.getLong(rooms.getColumnIndex("room_id"));

                        Room r = roomAdapter.getRoomObjectByDbId(roomId) ;

                        this.fillRoomWithStock(e, r, e.getOutputInv().getDbId(), rooms.getLong(rooms.getColumnIndex("id")));

                        e.getRoomList().add(r);
                        rooms.moveToNext();
                    }
                }
                if(rooms!=null && !rooms.isClosed()){rooms.close();}
            }
        }
        roomAdapter.close();
        assessmentAdapter.close();


        // The input inventory takes the event's room list only if its own list is empty.
        if (e.getInputInv().getRoomList().isEmpty())
            e.getInputInv().setRoomList(e.getRoomList());
        // Once the input is finished, the output inventory is given the event's room list as well.
        if (e.getInputInv().isFinished()){
                e.getOutputInv().setRoomList(e.getRoomList());
        }

        // Called last, after both inventories have their room lists set.
        updateEvent(e);

    }

    /**
     * Picks the current inventory, input first, and builds its label and path part. For example,
     * an event uid of 42 with the output current gives "42_output". If neither is current, type
     * stays -1, the name is "42_" and no report is attached.
     */
    public void prepareRender(Event e) {
            String inventoryPath = "";
            String inventoryStatus = "";
            String inventoryUid = Long.toString(e.getUid());
            int type = -1;


            if (e.getInputInv().isCurrent()) {
                inventoryPath = "input";
                inventoryStatus = getAct().getResources().getString(R.string.label_input);
                type = 0;
            } else if (e.getOutputInv().isCurrent()) {
                inventoryPath = "output";
                inventoryStatus = getAct().getResources().getString(R.string.label_output);
                type = 1;
            }


            /*
                GENERATE & SAVE INVENTORY HTML DATA
             */

            String content = ReportFactory.generateInventoryHTML(e, inventoryStatus, type);
            // The file name combines the event uid with the inventory path chosen above.
            String fileName = inventoryUid + "_" + inventoryPath;

            FileManager fm = new FileManager();
            // Built from the same directory index 3 and file name, plus ".html", that the save
            // call below receives. The File only records this path.
            String reportFilePath = FileManager.getDirPath(FileManager.INVENTORY) + fileName + ".html";
            fm.saveFileInDir(fileName, content, FileManager.INVENTORY);

            File report = new File(reportFilePath);



            // The report goes to the inventory that matches the type code chosen at the top.
            if (type == 0)
                e.getInputInv().setReport(report);
            else if (type == 1)
                e.getOutputInv().setReport(report);


    }
    /**
     * Saves one stock under the hesitation whose uid is assessmUid, then saves each of its pins as
     * a position linked to that hesitation's db id.
     */
    public void createSingleStock(Stock warning, long assessmUid)
    {
        // The resolution with value 1 is looked up once, and its db id is stored on the hesitation
        // whether it is updated or created.
        resolutionAdapter.open();
        hesitationAdapter.open();

        long hesitId;
        long warnId;
        long resolId = resolutionAdapter.getResolutionDbIdByValue(1);

        // A hesitation is matched by uid here, not by db id. If one exists, it is updated in place
        // and keeps its db id.
        Cursor hes = hesitationAdapter.getHesitationByUid(assessmUid);
        if (hes != null && hes.getCount() > 0 )
        {
            /*
        Update current Hesitation or Create if does not exists
         */

            hesitId = hes.getLong(hes.getColumnIndex("id"));
            hesitationAdapter.updateHesitation(hesitId,
                        assessmUid,
                        getCurrentTimeMillis(),
                        0,
                        warning.getRoom().getDbId(),
                        warning.getPlace().getDbId(),
                        warning.getFurniture().getDbId(),
                        resolId,
                        warning.getAspect().getDbId(),
                        warning.getRecipient().getDbId(),
                        0);

            hesitId = hes.getLong(hes.getColumnIndex("id"));
        }
        else
        {
            // In this branch, assessmUid becomes the new hesitation's uid, and the flag passed is
            // true, where createStockInDb passes false.
            hesitId = hesitationAdapter.createHesitation(assessmUid,
                                                            getCurrentTimeMillis(),
                                                            getCurrentTimeMillis(),
                                                            warning.getRoom().getDbId(),
                                                            warning.getPlace().getDbId(),
                                                            warning.getFurniture().getDbId(),
                                                            resolId,
                                                            warning.getRecipient().getDbId(),
                                                            warning.getAspect().getDbId(),
                                                            true,
                                                            tabId,
                                            warning.getId());
        }

        if (hes!=null)
            hes.close();
        hesitationAdapter.close();

        Log.d("Single", "hesId: " + hesitId);

        /*
        *   Update current Position(s) or Create if does not exists
         */
        long uid;
        Cursor w;
        roomAdapter.open();
        positionAdapter.open();
        // A pin whose db id finds a stored row is updated with its existing uid. Any other pin
        // gets a fresh uid from getCurrentTimeMillis, is created under hesitId, and has its new db id
        // written back so a later save updates it instead of creating it again.
        for(int i=0; i<warning.getPins().getPositions().size(); i++) {
            Position p = warning.getPins().getPositions().get(i);
            w = positionAdapter.getPositionByDbId(p.getDbId());
            if (w != null && w.getCount() > 0) {
                warnId = p.getDbId();

                positionAdapter.updatePosition(warnId,
                                                p.getUid(),
                                                getCurrentTimeMillis(),
                                                0,
                                                p.getCoord().x,
                                                p.getCoord().y);
            } else {
                warnId = 0;
                uid = getCurrentTimeMillis();
                p.setUid(uid);
                warnId = positionAdapter.createPosition(warnId,
                        uid,
                        getCurrentTimeMillis(),
                        getCurrentTimeMillis(),
                        p.getCoord().x,
                        p.getCoord().y,
                        hesitId);
                p.setDbId(warnId);
            }

            // Each position cursor is closed inside the loop, so only one is open at a time.
            if (w != null && !w.isClosed()) w.close();
        }
        roomAdapter.close();
        positionAdapter.close();



        resolutionAdapter.close();




    }


    /*
        CREATE STOCK IN DB
     */

    public Stock createStockInDb(Event e, Stock stock) {
        // w is the same object as the argument, so the caller's Stock receives the new db id and
        // uid. If no assessment matches, it is returned unchanged.
        Stock w = stock;

        hesitationAdapter.open();
        warningAdapter.open();
        assessmentAdapter.open();
        resolutionAdapter.open();
        roomAdapter.open();
        customValuesDBAdapter.open();
        extraFieldsDBAdapter.open();


        long hesitationId = 0;
        long assessmId;
        long recurringHes=0;
        long resolId = 0, warnId = 0;
        Cursor ass;

        resolId = resolutionAdapter.getResolutionDbIdByValue(1);

        // The assessment is found by the stock's room and the current inventory of the
        // MainActivity manager's current event. The Event parameter is not used for this lookup.
        ass = assessmentAdapter.getAssessmentByRoomInv(stock.getRoom().getDbId(), MainActivity.getManager().getCurrent().getCurrentInv().getDbId() );

        if (ass != null && ass.getCount() > 0)
        {
            assessmId = ass.getLong(ass.getColumnIndex("id"));



            /*
                create Hesitation
            */


            try {Thread.sleep(300);} catch (InterruptedException ee) {Thread.currentThread().interrupt();}
                // One getCurrentTimeMillis value serves as the hesitation's uid and both of its
                // timestamps. The custom values below are linked through this uid, not through the
                // hesitation's db id.
                recurringHes = getCurrentTimeMillis();
                hesitationId = hesitationAdapter.createHesitation(recurringHes,
                                                        recurringHes,
                                                        recurringHes,
                                                        stock.getRoom().getDbId(),
                                                        stock.getPlace().getDbId(),
                                                        stock.getFurniture().getDbId(),
                                                        resolId,
                                                        stock.getRecipient().getDbId(),
                                                        stock.getAspect().getDbId(),
                                                        false,
                                                        tabId,
                                        stock.getId());


                // Extra fields are pairs of field and value. Only the first two are stored; the
                // first is stored when present, and the second only when the list has two or more
                // entries.
                if (stock.getExtraFields().size()>0 && stock.getExtraFields().get(0) != null && stock.getExtraFields().size() >=1) {
                    long recurringCV = getCurrentTimeMillis();
                    customValuesDBAdapter.createCustomValue(recurringCV,
                                                            recurringCV,
                                                            recurringCV,
                                                            stock.getExtraFields().get(0).first.getUid(),
                                                            recurringHes,
                                                            stock.getExtraFields().get(0).second,
                                                            0
                                                            );
                    if (stock.getExtraFields().size() >= 2) {
                        long recurringCV2 = Math.max(getCurrentTimeMillis(), recurringCV + 1);
                        customValuesDBAdapter.createCustomValue(recurringCV2,
                                                                recurringCV2,
                                                                recurringCV2,
                                                                stock.getExtraFields().get(1).first.getUid(),
                                                                recurringHes,
                                                                stock.getExtraFields().get(1).second,
                                                                0);
                    }
                }

            // Pauses 300 ms before the next getCurrentTimeMillis value is taken. An interrupt ends the
            // pause early and sets the thread's interrupt flag again.
            try {Thread.sleep(300);} catch (InterruptedException ee) {Thread.currentThread().interrupt();}

            /*
                create Warning
            */
                long recurringWarn = getCurrentTimeMillis();
                // The warning links to the hesitation's db id and the assessment's db id, and
                // carries the stock's price, coverage and comment, the value-1 resolution and a
                // false flag.
                warnId = warningAdapter.createWarning(recurringWarn,
                                                        recurringWarn,
                                                        recurringWarn,
                                                        hesitationId,
                                                        assessmId,
                                                        stock.getAspect().getDbId(),
                                                        stock.getPrice(),
                                                        stock.getCoverage(),
                                                        stock.getComment(),
                                                        resolId,
                        false);

                // The new db id and uid are written back onto the stock that the method returns.
                w.setDbId(warnId);
                w.setUid(recurringWarn);

                // The same extra fields are stored again, this time against the warning's uid with
                // the hesitation link set to 0. Each field therefore ends up in two custom value
                // rows; two extra fields give four rows in total.
                if (stock.getExtraFields().size()>0 && stock.getExtraFields().get(0) != null) {
                    long recurringCV = getCurrentTimeMillis();
                    customValuesDBAdapter.createCustomValue(recurringCV,
                                                            recurringCV,
                                                            recurringCV,
                                                            stock.getExtraFields().get(0).first.getUid(),
                                                            0,
                                                            stock.getExtraFields().get(0).second,
                                                            recurringWarn);
                    if (stock.getExtraFields().size() >= 2) {
                        long recurringCV2 = Math.max(getCurrentTimeMillis(), recurringCV + 1);
                        customValuesDBAdapter.createCustomValue(recurringCV2,
                                recurringCV2,
                                recurringCV2,
                                stock.getExtraFields().get(1).first.getUid(),
                                0,
                                stock.getExtraFields().get(1).second,
                                recurringWarn);
                    }
                }

        }
        if (ass != null)
            ass.close();



        extraFieldsDBAdapter.close();
        customValuesDBAdapter.close();
        roomAdapter.close();
        resolutionAdapter.close();
        assessmentAdapter.close();
        warningAdapter.close();
        hesitationAdapter.close();




        return w;
    }

    /**
     * Fills the output inventory's room list. If the output has no assessments, it copies the
     * input's rooms into new output assessments; otherwise it reloads the existing output
     * assessments. Afterwards the event's room list points at the output list.
     */
    public void duplicateAssessments(Event e) {
        

        long outputInvId = e.getOutputInv().getDbId();
        long inputInvId = e.getInputInv().getDbId();
        Cursor rooms, hesitations, warnings, resol;
        Room r;
        long assessmId;

        assessmentAdapter.open();
        hesitationAdapter.open();
        warningAdapter.open();
        roomAdapter.open();
        resolutionAdapter.open();

        rooms = assessmentAdapter.getAssessmentByInventoryId(outputInvId);


        // The output assessment count picks the branch: 0 means the rooms are copied from the
        // input inventory, and any positive count means the existing output rooms are reloaded.
        if (rooms != null && (rooms.getCount() ==0)) {
            rooms = assessmentAdapter.getAssessmentByInventoryId(inputInvId);
            if (rooms != null && rooms.getCount() > 0) {

                rooms.moveToFirst();
                while (!rooms.isAfterLast()) {   //loop trough Rooms

                    long roomId = rooms.getLong(rooms.getColumnIndex("room_id"));
                    r = roomAdapter.getRoomObjectByDbId(roomId);
                    // Each input room gets a new output assessment with fresh getCurrentTimeMillis
                    // identifiers and a last argument of 1. Its db id is used both for the copied
                    // warnings and for filling the room.
                    assessmId = assessmentAdapter.createAssessment(getCurrentTimeMillis(),
                            getCurrentTimeMillis(),
                            getCurrentTimeMillis(),
                            outputInvId,
                            r.getDbId(),
                            1);

                    // Hesitations are fetched by room id, not by inventory, so every hesitation
                    // recorded for that room is considered.
                    hesitations = hesitationAdapter.getHesitationByRoomId(roomId);
                    if (hesitations!= null && hesitations.getCount() > 0){
                        hesitations.moveToFirst();

                        while(!hesitations.isAfterLast()) {
                            long hesiId = hesitations.getLong(hesitations.getColumnIndex("id"));
                            warnings = warningAdapter.getWarningByHesitationId(hesiId);
                            if (warnings != null && warnings.getCount() > 0) {

                                // The hesitation's resolution_id picks the resolution row, and a
                                // warning is copied only when that row's value_of is 1.
                                resol = resolutionAdapter.getResolutionByDbId(hesitations.getLong(hesitations.getColumnIndex("resolution_id")));
                                if (resol!=null && resol.getCount()>0){
                                    if (resol.getInt(resol.getColumnIndex("value_of")) == 1) {

                                        long uid = getCurrentTimeMillis();
                                        boolean recurring = warnings.getLong(warnings.getColumnIndex("recurring")) == 0;
                                        // The copy stays on the same hesitation but moves to the
                                        // new assessment. It keeps the aspect, comment and
                                        // resolution, and resets price and coverage to 0.
                                        warningAdapter.createWarning(uid, uid, uid,
                                                hesiId,
                                                assessmId,
                                                warnings.getLong(warnings.getColumnIndex("aspect_id")),
                                                (float) 0.0,
                                                0,
                                                warnings.getString(warnings.getColumnIndex("comment")),
                                                resol.getLong(resol.getColumnIndex("id")),
                                                recurring);
                                    }
                                }


                                if (resol != null && !resol.isClosed())
                                    resol.close();
                            }

                            if (warnings != null && !warnings.isClosed())
                                warnings.close();


                            hesitations.moveToNext();
                        }
                    }

                    if (hesitations != null && !hesitations.isClosed())
                        hesitations.close();

                    // The room is filled after its warnings are copied, so the copies are included
                    // in what fillRoomWithStock loads for the new assessment.
                    Room res = fillRoomWithStock(e, r, outputInvId, assessmId);

                    e.getOutputInv().getRoomList().add(res);
                    rooms.moveToNext();
                }
            }

            if (rooms!=null && !rooms.isClosed())
                rooms.close();
        }
        else if (rooms != null && rooms.getCount() > 0)
        {
            // Starts from a fresh list so that reloading does not add rooms to ones already held.
            e.getOutputInv().setRoomList(new ArrayList<Room>());
            rooms.moveToFirst();
            while( ! rooms.isAfterLast() )
            {
                long roomId = rooms.getLong(rooms.getColumnIndex("room_id"));
                r = roomAdapter.getRoomObjectByDbId(roomId) ;

                Room res = fillRoomWithStock(e, r, outputInvId, rooms.getLong(rooms.getColumnIndex("id")));

                e.getOutputInv().getRoomList().add(res);
                rooms.moveToNext();
            }
        }

        if (rooms!=null && !rooms.isClosed()){
            rooms.close();
        }
        // After either branch, the event's room list is the output inventory's list.
        e.setRoomList(e.getOutputInv().getRoomList());

        roomAdapter.close();
        resolutionAdapter.close();
        warningAdapter.close();
        hesitationAdapter.close();
        assessmentAdapter.close();

        // The inventory sync starts only after every adapter opened here has been closed.
        MainActivity.getManager().getSyncManager().startInventorySync(MainActivity.getManager().getAct());

    }


    /**
     * Linear search by room db id; returns the first match, or null when no room has that id.
     */
    public Room fetchRoomById(long roomId) {
        Room r;

        for (int i = 0; i<roomList.size(); i++) {
            if (roomList.get(i).getDbId() == roomId) {
                r = roomList.get(i);
                return r;
            }
        }

        return null;
    }



    public void savePositions(Stock w) {
        // Positions are linked to the stock's hesitation, which is read from the stored warning
        // row.
        Cursor warn, pos;
        long warnId, hesitationId;

        warningAdapter.open();
        positionAdapter.open();

        Log.d("POSITION", "Stock dbid: " + w.getDbId());
        warn = warningAdapter.getWarningByDbId(w.getDbId());

        // With no warning row for the stock's db id, no positions are saved.
        if (warn != null && warn.getCount() > 0) {
            hesitationId = warn.getLong(warn.getColumnIndex("hesitation_id"));
            Log.d("POSITION", "hesid: " + hesitationId);
            for(int i=0; i<w.getPins().getPositions().size(); i++) {
                Position p = w.getPins().getPositions().get(i);
                pos = positionAdapter.getPositionByDbId(p.getDbId());
                if (pos != null && pos.getCount() > 0) {
                    warnId = p.getDbId();
                    positionAdapter.updatePosition(warnId,
                            p.getUid(),
                            getCurrentTimeMillis(),
                            0,
                            p.getCoord().x,
                            p.getCoord().y);
                } else {
                    // A new position gets a fresh uid and is created under the warning's
                    // hesitation. Both the new db id and the uid are written back onto the pin so
                    // a later call updates it instead of creating it again.
                    long uid = getCurrentTimeMillis();
                    warnId = 0;
                    warnId = positionAdapter.createPosition(warnId,
                            uid,
                            getCurrentTimeMillis(),
                            getCurrentTimeMillis(),
                            p.getCoord().x,
                            p.getCoord().y,
                            hesitationId);
                    p.setDbId(warnId);
                    p.setUid(uid);
                }
                // Each position cursor is closed as soon as its pin is handled.
                if(pos!=null && !pos.isClosed())
                    pos.close();
            }
            // A live position of the hesitation that is no longer among the stock's pins is
            // marked deleted, so the next upload carries it as deleted.
            pos = positionAdapter.getPositionByHesitationId(hesitationId);
            while (pos != null && !pos.isAfterLast()) {
                boolean kept = false;
                for (Position p : w.getPins().getPositions())
                    kept |= p.getDbId() == pos.getLong(pos.getColumnIndex("id"));
                if (!kept)
                    positionAdapter.updatePosition(pos.getLong(pos.getColumnIndex("id")),
                            pos.getLong(pos.getColumnIndex("uid")),
                            getCurrentTimeMillis(),
                            getCurrentTimeMillis(),
                            pos.getFloat(pos.getColumnIndex("x")),
                            pos.getFloat(pos.getColumnIndex("y")));
                pos.moveToNext();
            }
            if(pos!=null && !pos.isClosed())
                pos.close();
        }

        if(warn!=null && !warn.isClosed())
            warn.close();

        warningAdapter.close();
        positionAdapter.close();
    }

    /*
     * Loads an event's inventories from the local database and prepares its output inventory, each job
     * inside an AsyncTask that shows a non-cancelable spinner dialog while the database work runs in
     * the background. LoadTask reads the event's inventory rows into its input and output inventory
     * objects, may rebuild the event's room list from the input inventory's assessments, hands the
     * event to updateEvent and then opens InventoryActivity. DuplicateTask either copies the input
     * inventory's assessments, warnings and custom values into a still-empty output inventory or loads
     * the rooms the output inventory already has, makes that room list the event's, and then starts
     * inventory sync. Both tasks share the class's adapter fields, opening each one before their
     * queries and closing it when their work is done.
     */

    /**
     * This AsyncTask loads the inventory data of an event from the database.
     * It fills the input and output inventory attributes and, if the input inventory is current,
     * rebuilds the room list of the event from the assessments of the input inventory.
     * AsyncTask so we can show a LoadingScreen to the user while the data is filled.
     * Afterwards the InventoryActivity is started.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Built in the constructor with back-press cancel disabled; it is shown in onPreExecute,
         * and whether it is still showing in onPostExecute decides whether InventoryActivity gets
         * started.
         */
        ProgressDialog progress;
        MainActivity activity;
        /**
         * The event whose inventories and room list are filled in place; the same object is handed
         * to updateEvent at the end of doInBackground.
         */
        Event event;

        public LoadTask(Event evnt) {
            // The activity comes from the enclosing DataManager and serves both as the dialog's
            // context and as the starter of InventoryActivity.
            activity = getAct();
            event = evnt;
            progress = new ProgressDialog(activity);
            progress.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the spinner is already visible while
            // the database is read.
            progress.setMessage(activity.getResources().getString(R.string.stock_loading));
            progress.setIndeterminate(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // InventoryActivity is opened only when the dialog is still showing, so if it was
            // dismissed elsewhere in the meantime no navigation happens.
            if (progress.isShowing()) {
                progress.dismiss();

                Intent actIntent = new Intent(activity, InventoryActivity.class);
                activity.startActivity(actIntent);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor_inv;
            long eId = event.getDbId();
            // The inventory adapter is opened and closed around this single query, before the
            // assessment and room adapters are opened below.
            inventoryAdapter.open();
            cursor_inv = inventoryAdapter.getInventoryByEventId(eId);
            if (cursor_inv != null) {
                // Each row is one inventory of the event, and its type column picks which object
                // receives it: "input" fills getInputInv() with type code 0, "output" fills
                // getOutputInv() with type code 1, and rows of any other type are skipped. If two
                // rows share a type, the later row overwrites the earlier one.
                if (cursor_inv.getCount() > 0) { //if there is an inventory in it

                    //move to first element and go through until end of table
                    //fill inventory object
                    cursor_inv.moveToFirst();
                    while (!cursor_inv.isAfterLast()) {
                        if (cursor_inv.getString(cursor_inv.getColumnIndex("type")).contentEquals("input")) {
                            event.getInputInv().setDbId(cursor_inv.getLong(cursor_inv.getColumnIndex("id")));
                            event.getInputInv().setUid(cursor_inv.getLong(cursor_inv.getColumnIndex("uid")));
                            event.getInputInv().setType(0);
                            // The is_finished value sets both flags together: 0 gives finished
                            // true and current false, any other value gives finished false and
                            // current true, so the two flags always end up opposite after loading.
                            if (cursor_inv.getInt(cursor_inv.getColumnIndex("is_finished")) == 0) {
                                event.getInputInv().setFinished(true);
                                event.getInputInv().setCurrent(false);
                            } else {
                                event.getInputInv().setFinished(false);
                                event.getInputInv().setCurrent(true);
                            }

                        } else if (cursor_inv.getString(cursor_inv.getColumnIndex("type")).contentEquals("output")) {
                            event.getOutputInv().setDbId(cursor_inv.getLong(cursor_inv.getColumnIndex("id")));
                            event.getOutputInv().setUid(cursor_inv.getLong(cursor_inv.getColumnIndex("uid")));
                            event.getOutputInv().setType(1);
                            if (cursor_inv.getInt(cursor_inv.getColumnIndex("is_finished")) == 0) {
                                event.getOutputInv().setFinished(true);
                                event.getOutputInv().setCurrent(false);
                            } else {
                                event.getOutputInv().setFinished(false);
                                event.getOutputInv().setCurrent(true);
                            }
                        }
                        cursor_inv.moveToNext();
                    }
                }
            }
            // The cursor is closed whether or not it held rows, which also covers the empty case
            // skipped above.
            if (cursor_inv != null && !cursor_inv.isClosed()) {
                cursor_inv.close();
            }
            inventoryAdapter.close();

            assessmentAdapter.open();
            Cursor cursor_asmt;
            // Both adapters stay open for the whole loop because every assessment row needs a room
            // lookup.
            roomAdapter.open();

            // load Input inventory
            if (event.getInputInv().isCurrent() && event.getRoomList().size() != 0) {
                event.setRoomList(new ArrayList<Room>());

                // A database id of 0 or less means the input inventory has no row, which leaves
                // the freshly created empty list in place.
                if (event.getInputInv().getDbId() > 0) {
                    cursor_asmt = assessmentAdapter.getAssessmentByInventoryId(event.getInputInv().getDbId());
                    long rid;
                    if (cursor_asmt != null) {
                        if (cursor_asmt.getCount() > 0) {
                            cursor_asmt.moveToFirst();
                            while (!cursor_asmt.isAfterLast()) {
                                // Each assessment row links the input inventory to one room, so
                                // the rebuilt list gets one Room per assessment, in cursor order.
                                rid = cursor_asmt.getLong(cursor_asmt.getColumnIndex("room_id"));

                                Room r = roomAdapter.getRoomObjectByDbId(rid);
                                // fillRoomWithStock receives the input inventory's id and the
                                // current assessment's id, so the stock it loads belongs to this
                                // assessment only.
                                fillRoomWithStock(this.event, r, event.getInputInv().getDbId(), cursor_asmt.getLong(cursor_asmt.getColumnIndex("id"))); // fill room with its stock

                                event.getRoomList().add(r);
                                cursor_asmt.moveToNext();
                            }
                        }
                    }
                    if (cursor_asmt != null && !cursor_asmt.isClosed()) {
                        cursor_asmt.close();
                    }

                }

            }
            roomAdapter.close();
            assessmentAdapter.close();
            //then save the roomlist to the input inventory
            this.event.getInputInv().setRoomList(this.event.getRoomList());

            // hand this over to updateEvent
            updateEvent(this.event);

            return null;
        }
    }

    /**
     * This AsyncTask duplicates an Inventory when creating a new one.
     * It is done that way so we can show a LoadingScreen so the user can see that something is going on.
     * If the output inventory has no assessments yet, it duplicates the assessment, hesitation, warning and
     * custom value data of the input inventory to the output inventory; otherwise it loads the rooms
     * of the output inventory.
     */
    public class DuplicateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built in the constructor; its message is picked in onPreExecute depending on whether the
         * output inventory already has assessments.
         */
        ProgressDialog progress;
        Event event;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Cursor check_cursor;
            assessmentAdapter.open();
            // This query runs on the UI thread only to choose the dialog text; doInBackground
            // repeats the same query to decide which branch to take.
            check_cursor = assessmentAdapter.getAssessmentByInventoryId(event.getOutputInv().getDbId());
            if (check_cursor != null) {
                // Zero assessments means the output inventory is about to be filled from the
                // input, so the duplicate message is shown; otherwise the retrieve message is
                // shown, and a null cursor leaves the message unset.
                if (check_cursor.getCount() == 0) {
                    progress.setMessage(getAct().getResources().getString(R.string.stock_duplicate));
                } else {
                    progress.setMessage(getAct().getResources().getString(R.string.stock_retrieve));
                }
            }
            if (check_cursor != null && !check_cursor.isClosed()) {
                check_cursor.close();
            }
            assessmentAdapter.close();
            progress.setIndeterminate(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progress.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progress.isShowing()) {
                progress.dismiss();
                // Sync starts only after the dialog was still showing, so it follows the
                // duplication or loading done in doInBackground.
                MainActivity.getManager().getSyncManager().startInventorySync(MainActivity.getManager().getAct());
            }
        }

        public DuplicateTask(Event evnt) {
            event = evnt;
            progress = new ProgressDialog(getAct());
            progress.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor_asmt_input;

            // Both ids are read once up front; the output id becomes the owner of every new
            // assessment and the input id is the source of the rooms that get copied.
            long outputInventory = this.event.getOutputInv().getDbId();

            long inputInventory = this.event.getInputInv().getDbId();

            long roomId, hesitationUid, hesitationId, warningId, assessmentId, now, recurring;

            int vof;

            // All of these adapters stay open for the whole copy and are closed together at the
            // end; the inventory adapter is opened separately for each room.
            assessmentAdapter.open();
            hesitationAdapter.open();
            warningAdapter.open();
            roomAdapter.open();

            resolutionAdapter.open();
            extraFieldsDBAdapter.open();
            customValuesDBAdapter.open();

            // The output inventory is checked first, and copying only happens when it has zero
            // assessments, so running the task a second time loads the existing rooms instead of
            // copying them again.
            cursor_asmt_input = assessmentAdapter.getAssessmentByInventoryId(outputInventory);

            if (cursor_asmt_input != null && cursor_asmt_input.getCount() == 0) {
                if (cursor_asmt_input != null && !cursor_asmt_input.isClosed()) {
                    cursor_asmt_input.close();
                }

                // The same cursor variable is reused for the input inventory's assessments, which
                // drive one copied room each.
                cursor_asmt_input = assessmentAdapter.getAssessmentByInventoryId(inputInventory);

                if (cursor_asmt_input != null && cursor_asmt_input.getCount() > 0) {
                    //create copy of each room from inventory input
                    cursor_asmt_input.moveToFirst();
                    while (!cursor_asmt_input.isAfterLast()) {

                        roomId = cursor_asmt_input.getLong(cursor_asmt_input.getColumnIndex("room_id"));

                        Room r = roomAdapter.getRoomObjectByDbId(roomId);

                        //creates new room assessed row in inventory belonging to this room id
                        assessmentId = assessmentAdapter.createAssessment(getCurrentTimeMillis(), getCurrentTimeMillis(), getCurrentTimeMillis(), outputInventory, r.getDbId(), 0);

                        // update inventory
                        inventoryAdapter.open();
                        // The output inventory is refreshed after every new assessment rather than
                        // once after the loop.
                        inventoryAdapter.refreshInventory(outputInventory);
                        inventoryAdapter.close();

                        //hesitation cursor for the room id
                        Cursor hesitationCursor = hesitationAdapter.getHesitationByRoomId(roomId);

                        if (hesitationCursor != null && hesitationCursor.getCount() > 0) {   //fill hesitations and if there warning and extra fields
                            hesitationCursor.moveToFirst();
                            while (!hesitationCursor.isAfterLast()) {
                                hesitationId = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
                                hesitationUid = hesitationCursor.getLong(hesitationCursor.getColumnIndex("uid"));
                                // Each hesitation's resolution decides whether it turns into a
                                // warning in the output inventory.
                                final long p = hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id"));
                                Cursor resolutionCursor = resolutionAdapter.getResolutionByDbId(p);
                                if (resolutionCursor != null && resolutionCursor.getCount() > 0) {
                                    vof = resolutionCursor.getInt(resolutionCursor.getColumnIndex("value_of"));
                                    // value of 1 is warning
                                    if (vof == 1) {
                                        now = getCurrentTimeMillis();
                                        //take same Warning as hesitation
                                        Cursor warningCursor = warningAdapter.getWarningByHesitationId(hesitationId);
                                        // The new warning takes aspect_id, price and comment from
                                        // the hesitation's existing warning and is linked to the
                                        // hesitation, the new assessment and the
                                        // resolution's id, with a status argument of 0.
                                        if (warningCursor != null && warningCursor.getCount() > 0) {
                                            recurring = warningCursor.getLong(warningCursor.getColumnIndex("recurring"));
                                            warningId = warningAdapter.createWarning(now, now, now, hesitationId, assessmentId, warningCursor.getLong(warningCursor.getColumnIndex("aspect_id")), warningCursor.getFloat(warningCursor.getColumnIndex("price")), 0, warningCursor.getString(warningCursor.getColumnIndex("comment")), resolutionCursor.getLong(resolutionCursor.getColumnIndex("id")), (recurring == 0L));
                                            // extra fields
                                            Cursor extraFields = extraFieldsDBAdapter.getAllExtraFields();
                                            if (extraFields != null && extraFields.getCount() > 0) {
                                                extraFields.moveToFirst();
                                                while (!extraFields.isAfterLast()) {
                                                    // Custom values are looked up by the hesitation's
                                                    // uid and the field's uid; a match makes two new
                                                    // rows of the same type, one carrying warningId with 0 in
                                                    // the slot that elsewhere gets hesitationUid, and one carrying
                                                    // hesitationUid with 0 in place of warningId.
                                                    Cursor customValues = customValuesDBAdapter.getCustomValueByHesitationExtra(hesitationUid, extraFields.getLong(extraFields.getColumnIndex("uid")));
                                                    if (customValues != null && customValues.getCount() > 0) {
                                                        now = getCurrentTimeMillis();
                                                        customValuesDBAdapter.createCustomValue(now, now, now, customValues.getLong(customValues.getColumnIndex("extra_field_id")), 0l, customValues.getString(customValues.getColumnIndex("type")), warningId);
                                                        now = getCurrentTimeMillis();
                                                        customValuesDBAdapter.createCustomValue(now, now, now, extraFields.getLong(extraFields.getColumnIndex("uid")), hesitationUid, customValues.getString(customValues.getColumnIndex("type")), 0l);

                                                        if (extraFields.moveToNext()) {
                                                            Cursor customValues2 = customValuesDBAdapter.getCustomValueByHesitationExtra(hesitationUid, extraFields.getLong(extraFields.getColumnIndex("uid")));
                                                            if (customValues2 != null && customValues2.getCount() > 0) {
                                                                now = getCurrentTimeMillis();

                                                                customValuesDBAdapter.createCustomValue(now, now, now, customValues2.getLong(customValues2.getColumnIndex("extra_field_id")), 0L, customValues2.getString(customValues2.getColumnIndex("type")), warningId);
                                                                now = getCurrentTimeMillis();
                                                                customValuesDBAdapter.createCustomValue(now, now, now, extraFields.getLong(extraFields.getColumnIndex("uid")), hesitationUid, customValues2.getString(customValues2.getColumnIndex("type")), 0L);

                                                            }
                                                        }
                                                    }
                                                    extraFields.moveToNext();
                                                }
                                                if (!extraFields.isClosed()) {
                                                    extraFields.close();
                                                }
                                            }
                                        } else {
                                            // no warning found for this hesitation, create one
                                            Log.d("ORPHAN", "ORPHAN CREATION");

                                            warningId = warningAdapter.createWarning(now, now, now, hesitationId, assessmentId, hesitationCursor.getLong(hesitationCursor.getColumnIndex("aspect_id")), 0f, 0, "", resolutionCursor.getLong(resolutionCursor.getColumnIndex("id")), false);
                                            // Custom values here are found by the hesitation's uid
                                            // alone, and a match gives the same pair of rows as
                                            // above: one tied to warningId, one tied to hesitationUid.
                                            Cursor customValuesPosted = customValuesDBAdapter.getCustomValueByHesitationId(hesitationUid);
                                            if (customValuesPosted != null && customValuesPosted.getCount() > 0) {
                                                now = getCurrentTimeMillis();
                                                customValuesDBAdapter.createCustomValue(now, now, now, customValuesPosted.getLong(customValuesPosted.getColumnIndex("extra_field_id")), 0L, customValuesPosted.getString(customValuesPosted.getColumnIndex("type")), warningId);
                                                now = getCurrentTimeMillis();
                                                customValuesDBAdapter.createCustomValue(now, now, now, customValuesPosted.getLong(customValuesPosted.getColumnIndex("extra_field_id")), hesitationUid, customValuesPosted.getString(customValuesPosted.getColumnIndex("type")), 0L);
                                                if (!customValuesPosted.isClosed()) {
                                                    customValuesPosted.close();
                                                }
                                            }
                                        }

                                        if (warningCursor != null && !warningCursor.isClosed()) {
                                            warningCursor.close();
                                        }

                                    }
                                }
                                // The resolution cursor is closed for every hesitation, including
                                // those that did not become warnings.
                                if (resolutionCursor != null && !resolutionCursor.isClosed()) {
                                    resolutionCursor.close();
                                }
                                hesitationCursor.moveToNext();
                            }
                        }
                        // Closed after the loop over hesitations, including when the room had
                        // none.
                        if (hesitationCursor != null && !hesitationCursor.isClosed()) {
                            hesitationCursor.close();
                        }

                        // The room is filled with the stock of the new assessment in the output
                        // inventory, not with the input inventory's stock.
                        Room finalRoom = fillRoomWithStock(this.event, r, outputInventory, assessmentId);

                        // In this branch the output inventory's list is not reset first, so copied
                        // rooms are appended to whatever it already holds.
                        this.event.getOutputInv().getRoomList().add(finalRoom);
                        // go to next room/assessment
                        cursor_asmt_input.moveToNext();
                    }
                }
            } else {
                //output inventory already has assessments: load its rooms

                if (cursor_asmt_input != null && cursor_asmt_input.getCount() > 0) {
                    // The list is replaced before loading, so rooms already held in memory are not
                    // duplicated.
                    this.event.getOutputInv().setRoomList(new ArrayList<Room>());
                    cursor_asmt_input.moveToFirst();
                    while (!cursor_asmt_input.isAfterLast()) {
                        roomId = cursor_asmt_input.getLong(cursor_asmt_input.getColumnIndex("room_id"));
                        Room r = roomAdapter.getRoomObjectByDbId(roomId);
                        // Each room is filled using its existing assessment id in the output
                        // inventory.
                        Room finalRoom = fillRoomWithStock(this.event, r, outputInventory, cursor_asmt_input.getLong(cursor_asmt_input.getColumnIndex("id")));
                        this.event.getOutputInv().getRoomList().add(finalRoom);

                        // go to next room/assessment
                        cursor_asmt_input.moveToNext();
                    }
                    cursor_asmt_input.close();
                }
            }

            // Covers the cursors that were never closed above, such as an empty input inventory's
            // cursor in the copy branch.
            if (cursor_asmt_input != null && !cursor_asmt_input.isClosed()) {
                cursor_asmt_input.close();
            }
            // From here on the event's room list is the output inventory's, whichever branch ran.
            this.event.setRoomList(this.event.getOutputInv().getRoomList());
            // All adapters opened at the start of doInBackground are closed here on both paths.
            extraFieldsDBAdapter.close();
            customValuesDBAdapter.close();
            roomAdapter.close();
            resolutionAdapter.close();
            warningAdapter.close();
            hesitationAdapter.close();
            assessmentAdapter.close();

            return null;
        }
    }

    /*
     * Builds the JSON payloads that upload local changes. Each section reads every row of one table,
     * keeps only the rows whose updated_at is newer than the last sync-up timestamp, and keys each row
     * by its uid. Columns that hold local database ids of other rows are turned into those rows' uids
     * through the matching adapter. generateWarningSyncUp covers inventories and warnings, and
     * generateSyncUp covers rooms, organizers, events, positions, assessments, hesitations and
     * recipients. Each adapter is opened just before its cursor is read and closed afterwards, so a
     * nested lookup reopens an adapter that the enclosing section has already closed.
     */

    /**
     * Generates the warning sync up.
     * @return The JSON object with the inventories and warnings parts.
     * @throws JSONException
     */
    public JSONObject generateWarningSyncUp () throws JSONException {
        // The result always gets both the "inventories" and "warnings" keys. A section with no
        // rows, or a null cursor, is sent as an empty object rather than left out.
        JSONObject results = new JSONObject();

        // The cutoff is read once, so both sections compare against the same value. A row is sent
        // only when its updated_at is strictly greater: with a cutoff of 1000, a row at 1000 is
        // skipped and a row at 1001 is sent.
        long timestamp = this.getLastSyncUpTimestamp();

        inventoryAdapter.open();

        // The query returns every inventory. The changed-since filter is applied row by row in the
        // loop below, not in SQL.
        Cursor inventories = inventoryAdapter.getAllInventories();
        if (inventories != null && inventories.getCount() > 0) {
            JSONObject inventoriesObject = new JSONObject();

            // The cursor must be moved to its first row before any column read. The loop ends once
            // isAfterLast reports that moveToNext has passed the last row.
            inventories.moveToFirst();
            while (!inventories.isAfterLast()) {
                if (inventories.getLong(inventories.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject inventoryObject = new JSONObject();
                    // Only SQLException is caught here. If the event lookup fails, the inventory
                    // is still sent, just without an "event" key.
                    try {
                        eventAdapter.open();
                        // event_id holds the local database id of the event, and the payload needs
                        // the event's uid in its place.
                        Cursor event = eventAdapter.getEventByDbId(inventories.getLong(inventories.getColumnIndex("event_id")));
                        // moveToFirst returns false on an empty cursor. When no event matches, the
                        // "event" key is left out instead of being sent as 0.
                        if (event != null && event.moveToFirst()) {
                            inventoryObject.put("event", event.getLong(event.getColumnIndex("uid")));
                        }
                        eventAdapter.close();
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }

                    inventoryObject.put("type", inventories.getString(inventories.getColumnIndex("type")));

                    // A stored 0 is sent as finished true and any other value as false. For
                    // example, is_finished 1 gives "finished": false.
                    if (inventories.getInt(inventories.getColumnIndex("is_finished")) == 0) {
                        inventoryObject.put("finished", true);
                    } else {
                        inventoryObject.put("finished", false);
                    }

                    inventoryObject.put("updated", inventories.getLong(inventories.getColumnIndex("updated_at")));
                    inventoryObject.put("deleted", inventories.getLong(inventories.getColumnIndex("deleted_at")));
                    inventoryObject.put("device_id", inventories.getInt(inventories.getColumnIndex("device_id")));
                    // Inventories from this method are always marked as not drafts.
                    inventoryObject.put("draft", false);
                    // Entries are keyed by the uid as a string. If two rows share a uid, the later
                    // row overwrites the earlier one in the object.
                    inventoriesObject.put(String.valueOf(inventories.getLong(inventories.getColumnIndex("uid"))), inventoryObject);
                }
                inventories.moveToNext();
            }
            results.put("inventories", inventoriesObject);
        } else {
            results.put("inventories", new JSONObject());
        }
        // The cursor is closed before its adapter. The isClosed check keeps a second close from
        // being attempted.
        if(inventories != null && !inventories.isClosed()) {
            inventories.close();
        }
        inventoryAdapter.close();

        warningAdapter.open();

        // Warnings follow the same pattern: every row is read and filtered by updated_at against
        // the same cutoff as inventories.
        Cursor warnings = warningAdapter.getAllWarnings();
        if (warnings != null && warnings.getCount() > 0) {
            JSONObject warningsObject = new JSONObject();

            warnings.moveToFirst();
            while (!warnings.isAfterLast()) {
                if (warnings.getLong(warnings.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject warning = new JSONObject();

                    hesitationAdapter.open();
                    // hesitation_id is a local database id. It is swapped for the hesitation's uid
                    // and sent as "origin".
                    Cursor hesitation = hesitationAdapter.getHesitationByDbId(warnings.getLong(warnings.getColumnIndex("hesitation_id")));
                    long uid = hesitation.getLong(hesitation.getColumnIndex("uid"));
                    hesitation.close();
                    hesitationAdapter.close();
                    warning.put("origin", uid);

                    assessmentAdapter.open();
                    // The assessment link is resolved the same way, from assessment_id to the
                    // assessment row's uid.
                    Cursor assessment = assessmentAdapter.getAssessmentByDbId(warnings.getLong(warnings.getColumnIndex("assessment_id")));
                    long assessmentId = assessment.getLong(assessment.getColumnIndex("uid"));
                    assessment.close();
                    assessmentAdapter.close();
                    warning.put("assessment", assessmentId);

                    aspectAdapter.open();
                    // The aspect is fetched as an object and its uid taken from getUid, not read
                    // from a cursor column.
                    long aspectId = aspectAdapter.getAspectObjectByDbId(warnings.getLong(warnings.getColumnIndex("aspect_id"))).getUid();
                    aspectAdapter.close();
                    warning.put("aspect", aspectId);

                    // The mapping matches the inventory finished flag: a stored 0 becomes
                    // recurring true, and anything else becomes false.
                    if (warnings.getLong(warnings.getColumnIndex("recurring")) == 0) {
                        warning.put("recurring", true);
                    } else {
                        warning.put("recurring", false);
                    }

                    resolutionAdapter.open();
                    Cursor resolution = resolutionAdapter.getResolutionByDbId(warnings.getLong(warnings.getColumnIndex("resolution_id")));
                    // The uid variable is reused here to hold the resolution's uid rather than the
                    // hesitation's.
                    uid = resolution.getLong(resolution.getColumnIndex("uid"));
                    resolution.close();
                    resolutionAdapter.close();
                    warning.put("resolution", uid);
                    // Boxing the value as a Float selects put(String, Object) instead of
                    // put(String, double), so the float is not widened to a double. The String
                    // round trip parses back to the same float value.
                    warning.put("price", Float.valueOf(String.valueOf(warnings.getFloat(warnings.getColumnIndex("price")))));
                    warning.put("comment", warnings.getString(warnings.getColumnIndex("comment")));
                    warning.put("coverage", warnings.getInt(warnings.getColumnIndex("coverage")));
                    warning.put("updated", warnings.getLong(warnings.getColumnIndex("updated_at")));
                    warning.put("deleted", warnings.getLong(warnings.getColumnIndex("deleted_at")));

                    // Warnings are keyed by their own uid. The hesitation, assessment, aspect and
                    // resolution uids go inside each entry.
                    warningsObject.put(String.valueOf(warnings.getLong(warnings.getColumnIndex("uid"))), warning);
                }
                warnings.moveToNext();
            }
            results.put("warnings", warningsObject);
        } else {
            results.put("warnings", new JSONObject());
        }
        if(warnings != null && !warnings.isClosed()) {
            warnings.close();
        }
        // The warning cursor was closed just before, so the adapter can now be released.
        warningAdapter.close();

        return results;
    }

    /**
     * Generates the JSON for synchronize up.
     * @return The JSON object.
     * @throws JSONException
     */
    public JSONObject generateSyncUp () throws JSONException {
        // The sections are built in this order: rooms, organizers, events, positions, assessments,
        // hesitations, recipients. Every key is always present, with an empty object when its
        // table returns nothing.
        JSONObject results = new JSONObject();

        // One cutoff for all sections. Every section except recipients keeps a row only when
        // updated_at is strictly greater than it.
        long timestamp = this.getLastSyncUpTimestamp();

        roomAdapter.open();
        Cursor rooms = roomAdapter.getAllRooms();
        if (rooms != null && rooms.getCount() > 0) {
            JSONObject roomsObject = new JSONObject();

            rooms.moveToFirst();
            while (!rooms.isAfterLast()) {
                // Rows at or before the cutoff are skipped, but the cursor still advances at the
                // end of the loop.
                if (rooms.getLong(rooms.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject room = new JSONObject();

                    // Status
                    room.put("status", rooms.getString(rooms.getColumnIndex("status")));

                    // Name
                    JSONObject roomName = new JSONObject(rooms.getString(rooms.getColumnIndex("name")));
                    // The name column holds JSON text that is parsed into an object just before
                    // this line. Text that does not parse throws JSONException, and that ends the
                    // whole method, not just this room.
                    room.put("locales_name", roomName);

                    room.put("floor", rooms.getInt(rooms.getColumnIndex("floor")));
                    room.put("updated", rooms.getLong(rooms.getColumnIndex("updated_at")));
                    room.put("deleted", rooms.getLong(rooms.getColumnIndex("deleted_at")));

                    // Rooms are keyed by uid. Other sections refer to rooms by this same uid
                    // through getRoomObjectByDbId(...).getUid().
                    roomsObject.put(String.valueOf(rooms.getLong(rooms.getColumnIndex("uid"))), room);
                }
                rooms.moveToNext();
            }
            results.put("rooms", roomsObject);
        } else {
            results.put("rooms", new JSONObject());
        }
        if(rooms != null && !rooms.isClosed()) {
            rooms.close();
        }
        roomAdapter.close();

        organizerAdapter.open();
        // Organizers carry only a name and the updated and deleted values. They have no links to
        // resolve.
        Cursor organizers = organizerAdapter.getAllOrganizer();
        if (organizers != null && organizers.getCount() > 0) {
            JSONObject organizersObject = new JSONObject();

            organizers.moveToFirst();

            while (!organizers.isAfterLast()) {
                if (organizers.getLong(organizers.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject organizer = new JSONObject();
                    organizer.put("name", organizers.getString(organizers.getColumnIndex("name")));
                    organizer.put("updated", organizers.getLong(organizers.getColumnIndex("updated_at")));
                    organizer.put("deleted", organizers.getLong(organizers.getColumnIndex("deleted_at")));
                    // Keyed by uid, which events reference through their organizer lookup further
                    // down.
                    organizersObject.put(String.valueOf(organizers.getLong(organizers.getColumnIndex("uid"))), organizer);
                }
                organizers.moveToNext();
            }

            results.put("organizers", organizersObject);
        } else {
            results.put("organizers", new JSONObject());
        }
        if (organizers != null && !organizers.isClosed()) {
            organizers.close();
        }
        organizerAdapter.close();

        eventAdapter.open();
        Cursor events = eventAdapter.getAllEvents();
        if (events != null && events.getCount() > 0) {
            JSONObject eventsObject = new JSONObject();

            events.moveToFirst();

            while (!events.isAfterLast()) {
                if (events.getLong(events.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject event = new JSONObject();
                    // Only SQLException is caught. If the organizer lookup throws, the fields put
                    // before it stay, while "updated", "deleted" and "organizer" are left out, and
                    // the event is still added.
                    try {
                        event.put("start_at", events.getLong(events.getColumnIndex("start_date")));
                        // shape is always sent as 0. No column feeds it.
                        event.put("shape", 0);
                        event.put("end_at", events.getLong(events.getColumnIndex("end_date")));
                        // The title column is sent under the "name" key.
                        event.put("name", events.getString(events.getColumnIndex("title")));

                        // The organizer adapter was closed once the organizer section finished, so
                        // it is reopened for each event that passes the cutoff.
                        organizerAdapter.open();
                        long organizer = organizerAdapter.getOrganizerObjectByDbId(events.getLong(events.getColumnIndex("organizer_id"))).getUid();
                        organizerAdapter.close();

                        event.put("updated", events.getLong(events.getColumnIndex("updated_at")));
                        event.put("deleted", events.getLong(events.getColumnIndex("deleted_at")));
                        event.put("organizer", organizer);
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    eventsObject.put(String.valueOf(events.getLong(events.getColumnIndex("uid"))), event);
                }
                events.moveToNext();
            }

            results.put("events", eventsObject);
        } else {
            results.put("events", new JSONObject());
        }
        if (events != null && !events.isClosed()) {
            events.close();
        }
        eventAdapter.close();

        // Unlike the other sections, the hesitation adapter stays open for the whole positions
        // loop and is closed only after it. The hesitation section below opens it again.
        positionAdapter.open();
        hesitationAdapter.open();
        Cursor positions = positionAdapter.getAllPositions();
        if (positions != null && positions.getCount() > 0) {
            JSONObject positionsObject = new JSONObject();

            positions.moveToFirst();

            while (!positions.isAfterLast()) {
                if (positions.getLong(positions.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject position = new JSONObject();
                    position.put("x", positions.getFloat(positions.getColumnIndex("x")));
                    position.put("y", positions.getFloat(positions.getColumnIndex("y")));
                    // 0 is sent as the hesitation when neither lookup finds a row.
                    long hesitationId = 0;
                    // hesitation_id is first treated as a local database id. Only if that yields
                    // no rows is the same number looked up as a uid. For example, a value of 42
                    // with no row whose id is 42 is retried as uid 42.
                    Cursor hesitation = hesitationAdapter.getHesitationByDbId(positions.getLong(positions.getColumnIndex("hesitation_id")));
                    if (hesitation == null || hesitation.getCount() < 1) {
                        Log.d("position", "Search by uid");
                        hesitation = hesitationAdapter.getHesitationByUid(positions.getLong(positions.getColumnIndex("hesitation_id")));
                    }
                    // The found row's uid replaces the default 0.
                    if (hesitation != null && hesitation.getCount() > 0) {
                        hesitationId = hesitation.getLong(hesitation.getColumnIndex("uid"));
                    }
                    // The per-row hesitation cursor is closed on every iteration, whichever lookup
                    // produced it.
                    if (hesitation != null && !hesitation.isClosed()) {
                        hesitation.close();
                    }
                    position.put("updated", positions.getLong(positions.getColumnIndex("updated_at")));
                    position.put("deleted", positions.getLong(positions.getColumnIndex("deleted_at")));
                    position.put("hesitation", hesitationId);
                    positionsObject.put(String.valueOf(positions.getLong(positions.getColumnIndex("uid"))), position);
                }
                positions.moveToNext();
            }

            results.put("positions", positionsObject);
        } else {
            results.put("positions", new JSONObject());
        }
        if (positions != null && !positions.isClosed()) {
            positions.close();
        }
        // Both adapters opened before the positions loop are closed here, once the positions
        // cursor is closed.
        hesitationAdapter.close();
        positionAdapter.close();

        assessmentAdapter.open();
        Cursor assessments = assessmentAdapter.getAllAssessments();
        if (assessments != null && assessments.getCount() > 0) {
            JSONObject assessmentsObject = new JSONObject();

            assessments.moveToFirst();

            while (!assessments.isAfterLast()) {
                if (assessments.getLong(assessments.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject assessment = new JSONObject();

                    // A missing inventory leaves the "inventory" key out of the entry. The room
                    // lookup that follows has no such check.
                    inventoryAdapter.open();
                    Cursor inventory = inventoryAdapter.getInventoryByDbId(assessments.getLong(assessments.getColumnIndex("inventory_id")));
                    if (inventory != null && inventory.moveToFirst()) {
                        assessment.put("inventory", inventory.getLong(inventory.getColumnIndex("uid")));
                    }
                    inventoryAdapter.close();

                    roomAdapter.open();
                    // room_id is a local database id, turned into the room's uid through the room
                    // adapter.
                    long room = roomAdapter.getRoomObjectByDbId(assessments.getLong(assessments.getColumnIndex("room_id"))).getUid();
                    roomAdapter.close();

                    assessment.put("room", room);
                    // added_on is read and sent as an int, while updated and deleted are longs.
                    assessment.put("added_on", assessments.getInt(assessments.getColumnIndex("added_on")));
                    assessment.put("updated", assessments.getLong(assessments.getColumnIndex("updated_at")));
                    assessment.put("deleted", assessments.getLong(assessments.getColumnIndex("deleted_at")));
                    assessmentsObject.put(String.valueOf(assessments.getLong(assessments.getColumnIndex("uid"))), assessment);
                }
                assessments.moveToNext();
            }
            results.put("assessments", assessmentsObject);
        } else {
            results.put("assessments", new JSONObject());
        }
        if (assessments != null && !assessments.isClosed()) {
            assessments.close();
        }
        assessmentAdapter.close();

        // The hesitation adapter is reopened for its own section after the positions section
        // closed it.
        hesitationAdapter.open();
        Cursor hesitations = hesitationAdapter.getAllHesitations();
        if (hesitations != null && hesitations.getCount() > 0) {
            JSONObject hesitationsObject = new JSONObject();

            hesitations.moveToFirst();

            while (!hesitations.isAfterLast()) {
                if (hesitations.getLong(hesitations.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject hesitation = new JSONObject();

                    // The local id is kept to join the image link table. The uid is kept as this
                    // entry's key in the result.
                    long dbId = hesitations.getLong(hesitations.getColumnIndex("id"));
                    long uid = hesitations.getLong(hesitations.getColumnIndex("uid"));
                    int isSingle = hesitations.getInt(hesitations.getColumnIndex("is_single"));

                    hesitation.put("reference", hesitations.getString(hesitations.getColumnIndex("reference")));
                    hesitation.put("created_on", hesitations.getInt(hesitations.getColumnIndex("created_on")));

                    itemAdapter.open();
                    // furniture_id is resolved through the item adapter, and item_id, a few lines
                    // on, through the place adapter. Each resulting uid is sent under the key
                    // shown.
                    long furnitureId = itemAdapter.getItemObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("furniture_id"))).getUid();
                    itemAdapter.close();
                    hesitation.put("furniture", furnitureId);

                    placeAdapter.open();
                    long itemId = placeAdapter.getPlaceObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("item_id"))).getUid();
                    placeAdapter.close();
                    hesitation.put("item", itemId);

                    aspectAdapter.open();
                    long aspectId = aspectAdapter.getAspectObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("aspect_id"))).getUid();
                    aspectAdapter.close();
                    hesitation.put("aspect", aspectId);

                    roomAdapter.open();
                    long roomId = roomAdapter.getRoomObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("room_id"))).getUid();
                    roomAdapter.close();
                    hesitation.put("room", roomId);

                    recipientAdapter.open();
                    // Recipient, like aspect and room, is resolved by loading the object and
                    // taking its getUid.
                    long recipientId = recipientAdapter.getRecipientObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("recipient_id"))).getUid();
                    recipientAdapter.close();
                    hesitation.put("recipient", recipientId);

                    resolutionAdapter.open();
                    Cursor resolution = resolutionAdapter.getResolutionByDbId(hesitations.getLong(hesitations.getColumnIndex("resolution_id")));
                    long resolutionId = resolution.getLong(resolution.getColumnIndex("uid"));
                    resolutionAdapter.close();
                    hesitation.put("resolution", resolutionId);

                    // orphan is true exactly when is_single is 0. For example, is_single 1 gives
                    // "orphan": false.
                    hesitation.put("orphan", isSingle == 0);

                    // Images
                    hesitationImageAdapter.open();
                    // Both image adapters stay open for this hesitation's image loop and are
                    // closed once the hesitation's fields are written.
                    imageAdapter.open();
                    // The link table is queried with the local database id, not the uid.
                    Cursor hesitationImages = hesitationImageAdapter.getImageByHesitationId(dbId);
                    if (hesitationImages != null && hesitationImages.getCount() > 0) {
                        JSONArray hesitationImagesArray = new JSONArray();
                        hesitationImages.moveToFirst();

                        while (!hesitationImages.isAfterLast()) {
                            // Each link row's image_id is looked up in the image table. Only
                            // images that are found add their uid, so the array can be shorter
                            // than the number of link rows.
                            Cursor hesitationImage = imageAdapter.getImageByDbId(hesitationImages.getLong(hesitationImages.getColumnIndex("image_id")));
                            if (hesitationImage != null && hesitationImage.getCount() > 0) {
                                hesitationImagesArray.put(hesitationImage.getLong(hesitationImage.getColumnIndex("uid")));
                            }
                            hesitationImages.moveToNext();
                        }
                        // The "images" key is added only when the hesitation has at least one link
                        // row. Otherwise it is absent, not an empty array.
                        hesitation.put("images", hesitationImagesArray);
                    }
                    if (hesitationImages != null && !hesitationImages.isClosed()) {
                        hesitationImages.close();
                    }

                    hesitation.put("updated", hesitations.getLong(hesitations.getColumnIndex("updated_at")));
                    hesitation.put("deleted", hesitations.getLong(hesitations.getColumnIndex("deleted_at")));

                    imageAdapter.close();
                    hesitationImageAdapter.close();

                    // The key is the uid read at the start of this row, not a value from the
                    // nested lookups.
                    hesitationsObject.put(String.valueOf(uid), hesitation);
                }
                hesitations.moveToNext();
            }

            results.put("hesitations", hesitationsObject);
        } else {
            results.put("hesitations", new JSONObject());
        }
        if (hesitations != null && !hesitations.isClosed()) {
            hesitations.close();
        }
        hesitationAdapter.close();

        recipientAdapter.open();
        Cursor recipients = recipientAdapter.getAllRecipients();
        if (recipients != null && recipients.getCount() > 0) {
            JSONObject recipientsObject = new JSONObject();

            recipients.moveToFirst();

            while (!recipients.isAfterLast()) {
                // Recipients use >=, so a row whose updated_at equals the cutoff is sent. With a
                // cutoff of 1000, a recipient at 1000 is included, while a room at 1000 is not.
                if (recipients.getLong(recipients.getColumnIndex("updated_at")) >= timestamp) {
                    JSONObject recipient = new JSONObject();
                    recipient.put("name", recipients.getString(recipients.getColumnIndex("name")));
                    recipient.put("updated", recipients.getLong(recipients.getColumnIndex("updated_at")));
                    recipient.put("deleted", recipients.getLong(recipients.getColumnIndex("deleted_at")));
                    // Recipients are keyed by uid. Hesitations refer to them by this uid through
                    // getRecipientObjectByDbId.
                    recipientsObject.put(String.valueOf(recipients.getLong(recipients.getColumnIndex("uid"))), recipient);
                }
                recipients.moveToNext();
            }

            results.put("recipients", recipientsObject);
        } else {
            results.put("recipients", new JSONObject());
        }
        if (recipients != null && !recipients.isClosed()) {
            recipients.close();
        }
        recipientAdapter.close();

        // The object holds all seven sections, each mapping uid strings to entry objects, and
        // possibly empty.
        return results;
    }

    /*
     * Flattens the app's local database tables into one JSON document. The single method walks the
     * tables in a fixed sequence. For each table it opens the needed adapters, iterates an Android
     * Cursor row by row, writes one JSONObject per row keyed by that row's uid, and then closes its
     * cursors and adapters before moving on. Links between rows, whether stored in join tables or in
     * foreign-key columns, are translated from local "id" values into the linked row's "uid" through a
     * second lookup on the target table's adapter. Only aspects are filtered by
     * getLastSyncUpTimestamp; every other table is exported whole.
     */

    /*
     * Builds a JSONObject holding the rows of every table, each table keyed by row uid.
     */
    public JSONObject saveDBtoJSON() throws JSONException {

        // The root object always receives one key per table. A table whose cursor is null or empty
        // still gets an empty JSONObject, so every key exists in the result. The keys are
        // "aspects", "items", "furnitures", "rooms", "organizers", "events", "inventories",
        // "shapes", "positions", "resolutions", "recipients", "assessments", "hesitations" and
        // "warnings".
        JSONObject json = new JSONObject();
        // The per-table containers are created only inside each non-empty branch. The else
        // branches put a fresh empty object instead, so these variables are never read while
        // unassigned.
        JSONObject aspectObject;
        JSONObject placeObject;
        JSONObject itemObject;
        JSONObject roomObject;
        JSONObject organizerObject;
        JSONObject eventObject;
        JSONObject inventoryObject;
        JSONObject patternObject;
        JSONObject positionObject;
        JSONObject resolutionObject;
        JSONObject recipientObject;
        JSONObject assessmentObject;
        JSONObject hesitateObject;
        JSONObject warningObject;

        // Serializing aspects updated since the last sync
        aspectAdapter.open();

        // Unlike every later section, this pass reads all aspect rows but exports only those whose
        // updated_at is greater than getLastSyncUpTimestamp().
        Cursor aspectCursor = aspectAdapter.getAllAspects();

        // An aspect table in which no row passes the timestamp test still produces an empty
        // "aspects" object, not a missing key, because the container is created before filtering.
        if ((aspectCursor != null) && (aspectCursor.getCount() > 0)) {
            aspectObject = new JSONObject();

            aspectCursor.moveToFirst();

            while (!aspectCursor.isAfterLast()) {

                // The comparison is strict, so a row whose updated_at equals the stored timestamp
                // is skipped. With a last-sync value of 1000, rows at 999 and 1000 are left out
                // and a row at 1001 is written. getLastSyncUpTimestamp() is evaluated again for
                // every row.
                if (aspectCursor.getLong(aspectCursor.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()) {
                    JSONObject aspectChildObject = new JSONObject();

                    aspectChildObject.put(
                            "updated",
                            aspectCursor.getLong(aspectCursor
                                    .getColumnIndex("updated_at"))
                    );
                    aspectChildObject.put(
                            "deleted",
                            aspectCursor.getLong(aspectCursor
                                    .getColumnIndex("deleted_at"))
                    );
                    aspectChildObject.put(
                            "name",
                            aspectCursor.getString(aspectCursor
                                    .getColumnIndex("name"))
                    );

                    // The uid becomes a String key. Because org.json put replaces an existing key,
                    // two rows with the same uid leave only the later row's object. For example,
                    // uid 42 yields "aspects": {"42": {"updated": ..., "deleted": ..., "name":
                    // ...}}.
                    aspectObject.put(
                            String.valueOf(aspectCursor.getLong(aspectCursor
                                    .getColumnIndex("uid"))),
                            aspectChildObject
                    );
                }
                //Move to next row
                aspectCursor.moveToNext();
            }
            // The object is stored even when the filter skipped every row, which gives the same
            // empty result as the else branch.
            json.put("aspects", aspectObject);
        } else {
            json.put("aspects", new JSONObject());
        }

        // The cursor is closed before its adapter, so no cursor outlives the adapter that produced
        // it. Every section repeats this close order.
        if (aspectCursor != null && !aspectCursor.isClosed()) {
            aspectCursor.close();
        }
        // aspectAdapter is closed here and reopened a few lines below, because the place section
        // needs it to translate aspect ids.
        aspectAdapter.close();

        // Serializing all places
        placeAdapter.open();
        // Three adapters are open together: places for the outer rows, the place-aspect join table
        // for the links, and aspects to turn each linked aspect's local id into its uid.
        placeAspectAdapter.open();
        aspectAdapter.open();

        // Every place row is exported regardless of updated_at, and the result goes under the key
        // "items".
        Cursor placeCursor = placeAdapter.getAllPlaces();

        if ((placeCursor != null) && (placeCursor.getCount() > 0)) {

            placeObject = new JSONObject();

            placeCursor.moveToFirst();

            while (!placeCursor.isAfterLast()) {

                JSONObject placeChildObject = new JSONObject();

                // The local "id" is used only to query the join table. The exported key and all
                // cross-references use "uid".
                long dbid = placeCursor.getLong(placeCursor.getColumnIndex("id"));
                long uid = placeCursor.getLong(placeCursor.getColumnIndex("uid"));

                placeChildObject.put(
                        "updated",
                        placeCursor.getLong(placeCursor
                                .getColumnIndex("updated_at"))
                );
                placeChildObject.put(
                        "deleted",
                        placeCursor.getLong(placeCursor
                                .getColumnIndex("deleted_at"))
                );
                placeChildObject.put(
                        "name",
                        placeCursor.getString(placeCursor
                                .getColumnIndex("name"))
                );

                // Each join row returned here carries an aspect_id holding the local id of an
                // aspect, not its uid.
                Cursor placeAspectCursor = placeAspectAdapter.getAspectByPlaceId(dbid);

                // When the place has no join rows, no "aspects" key is added to its object at all,
                // so readers see an absent key rather than an empty array.
                if ((placeAspectCursor != null) && (placeAspectCursor.getCount() > 0)) {

                    JSONArray placeAspectArray = new JSONArray();

                    placeAspectCursor.moveToFirst();

                    while (!placeAspectCursor.isAfterLast()) {

                        // This second lookup translates the aspect's local id into its uid. For
                        // example, place id 7 has join rows with aspect_id 3 and 5; if those
                        // aspects have uids 88 and 91, the place gets "aspects": [88, 91].
                        Cursor aspectCursor1 = aspectAdapter.getAspectByDbId(placeAspectCursor.getLong(placeAspectCursor.getColumnIndex("aspect_id")));

                        // A join row pointing at a missing aspect yields an empty cursor and adds
                        // nothing, so the array can be shorter than the join cursor.
                        if ((aspectCursor1 != null) && (aspectCursor1.getCount() > 0)) {
                            placeAspectArray.put(aspectCursor1.getLong(aspectCursor1.getColumnIndex("uid")));
                        }

                        // Each lookup cursor is closed inside the loop, so at most one lookup
                        // cursor is open alongside the join cursor.
                        if (aspectCursor1 != null && !aspectCursor1.isClosed()) {
                            aspectCursor1.close();
                        }

                        //Move to next row
                        placeAspectCursor.moveToNext();
                    }

                    placeChildObject.put("aspects", placeAspectArray);
                }

                if (placeAspectCursor != null && !placeAspectCursor.isClosed()) {
                    placeAspectCursor.close();
                }

                // The place object is added even when it has no aspects; only the inner "aspects"
                // key is omitted.
                placeObject.put(
                        String.valueOf(uid),
                        placeChildObject
                );

                //Move to next row
                placeCursor.moveToNext();
            }
            // The place table is written under "items". The next section writes the item table
            // under "furnitures", and the hesitation section follows the same mapping: its "item"
            // value comes from places and its "furniture" value from items.
            json.put("items", placeObject);
        } else {
            json.put("items", new JSONObject());
        }

        // Same cleanup as the aspect section: first the outer cursor, then the adapters in the
        // reverse of their opening order.
        if (placeCursor != null && !placeCursor.isClosed()) {
            placeCursor.close();
        }
        aspectAdapter.close();
        placeAspectAdapter.close();
        placeAdapter.close();

        // Serializing all items
        itemAdapter.open();
        // Same three-adapter pattern as for places: items for the outer rows, the item-place join
        // table for the links, and places to turn each linked place id into its uid.
        itemPlaceAdapter.open();
        placeAdapter.open();

        Cursor itemCursor = itemAdapter.getAllItems();

        if ((itemCursor != null) && (itemCursor.getCount() > 0)) {

            itemObject = new JSONObject();

            itemCursor.moveToFirst();

            while (!itemCursor.isAfterLast()) {

                JSONObject itemChildObject = new JSONObject();

                // The local id is needed only for the join lookup; the uid becomes this item's key
                // under "furnitures".
                long dbid = itemCursor.getLong(itemCursor.getColumnIndex("id"));
                long uid = itemCursor.getLong(itemCursor.getColumnIndex("uid"));

                itemChildObject.put(
                        "updated",
                        itemCursor.getLong(itemCursor
                                .getColumnIndex("updated_at"))
                );
                itemChildObject.put(
                        "deleted",
                        itemCursor.getLong(itemCursor
                                .getColumnIndex("deleted_at"))
                );
                // The "name" value comes from the item's "type" column, not a name column.
                itemChildObject.put(
                        "name",
                        itemCursor.getString(itemCursor
                                .getColumnIndex("type"))
                );

                // Each join row returned here holds a place_id, which is a local place id that is
                // converted below.
                Cursor itemPlaceCursor = itemPlaceAdapter.getPlaceByItemId(dbid);

                if ((itemPlaceCursor != null) && (itemPlaceCursor.getCount() > 0)) {

                    JSONArray itemPlaceArray = new JSONArray();

                    itemPlaceCursor.moveToFirst();

                    while (!itemPlaceCursor.isAfterLast()) {

                        // The place is looked up by local id so that its uid, not its id, goes
                        // into the array. A place_id with no matching place adds nothing.
                        Cursor placeCursor1 = placeAdapter.getPlaceByDbId(itemPlaceCursor.getLong(itemPlaceCursor.getColumnIndex("place_id")));

                        if ((placeCursor1 != null) && (placeCursor1.getCount() > 0)) {
                            itemPlaceArray.put(placeCursor1.getLong(placeCursor1.getColumnIndex("uid")));
                        }

                        if (placeCursor1 != null && !placeCursor1.isClosed()) {
                            placeCursor1.close();
                        }

                        //Move to next row
                        itemPlaceCursor.moveToNext();
                    }

                    // The linked place uids go under "items" inside each item object, matching the
                    // top-level "items" key that holds places. The key is omitted when the item
                    // has no join rows.
                    itemChildObject.put("items", itemPlaceArray);
                }

                if (itemPlaceCursor != null && !itemPlaceCursor.isClosed()) {
                    itemPlaceCursor.close();
                }

                itemObject.put(
                        String.valueOf(uid),
                        itemChildObject
                );

                //Move to next row
                itemCursor.moveToNext();
            }
            // Items are stored under "furnitures"; rooms refer to them under the same name below.
            json.put("furnitures", itemObject);
        } else {
            json.put("furnitures", new JSONObject());
        }

        if (itemCursor != null && !itemCursor.isClosed()) {
            itemCursor.close();
        }
        placeAdapter.close();
        itemPlaceAdapter.close();
        itemAdapter.close();

        //Serialize all rooms
        roomAdapter.open();
        // Rooms link to items through the room-item join table, and itemAdapter translates each
        // item_id into a uid.
        roomItemAdapter.open();
        itemAdapter.open();

        Cursor roomCursor = roomAdapter.getAllRooms();

        if ((roomCursor != null) && (roomCursor.getCount() > 0)) {

            roomObject = new JSONObject();

            roomCursor.moveToFirst();

            while (!roomCursor.isAfterLast()) {

                JSONObject roomChildObject = new JSONObject();

                // As in the sections above, the local id drives the join query and the uid becomes
                // the key.
                long dbid = roomCursor.getLong(roomCursor.getColumnIndex("id"));
                long uid = roomCursor.getLong(roomCursor.getColumnIndex("uid"));

                // Rooms are the only table here that also exports "status" (as a string) and
                // "floor" (as an int).
                roomChildObject.put(
                        "status",
                        roomCursor.getString(roomCursor.getColumnIndex("status"))
                );
                roomChildObject.put(
                        "updated",
                        roomCursor.getLong(roomCursor.getColumnIndex("updated_at"))
                );
                roomChildObject.put(
                        "deleted",
                        roomCursor.getLong(roomCursor.getColumnIndex("deleted_at"))
                );
                roomChildObject.put(
                        "name",
                        roomCursor.getString(roomCursor.getColumnIndex("name"))
                );
                roomChildObject.put(
                        "floor",
                        roomCursor.getInt(roomCursor.getColumnIndex("floor"))
                );

                // The join rows returned here list the items placed in this room, by local item
                // id.
                Cursor roomItemCursor = roomItemAdapter.getItemByRoomId(dbid);

                if ((roomItemCursor != null) && (roomItemCursor.getCount() > 0)) {

                    JSONArray roomItemArray = new JSONArray();

                    roomItemCursor.moveToFirst();

                    while (!roomItemCursor.isAfterLast()) {
                        long item_id = roomItemCursor.getLong(roomItemCursor.getColumnIndex("item_id"));

                        Cursor itemCursor1 = itemAdapter.getItemByDbId(item_id);

                        if ((itemCursor1 != null) && (itemCursor1.getCount() > 0)) {
                            // For example, room id 2 with join rows item_id 10 and 11, whose items
                            // have uids 500 and 501, gets "furnitures": [500, 501]. An item_id
                            // with no matching item is skipped.
                            roomItemArray.put(itemCursor1.getLong(itemCursor1.getColumnIndex("uid")));
                        }

                        if (itemCursor1 != null && !itemCursor1.isClosed()) {
                            itemCursor1.close();
                        }

                        //Move to next row
                        roomItemCursor.moveToNext();
                    }

                    // The array is stored under "furnitures", the same name as the top-level key
                    // for items, and is omitted when the room has no join rows.
                    roomChildObject.put("furnitures", roomItemArray);
                }

                if (roomItemCursor != null && !roomItemCursor.isClosed()) {
                    roomItemCursor.close();
                }

                // The room's key is its uid, which is the value that patterns, assessments and
                // hesitations later write when they refer to a room.
                roomObject.put(
                        String.valueOf(uid),
                        roomChildObject
                );

                //Move to next row
                roomCursor.moveToNext();
            }
            json.put("rooms", roomObject);
        } else {
            json.put("rooms", new JSONObject());
        }

        if (roomCursor != null && !roomCursor.isClosed()) {
            roomCursor.close();
        }
        // The adapters are closed in reverse order of opening. itemAdapter and roomAdapter are
        // opened again later, once per row, in the assessment and hesitation sections.
        itemAdapter.close();
        roomItemAdapter.close();
        roomAdapter.close();

        // Serialize all Organizers
        organizerAdapter.open();

        // Organizers have no links, so each row becomes a flat object with updated, deleted and
        // name.
        Cursor organizerCursor = organizerAdapter.getAllOrganizer();

        if ((organizerCursor != null) && (organizerCursor.getCount() > 0)) {

            organizerObject = new JSONObject();

            organizerCursor.moveToFirst();

            while (!organizerCursor.isAfterLast()) {

                JSONObject organizerChildObject = new JSONObject();

                long uid = organizerCursor.getLong(organizerCursor.getColumnIndex("uid"));

                organizerChildObject.put(
                        "updated",
                        organizerCursor.getLong(organizerCursor.getColumnIndex("updated_at"))
                );
                organizerChildObject.put(
                        "deleted",
                        organizerCursor.getLong(organizerCursor.getColumnIndex("deleted_at"))
                );
                organizerChildObject.put(
                        "name",
                        organizerCursor.getString(organizerCursor.getColumnIndex("name"))
                );

                // The object is keyed by the organizer's uid; events refer to organizers by this
                // same value under "organizer".
                organizerObject.put(
                        String.valueOf(uid),
                        organizerChildObject
                );

                //Move to next row
                organizerCursor.moveToNext();
            }
            json.put("organizers", organizerObject);
        } else {
            json.put("organizers", new JSONObject());
        }

        if (organizerCursor != null && !organizerCursor.isClosed()) {
            organizerCursor.close();
        }
        // Because organizerAdapter is closed here, the event loop below must reopen it for every
        // event row.
        organizerAdapter.close();

        eventAdapter.open();

        // Serialize all Events
        Cursor eventCursor = eventAdapter.getAllEvents();

        // Event fields are renamed on output: start_date becomes "start_at", end_date becomes
        // "end_at" and title becomes "name".
        if ((eventCursor != null) && (eventCursor.getCount() > 0)) {

            eventObject = new JSONObject();

            eventCursor.moveToFirst();

            while (!eventCursor.isAfterLast()) {

                JSONObject eventChildObject = new JSONObject();

                eventChildObject.put(
                        "start_at",
                        eventCursor.getLong(eventCursor.getColumnIndex("start_date"))
                );
                // "shape" is always the constant 0; it is not read from the event row.
                eventChildObject.put(
                        "shape",
                        0
                );
                eventChildObject.put(
                        "end_at",
                        eventCursor.getLong(eventCursor.getColumnIndex("end_date"))
                );
                eventChildObject.put(
                        "updated",
                        eventCursor.getLong(eventCursor.getColumnIndex("updated_at"))
                );
                eventChildObject.put(
                        "deleted",
                        eventCursor.getLong(eventCursor.getColumnIndex("deleted_at"))
                );
                eventChildObject.put(
                        "name",
                        eventCursor.getString(eventCursor.getColumnIndex("title"))
                );

                // The organizer adapter is opened and closed around a single lookup per event, so
                // an export with N events opens it N times.
                organizerAdapter.open();

                // The organizer_id column, a local id, is translated into the organizer's uid
                // through the object the adapter returns, so "organizer" matches a key under
                // "organizers".
                long organizer_uid = organizerAdapter.getOrganizerObjectByDbId(eventCursor.getLong(eventCursor.getColumnIndex("organizer_id"))).getUid();

                organizerAdapter.close();

                eventChildObject.put("organizer", organizer_uid);

                eventObject.put(
                        String.valueOf(eventCursor.getLong(eventCursor.getColumnIndex("uid"))),
                        eventChildObject
                );

                //Move to next row
                eventCursor.moveToNext();
            }
            // Each event is keyed by its own uid, read directly from the event row; inventories
            // refer to events by this value.
            json.put("events", eventObject);
        } else {
            json.put("events", new JSONObject());
        }

        if (eventCursor != null && !eventCursor.isClosed()) {
            eventCursor.close();
        }
        eventAdapter.close();

        // eventAdapter was closed above, so it is reopened once per inventory row to resolve
        // event_id.
        inventoryAdapter.open();

        // Serialize all Inventories
        Cursor inventoryCursor = inventoryAdapter.getAllInventories();

        if ((inventoryCursor != null) && (inventoryCursor.getCount() > 0)) {

            inventoryObject = new JSONObject();

            inventoryCursor.moveToFirst();

            while (!inventoryCursor.isAfterLast()) {

                JSONObject inventoryChildObject = new JSONObject();

                // For inventories, only "type", the timestamps, the event link and the finished
                // flag are exported.
                inventoryChildObject.put(
                        "type",
                        inventoryCursor.getString(inventoryCursor.getColumnIndex("type"))
                );
                inventoryChildObject.put(
                        "updated",
                        inventoryCursor.getLong(inventoryCursor.getColumnIndex("updated_at"))
                );
                inventoryChildObject.put(
                        "deleted",
                        inventoryCursor.getLong(inventoryCursor.getColumnIndex("deleted_at"))
                );
                eventAdapter.open();

                // The inventory's local event_id is converted into the event's uid, which matches
                // a key under "events".
                Cursor eventCursor1 = eventAdapter.getEventByDbId(inventoryCursor.getLong(inventoryCursor.getColumnIndex("event_id")));

                long event_uid = eventCursor1.getLong(eventCursor1.getColumnIndex("uid"));

                eventAdapter.close();

                inventoryChildObject.put("event", event_uid);

                // The flag is read as an int so that it can be mapped to a JSON boolean below.
                int value = inventoryCursor.getInt(inventoryCursor.getColumnIndex("is_finished"));

                // A stored 0 is exported as finished
                if (value == 0) {
                    // For example, is_finished 0 exports "finished": true and is_finished 1
                    // exports "finished": false. Any non-zero value counts as not finished.
                    inventoryChildObject.put("finished", true);
                } else {
                    inventoryChildObject.put("finished", false);
                }

                // The inventory is keyed by its uid; assessments refer to inventories by this
                // value under "inventory".
                inventoryObject.put(
                        String.valueOf(inventoryCursor.getLong(inventoryCursor.getColumnIndex("uid"))),
                        inventoryChildObject
                );

                //Move to next row
                inventoryCursor.moveToNext();
            }
            json.put("inventories", inventoryObject);
        } else {
            json.put("inventories", new JSONObject());
        }

        if (inventoryCursor != null && !inventoryCursor.isClosed()) {
            inventoryCursor.close();
        }
        inventoryAdapter.close();


        // Serialize all Patterns
        patternAdapter.open();
        // Patterns link to rooms through the pattern-room join table, and roomAdapter converts
        // each room_id into a uid.
        patternRoomAdapter.open();
        roomAdapter.open();

        Cursor patternCursor = patternAdapter.getAllPatterns();

        if ((patternCursor != null) && (patternCursor.getCount() > 0)) {

            patternObject = new JSONObject();
            JSONObject patternChildObject;

            patternCursor.moveToFirst();

            while (!patternCursor.isAfterLast()) {

                patternChildObject = new JSONObject();
                long dbid = patternCursor.getLong(patternCursor.getColumnIndex("id"));
                // The local id is used for the join query, and the uid becomes the key under
                // "shapes".
                long uid = patternCursor.getLong(patternCursor.getColumnIndex("uid"));

                patternChildObject.put(
                        "updated",
                        patternCursor.getLong(patternCursor.getColumnIndex("updated_at"))
                );
                patternChildObject.put(
                        "deleted",
                        patternCursor.getLong(patternCursor.getColumnIndex("deleted_at"))
                );
                patternChildObject.put(
                        "name",
                        patternCursor.getString(patternCursor.getColumnIndex("name"))
                );

                // The join rows returned here list the rooms of this pattern, by local room id.
                Cursor patternRoomCursor = patternRoomAdapter.getRoomByPatternId(dbid);

                if ((patternRoomCursor != null) && (patternRoomCursor.getCount() > 0)) {

                    JSONArray patternRoomArray = new JSONArray();

                    patternRoomCursor.moveToFirst();

                    while (!patternRoomCursor.isAfterLast()) {
                        long room_id = patternRoomCursor.getLong(patternRoomCursor.getColumnIndex("room_id"));

                        Cursor roomCursor1 = roomAdapter.getRoomByDbId(room_id);

                        if ((roomCursor1 != null) && (roomCursor1.getCount() > 0)) {
                            // For example, pattern id 4 with room_id 2 and 6, whose rooms have
                            // uids 300 and 301, gets "rooms": [300, 301]. Missing rooms are
                            // skipped, and a pattern with no join rows gets no "rooms" key.
                            patternRoomArray.put(roomCursor1.getLong(roomCursor1.getColumnIndex("uid")));
                        }

                        if (roomCursor1 != null && !roomCursor1.isClosed()) {
                            roomCursor1.close();
                        }

                        //Move to next row
                        patternRoomCursor.moveToNext();
                    }

                    patternChildObject.put("rooms", patternRoomArray);
                }

                if (patternRoomCursor != null && !patternRoomCursor.isClosed()) {
                    patternRoomCursor.close();
                }

                patternObject.put(
                        String.valueOf(uid),
                        patternChildObject
                );

                //Move to next row
                patternCursor.moveToNext();
            }
            // Patterns are written under "shapes", not "patterns".
            json.put("shapes", patternObject);
        } else {
            json.put("shapes", new JSONObject());
        }

        if (patternCursor != null && !patternCursor.isClosed()) {
            patternCursor.close();
        }
        // roomAdapter is closed here and reopened later, once per assessment row and once per
        // hesitation row.
        patternAdapter.close();
        patternRoomAdapter.close();
        roomAdapter.close();

        // Both adapters stay open for the whole position loop, so the hesitation lookups here do
        // not reopen an adapter per row.
        positionAdapter.open();
        hesitationAdapter.open();

        // Serialize all Positions
        Cursor positionCursor = positionAdapter.getAllPositions();

        if ((positionCursor != null) && (positionCursor.getCount() > 0)) {
            positionObject = new JSONObject();

            positionCursor.moveToFirst();

            while (!positionCursor.isAfterLast()) {

                JSONObject positionChildObject = new JSONObject();

                positionChildObject.put(
                        "updated",
                        positionCursor.getLong(positionCursor.getColumnIndex("updated_at"))
                );
                positionChildObject.put(
                        "deleted",
                        positionCursor.getLong(positionCursor.getColumnIndex("deleted_at"))
                );
                // Coordinates are read as floats and exported as "x" and "y".
                positionChildObject.put(
                        "x",
                        positionCursor.getFloat(positionCursor.getColumnIndex("x"))
                );
                positionChildObject.put(
                        "y",
                        positionCursor.getFloat(positionCursor.getColumnIndex("y"))
                );

                //Find the associated hesitation and insert its uid, 0 when there is none
                Cursor hesitationcursor = hesitationAdapter.getHesitationByDbId(
                        positionCursor.getLong(positionCursor.getColumnIndex(
                                "hesitation_id"))
                );
                // The 0 default holds whenever the lookup cursor is null or empty, so every
                // position object carries a numeric "hesitation" value.
                long hesitationid = 0;
                if (hesitationcursor != null && hesitationcursor.getCount() > 0) {
                    hesitationid = hesitationcursor.getLong(hesitationcursor.getColumnIndex("uid"));
                }
                if (hesitationcursor != null && !hesitationcursor.isClosed()) {
                    hesitationcursor.close();
                }
                positionChildObject.put("hesitation", hesitationid);


                // The position is keyed by its uid, read from the outer cursor after the
                // hesitation lookup has finished.
                positionObject.put(
                        String.valueOf(positionCursor.getLong(positionCursor
                                .getColumnIndex("uid"))),
                        positionChildObject
                );

                //Move to next row
                positionCursor.moveToNext();
            }
            json.put("positions", positionObject);
        } else {
            json.put("positions", new JSONObject());
        }
        if (positionCursor != null && !positionCursor.isClosed()) {
            positionCursor.close();
        }
        // Both adapters are closed here; hesitationAdapter is opened again for the hesitation
        // section itself.
        hesitationAdapter.close();
        positionAdapter.close();

        // Serialize all Resolutions
        resolutionAdapter.open();

        // Resolutions are flat rows, and "value_of" is exported as an int.
        Cursor resolutionCursor = resolutionAdapter.getAllResolutions();

        if ((resolutionCursor != null) && (resolutionCursor.getCount() > 0)) {

            resolutionObject = new JSONObject();

            resolutionCursor.moveToFirst();

            while (!resolutionCursor.isAfterLast()) {

                JSONObject resolutionChildObject = new JSONObject();

                resolutionChildObject.put(
                        "updated",
                        resolutionCursor.getLong(resolutionCursor.getColumnIndex("updated_at"))
                );
                resolutionChildObject.put(
                        "deleted",
                        resolutionCursor.getLong(resolutionCursor.getColumnIndex("deleted_at"))
                );
                resolutionChildObject.put(
                        "value_of",
                        resolutionCursor.getInt(resolutionCursor.getColumnIndex("value_of"))
                );

                // The resolution is keyed by its uid; hesitations and warnings refer to
                // resolutions by this value.
                resolutionObject.put(
                        String.valueOf(resolutionCursor.getLong(resolutionCursor
                                .getColumnIndex("uid"))),
                        resolutionChildObject
                );

                //Move to next row
                resolutionCursor.moveToNext();
            }
            json.put("resolutions", resolutionObject);
        } else {
            json.put("resolutions", new JSONObject());
        }
        if (resolutionCursor != null && !resolutionCursor.isClosed()) {
            resolutionCursor.close();
        }
        resolutionAdapter.close();

        // Serialize all Recipients
        recipientAdapter.open();

        // Recipients are flat rows with a name and the two timestamps; hesitations refer to them
        // by uid.
        Cursor recipientCursor = recipientAdapter.getAllRecipients();

        if ((recipientCursor != null) && (recipientCursor.getCount() > 0)) {

            recipientObject = new JSONObject();

            recipientCursor.moveToFirst();

            while (!recipientCursor.isAfterLast()) {

                JSONObject recipientChildObject = new JSONObject();

                recipientChildObject.put(
                        "updated",
                        recipientCursor.getLong(recipientCursor.getColumnIndex("updated_at"))
                );
                recipientChildObject.put(
                        "deleted",
                        recipientCursor.getLong(recipientCursor.getColumnIndex("deleted_at"))
                );
                recipientChildObject.put(
                        "name",
                        recipientCursor.getString(recipientCursor.getColumnIndex("name"))
                );

                recipientObject.put(
                        String.valueOf(recipientCursor.getLong(recipientCursor
                                .getColumnIndex("uid"))),
                        recipientChildObject
                );

                //Move to next row
                recipientCursor.moveToNext();
            }
            json.put("recipients", recipientObject);
        } else {
            json.put("recipients", new JSONObject());
        }
        if (recipientCursor != null && !recipientCursor.isClosed()) {
            recipientCursor.close();
        }
        recipientAdapter.close();

        // Serialize all Assessments
        assessmentAdapter.open();

        // Each assessment references an inventory and a room. Both are resolved to uids by
        // reopening their adapters once per row.
        Cursor assessmentCursor = assessmentAdapter.getAllAssessments();

        if ((assessmentCursor != null) && (assessmentCursor.getCount() > 0)) {
            assessmentObject = new JSONObject();

            assessmentCursor.moveToFirst();

            while (!assessmentCursor.isAfterLast()) {

                JSONObject assessmentChildObject = new JSONObject();

                assessmentChildObject.put(
                        "updated",
                        assessmentCursor.getLong(assessmentCursor.getColumnIndex("updated_at"))
                );
                assessmentChildObject.put(
                        "deleted",
                        assessmentCursor.getLong(assessmentCursor.getColumnIndex("deleted_at"))
                );
                inventoryAdapter.open();

                Cursor inventoryCursor1 = inventoryAdapter.getInventoryByDbId(assessmentCursor.getLong(assessmentCursor.getColumnIndex("inventory_id")));

                // Unlike most lookups, this one tests moveToFirst, so the "inventory" key is
                // written only when the inventory row exists and is otherwise left out.
                if ((inventoryCursor1) != null && (inventoryCursor1.moveToFirst())) {

                    long inventoryUid = inventoryCursor1.getLong(inventoryCursor1.getColumnIndex("uid"));

                    assessmentChildObject.put("inventory", inventoryUid);
                }

                inventoryAdapter.close();

                // The room uid is written for every assessment, with no existence check comparable
                // to the inventory check above.
                roomAdapter.open();

                long roomUid = roomAdapter.getRoomObjectByDbId(assessmentCursor.getLong(assessmentCursor.getColumnIndex("room_id"))).getUid();

                roomAdapter.close();

                assessmentChildObject.put("room", roomUid);
                // "added_on" is read as an int, not as a long like the timestamps.
                assessmentChildObject.put(
                        "added_on",
                        assessmentCursor.getInt(assessmentCursor.getColumnIndex("added_on"))
                );


                // The assessment is keyed by its uid; warnings refer to assessments by this value.
                assessmentObject.put(
                        String.valueOf(assessmentCursor.getLong(assessmentCursor
                                .getColumnIndex("uid"))),
                        assessmentChildObject
                );

                //Move to next row
                assessmentCursor.moveToNext();
            }
            json.put("assessments", assessmentObject);
        } else {
            json.put("assessments", new JSONObject());
        }
        if (assessmentCursor != null && !assessmentCursor.isClosed()) {
            assessmentCursor.close();
        }
        assessmentAdapter.close();

        // Serialize all Hesitations
        hesitationAdapter.open();

        // Each hesitation links to seven other tables: item, aspect, place, room, recipient,
        // resolution and images. Every link is resolved from a local id column to the target's
        // uid, and each adapter other than hesitationAdapter is opened and closed around its own
        // lookup, once per row.
        Cursor hesitationCursor = hesitationAdapter.getAllHesitations();

        if ((hesitationCursor != null) && (hesitationCursor.getCount() > 0)) {
            hesitateObject = new JSONObject();

            hesitationCursor.moveToFirst();

            while (!hesitationCursor.isAfterLast()) {

                JSONObject hesitationChildObject = new JSONObject();

                // The local id is kept for the image join lookup, and the uid is the output key.
                long dbid = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
                long uid = hesitationCursor.getLong(hesitationCursor.getColumnIndex("uid"));

                hesitationChildObject.put(
                        "updated",
                        hesitationCursor.getLong(hesitationCursor.getColumnIndex("updated_at"))
                );
                hesitationChildObject.put(
                        "deleted",
                        hesitationCursor.getLong(hesitationCursor.getColumnIndex("deleted_at"))
                );
                hesitationChildObject.put(
                        "reference",
                        hesitationCursor.getString(hesitationCursor.getColumnIndex("reference"))
                );
                // "created_on" is read as an int.
                hesitationChildObject.put(
                        "created_on",
                        hesitationCursor.getInt(hesitationCursor.getColumnIndex("created_on"))
                );

                itemAdapter.open();

                // furniture_id is resolved through the item adapter, so "furniture" holds an item
                // uid that matches a key under "furnitures".
                long furnitureid = itemAdapter.getItemObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("furniture_id"))).getUid();

                itemAdapter.close();

                hesitationChildObject.put("furniture", furnitureid);

                aspectAdapter.open();

                // aspect_id is resolved to the aspect's uid, which matches a key under "aspects"
                // only if that aspect passed the timestamp filter in the first section.
                long aspectUid = aspectAdapter.getAspectObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("aspect_id"))).getUid();

                aspectAdapter.close();

                hesitationChildObject.put("aspect", aspectUid);

                placeAdapter.open();

                // item_id is resolved through the place adapter, so "item" holds a place uid that
                // matches a key under the top-level "items", which holds places.
                long itemUid = placeAdapter.getPlaceObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("item_id"))).getUid();

                placeAdapter.close();

                hesitationChildObject.put("item", itemUid);

                roomAdapter.open();

                // room_id is converted to the room's uid, which matches a key under "rooms".
                long roomUid = roomAdapter.getRoomObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("room_id"))).getUid();

                roomAdapter.close();

                hesitationChildObject.put("room", roomUid);

                recipientAdapter.open();

                // recipient_id is converted to the recipient's uid, which matches a key under
                // "recipients".
                long recipientUid = recipientAdapter.getRecipientObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("recipient_id"))).getUid();

                recipientAdapter.close();

                hesitationChildObject.put("recipient", recipientUid);

                resolutionAdapter.open();

                // resolution_id is looked up so that "resolution" carries the uid used as a key
                // under "resolutions".
                Cursor resolutionCursor1 = resolutionAdapter.getResolutionByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id")));

                long resolutionUid = resolutionCursor1.getLong(resolutionCursor1.getColumnIndex("uid"));

                resolutionAdapter.close();

                hesitationChildObject.put("resolution", resolutionUid);

                // The image join table and the image table are open together for the whole image
                // loop of this hesitation.
                hesitationImageAdapter.open();
                imageAdapter.open();

                // The join rows returned here list this hesitation's images, by local image id.
                Cursor hesitationImageCursor = hesitationImageAdapter.getImageByHesitationId(dbid);

                JSONArray imageIdsArray;

                // No "images" key is written when the hesitation has no join rows.
                if ((hesitationImageCursor != null) && (hesitationImageCursor.getCount() > 0)) {

                    imageIdsArray = new JSONArray();

                    hesitationImageCursor.moveToFirst();

                    while (!hesitationImageCursor.isAfterLast()) {
                        long imageid = hesitationImageCursor.getLong(hesitationImageCursor.getColumnIndex("image_id"));

                        Cursor imageCursor = imageAdapter.getImageByDbId(imageid);

                        // Each join row whose image exists contributes one uid, translated from its
                        // image_id. For example, image ids 12 and 13 with uids 700 and 701 give
                        // "images": [700, 701].
                        if (imageCursor != null && imageCursor.getCount() > 0) {
                            long imageUid = imageCursor.getLong(imageCursor.getColumnIndex("uid"));

                            imageIdsArray.put(imageUid);
                        }
                        if (imageCursor != null && !imageCursor.isClosed()) {
                            imageCursor.close();
                        }

                        //Move to next row
                        hesitationImageCursor.moveToNext();
                    }
                    hesitationChildObject.put("images", imageIdsArray);
                }
                if (hesitationImageCursor != null && !hesitationImageCursor.isClosed()) {
                    hesitationImageCursor.close();
                }

                imageAdapter.close();
                hesitationImageAdapter.close();

                // Hesitations are keyed by uid like every other table, so a later row with the
                // same uid replaces an earlier one.
                hesitateObject.put(
                        String.valueOf(uid),
                        hesitationChildObject
                );

                //Move to next row
                hesitationCursor.moveToNext();
            }
            json.put("hesitations", hesitateObject);
        } else {
            json.put("hesitations", new JSONObject());
        }
        if (hesitationCursor != null && !hesitationCursor.isClosed()) {
            hesitationCursor.close();
        }
        hesitationAdapter.close();

        // Serialize all Warnings
        warningAdapter.open();

        // Warnings carry the most fields: price as a float, comment, coverage as an int, a
        // recurring flag, and links to a hesitation, an aspect, an assessment and a resolution.
        Cursor warningCursor = warningAdapter.getAllWarnings();

        if ((warningCursor != null) && (warningCursor.getCount() > 0)) {

            warningObject = new JSONObject();

            warningCursor.moveToFirst();

            while (!warningCursor.isAfterLast()) {
                JSONObject warningChildObject = new JSONObject();

                warningChildObject.put(
                        "updated",
                        warningCursor.getLong(warningCursor.getColumnIndex("updated_at"))
                );
                warningChildObject.put(
                        "deleted",
                        warningCursor.getLong(warningCursor.getColumnIndex("deleted_at"))
                );
                // Price is read with getFloat, so it is exported as a floating-point JSON number.
                warningChildObject.put(
                        "price",
                        warningCursor.getFloat(warningCursor.getColumnIndex("price"))
                );

                warningChildObject.put(
                        "comment",
                        warningCursor.getString(warningCursor.getColumnIndex("comment"))
                );
                warningChildObject.put(
                        "coverage",
                        warningCursor.getInt(warningCursor.getColumnIndex("coverage"))
                );

                // A stored 0 is exported as recurring
                if (warningCursor.getLong(warningCursor.getColumnIndex("recurring")) == 0) {
                    // For example, a recurring column of 0 exports true and 1 exports false, the
                    // same mapping as the inventory finished flag.
                    warningChildObject.put("recurring", true);
                } else {
                    warningChildObject.put("recurring", false);
                }

                hesitationAdapter.open();

                // hesitation_id is resolved to the linked hesitation's uid, which is written under
                // "origin" and matches a key under "hesitations".
                Cursor hesitationCursor1 = hesitationAdapter.getHesitationByDbId(warningCursor.getLong(warningCursor.getColumnIndex("hesitation_id")));

                long hesitationUid = hesitationCursor1.getLong(hesitationCursor1.getColumnIndex("uid"));

                hesitationAdapter.close();

                warningChildObject.put("origin", hesitationUid);

                aspectAdapter.open();

                // aspect_id is resolved through the aspect object's getUid(), the same way
                // hesitations resolve their aspect link.
                long aspect_uid = aspectAdapter.getAspectObjectByDbId(warningCursor.getLong(warningCursor.getColumnIndex("aspect_id"))).getUid();

                aspectAdapter.close();

                warningChildObject.put("aspect", aspect_uid);

                assessmentAdapter.open();
                Cursor assessmentCursor1 = assessmentAdapter.getAssessmentByDbId(warningCursor.getLong(warningCursor.getColumnIndex("assessment_id")));

                // As with the assessment-to-inventory lookup, "assessment" is written only when
                // the assessment row exists, and is otherwise left out.
                if (assessmentCursor1 != null && assessmentCursor1.moveToFirst()) {
                    long assessment_uid = assessmentCursor1.getLong(assessmentCursor1.getColumnIndex("uid"));
                    assessmentCursor1.close();
                    warningChildObject.put("assessment", assessment_uid);
                }
                assessmentAdapter.close();

                resolutionAdapter.open();

                Cursor resolutionCursor1 = resolutionAdapter.getResolutionByDbId(warningCursor.getLong(warningCursor.getColumnIndex("resolution_id")));

                long resolution_uid = resolutionCursor1.getLong(resolutionCursor1.getColumnIndex("uid"));

                resolutionAdapter.close();

                // The resolution uid goes under "resolution", matching a key under "resolutions".
                warningChildObject.put("resolution", resolution_uid);

                warningObject.put(
                        String.valueOf(warningCursor.getLong(warningCursor
                                .getColumnIndex("uid"))),
                        warningChildObject
                );

                //Move to next row
                warningCursor.moveToNext();
            }
            // Warnings are the last section, so when this key is written every table key has been
            // set on the root object.
            json.put("warnings", warningObject);
        } else {
            json.put("warnings", new JSONObject());
        }
        if (warningCursor != null && !warningCursor.isClosed()) {
            warningCursor.close();
        }
        warningAdapter.close();

        // On a normal return, every adapter that the method opened has been closed again, because
        // each section closes what it opened.
        return json;
    }

	/*
	 * Collects local database rows changed since the last sync-up and packs them into one JSON object
	 * for upload. The single method reads the tables in a fixed order: aspects, places, items, rooms,
	 * organizers, events, inventories, patterns, positions, resolutions, recipients, assessments,
	 * hesitations and warnings. For each table it opens the adapters it needs, reads the whole table
	 * through a cursor, keeps rows whose updated_at is later than getLastSyncUpTimestamp(), and closes
	 * the adapters again. Exported rows are keyed by uid. Every foreign key stored as a local database
	 * id is swapped for the target row's uid through a second adapter lookup, so the output refers to
	 * rows only by uid.
	 */

	/**
	 * Exports every database entry updated after the last sync-up
	 * into one JSON object, keyed by table name and then by uid.
	 * @return JSON object of all changed objects in database
	 * @throws JSONException 
	 */
	public JSONObject lastDBtoJSON() throws JSONException {
		// Each block below puts its table key into content exactly once, with either the changed
		// rows or an empty object. A caller therefore sees every key even when nothing changed,
		// unless an exception ends the method early.
		JSONObject content = new JSONObject();
		
		/*
		 * ASPECTS
		 */
		aspectAdapter.open();
		// The query returns the full table; the change filter is applied row by row in Java, so
		// every row is visited whether or not it changed.
		Cursor cur = aspectAdapter.getAllAspects();
		// A null or empty cursor falls to the else branch and writes an empty object under
		// "aspects". A non-empty cursor with no changed rows also ends up as an empty object.
		if(cur != null && cur.getCount() > 0){
			JSONObject aspectTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					// The key is the uid as a string, giving output such as {"42":
					// {"updated":1500,"deleted":...,"name":...}}. A later row with the same uid
					// would overwrite the earlier one.
					aspectTemp.put(String.valueOf(cur.getLong(cur.getColumnIndex("uid"))), temp);
				}
				cur.moveToNext();
			}
			content.put("aspects", aspectTemp);
		}else{
			content.put("aspects", new JSONObject());
		}
		// The cursor is closed before the variable is reused for the next table, and the adapter
		// is closed only after its cursor.
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		aspectAdapter.close();
		
		/*
		 * ITEMS
		 */
		placeAdapter.open();
		placeAspectAdapter.open();
		aspectAdapter.open();
		cur = placeAdapter.getAllPlaces();
		if(cur != null && cur.getCount() > 0){
			JSONObject itemTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					// dbId is the local row id used to query the link table; uid is the id written
					// to the output.
					long dbId = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					
					//get place - aspects
					Cursor aspectsForPlace = placeAspectAdapter.getAspectByPlaceId(dbId);
					if(aspectsForPlace != null && aspectsForPlace.getCount() > 0){
						JSONArray aspects = new JSONArray();
						aspectsForPlace.moveToFirst();
						while(!aspectsForPlace.isAfterLast()){
							Cursor aspectById = aspectAdapter.getAspectByDbId(aspectsForPlace.getLong(aspectsForPlace.getColumnIndex("aspect_id")));
							// An aspect id with no matching row is skipped, so the array can be
							// shorter than the number of link rows.
							if(aspectById != null && aspectById.getCount() > 0){
								aspects.put(aspectById.getLong(aspectById.getColumnIndex("uid")));
							}
							if(aspectById != null && !aspectById.isClosed()) aspectById.close();
							
							aspectsForPlace.moveToNext();
						}
						// When a place has no link rows, the "aspects" key is left out of its
						// object rather than set to an empty array.
						temp.put("aspects", aspects);
					}
					if(aspectsForPlace!= null && !aspectsForPlace.isClosed()){
						aspectsForPlace.close();
					}
					itemTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("items", itemTemp);
		}else{
			content.put("items", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		// The three adapters are closed in the reverse order of opening, after the outer cursor is
		// closed.
		aspectAdapter.close();
		placeAspectAdapter.close();
		placeAdapter.close();
		
		
		/*
		 * FURNITURES
		 */
		itemAdapter.open();
		itemPlaceAdapter.open();
		placeAdapter.open();
		cur = itemAdapter.getAllItems();
		if(cur != null && cur.getCount() > 0){
			JSONObject itemTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long dbId = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("type")));
					
					//get items/places
					Cursor places = itemPlaceAdapter.getPlaceByItemId(dbId);
					if(places != null && places.getCount() > 0){
						JSONArray store = new JSONArray();
						places.moveToFirst();
						while(!places.isAfterLast()){
							Cursor placeById = placeAdapter.getPlaceByDbId(places.getLong(places.getColumnIndex("place_id")));
							if(placeById != null && placeById.getCount() > 0){
								store.put(placeById.getLong(placeById.getColumnIndex("uid")));
							}
							if(placeById != null && !placeById.isClosed()) placeById.close();
							
							places.moveToNext();
						}
						// The "items" array appears only when the item has at least one link row.
						temp.put("items", store);
					}
					if(places!= null && !places.isClosed()){
						places.close();
					}
					itemTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("furnitures", itemTemp);
		}else{
			content.put("furnitures", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		placeAdapter.close();
		itemPlaceAdapter.close();
		itemAdapter.close();
		
		
		/*
		 * ROOMS
		 */
		roomAdapter.open();
		roomItemAdapter.open();
		itemAdapter.open();
		cur = roomAdapter.getAllRooms();
		if(cur != null && cur.getCount() > 0){
			JSONObject roomTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long dbId = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("status", cur.getString(cur.getColumnIndex("status")));
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					temp.put("floor", cur.getInt(cur.getColumnIndex("floor")));
					
					//get furnitures
					Cursor furnitures = roomItemAdapter.getItemByRoomId(dbId);
					if(furnitures != null && furnitures.getCount() > 0){
						JSONArray itemUids = new JSONArray();
						furnitures.moveToFirst();
						while(!furnitures.isAfterLast()){
							Cursor itemObject = itemAdapter.getItemByDbId(furnitures.getLong(furnitures.getColumnIndex("item_id")));
							if(itemObject != null && itemObject.getCount() > 0){
								itemUids.put(itemObject.getLong(itemObject.getColumnIndex("uid")));
							}
							if(itemObject != null && !itemObject.isClosed()) itemObject.close();
							
							furnitures.moveToNext();
						}
						temp.put("furnitures", itemUids);
					}
					if(furnitures!= null && !furnitures.isClosed()){
						furnitures.close();
					}
					roomTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("rooms", roomTemp);
		}else{
			content.put("rooms", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		itemAdapter.close();
		roomItemAdapter.close();
		roomAdapter.close();
		
		
		/*
		 * ORGANIZERS
		 */
		organizerAdapter.open();
		cur = organizerAdapter.getAllOrganizer();
		if(cur != null && cur.getCount() > 0){
			JSONObject organizerTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					
					organizerTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("organizers", organizerTemp);
		}else{
			content.put("organizers", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		organizerAdapter.close();
		
		
		/*
		 * EVENTS
		 */
		eventAdapter.open();
		cur = eventAdapter.getAllEvents();
		if(cur != null && cur.getCount() > 0){
			JSONObject eventTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("start_at", cur.getLong(cur.getColumnIndex("start_date")));
					temp.put("shape", 0);
					temp.put("end_at", cur.getLong(cur.getColumnIndex("end_date")));
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("title")));
					
					//get organizer uid
					organizerAdapter.open();
					// The organizer is fetched as an object whose getUid() supplies the value
					// written out. The local organizer_id itself never reaches the JSON.
					long organizerId = organizerAdapter.getOrganizerObjectByDbId(cur.getLong(cur.getColumnIndex("organizer_id"))).getUid();
					organizerAdapter.close();
					temp.put("organizer", organizerId);
					
					eventTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("events", eventTemp);
		}else{
			content.put("events", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		eventAdapter.close();
		
		
		/*
		 * INVENTORIES
		 */
		inventoryAdapter.open();
		cur = inventoryAdapter.getAllInventories();
		if(cur != null && cur.getCount() > 0){
			JSONObject inventoryTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("type", cur.getString(cur.getColumnIndex("type")));
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					
					//get event uid
					eventAdapter.open();
					Cursor event = eventAdapter.getEventByDbId(cur.getLong(cur.getColumnIndex("event_id")));
					long eventId = event.getLong(event.getColumnIndex("uid"));
					eventAdapter.close();
					temp.put("event", eventId);
					
					//transform true/false value for finished field
					if(cur.getInt(cur.getColumnIndex("is_finished")) == 0){
						temp.put("finished", true);
					}else{
						temp.put("finished", false);
					}
					
					inventoryTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("inventories", inventoryTemp);
		}else{
			content.put("inventories", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		inventoryAdapter.close();
		
		/*
		 * PATTERNS (SHAPES)
		 */
		patternAdapter.open();
		patternRoomAdapter.open();
		roomAdapter.open();
		cur = patternAdapter.getAllPatterns();
		if(cur != null && cur.getCount() > 0){
			JSONObject shapesTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long id = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					
					// Each room_id from the link table is resolved through roomAdapter, and room
					// ids with no matching row are dropped from the array.
					Cursor roomFromPattern = patternRoomAdapter.getRoomByPatternId(id);
					if(roomFromPattern != null && roomFromPattern.getCount() > 0){
						JSONArray roomUids = new JSONArray();
						roomFromPattern.moveToFirst();
						while(!roomFromPattern.isAfterLast()){
							Cursor room = roomAdapter.getRoomByDbId(roomFromPattern.getLong(roomFromPattern.getColumnIndex("room_id")));
							if(room != null && room.getCount() > 0){
								roomUids.put(room.getLong(room.getColumnIndex("uid")));
							}
							if(room != null && !room.isClosed()) room.close();
							
							roomFromPattern.moveToNext();
						}
						temp.put("rooms", roomUids);
					}
					if(roomFromPattern!= null && !roomFromPattern.isClosed()){
						roomFromPattern.close();
					}
					
					shapesTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			
			content.put("shapes", shapesTemp);
		}else{
			content.put("shapes", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		patternAdapter.close();
		patternRoomAdapter.close();
		roomAdapter.close();
		
		
		/*
		 * POSITIONS
		 */
		positionAdapter.open();
		hesitationAdapter.open();
		cur = positionAdapter.getAllPositions();
		if(cur != null && cur.getCount() > 0){
			JSONObject positionsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("x", cur.getFloat(cur.getColumnIndex("x")));
					temp.put("y", cur.getFloat(cur.getColumnIndex("y")));
					
					//get hesitation uid
					long h_id = 0;
					Cursor hesitation = hesitationAdapter.getHesitationByDbId(cur.getLong(cur.getColumnIndex("hesitation_id")));
					if(hesitation != null && hesitation.getCount() > 0){
						h_id = hesitation.getLong(hesitation.getColumnIndex("uid"));
					}
					if(hesitation!= null && !hesitation.isClosed()){
						hesitation.close();
					}
					temp.put("hesitation", h_id);
					positionsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}			
			content.put("positions", positionsTemp);
		}else{
			content.put("positions", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		hesitationAdapter.close();
		positionAdapter.close();
		
		
		
		/*
		 * RESOLUTIONS
		 */
		resolutionAdapter.open();
		cur = resolutionAdapter.getAllResolutions();
		if(cur != null && cur.getCount() > 0){
			JSONObject resolutionsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("value_of", cur.getInt(cur.getColumnIndex("value_of")));
					
					resolutionsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("resolutions", resolutionsTemp);
		}else{
			content.put("resolutions", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		resolutionAdapter.close();
		
		
		/*
		 * RECIPIENTS
		 */
		recipientAdapter.open();
		cur = recipientAdapter.getAllRecipients();
		if(cur != null && cur.getCount() > 0){
			JSONObject recipientsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					
					recipientsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("recipients", recipientsTemp);
		}else{
			content.put("recipients", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		recipientAdapter.close();
		
		/*
		 * ASSESMENTS
		 */
		assessmentAdapter.open();
		cur = assessmentAdapter.getAllAssessments();
		if(cur != null && cur.getCount() > 0){
			JSONObject assessmentsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					
					//get inventory uid
					inventoryAdapter.open();
					Cursor inventory = inventoryAdapter.getInventoryByDbId(cur.getLong(cur.getColumnIndex("inventory_id")));
					// moveToFirst both positions the cursor and tests that a row exists. With no
					// inventory row, the "inventory" key is left out of the assessment.
					if(inventory != null && inventory.moveToFirst()){
						temp.put("inventory", inventory.getLong(inventory.getColumnIndex("uid")));
					}					
					inventoryAdapter.close();
					
					//get room uid
					roomAdapter.open();
					// The room is fetched as an object and its getUid() gives the value written
					// under "room".
					long roomId = roomAdapter.getRoomObjectByDbId(cur.getLong(cur.getColumnIndex("room_id"))).getUid();
					roomAdapter.close();
					temp.put("room", roomId);
					
					temp.put("added_on", cur.getInt(cur.getColumnIndex("added_on")));
					assessmentsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("assessments", assessmentsTemp);
		}else{
			content.put("assessments", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		assessmentAdapter.close();
		
		
		/*
		 * HESITATIONS
		 */
		hesitationAdapter.open();
		cur = hesitationAdapter.getAllHesitations();
		if(cur != null && cur.getCount() > 0){
			JSONObject hesitationTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					// dbId is kept for the image link lookup below; uid is the output key.
					long dbId = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("created_on", cur.getInt(cur.getColumnIndex("created_on")));
					temp.put("reference", cur.getString(cur.getColumnIndex("reference")));
					
					//get furniture uid
					itemAdapter.open();
					long itemId = itemAdapter.getItemObjectByDbId(cur.getLong(cur.getColumnIndex("furniture_id"))).getUid();
					itemAdapter.close();
					temp.put("furniture", itemId);
					
					//get aspect uid
					aspectAdapter.open();
					long aspectId = aspectAdapter.getAspectObjectByDbId(cur.getLong(cur.getColumnIndex("aspect_id"))).getUid();
					aspectAdapter.close();
					temp.put("aspect", aspectId);
					
					//get item uid (through place)
					placeAdapter.open();
					long placeId = placeAdapter.getPlaceObjectByDbId(cur.getLong(cur.getColumnIndex("item_id"))).getUid();
					placeAdapter.close();
					temp.put("item", placeId);
					
					//get room uid
					roomAdapter.open();
					long roomId = roomAdapter.getRoomObjectByDbId(cur.getLong(cur.getColumnIndex("room_id"))).getUid();
					roomAdapter.close();
					temp.put("room", roomId);
					
					//get recipient uid
					recipientAdapter.open();
					long recipientId = recipientAdapter.getRecipientObjectByDbId(cur.getLong(cur.getColumnIndex("recipient_id"))).getUid();
					recipientAdapter.close();
					temp.put("recipient", recipientId);
					
					//get resolution uid
					long r_id = 0;
					resolutionAdapter.open();
					// The resolution's uid is read from the cursor returned by getResolutionByDbId
					// and written under "resolution".
					Cursor resolution = resolutionAdapter.getResolutionByDbId(cur.getLong(cur.getColumnIndex("resolution_id")));
					r_id = resolution.getLong(resolution.getColumnIndex("uid"));
					resolutionAdapter.close();
					temp.put("resolution", r_id);
					
					//get image uids
					hesitationImageAdapter.open();
					imageAdapter.open();
					Cursor imagesCursor = hesitationImageAdapter.getImageByHesitationId(dbId);
					if(imagesCursor != null && imagesCursor.getCount() > 0){
						JSONArray imagesUids = new JSONArray();
						imagesCursor.moveToFirst();
						while(!imagesCursor.isAfterLast()){
							Cursor imageFinding = imageAdapter.getImageByDbId(imagesCursor.getLong(imagesCursor.getColumnIndex("image_id")));
							if(imageFinding != null && imageFinding.getCount() > 0){
								imagesUids.put(imageFinding.getLong(imageFinding.getColumnIndex("uid")));
							}
							if(imageFinding != null && !imageFinding.isClosed()) imageFinding.close();
							imagesCursor.moveToNext();
						}
						temp.put("images", imagesUids);
					}
					if(imagesCursor!= null && !imagesCursor.isClosed()){
						imagesCursor.close();
					}
					imageAdapter.close();
					hesitationImageAdapter.close();
					
					hesitationTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}	
			content.put("hesitations", hesitationTemp);
		}else{
			content.put("hesitations", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		hesitationAdapter.close();
		
		
		/*
		 * WARNINGS
		 */
		warningAdapter.open();
		cur = warningAdapter.getAllWarnings();
		if(cur != null && cur.getCount() > 0){
			JSONObject warningsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("price", cur.getFloat(cur.getColumnIndex("price")));
					temp.put("comment", cur.getString(cur.getColumnIndex("comment")));
					temp.put("coverage", cur.getInt(cur.getColumnIndex("coverage")));
					
					//transform true/false value for recurring field
					if(cur.getLong(cur.getColumnIndex("recurring")) == 0){
						temp.put("recurring", true);
					}else{
						temp.put("recurring", false);
					}					
					
					//get hesitation uid
					hesitationAdapter.open();
					// hesitationAdapter was closed at the end of the hesitations block, so it is
					// reopened for each warning. The hesitation's uid is written under "origin".
					Cursor hesitation = hesitationAdapter.getHesitationByDbId(cur.getLong(cur.getColumnIndex("hesitation_id")));
					long h_id = hesitation.getLong(hesitation.getColumnIndex("uid"));
					hesitationAdapter.close();
					temp.put("origin", h_id);
					
					//get aspect uid
					aspectAdapter.open();
					long aspectId = aspectAdapter.getAspectObjectByDbId(cur.getLong(cur.getColumnIndex("aspect_id"))).getUid();
					aspectAdapter.close();
					temp.put("aspect", aspectId);
					
					//get assessment uid
					assessmentAdapter.open();
					Cursor assessment = assessmentAdapter.getAssessmentByDbId(cur.getLong(cur.getColumnIndex("assessment_id")));
					// As with inventories, the "assessment" key is written only when the lookup
					// finds a row; otherwise it is absent from the warning.
					if(assessment != null && assessment.moveToFirst()){
						long a_id = assessment.getLong(assessment.getColumnIndex("uid"));
						assessment.close();
						temp.put("assessment", a_id);
					}					
					assessmentAdapter.close();
					
					//get resolution uid
					resolutionAdapter.open();
					// The resolution lookup follows the same pattern as in the hesitations block
					// and fills "resolution".
					Cursor resolution = resolutionAdapter.getResolutionByDbId(cur.getLong(cur.getColumnIndex("resolution_id")));
					long r_id = resolution.getLong(resolution.getColumnIndex("uid"));
					resolutionAdapter.close();
					temp.put("resolution", r_id);
					
					warningsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("warnings", warningsTemp);
		}else{
			content.put("warnings", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		warningAdapter.close();
		
		// The returned object holds fourteen keys, each mapping uid strings to per-row objects.
		// Nothing in this method stores a new sync time.
		return content;
	}

    /*
     * Imports a server payload into local tables. syncDown parses one JSON text and hands each
     * recognised top-level section to the matching table adapter obtained from
     * MainActivity.getManager(). Sections are imported in the fixed order written in the method, so
     * the key order inside the payload has no effect. Each section runs in its own try block, so one
     * failure is recorded and sent as a crash and the next section still runs. Afterwards the method
     * closes sqlManager and rebuilds the cached event and room lists from the database.
     */

    /**
     * Write every table found in the given JSON into the database, then reload
     * the event and room lists from the database.
     * A table that fails to import is reported as a crash and skipped.
     */
    public void syncDown(String hash) throws JSONException {
        // Start mark for the duration logged at the end of the method; System.nanoTime is
        // monotonic, so only the difference between two readings is meaningful.
        long time = System.nanoTime();
        // If the text does not parse, the JSONException propagates to the caller before any
        // adapter is touched, so no table is written and the lists are not reloaded.
        JSONObject jsonObject = new JSONObject(hash);
        // A section key that is absent is skipped silently; only the keys tested below are read,
        // and any other top-level key in the payload is ignored.
        if (jsonObject.has("aspects")) {
            Log.d("JSON", "aspects");
            try {
                // getJSONObject throws if the value under the key is not a JSON object, for
                // example an array or null; that exception is caught below like any adapter
                // failure.
                MainActivity.getManager().getAspectAdapter().createTableFromJSON(jsonObject.getJSONObject("aspects"));
            } catch (Exception e) {
                // One date value feeds both the saved crash entry and the generated stack text, so
                // the two refer to the same moment.
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                // Sending runs right after each save, so a payload whose sections fail three times
                // triggers three send attempts in one sync.
                FileManager.sendCrashes();

                // The stack trace also goes to standard error after the crash has been recorded;
                // no exception leaves the catch block, so the next section runs.
                e.printStackTrace();
            }
        }
        if (jsonObject.has("items")) {
            Log.d("JSON", "items");
            try {
                // The items section feeds getPlaceAdapter, not an adapter named after items; the
                // key and adapter names differ here on purpose of the mapping as written.
                MainActivity.getManager().getPlaceAdapter().createTableFromJSON(jsonObject.getJSONObject("items"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("furnitures")) {
            Log.d("JSON", "furnitures");
            try {
                // The furnitures section is the one that feeds getItemAdapter; keep this pairing
                // in mind when adding or renaming keys, since items and furnitures do not map by
                // name.
                MainActivity.getManager().getItemAdapter().createTableFromJSON(jsonObject.getJSONObject("furnitures"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("extra_fields")) {
            Log.d("JSON", "extra_fields");
            try {
                MainActivity.getManager().getExtraFieldsAdapter().createTableFromJSON(jsonObject.getJSONObject("extra_fields"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("type_ofs")) {
            Log.d("JSON", "type_ofs");
            try {
                MainActivity.getManager().getTypeOfAdapter().createTableFromJSON(jsonObject.getJSONObject("type_ofs"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("rooms")) {
            Log.d("JSON", "rooms");
            try {
                // Rooms are imported before events; together they are the two tables reloaded into
                // memory at the end of the method.
                MainActivity.getManager().getRoomAdapter().createTableFromJSON(jsonObject.getJSONObject("rooms"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("organizers")) {
            Log.d("JSON", "organizers");
            try {
                MainActivity.getManager().getOrganizerAdapter().createTableFromJSON(jsonObject.getJSONObject("organizers"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("events")) {
            Log.d("JSON", "events");
            try {
                // Events are imported after rooms and organizers in this fixed sequence.
                MainActivity.getManager().getEventAdapter().createTableFromJSON(jsonObject.getJSONObject("events"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("inventories")) {
            Log.d("JSON", "inventories");
            try {
                MainActivity.getManager().getInventoryAdapter().createTableFromJSON(jsonObject.getJSONObject("inventories"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("shapes")) {
            Log.d("JSON", "shapes");
            try {
                // The shapes section feeds getPatternAdapter, another key whose adapter name
                // differs from the key.
                MainActivity.getManager().getPatternAdapter().createTableFromJSON(jsonObject.getJSONObject("shapes"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("resolutions")) {
            Log.d("JSON", "resolutions");
            try {
                MainActivity.getManager().getResolutionAdapter().createTableFromJSON(jsonObject.getJSONObject("resolutions"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("recipients")) {
            Log.d("JSON", "recipients");
            try {
                MainActivity.getManager().getRecipientAdapter().createTableFromJSON(jsonObject.getJSONObject("recipients"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("assessments")) {
            Log.d("JSON", "assessments");
            try {
                // Every block catches Exception rather than only JSONException, so runtime errors
                // thrown by an adapter are recorded and skipped the same way.
                MainActivity.getManager().getAssessmentAdapter().createTableFromJSON(jsonObject.getJSONObject("assessments"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("hesitations")) {
            Log.d("JSON", "hesitations");
            try {
                MainActivity.getManager().getHesitationAdapter().createTableFromJSON(jsonObject.getJSONObject("hesitations"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("positions")) {
            Log.d("JSON", "positions");
            try {
                MainActivity.getManager().getPositionAdapter().createTableFromJSON(jsonObject.getJSONObject("positions"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("warnings")) {
            Log.d("JSON", "warnings");
            try {
                MainActivity.getManager().getWarningAdapter().createTableFromJSON(jsonObject.getJSONObject("warnings"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("custom_values")) {
            Log.d("JSON", "custom_values");
            try {
                MainActivity.getManager().getCustomValuesAdapter().createTableFromJSON(jsonObject.getJSONObject("custom_values"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("comments")) {
            Log.d("JSON", "comments");
            try {
                MainActivity.getManager().getCommentAdapter().createTableFromJSON(jsonObject.getJSONObject("comments"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("default_libraries")) {
            Log.d("JSON", "default_libraries");
            try {
                MainActivity.getManager().getDefaultLibrariesAdapter().createTableFromJSON(jsonObject.getJSONObject("default_libraries"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("users")) {
            Log.d("JSON", "users");
            try {
                // Users are the last section imported; when adding a new section, its position in
                // this sequence sets when it is written relative to the others.
                MainActivity.getManager().getUserAdapter().createTableFromJSON(jsonObject.getJSONObject("users"));
            } catch (Exception e) {
                long date = DataManager.getCurrentTimeMillis();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }

        // Close runs whether or not any section failed, because every failure was caught above; it
        // sits outside any try, so an exception from close propagates and skips the list reload
        // and the timing log.
        sqlManager.close();


        // The event list is rebuilt from the database rather than from the JSON, so it reflects
        // what the adapters actually stored, including rows left from earlier syncs for sections
        // that failed or were absent.
        setEventList(generateEventFromDB());
        // The room list is rebuilt after the event list, again from stored rows, so both in-memory
        // lists match the tables once the method returns.
        setRoomList(generateRoomFromDB());

        // Nanoseconds are turned into milliseconds by integer division, so 2,750,000 ns is logged
        // as 2 ms and any run under one millisecond shows 0 ms. The message is logged at error
        // level under the tag TIME.
        Log.e("TIME", "syncdown: " + (System.nanoTime() - time)/1000000 + "ms");
    }
}
