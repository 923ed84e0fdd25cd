package org.torvevan.eBSR.containers;

/**
 * A signer saved on the tablet: first name, last name, mail, backend uid and type (0 user,
 * 1 client).
 */
public class User {

	private String fname;
	private String lname;
	private String mail;
	private long uid; // id in the backend
	private int typeOf;

	/**
	 * Custom constructor
	 * @param fname : The first name
	 * @param lname : The last name
	 * @param mail : The mail
	 * @param uid : The id in the backend
	 * @param typeOf : 0 for a user, 1 for a client
	 */
	public User(String fname, String lname, String mail, long uid, int typeOf) {
		this.fname = fname;
		this.lname = lname;
		this.mail = mail;
		this.uid = uid;
		this.typeOf = typeOf;
	}

	/**
	 * Getter of the uid (id in the backend)
	 * @return long : The id in the backend
	 */
	public long getUid() {
		return uid;
	}

	/**
	 * Getter of the first name
	 * @return String : The first name
	 */
	public String getFname() {
		return fname;
	}

	/**
	 * Getter of the last name
	 * @return String : The last name
	 */
	public String getLname() {
		return lname;
	}

	/**
	 * Getter of the mail
	 * @return String : The mail
	 */
	public String getMail() {
		return mail;
	}

	/**
	 * Getter of the type
	 * @return int : 0 for a user, 1 for a client
	 */
	public int getTypeOf() {
		return typeOf;
	}

}
