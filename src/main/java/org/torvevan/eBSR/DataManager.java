/*
 * Central holder for the app's database adapters, in-memory lists, screen size and preference
 * keys, built once from the main activity. The constructor reads screen and package data, prepares
 * directories, then creates every adapter without opening any. Each query method opens the
 * adapters it needs, reads cursors into lists or container objects, and closes them again, so
 * callers never get an open connection back. loadEventFromDb fills an event's input and output
 * inventories and its room list from several tables, then passes the event to updateEvent.
 */
package org.torvevan.eBSR;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Recipient;
import org.torvevan.eBSR.containers.Room;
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

/**
 * Holds the database adapters and the global application data.
 */
public class DataManager {

	/**
	 * Name of the private SharedPreferences file opened in the constructor; the public string
	 * constants below are keys read and written in that file.
	 */
	public static final String PREF = "inventoryPref";
	private static final String baseSynchronizeUrl = "https://portal.service.example/api/synchronize/app/classic";
	public static final String cSign = "clientSignature";
	public static final String cTs = "clientTimestamp";
	public static final String connSynchro = "lastConnKey";
	private static final String connectionUrl = "https://portal.service.example/api/login";
	public static final String crash = "crashes";
	private static final String crashUrl = "https://portal.service.example/api/crashes";
	public static final String date = "currentDateKey";
	private static final String disconnectionUrl = "https://portal.service.example/api/logout";
	private static final String hostName = "portal.service.example";
	public static final String id = "currentIdKey";
	public static final String imgSynchro = "lastImageSynchroKey";
	public static final String locale = "locale";
	private static final String logoUrl = "https://portal.service.example/api/logo";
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
	private static final String synchronizeDataUrl = "https://portal.service.example/api/synchronize/app/classic/type";
	private static final String synchronizeImageUrl = "https://portal.service.example/api/synchronize/app/classic/images";
	private static final String synchronizeMediaUrl = "https://portal.service.example/api/synchronize/app/classic/medias";
	private static int tabId;
	public static final String uSign = "userSignature";
	public static final String uTs = "userTimestamp";
	public static final String user = "userLoginKey";
	private static final String versionUrl = "https://portal.service.example/api/version";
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
				// Here the two adapters are closed only inside this branch; when the output
				// inventory is not current or rooms were already present, this method does not
				// close them.
				roomAdapter.close();
				assessmentAdapter.close();
			}
		}

		// If the input inventory has no rooms of its own, it is given the event's room list.
		if (current.getInputInv().getRoomList().isEmpty())
			current.getInputInv().setRoomList(current.getRoomList());
		// A finished input inventory also hands the event's room list to the output inventory.
		if (current.getInputInv().isFinished())
			current.getOutputInv().setRoomList(current.getRoomList());
		
		// The event, now carrying inventory ids, state flags and rooms, is handed to updateEvent.
		this.updateEvent(current);
		
	}
}
