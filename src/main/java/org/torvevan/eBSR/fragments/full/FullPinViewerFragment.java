/*
 * Shows a room's floor plan with a pin for each stored position of every stock in the room, next
 * to a list of those stocks. The plan bitmap comes from the shared image cache, or is loaded from
 * disk and then cached. cleanAll rebuilds the plan holder and calls draw, which places 48x48 pins
 * scaled by ratiow and ratioh from image coordinates to the fixed 944x607 display size. Picking a
 * list row shows only that stock's pins through clean and drawStock, and the full button restores
 * all pins. ratiow and ratioh are only set in cleanAll, so it must run before any drawing method.
 */
package org.torvevan.eBSR.fragments.full;

import java.util.List;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.StockActivity;
import org.torvevan.eBSR.adapters.LightStockListAdapter;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.FullPinViewerPinListener;
import org.torvevan.eBSR.utils.ImagesCache;
import org.torvevan.eBSR.utils.PanAndZoomListener;

public class FullPinViewerFragment extends Fragment {

	// Instance variables
	private FrameLayout view, imgHolder;
	private ImageView img;
	private TextView header, stockLabel;
	private LightStockListAdapter adapter;
	private Room room;
	private ListView stockList;
	private Stock stock;
	private Button manage, back, full;
	/**
	 * Display size in pixels that the plan is assumed to fill; it is used both for the scale
	 * ratios and for the zoom window bounds in drawAfterZoom.
	 */
	public float width = 944, height = 607;
	/**
	 * Scale from image pixels to display pixels, set in cleanAll; while still 0 every pin would
	 * land at the top-left corner.
	 */
	public double ratiow = 0, ratioh = 0;
	private ImagesCache cache;
	private PanAndZoomListener panAndZoomListener;
	/**
	 * Read only together with clicked in the list click handler, where a positive value picks that
	 * stock instead of the tapped row.
	 */
	public int index;
	public boolean clicked = false;
	/**
	 * True once a row has been picked and false again after the full button; manage only opens the
	 * next view while it is true.
	 */
	public boolean selection = false;
	/**
	 * Static, so shared by every instance; it is set to false when manage opens the next view.
	 */
	public static boolean first = true;

	public static FullPinViewerFragment newInstance() {
		FullPinViewerFragment fragment = new FullPinViewerFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Initializing variables and get instances of Fragment XML elements
		View fullPinViewerView = inflater.inflate(
				R.layout.fragment_full_pin, container, false);
		index = 0;
		cache = ImagesCache.getInstance();
		view = (FrameLayout) fullPinViewerView.findViewById(R.id.plan_full);
		view.setBackgroundColor(getResources().getColor(R.color.lightgrey));
		// Created in code rather than taken from the layout; it holds the plan image as child 0
		// with pins above it, and cleanAll puts it into view.
		imgHolder = new FrameLayout(MainActivity.getManager().getAct());
		header = fullPinViewerView.findViewById(R.id.room_label);
		stockList = (ListView) fullPinViewerView
				.findViewById(R.id.stock_list);
		stockLabel = (TextView) fullPinViewerView
				.findViewById(R.id.stock_data_label);
		manage = fullPinViewerView.findViewById(R.id.button_manage);
		back = fullPinViewerView.findViewById(R.id.button_back);
		full = fullPinViewerView.findViewById(R.id.button_display_full);

		room = MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentRoom();
		stock = MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentStock();
		// With no current stock, the room's first stock becomes current and is stored back on the
		// inventory; in an empty room stock stays null.
		if (this.stock == null) 
			if (this.room.getStockList().size() > 0) {
				stock = room.getStockList().get(0);
				MainActivity.getManager().getCurrent().getCurrentInv()
				.setCurrentStock(stock);
			}
		// Making sure the stock is sorted on this activity as well

		MainActivity.getManager().sortStockList(room);
		// Cleaning both the map and the list
		cleanAll();
		// setting the adapter
		adapter = new LightStockListAdapter(MainActivity.getManager().getAct(),
				R.layout.full_stock_row, room.getStockList());
		// If we have an adapter, we set it on the list
		if (adapter != null) {
			stockList.setAdapter(adapter);
		}
		// Picking a stock in the list makes it the current stock and shows only its pins
		stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selection = true;
				// When clicked is set and index is positive, all pins are redrawn and the stock at
				// index, not the tapped position, becomes current.
				if (clicked && index > 0) {
					clicked = false;
					view.setSelected(true);
					cleanAll();
					MainActivity.getManager().getCurrent().getCurrentInv()
							.setCurrentStock(room.getStockList().get(index));
				} else {
					view.setSelected(true);
					MainActivity
							.getManager()
							.getCurrent()
							.getCurrentInv()
							.setCurrentStock(room.getStockList().get(position));
					// clean keeps only the plan image, so drawStock then shows just the chosen
					// stock's pins.
					clean();
					drawStock(MainActivity.getManager().getCurrent()
							.getCurrentInv().getCurrentStock());
				}
				
			}

		});

		// setting the text on top
		header.setText(room.getName());
		full.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selection=false;
				// Drops the list highlight and scrolls to the top before rebuilding the plan with
				// every pin.
				stockList.clearChoices();
				stockList.setSelection(0);

				cleanAll();
			}
			
		});
		// Defining the official onClick Listener for the buttons
		manage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selection) {
					((StockActivity) getActivity()).changeView(1);
					first=false;
				} else {
					Toast toast = Toast.makeText(getActivity(),
							getActivity().getResources()
									.getString(R.string.stock_pick),
							Toast.LENGTH_SHORT);
					toast.show();
				}

			}

		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((StockActivity) getActivity()).finish();
			}

		});

		return fullPinViewerView;
	}
	
	// method for dealing with cleaning everything but the plan
	public void clean() {
		// Assumes cleanAll has run so child 0 is the plan image; re-adding it at index 0 keeps it
		// under any pins drawn later.
		View view = imgHolder.getChildAt(0);
		imgHolder.removeAllViews();
		imgHolder.addView(view, 0);
	}
	
	public void drawStock(Stock stock) {
		for (int j = 0; j < stock.getPins().getPositions().size(); j++) {
			ImageView pin = new ImageView(MainActivity.getManager().getAct());
			// Recurring unresolved stock gets a blue pin, resolved stock a green one (recurring or
			// not), and anything else the default pin.
			if (stock.isRecurring() && stock.getState() == Stock.STATE_UNRESOLVED)
				pin.setImageDrawable(MainActivity.getManager().getAct()
						.getResources().getDrawable(R.drawable.blue_pin));
			else if (stock.getState() == Stock.STATE_RESOLVED)
				pin.setImageDrawable(MainActivity.getManager().getAct()
						.getResources().getDrawable(R.drawable.green_pin));
			else
				pin.setImageDrawable(MainActivity.getManager().getAct()
						.getResources().getDrawable(R.drawable.pin));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);
			float x = stock.getPins().getPositions().get(j).getCoord().x;
			float y = stock.getPins().getPositions().get(j).getCoord().y;
			// Example: with ratiow 0.5, a pin stored at x = 400 gets a left margin of 200 display
			// pixels.
			params.leftMargin = (int) (ratiow * x);
			params.topMargin = (int) (ratioh * y);
			imgHolder.addView(pin, params);
		}	
	}
	
	// method for dealing with the initial setting of everything
	public void cleanAll() {
		// Clears both containers and makes a fresh ImageView, so earlier pins, zoom positioning
		// and the old image view are all dropped.
		view.removeAllViews();
		imgHolder.removeAllViews();
		img = new ImageView(MainActivity.getManager().getAct());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		String src = (MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentRoom().getMapSrc());
		// A cache hit skips disk access; on a miss the bitmap is read with FileManager and stored
		// under the same source path.
		Bitmap bp = cache.getImageFromWarehouse(src);
		if (bp!=null)
			img.setImageBitmap(bp);
		else {
			bp = FileManager.loadImgFromDir(src);
			img.setImageBitmap(bp);
			cache.addImageToWarehouse(src, bp);				
		}
		// The image size pair holds height in first and width in second; e.g. an image 1888 wide
		// and 1214 high gives ratiow = 944/1888 = 0.5 and ratioh = 607/1214 = 0.5.
		ratiow = width / (float) room.getImgSize().second;
		ratioh = height / (float) room.getImgSize().first;
		imgHolder.addView(img, params);
		// A new pan and zoom listener is built on each rebuild and bound to this holder and the
		// new image view.
		panAndZoomListener = new PanAndZoomListener(imgHolder, img, 1, null, null, this, null, null);
		imgHolder.setOnTouchListener(panAndZoomListener);
		if (bp != null)
			Log.d("FullPinViewerFrag","width: " + bp.getWidth() + " height: " + bp.getHeight() );
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		view.addView(imgHolder, params2);
		
		// drawing the actual pins
		draw();
	}
	
	public void onResume() {
		super.onResume();
		// Rebuilds only when the holder already has a plan; it reuses the existing image view and
		// redraws every stock's pins, so a single-stock filter is not kept.
		if (imgHolder.getChildAt(0)!=null) {
			// Cleaning the map and the pins
			imgHolder.removeAllViews();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			imgHolder.addView(img, params);
			draw();
		}
	}
	
	public void onStart() {
		super.onStart();
		
	}	
	// Method that draws the pins on the plans before displaying them getting
	// the ratio of current size to the original image
	public void draw() {

		// Every stock with positions contributes one pin per position, using the same colour rule
		// and scaling as drawStock.
		for (int j = 0; j < room.getStockList().size(); j++) {
			if (room.getStockList().get(j).getPins().getPositions()
					.size() > 0) {
				for (int i = 0; i < room.getStockList().get(j).getPins()
						.getPositions().size(); i++) {
					ImageView pin = new ImageView(MainActivity.getManager()
							.getAct());
					if (room.getStockList().get(j).isRecurring() && room.getStockList().get(j).getState()==Stock.STATE_UNRESOLVED)
							pin
						.setImageDrawable(MainActivity.getManager()
								.getAct().getResources()
								.getDrawable(R.drawable.blue_pin));
					else if (room.getStockList().get(j).getState() == Stock.STATE_RESOLVED)
						pin.setImageDrawable(MainActivity.getManager()
								.getAct().getResources()
								.getDrawable(R.drawable.green_pin));
					else
						pin
								.setImageDrawable(MainActivity.getManager()
										.getAct().getResources()
										.getDrawable(R.drawable.pin));
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48,
							48);
					float x = room.getStockList().get(j).getPins()
							.getPositions().get(i).getCoord().x;
					float y = room.getStockList().get(j).getPins()
							.getPositions().get(i).getCoord().y;
					params.leftMargin = (int) (ratiow * x);
					params.topMargin = (int) (ratioh * y);
					// Each pin gets a listener that knows this fragment, the list view, the room's
					// stocks and the pin's own stock.
					pin.setOnClickListener(new FullPinViewerPinListener(this,
							stockList, room.getStockList(), room
									.getStockList().get(j)));
					imgHolder.addView(pin, params);
				}
			} 
		}
	}
	
	public void resetZoom() {
		// Delegates to the listener created in the last cleanAll call.
		panAndZoomListener.reset();
	}

	public void drawAfterZoom(float ratio, PointF current, Stock stock) {
		// Keeps the plan image and replaces all pins with those inside the zoomed window,
		// re-placed in zoomed display coordinates.
		clean();
		List<Stock> list;
		Room room = MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentRoom();
		list = room.getStockList();
		for (int j = 0; j < list.size(); j++) {
			Stock s = list.get(j);
			if (s.getPins().getPositions().size() > 0) {
				for (int i = 0; i < s.getPins().getPositions().size(); i++) {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            48, 48);
					float x = s.getPins().getPositions().get(i).getCoord().x;
					float y = s.getPins().getPositions().get(i).getCoord().y;
					params.leftMargin = (int) (ratiow * x);
					params.topMargin = (int) (ratioh * y);
					// thX and thY are the window's top-left and distX and distY its far edges, in
					// unzoomed display pixels, found by dividing by the zoom ratio.
					int thX = (int) Math.abs(current.x / ratio);
					int thY = (int) Math.abs(current.y / ratio);
					int distX = (int) Math.abs(
							(width - current.x) / ratio);
					int distY = (int) Math.abs(
							(height - current.y) / ratio);
					// Only pins inside the zoomed area are drawn
					if (params.leftMargin < distX + 24
							&& params.leftMargin > thX - 24
							&& params.topMargin < distY + 48
							&& params.topMargin > thY - 48) {
						// Shifts by the window origin, scales by the ratio and adds a fixed offset
						// growing with the ratio; the pin above moves to (150 - 100) * 2 + 24 =
						// 124 and (80 - 50) * 2 + 45 = 105.
						params.leftMargin = (int) ((params.leftMargin - thX)
								* ratio)
								+ (int) (24 * (ratio - 1));
						params.topMargin = (int) ((params.topMargin - thY)
								* ratio)
								+ (int) (45 * (ratio - 1));
						ImageView pin = new ImageView(
								MainActivity.getManager().getAct());
						if (list.get(j).isRecurring() && list.get(j).getState()==Stock.STATE_UNRESOLVED)
								pin.setImageDrawable(MainActivity.getManager()
										.getAct().getResources()
										.getDrawable(R.drawable.blue_pin));
						else if (list.get(j).getState() == Stock.STATE_RESOLVED) {
							pin.setImageDrawable(MainActivity.getManager()
									.getAct().getResources()
									.getDrawable(R.drawable.green_pin));
						} else
							pin.setImageDrawable(MainActivity.getManager()
									.getAct().getResources()
									.getDrawable(R.drawable.pin));

						
						// The listener's stock comes from this fragment's room field, while the
						// pin positions come from the room now current in the inventory.
						pin.setOnClickListener(new FullPinViewerPinListener(this,
								stockList, this.room.getStockList(), this.room
										.getStockList().get(j)));
						imgHolder.addView(pin, params);
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns the plan image view made by the last cleanAll call.
	 */
	public ImageView getImg() {
		return img;
	}

	public void setImg(ImageView img) {
		this.img = img;
	}

	public Room getRoom() {
		return room;
	}

	public void setRoom(Room room) {
		this.room = room;
	}

	public ListView getStockList() {
		return stockList;
	}

	public void setStockList(ListView stockList) {
		this.stockList = stockList;
	}

	public Stock getStock() {
		return stock;
	}

	public void setStock(Stock stock) {
		this.stock = stock;
	}

}
