/*
 * Tests the inventory's room selection. Rooms seeded on the server appear in an available list and
 * a selected list, grouped by floor or by type, and taps move rooms between the lists according to
 * their status. Validating sends one assessment per room to the server, which the tests read back
 * with serverRows and serverSection. serverRoom adds rooms to the server's data before
 * openRoomSelection logs in, so they appear in the lists.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.torvevan.eBSR.fragments.InventoryRoomFragment;

/** Choose the inventory's rooms, add a forgotten room during the inventory. */
public class InventoryRoomsTest extends InventoryTestBase {

    @Test
    public void roomsChosenByTypeThenFloorAreValidatedAndSent() throws Exception {
        // A room picked in the type view stays selected when the lists switch to the floor view,
        // and it leaves the available list.
        InventoryActivity inv = openRoomSelection(USER, PASSWORD);
        view(inv, R.id.display_type).performClick();
        tapRoom(view(inv, R.id.exp_inventory_room_list), "Main hall");
        view(inv, R.id.display_floor).performClick();
        assertEquals(Arrays.asList("Main hall"), rooms(view(inv, R.id.exp_selected_room_list)));
        assertEquals(Arrays.asList("Room A"), rooms(view(inv, R.id.exp_inventory_room_list)));

        // Validation sends a single assessment for the picked room, uid 62. It has added_on 0, as
        // chosen at the start, and carries the current input inventory's uid.
        validateRooms(inv);
        List<JSONObject> assessments = serverRows("assessments");
        assertEquals(1, assessments.size());
        assertEquals(62, assessments.get(0).getInt("room"));
        assertEquals(0, assessments.get(0).getInt("added_on"));
        assertEquals(MainActivity.getManager().getCurrent().getInputInv().getUid(), assessments.get(0).getLong("inventory"));
    }

    @Test
    public void occupiedRoomsNeedAConfirmationAndOpenRoomsAreRefused() throws Exception {
        // Room B is occupied and Room C is open. Both use type 51, and Room C sits on floor 1.
        serverRoom(63, "Room B", "occupied", 0, 51);
        serverRoom(64, "Room C", "open", 1, 51);
        InventoryActivity inv = openRoomSelection(USER, PASSWORD);
        ExpandableListView available = view(inv, R.id.exp_inventory_room_list);
        ExpandableListView selected = view(inv, R.id.exp_selected_room_list);

        // Validating with nothing selected is refused with room_selection_warn.
        view(inv, R.id.button_inventory_room_valid).performClick();
        assertEquals(string(R.string.room_selection_warn), toast());

        // An open room cannot be booked. An occupied room moves to the selection only after a
        // positive confirmation, and a tap in the selected list moves it back out.
        tapRoom(available, "Room C");
        assertEquals(string(R.string.room_unbookable), toast());
        tapRoom(available, "Room B");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.room_selection_warn_2), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Room B"), rooms(selected));
        tapRoom(selected, "Room B");
        assertEquals(Arrays.asList(), rooms(selected));

        // Select all asks about the occupied rooms; skipping them takes the free ones only.
        ((ToggleButton) view(inv, R.id.togglebutton_select_all)).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.room_selection_warn_rooms_occupied), shadowOf(ask).getMessage().toString());
        // The negative answer skips occupied rooms, so only the free rooms are selected. Room B
        // stays available next to the open Room C.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Room A", "Main hall"), rooms(selected));
        assertEquals(Arrays.asList("Room B", "Room C"), rooms(available));

        // Back with no room in the inventory yet closes it.
        view(inv, R.id.button_inventory_room_back).performClick();
        assertTrue(inv.isFinishing());
        // Leaving this way must send no assessment at all.
        assertEquals(0, serverSection("assessments").length());
    }

    @Test
    public void aRoomWithoutTypeIsChosenInTheTypeView() throws Exception {
        // Room D has type 0 and must still be listed and selectable in the type view.
        serverRoom(65, "Room D", "free", 0, 0);
        InventoryActivity inv = openRoomSelection(USER, PASSWORD);
        view(inv, R.id.display_type).performClick();
        tapRoom(view(inv, R.id.exp_inventory_room_list), "Room D");
        assertEquals(Arrays.asList("Room D"), rooms(view(inv, R.id.exp_selected_room_list)));
    }

    @Test
    public void aForgottenRoomIsAddedDuringTheInventory() throws Exception {
        InventoryActivity inv = inventoryWithRooms("Room A");
        view(inv, R.id.button_inventory_add_room).performClick();
        // The room selection opens inside the running inventory once its lists exist. Rooms
        // already in the inventory start in the selected list.
        waitUntil("the room selection", () -> shown(inv) instanceof InventoryRoomFragment && roomLists(inv) != null);
        idle();
        ExpandableListView selected = view(inv, R.id.exp_selected_room_list);
        assertEquals(Arrays.asList("Room A"), rooms(selected));
        tapRoom(selected, "Room A");
        // Tapping a room already in the inventory shows the room_deletion toast.
        assertEquals(string(R.string.room_deletion), toast());

        tapRoom(view(inv, R.id.exp_inventory_room_list), "Main hall");
        validateRooms(inv);
        // Waits for both the first assessment and the new one. Main hall, uid 62, added during the
        // inventory carries added_on 1; the room chosen at the start carries 0.
        waitUntil("both assessments sent", () -> serverSection("assessments").length() == 2);
        for (JSONObject a : serverRows("assessments"))
            assertEquals("added_on of room " + a.getInt("room"), a.getInt("room") == 62 ? 1 : 0, a.getInt("added_on"));
        // After the room is added and sent, the postSync flag must be cleared.
        assertFalse(InventoryActivity.postSync);
    }

    /**
     * Provides the alert dialog's shadow, used here to read the message the dialog was shown with.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }

    /** Adds a room to the stand-in's data, as the server's back office would, before the app logs in. */
    private void serverRoom(int uid, String name, String status, int floor, int type) throws Exception {
        // The same name is set for each of the three locales, so the lists show it whichever one
        // the app reads. The fixed size, medium, furniture, order and update time give the room a
        // complete record.
        JSONObject names = new JSONObject().put("fr", name).put("en", name).put("ja", name);
        JSONObject room = new JSONObject().put("locales_name", names).put("status", status).put("floor", floor)
                .put("height", 300).put("width", 400).put("order", uid).put("medium_id", "71").put("type_of", type)
                .put("furnitures", new org.json.JSONArray("[[\"32\"]]")).put("updated", 1735689700000L);
        serverReceives(new JSONObject().put("rooms", new JSONObject().put(String.valueOf(uid), room)).toString());
    }
}
