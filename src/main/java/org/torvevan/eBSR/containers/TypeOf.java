package org.torvevan.eBSR.containers;

/**
 * A room type has a backend uid and a local dbId, both 0 until set, and a type, its display
 * name, empty until set.
 */
public class TypeOf {

	private long uid = 0; // id in the backend
	private long dbId = 0; // id in local db
	private String type = "";

	/**
	 * Generic constructor
	 */
	public TypeOf() {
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
	 * @return String : The name of the room type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Setter of the type
	 * @param type : The name of the room type
	 */
	public void setType(String type) {
		this.type = type;
	}

}
