/*
 * Places, moves and deletes the pins of a stock on its room plan and checks their coordinates in
 * memory, on screen, in the positions table and on the sync server. Taps and pinches are sent as
 * raw MotionEvents. Each expected point is worked out from the tap, the plan image size of 400 by
 * 300 and the size the pin screen reports, minus the pin icon's offsets of 24 and 45 pixels. The
 * tests move through the screens in a fixed order: plan, new stock, pin screen, back to the stock
 * form, save, then plan again. The helpers at the end provide those steps and the reloads from the
 * calendar.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.torvevan.eBSR.fragments.PictureFragment;
import org.torvevan.eBSR.fragments.PinFragment;
import org.torvevan.eBSR.fragments.StockFragment;

/** Pins of a stock on the room plan and the stock panel of a pin on the inventory's plan. */
public class PinTest extends PlanPaths {

    @Test
    public void aTapOnThePlanPlacesAPinThatTheSavedStockStores() throws Exception {
        InventoryActivity inv = openPlan();
        newStock(inv, "Chair", "Seat", "Broken");
        PinFragment pins = openPins(inv);
        // The position button turns on placing; after that, a tap on the plan adds a pin.
        view(inv, R.id.button_position).performClick();
        tap(view(inv, R.id.plan), 200, 150);
        assertEquals(1, pinsOn(view(inv, R.id.plan)).size());
        // For example, with the plan shown at 800 by 600, the tap at (200, 150) is stored as
        // (200*400/800 - 24, 150*300/600 - 45) = (76, 30).
        PointF at = currentStock().getPins().getPositions().get(0).getCoord();
        // The stored point is the pin icon's top-left corner in plan image pixels (400 x 300).
        assertEquals(200 * 400f / pins.width - 24, at.x, 1);
        assertEquals(150 * 300f / pins.height - 45, at.y, 1);
        String ref = currentStock().getId();
        saveStock(inv);
        // Both sides are rounded because the value stored in the table and the float in memory may
        // differ in their last digits.
        assertEquals(Math.round(at.x), Math.round(Float.parseFloat(one("SELECT p.x FROM positions p JOIN hesitations h ON h.id = p.hesitation_id WHERE h.reference = ?", ref))));
        assertEquals(Math.round(at.y), Math.round(Float.parseFloat(one("SELECT p.y FROM positions p JOIN hesitations h ON h.id = p.hesitation_id WHERE h.reference = ?", ref))));
    }

    @Test
    public void onAZoomedPlanThePinLandsUnderTheFinger() throws Exception {
        InventoryActivity inv = openPlan();
        newStock(inv, "Chair", "Seat", "Broken");
        PinFragment pins = openPins(inv);
        FrameLayout plan = view(inv, R.id.plan);
        // Two fingers around (100, 100) move apart to twice their distance: zoom 2 about that point.
        pinch(plan, 100, 100, 25, 50);
        // Doubling the gap between the fingers, from 50 to 100 pixels, sets the shared zoom to 2.
        assertEquals(2f, MainActivity.getManager().getCurrentZoom(), 0.01);
        view(inv, R.id.button_position).performClick();
        tap(plan, 120, 130);
        // The point under the finger is (110, 115) of the plan not zoomed.
        PointF at = currentStock().getPins().getPositions().get(0).getCoord();
        // The tap at (120, 130) lies 20 and 30 pixels from the pinch centre; halved by the zoom,
        // that gives (110, 115) on the unzoomed plan.
        assertEquals(110 * 400f / pins.width - 24, at.x, 1);
        assertEquals(115 * 300f / pins.height - 45, at.y, 1);
        FrameLayout.LayoutParams drawn = (FrameLayout.LayoutParams) pinsOn(plan).get(0).getLayoutParams();
        // The margins place the icon's top-left corner, so adding the offsets gives the tip, which
        // must fall within 3 pixels of the tap.
        assertEquals("the pin's tip is under the finger", 120, drawn.leftMargin + 24, 3);
        assertEquals(130, drawn.topMargin + 45, 3);
    }

    /** Two fingers on a horizontal line through (x, y), from half-distance d0 to d1 apart. */
    private static void pinch(View view, float x, float y, float d0, float d1) {
        // All the events share one time base, so they are seen as a single gesture.
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone, left of the centre by d0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - d0, y, 0));
        // The pointer index 1 is packed into the action's index bits, so the second finger joins
        // as pointer 1.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d0));
        // A single move spreads both fingers to d1; with d0 at 25 and d1 at 50, the gap grows from
        // 50 to 100, a scale of 2.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, x, y, d1));
        // The second finger lifts first; then the first finger ends the gesture where the move
        // left it.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - d1, y, 0));
        // idle runs the posted work, so the zoom is applied before the caller reads it.
        idle();
    }

    private static MotionEvent twoFingers(long t, int action, float x, float y, float d) {
        // Pointer ids 0 and 1 match the index packed into the pointer-down and pointer-up actions.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of x and finger 1 right of it, on the same y, so only the
            // distance between them changes.
            coords[i].x = i == 0 ? x - d : x + d;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The pointer count is 2, with no meta or button state, precisions of 1, device 0, no edge
        // flags, a touchscreen source and no flags.
        return MotionEvent.obtain(t, t + 50, action, 2, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void aSavedPinMovedAndAnotherDeletedStayMovedAndDeleted() throws Exception {
        InventoryActivity inv = openPlan();
        newStock(inv, "Chair", "Seat", "Broken");
        openPins(inv);
        view(inv, R.id.button_position).performClick();
        tap(view(inv, R.id.plan), 100, 100);
        tap(view(inv, R.id.plan), 300, 250);
        // Both pins are saved before the reopen, so what follows works on stored positions.
        saveStock(inv);

        PinFragment pins = reopenPins(inv);
        FrameLayout plan = view(inv, R.id.plan);
        assertEquals(2, currentStock().getPins().getPositions().size());
        // Reopening must not draw the stored pins a second time.
        assertEquals("each saved pin drawn once", 2, pinsOn(plan).size());
        pinsOn(plan).get(0).performClick();
        // The no button takes the pin off the plan and leaves placing on, so the next tap puts it
        // down again, as the following asserts show.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_stock_pin_no).performClick();
        assertEquals(1, pinsOn(plan).size());
        tap(plan, 250, 200);
        assertEquals(2, currentStock().getPins().getPositions().size());
        // The moved pin is now the last position, at index 1, at the x of the new tap.
        assertEquals(250 * 400f / pins.width - 24, currentStock().getPins().getPositions().get(1).getCoord().x, 1);

        pinsOn(plan).get(0).performClick();
        // The yes button deletes the pin and ends placing, so the tap after it adds nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_stock_pin_yes).performClick();
        assertEquals(1, pinsOn(plan).size());
        tap(plan, 150, 150);
        assertEquals("no pin is placed once the dialog closed placing", 1, pinsOn(plan).size());
        saveStock(inv);

        // There are three rows in all: the moved pin is stored as a new live row, and both first
        // rows are marked deleted.
        assertEquals(1, count("SELECT id FROM positions WHERE deleted_at = 0"));
        assertEquals(2, count("SELECT id FROM positions WHERE deleted_at != 0"));
        // The live row holds the x of the tap at (250, 200).
        assertEquals(Math.round(250 * 400f / pins.width - 24), Math.round(Float.parseFloat(one("SELECT x FROM positions WHERE deleted_at = 0"))));

        // Loaded again from the database, before and after the upload and the download that follows.
        InventoryActivity again = reloadPins(inv);
        assertEquals("after a reload", 1, currentStock().getPins().getPositions().size());
        // Refreshing from the reopened activity uploads the changes.
        shadowOf(again).clickMenuItem(R.id.action_refresh);
        waitUntil("the upload", () -> !MainActivity.getManager().getSyncManager().syncing);
        // The stand-in holds each position under its uid: the removed ones marked deleted, the moved one live.
        JSONObject sent = serverSection("positions");
        // Each removed row's uid must be marked deleted on the server.
        for (String uid : rows("SELECT uid FROM positions WHERE deleted_at != 0"))
            assertNotEquals(0, sent.getJSONObject(uid).getLong("deleted"));
        assertEquals(0, sent.getJSONObject(one("SELECT uid FROM positions WHERE deleted_at = 0")).getLong("deleted"));
        // Reloading after the sync reads what the download left.
        reloadPins(again);
        assertEquals("after a download", 1, currentStock().getPins().getPositions().size());
    }

    @Test
    public void tappingAPinOnTheInventoryPlanShowsItsStock() throws Exception {
        InventoryActivity inv = openPlan();
        newStock(inv, "Chair", "Seat", "Broken");
        // The comment is typed before leaving the form, so it is saved with the stock and later
        // shown in the panel.
        this.<EditText>view(inv, R.id.stock_comment).setText("wobbly");
        view(inv, R.id.button_stock_manage_photos).performClick();
        waitUntil("the pictures", () -> shown(inv) instanceof PictureFragment);
        takePicture(inv, R.id.button_picture_add);
        view(inv, R.id.button_picture_valid).performClick();
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        openPins(inv);
        view(inv, R.id.button_position).performClick();
        tap(view(inv, R.id.plan), 200, 150);
        // Back returns from the pin screen to the stock form; the save after it stores the stock
        // with its pin, picture and comment.
        view(inv, R.id.button_back).performClick();
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        String ref = currentStock().getId();
        view(inv, R.id.button_stock_save).performClick();
        // The wait lasts until the map holds exactly one pin, since the plan fragment can be shown
        // before its pins are drawn.
        waitUntil("the plan's pin", () -> shown(inv) instanceof InventoryStockFragment
                && inv.findViewById(R.id.map) != null && pinsOn(view(inv, R.id.map)).size() == 1);

        // Tapping the pin swaps the room list for the stock panel.
        pinsOn(view(inv, R.id.map)).get(0).performClick();
        assertEquals(View.VISIBLE, view(inv, R.id.stock_info_layout).getVisibility());
        assertEquals(View.GONE, view(inv, R.id.room_list_layout).getVisibility());
        assertEquals(ref, this.<TextView>view(inv, R.id.stock_info_reference).getText().toString());
        assertEquals("Chair", this.<TextView>view(inv, R.id.stock_info_furniture).getText().toString());
        assertEquals("Seat", this.<TextView>view(inv, R.id.stock_info_item).getText().toString());
        assertEquals("wobbly", this.<TextView>view(inv, R.id.stock_info_comment).getText().toString());
        // The panel's photo is the stock's first picture.
        assertTrue("the first picture", this.<android.widget.ImageView>view(inv, R.id.stock_info_photo).getDrawable() != null);

        // Manage leads from the panel to that stock's form, whose header names its reference.
        view(inv, R.id.stock_info_manage).performClick();
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        assertTrue(this.<TextView>view(inv, R.id.stock_layout_header).getText().toString().contains(ref));
    }

    private void saveStock(InventoryActivity inv) throws Exception {
        // Back comes first because the save button is on the stock form, not on the pin screen.
        view(inv, R.id.button_back).performClick();
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        view(inv, R.id.button_stock_save).performClick();
        waitUntil("the plan", () -> shown(inv) instanceof InventoryStockFragment);
    }

    /** From the plan: the stock list's first stock, then its pins. */
    private PinFragment reopenPins(InventoryActivity inv) throws Exception {
        // This opens a dialog that lists the stocks; the tests using this helper create one stock,
        // so its first row is that stock.
        view(inv, R.id.button_inventory_manage_stock).performClick();
        idle();
        ListView stocks = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_stock_list_view);
        stocks.performItemClick(null, 0, 0);
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        idle();
        return openPins(inv);
    }

    /** Leaves the inventory, opens it anew from the calendar and the stock's pins from Main hall's list. */
    private InventoryActivity reloadPins(InventoryActivity inv) throws Exception {
        // Finishing drops the current inventory so that the next one is built from the database.
        inv.finish();
        openSpringConference(main).findViewById(R.id.button_event_detail_inventory).performClick();
        InventoryActivity again = nextInventoryActivity(main);
        // Reopening starts syncs, and they are waited out so the pins read afterwards come from a
        // settled base.
        waitUntil("the plan and its syncs", () -> shown(again) instanceof InventoryStockFragment && !MainActivity.getManager().getSyncManager().syncing);
        // On the plan the room list has a different id than on room selection; the stock is in
        // Main hall.
        tapRoom(view(again, R.id.inventory_room_list), "Main hall");
        reopenPins(again);
        return again;
    }

    private PinFragment openPins(InventoryActivity inv) throws Exception {
        view(inv, R.id.button_stock_map).performClick();
        // A width above zero means the plan has been measured, and the coordinate asserts divide
        // by that width.
        waitUntil("the pins", () -> shown(inv) instanceof PinFragment && ((PinFragment) shown(inv)).width > 0);
        return (PinFragment) shown(inv);
    }
}
