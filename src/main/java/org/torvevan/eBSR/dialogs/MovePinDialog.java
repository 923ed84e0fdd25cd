/*
 * Shows the map image of the current room in a dialog that closes on an outside touch. onCreate
 * inflates the layout, loads the map bitmap from the room's map source through FileManager and
 * adds it to the frame as a fixed 944 by 607 image. The stock and room given to the constructor
 * are stored, but the map is read from the manager's current inventory.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.utils.FileManager;

public class MovePinDialog extends Dialog {
	
    FrameLayout view;
	ImageView img;
	Stock currentStock;
	Context ctx;
	@SuppressWarnings("unused")
	Room currentRoom;

    public MovePinDialog(Context ctx, Stock s, Room r) {
        super(ctx);
        this.ctx = ctx;
        this.currentStock = s;
        this.currentRoom = r;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.move_pin_dialog);
        view = findViewById(R.id.move_map);
        // This size is replaced in show(), whose setLayout runs after super.show() has called
        // onCreate, so the final window is 0.7 of the screen width and wraps its content.
        getWindow().setLayout(944,  FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(944, 607,Gravity.TOP | Gravity.START);
        img = new ImageView(MainActivity.getManager().getAct());
        // FIT_XY stretches the bitmap to the 944x607 frame without keeping its aspect ratio.
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        Bitmap map = FileManager.loadImgFromDir(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getMapSrc());
        img.setImageBitmap(map);
        view.addView(img,lp);
        
    }

    public void show() {
        super.show();
        Window window = getWindow();
        window.setLayout((int)(0.7 * DataManager.getScreenWidth()), WindowManager.LayoutParams.WRAP_CONTENT);
    }


}
