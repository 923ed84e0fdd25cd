package org.torvevan.eBSR.utils;

import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.StockActivity;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.torvevan.eBSR.fragments.PinFragment;
import org.torvevan.eBSR.fragments.full.FullPinFragment;
import org.torvevan.eBSR.fragments.full.FullPinViewerFragment;
import org.torvevan.eBSR.fragments.single.SingleStockPinFragment;

/**
 * OnTouchListener of a map holder: one finger pans, two fingers zoom, and a tap drops a pin when
 * the host fragment is placing. Exactly one of the five fragments is not null: it is the host,
 * whose drawAfterZoom redraws the pins after each change.
 *
 * The map is shown as screen = pan + zoom * view point, with the pivot at the holder's top-left
 * corner, zoom >= minZoom and pan <= 0, so the visible part of the unzoomed map starts at
 * -pan / zoom, which is what the hosts' drawAfterZoom expect. Zoom and pan are kept in the
 * DataManager, so that dialogs can redraw the pins at the current zoom.
 */
public class PanAndZoomListener implements View.OnTouchListener {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MAX_ZOOM = 4f;
	/**
	 * A finger that moves less than this (in pixels) before it is lifted makes a tap.
	 */
	private static final float TAP_SLOP = 10f;

	private FrameLayout container;
	private ImageView view;
	private float minZoom;
	private PinFragment pinFragment;
	private FullPinFragment fullPinFragment;
	private FullPinViewerFragment fullPinViewerFragment;
	private SingleStockPinFragment singleStockPinFragment;
	private InventoryStockFragment inventoryStockFragment;

	private int mode = NONE;
	private boolean moved = false;
	private PointF start = new PointF();
	private PointF last = new PointF();
	private float lastDist = 0;
	private float zoom = 1f;
	private PointF pan = new PointF(0f, 0f);

	/**
	 * @param container the holder of the map and the pins, which gets the touch events
	 * @param view the map image, child 0 of the holder
	 * @param minZoom the lowest zoom; 1 keeps the map filling its holder
	 */
	public PanAndZoomListener(FrameLayout container, ImageView view, int minZoom, PinFragment pinFragment,
			FullPinFragment fullPinFragment, FullPinViewerFragment fullPinViewerFragment,
			SingleStockPinFragment singleStockPinFragment, InventoryStockFragment inventoryStockFragment) {
		this.container = container;
		this.view = view;
		this.minZoom = minZoom;
		this.pinFragment = pinFragment;
		this.fullPinFragment = fullPinFragment;
		this.fullPinViewerFragment = fullPinViewerFragment;
		this.singleStockPinFragment = singleStockPinFragment;
		this.inventoryStockFragment = inventoryStockFragment;
		// The map image is new and not zoomed, and so is the stored zoom.
		publish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			moved = false;
			start.set(event.getX(), event.getY());
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDist = spacing(event);
			mode = ZOOM;
			moved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				if (!moved && Math.hypot(event.getX() - start.x, event.getY() - start.y) < TAP_SLOP) {
					break;
				}
				moved = true;
				pan.x += event.getX() - last.x;
				pan.y += event.getY() - last.y;
				last.set(event.getX(), event.getY());
				apply();
			} else if (mode == ZOOM && lastDist > 0) {
				float dist = spacing(event);
				float newZoom = Math.max(minZoom, Math.min(MAX_ZOOM, zoom * dist / lastDist));
				// The point between the fingers stays where it is on screen.
				float midX = (event.getX(0) + event.getX(1)) / 2;
				float midY = (event.getY(0) + event.getY(1)) / 2;
				pan.x = midX - (midX - pan.x) * newZoom / zoom;
				pan.y = midY - (midY - pan.y) * newZoom / zoom;
				zoom = newZoom;
				lastDist = dist;
				apply();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mode == DRAG && !moved) {
				tap(event.getX(), event.getY());
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		return true;
	}

	/**
	 * Forgets the gesture in progress. The zoom and pan are kept.
	 */
	public void reset() {
		mode = NONE;
		moved = false;
		lastDist = 0;
	}

	private float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/**
	 * Keeps the map over the whole holder, transforms the map image, stores the zoom and pan and
	 * has the host redraw its pins.
	 */
	private void apply() {
		pan.x = Math.min(0, Math.max(container.getWidth() * (1 - zoom), pan.x));
		pan.y = Math.min(0, Math.max(container.getHeight() * (1 - zoom), pan.y));
		view.setPivotX(0);
		view.setPivotY(0);
		view.setScaleX(zoom);
		view.setScaleY(zoom);
		view.setTranslationX(pan.x);
		view.setTranslationY(pan.y);
		publish();
		redraw();
	}

	private void publish() {
		MainActivity.getManager().setCurrentZoom(zoom);
		MainActivity.getManager().setCurrentPan(new PointF(pan.x, pan.y));
	}

	private void redraw() {
		PointF p = new PointF(pan.x, pan.y);
		if (pinFragment != null) {
			pinFragment.drawAfterZoom(zoom, p, pinFragment.getStock());
		} else if (fullPinFragment != null) {
			fullPinFragment.drawAfterZoom(zoom, p, fullPinFragment.getStock());
		} else if (fullPinViewerFragment != null) {
			fullPinViewerFragment.drawAfterZoom(zoom, p, fullPinViewerFragment.getStock());
		} else if (singleStockPinFragment != null) {
			singleStockPinFragment.drawAfterZoom(zoom, p, singleStockPinFragment.getStock());
		} else if (inventoryStockFragment != null) {
			inventoryStockFragment.drawAfterZoom(zoom, p);
		}
	}

	/**
	 * Drops a pin whose tip is at the tapped point when the host is placing; on the inventory's
	 * plan, opens the full-screen plan.
	 */
	private void tap(float x, float y) {
		// The tapped point on the map not zoomed, in holder pixels.
		float vx = (x - pan.x) / zoom;
		float vy = (y - pan.y) / zoom;
		if (pinFragment != null && pinFragment.isPlacing()) {
			addPosition(pinFragment.getStock(), pinFragment.getRoom(), vx, vy, pinFragment.width, pinFragment.height);
			pinFragment.setPlaced(true);
			pinFragment.modified();
		} else if (fullPinFragment != null && fullPinFragment.isPlacing()) {
			addPosition(fullPinFragment.getStock(), fullPinFragment.getRoom(), vx, vy, fullPinFragment.width, fullPinFragment.height);
			fullPinFragment.modified();
		} else if (singleStockPinFragment != null && singleStockPinFragment.isPlacing()) {
			addPosition(singleStockPinFragment.getStock(), singleStockPinFragment.getRoom(), vx, vy,
					singleStockPinFragment.width, singleStockPinFragment.height);
			singleStockPinFragment.setPlaced(true);
			singleStockPinFragment.modified();
		} else if (inventoryStockFragment != null) {
			// A tap on the inventory's plan opens the full-screen plan of the current room.
			inventoryStockFragment.startActivity(new Intent(inventoryStockFragment.getActivity(), StockActivity.class));
			return;
		} else {
			return;
		}
		redraw();
	}

	/**
	 * Adds a position to the stock in map image pixels, as the hosts draw them: the stored point is
	 * the pin's tip less (24, 45), and the tip is at ratio * (coord + (24, 45)) on the holder, with
	 * ratio = holder size / image size (imgSize.second is the width, first the height).
	 */
	private void addPosition(Stock stock, Room room, float vx, float vy, float width, float height) {
		Position position = new Position();
		position.setCoord(new PointF(DataManager.getFakeCoord(vx, room.getImgSize().second, width, -24),
				DataManager.getFakeCoord(vy, room.getImgSize().first, height, -45)));
		stock.getPins().getPositions().add(position);
	}
}
