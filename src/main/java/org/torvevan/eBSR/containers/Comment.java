package org.torvevan.eBSR.containers;

/**
 * A preset comment: its text and its backend uid.
 */
public class Comment {

	private String text;
	private long uid; // id in the backend

	/**
	 * Custom constructor
	 * @param text : The text of the comment
	 * @param uid : The id in the backend
	 */
	public Comment(String text, long uid) {
		this.text = text;
		this.uid = uid;
	}

	/**
	 * Getter of the text
	 * @return String : The text of the comment
	 */
	public String getText() {
		return text;
	}

	/**
	 * Getter of the uid (id in the backend)
	 * @return long : The id in the backend
	 */
	public long getUid() {
		return uid;
	}

}
