package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.torvevan.eBSR.containers.Stock;

/**
 * The way into an inventory's plan, stocks, pictures and pins, as a user takes it, shared by
 * PictureTest, PinTest, FullPlanTest and SingleStockTest.
 */
public abstract class PlanPaths extends InventoryTestBase {

    /**
     * The seeded event's entry inventory with every room taken; the plan then shows the last room
     * taken, "Main hall" (furniture: Chair).
     */
    protected InventoryActivity openPlan() throws Exception {
        InventoryActivity inv = openRoomSelection(USER, PASSWORD);
        ((ToggleButton) view(inv, R.id.togglebutton_select_all)).setChecked(true);
        return validateRooms(inv);
    }

    /**
     * Taps the add button of a picture screen and plays the camera app: writes a JPEG where the
     * capture intent asks (a uri of the app's FileProvider, whose "external" root is the external
     * storage) and answers RESULT_OK, which the activity hands to the fragment.
     */
    protected void takePicture(Activity activity, int addButton) throws Exception {
        Intent capture = openCamera(activity, addButton);
        File file = cameraOutput(capture);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream os = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    /** Taps the add button of a picture screen; returns the intent the camera app gets. */
    protected Intent openCamera(Activity activity, int addButton) {
        view(activity, addButton).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }

    /** The file behind the capture's EXTRA_OUTPUT uri, from the app's FileProvider ("external" root). */
    protected static File cameraOutput(Intent capture) {
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.torvevan.eBSR.provider", out.getAuthority());
        return new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
    }

    /** A finger's tap (down then up at the same point) at (x, y) of the view. */
    protected static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /** The pins drawn on a plan: the plan holds the map's holder, whose child 0 is the map. */
    protected static List<View> pinsOn(FrameLayout plan) {
        ViewGroup holder = (ViewGroup) plan.getChildAt(0);
        List<View> pins = new ArrayList<>();
        for (int i = 1; i < holder.getChildCount(); i++) pins.add(holder.getChildAt(i));
        return pins;
    }

    protected static Stock currentStock() {
        return MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock();
    }
}
