package org.torvevan.eBSR.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * Pin drawn on a map, which keeps the number of the position it stands for in its stock's pin
 * list.
 */
public class PinImageView extends ImageView {

	private int pinNb;

	public PinImageView(Context context, int pinNb) {
		super(context);
		this.pinNb = pinNb;
	}

	public int getPinNb() {
		return pinNb;
	}
}
