/*
 * Hosts one stock fragment at a time in R.id.stock_container; changeView swaps it by index and
 * keeps that index in a static field. An inactivity countdown, sized in minutes by
 * MainActivity.getDisconnectionTime(), restarts on each touch-down. onPause stops it only while
 * the screen is on, and onResume starts it again. When it expires, timeout shows a toast. If no
 * sync is running, searchInternetTask shows a blocking dialog until the network is back, writes
 * the current inventory record, and hands off to SyncManager.disconnection. If a sync is running,
 * the countdown simply starts over.
 */
package org.torvevan.eBSR;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.fragments.full.FullPictureFragment;
import org.torvevan.eBSR.fragments.full.FullPictureViewerFragment;
import org.torvevan.eBSR.fragments.full.FullPinFragment;
import org.torvevan.eBSR.fragments.full.FullPinViewerFragment;
import org.torvevan.eBSR.fragments.full.FullStockFragment;
import org.torvevan.eBSR.sql.InventoryDBAdapter;

public class StockActivity extends Activity {

    /**
     * Static so that getFragmentIndex works without an instance; onCreate resets it to 0.
     */
    private static int fragmentIndex;
    private CountDownTimer countDownTimer;
    /**
     * CountDownTimer cannot report whether it runs, so this flag lets onResume avoid a second
     * start.
     */
    private boolean isTimerRunning = false;

    /**
     * Needs countDownTimer, which is created in the first onResume.
     */
    public void startCountDownTimer() {
        countDownTimer.start();
        isTimerRunning = true;
        Log.d("COUNTDOWN", "StockActivity TIMER STARTED");
    }

    public void stopCountDownTimer() {
        countDownTimer.cancel();
        isTimerRunning = false;
        Log.d("COUNTDOWN", "StockActivity TIMER STOPPED");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);
        setFragmentIndex(0);
        // After recreation the FragmentManager restores the earlier fragment, so the first one is
        // added only on a fresh start to avoid duplicates.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.stock_container, FullPinViewerFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        long disconnectionTime = MainActivity.getDisconnectionTime();
        if (countDownTimer == null) {
            // Minutes become milliseconds, e.g. 5 gives 300000 ms; ticks every 10 s only log. The
            // timer is built once per instance, so a later change to the disconnection time is not
            // picked up here.
            countDownTimer = new CountDownTimer(disconnectionTime*1000*60, 10000) {
                public void onTick(long millisUntilFinished) {
                    // The part after the dot is the remaining milliseconds, not seconds: 150000 ms
                    // logs "2.30000".
                    Log.d("COUNTDOWN","StockActivity " + millisUntilFinished / (1000 * 60) + "." + millisUntilFinished % ((1000 * 60)) + " min. until disconnection");
                }
                public void onFinish() {
                    // Cleared before timeout so that a later onResume or a deferred restart can
                    // start the timer again.
                    isTimerRunning = false;
                    timeout();
                }
            };
            startCountDownTimer();
        }
        else {
            if (!isTimerRunning) { startCountDownTimer(); }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen off the timer keeps running through the pause, so locking the device
        // does not delay disconnection.
        if (powerManager.isScreenOn()) {
            stopCountDownTimer();
        }
    }

    public void timeout() {
        Log.d("COUNTDOWN","StockActivity DISCONNECTION");
        Toast.makeText(this,getString(R.string.timeout_dialog),Toast.LENGTH_LONG).show();
        // While a sync is in progress, disconnection is put off by one full countdown period.
        if (!MainActivity.getManager().getSyncManager().syncing) new searchInternetTask(this).execute();
        else startCountDownTimer();
    }

    /**
     * Disables the return button
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Indices 0 to 4 pick a fragment; any other value only updates the stored index. Indices 1 to
     * 4 get tags for findFragmentByTag; index 0 gets none.
     */
    public void changeView(int index){
        setFragmentIndex(index);
        FragmentManager fm = getFragmentManager();
        switch(index) {
            case 0:
                fm.beginTransaction().replace(R.id.stock_container, FullPinViewerFragment.newInstance()).commit();
                break;
            case 1:
                fm.beginTransaction().replace(R.id.stock_container, FullStockFragment.newInstance(),"FullStock").commit();
                break;
            case 2:
                fm.beginTransaction().replace(R.id.stock_container, FullPinFragment.newInstance(),"FullPinStock").commit();
                break;
            case 3:
                fm.beginTransaction().replace(R.id.stock_container, FullPictureFragment.newInstance(),"FullPic").commit();
                break;
            case 4:
                fm.beginTransaction().replace(R.id.stock_container, FullPictureViewerFragment.newInstance(),"FullPicView").commit();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        stopCountDownTimer();
        Log.d("COUNTDOWN","StockActivity TIMER SHUTDOWN");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN restarts the timer, so each gesture counts once; the event is still
        // dispatched normally.
        if(ev.getAction()== MotionEvent.ACTION_DOWN) {
            stopCountDownTimer();
            startCountDownTimer();
            Log.d("COUNTDOWN","StockActivity RESET TIMER");
        }
        return super.dispatchTouchEvent(ev);
    }

    public static int getFragmentIndex() { return fragmentIndex; }

    public static void setFragmentIndex(int param) {  fragmentIndex = param; }

    /**
     * Check if any internet connection is available and wait before continuing if the user changed its mobile status
     */
    private class searchInternetTask extends AsyncTask<Void, Void, Void> {
        StockActivity act; //StockActivity reference
        ProgressDialog dial; //"Waiting for internet connection" dialog

        /**
         * Constructor of the AsyncTask.
         * Prepare the dialog button
         * @param context StockActivity
         */
        searchInternetTask(StockActivity context) {
            super();
            act = context;
            dial = new ProgressDialog(act);
        }

        @Override
        protected void onPreExecute() {
            dial.setMessage(act.getString(R.string.timeout_dialog));
            // The user cannot dismiss the dialog; it stays until doInBackground returns.
            dial.setCancelable(false);
            dial.setCanceledOnTouchOutside(false);
            dial.show();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            dial.dismiss();
            SyncManager sync = new SyncManager(MainActivity.getManager().getAct());
            InventoryDBAdapter inventory = MainActivity.getManager().getInventoryAdapter();
            Event eventInDB = MainActivity.getManager().getCurrent();
            inventory.open();
            // Writes the current event's current inventory back with the present time and the
            // fixed values shown, before the disconnection starts.
            inventory.updateInventory(eventInDB.getCurrentInv().getDbId(), eventInDB.getCurrentInv().getUid(), DataManager.getCurrentTimeMillis(), 0, false, "", 0);
            inventory.close();
            sync.disconnection(act);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Polls once per second on the background thread for as long as there is no network,
            // then waits one more second before returning.
            while(!MainActivity.getManager().isNetworkConnected()) {
                SystemClock.sleep(1000);
            }
            SystemClock.sleep(1000);
            return null;
        }
    }
}
