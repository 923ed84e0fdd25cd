package org.torvevan.eBSR.containers;

/**
 * A custom field of the stocks: its backend uid, 0 until set, its name, empty until set, and
 * whether it is a primary field.
 */
public class ExtraField {

	private long uid = 0; // id in the backend
	private String name = "";
	private boolean isPrimary = false;

	/**
	 * Generic constructor
	 */
	public ExtraField() {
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
	 * @return String : The name of the field
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter of the name
	 * @param name : The name of the field
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Setter of the primary flag
	 * @param isPrimary : True for a primary field
	 */
	public void setIsPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}

	@Override
	public String toString() {
		return "ExtraField{" + "uid=" + uid + ", name='" + name + '\'' + ", isPrimary=" + isPrimary + '}';
	}
}
