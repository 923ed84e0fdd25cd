package org.torvevan.eBSR.containers;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.torvevan.eBSR.DataManager;

/**
 * An event stores its uid in the backend and its dbId in the local database. It holds two
 * inventories: input, built as Inventory(0), and output, built as Inventory(1).
 */
public class Event {

	private long uid = 0; 	// id in the backend
	private long dbId = 0; // id in local db
	private String title = "";
	private String desc = "";
	private int guestNb = 0;
	private Organizer organizer;
	private String startDate = "";
	private String endDate = "";
	private String startTime = "00:00";
	private String endTime = "00:00";
	private long duration;		// Duration in ms

	private ArrayList<Room> roomList;
	private ArrayList<Organizer> organizerData = new ArrayList<Organizer>();
	private ArrayList<Recipient> recipList;

	private Room currentRoom;
	private Recipient currentRecip;

	private Inventory inputInv;
	private Inventory outputInv;

	/**
	 * Constructor of the Event class
	 */
	public Event() {
		dbId = 0;
		roomList = new ArrayList<Room>();
		recipList = new ArrayList<Recipient>();
		organizer = new Organizer();
		// initialization of the dates start and end (start date is today, end date is 6 days later)
		Calendar cal = Calendar.getInstance();
		// The start date must still parse with this same dd/MM/yyyy pattern after
		// DataManager.formatDate. If it does not, the ParseException leaves endDate as "".
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");


		startDate = dateFormat.format(cal.getTime());
		startDate = DataManager.formatDate(startDate);

		try {

			Date startDateDt = dateFormat.parse(startDate);
			// Date.setDate is lenient and rolls into the next month. For example, 28/02/2023 + 6
			// gives 06/03/2023.
			startDateDt.setDate(startDateDt.getDate()+6);
			// getTime() returns milliseconds, and DateFormat.format accepts that Number as a date.
			endDate = dateFormat.format(startDateDt.getTime());
			endDate = DataManager.formatDate(endDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		currentRecip = new Recipient();
		currentRoom = new Room();
		inputInv = new Inventory(0);
		outputInv = new Inventory(1);
	}

	/**
	 * Custom constructor
	 * The input and output inventories are created empty
	 */
	public Event(long dbId, long uid, String title, String desc, int guestNb, String startDate, String endDate,
			String startTime, String endTime, Organizer organizer, long duration, ArrayList<Room> roomList,
			ArrayList<Recipient> recipList, Room currentRoom, Recipient currentRecip) {
		this.dbId = dbId;
		this.uid = uid;
		this.title = title;
		this.desc = desc;
		this.guestNb = guestNb;
		this.startDate = startDate;
		this.endDate = endDate;
		this.startTime = startTime;
		this.endTime = endTime;
		this.organizer = organizer;
		this.duration = duration;
		// The lists and the current room and recipient are stored as passed. Only the two
		// inventories are newly built.
		this.roomList = roomList;
		this.recipList = recipList;
		this.currentRoom = currentRoom;
		this.currentRecip = currentRecip;
		inputInv = new Inventory(0);
		outputInv = new Inventory(1);
	}
	
	/**
	 * This function is used to switch the current inventory from input to output
	 */
	public void fromInputToOutput() {
		// Input is cleared as current before output is set, so getCurrentInv then returns output.
		// Output is reset to type 1, not validated, not finished and with no report, and it takes
		// input's room list.
		inputInv.setCurrent(false);
		outputInv.setCurrent(true);
		outputInv.setValidated(false);
		outputInv.setRoomList(inputInv.getRoomList());
		outputInv.setType(1);
		outputInv.setFinished(false);
		outputInv.setReport(null);
	}
	
	/**
	 * Getter of current inventory
	 * @return Inventory : The current inventory of the event
	 */
	public Inventory getCurrentInv() {
		// Output is returned whenever input is not flagged current, even if output is not flagged
		// either.
		if (inputInv.isCurrent()) {
			return inputInv;
		}
		return outputInv;
	}
	
	/**
	 * Getter of the organizer of the event
	 * @return Organizer : The organizer
	 */
	public Organizer getOrganizer() {
		return organizer;
	}

	/**
	 * Setter of the organizer
	 * @param organizer : The user that will be the organizer
	 */
	public void setOrganizer(Organizer organizer) {
		this.organizer = organizer;
	}

	/**
	 * Getter of the title of the event
	 * @return String : The title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Setter of the title
	 * @param title : The title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Getter of the description
	 * @return String : The description
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Setter of the description
	 * @param desc : The description
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Getter of the number of guests
	 * @return int : The number of guests
	 */
	public int getGuestNb() {
		return guestNb;
	}

	/**
	 * Setter of the number of guests
	 * @param guestNb : The number of guests
	 */
	public void setGuestNb(int guestNb) {
		this.guestNb = guestNb;
	}

	/**
	 * Getter of the start date
	 * @return String : The start date of the event
	 */
	public String getStartDate() {
		return startDate;
	}

	/**
	 * Setter of the start date
	 * @param startDate : The start date of the event
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * Getter of the end date
	 * @return String : The end date of the event
	 */
	public String getEndDate() {
		return endDate;
	}

	/**
	 * Setter of the end date
	 * @param endDate : The end date of the event
	 */
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	/**
	 * Getter of the start time
	 * @return String : The start time of the event
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * Setter of the start time
	 * @param startTime : The start time of the event ("hh:mm")
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * Getter of the end time
	 * @return String : The end time of the event
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * Setter of the end time
	 * @param endTime : The end time of the event ("hh:mm")
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * Getter of the duration of the event
	 * @return long : The duration of the event
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Setter of the duration of the event
	 * @param duration : The duration of the event
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Getter of the room list of the event
	 * @return ArrayList(Room) : The room list of the event
	 */
	public ArrayList<Room> getRoomList() {
		return roomList;
	}

	/**
	 * Setter of the room list of the event
	 * @param roomList : The list of Room to set
	 */
	public void setRoomList(ArrayList<Room> roomList) {
		this.roomList = roomList;
	}
	
	/**
	 * Function to get a room by its name
	 * @param name : The name of the Room searched
	 * @return Room : The Room found (can be null)
	 */
	public Room getRoomByName(String name) {
		// Returns the first room whose name matches exactly, case-sensitively, or null when none
		// does.
		for (Room r : roomList) {
			if (r.getName().equals(name)) {
				return r;
			}
		}
		return null;
	}
	
	/**
	 * Returns true for an empty room list.
	 */
	public boolean allRoomsReady() {
		for (int i = 0; i < roomList.size(); i++) {
			if (!roomList.get(i).isReady()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Computes the total time of the event
	 */
	public void generateDuration() {

		// Both dates must be dd/MM/yyyy. On a parse error the exception is logged and duration
		// keeps its previous value.
		try {
			SimpleDateFormat input = new SimpleDateFormat("dd/MM/yyyy");
			input.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date sdate = input.parse(startDate);
			Date edate = input.parse(endDate);

			duration = edate.getTime() - sdate.getTime(); // in ms

		} catch (ParseException ex) {
			Log.e("eBSR", "Exception",ex);
		}

	}

	/**
	 * Returns the duration in days (+1 for the day itself)
	 * @return long : Total duration, in days (+1 for today)
	 */
	public long getDurationInDays() {
		// The division truncates. Start 01/03 and end 07/03 give 6 days of milliseconds, so the
		// result is 7. The same date on both ends gives 1.
		return duration/1000/60/60/24 + 1;
	}

	/**
	 * Getter of the room currently scanned (during the inventory)
	 * @return Room : The room currently scanned
	 */
	public Room getCurrentRoom() {
		return currentRoom;
	}

	/**
	 * Setter of the room currently scanned
	 * @param currentRoom : The room currently scanned
	 */
	public void setCurrentRoom(Room currentRoom) {
		this.currentRoom = currentRoom;
	}

	/**
	 * Getter of the recipient list of the event
	 * @return ArrayList(Recipient) : The recipient list of the event
	 */
	public ArrayList<Recipient> getRecipList() {
		return recipList;
	}

	/**
	 * Setter of the recipient list 
	 * @param recipList : The recipient list to set
	 */
	public void setRecipList(ArrayList<Recipient> recipList) {
		this.recipList = recipList;
	}

	/**
	 * Getter of the current recipient
	 * @return Recipient : The current recipient
	 */
	public Recipient getCurrentRecip() {
		return currentRecip;
	}

	/**
	 * Setter of the current recipient
	 * @param currentRecip : The current recipient to set
	 */
	public void setCurrentRecip(Recipient currentRecip) {
		this.currentRecip = currentRecip;
	}

	/**
	 * Getter of the organizers
	 * @return ArrayList(Organizer) : The organizer list
	 */
	public ArrayList<Organizer> getOrganizerData() {
		return organizerData;
	}

	/**
	 * Setter of the organizers
	 * @param organizerData : The organizers to set
	 */
	public void setOrganizerData(ArrayList<Organizer> organizerData) {
		this.organizerData = organizerData;
	}

	/**
	 * Getter of the input inventory
	 * @return Inventory : The input inventory
	 */
	public Inventory getInputInv() {
		return inputInv;
	}

	/**
	 * Setter of the input inventory
	 * @param inputInv : The new input inventory
	 */
	public void setInputInv(Inventory inputInv) {
		this.inputInv = inputInv;
	}

	/**
	 * Getter of the output inventory
	 * @return Inventory : The output inventory
	 */
	public Inventory getOutputInv() {
		return outputInv;
	}

	/**
	 * Setter of the output inventory
	 * @param outputInv : The new output inventory
	 */
	public void setOutputInv(Inventory outputInv) {
		this.outputInv = outputInv;
	}

	
	/**
	 * Getter of the id in the local db
	 * @return long : The id in the local db
	 */
	public long getDbId() {
		return dbId;
	}

	/**
	 * Setter of the id in the local db
	 * @param dbId : The new id to set in the local db
	 */
	public void setDbId(long dbId) {
		this.dbId = dbId;
	}
	
	/**
	 * Getter of the event uid (id in the backend db)
	 * @return long : the id of the event in the backend
	 */
	public long getUid() {
		return uid;
	}

	/**
	 * Setter of the event uid (id of the Event in the backend)
	 * @param uid : The new uid of the Event in the backend
	 */
	public void setUid(long uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		return "Event{" + "endDate='" + endDate + '\'' + ", startDate='" + startDate + '\'' + ", title='" + title + '\'' + '}';
	}
}
