/*
 * Drives the calendar through the EventSteps helpers. It moves to the test month and checks that a
 * day cell shows the synced event's title. Tapping that day gives an EventDialog listing that one
 * event, and tapping an empty day gives an EventDetailDialog in new-event mode with both dates
 * preset to the tapped day.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.torvevan.eBSR.dialogs.EventDetailDialog;
import org.torvevan.eBSR.dialogs.EventDialog;

public class CalendarTest extends EventSteps {

    @Test
    public void aDayOfAnotherMonthShowsItsEventsAndAnEmptyDayOpensANewEvent() throws Exception {
        MainActivity main = loginToCalendar();
        goToMonth(main, "June 2025");
        GridView grid = view(main, R.id.calendar);
        int pos = dayPosition(grid, 3, 6, 2025);
        // getView with a null convertView inflates a fresh cell, so the title is read from the
        // adapter's own output rather than from whatever the grid has laid out.
        TextView cell = grid.getAdapter().getView(pos, null, grid).findViewById(R.id.cell_event1);
        assertEquals("Spring Conference", cell.getText().toString());

        Dialog d = tapJuneDay(main, 3);
        assertTrue(d instanceof EventDialog);
        ListView list = d.findViewById(R.id.dialog_event_list_view);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.row_event_data_label);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Spring Conference"));
        d.findViewById(R.id.dialog_button_event_cancel).performClick();

        // Day 10 has no event, so the tap opens the detail dialog directly instead of the event
        // list.
        d = tapJuneDay(main, 10);
        assertTrue(d instanceof EventDetailDialog);
        assertEquals(View.VISIBLE, d.findViewById(R.id.newEventLayout).getVisibility());
        assertEquals("10/06/2025", text(d, R.id.event_detail_start_date));
        assertEquals("10/06/2025", text(d, R.id.event_detail_end_date));
    }
}
