/*
 * Hosts the login, calendar and pattern screens in one container and swaps them through
 * changeView, keeping the screen awake while the window is resumed. On creation it reads the
 * launch extras (a response code and a version) to set the network flags and maybe show a version
 * dialog, subscribes to connectivity states from RxManager, fixes the app locale and installs a
 * process-wide crash handler. An inactivity countdown is built in onResume, restarted on every
 * touch down and stopped on pause while the screen is on. When it expires, a background task waits
 * for a network and then asks the sync manager to disconnect, unless a sync is running. The static
 * network and connectivity flags are mirrored into menu icons whenever the menu exists.
 */
package org.torvevan.eBSR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

import org.torvevan.eBSR.dialogs.VersionDialog;
import org.torvevan.eBSR.fragments.CalendarFragment;
import org.torvevan.eBSR.fragments.LoginFragment;
import org.torvevan.eBSR.fragments.PatternFragment;
import org.torvevan.eBSR.utils.ConnectionChangeReceiver;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.ImagesCache;
import org.torvevan.eBSR.utils.RxManager;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Shared process-wide flags, read and written only through the static accessors further down.
     */
    private static boolean current = true;
    private static boolean pattern = false;


    /**
     * Timeout length in minutes; onResume multiplies it by 60 * 1000, so 360 gives 21,600,000 ms,
     * six hours.
     */
    private static final long disconnectionTime = 360L;
    /**
     * Static so other classes can read the current screen through getFragmentIndex; 0 is the login
     * screen, where startCountDownTimer does nothing.
     */
    private static int fragmentIndex;
    private static boolean hasNetworkEnabled;
    private static boolean hasConnectivity;

    /**
     * Static so fragments and the crash handler can reach it through getManager(); each onCreate
     * replaces it with a new instance.
     */
    private static DataManager manager;

    /**
     * Null until onCreateOptionsMenu runs; the icon setters skip their menu work while it is null.
     */
    private Menu menu;

    private ImagesCache cache;

    private ConnectionChangeReceiver receiver;

    /**
     * Public so that searchInternetTask can dismiss the database-deletion confirmation built in
     * onOptionsItemSelected before it disconnects.
     */
    public Dialog dialog = null;

    private CountDownTimer countDownTimer;
    private boolean isTimerRunning = false;
    public static String PACKAGE_NAME;
    public static String PACKAGEAPP_NAME;

    private CompositeDisposable mCompositeDisposable;


    /**
     * Arms the timer only away from the login screen, so index 0 leaves isTimerRunning false.
     * countDownTimer must already exist, which onResume ensures.
     */
    public void startCountDownTimer() {
        if (fragmentIndex != 0) {
                countDownTimer.start();
                isTimerRunning = true;
            Log.d("COUNTDOWN", "MainActivity TIMER STARTED");
        }
    }


    /**
     * Cancels whether or not the timer is running; changeView, finish and each touch down call it.
     */
    public void stopCountDownTimer() {
        countDownTimer.cancel();
        isTimerRunning = false;
        Log.d("COUNTDOWN", "MainActivity TIMER STOPPED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mCompositeDisposable = new CompositeDisposable();
        listenNetworkState();

        // manager
        manager = new DataManager(this, this);

        // setVariables calls manager.setMacAddr, so the DataManager has to be created first.
        setVariables();

        // Get intent
        Bundle extras = getIntent().getExtras();
        // Check if extras is null
        if (!(extras == null)) {
            // Check if we have an internet connection
            Log.d("DEBUG", "response :" + extras.getInt("response"));

            // Only a response value of 200 while connected counts as reachable. Any other value
            // publishes state 2 on the connectivity stream, which onNetworkStateUpdate turns into
            // network enabled but connectivity icon off.
            if(manager.isNetworkConnected()){
                // Set in that case network to true
                if(extras.getInt("response") == 200) {
                    int versionCode = extras.getInt("version");
                    setHasNetworkEnabled(true);
                    toggleNetworkConnectedIcon(true);

                    // Check version
                    if(versionCode != manager.getVersionCode()) {
                        Dialog dial = new VersionDialog(this);
                        dial.show();
                    }

                } else {
                    RxManager.getInstance().getRxNetworkConnectivityUpdate().setState(2);
                }
            } else {
                // With no network, the toast wording depends on the stored wifi state; see
                // showWifiStateToast.
                showWifiStateToast();
            }
        }

        // Apply this flag to this window's LayoutParams when you want the screen to remain on while
        // the window is in the resumed state.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Prepare storage directories
        new FileManager().prepareDirectories();

        // Prepare cache
        cache = ImagesCache.getInstance();
        cache.initializeCache();

        // Set fragment index to 0
        fragmentIndex = 0;

        // Hide the action bar
        getActionBar().hide();

        // Set connectivity icon
        hasNetworkEnabled = getManager().isNetworkEnabled();

        // Get locale information if needed
        if (getManager().getLocale().isEmpty()) {
            // The locale is chosen once and then stored in the manager. French and English device
            // languages are kept, and every other language falls back to "ja".
            Locale localeEntry = this.getResources().getConfiguration().locale;
            if (localeEntry.getLanguage().contentEquals("fr"))
                getManager().setLocale("fr");
            else if (localeEntry.getLanguage().contentEquals("en"))
                getManager().setLocale("en");
            else
                getManager().setLocale("ja");
        }

        // Runs on every creation, so the stored choice overrides the device language for this
        // activity's resources.
        Locale locale = new Locale(getManager().getLocale());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // Exception handling
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // This handler is process-wide and replaces any earlier default handler. The same time
            // value keys both the crash report and the saved file.
            @Override
            public void uncaughtException(Thread thread, final Throwable ex) {
                Log.e("Error filtering", "Exception raised");
                long time = DataManager.getCurrentTimeMillis();
                // Save what's currently happening
                ex.printStackTrace();
                JSONObject infos = FileManager.generateStack(getApplicationContext(), ex, time);
                // Connected: the report is handed to sendCrashAndQuit. Offline: it is written to
                // storage and the process is killed at once.
                if (MainActivity.getManager().isNetworkConnected()) {
                    FileManager.sendCrashAndQuit(time, infos.toString());
                }
                else {
                    FileManager.saveCrash(time, infos.toString());
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });

        // Check to see whether we have been called by waking up the application or by clicking
        // the application icon
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.container, LoginFragment.newInstance()).commit();
    }

    /**
     * Throws on purpose to exercise the uncaught-exception handler; the View parameter matches the
     * signature a layout onClick attribute needs.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * setVariables runs again on each resume. A new receiver is registered here and unregistered
     * in onPause; a failed registration is only printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.setVariables();

        // Register a broadcast receiver to catch changes in connectivity
        receiver = new ConnectionChangeReceiver();
        // Only this exact action string and the system's connectivity change reach the receiver.
        final IntentFilter intentFilter = new IntentFilter("org.torvevan.eBSR.utils.ConnectionChangeReceiver");
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This local shadows the static field of the same name.
        final long disconnectionTime = MainActivity.getDisconnectionTime();

        // Initialize countdown timer
        if (countDownTimer == null) {
            // Ticks every 10 s only log. The log prints whole minutes, then the leftover
            // milliseconds modulo 60000, so 90,500 ms reads "1.30500".
            countDownTimer = new CountDownTimer(disconnectionTime * 60 * 1000, 10 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("COUNTDOWN", "MainActivity " + millisUntilFinished / 60000L + "." +
                            millisUntilFinished % 60000L + " min. until disconnection");
                }

                @Override
                public void onFinish() {
                    isTimerRunning = false;
                    timeout();
                }
            };
            // The timer is built once per activity instance; later resumes restart it only when
            // onPause stopped it or onFinish cleared the flag.
            startCountDownTimer();
        } else if (!isTimerRunning) {
            startCountDownTimer();
        }
    }

    /**
     * Called from onFinish once the full countdown elapses.
     */
    public void timeout() {
        Log.d("COUNTDOWN", "MainActivity DISCONNECTION");
        Toast.makeText(this, getString(R.string.timeout_dialog), Toast.LENGTH_LONG)
                .show();
        // When no sync is in progress, the task waits for the network and then disconnects. While
        // syncing, the countdown simply starts over.
        if(!getManager().getSyncManager().syncing) {
            searchInternetTask searchInternetTask = new searchInternetTask(this);
            searchInternetTask.execute();
        } else {
            startCountDownTimer();
        }
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume; an exception, such as a receiver that was
        // never registered, is only printed.
        try {
           unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        // A pause caused by the screen turning off leaves the countdown running, so the session
        // can still expire while the device sleeps.
        if(isScreenOn) {
            stopCountDownTimer();
        }

    }

    /**
     * Id -1 asks for confirmation before quitting and keeps the current fragment, 0 shows login, 2
     * the calendar and 3 the pattern screen; any other id only records the index and stops the
     * timer. For -1 and 0 the timer stays off. With -1 stored, though, the next touch restarts it,
     * because only 0 blocks startCountDownTimer.
     */
    public void changeView(int id) {

        // Set fragment index
        fragmentIndex = id;

        FragmentManager fragmentManager = getFragmentManager();

        //Turn off the timer
        stopCountDownTimer();

        switch (id){
            case -1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.sure_to_quit))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                quitActivity();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();

                break;
            case 0:
                getActionBar().hide();
                // commitAllowingStateLoss does not throw after onSaveInstanceState; the plain
                // commit used for case 3 throws IllegalStateException in that situation.
                fragmentManager.beginTransaction().replace(R.id.container, LoginFragment.newInstance()).commitAllowingStateLoss();
                break;
            case 2:
                // Makes onPrepareOptionsMenu run again, refreshing the username, device id and
                // status icons.
                invalidateOptionsMenu();
                startCountDownTimer();
                fragmentManager.beginTransaction().replace(R.id.container, CalendarFragment.newInstance()).commitAllowingStateLoss();
                break;
            case 3:
                getActionBar().show();
                startCountDownTimer();
                fragmentManager.beginTransaction().replace(R.id.container, PatternFragment.newInstance()).commit();
                break;
        }
    }

    /**
     * The timer is stopped as the activity finishes, so no later onFinish calls timeout on it;
     * quitActivity ends through this method.
     */
    public void finish(){
        super.finish();
            stopCountDownTimer();
    }
    /**
     * Every finger-down anywhere restarts the countdown from full length before child views see
     * the event. On the login screen only the stop takes effect.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Timer is reset
            Log.d("COUNTDOWN", "MainActivity TIMER RESET");
            stopCountDownTimer();
            startCountDownTimer();
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Clears the image cache and closes the database when it is open. It then calls onStop and
     * onDestroy directly before finish.
     */
    public void quitActivity() {
        cache.clearCache();
        if(manager.getSqlManager().getDb()!= null && manager.getSqlManager().getDb().isOpen()) {
            manager.getSqlManager().close();
        }
        onStop();
        onDestroy();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the connectivity subscription from listenNetworkState, so state updates stop
        // reaching this instance.
        mCompositeDisposable.dispose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        return true;
    }

    /**
     * Runs each time the menu is prepared or invalidated. Only the network label item is
     * null-checked; the username, device id and connected items must exist in R.menu.main.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem deviceInfo = menu.findItem(R.id.username);
        deviceInfo.setTitle(getManager().getUsername());
                MenuItem connected = menu.findItem(R.id.action_network_label);

        menu.findItem(R.id.device_id).setTitle(getResources().getString(R.string.device_id) + " " + getManager().getTabId());

        // Set icon
        if (connected != null)
            connected.setIcon(hasNetworkEnabled ? R.drawable.yes_icon : R.drawable.no_icon);
        menu.findItem(R.id.action_connected_label).setIcon(hasConnectivity ? R.drawable.yes_icon : R.drawable.no_icon);

        this.menu = menu;
        return true;
    }

    /**
     * Refresh needs both a screen past login and an enabled network; disconnect only needs the
     * network. Cases that don't return true fall through to the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_refresh:
                if(fragmentIndex != 0) {
                    if(hasNetworkEnabled) {
                        getManager().getSyncManager().connection(this, false);
                        return true;
                    } else
                        Toast.makeText(this, getResources().getString(R.string.wifi_error), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, getResources().getString(R.string.log_error), Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_disconnect:
                if(hasNetworkEnabled) {
                    getManager().getSyncManager().disconnection(this);
                    return true;
                }
                else
                    Toast.makeText(this, getResources().getString(R.string.wifi_error), Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_delete_db:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.database_deletion))
                        .setMessage(getResources().getString(R.string.sure_to_delete_db))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both stored sync timestamps go back to 0 before the database is
                                // emptied and a new connection starts.
                                getManager().setLastSyncDownTimestamp(0L);
                                getManager().setLastSyncUpTimestamp(0L);
                                // Deletion of the currently used database
                                getManager().getSqlManager().cleanDb();
                                // Reconnects through the activity held by the manager rather than
                                // through this instance.
                                getManager().getSyncManager().connection(getManager().getAct(), false);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                break;
            case R.id.action_full_up_sync:
                // Writes a copy of the database through saveDB with a fixed note and this method's
                // name as the caller; no sync call is made here.
                FileManager fm = new FileManager();
                fm.saveDB(true, "Pas d'exception\n", getClass().getSimpleName() + ".onOptionsItemSelected");
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While refreshing, the refresh item shows an indeterminate progress layout; a null action
     * view brings the icon back. Does nothing before the menu exists.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (menu != null) {
            final MenuItem refreshItem = menu.findItem(R.id.action_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }


    /**
     * Back presses are ignored; the quit dialog from changeView(-1) leads to quitActivity.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Subscribes on the io scheduler and delivers on the main thread, so onNetworkStateUpdate may
     * touch menu items. Errors go to handleError, which does nothing, and the subscription lives
     * in the composite that onDestroy disposes.
     */
    private void listenNetworkState() {
        mCompositeDisposable.add(RxManager.getInstance().getRxNetworkConnectivityUpdate().getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer newState) throws Exception {
                        onNetworkStateUpdate(newState);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError();
                    }
                }));
    }

    /**
     * Each handled state is stored as the wifi state. 1 means no network with the connectivity
     * icon off; 2 means network on but icon forced off; 3 means network on, with connectivity
     * re-read from the manager; 5 means both on. Other values are ignored. For state 2,
     * setHasNetworkEnabled may set connectivity true from the manager, and then the toggle forces
     * it back to false.
     */
    private void onNetworkStateUpdate(Integer newState) {
        switch(newState){
            case 1:
                getManager().setWifiState(1);
                setHasNetworkEnabled(false);
                toggleNetworkConnectedIcon(false);
                break;
            case 2:
                getManager().setWifiState(2);
                setHasNetworkEnabled(true);
                toggleNetworkConnectedIcon(false);
                break;
            case 3:
                getManager().setWifiState(3);
                setHasNetworkEnabled(true);
                break;
            case 5:
                getManager().setWifiState(5);
                setHasNetworkEnabled(true);
                toggleNetworkConnectedIcon(true);
                break;
        }
    }



    public static DataManager getManager() {
        return manager;
    }

    /**
     * Replaces the shared static instance seen by every caller of getManager().
     */
    public void setManager(DataManager manager) {
        MainActivity.manager = manager;
    }

    public static int getFragmentIndex() {
        return fragmentIndex;
    }

    public void setFragmentIndex(int fragmentIndex) {
        MainActivity.fragmentIndex = fragmentIndex;
    }

    public boolean isNetworkEnabled() {
        return hasNetworkEnabled;
    }

    public boolean isNetworkConnected() { return hasConnectivity; }

    /**
     * Besides storing the flag, this re-reads connectivity from the manager, so hasConnectivity
     * can change as a side effect.
     */
    public void setHasNetworkEnabled(boolean hasEnabledNetwork) {
        Log.d("DEBUG", " set has network enabled main = " + hasEnabledNetwork);
        MenuItem networkItem = null;
        if (menu != null)
            networkItem = menu.findItem(R.id.action_network_label);
        if (networkItem != null)
            networkItem.setIcon(hasEnabledNetwork ? R.drawable.yes_icon : R.drawable.no_icon);
        hasNetworkEnabled = hasEnabledNetwork;

        checkNetworkConnectivity();
    }

    /**
     * Without a manager the previous flag is returned unchanged.
     */
    public boolean checkNetworkConnectivity() {
        if(manager != null)
            toggleNetworkConnectedIcon(manager.isNetworkConnected());
        return hasConnectivity;
    }

    public void toggleNetworkConnectedIcon(boolean hasEnabledConnectivity) {
        hasConnectivity = hasEnabledConnectivity;
        MenuItem networkItem = null;
        if (menu != null)
            networkItem = menu.findItem(R.id.action_connected_label);
        if (networkItem != null)
            networkItem.setIcon(hasConnectivity ? R.drawable.yes_icon : R.drawable.no_icon);
    }

    public void showWifiStateToast() {

        // Wifi state 2, network on without connectivity, gets the portal message; every other
        // state gets the generic wifi error.
        if(getManager().getWifiState() != 2) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.wifi_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.wifi_portal_error), Toast.LENGTH_SHORT).show();
            }

    }

    public static boolean isCurrent() {
        return current;
    }

    public static void setCurrent(boolean current) {
        MainActivity.current = current;
    }

    public static boolean isPattern() {
        return pattern;
    }

    public static void setPattern(boolean pattern) {
        MainActivity.pattern = pattern;
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Nothing to hide when no view has the focus
        if (activity.getCurrentFocus() == null)
            return;
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Refreshes the static package-name fields on each create and resume.
     */
    public void setVariables() {
        // Retrieve package name
        PACKAGE_NAME = getPackageName();
        // This keeps the text after the last dot: "org.torvevan.eBSR" gives "eBSR". With no dot,
        // lastIndexOf returns -1 and the whole name is kept.
        PACKAGEAPP_NAME = getPackageName().substring(getPackageName().lastIndexOf(".")+1);
        // Just to be sure the mac address is set
        manager.setMacAddr();
    }

    /**
     * Value is in minutes; callers multiply it into milliseconds.
     */
    public static long getDisconnectionTime() {
        return disconnectionTime;
    }

    private void handleError() {
    }

    /**
     * Shows a modal progress dialog, then polls the manager every 5 s off the main thread until it
     * reports a connection. It waits one more second, then on the main thread dismisses both
     * dialogs and disconnects through the sync manager. The polling has no limit, so without a
     * network the non-cancelable dialog stays up.
     */
    private class searchInternetTask extends AsyncTask<Void, Void, Void> {
        MainActivity act;
        ProgressDialog dial;

        searchInternetTask(MainActivity activity) {
            super();
            act=activity;
            dial = new ProgressDialog(activity);
        }
        @Override
        protected void onPreExecute() {
            dial.setMessage(act.getString(R.string.timeout_dialog));
            dial.setCancelable(false);
            dial.setCanceledOnTouchOutside(false);
            dial.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while(!manager.isNetworkConnected()) {
                Log.d("TIMEOUT", "waiting network...");
                SystemClock.sleep(5000);
            }
            Log.d("TIMEOUT", "network reached");
            SystemClock.sleep(1000);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            dial.dismiss();
            // This is the enclosing activity's deletion dialog field, not the progress dialog
            // above.
            if(dialog != null)
                dialog.dismiss();
            getManager().getSyncManager().disconnection(act);
        }
    }
}
