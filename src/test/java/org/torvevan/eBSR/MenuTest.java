/*
 * Presses each item of the calendar's action bar menu through Robolectric's shadow and checks what
 * follows in the local database, on the sync server reached by the test base, and in the activity
 * started next. Syncs run in the background, so each test waits on the sync manager's syncing flag
 * or on the fragment shown before it asserts anything. Local changes are made by writing rows
 * straight through the organizer adapter. serverReceives puts changes on the server under another
 * account, so both uploads and downloads can be observed.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvevan.eBSR.fragments.LoginFragment;
import org.torvevan.eBSR.utils.FileManager;

/** The calendar's action bar menu: refresh, delete the local database, disconnect, back up. */
public class MenuTest extends AppTest {

    @Test
    public void refreshIsRefusedOnTheLoginScreenAndDownloadsOnceLoggedIn() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // Before login, refresh is refused with the log error toast.
        assertEquals(main.getString(R.string.log_error), ShadowToast.getTextOfLatestToast());

        submitLogin(main, USER, PASSWORD);
        waitUntil("the calendar", () -> main.findViewById(R.id.calendar) != null);
        // A local organizer row is written; the last assert checks that the refresh does not put
        // it on the server.
        MainActivity.getManager().getOrganizerAdapter().open()
                .createOrganizer(5, 5, System.currentTimeMillis() + 1000, "Not uploaded");
        // Another account puts an organizer on the server with the current time as its update
        // time, so the refresh has a newer row to download.
        serverReceives("mjones", "secret2", "{\"organizers\":{\"83\":{\"name\":\"Initech\",\"updated\":"
                + System.currentTimeMillis() + "}}}");

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitForTheSync();
        assertEquals(1, count("SELECT id FROM organizers WHERE name = 'Initech'"));
        assertFalse(serverState().toString().contains("Not uploaded"));
    }

    @Test
    public void deletingTheLocalDatabaseRebuildsItAndDownloadsEverythingAgain() throws Exception {
        MainActivity main = loginToCalendar();
        MainActivity.getManager().getOrganizerAdapter().open().createOrganizer(5, 5, 5, "Local only");

        shadowOf(main).clickMenuItem(R.id.action_delete_db);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sure_to_delete_db), shadowOf(confirm).getMessage().toString());
        // The positive button confirms; the local database is then rebuilt and a full download
        // runs.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTheSync();

        // Rows that were only in the old local base are gone, while the seeded event is back from
        // the server.
        assertEquals(0, count("SELECT id FROM organizers WHERE name = 'Local only'"));
        assertEquals(1, count("SELECT id FROM events WHERE title = 'Spring Conference'"));
        // A download time greater than zero shows that the sync down was recorded.
        assertTrue(MainActivity.getManager().getLastSyncDownTimestamp() > 0);
    }

    @Test
    public void disconnectingUploadsTheChangesAndReturnsToTheLoginScreen() throws Exception {
        MainActivity main = loginToCalendar();
        Thread.sleep(5);
        // now is read after a short pause and used for every value of the new organizer.
        long now = System.currentTimeMillis();
        MainActivity.getManager().getOrganizerAdapter().open().createOrganizer(now, now, now, "Wayne Enterprises");

        shadowOf(main).clickMenuItem(R.id.action_disconnect);
        waitUntil("the login screen", () -> shown(main) instanceof LoginFragment);

        // The server's organizer section is keyed by the value passed first to createOrganizer,
        // which is now here.
        JSONObject organizer = serverSection("organizers").getJSONObject(String.valueOf(now));
        assertEquals("Wayne Enterprises", organizer.getString("name"));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The activity restarts itself with CLEAR_TOP, which drops the activities above it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backingUpTheDatabaseHandsTheFileToTheMailApp() throws Exception {
        MainActivity main = loginToCalendar();
        shadowOf(main).clickMenuItem(R.id.action_full_up_sync);
        // The started intent marks the end of the backup step; the file is read only after it
        // appears.
        waitUntil("the mail app", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is handed over as a content URI of the app's own provider, not as a file path.
        assertEquals("org.torvevan.eBSR.provider", attachment.getAuthority());
        File backup = new File(FileManager.getDirPath(FileManager.BACKUP), "inventore_database_backup.txt");
        String written = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("Spring Conference"));
        // The URI path maps the backup file under the provider's external root.
        assertEquals("/external/eBSR/Backup/inventore_database_backup.txt", attachment.getPath());
    }

    private void waitForTheSync() throws Exception {
        // idle lets the posted work run first, so the flag is not read before the sync has
        // started.
        idle();
        waitUntil("the sync to end", () -> !MainActivity.getManager().getSyncManager().syncing);
    }
}
