package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.torvevan.eBSR.dialogs.EventDetailDialog;
import org.torvevan.eBSR.sql.SQLManager;

/** Steps shared by the calendar, event and "info régie" tests: the calendar, the stand-in, the app's database. */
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
        shadowOfLooperIdle();
        Dialog clients = ShadowDialog.getLatestDialog();
        ListView list = clients.findViewById(R.id.selection_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no client " + name);
    }

    protected static void shadowOfLooperIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Rows stored on the stand-in before or while the app runs, as another tablet would send them. */
    protected void serverReceives(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "/api/synchronize/app/classic/type/test").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, c.getResponseCode());
        c.disconnect();
    }

    /** What the stand-in stored (state.json). */
    protected JSONObject serverState() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(serverData, "state.json").toPath()), StandardCharsets.UTF_8));
    }

    /** A section of what the stand-in stored. */
    protected JSONObject serverSection(String name) throws Exception {
        JSONObject sections = serverState().getJSONObject("sections");
        return sections.has(name) ? sections.getJSONObject(name) : new JSONObject();
    }

    /** Rows of a query on the app's database, each row's columns joined with "|". */
    protected List<String> rows(String sql) {
        String path = SQLManager.getInstance(null).getReadableDatabase().getPath();
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    protected String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
