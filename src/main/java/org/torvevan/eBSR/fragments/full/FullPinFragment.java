/*
 * Shows a room's floor plan with the current stock's pins on top, and lets the user pan and zoom
 * it, remove pins through a dialog, or enter pin placing mode. The plan FrameLayout holds one
 * imgHolder whose child 0 is the map image and whose later children are 48 by 48 pin views.
 * cleanAll rebuilds that tree and drawStock adds the pins. Pin positions are scaled from image
 * coordinates by ratiow and ratioh, which stay 0 until the first sized layout stores the view size
 * and runs cleanAll again. drawAfterZoom redraws the pins for a given zoom scale and pivot.
 */
package org.torvevan.eBSR.fragments.full;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.StockActivity;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.dialogs.DeleteStockPinDialog;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.ImagesCache;
import org.torvevan.eBSR.utils.PanAndZoomListener;
import org.torvevan.eBSR.utils.PinImageView;

public class FullPinFragment extends Fragment {

	/*
	 * Views
	 */

	private FrameLayout view;
	/**
	 * Single parent of the map image and the pins; PanAndZoomListener is attached to it.
	 */
	private FrameLayout imgHolder;
	private ImagesCache cache;
	private ImageView img;

	/*
	 * Left side
	 */

	private Button back;

	/**
	 * Button that switches to pin placing mode
	 */
	private Button position;

	/*
	 * ZOOM VAR
	 */

	public float width = 0;
	public float height = 0;
	public double ratiow = 0;
	public double ratioh = 0;

	/*
	 * Content usage
	 */

	private Room room;
	private Stock stock;
	private TextView header;

	@SuppressWarnings("unused")
	private TextView stockLabel;

	/*
	 * Validation Var
	 */
	private boolean placing = false;
	private TextView help;

	
	@SuppressWarnings("unused")
	private SlidingDrawer slide;
	

	public static FullPinFragment newInstance() {
		FullPinFragment f = new FullPinFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pin, container, false);

		cache = ImagesCache.getInstance();

		view = v.findViewById(R.id.plan);
		view.setBackgroundColor(getResources().getColor(R.color.lightgrey));

		/*
		 * Create the img holder
		 */

		imgHolder = new FrameLayout(MainActivity.getManager().getAct());

		/*
		 * Get every elements from the view
		 */

		header = v.findViewById(R.id.room_label);
		help = v.findViewById(R.id.zoom_help_label);

		position = v.findViewById(R.id.button_position);

		back = v.findViewById(R.id.button_back);

		room = MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentRoom();
		stock = MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentStock();

		// With no current stock, the room's first stock becomes current so that drawStock has pins
		// to show.
		if (stock == null && room.getStockList().size() > 0) {
			stock = room.getStockList().get(0);
			MainActivity.getManager().getCurrent().getCurrentInv()
					.setCurrentStock(stock);
		}

		header.setText(room.getName());
		String toastTxt = getActivity().getResources().getString(
				R.string.stock_help);

		Toast.makeText(getActivity(), toastTxt, Toast.LENGTH_LONG).show();

		/*
		 * Handle back button
		 */

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((StockActivity) getActivity()).changeView(1);
			}
		});

		position.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering placing mode removes the drawn pins and marks the button as selected.
				clean();
				v.setBackgroundColor(MainActivity.getManager().getAct()
						.getResources().getColor(R.color.selected));
				placing = true;
			}
		});

		// Builds the map and pins now, with ratios of 0 until the layout listener added in
		// drawStock supplies the real size.
		cleanAll();

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void clean() {
		// Keeps only the map image at index 0 and drops every pin; it relies on cleanAll having
		// put the image there first.
		View tmp = imgHolder.getChildAt(0);
		imgHolder.removeAllViews();
		imgHolder.addView(tmp, 0);
	}

	public void drawStock(Stock s) {
		// One view per stored position; the index i is kept in the view so that a click can name
		// the pin.
		for (int i = 0; i < s.getPins().getPositions().size(); ++i) {
			PinImageView image = new PinImageView(MainActivity.getManager()
					.getAct(), i);

			// Blue for a recurring unresolved stock, green for any resolved stock, the plain pin
			// otherwise, so all pins of one stock share one colour.
			if (s.isRecurring() && s.getState() == Stock.STATE_UNRESOLVED) {
				image.setImageDrawable(MainActivity
						.getManager()
						.getAct()
						.getResources()
						.getDrawable(
								org.torvevan.eBSR.R.drawable.blue_pin));
			} else if (s.getState() == Stock.STATE_RESOLVED) {
				image.setImageDrawable(MainActivity
						.getManager()
						.getAct()
						.getResources()
						.getDrawable(
								org.torvevan.eBSR.R.drawable.green_pin));
			} else {
				image.setImageDrawable(MainActivity.getManager().getAct()
						.getResources()
						.getDrawable(org.torvevan.eBSR.R.drawable.pin));
			}

			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(48, 48);

			// The 24 and 45 offsets are added in image units, scaled, then taken off in view
			// pixels, e.g. x 100 at ratiow 0.5 gives (124 * 0.5) - 24 = 38.
			float x = s.getPins().getPositions().get(i).getCoord().x + 24;
			float y = s.getPins().getPositions().get(i).getCoord().y + 45;

			p.leftMargin = (int) (ratiow * x);
			p.topMargin = (int) (ratioh * y);

			p.leftMargin -= 24;
			p.topMargin -= 45;

			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeleteStockPinDialog dial = new DeleteStockPinDialog(
							(StockActivity) getActivity(),
							FullPinFragment.this, null,
							((PinImageView) v).getPinNb());
					dial.show();

				}
			});

			imgHolder.addView(image, p);
		}

		// A listener is added on every call and removes itself at the next layout with a non-zero
		// size. Only the first such layout acts, because width and height are set at that point.
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				if (left != 0 || top != 0 || right != 0 || bottom != 0) {
					view.removeOnLayoutChangeListener(this);
					int newWidth = view.getMeasuredWidth();
					int newHeight = view.getMeasuredHeight();

					if (height == 0 && width == 0) {
						height = newHeight;
						width = newWidth;
						Log.d("PinFrag", " updated view width: " + width
								+ " view height: " + height);
						// Rebuilding now computes real ratios, so the pins move to their scaled
						// places.
						cleanAll();
					}
				}
			}
		});

	}

	public void cleanAll() {
		view.removeAllViews();
		imgHolder.removeAllViews();

		// A new ImageView is made on each call, so img always refers to the map currently held in
		// imgHolder.
		img = new ImageView(MainActivity.getManager().getAct());

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		img.setScaleType(ImageView.ScaleType.FIT_XY);

		String path = MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentRoom().getMapSrc();

		// The map comes from the shared cache by path; on a miss it is loaded from file and stored
		// under that path for later calls.
		Bitmap source = cache.getImageFromWarehouse(path);
		if (source != null) {
			img.setImageBitmap(source);
		} else {
			source = FileManager.loadImgFromDir(path);
			img.setImageBitmap(source);
			cache.addImageToWarehouse(path, source);
		}

		if (source != null) {
			Log.d("FullPinFrag",
					"width: " + source.getWidth() + " height: "
							+ source.getHeight());
		}

		// getImgSize().second serves as the image width and first as its height; with width still
		// 0 both ratios are 0.
		ratiow = width / (float) room.getImgSize().second;
		ratioh = height / (float) room.getImgSize().first;
		imgHolder.addView(img, params);

		imgHolder.setOnTouchListener(new PanAndZoomListener(imgHolder, img, 1,
				null, this, null, null, null));

		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// The map must already be child 0 before drawStock adds pins after it, since clean and
		// onResume depend on that order.
		view.addView(imgHolder, p);
		drawStock(MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentStock());
	}

	@Override
	public void onResume() {
		super.onResume();

		// onResume also runs after onCreateView; removing every child first drops the pins
		// cleanAll drew, so redrawing does not double them.
		if (imgHolder.getChildAt(0) != null) {
			imgHolder.removeAllViews();
			img.setScaleType(ImageView.ScaleType.FIT_XY);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			imgHolder.addView(img, params);

			draw();
		}
	}

	public void draw() {
		drawStock(MainActivity.getManager().getCurrent().getCurrentInv()
				.getCurrentStock());

	}

	/**
	 * Method to draw pin when zooming in.
	 * 
	 * @param d
	 *            the zoom scale
	 * @param pivot
	 *            the point which is zoomed
	 * @param s
	 *            the stock whose pins are drawn
	 */
	public void drawAfterZoom(float d, PointF pivot, Stock s) {

		// Existing pins are removed first; only pins inside the zoomed window are added back.
		clean();

		for (int i = 0; i < s.getPins().getPositions().size(); ++i) {
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(48, 48);

			float x = s.getPins().getPositions().get(i).getCoord().x + 24;
			float y = s.getPins().getPositions().get(i).getCoord().y + 45;

			p.leftMargin = (int) (ratiow * x);
			p.topMargin = (int) (ratioh * y);
			p.leftMargin -= 24;
			p.topMargin -= 45;

			// The window in unscaled view pixels runs from pivot / d to (size - pivot) / d, e.g. d
			// = 2, pivot.x = 200 and width 800 give startX 100 and endX 300.
			int startX = (int) Math.abs(pivot.x / d);
			int startY = (int) Math.abs(pivot.y / d);
			int endX = (int) Math.abs((width - pivot.x) / d);
			int endY = (int) Math.abs((height - pivot.y) / d);

			// The 24 and 48 allowances let a pin lying partly outside the window still be drawn.
			if (p.leftMargin < endX + 24 && p.leftMargin > startX - 24
					&& p.topMargin < endY + 48 && p.topMargin > startY - 48) {
				// A pin inside the window is shifted to the window start, scaled by d and given (d
				// - 1) times its offset, e.g. margin 150 gives (150 - 100) * 2 + 24 = 124.
				p.leftMargin = (int) ((p.leftMargin - startX) * d)
						+ (int) ((d - 1) * 24);
				p.topMargin = (int) ((p.topMargin - startY) * d)
						+ (int) ((d - 1) * 45);

				PinImageView image = new PinImageView(MainActivity
						.getManager().getAct(), i);

				if (s.isRecurring() && s.getState() == Stock.STATE_UNRESOLVED) {
					image.setImageDrawable(MainActivity
							.getManager()
							.getAct()
							.getResources()
							.getDrawable(
									org.torvevan.eBSR.R.drawable.blue_pin));
				} else if (s.getState() == Stock.STATE_RESOLVED) {
					image.setImageDrawable(MainActivity
							.getManager()
							.getAct()
							.getResources()
							.getDrawable(
									org.torvevan.eBSR.R.drawable.green_pin));
				} else {
					image.setImageDrawable(MainActivity
							.getManager()
							.getAct()
							.getResources()
							.getDrawable(org.torvevan.eBSR.R.drawable.pin));
				}

				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Zoomed pins are also marked selected before the dialog opens.
						v.setSelected(true);
						DeleteStockPinDialog dial = new DeleteStockPinDialog(
								(StockActivity) getActivity(),
								FullPinFragment.this, null,
								((PinImageView) v).getPinNb());
						dial.show();
					}
				});

				imgHolder.addView(image, p);
			}
		}
	}

	public Button getPosition() {
		return position;
	}

	public void setPosition(Button position) {
		this.position = position;
	}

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

	public boolean isPlacing() {
		return placing;
	}

	public void setPlacing(boolean placing) {
		this.placing = placing;
	}

	public Stock getStock() {
		return stock;
	}

	public void setStock(Stock stock) {
		this.stock = stock;
	}

	/**
	 * Turns the back button into a green validate button with the valid icon on its left; its
	 * click handler is not changed and still asks for view 1.
	 */
	public void modified() {

		String txt = MainActivity.getManager().getAct().getResources()
				.getString(R.string.validate);

		back.setText(txt);
		back.setBackgroundDrawable(MainActivity.getManager().getAct()
				.getResources().getDrawable(R.drawable.green_button));
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.valid, 0, 0, 0);
	}

}
