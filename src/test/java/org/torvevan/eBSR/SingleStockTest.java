/*
 * Records a stock from the calendar's standalone stock screen, with no event open, and checks what
 * reaches the server. The test opens SingleStockActivity from the calendar button and picks a
 * room, furniture, problem and aspect. It then takes a picture and places a pin through the
 * PlanPaths helpers, and saves. Which step is showing is read from the fragment in the single
 * stock container.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.torvevan.eBSR.fragments.single.SingleStockFragment;
import org.torvevan.eBSR.fragments.single.SingleStockPictureFragment;
import org.torvevan.eBSR.fragments.single.SingleStockPinFragment;
import org.torvevan.eBSR.utils.FileManager;

public class SingleStockTest extends PlanPaths {

    private static android.app.Fragment shownIn(SingleStockActivity act) {
        return act.getFragmentManager().findFragmentById(R.id.single_stock_container);
    }

    @Test
    public void aStockRecordedOutsideAnyInventoryReachesTheServerWithItsPictureAndPin() throws Exception {
        MainActivity main = loginToCalendar();
        view(main, R.id.button_info_regie).performClick();
        // Peeks without consuming, so the intent is still there to be taken on the next line.
        waitUntil("the stock screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleStockActivity.class.getName(), started.getComponent().getClassName());
        // Back on the calendar, the button opens the stock screen again.
        view(main, R.id.button_info_regie).performClick();
        waitUntil("the stock screen again", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Only the component is compared; the second click must open the same screen.
        assertEquals(started.getComponent(), shadowOf(main).getNextStartedActivity().getComponent());
        // Robolectric only records started activities, so the screen is built from the captured
        // intent.
        SingleStockActivity act = Robolectric.buildActivity(SingleStockActivity.class, started).setup().get();

        waitUntil("the rooms", () -> act.<ExpandableListView>findViewById(R.id.exp_inventory_room_list).getExpandableListAdapter() != null);
        tapRoom(view(act, R.id.exp_inventory_room_list), "Main hall");
        view(act, R.id.button_inventory_room_valid).performClick();
        waitUntil("the stock form", () -> shownIn(act) instanceof SingleStockFragment);
        pick(view(act, R.id.furniture_choice_list), "Chair");
        pick(view(act, R.id.problem_choice_list), "Seat");
        pick(view(act, R.id.aspect_choice_list), "Broken");

        view(act, R.id.button_stock_manage_photos).performClick();
        waitUntil("the pictures", () -> shownIn(act) instanceof SingleStockPictureFragment);
        takePicture(act, R.id.button_picture_add);
        view(act, R.id.button_picture_valid).performClick();
        waitUntil("the stock form", () -> shownIn(act) instanceof SingleStockFragment);

        view(act, R.id.button_stock_map).performClick();
        // A positive width means the plan has been measured, so the coming tap lands on a laid-out
        // view.
        waitUntil("the plan", () -> shownIn(act) instanceof SingleStockPinFragment
                && ((SingleStockPinFragment) shownIn(act)).width > 0);
        // Switches the plan into positioning mode, so the following tap places a pin.
        view(act, R.id.button_position).performClick();
        // The tap at (200, 150) falls inside the 0..400 by 0..300 range checked on the stored pin
        // at the end.
        tap(((ViewGroup) view(act, R.id.plan)).getChildAt(0), 200, 150); // on the plan's holder
        view(act, R.id.button_back).performClick();
        waitUntil("the stock form", () -> shownIn(act) instanceof SingleStockFragment);

        // An owner's signature left from an inventory: with no event open it is neither sent nor deleted.
        File signature = new File(FileManager.getDirPath(FileManager.SIGNATURE), "1_user.png");
        // Creates the signature directory, because FileOutputStream does not create missing
        // parents.
        signature.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(signature)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        view(act, R.id.button_stock_save).performClick();
        waitUntil("the stock screen to close", act::isFinishing);
        // With no event open, saving leaves the signature file in place and sends nothing to the
        // server's signatures.
        assertTrue(signature.exists());
        assertEquals(0, serverState().getJSONObject("signatures").length());

        JSONObject hesitations = serverSection("hesitations");
        assertEquals(1, hesitations.length());
        // The single hesitation's key is its uid, which the pin must reference.
        String uid = hesitations.keys().next();
        JSONObject stock = hesitations.getJSONObject(uid);
        // These numbers are the server's ids for the room and the three choices picked above.
        assertEquals(62, stock.getInt("room"));
        assertEquals(32, stock.getInt("furniture"));
        assertEquals(23, stock.getInt("item"));
        assertEquals(12, stock.getInt("aspect"));
        // The stock belongs to no inventory, so it is flagged as an orphan.
        assertTrue(stock.getBoolean("orphan"));
        JSONArray images = stock.getJSONArray("images");
        assertEquals(1, images.length());
        // The image name listed on the stock must also be present among the uploaded images.
        assertTrue("the picture is sent", serverState().getJSONObject("images").has(images.getString(0)));
        JSONObject positions = serverSection("positions");
        assertEquals(1, positions.length());
        JSONObject pin = positions.getJSONObject(positions.keys().next());
        assertEquals(uid, pin.getString("hesitation"));
        // The message includes the pin's JSON, so a failure shows the stored coordinates.
        assertTrue("on the plan: " + pin, pin.getDouble("x") >= 0 && pin.getDouble("x") <= 400 && pin.getDouble("y") >= 0 && pin.getDouble("y") <= 300);
    }
}

