package org.torvevan.eBSR.sql;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is an Interface for the DBAdapterClasses
 */
public interface DBAdapterInterface {

	/**
	 * This method is used to call open on the db
	 * @return the adapter
	 */
	public DBAdapterInterface open();

	/**
	 * This method is asked to close the database
	 */
	public void close();

	/**
	 * This method will return the json from the interface
	 * @param last_sync Give the last time the user synced
	 * @return The json of the object in the table
	 * @throws JSONException
	 */
	public JSONObject generateSyncUp(long last_sync) throws JSONException;

	/**
	 * Return the JSON Name
	 */
	public String getJSONName();
}
