/*
 * Draws the room map of the current stock and places the stock's pins on it, scaling each pin from
 * map image coordinates to view pixels. onCreateView builds the map through drawMap, but pins are
 * drawn only once a layout listener has measured the view and computed the ratios from it.
 * imgHolder always keeps the map image as its child 0 with the pins above it, and clean relies on
 * that to remove only the pins. drawAfterZoom redraws just the pins that fall inside the zoomed
 * area, shifted and scaled for the zoom level. Clicking any pin opens a delete dialog that gets
 * the pin's index.
 */
package org.torvevan.eBSR.fragments.single;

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
import org.torvevan.eBSR.SingleStockActivity;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.dialogs.DeleteSingleStockPinDialog;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.ImagesCache;
import org.torvevan.eBSR.utils.PanAndZoomListener;
import org.torvevan.eBSR.utils.PinImageView;

public class SingleStockPinFragment extends Fragment {
        // The root layout holding the map
        private FrameLayout view;
        private TextView header;
        private TextView help;

        // Reference to the position button, to set placing on, or off
        private Button position;
        // Reference to the background image
        private ImageView img;
        // Current room
        private Room room;
        // Current stock
        private Stock stock;
        // Avoids point placing when zooming/panning the map
        private boolean placing = false;
        // Checks if a pin was already placed
        private boolean placed = false;
        //Size given at view generation time
        public float width = 0;
        /**
         * width and height are set once, on the first layout with non-zero bounds, and never
         * updated afterwards.
         */
        public float height = 0;
        // ratio to calculate correct coordinates according to the displayed screen
        public double ratiow = 0;
        /**
         * View pixels per image pixel, e.g. a 1200 pixel wide view over a 2400 pixel wide map
         * gives ratiow 0.5; getImgSize().second is used for width and first for height.
         */
        public double ratioh = 0;

        private SlidingDrawer slide;
        private Button back;
        /**
         * Layer created in code that holds the map image at index 0 and the pins above it; drawMap
         * adds it to the root layout.
         */
        private FrameLayout imgHolder;
        private ImagesCache cache;
        private TextView stockLabel;

        /**
         * Set from the host activity in onCreateView.
         */
        private SingleStockActivity act;

    public static SingleStockPinFragment newInstance() {
        return new SingleStockPinFragment();
    }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_pin, container, false);
            this.cache = ImagesCache.getInstance();
            setAct((SingleStockActivity) getActivity());
            this.view = (FrameLayout) view.findViewById(R.id.plan);
            this.view.setBackgroundColor(getResources().getColor(R.color.lightgrey));
            // The holder is built with the manager's activity as its context, not with this
            // fragment's activity.
            this.imgHolder = new FrameLayout(MainActivity.getManager().getAct());
            this.header = view.findViewById(R.id.room_label);
            this.help = view.findViewById(R.id.zoom_help_label);
            this.position = view.findViewById(R.id.button_position);
            this.back = view.findViewById(R.id.button_back);

            this.room = ((SingleStockActivity) getActivity()).getStock().getRoom();
            this.stock = ((SingleStockActivity) getActivity()).getStock();
            this.header.setText(room.getName());

            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.stock_help),Toast.LENGTH_LONG).show();
            this.back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SingleStockActivity) getActivity()).changeView(1);
                }
            });

            // The map is drawn here, but no pins yet, because the ratios stay 0 until the layout
            // listener has run.
            drawMap();

            this.position.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inside this handler view is the clicked button, shadowing the field, so only
                    // the button turns to the selected color; clean removes the pins already drawn
                    // before placing starts.
                    clean();
                    view.setBackgroundColor(MainActivity.getManager().getAct().getResources().getColor(R.color.selected));
                    placing = true;
                }
            });

            // On est obligé de faire l'opération après le layout, car sans ça la largeur/hauteur
            // n'est pas encore calculées...
            this.view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // An all-zero bounds callback carries no size and is skipped.
                    if (left == 0 && top == 0 && right == 0 && bottom == 0)
                        return;

                    int pW = SingleStockPinFragment.this.view.getMeasuredWidth();
                    int pH = SingleStockPinFragment.this.view.getMeasuredHeight();

                    // Only the first measured size is kept; later layout changes do not recompute
                    // the ratios or redraw.
                    if(height==0 && width==0) {
                        height = pH;
                        width = pW;

                        Log.d("PinFrag"," updated view width: "+width +" view height: "+height);

                        // Dividing a float by the cast int keeps fractional ratios, e.g. 1200 /
                        // 2400 gives 0.5 rather than 0.
                        ratiow = width / (float) room.getImgSize().second;
                        ratioh = height / (float) room.getImgSize().first;
                        drawStock(stock);
                    }
                }
            });

            return view;
        }

        //Creates the fragment
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        public void clean() {
            // Removes all pins while keeping the map image, which must be child 0.
            View bg = imgHolder.getChildAt(0);
            imgHolder.removeAllViews();
            imgHolder.addView(bg, 0);
        }

        /**
         * Draws the pins of the given stock on the map
         *
         * @param point the stock whose pins are drawn
         */
        public void drawStock(Stock point) {

            // The index i is stored in each PinImageView, and the delete dialog receives it
            // through getPinNb.
            for (int i = 0; i < point.getPins().getPositions().size(); i++) {
            PinImageView pin = new PinImageView(MainActivity.getManager().getAct(),i);

            // A recurring unresolved stock gets a blue pin, a resolved one a green pin and every
            // other stock the default pin; a recurring resolved stock is green.
            if(point.isRecurring() && point.getState() == Stock.STATE_UNRESOLVED)
                pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.blue_pin));
            else if(point.getState() == Stock.STATE_RESOLVED) {
                pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_pin));
            }else
                pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin));

            // Pins are 48 by 48 pixels; addWidth is 24 because 48 / 2 is integer division.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);

            float addWidth = params.width / 2;
            float addHeight = 45;
            float x = point.getPins().getPositions().get(i).getCoord().x + addWidth;
            float y = point.getPins().getPositions().get(i).getCoord().y + addHeight;

            // The offsets are added in image coordinates before scaling and subtracted in view
            // pixels after: x 100 with ratiow 0.5 gives (int)(0.5 * 124) = 62, then 62 - 24 = 38.
            params.leftMargin = (int)(ratiow * x);
            params.topMargin = (int)(ratioh * y);
            params.leftMargin -= addWidth;
            params.topMargin -= addHeight;

            pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pin number comes from the clicked view, so each listener deletes the pin
                    // it was attached to.
                    DeleteSingleStockPinDialog delete = new DeleteSingleStockPinDialog(getActivity(), (SingleStockActivity) getActivity(), SingleStockPinFragment.this, ((PinImageView) view).getPinNb());
                    delete.show();
                }
            });

            imgHolder.addView(pin, params);
            }
        }

        /**
         * Rebuilds the map with a new ImageView and touch listener, recomputes the ratios from the
         * stored width and height, and redraws the pins; it depends on the layout listener having
         * stored that size.
         */
        public void cleanAll(){
            drawMap();
            ratiow = width / (float) room.getImgSize().second;
            ratioh = height / (float) room.getImgSize().first;
            drawStock(this.stock);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Skipped until the map exists and the size is known, so the first resume before
            // layout does nothing; later resumes put back the same ImageView and redraw the pins.
            if (imgHolder.getChildAt(0) != null && width != 0 && height != 0) {
                imgHolder.removeAllViews();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                img.setScaleType(ImageView.ScaleType.FIT_XY);
                imgHolder.addView(img, params);
                draw();
            }
        }

        public void draw(){
            drawStock(this.stock);
        }

        /**
         * Clears both the root layout and the holder before rebuilding, so calling it again never
         * stacks maps.
         */
        public void drawMap() {
            this.view.removeAllViews();
            this.imgHolder.removeAllViews();

            this.img = new ImageView(MainActivity.getManager().getAct());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            img.setScaleType(ImageView.ScaleType.FIT_XY);

            String uri = room.getMapSrc();
            // The cache is looked up by the map's source path; on a miss the bitmap is loaded from
            // disk and stored, so later calls reuse the decoded map.
            Bitmap bitmap = cache.getImageFromWarehouse(uri);

            if (bitmap != null) {
                img.setImageBitmap(bitmap);
            } else {
                bitmap = FileManager.loadImgFromDir(uri);
                img.setImageBitmap(bitmap);
                cache.addImageToWarehouse(uri, bitmap);
            }
            Log.d("PinFrag","width: "+ bitmap.getWidth()+" height: "+ bitmap.getHeight());
            imgHolder.addView(img, params);

            // Touch events on the holder go to a PanAndZoomListener that receives this fragment as
            // one of its arguments.
            imgHolder.setOnTouchListener(new PanAndZoomListener(imgHolder, img, 1, null, null, null, this, null));
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            view.addView(imgHolder, params);
        }

        /**
         * Computes each pin's margins as in drawStock, then keeps only pins inside limits derived
         * from the pivot and scale. With scale 2, pivot (400, 300) and a 1200 by 800 view the
         * limits are left 200, top 150, right 400 and bottom 250. A pin at margins (300, 200)
         * passes the tests and moves to ((300 - 200) * 2 + 24, (200 - 150) * 2 + 45) = (224, 145).
         */
        public void drawAfterZoom(float scale, PointF pivotPoint, Stock s) {
            clean();
            // clean runs first, so pins outside the limits disappear rather than keeping their old
            // positions.
            for(int i = 0; i< s.getPins().getPositions().size();i++){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);

            float addWidth = params.width / 2;
            float addHeight = 45;
            float x = s.getPins().getPositions().get(i).getCoord().x + addWidth;
            float y = s.getPins().getPositions().get(i).getCoord().y + addHeight;

            params.leftMargin = (int)(ratiow * x);
            params.topMargin = (int)(ratioh *y);
            params.leftMargin -= addWidth;
            params.topMargin -= addHeight;

            int leftLimit = (int) Math.abs(pivotPoint.x / scale) ;
            int topLimit = (int) Math.abs(pivotPoint.y / scale) ;
            int rightLimit = (int) Math.abs((width - pivotPoint.x) / scale) ;
            int bottomLimit = (int) Math.abs((height - pivotPoint.y) / scale);

                // Check if point is even viewable, avoid too useless calculation
                if (params.leftMargin < rightLimit+addWidth &&
                        params.leftMargin > leftLimit-addWidth &&
                        params.topMargin < bottomLimit+48 &&
                        params.topMargin > topLimit-48) {

                    // Set depending on zoom level
                    params.leftMargin = (int) ((params.leftMargin - leftLimit) * scale) + (int) (addWidth * (scale - 1));
                    // The offset terms grow with the zoom and are zero at scale 1, where only the
                    // limit shift applies.
                    params.topMargin = (int) ((params.topMargin - topLimit) * scale) + (int) (addHeight * (scale - 1));

                    PinImageView pin = new PinImageView(MainActivity.getManager().getAct(), i);
                    if (s.isRecurring() && s.getState() == Stock.STATE_UNRESOLVED)
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.blue_pin));
                    else if (s.getState() == Stock.STATE_RESOLVED)
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_pin));
                    else
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin));

                    pin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The pin is marked selected before the dialog opens.
                            view.setSelected(true);
                            DeleteSingleStockPinDialog delete = new DeleteSingleStockPinDialog((SingleStockActivity) getActivity(), (SingleStockActivity) getActivity(), SingleStockPinFragment.this, ((PinImageView)view).getPinNb());
                            delete.show();
                            // The size is set after show(), giving the dialog window a fixed 832
                            // by 232 pixels.
                            delete.getWindow().setLayout(832, 232);
                        }
                    });
                    imgHolder.addView(pin, params);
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

        /**
         * In this class placing is set to true only by the position button; turning it off is left
         * to setPlacing.
         */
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
         * placed changes only through setPlaced.
         */
        public boolean isPlaced() {
            return placed;
        }

        public void setPlaced(boolean placed) {
            this.placed = placed;
        }

        public void modified(){
            // Same change as in the picture viewer: the back button becomes a green validate
            // button with a check icon.
            this.back.setText(MainActivity.getManager().getAct().getResources().getString(R.string.validate));
            this.back.setBackgroundDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_button));
            this.back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.valid, 0, 0,0);
        }

    public SingleStockActivity getAct() {
        return act;
    }

    public void setAct(SingleStockActivity act) {
        this.act = act;
    }
}
