/*
 * Drives the calendar's event detail dialog end to end under Robolectric. Each test logs in to the
 * calendar, opens an existing or a new event, and acts on its views. It then checks the dialog's
 * fields and toasts, the local database through rows, or what reached the server through
 * serverRow. Server data is seeded with serverReceives, and idle and waitUntil let background sync
 * and dialog work finish before any assertion. Dates appear as dd/MM/yyyy, and day turns that same
 * form into the millisecond values the server rows hold.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvevan.eBSR.dialogs.EventDetailDialog;

public class EventTest extends EventSteps {

    /**
     * Returns midnight of the given day in the default time zone, in epoch milliseconds, parsed
     * with the dd/MM/yyyy pattern the dialog shows. For example, day("10/06/2025") is what a
     * one-day event created on 10 June must carry as both start_at and end_at.
     */
    private static long day(String ddMMyyyy) throws Exception {
        return new SimpleDateFormat("dd/MM/yyyy").parse(ddMMyyyy).getTime();
    }

    /** The row the stand-in stored under that name in a section, or null. */
    private JSONObject serverRow(String section, String key, String value) throws Exception {
        // Scans every row of the section by its uid key and returns the first whose field equals
        // value. The key is added to the row as "uid" so a caller can compare it with another
        // row's foreign key. When several rows match, which one is returned follows the key
        // iteration order.
        JSONObject rows = serverSection(section);
        for (Iterator<String> it = rows.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject row = rows.getJSONObject(uid);
            if (value.equals(row.optString(key))) return row.put("uid", uid);
        }
        return null;
    }

    /**
     * Opens the date picker behind the given button, sets the date and confirms it. DatePicker
     * months are zero-based, so (2025, 5, 9) means 9 June 2025. The closing idle lets the dialog's
     * date listener update the text field before the caller reads it.
     */
    private void pickDate(EventDetailDialog d, int button, int year, int month, int dayOfMonth) {
        d.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, dayOfMonth);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void setTitle(Dialog d, String title) {
        ((EditText) d.findViewById(R.id.event_detail_title)).setText(title);
    }

    /**
     * Presses add and expects a refusal: the latest toast must carry exactly the given message,
     * and the dialog must stay open so what was typed is kept.
     */
    private void assertRefused(Dialog d, int message) {
        d.findViewById(R.id.button_event_new_add).performClick();
        idle();
        assertEquals(d.getContext().getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
    }

    @Test
    public void detailsOfAnEventAreShownAfterItsRefreshFromTheServer() throws Exception {
        MainActivity main = loginToCalendar();
        // meanwhile another tablet finished the event's entry inventory
        serverReceives("{\"inventories\":{\"201\":{\"event\":91,\"type\":\"input\",\"finished\":true,\"device_id\":0,\"updated\":"
                + System.currentTimeMillis() + "}}}");

        // The finished entry inventory seeded above must show up in the detail, as a visible
        // inventory layout whose button carries the input report label.
        EventDetailDialog d = openSpringConference(main);
        assertEquals("Spring Conference", text(d, R.id.event_detail_title));
        assertEquals("Acme Events", text(d, R.id.event_detail_orga));
        assertEquals("02/06/2025", text(d, R.id.event_detail_start_date));
        assertEquals("04/06/2025", text(d, R.id.event_detail_end_date));
        assertEquals(View.VISIBLE, d.findViewById(R.id.inventoryEventLayout).getVisibility());
        assertEquals(main.getString(R.string.inventory_report_input), text(d, R.id.button_inventory_input));
    }

    @Test
    public void anEventAndOrganizerRenamedOnTheServerAreRenamedByTheRefresh() throws Exception {
        MainActivity main = loginToCalendar();
        // Pushes new names for event 91 and organizer 81, stamped with the current time as their
        // updated value.
        serverReceives("{\"events\":{\"91\":{\"name\":\"Spring Summit\",\"start_at\":1748865600000,\"end_at\":1749038400000,"
                + "\"organizer\":81,\"updated\":" + System.currentTimeMillis() + "}},"
                + "\"organizers\":{\"81\":{\"name\":\"Acme Group\",\"updated\":" + System.currentTimeMillis() + "}}}");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        idle();
        // The refresh runs in the background. The database is read only after the sync manager's
        // syncing flag drops, since until then the old names can still be there.
        waitUntil("the refresh", () -> !MainActivity.getManager().getSyncManager().syncing);
        assertEquals(Arrays.asList("Spring Summit"), rows("SELECT title FROM events WHERE uid = 91"));
        assertEquals(Arrays.asList("Acme Group"), rows("SELECT name FROM organizers WHERE uid = 81"));
    }

    @Test
    public void aNewEventWithAChosenClientReachesTheServer() throws Exception {
        MainActivity main = loginToCalendar();
        // Opens a new event on day 10, which the date checks below expect to be 10 June 2025.
        EventDetailDialog d = newEventOn(main, 10);
        setTitle(d, "Board Meeting");
        chooseClient(d, "Globex Corp");
        assertEquals("Globex Corp", text(d, R.id.event_detail_orga));
        d.findViewById(R.id.button_event_new_add).performClick();
        // Saving closes the dialog once the event is handled, so waiting for the close comes
        // before any server row is read.
        waitUntil("the dialog to close", () -> !d.isShowing());

        JSONObject event = serverRow("events", "name", "Board Meeting");
        // The chosen client is sent as its organizer uid, 82 here. A new event whose dates were
        // never picked starts and ends on the day it was opened on.
        assertEquals(82, event.getInt("organizer"));
        assertEquals(day("10/06/2025"), event.getLong("start_at"));
        assertEquals(day("10/06/2025"), event.getLong("end_at"));
    }

    @Test
    public void anIncompleteOrWrongNewEventIsRefusedWithItsMessage() throws Exception {
        MainActivity main = loginToCalendar();
        EventDetailDialog d = newEventOn(main, 10);
        // Each refusal fixes one more field, so the order matters. With no title and no client the
        // error is fill_error, and a title alone still gives fill_error. A name an existing event
        // already has gives event_name_error. An end on 9 June before the 10 June start gives
        // date_logical_error, and an impossible 31 February typed into the end field gives
        // date_format_error.
        assertRefused(d, R.string.fill_error);
        setTitle(d, "Board Meeting");
        assertRefused(d, R.string.fill_error);
        chooseClient(d, "Globex Corp");
        setTitle(d, "Spring Conference");
        assertRefused(d, R.string.event_name_error);
        setTitle(d, "Board Meeting");
        pickDate(d, R.id.end_date_button, 2025, 5, 9);
        assertRefused(d, R.string.date_logical_error);
        ((TextView) d.findViewById(R.id.event_detail_end_date)).setText("31/02/2025");
        assertRefused(d, R.string.date_format_error);
        // None of the refused attempts may leave an event in the local database.
        assertEquals(Collections.emptyList(), rows("SELECT id FROM events WHERE title = 'Board Meeting'"));
    }

    @Test
    public void startAndEndDatesArePickedInACalendarOpenedOnTheEventsDay() throws Exception {
        MainActivity main = loginToCalendar();
        EventDetailDialog d = newEventOn(main, 10);
        // The start picker must open on the day the new event was created on; with zero-based
        // months, (2025, 5, 10) is 10 June.
        d.findViewById(R.id.start_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(2025, 5, 10), Arrays.asList(picker.getDatePicker().getYear(),
                picker.getDatePicker().getMonth(), picker.getDatePicker().getDayOfMonth()));
        picker.updateDate(2025, 5, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Month 6 is July, so the end shows 04/07/2025, while the start picked just before stays
        // 12/06/2025.
        pickDate(d, R.id.end_date_button, 2025, 6, 4);
        assertEquals("12/06/2025", text(d, R.id.event_detail_start_date));
        assertEquals("04/07/2025", text(d, R.id.event_detail_end_date));
    }

    @Test
    public void aNewClientIsCreatedForTheEventButNotTwice() throws Exception {
        MainActivity main = loginToCalendar();
        EventDetailDialog d = newEventOn(main, 10);
        // The add-client dialog refuses a name an organizer already has with organizer_error and
        // stays open. It then accepts a new name, closes, and puts that name in the event's
        // organizer field.
        d.findViewById(R.id.add_new_orga).performClick();
        idle();
        Dialog client = ShadowDialog.getLatestDialog();
        EditText name = client.findViewById(R.id.recip_entry);
        name.setText("Acme Events");
        client.findViewById(R.id.alert_recip_yes).performClick();
        assertEquals(main.getString(R.string.organizer_error), ShadowToast.getTextOfLatestToast());
        name.setText("Initech");
        client.findViewById(R.id.alert_recip_yes).performClick();
        assertFalse(client.isShowing());
        assertEquals("Initech", text(d, R.id.event_detail_orga));

        setTitle(d, "Board Meeting");
        d.findViewById(R.id.button_event_new_add).performClick();
        waitUntil("the dialog to close", () -> !d.isShowing());
        // The new client must reach the server as an organizer, and the saved event must point to
        // it by that organizer's uid.
        JSONObject organizer = serverRow("organizers", "name", "Initech");
        assertEquals(organizer.getString("uid"), serverRow("events", "name", "Board Meeting").getString("organizer"));
    }

    @Test
    public void aModifiedEventIsSaved() throws Exception {
        MainActivity main = loginToCalendar();
        EventDetailDialog d = openSpringConference(main);
        // Modify switches the dialog to edit mode. The edit save button, not the add one, stores
        // the change and closes the dialog.
        d.findViewById(R.id.button_event_detail_modify).performClick();
        setTitle(d, "Spring Summit");
        pickDate(d, R.id.end_date_button, 2025, 5, 5);
        d.findViewById(R.id.button_event_modify_add).performClick();
        idle();
        assertFalse(d.isShowing());
        // rows joins a row's columns with |, so the expected row is the new title followed by day
        // millis for 5 June as the end date.
        assertEquals(Collections.singletonList("Spring Summit|" + day("05/06/2025")),
                rows("SELECT title, end_date FROM events WHERE uid = 91"));
    }
}
