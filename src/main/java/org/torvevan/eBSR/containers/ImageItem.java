package org.torvevan.eBSR.containers;

import android.graphics.Bitmap;

/**
 * One cell of the picture grid: a bitmap and its title.
 */
public class ImageItem {

	private Bitmap image;
	private String title;

	/**
	 * Custom constructor
	 * @param image : The bitmap to show
	 * @param title : The title of the picture
	 */
	public ImageItem(Bitmap image, String title) {
		this.image = image;
		this.title = title;
	}

	/**
	 * Getter of the bitmap
	 * @return Bitmap : The bitmap to show
	 */
	public Bitmap getImage() {
		return image;
	}

}
