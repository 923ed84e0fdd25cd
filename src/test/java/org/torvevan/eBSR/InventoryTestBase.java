package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.dialogs.EventDetailDialog;
import org.torvevan.eBSR.dialogs.EventDialog;
import org.torvevan.eBSR.fragments.InventoryRoomFragment;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.torvevan.eBSR.sql.SQLManager;

/** Shared steps of the inventory tests: getting into the seeded event's entry inventory as a user does. */
public abstract class InventoryTestBase extends AppTest {

    protected MainActivity main;

    /** Logs in, goes to June 2025, taps the seeded event's first day, opens its details and starts its entry inventory. */
    protected InventoryActivity openEntryInventory(String user, String password) throws Exception {
        main = login(user, password);
        waitUntil("the calendar", () -> main.findViewById(R.id.calendar) != null);
        Dialog details = openEventDetails();
        details.findViewById(R.id.button_event_detail_inventory).performClick();
        return nextInventoryActivity(main);
    }

    /** From the calendar: June 2025, the seeded event's first day, its details. */
    protected Dialog openEventDetails() throws Exception {
        waitUntil("the calendar", () -> main.findViewById(R.id.calendar) != null);
        GridView grid = view(main, R.id.calendar);
        // The last cell is a day of the month shown ("d/colour/m/yyyy").
        String[] shown = String.valueOf(grid.getAdapter().getItem(grid.getAdapter().getCount() - 1)).split("/");
        int months = (Integer.parseInt(shown[3]) - 2025) * 12 + Integer.parseInt(shown[2]) - 6;
        for (int i = 0; i < months; i++) view(main, R.id.prevMonth).performClick();
        for (int i = 0; i > months; i--) view(main, R.id.nextMonth).performClick();
        grid = view(main, R.id.calendar);
        // 1 June 2025 is a Sunday, the grid's first column: the 2nd is cell 1.
        assertEquals("2/WHITE/6/2025", grid.getAdapter().getItem(1));
        shadowOf(grid).performItemClick(1);
        idle();
        EventDialog days = (EventDialog) ShadowDialog.getLatestDialog();
        ListView events = days.findViewById(R.id.dialog_event_list_view);
        shadowOf(events).populateItems();
        events.getChildAt(0).findViewById(R.id.row_event_data_button).performClick();
        waitUntil("the event's details", () -> ShadowDialog.getLatestDialog() instanceof EventDetailDialog);
        return ShadowDialog.getLatestDialog();
    }

    protected InventoryActivity nextInventoryActivity(MainActivity from) throws Exception {
        // Started activities are recorded app-wide: the signature screens started earlier are passed over.
        waitUntil("the inventory screen", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            while (next != null && !next.getComponent().getClassName().equals(InventoryActivity.class.getName())) {
                shadowOf(from).getNextStartedActivity();
                next = shadowOf(from).peekNextStartedActivity();
            }
            return next != null;
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        InventoryActivity inv = Robolectric.buildActivity(InventoryActivity.class, intent).setup().get();
        waitUntil("the first inventory view", () -> shown(inv) != null);
        return inv;
    }

    /** Entry inventory with the given rooms chosen and validated: on view 1, the plan. */
    protected InventoryActivity inventoryWithRooms(String... rooms) throws Exception {
        InventoryActivity inv = openEntryInventory(USER, PASSWORD);
        waitUntil("the room selection", () -> shown(inv) instanceof InventoryRoomFragment && roomLists(inv) != null);
        for (String room : rooms) tapRoom(view(inv, R.id.exp_inventory_room_list), room);
        view(inv, R.id.button_inventory_room_valid).performClick();
        waitUntil("the plan", () -> shown(inv) instanceof InventoryStockFragment);
        return inv;
    }

    private Object roomLists(InventoryActivity inv) {
        ExpandableListView list = inv.findViewById(R.id.exp_inventory_room_list);
        return list == null ? null : list.getExpandableListAdapter();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names of the rooms shown in an expandable room list. */
    protected static List<String> rooms(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++) names.add(((Room) a.getChild(g, c)).getName());
        return names;
    }

    /** Opens the room's group if needed and taps the room's row. */
    protected static void tapRoom(ExpandableListView list, String name) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (((Room) a.getChild(g, c)).getName().equals(name)) {
                    if (!list.isGroupExpanded(g))
                        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), a.getGroupId(g));
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), a.getChildId(g, c));
                    idle();
                    return;
                }
        fail("no room " + name + " in " + rooms(list));
    }

    protected String string(int id) {
        return main.getString(id);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** One section of what the stand-in stored (state.json), uid to row. */
    protected JSONObject stored(String section) throws Exception {
        JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(serverData, "state.json").toPath()), StandardCharsets.UTF_8));
        JSONObject rows = state.getJSONObject("sections").optJSONObject(section);
        return rows == null ? new JSONObject() : rows;
    }

    protected static List<JSONObject> rows(JSONObject section) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (Iterator<String> it = section.keys(); it.hasNext(); ) out.add(section.getJSONObject(it.next()));
        return out;
    }

    /** Taps the row of a plain list whose text is the given one. */
    protected static void pick(ListView list, String text) {
        android.widget.ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (String.valueOf(a.getItem(i)).equals(text)) {
                list.performItemClick(null, i, a.getItemId(i));
                idle();
                return;
            }
        fail("no row " + text + " in the list");
    }

    /** Rows of a query on the app's database, each as column=value text. */
    protected static List<String> query(String sql) {
        String path = SQLManager.getInstance(null).getReadableDatabase().getPath();
        List<String> out = new ArrayList<>();
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }
}
