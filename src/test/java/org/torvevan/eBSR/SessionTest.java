/*
 * Tests what happens around a logged-in session, driving the app under Robolectric against a
 * running server process and checking either the screen or the server's recorded state. The cases
 * cover the idle countdown, crash reports sent online or saved offline, connectivity broadcasts
 * updating status icons, the version dialog, and rows uploaded at disconnection then downloaded
 * into an emptied local base. Inherited helpers log in, launch, wait and read the server. Private
 * helpers swap Robolectric's active network, compare drawables by their ConstantState, and reach
 * the action bar's menu through reflection on the window.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.torvevan.eBSR.dialogs.VersionDialog;
import org.torvevan.eBSR.fragments.CalendarFragment;
import org.torvevan.eBSR.fragments.LoginFragment;
import org.torvevan.eBSR.utils.FileManager;

/** What happens around a session: idle timeout, crashes, network changes, version gate, two installs. */
public class SessionTest extends InventoryTestBase {

    @Test
    public void theIdleCountdownEndsInADisconnection() throws Exception {
        MainActivity main = loginToCalendar();
        // Advances the main looper's clock one minute past the disconnection time, so the
        // countdown's delayed work is due and runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.getDisconnectionTime() + 1));
        waitUntil("the login screen", () -> shown(main) instanceof LoginFragment);
    }

    @Test
    public void anUncaughtExceptionIsSentWhenConnectedAndSavedWhenOffline() throws Exception {
        loginToCalendar();
        // Calls the default handler directly, as a crash on this thread would, without actually
        // throwing and ending the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash while online"));
        waitUntil("the crash report on the server", () -> serverState().getJSONArray("crashes").length() == 1);
        assertTrue(serverState().getJSONArray("crashes").getJSONObject(0).getString("report").contains("crash while online"));

        // With no active network the same handler takes its offline path, writing the report under
        // the crashes directory instead of sending it.
        setNetwork(null);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash while offline"));
        File[] saved = new File(FileManager.getDirPath(FileManager.CRASHES)).listFiles();
        // Exactly one file is expected, so the crashes directory must hold no report from earlier
        // steps.
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).contains("crash while offline"));
        // ShadowProcess only records the kill, so the test process survives to check it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aConnectivityChangeReachesTheLoginScreenIcons() throws Exception {
        MainActivity main = launch();
        // Keeps the current network info so it can be put back after the offline step.
        NetworkInfo wifi = connectivity().getActiveNetworkInfo();

        setNetwork(null);
        // The receiver learns of the change only through this broadcast, which is sent by hand
        // after the shadow's network is swapped.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertIcons(main, R.drawable.no_icon);

        setNetwork(wifi);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertIcons(main, R.drawable.yes_icon);
    }

    @Test
    public void theMenuIconsShowTheConnectedStateOnTheCalendarAndInAnInventory() throws Exception {
        MainActivity main = loginToCalendar();
        assertMenuIcons(main, R.drawable.yes_icon);
        openSpringConference(main).findViewById(R.id.button_event_detail_inventory).performClick();
        assertMenuIcons(nextInventoryActivity(main), R.drawable.yes_icon);
    }

    @Test
    public void aServerOfAnotherVersionShowsTheVersionDialogAtStartAndAtLogin() throws Exception {
        // The server now answers a version code that differs from the app's, which triggers the
        // dialog both at launch and at login.
        restartServerAnswering(99);
        MainActivity main = launch();
        Dialog atStart = ShadowDialog.getLatestDialog();
        assertTrue(atStart instanceof VersionDialog);
        atStart.findViewById(R.id.version_close).performClick();

        submitLogin(main, USER, PASSWORD);
        // Requires a dialog other than the first one, so the already dismissed start dialog cannot
        // satisfy the wait.
        waitUntil("the version dialog", () -> ShadowDialog.getLatestDialog() != atStart && ShadowDialog.getLatestDialog() instanceof VersionDialog);
        assertTrue(shown(main) instanceof LoginFragment);
    }

    @Test
    public void rowsUploadedAtDisconnectionReachAnotherInstall() throws Exception {
        MainActivity main = loginToCalendar();
        // Lets the clock move on, so the new rows' times are later than anything recorded during
        // login.
        Thread.sleep(5);
        long now = System.currentTimeMillis();
        // The returned organizer id becomes the event's foreign key, which the final join checks.
        long organizer = MainActivity.getManager().getOrganizerAdapter().open().createOrganizer(now, now, now, "Wayne Enterprises");
        MainActivity.getManager().getEventAdapter().createEvent(now + 1, now, now, "Gala", "", 0,
                1751328000000L, 1751414400000L, 0, 0, organizer);
        // Disconnecting is what uploads the new rows; the login screen shows that it has finished.
        shadowOf(main).clickMenuItem(R.id.action_disconnect);
        waitUntil("the login screen", () -> shown(main) instanceof LoginFragment);

        // The other install: the local base emptied, then mjones logs in.
        emptyTheBase(main, "mjones", "secret2");
        waitUntil("the calendar", () -> shown(main) instanceof CalendarFragment);

        // Joins through organizer_id, so the check fails if the event arrives without its
        // organizer link.
        try (Cursor c = MainActivity.getManager().getSqlManager().getDb().rawQuery(
                "SELECT o.name FROM events e JOIN organizers o ON o.id = e.organizer_id WHERE e.title = 'Gala'", null)) {
            assertTrue("the event did not arrive", c.moveToFirst());
            assertEquals("Wayne Enterprises", c.getString(0));
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) MainActivity.getManager().getAct().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setNetwork(NetworkInfo info) {
        shadowOf(connectivity()).setActiveNetworkInfo(info);
    }

    private void assertIcons(MainActivity main, int icon) {
        Drawable.ConstantState expected = main.getResources().getDrawable(icon).getConstantState();
        // ConstantState identifies the drawable resource, so the same icon matches even when the
        // Drawable instances differ.
        assertEquals(expected, this.<ImageView>view(main, R.id.imageView_wifi).getDrawable().getConstantState());
        assertEquals(expected, this.<ImageView>view(main, R.id.imageView_internet).getDrawable().getConstantState());
    }

    private static void assertMenuIcons(Activity activity, int icon) throws Exception {
        Drawable.ConstantState expected = activity.getResources().getDrawable(icon).getConstantState();
        // The menu the action bar shows: the window's options panel.
        Method panel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        // The options panel's state object holds the Menu the action bar shows; its field is read
        // through reflection.
        Object state = panel.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
        Field field = state.getClass().getDeclaredField("menu");
        field.setAccessible(true);
        Menu menu = (Menu) field.get(state);
        assertEquals(expected, menu.findItem(R.id.action_network_label).getIcon().getConstantState());
        assertEquals(expected, menu.findItem(R.id.action_connected_label).getIcon().getConstantState());
    }

    /** Replaces the test's stand-in by one answering another version code on /api/version. */
    private void restartServerAnswering(int version) throws Exception {
        // Waits for the old process to exit before a new one starts, so the two never run at once.
        server.destroy();
        server.waitFor();
        runStandIn("--version", String.valueOf(version));
    }
}
