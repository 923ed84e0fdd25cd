package org.torvevan.eBSR.containers;

import java.util.ArrayList;

/**
 * A place has a backend uid and a local dbId, both 0 until set, plus a ratio and its aspects.
 */
public class Place {

	// General
	private long uid = 0; 
	private long dbId = 0; 
	private String name = "";
	private int ratio;

	// Aspect list
	private ArrayList<Aspect> aspectList;

	/**
	 * Generic constructor
	 */
	public Place() {
		// The generic constructor gives an empty aspect list, an empty name and a ratio of 0.
		setAspectList(new ArrayList<Aspect>());

	}

	/**
	 * Custom constructor
	 * @param name : The name of the place
	 * @param ratio : The ratio to use for the quantities in the stocks of this place
	 * @param aspects : The aspects that compose the place
	 */
	public Place(String name, int ratio, ArrayList<Aspect> aspects) {
		this.name = name;
		this.ratio = ratio;
		// The aspect list is kept as passed, so a null argument makes getAspectList return null.
		// The uid and dbId stay 0 until set.
		aspectList = aspects;
	}

	/**
	 * Getter of the name
	 * @return String : The name of the Place
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Setter of the name
	 * @param name : The name of the Place to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Getter of the ratio
	 * @return int : The ratio of the Place
	 */
	public int getRatio() {
		return ratio;
	}
	
	/**
	 * Setter of the ratio
	 * @param ratio : The ratio of the Place to set
	 */
	public void setRatio(int ratio) {
		this.ratio = ratio;
	}
	
	/**
	 * Getter of the Aspects that compose the Place
	 * @return ArrayList(Aspect) : The list of Aspect available in the Place
	 */
	public ArrayList<Aspect> getAspectList() {
		return aspectList;
	}
	
	/**
	 * Setter of the Aspects that compose the Place
	 * @param aspectList : The list of Aspect to set
	 */
	public void setAspectList(ArrayList<Aspect> aspectList) {
		this.aspectList = aspectList;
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

}
