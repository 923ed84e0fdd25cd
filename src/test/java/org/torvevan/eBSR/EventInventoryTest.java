/*
 * Covers how an event's inventory is started, resumed or refused from the calendar, depending on
 * the inventory rows the server already holds. Most tests hand rows to the server through
 * serverReceives before loginToCalendar, so those rows arrive with the login download. The tests
 * then press an inventory button in the event dialog and check the started InventoryActivity
 * intent, the local tables and what the server stored. entryInventory builds the JSON for the
 * synced event's entry inventory, and serverInventories reads the server's inventories back as
 * comparable strings.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvevan.eBSR.dialogs.EventDetailDialog;
import org.torvevan.eBSR.utils.FileManager;

public class EventInventoryTest extends EventSteps {

    /** Rows another tablet sent: the entry inventory of "Spring Conference" (uid 201), finished or not, held by a tablet. */
    private String entryInventory(boolean finished, int deviceId) {
        // Returns a JSON member without enclosing braces, so callers wrap it in an object and can
        // append other sections after it.
        return "\"inventories\":{\"201\":{\"event\":91,\"type\":\"input\",\"finished\":" + finished + ",\"device_id\":" + deviceId
                + ",\"updated\":" + System.currentTimeMillis() + "}}";
    }

    private Intent waitForInventoryActivity(MainActivity main) throws Exception {
        // Waits for startActivity, then consumes the intent so that a later check sees only newer
        // starts, and checks that it targets InventoryActivity.
        waitUntil("the inventory screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InventoryActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The inventories the stand-in stored for an event uid, as "type|device_id|finished". */
    private java.util.List<String> serverInventories(String eventUid) throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (JSONObject row : serverRows("inventories")) {
            // optString turns the event link into a string whatever its JSON type, so it can be
            // compared with the uid read from the events table.
            if (eventUid.equals(row.optString("event"))) {
                // Each row becomes "type|device_id|finished", for example input|0|false for an
                // unfinished entry inventory that no tablet holds.
                out.add(row.getString("type") + "|" + row.getInt("device_id") + "|" + row.getBoolean("finished"));
            }
        }
        return out;
    }

    @Test
    public void aNewEventCanStartItsEntryInventoryAtOnce() throws Exception {
        MainActivity main = loginToCalendar();
        EventDetailDialog d = newEventOn(main, 10);
        ((EditText) d.findViewById(R.id.event_detail_title)).setText("Board Meeting");
        chooseClient(d, "Globex Corp");
        d.findViewById(R.id.button_event_new_inventory).performClick();
        // Afterwards the event is in the events table, where it is found by title below, and the
        // server holds one unfinished entry inventory with device 0.
        waitForInventoryActivity(main);

        String eventUid = rows("SELECT uid FROM events WHERE title = 'Board Meeting'").get(0);
        assertEquals(Collections.singletonList("input|0|false"), serverInventories(eventUid));
    }

    @Test
    public void theEntryInventoryIsStartedAndHeldByThisTablet() throws Exception {
        MainActivity main = loginToCalendar();
        EventDetailDialog d = openSpringConference(main);
        d.findViewById(R.id.button_event_detail_inventory).performClick();
        waitForInventoryActivity(main);

        // Starting the inventory records this tablet's id as device_id, both locally and on the
        // server.
        int tab = MainActivity.getManager().getTabId();
        assertTrue(tab > 0);
        assertEquals(Collections.singletonList("input|" + tab + "|1"), rows("SELECT i.type, i.device_id, i.is_finished FROM inventories i"
                + " JOIN events e ON i.event_id = e.id WHERE e.uid = 91"));
        assertEquals(Collections.singletonList("input|" + tab + "|false"), serverInventories("91"));
    }

    @Test
    public void anEntryInventoryHeldByThisTabletIsResumedOnItsRooms() throws Exception {
        // this tablet (the stand-in's first device, number 1) began the inventory with Room A
        serverReceives("{" + entryInventory(false, 1) + ",\"assessments\":{\"202\":{\"inventory\":201,\"room\":61,\"added_on\":0,\"updated\":"
                + System.currentTimeMillis() + "}}}");
        MainActivity main = loginToCalendar();
        // The login gave this tablet id 1, which matches the device_id in the seeded row, so the
        // inventory counts as its own.
        assertEquals(1, MainActivity.getManager().getTabId());
        EventDetailDialog d = openSpringConference(main);
        d.findViewById(R.id.button_event_detail_inventory).performClick();
        Intent started = waitForInventoryActivity(main);

        // Robolectric does not launch the started activity, so it is built here from the captured
        // intent.
        InventoryActivity inv = Robolectric.buildActivity(InventoryActivity.class, started).setup().get();
        waitUntil("the inventory's first view", () -> shown(inv) != null);
        assertTrue("the plan of its rooms, not the room choice", shown(inv) instanceof InventoryStockFragment);
        // Resuming leaves the device_id at 1.
        assertEquals(Collections.singletonList("1"), rows("SELECT device_id FROM inventories WHERE uid = 201"));
    }

    @Test
    public void anEntryInventoryHeldByAnotherTabletIsRefused() throws Exception {
        // Device 7 is not this tablet.
        serverReceives("{" + entryInventory(false, 7) + "}");
        MainActivity main = loginToCalendar();
        EventDetailDialog d = openSpringConference(main);
        d.findViewById(R.id.button_event_detail_inventory).performClick();
        idle();

        // The toast appends the holding tablet's id to the message, no activity is started, and
        // the local row keeps device 7.
        assertEquals(main.getString(R.string.inventory_already_open) + " 7", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(Collections.singletonList("7"), rows("SELECT device_id FROM inventories WHERE uid = 201"));
    }

    @Test
    public void theExitInventoryStartsWithTheUnresolvedStocksOfTheFinishedEntry() throws Exception {
        long now = System.currentTimeMillis();
        // entry inventory done on another tablet: Room A with one unresolved (203) and one resolved (204) stock
        serverReceives("{" + entryInventory(true, 0)
                + ",\"assessments\":{\"202\":{\"inventory\":201,\"room\":61,\"added_on\":0,\"updated\":" + now + "}}"
                + ",\"hesitations\":{"
                + "\"203\":{\"room\":61,\"furniture\":31,\"item\":21,\"aspect\":11,\"resolution\":111,\"recipient\":null,\"orphan\":false,\"created_on\":2,\"reference\":\"0625-1501\",\"images\":[],\"updated\":" + now + "},"
                + "\"204\":{\"room\":61,\"furniture\":32,\"item\":23,\"aspect\":12,\"resolution\":112,\"recipient\":null,\"orphan\":false,\"created_on\":2,\"reference\":\"0625-1502\",\"images\":[],\"updated\":" + now + "}}"
                + ",\"warnings\":{"
                + "\"205\":{\"origin\":203,\"assessment\":202,\"aspect\":11,\"resolution\":111,\"price\":\"25.0\",\"coverage\":0,\"comment\":\"scratch\",\"recurring\":false,\"updated\":" + now + "},"
                + "\"206\":{\"origin\":204,\"assessment\":202,\"aspect\":12,\"resolution\":112,\"price\":\"40.0\",\"coverage\":0,\"comment\":\"fixed\",\"recurring\":false,\"updated\":" + now + "}}}");
        MainActivity main = loginToCalendar();
        EventDetailDialog d = openSpringConference(main);
        d.findViewById(R.id.button_inventory_output).performClick();
        waitForInventoryActivity(main);

        // Shared FROM and WHERE clauses for the output inventory's assessments of the event; each
        // query splices its extra joins in front of WHERE by string replacement.
        String output = " FROM inventories i JOIN events e ON i.event_id = e.id JOIN assessments a ON a.inventory_id = i.id"
                + " WHERE e.uid = 91 AND i.type = 'output'";
        // The exit inventory gets the entry's room, uid 61, as its only assessment.
        assertEquals(Collections.singletonList("61"), rows("SELECT r.uid" + output.replace("WHERE", "JOIN rooms r ON a.room_id = r.id WHERE")));
        // Stock 204's warning is not copied, so one row remains, and it keeps the comment of the
        // entry warning.
        assertEquals(Collections.singletonList("203|scratch"), rows("SELECT h.uid, w.comment" + output.replace("WHERE",
                "JOIN warnings w ON w.assessment_id = a.id JOIN hesitations h ON w.hesitation_id = h.id WHERE")));
    }

    @Test
    public void theReportOfAFinishedEntryInventoryIsShown() throws Exception {
        // A finished entry inventory held by no tablet makes the input button show its report
        // instead of starting an inventory.
        serverReceives("{" + entryInventory(true, 0) + "}");
        MainActivity main = loginToCalendar();
        // the report this tablet wrote when it finished the inventory
        File report = new File(FileManager.getDirPath(FileManager.INVENTORY), "91_input.html");
        // The file is named from the event uid and the inventory type, and its content is never
        // checked.
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "<html><body>Report</body></html>".getBytes(StandardCharsets.UTF_8));

        EventDetailDialog d = openSpringConference(main);
        d.findViewById(R.id.button_inventory_input).performClick();
        idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.report_input) + " : Spring Conference", shadowOf(shown).getTitle().toString());
        WebView web = (WebView) shadowOf(shown).getView();
        assertEquals("file:///" + report.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
    }
}
