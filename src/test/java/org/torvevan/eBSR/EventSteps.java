package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.torvevan.eBSR.dialogs.EventDetailDialog;

/** Steps shared by the calendar, event and inventory tests: the calendar and the event dialogs. */
abstract class EventSteps extends AppTest {

    /** Moves the calendar month by month with its arrows until it shows the given month (a past one first). */
    protected void goToMonth(MainActivity main, String monthYear) {
        TextView title = view(main, R.id.currentMonth);
        for (int i = 0; i < 120 && !title.getText().toString().equals(monthYear); i++) {
            view(main, R.id.prevMonth).performClick();
        }
        for (int i = 0; i < 240 && !title.getText().toString().equals(monthYear); i++) {
            view(main, R.id.nextMonth).performClick();
        }
        assertEquals(monthYear, title.getText().toString());
    }

    /** Grid position of a day of the month on screen (cells are "d/colour/m/yyyy"). */
    protected int dayPosition(GridView grid, int day, int month, int year) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String[] d = ((String) grid.getAdapter().getItem(i)).split("/");
            if (!d[1].equals("GREY") && d[0].equals("" + day) && d[2].equals("" + month) && d[3].equals("" + year)) return i;
        }
        throw new AssertionError("no cell for " + day + "/" + month + "/" + year);
    }

    /** Taps a day of June 2025 and returns the dialog it opens. */
    protected Dialog tapJuneDay(MainActivity main, int day) throws Exception {
        goToMonth(main, "June 2025");
        GridView grid = view(main, R.id.calendar);
        int pos = dayPosition(grid, day, 6, 2025);
        Dialog before = ShadowDialog.getLatestDialog();
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Opens "Spring Conference" (3 June 2025) from its day: details button, refresh from the stand-in, detail dialog. */
    protected EventDetailDialog openSpringConference(MainActivity main) throws Exception {
        Dialog day = tapJuneDay(main, 3);
        ListView list = day.findViewById(R.id.dialog_event_list_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.row_event_data_button).performClick();
        waitUntil("the event's details", () -> ShadowDialog.getLatestDialog() instanceof EventDetailDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (EventDetailDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the new-event dialog on an empty day of June 2025. */
    protected EventDetailDialog newEventOn(MainActivity main, int day) throws Exception {
        Dialog d = tapJuneDay(main, day);
        assertTrue(d instanceof EventDetailDialog);
        return (EventDetailDialog) d;
    }

    /** Picks an organizer in the client list of the event dialog. */
    protected void chooseClient(EventDetailDialog d, String name) throws Exception {
        d.findViewById(R.id.event_detail_orga).performClick();
        idle();
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.selection_list), name);
    }

    protected String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
