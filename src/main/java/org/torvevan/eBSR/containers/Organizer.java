package org.torvevan.eBSR.containers;

/**
 * An organizer is the client of an event: a backend uid and a local dbId, both 0 until set, and a
 * name, empty until set. The entries of Event.getOrganizerData are the clients who signed an
 * inventory: first name, last name, mail and the uid of that inventory.
 */
public class Organizer {

	private long uid = 0; // id in the backend
	private long dbId = 0; // id in local db
	private String name = "";
	private String fname = "";
	private String lname = "";
	private String mail = "";
	private long inventoryId = 0;

	/**
	 * Generic constructor
	 */
	public Organizer() {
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
	 * Getter of the name
	 * @return String : The name of the organizer
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter of the name
	 * @param name : The name of the organizer
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Getter of the first name of the signing client
	 * @return String : The first name
	 */
	public String getFname() {
		return fname;
	}

	/**
	 * Setter of the first name of the signing client
	 * @param fname : The first name
	 */
	public void setFname(String fname) {
		this.fname = fname;
	}

	/**
	 * Getter of the last name of the signing client
	 * @return String : The last name
	 */
	public String getLname() {
		return lname;
	}

	/**
	 * Setter of the last name of the signing client
	 * @param lname : The last name
	 */
	public void setLname(String lname) {
		this.lname = lname;
	}

	/**
	 * Getter of the mail of the signing client
	 * @return String : The mail
	 */
	public String getMail() {
		return mail;
	}

	/**
	 * Setter of the mail of the signing client
	 * @param mail : The mail
	 */
	public void setMail(String mail) {
		this.mail = mail;
	}

	/**
	 * Getter of the uid of the signed inventory
	 * @return long : The uid of the inventory
	 */
	public long getInventoryId() {
		return inventoryId;
	}

	/**
	 * Setter of the uid of the signed inventory
	 * @param inventoryId : The uid of the inventory
	 */
	public void setInventoryId(long inventoryId) {
		this.inventoryId = inventoryId;
	}

}
