package org.torvevan.eBSR.containers;

import java.io.File;
import java.util.ArrayList;

/**
 * One inventory of an event, of type 0 (input) or 1 (output). It has a backend uid and a local
 * dbId, both 0 until set, and the device holding it (0 when none). It starts neither current nor
 * finished, new, with no report, an empty room list, no current room or stock and an empty current
 * picture.
 */
public class Inventory {

	private long uid = 0; // id in the backend
	private long dbId = 0; // id in local db
	private int type;
	private int deviceId = 0;
	private boolean current = false;
	private boolean finished = false;
	private boolean validated = false;
	private boolean isNew = true;
	private File report;
	private ArrayList<Room> roomList = new ArrayList<Room>();
	private Room currentRoom;
	private Stock currentStock;
	private String currentPicture = "";

	/**
	 * Constructor
	 * @param type : 0 for an input inventory, 1 for an output inventory
	 */
	public Inventory(int type) {
		this.type = type;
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
	 * Getter of the uid (id in the backend)
	 * @return long : The id in the backend
	 */
	public long getUid() {
		return uid;
	}

	/**
	 * Setter of the uid (id in the backend)
	 * @param uid : The new id in the backend
	 */
	public void setUid(long uid) {
		this.uid = uid;
	}

	/**
	 * Getter of the type
	 * @return int : 0 for input, 1 for output
	 */
	public int getType() {
		return type;
	}

	/**
	 * Setter of the type
	 * @param type : 0 for input, 1 for output
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Getter of the device holding the inventory
	 * @return int : The device id, 0 when none
	 */
	public int getDeviceId() {
		return deviceId;
	}

	/**
	 * Setter of the device holding the inventory
	 * @param deviceId : The device id, 0 when none
	 */
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	/**
	 * True until set otherwise
	 * @return boolean : Whether the inventory is new
	 */
	public boolean getNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Getter of the report
	 * @return File : The report file, null until set
	 */
	public File getReport() {
		return report;
	}

	public void setReport(File report) {
		this.report = report;
	}

	/**
	 * Returns the live list, so a caller's additions change this inventory directly.
	 */
	public ArrayList<Room> getRoomList() {
		return roomList;
	}

	public void setRoomList(ArrayList<Room> roomList) {
		this.roomList = roomList;
	}

	/**
	 * Getter of the room being inventoried
	 * @return Room : The current room, null until set
	 */
	public Room getCurrentRoom() {
		return currentRoom;
	}

	public void setCurrentRoom(Room currentRoom) {
		this.currentRoom = currentRoom;
	}

	/**
	 * Getter of the stock being edited
	 * @return Stock : The current stock, null for a new one
	 */
	public Stock getCurrentStock() {
		return currentStock;
	}

	public void setCurrentStock(Stock currentStock) {
		this.currentStock = currentStock;
	}

	/**
	 * Getter of the path of the picture shown
	 * @return String : The path, empty when none
	 */
	public String getCurrentPicture() {
		return currentPicture;
	}

	public void setCurrentPicture(String currentPicture) {
		this.currentPicture = currentPicture;
	}

}
