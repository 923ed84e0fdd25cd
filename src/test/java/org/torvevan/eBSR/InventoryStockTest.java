/*
 * Tests the inventory's stock work inside a room: browsing the rooms and their plans, creating and
 * editing stocks through the stock form, a room's stock list, preset comments, and the refusal of
 * a stock that lacks its aspect. Each test starts an inventory on seeded rooms and drives the
 * form's choice lists and dialogs. It waits for the fragment or dialog each step leads to, then
 * reads the local tables through query. Query rows come back as "column=value" text joined by
 * spaces.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.torvevan.eBSR.containers.RoomGroup;
import org.torvevan.eBSR.dialogs.StockDialog;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.torvevan.eBSR.dialogs.ChoiceDialog;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.torvevan.eBSR.fragments.StockFragment;

/** Browse the rooms, list a room's stocks, add / edit a stock, preset comments, furniture. */
public class InventoryStockTest extends InventoryTestBase {

    @Test
    public void aStockIsAddedWithItsDefaultsRecipientCommentPriceAndCustomValue() throws Exception {
        // A primary extra field is pushed to the server before the inventory opens, so the form
        // shows a second custom value field.
        serverReceives("{\"extra_fields\":{\"43\":{\"locales_name\":{\"fr\":\"Size\",\"en\":\"Size\",\"ja\":\"Size\"},\"is_primary\":true,\"updated\":1735689600000}}}");
        InventoryActivity inv = inventoryWithRooms("Room A");
        newStock(inv, "Table", "Top", "Scratched");
        // The default library gives Venue and 25 for a scratched table top.
        assertEquals("Venue", this.<TextView>view(inv, R.id.recipient_choice).getText().toString());
        assertEquals("25.0", this.<EditText>view(inv, R.id.price_entry).getText().toString());

        // Choosing Client in the recipient choice dialog keeps the price block visible, and the
        // typed 30.5 then replaces the library's 25.
        view(inv, R.id.recipient_choice).performClick();
        idle();
        ChoiceDialog recipients = (ChoiceDialog) ShadowDialog.getLatestDialog();
        pick(recipients.findViewById(R.id.selection_list), "Client");
        assertEquals(View.VISIBLE, view(inv, R.id.price).getVisibility());
        this.<EditText>view(inv, R.id.price_entry).setText("30.5");
        this.<EditText>view(inv, R.id.stock_comment).setText("Deep scratch");
        // Custom value 1 is labelled Quantity and takes 2, and custom value 2 takes Large.
        assertEquals("Quantity : ", this.<TextView>view(inv, R.id.extra_field_label_1).getText().toString());
        this.<EditText>view(inv, R.id.custom_value_field_1).setText("2");
        this.<EditText>view(inv, R.id.custom_value_field_2).setText("Large");
        view(inv, R.id.button_stock_save).performClick();
        waitUntil("the plan", () -> shown(inv) instanceof InventoryStockFragment);

        // Expects exactly one stock. Its joined recipient, price and comment are the ones typed,
        // and its coverage is 0.
        List<String> stocks = query("SELECT r.name, w.price, w.comment, w.coverage FROM hesitations h JOIN warnings w ON w.hesitation_id = h.id"
                + " JOIN recipients r ON h.recipient_id = r.id");
        assertEquals(Arrays.asList("name=Client price=30.5 comment=Deep scratch coverage=0"), stocks);
        // The first stock's reference is four digits, a dash, and 001.
        assertTrue(query("SELECT reference FROM hesitations").get(0).matches("reference=\\d{4}-001"));
        assertEquals(Arrays.asList("type=2", "type=2"), query("SELECT type FROM custom_values WHERE extra_field_id = 41"));
        // Each custom value has a uid of its own, as the upload keys them by uid.
        assertEquals(4, count("SELECT DISTINCT uid FROM custom_values"));
    }

    @Test
    public void theRoomsAreBrowsedWithTheirPlanByFloorOrType() throws Exception {
        InventoryActivity inv = inventoryWithRooms("Room A", "Main hall");
        // idle lets the room list fill before its rows are read.
        idle();
        ExpandableListView rooms = view(inv, R.id.inventory_room_list);
        assertEquals(Arrays.asList("Room A", "Main hall"), rooms(rooms));
        tapRoom(rooms, "Main hall");
        // The header ends with the tapped room's name on its own line. The map's first layer holds
        // an ImageView whose bitmap is the room's plan.
        assertTrue(this.<TextView>view(inv, R.id.stock_layout_header).getText().toString().endsWith("\nMain hall"));
        FrameLayout map = view(inv, R.id.map);
        ImageView plan = (ImageView) ((FrameLayout) map.getChildAt(0)).getChildAt(0);
        assertNotNull("the room's plan", ((BitmapDrawable) plan.getDrawable()).getBitmap());
        tapRoom(rooms, "Room A");
        assertTrue(this.<TextView>view(inv, R.id.stock_layout_header).getText().toString().endsWith("\nRoom A"));

        // In the type view the first group is the Meeting room type, and both rooms are still
        // listed. The floor view gives two groups.
        view(inv, R.id.display_type).performClick();
        ExpandableListAdapter byType = rooms.getExpandableListAdapter();
        assertEquals("Meeting room", ((RoomGroup) byType.getGroup(0)).getType().getType());
        assertEquals(Arrays.asList("Room A", "Main hall"), rooms(rooms));
        view(inv, R.id.display_floor).performClick();
        assertEquals(2, rooms.getExpandableListAdapter().getGroupCount());

        // The furniture button only shows not_allowed here.
        view(inv, R.id.button_inventory_manage_furniture).performClick();
        assertEquals(string(R.string.not_allowed), toast());
    }

    @Test
    public void stocksAreListedAddedFromTheListOfferedAsSimilarAndEdited() throws Exception {
        InventoryActivity inv = inventoryWithRooms("Room A");
        // A room's stock list starts with a counter of 0, and its add button opens an empty stock
        // form.
        StockDialog list = openStockList(inv);
        assertEquals("0", this.<TextView>view(list, R.id.dialog_stock_counter).getText().toString());
        list.findViewById(R.id.dialog_button_stock_add).performClick();
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        idle();
        chooseStock(inv, "Chair", "Seat", "Broken");
        this.<EditText>view(inv, R.id.stock_comment).setText("Torn");
        view(inv, R.id.button_stock_save).performClick();
        // Opened from the list, the form goes back to it.
        waitUntil("the stock list again", () -> ShadowDialog.getLatestDialog() instanceof StockDialog && ShadowDialog.getLatestDialog().isShowing());
        // The list comes back as a new dialog, so it is fetched again; its counter now shows the
        // saved stock.
        list = (StockDialog) ShadowDialog.getLatestDialog();
        assertEquals("1", this.<TextView>view(list, R.id.dialog_stock_counter).getText().toString());
        list.findViewById(R.id.dialog_button_stock_add).performClick();
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        idle();

        // The same chair seat: the form offers the stock already made, and the user takes it.
        pick(view(inv, R.id.furniture_choice_list), "Chair");
        pick(view(inv, R.id.problem_choice_list), "Seat");
        // Picking the same furniture and problem as a saved stock opens a dialog listing that one
        // similar stock. Tapping the row closes the dialog and loads the stock's comment into the
        // form, which the wait checks.
        Dialog similar = ShadowDialog.getLatestDialog();
        ListView similarRows = similar.findViewById(R.id.similar_list);
        assertEquals(1, similarRows.getAdapter().getCount());
        similarRows.performItemClick(null, 0, 0);
        waitUntil("the similar stock loaded", () -> !similar.isShowing() && shown(inv) instanceof StockFragment
                && "Torn".equals(((EditText) inv.findViewById(R.id.stock_comment)).getText().toString()));
        pick(view(inv, R.id.aspect_choice_list), "Stained");
        this.<EditText>view(inv, R.id.stock_comment).setText("Torn and stained");
        // A price that is no number keeps the stock's price.
        List<String> price = query("SELECT price FROM warnings");
        this.<EditText>view(inv, R.id.price_entry).setText(".");
        view(inv, R.id.button_stock_save).performClick();
        waitUntil("the plan", () -> shown(inv) instanceof InventoryStockFragment);
        assertEquals(price, query("SELECT price FROM warnings"));

        // The same warning row now holds the new comment and the Stained aspect. aspectName finds
        // the stored aspect name from part of it.
        assertEquals(Arrays.asList("comment=Torn and stained name=" + aspectName("Stained")),
                query("SELECT w.comment, a.name FROM warnings w JOIN aspects a ON w.aspect_id = a.id"));

        // Opened again from the list: the edited stock.
        list = openStockList(inv);
        // The first row of the list reopens the form on the edited stock, with its comment and
        // furniture label.
        ListView rows = list.findViewById(R.id.dialog_stock_list_view);
        rows.performItemClick(null, 0, 0);
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        idle();
        assertEquals("Torn and stained", this.<EditText>view(inv, R.id.stock_comment).getText().toString());
        assertEquals("Chair", this.<TextView>view(inv, R.id.stock_furniture_label).getText().toString());
    }

    @Test
    public void presetCommentsAreAddedUsedAndDeleted() throws Exception {
        InventoryActivity inv = inventoryWithRooms("Room A");
        openStockForm(inv);
        view(inv, R.id.stock_button_comment).performClick();
        idle();
        Dialog comments = ShadowDialog.getLatestDialog();
        // Two preset comments are added through the input dialog, and then the second is deleted
        // with its row's delete button.
        addComment(comments, "Loose leg");
        addComment(comments, "Wobbly");
        ListView list = comments.findViewById(R.id.comment_dialog_list);
        assertEquals(2, list.getAdapter().getCount());

        row(list, "Wobbly").findViewById(R.id.comment_row_delete).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // Tapping a preset appends it and a trailing space to the text already typed, so "Chair"
        // becomes "Chair Loose leg ". The tap also closes the dialog and shows the preset in the
        // first top3 slot.
        this.<EditText>view(inv, R.id.stock_comment).setText("Chair");
        row(list, "Loose leg").findViewById(R.id.comment_row_text).performClick();
        idle();
        assertFalse(comments.isShowing());
        assertEquals("Chair Loose leg ", this.<EditText>view(inv, R.id.stock_comment).getText().toString());
        assertEquals("Loose leg", this.<TextView>view(inv, R.id.top3_comment1).getText().toString());

        // The used preset counts one usage, and the deleted one keeps its row with deleted_at
        // above 0.
        List<String> rows = query("SELECT text, nb_usage, deleted_at > 0 AS deleted FROM comments ORDER BY id");
        assertEquals(Arrays.asList("text=Loose leg nb_usage=1 deleted=0", "text=Wobbly nb_usage=0 deleted=1"), rows);
    }

    /**
     * Each step waits with idle, because the add button opens a new input dialog that is fetched
     * as the latest dialog.
     */
    private void addComment(Dialog comments, String text) {
        comments.findViewById(R.id.comment_dialog_add).performClick();
        idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.comment_input_text)).setText(text);
        input.findViewById(R.id.comment_input_valid).performClick();
        idle();
    }

    private static View row(ListView list, String text) {
        // populateItems makes the list build its row views. Only rows built this way are searched,
        // and a text found in none of them fails the test.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.comment_row_text);
            if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private StockDialog openStockList(InventoryActivity inv) {
        view(inv, R.id.button_inventory_manage_stock).performClick();
        idle();
        // The stock list is the dialog shown after the manage-stock button.
        return (StockDialog) ShadowDialog.getLatestDialog();
    }

    private static String aspectName(String name) {
        // Takes the first aspect whose stored name contains the given text and strips the "name="
        // prefix that query puts before each value.
        return query("SELECT name FROM aspects WHERE name LIKE '%" + name + "%'").get(0).substring("name=".length());
    }

    private <T extends View> T view(Dialog dialog, int id) {
        // findViewById on a dialog gives null for a view it lacks, and the assertion makes that
        // fail here instead of at a later call.
        T v = dialog.findViewById(id);
        assertNotNull(v);
        return v;
    }

    @Test
    public void aStockMissingItsAspectIsRefusedAndMjonesSeesNoPrice() throws Exception {
        // Logs in with the second test account. Its stock form hides the price block.
        InventoryActivity inv = openRoomSelection("mjones", "secret2");
        tapRoom(view(inv, R.id.exp_inventory_room_list), "Room A");
        validateRooms(inv);
        openStockForm(inv);
        assertEquals(View.GONE, view(inv, R.id.price).getVisibility());
        pick(view(inv, R.id.furniture_choice_list), "Table");
        pick(view(inv, R.id.problem_choice_list), "Top");
        // With furniture and problem but no aspect, the save is refused with stock_fill, the form
        // stays shown, and no hesitation is stored.
        view(inv, R.id.button_stock_save).performClick();
        idle();
        assertEquals(string(R.string.stock_fill), toast());
        assertTrue(shown(inv) instanceof StockFragment);
        assertEquals(Arrays.asList(), query("SELECT id FROM hesitations"));
    }
}
