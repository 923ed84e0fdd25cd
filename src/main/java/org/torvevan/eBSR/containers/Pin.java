package org.torvevan.eBSR.containers;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;

/**
 * A pin holds the drawable drawn on the map and the list of positions it stands for.
 */
public class Pin {

	/*
	 * We have different Pin types :
	 * - For Place only, it is a special pin for each place in the altas
	 * - For Stock only, it is a special pin fo each stock in the altas
	 * - For Place and Stock, the pin to add to the Mapview contains a list of these positions
	 */

	// General Data
	private Drawable pin;
	private ArrayList<Position> positions;

	/**
	 * A constructor given no drawable loads R.drawable.pin through MainActivity.getManager().getAct(), so that
	 * activity must be set before such a Pin is built. The positions list starts empty, or with the
	 * given points.
	 */
	public Pin() {
		positions = new ArrayList<Position>();
		pin = MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin);
	}

	public Pin(Drawable pin) {
		this.pin = pin;
		positions = new ArrayList<Position>();
		if (pin == null) this.pin = MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin);
	}

	public Pin(Drawable pin, ArrayList<PointF> list) {
		this.pin = pin;
		positions = new ArrayList<Position>();
		for (PointF point : list) positions.add(new Position(0, 0, point));
		if (pin == null) this.pin = MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin);
	}

	/**
	 * Getter of the Drawable pin
	 * @return Drawable : The pin
	 */
	public Drawable getPin() {
		return pin;
	}

	/**
	 * Setter of the Drawable pin
	 * @param pin : The pin to set
	 */
	public void setPin(Drawable pin) {
		this.pin = pin;
	}

	/**
	 * Getter of the positions that composed the pin
	 * @return The list of the positions
	 */
	public ArrayList<Position> getPositions() {
		return positions;
	}

	/**
	 * Setter of the positions
	 * @param positions : The new positions to set
	 */
	public void setPositions(ArrayList<Position> positions) {
		this.positions = positions;
	}


}
