package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.fragments.single.SingleStockFragment;
import org.torvevan.eBSR.fragments.single.SingleStockPictureFragment;
import org.torvevan.eBSR.fragments.single.SingleStockPinFragment;

public class SingleStockTest extends EventSteps {

    private static android.app.Fragment shownIn(SingleStockActivity act) {
        return act.getFragmentManager().findFragmentById(R.id.single_stock_container);
    }

    /** Opens the room's group if needed and taps the room. */
    private static void tapRoom(ExpandableListView list, String name) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (((Room) a.getChild(g, c)).getName().equals(name)) {
                    if (!list.isGroupExpanded(g)) list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), a.getChildId(g, c));
                    return;
                }
        fail("no room " + name);
    }

    /** Taps the row with that text in a choice list of the stock form. */
    private static void choose(SingleStockActivity act, int listId, String text) {
        ListView list = act.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                shadowOfLooperIdle();
                return;
            }
        }
        fail("no " + text + " in the list");
    }

    /** Plays the camera app: writes a JPEG where the capture intent asks, and answers RESULT_OK. */
    private void takePicture(SingleStockActivity act) throws Exception {
        view(act, R.id.button_picture_add).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // the app's FileProvider maps its "external" root to the external storage
        assertEquals("org.torvevan.eBSR.provider", out.getAuthority());
        File file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
        try (OutputStream os = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(act).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOfLooperIdle();
    }

    /** A finger tap on the plan at (x, y) of its holder. */
    private static void tapPlan(SingleStockActivity act, float x, float y) {
        ViewGroup holder = (ViewGroup) ((ViewGroup) act.findViewById(R.id.plan)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        holder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        holder.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOfLooperIdle();
    }

    @Test
    public void aStockRecordedOutsideAnyInventoryReachesTheServerWithItsPictureAndPin() throws Exception {
        MainActivity main = loginToCalendar();
        view(main, R.id.button_info_regie).performClick();
        waitUntil("the stock screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleStockActivity.class.getName(), started.getComponent().getClassName());
        SingleStockActivity act = Robolectric.buildActivity(SingleStockActivity.class, started).setup().get();

        waitUntil("the rooms", () -> act.<ExpandableListView>findViewById(R.id.exp_inventory_room_list).getExpandableListAdapter() != null);
        tapRoom(view(act, R.id.exp_inventory_room_list), "Main hall");
        view(act, R.id.button_inventory_room_valid).performClick();
        waitUntil("the stock form", () -> shownIn(act) instanceof SingleStockFragment);
        choose(act, R.id.furniture_choice_list, "Chair");
        choose(act, R.id.problem_choice_list, "Seat");
        choose(act, R.id.aspect_choice_list, "Broken");

        view(act, R.id.button_stock_manage_photos).performClick();
        waitUntil("the pictures", () -> shownIn(act) instanceof SingleStockPictureFragment);
        takePicture(act);
        view(act, R.id.button_picture_valid).performClick();
        waitUntil("the stock form", () -> shownIn(act) instanceof SingleStockFragment);

        view(act, R.id.button_stock_map).performClick();
        waitUntil("the plan", () -> shownIn(act) instanceof SingleStockPinFragment
                && ((SingleStockPinFragment) shownIn(act)).width > 0);
        view(act, R.id.button_position).performClick();
        tapPlan(act, 200, 150);
        view(act, R.id.button_back).performClick();
        waitUntil("the stock form", () -> shownIn(act) instanceof SingleStockFragment);

        view(act, R.id.button_stock_save).performClick();
        waitUntil("the stock screen to close", act::isFinishing);

        JSONObject hesitations = serverSection("hesitations");
        assertEquals(1, hesitations.length());
        String uid = hesitations.keys().next();
        JSONObject stock = hesitations.getJSONObject(uid);
        assertEquals(62, stock.getInt("room"));
        assertEquals(32, stock.getInt("furniture"));
        assertEquals(23, stock.getInt("item"));
        assertEquals(12, stock.getInt("aspect"));
        assertTrue(stock.getBoolean("orphan"));
        JSONArray images = stock.getJSONArray("images");
        assertEquals(1, images.length());
        assertTrue("the picture is sent", serverState().getJSONObject("images").has(images.getString(0)));
        JSONObject positions = serverSection("positions");
        assertEquals(1, positions.length());
        JSONObject pin = positions.getJSONObject(positions.keys().next());
        assertEquals(uid, pin.getString("hesitation"));
        assertTrue("on the plan: " + pin, pin.getDouble("x") >= 0 && pin.getDouble("x") <= 400 && pin.getDouble("y") >= 0 && pin.getDouble("y") <= 300);
    }
}

