package org.torvevan.eBSR.containers;

import java.util.ArrayList;

/**
 * An item (a piece of furniture) has a backend uid and a local dbId, both 0 until set, a type,
 * its display name, empty until set, and its places, an empty list at first.
 */
public class Item {

	private long uid = 0; // id in the backend
	private long dbId = 0; // id in local db
	private String type = "";
	private ArrayList<Place> placeList = new ArrayList<Place>();

	/**
	 * Generic constructor
	 */
	public Item() {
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
	 * @return String : The name of the item
	 */
	public String getType() {
		return type;
	}

	/**
	 * Setter of the type
	 * @param type : The name of the item
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Getter of the places of the item
	 * @return ArrayList(Place) : The live list of places
	 */
	public ArrayList<Place> getPlaceList() {
		return placeList;
	}

}
