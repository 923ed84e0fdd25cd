package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvevan.eBSR.containers.Stock;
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
        runStandIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CAMERA);
    }

    /** Starts stubs/server.py on serverData with the given extra arguments and points the app at it. */
    protected void runStandIn(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server.py", "--port", "0", "--data", serverData.getPath()));
        command.addAll(Arrays.asList(arguments));
        server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        assertNotNull("the stand-in did not start", line);
        serverUrl = line.substring(line.indexOf("http://"));
        System.setProperty("ebsr.server", serverUrl);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("ebsr.server");
        server.destroy();
        server.waitFor();
    }

    /** Runs what is queued on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        idle();
        return main;
    }

    /** Launches the app and logs in with the given credentials. */
    protected MainActivity login(String user, String password) throws Exception {
        MainActivity main = launch();
        submitLogin(main, user, password);
        return main;
    }

    /** On the login screen: types the credentials and taps connect. */
    protected void submitLogin(MainActivity main, String user, String password) {
        this.<EditText>view(main, R.id.login_user_entry).setText(user);
        this.<EditText>view(main, R.id.login_password_entry).setText(password);
        view(main, R.id.button_login_connect).performClick();
    }

    /** Logs in as the seeded user and waits for the calendar. */
    protected MainActivity loginToCalendar() throws Exception {
        return loginToCalendar(USER, PASSWORD);
    }

    /** Logs in with the given credentials and waits for the calendar. */
    protected MainActivity loginToCalendar(String user, String password) throws Exception {
        final MainActivity main = login(user, password);
        waitUntil("the calendar", () -> main.findViewById(R.id.calendar) != null);
        return main;
    }

    /** On the login screen: the "empty the base" dialog, filled with the credentials and validated. */
    protected Dialog emptyTheBase(MainActivity main, String user, String password) {
        view(main, R.id.button_empty_base).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.empty_base_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.empty_base_password)).setText(password);
        dialog.findViewById(R.id.empty_base_validate).performClick();
        return dialog;
    }

    protected <T extends View> T view(Activity activity, int id) {
        T v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        return v;
    }

    protected static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of a list whose text is the given one (a stock's row: its reference). */
    protected static void pick(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if ((item instanceof Stock ? ((Stock) item).getId() : String.valueOf(item)).equals(text)) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no row " + text + " in the list");
    }

    /** What the stand-in stored (state.json). */
    protected JSONObject serverState() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(serverData, "state.json").toPath()), StandardCharsets.UTF_8));
    }

    /** A section of what the stand-in stored, uid to row. */
    protected JSONObject serverSection(String name) throws Exception {
        JSONObject sections = serverState().getJSONObject("sections");
        return sections.has(name) ? sections.getJSONObject(name) : new JSONObject();
    }

    /** The rows of a section of what the stand-in stored. */
    protected List<JSONObject> serverRows(String section) throws Exception {
        JSONObject rows = serverSection(section);
        List<JSONObject> out = new ArrayList<>();
        for (Iterator<String> it = rows.keys(); it.hasNext(); ) out.add(rows.getJSONObject(it.next()));
        return out;
    }

    /** Rows stored on the stand-in before or while the app runs, as another tablet of the seeded user would send them. */
    protected void serverReceives(String json) throws Exception {
        serverReceives(USER, PASSWORD, json);
    }

    /** Rows stored on the stand-in, as another tablet would send them with the given credentials. */
    protected void serverReceives(String user, String password, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "/api/synchronize/app/classic/type/test").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, c.getResponseCode());
        c.disconnect();
    }

    /** Runs a query on the app's database, on a read-only connection of its own, and reads its cursor. */
    private static <T> T readQuery(String sql, String[] args, Function<Cursor, T> read) {
        String path = SQLManager.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, args)) {
            return read.apply(c);
        }
    }

    /** Rows of a query on the app's database, each row's columns joined with "|". */
    protected static List<String> rows(String sql, String... args) {
        return rowTexts(sql, args, false);
    }

    /** Rows of a query on the app's database, each as column=value text. */
    protected static List<String> query(String sql) {
        return rowTexts(sql, new String[0], true);
    }

    private static List<String> rowTexts(String sql, String[] args, boolean withColumnNames) {
        return readQuery(sql, args, c -> {
            List<String> out = new ArrayList<>();
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (i > 0) row.append(withColumnNames ? " " : "|");
                    if (withColumnNames) row.append(c.getColumnName(i)).append('=');
                    row.append(c.getString(i));
                }
                out.add(row.toString());
            }
            return out;
        });
    }

    /** First column of the first row of a query on the app's database. */
    protected static String one(String sql, String... args) {
        return readQuery(sql, args, c -> {
            assertTrue("no row for " + sql, c.moveToFirst());
            return c.getString(0);
        });
    }

    protected static long number(String sql, String... args) {
        return Long.parseLong(one(sql, args));
    }

    /** How many rows a query on the app's database gives. */
    protected static int count(String sql, String... args) {
        return readQuery(sql, args, Cursor::getCount);
    }
}
