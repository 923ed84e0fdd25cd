/*
 * Exercises the full-screen stock editor that a tap on the inventory's plan opens. Stocks are
 * first saved from the inventory screen, and then the started StockActivity is built from the
 * recorded intent and driven through its fragments. Its stock_container swaps between the pin
 * viewer, the stock form, the pin editor and the picture grid and viewer. Each step waits with
 * waitUntil for the expected fragment before it touches that fragment's views. Results are checked
 * in the activity's views and in the warnings, positions, images and hesitations tables, keyed by
 * the stock reference.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.torvevan.eBSR.fragments.PinFragment;
import org.torvevan.eBSR.fragments.StockFragment;
import org.torvevan.eBSR.fragments.full.FullPictureFragment;
import org.torvevan.eBSR.fragments.full.FullPictureViewerFragment;
import org.torvevan.eBSR.fragments.full.FullPinFragment;
import org.torvevan.eBSR.fragments.full.FullPinViewerFragment;
import org.torvevan.eBSR.fragments.full.FullStockFragment;

/** The full-screen plan and stock editor, StockActivity, opened by a tap on the inventory's plan. */
public class FullPlanTest extends PlanPaths {

    @Test
    public void theFullPlanShowsTheRoomsStocksAndEditsThePickedOne() throws Exception {
        InventoryActivity inv = openPlan();
        // Only the first stock gets a pin, so the full plan must show one pin while its stock list
        // holds both stocks.
        String pinned = savedStock(inv, "Seat", "Broken", true);
        String other = savedStock(inv, "Leg", "Scratched", false);
        StockActivity full = openFullPlan(inv);
        assertEquals(2, this.<ListView>view(full, R.id.stock_list).getAdapter().getCount());
        assertEquals(1, pinsOn(view(full, R.id.plan_full)).size());

        // Manage with no stock picked yet only asks for a pick through a toast. A stock can then
        // be picked either by tapping its pin or by its row in the list, and the last pick wins.
        view(full, R.id.button_manage).performClick();
        assertEquals(full.getString(R.string.stock_pick), ShadowToast.getTextOfLatestToast());
        pinsOn(view(full, R.id.plan_full)).get(0).performClick();
        assertEquals(pinned, currentStock().getId());
        pick(view(full, R.id.stock_list), other);
        assertEquals(other, currentStock().getId());

        // Manage now opens the form for the last picked stock, and that stock's reference appears
        // in the form's header.
        view(full, R.id.button_manage).performClick();
        waitUntil("the stock form", () -> shownIn(full) instanceof FullStockFragment);
        assertTrue(this.<TextView>view(full, R.id.stock_layout_header).getText().toString().contains(other));
        this.<EditText>view(full, R.id.stock_comment).setText("loose");
        view(full, R.id.button_stock_save).performClick();
        waitUntil("the full plan", () -> shownIn(full) instanceof FullPinViewerFragment);
        // Saving returns to the pin viewer and writes the comment to the stock's warning row,
        // found through its hesitation by reference.
        assertEquals("loose", one("SELECT w.comment FROM warnings w JOIN hesitations h ON h.id = w.hesitation_id WHERE h.reference = ?", other));
        // With no library default for a chair leg's scratch, the saved price stays.
        assertEquals("12.5", one("SELECT w.price FROM warnings w JOIN hesitations h ON h.id = w.hesitation_id WHERE h.reference = ?", other));

        // Back in the viewer finishes the activity, leaving the inventory screen underneath.
        view(full, R.id.button_back).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void theFullStockEditorPlacesPinsAndTakesPictures() throws Exception {
        InventoryActivity inv = openPlan();
        String ref = savedStock(inv, "Seat", "Broken", false);
        StockActivity full = openFullPlan(inv);
        // Picks the stock in the list before opening its form, since manage needs a picked stock.
        pick(view(full, R.id.stock_list), ref);
        view(full, R.id.button_manage).performClick();
        waitUntil("the stock form", () -> shownIn(full) instanceof FullStockFragment);

        view(full, R.id.button_stock_map).performClick();
        // The pin editor is tapped only once its width is positive, so that the plan has a size
        // when the tap at (200, 150) arrives. Position mode must be switched on before the tap for
        // it to place a pin.
        waitUntil("the pins", () -> shownIn(full) instanceof FullPinFragment && ((FullPinFragment) shownIn(full)).width > 0);
        view(full, R.id.button_position).performClick();
        tap(view(full, R.id.plan), 200, 150);
        assertEquals(1, pinsOn(view(full, R.id.plan)).size());
        view(full, R.id.button_back).performClick();
        waitUntil("the stock form", () -> shownIn(full) instanceof FullStockFragment);

        // The picture grid starts empty, and takePicture adds one image linked to the stock
        // through hesitation_images.
        view(full, R.id.button_stock_manage_photos).performClick();
        waitUntil("the pictures", () -> shownIn(full) instanceof FullPictureFragment);
        takePicture(full, R.id.button_picture_add);
        assertEquals(1, this.<GridView>view(full, R.id.gridView).getAdapter().getCount());
        // Keeps the picture's stored path so its image row can still be found after the picture
        // leaves the grid.
        String path = one("SELECT i.path FROM images i JOIN hesitation_images hi ON i.id = hi.image_id"
                + " JOIN hesitations h ON h.id = hi.hesitation_id WHERE h.reference = ?", ref);
        String touched = "SELECT updated_at FROM hesitations WHERE reference = ?";
        // Reads the stock's updated_at before each picture action, since validating a picture and
        // deleting one must each raise that value.
        long before = number(touched, ref);
        openPicture(full);
        view(full, R.id.pic_valid_button).performClick();
        waitUntil("the pictures", () -> shownIn(full) instanceof FullPictureFragment);
        assertTrue("the stock is touched", number(touched, ref) > before);

        before = number(touched, ref);
        openPicture(full);
        view(full, R.id.pic_delete_button).performClick();
        // Deleting asks for confirmation. After yes the grid is empty, but the image row stays
        // with a deleted_at other than "0", so it is marked rather than removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_finish_yes).performClick();
        waitUntil("the pictures", () -> shownIn(full) instanceof FullPictureFragment);
        assertEquals(0, this.<GridView>view(full, R.id.gridView).getAdapter().getCount());
        assertNotEquals("0", one("SELECT deleted_at FROM images WHERE path = ?", path));
        assertTrue("the stock is touched", number(touched, ref) > before);

        view(full, R.id.button_picture_valid).performClick();
        waitUntil("the stock form", () -> shownIn(full) instanceof FullStockFragment);
        view(full, R.id.button_stock_save).performClick();
        waitUntil("the full plan", () -> shownIn(full) instanceof FullPinViewerFragment);
        // Leaving the pictures and saving the form must leave exactly one position row for the
        // stock, the pin placed above.
        assertEquals("1", one("SELECT count(*) FROM positions p JOIN hesitations h ON h.id = p.hesitation_id WHERE h.reference = ?", ref));
    }

    /** From the plan: a new Chair stock priced 12.5, with a pin or not, saved; returns its reference. */
    private String savedStock(InventoryActivity inv, String place, String aspect, boolean pin) throws Exception {
        // Creates the stock as a chair with the given place and aspect. Its reference is read
        // while it is the current stock, before the save moves back to the plan.
        newStock(inv, "Chair", place, aspect);
        String ref = currentStock().getId();
        if (pin) {
            view(inv, R.id.button_stock_map).performClick();
            // As in the full editor, the pin editor must have a positive width before the tap can
            // place a pin.
            waitUntil("the pins", () -> shown(inv) instanceof PinFragment && ((PinFragment) shown(inv)).width > 0);
            view(inv, R.id.button_position).performClick();
            tap(view(inv, R.id.plan), 200, 150);
            view(inv, R.id.button_back).performClick();
            waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        }
        this.<EditText>view(inv, R.id.price_entry).setText("12.5");
        view(inv, R.id.button_stock_save).performClick();
        // Saving returns to the plan fragment. The wait also requires the map view, so a later tap
        // on the plan finds it built.
        waitUntil("the plan", () -> shown(inv) instanceof InventoryStockFragment && inv.findViewById(R.id.map) != null);
        return ref;
    }

    private void openPicture(StockActivity full) throws Exception {
        // Taps the first picture in the grid, which opens the picture viewer fragment.
        this.<GridView>view(full, R.id.gridView).performItemClick(null, 0, 0);
        waitUntil("the picture viewer", () -> shownIn(full) instanceof FullPictureViewerFragment);
    }

    /** A tap on the inventory's plan, away from the pins, opens the full-screen plan. */
    private StockActivity openFullPlan(InventoryActivity inv) throws Exception {
        // The tap at (5, 5) lands in the plan's corner, away from pins placed at (200, 150), so it
        // opens the full plan instead of a pin. Robolectric only records the started intent, so
        // the activity is built from that intent and set up before the wait for its pin viewer.
        tap(view(inv, R.id.map), 5, 5);
        Intent started = shadowOf(inv).getNextStartedActivity();
        assertEquals(StockActivity.class.getName(), started.getComponent().getClassName());
        StockActivity full = Robolectric.buildActivity(StockActivity.class, started).setup().get();
        waitUntil("the full plan", () -> shownIn(full) instanceof FullPinViewerFragment);
        return full;
    }

    private static Fragment shownIn(StockActivity activity) {
        // Returns whichever fragment currently fills the stock container, which the waits above
        // compare against the expected fragment class.
        return activity.getFragmentManager().findFragmentById(R.id.stock_container);
    }
}
