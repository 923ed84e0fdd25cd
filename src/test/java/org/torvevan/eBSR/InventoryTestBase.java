package org.torvevan.eBSR;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.fragments.InventoryRoomFragment;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.torvevan.eBSR.fragments.StockFragment;

/** Shared steps of the inventory tests: getting into the seeded event's entry inventory as a user does. */
public abstract class InventoryTestBase extends EventSteps {

    protected MainActivity main;

    /** Logs in, opens the seeded event's details from its day of June 2025 and starts its entry inventory. */
    protected InventoryActivity openEntryInventory(String user, String password) throws Exception {
        main = loginToCalendar(user, password);
        openSpringConference(main).findViewById(R.id.button_event_detail_inventory).performClick();
        return nextInventoryActivity(main);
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

    /** The entry inventory, opened by the given user, on its room selection. */
    protected InventoryActivity openRoomSelection(String user, String password) throws Exception {
        InventoryActivity inv = openEntryInventory(user, password);
        waitUntil("the room selection", () -> shown(inv) instanceof InventoryRoomFragment && roomLists(inv) != null);
        idle();
        return inv;
    }

    /** Validates the rooms chosen: on view 1, the plan. */
    protected InventoryActivity validateRooms(InventoryActivity inv) throws Exception {
        view(inv, R.id.button_inventory_room_valid).performClick();
        waitUntil("the plan", () -> shown(inv) instanceof InventoryStockFragment);
        return inv;
    }

    /** Entry inventory with the given rooms chosen and validated: on view 1, the plan. */
    protected InventoryActivity inventoryWithRooms(String... rooms) throws Exception {
        InventoryActivity inv = openRoomSelection(USER, PASSWORD);
        for (String room : rooms) tapRoom(view(inv, R.id.exp_inventory_room_list), room);
        return validateRooms(inv);
    }

    protected Object roomLists(InventoryActivity inv) {
        ExpandableListView list = inv.findViewById(R.id.exp_inventory_room_list);
        return list == null ? null : list.getExpandableListAdapter();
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

    /** From the plan: the new-stock form. */
    protected void openStockForm(InventoryActivity inv) throws Exception {
        view(inv, R.id.button_inventory_add_stock).performClick();
        waitUntil("the stock form", () -> shown(inv) instanceof StockFragment);
        idle();
    }

    /** From the plan: a new stock form, with its furniture, place and aspect picked. */
    protected void newStock(InventoryActivity inv, String furniture, String place, String aspect) throws Exception {
        openStockForm(inv);
        chooseStock(inv, furniture, place, aspect);
    }

    /** On the stock form: picks the furniture, its place and the aspect. */
    protected void chooseStock(InventoryActivity inv, String furniture, String place, String aspect) {
        pick(view(inv, R.id.furniture_choice_list), furniture);
        pick(view(inv, R.id.problem_choice_list), place);
        pick(view(inv, R.id.aspect_choice_list), aspect);
    }

    protected String string(int id) {
        return main.getString(id);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
