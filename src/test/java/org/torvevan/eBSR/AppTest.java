package org.torvevan.eBSR;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.torvevan.eBSR.sql.SQLManager;

/**
 * Base of the app's tests: each test gets a fresh install and its own server stand-in (stubs/server.py on 127.0.0.1,
 * fresh seed data), the app pointed at it through the ebsr.server property, and the permissions
 * the app asks for granted, as a user would on the device.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected static final String USER = "jsmith";
    protected static final String PASSWORD = "secret1";

    protected Process server;
    protected String serverUrl;
    protected File serverData;

    @Before
    public void startServer() throws Exception {
        // A fresh install: the app's database helper is a process-wide singleton that would keep
        // the previous test's database.
        Field instance = SQLManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The FileProvider keeps the external storage root of the first test that used it.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        serverData = Files.createTempDirectory("stand-in").toFile();
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--data", serverData.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        assertNotNull("the stand-in did not start", line);
        serverUrl = line.substring(line.indexOf("http://"));
        System.setProperty("ebsr.server", serverUrl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("ebsr.server");
        server.destroy();
        server.waitFor();
    }

    /** Runs the main looper, with its clock, until the condition holds (background tasks run meanwhile). */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the app as the launcher does: Splash, then the MainActivity it starts, on the login screen. */
    protected MainActivity launch() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitUntil("the splash to start the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Launches the app and logs in with the given credentials. */
    protected MainActivity login(String user, String password) throws Exception {
        MainActivity main = launch();
        this.<EditText>view(main, R.id.login_user_entry).setText(user);
        this.<EditText>view(main, R.id.login_password_entry).setText(password);
        view(main, R.id.button_login_connect).performClick();
        return main;
    }

    /** Logs in as the seeded user and waits for the calendar. */
    protected MainActivity loginToCalendar() throws Exception {
        final MainActivity main = login(USER, PASSWORD);
        waitUntil("the calendar", () -> main.findViewById(R.id.calendar) != null);
        return main;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(Activity activity, int id) {
        T v = (T) activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        return v;
    }

    protected static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }
}
