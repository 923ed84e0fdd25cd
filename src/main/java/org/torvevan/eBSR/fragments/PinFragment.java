/*
 * Shows the current room's map stretched over a frame and overlays one clickable pin for each
 * recorded position of the current stock; tapping a pin opens a delete dialog. onCreateView takes
 * the room and stock from the shared manager and builds the map through drawMap. It then waits for
 * the first non-empty layout to record the frame size and the two scale ratios that drawStock and
 * drawAfterZoom use to turn stored pin coordinates into margins. clean keeps only the map,
 * cleanAll and onResume rebuild it, and drawAfterZoom redraws pins for a given scale and focus
 * point.
 */
package org.torvevan.eBSR.fragments;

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
import android.widget.TextView;
import android.widget.Toast;

import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.dialogs.DeleteStockPinDialog;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.ImagesCache;
import org.torvevan.eBSR.utils.PanAndZoomListener;
import org.torvevan.eBSR.utils.PinImageView;

/**
 * Classe Java administrant le placement des pins sur les images des
 * reserves. Elle herite de la classe Android {@link Fragment}.
 * @see Fragment
 */
public class PinFragment extends Fragment
{
   /**
    * Outer frame from the layout; drawMap empties it and puts imgHolder inside it as its only
    * child.
    */
   private FrameLayout view;
   /**
    * Frame built in code that holds the map image at index 0 with the pins above it; clean relies
    * on that order.
    */
   private FrameLayout imgHolder;
   private TextView header;
   private TextView help;
   private Button position;
   private Button back;
   private ImageView img;
   private Room     room;
   private TextView stockLabel;
   private Stock stock;
   /**
    * Set to true by the position button after the pins are cleared; exposed through isPlacing and
    * setPlacing.
    */
   private boolean placing = false;
   private boolean placed = false;
   /**
    * Measured size of the outer frame, recorded once at the first non-empty layout; both stay 0
    * until then, which onResume uses to tell whether layout has happened yet.
    */
   public  int     width = 0;
   public  int     height = 0;
   /**
    * Frame size divided by the room image size on each axis; the map uses FIT_XY, so the two axes
    * scale separately. While both are 0, every pin lands at margins -24 and -45.
    */
   public  double   ratiow = 0;
   public  double   ratioh = 0;

   /**
    * Methode statique permettant la creation du {@link Fragment} lie a cette
    * classe.
    * @return Un objet de type {@link Fragment} propre a cette classe.
    */
   public static PinFragment newInstance()
   {
      return new PinFragment();
   }

   /**
    * Cache instance from ImagesCache.getInstance, consulted by drawMap before the map is read from
    * storage.
    */
   private ImagesCache cache;

   /**
    * Methode executee au moment de la creation graphique du {@link Fragment}
    * associe et rendu a l'utilisateur.
    * @return La vue generee a partir de la composition des differents
    *         composants de cette vue.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.fragment_pin, container, false);

      this.cache = ImagesCache.getInstance();

      view = root.findViewById(R.id.plan);
      view.setBackgroundColor(getResources().getColor(R.color.lightgrey));
      imgHolder = new FrameLayout(MainActivity.getManager().getAct());
      header = root.findViewById(R.id.room_label);
      help = root.findViewById(R.id.zoom_help_label);
      position = root.findViewById(R.id.button_position);
      back = root.findViewById(R.id.button_back);
      room = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom();
      stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
      // With no current stock, the room's first stock is chosen and stored back as current so
      // later getCurrentStock calls see it; an empty room leaves stock null.
      if(stock == null)
      {
         if(room.getStockList().size() > 0)
         {
            stock = room.getStockList().get(0);
            MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(stock);

         }
      }

      MainActivity.getManager().sortStockList(room);


      header.setText(room.getName());
      Toast.makeText(MainActivity.getManager().getAct().getApplicationContext(), "Vouz pouvez cliquer sur l'icône de la réserve pour la supprimer.", Toast.LENGTH_LONG).show();

      back.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            ((InventoryActivity) getActivity()).changeView(2);
         }
      });

      position.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Clearing the pins first leaves only the map while a new position is being placed;
            // the button is then coloured as selected.
            clean();
            v.setBackgroundColor(MainActivity.getManager().getAct().getResources().getColor(R.color.selected));
            placing = true;

         }
      });

      // The map is built now, but pins wait for the layout listener because the ratios need the
      // measured size.
      drawMap();

      view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
      {
         @Override
         public void onLayoutChange(View v, int left, int top, int right,
                                    int bottom, int oldLeft, int oldTop, int oldRight,
                                    int oldBottom)
         {
            // A layout with all four edges at 0 carries no size yet and is ignored.
            if(left == 0 && top == 0 && right == 0 && bottom == 0)
            {
               return;
            }
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();

            // Les ratios ne sont calcules qu'a la premiere mise en page
            if(height == 0 && width == 0)
            {
               height = h;
               width = w;
               Log.d("PinFrag", " updated view width: " + width + " view height: " + height);
               // Example: a frame 1200 wide over an image whose second size member is 2400 gives
               // ratiow 0.5.
               ratiow = width / (Float) room.getImgSize().second;
               ratioh = height / (Float) room.getImgSize().first;
               // Pins are drawn here only on the first layout; later layouts change nothing.
               drawStock(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock());
            }

         }
      });

      return root;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   /**
    * Retire les pins affiches en ne conservant que la carte.
    */
   public void clean()
   {
      // Relies on the map being child 0, as drawMap adds it before any pin; every other child is a
      // pin.
      View child = imgHolder.getChildAt(0);
      imgHolder.removeAllViews();
      imgHolder.addView(child,0);
   }

   /**
    * Adds one 48x48 PinImageView per stored position of the given stock, numbered by its index so
    * the delete dialog knows which pin was tapped; pins already drawn are not removed.
    */
   public void drawStock(Stock stock)
   {
      for(int i = 0; i < stock.getPins().getPositions().size(); i++)
      {
         PinImageView image = new PinImageView(MainActivity.getManager().getAct(), i);
         // Colour rule: recurring and unresolved gives blue, resolved gives green, anything else
         // the default pin; drawAfterZoom repeats the same rule.
         if(stock.isRecurring() && stock.getState() == Stock.STATE_UNRESOLVED)
         {
            image.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.blue_pin));
         }
         else if(stock.getState() == Stock.STATE_RESOLVED)
         {
            image.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_pin));
         }
         else
         {
            image.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin));
         }

         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);
         // The point at offset (24, 45) inside the 48x48 pin, near its bottom centre, is what gets
         // scaled, and subtracting the offsets afterwards puts that point of the drawn pin on the
         // scaled spot. Example: x 100 and ratiow 0.5 give 124 × 0.5 − 24 = 38.
         float posx = stock.getPins().getPositions().get(i).getCoord().x + 24;
         float posy = stock.getPins().getPositions().get(i).getCoord().y + 45;

         params.leftMargin = (int) (ratiow * posx);
         params.topMargin = (int) (ratioh * posy);
         params.leftMargin -= 24;
         params.topMargin -= 45;

         image.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {

               DeleteStockPinDialog dialog = new DeleteStockPinDialog(getActivity(), null, PinFragment.this, ((PinImageView)v).getPinNb());
               dialog.show();
            }
         });

         imgHolder.addView(image, params);
      }
   }

   /**
    * Rebuilds the map, recomputes the ratios from the stored frame size and redraws the current
    * stock; while width and height are still 0 the ratios come out 0.
    */
   public void cleanAll()
   {
      drawMap();
      ratiow = width / (Float) room.getImgSize().second;
      ratioh = height / (Float) room.getImgSize().first;
      drawStock(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock());
   }

   /**
    * Replaces the whole view tree with a new ImageView, so pins added earlier are dropped. FIT_XY
    * stretches the bitmap to fill the frame, which is why the pin ratios differ per axis.
    */
   public void drawMap()
   {
      view.removeAllViews();
      imgHolder.removeAllViews();
      img = new ImageView(MainActivity.getManager().getAct());
      Bitmap bit;

      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      img.setScaleType(ImageView.ScaleType.FIT_XY);
      String imageSrc =  MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getMapSrc();
      // The cache is tried first; on a miss the bitmap is loaded from storage and stored in the
      // cache under the same source string.
      bit = cache.getImageFromWarehouse(imageSrc);
      if(bit != null)
      {
         img.setImageBitmap(bit);
      }
      else
      {
         bit = FileManager.loadImgFromDir(imageSrc);
         img.setImageBitmap(bit);
         cache.addImageToWarehouse(imageSrc, bit);
      }

      if(bit != null)
         Log.d("PinFrag", "width: " + bit.getWidth() + " height: " + bit.getHeight());

      imgHolder.addView(img, params);
      // Pan and zoom gestures on the holder are handled by PanAndZoomListener, which receives this
      // fragment.
      imgHolder.setOnTouchListener(new PanAndZoomListener(imgHolder, img, 1, this, null, null, null, null));
      FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      view.addView(imgHolder, params2);
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // On the first resume width is still 0 and the layout listener draws the pins; later resumes
      // re-add the kept map image alone and redraw the current stock's pins.
      if(imgHolder.getChildAt(0) != null && width != 0)
      {
         imgHolder.removeAllViews();
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
         img.setScaleType(ImageView.ScaleType.FIT_XY);
         imgHolder.addView(img, params);
         draw();
      }
   }

   /**
    * Draws the current stock's pins without removing existing ones, so callers clear the holder
    * first, as onResume does.
    */
   public void draw()
   {
      Stock stock = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
      drawStock(stock);
   }

   /**
    * Redraws the pins of the given stock for a zoom of the given scale around focusPoint, starting
    * from the same unzoomed margins as drawStock.
    */
   public void drawAfterZoom(float scale, PointF focusPoint, Stock stock)
   {
      this.clean();
      for(int i = 0; i < stock.getPins().getPositions().size(); i++)
      {
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);
         float posx = stock.getPins().getPositions().get(i).getCoord().x + 24;
         float posy = stock.getPins().getPositions().get(i).getCoord().y + 45;

         params.leftMargin = (int) (ratiow * posx);
         params.topMargin = (int) (ratioh * posy);
         params.leftMargin -= 24;
         params.topMargin -= 45;

         // Bounds are the focus offsets on each side divided by the scale. A pin is drawn only if
         // its margins fall inside them, with 24 pixels of slack horizontally and 48 vertically;
         // pins outside are not added at all.
         int   leftBorder = (int)Math.abs( focusPoint.x / scale );
         int   topBorder = (int)Math.abs( focusPoint.y / scale );
         int   rightBorder = (int)Math.abs( (width - focusPoint.x) / scale );
         int   bottomBorder = (int)Math.abs( (height - focusPoint.y) / scale );

         if((params.leftMargin < (rightBorder + 24)) && (params.leftMargin > (leftBorder - 24))
            && (params.topMargin < (bottomBorder + 48)) && (params.topMargin > (topBorder - 48)))
         {

            // Shifts by the left or top bound and multiplies by the scale; adding 24 × (scale − 1)
            // and 45 × (scale − 1) keeps the pin's tip point on the scaled spot. Example: scale 2
            // and focus x 200 give leftBorder 100, so margin 150 becomes 50 × 2 + 24 = 124.
            params.leftMargin = (int) ((params.leftMargin - leftBorder) * scale) + (int) (24 * ( scale - 1 ));
            params.topMargin = (int) ((params.topMargin - topBorder) * scale) + (int) (45 * ( scale - 1 ));

            PinImageView image = new PinImageView(MainActivity.getManager().getAct(), i);
            if(stock.isRecurring() && stock.getState() == Stock.STATE_UNRESOLVED)
            {
               image.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.blue_pin));
            }
            else if(stock.getState() == Stock.STATE_RESOLVED)
            {
               image.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_pin));
            }
            else
            {
               image.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin));
            }

            image.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // Marks the pin selected before the dialog opens.
                  v.setSelected(true);
                  DeleteStockPinDialog dialog = new DeleteStockPinDialog((InventoryActivity) getActivity(), null, PinFragment.this, ((PinImageView)v).getPinNb());
                  dialog.show();
               }
            });
            imgHolder.addView(image, params);
         }
      }
   }

   public Button getPosition()
   {
      return position;
   }

   public void setPosition(Button position)
   {
      this.position = position;
   }

   public ImageView getImg()
   {
      return img;
   }

   public void setImg(ImageView img)
   {
      this.img = img;
   }

   public Room getRoom()
   {
      return room;
   }

   public void setRoom(Room room)
   {
      this.room = room;
   }

   public boolean isPlacing()
   {
      return placing;
   }

   public void setPlacing(boolean placing)
   {
      this.placing = placing;
   }

   public Stock getStock()
   {
      return stock;
   }

   public void setStock(Stock stock)
   {
      this.stock = stock;
   }

   public boolean isPlaced()
   {
      return placed;
   }

   public void setPlaced(boolean placed)
   {
      this.placed = placed;
   }

   /**
    * Turns the back button into a green validate button with the valid icon; its click still calls
    * changeView(2).
    */
   public void modified()
   {
      back.setText(MainActivity.getManager().getAct().getResources().getString(R.string.validate));
      back.setBackgroundDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_button));
      back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.valid, 0, 0, 0);
   }
}
