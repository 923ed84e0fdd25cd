package org.torvevan.eBSR.containers;

import android.graphics.PointF;

/**
 * A map coordinate with a local dbId and a backend uid, both 0 when unset.
 */
public class Position {

	private long dbId = 0; // id in local db
	private long uid = 0; // id in the backend
	private PointF coord;

	/**
	 * coord stays null until setCoord is called.
	 */
	public Position() {
	}

	public Position(long dbId, long uid, PointF coord) {
		this.dbId = dbId;
		this.uid = uid;
		// The PointF object itself is stored, so later changes the caller makes to it show here
		// too.
		this.coord = coord;	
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
	 * Getter of position
	 * @return PointF : The actual position
	 */
	public PointF getCoord() {
		return coord;
	}

	/**
	 * Setter of position
	 * @param coord : The position to set (float)
	 */
	public void setCoord(PointF coord) {
		this.coord = coord;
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
