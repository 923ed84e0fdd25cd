package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.fragments.InventoryRoomFragment;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.torvevan.eBSR.fragments.StockFragment;
import org.torvevan.eBSR.sql.SQLManager;

/**
 * The way into an inventory's plan, stocks, pictures and pins, as a user takes it, shared by
 * PictureTest, PinTest and FullPlanTest.
 */
public abstract class PlanPaths extends AppTest {

    /**
     * Logs in, opens the seeded event of June 2025, starts its entry inventory and takes every
     * room; the plan then shows the last room taken, "Main hall" (furniture: Chair).
     */
    protected InventoryActivity openPlan() throws Exception {
        final MainActivity main = loginToCalendar();
        GridView grid = view(main, R.id.calendar);
        int pos = -1;
        for (int i = 0; i < 40 && pos < 0; i++) {
            for (int p = 0; p < grid.getAdapter().getCount(); p++) {
                String[] d = ((String) grid.getAdapter().getItem(p)).split("/");
                if (d[0].equals("2") && d[2].equals("6") && d[3].equals("2025")) pos = p;
            }
            if (pos < 0) view(main, R.id.prevMonth).performClick();
        }
        assertTrue("June 2025 not reached", pos >= 0);
        grid.performItemClick(null, pos, 0);
        idle();
        final Dialog events = ShadowDialog.getLatestDialog();
        ListView list = events.findViewById(R.id.dialog_event_list_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.row_event_data_button).performClick();
        waitUntil("the event's details", () -> ShadowDialog.getLatestDialog() != events
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_event_detail_inventory) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_event_detail_inventory).performClick();
        waitUntil("the inventory to start", () -> shadowOf(main).peekNextStartedActivity() != null);
        final InventoryActivity inv = Robolectric.buildActivity(InventoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil("the room screen", () -> shown(inv) instanceof InventoryRoomFragment
                && inv.findViewById(R.id.togglebutton_select_all) != null);
        ((ToggleButton) view(inv, R.id.togglebutton_select_all)).setChecked(true);
        view(inv, R.id.button_inventory_room_valid).performClick();
        waitUntil("the plan", () -> shown(inv) instanceof InventoryStockFragment);
        return inv;
    }

    /** From the plan: a new stock form, with its furniture, place and aspect picked. */
    protected void newStock(InventoryActivity inv, String furniture, String place, String aspect) throws Exception {
        view(inv, R.id.button_inventory_add_stock).performClick();
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        pick(inv, R.id.furniture_choice_list, furniture);
        pick(inv, R.id.problem_choice_list, place);
        pick(inv, R.id.aspect_choice_list, aspect);
    }

    /** Taps the row of a list that shows the text (a stock's row: its reference). */
    protected void pick(Activity activity, int listId, String text) {
        ListView list = view(activity, listId);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if ((item instanceof Stock ? ((Stock) item).getId() : item.toString()).equals(text)) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no " + text + " in " + activity.getResources().getResourceEntryName(listId));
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First column of the first row of a query on the app's database. */
    protected static String one(String sql, String... args) {
        SQLiteDatabase db = SQLManager.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            assertTrue("no row for " + sql, c.moveToFirst());
            return c.getString(0);
        }
    }

    protected static long number(String sql, String... args) {
        return Long.parseLong(one(sql, args));
    }
}
