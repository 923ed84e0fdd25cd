/*
 * Hosts a five-screen flow for one stock item inside single_stock_container, starting on the room
 * screen. It holds the stock being edited, the stocks of its room, the current picture string and
 * a hesitation id that the fragments read and set through the accessors. An inactivity timer
 * mirrors MainActivity's, using the same 360-minute length, but it runs on every screen. On expiry
 * it waits for a network, resets the manager's stock id and disconnects through a newly created
 * SyncManager.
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

import java.util.ArrayList;

import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.fragments.single.SingleStockFragment;
import org.torvevan.eBSR.fragments.single.SingleStockPictureFragment;
import org.torvevan.eBSR.fragments.single.SingleStockPictureViewerFragment;
import org.torvevan.eBSR.fragments.single.SingleStockPinFragment;
import org.torvevan.eBSR.fragments.single.SingleStockRoomFragment;

public class SingleStockActivity extends Activity {

    /**
     * Static, so it is shared by every instance; changeView stores 0 to 4 here.
     */
    private static int fragmentIndex;
    /**
     * Set in onCreate to the current time in milliseconds.
     */
    private long hesitationId;
    private Stock stock;
    private ArrayList<Stock> stocksInRoom;
    /**
     * Starts empty rather than null.
     */
    private String currentPicture = "";
    private CountDownTimer countDownTimer;
    private boolean isTimerRunning = false;

    /**
     * Unlike MainActivity there is no screen check; countDownTimer must already have been built in
     * onResume.
     */
    public void startCountDownTimer() {
        countDownTimer.start();
        isTimerRunning = true;
        Log.d("COUNTDOWN", "SingleStockActivity TIMER STARTED");
    }

    public void stopCountDownTimer() {
        countDownTimer.cancel();
        isTimerRunning = false;
        Log.d("COUNTDOWN", "SingleStockActivity TIMER STOPPED");
    }

    @Override
    protected void onResume() {
        super.onResume();

        final long disconnectionTime = MainActivity.getDisconnectionTime();

        // Initialize countdown timer
        if (countDownTimer == null) {
            // Same arithmetic as MainActivity: 360 minutes is 21,600,000 ms, with a log every 10
            // s.
            countDownTimer = new CountDownTimer(disconnectionTime * 60 * 1000, 10 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("COUNTDOWN", "SingleStockActivity " + millisUntilFinished / 60000L + "." +
                            millisUntilFinished % 60000L + " min. until disconnection");
                }

                @Override
                public void onFinish() {
                    isTimerRunning = false;
                    timeout();
                }
            };
            startCountDownTimer();
        } else if (!isTimerRunning) {
            startCountDownTimer();
        }


    }

    /**
     * A pause caused by the screen turning off leaves the countdown running.
     */
    @Override
    protected void onPause() {
        super.onPause();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        if(isScreenOn) {
            stopCountDownTimer();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set layout file
        setContentView(R.layout.activity_single_stock);

        // Set variables
        setFragmentIndex(0);
        // The current-time value is reused as this session's hesitation id.
        setHesitationId(DataManager.getCurrentTimeMillis());
        // Clears what the shared manager holds as current before the flow begins.
        MainActivity.getManager().setCurrent(null);

        // A fresh Stock, so getStock does not return null before a fragment sets one.
        stock = new Stock();

        // Check to see whether we have been called by waking up the application or by clicking
        // the application icon
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.single_stock_container, SingleStockRoomFragment.newInstance()).commit();
    }

    /**
     * Called from onFinish; while a sync is running the countdown simply starts over.
     */
    public void timeout() {
        Log.d("COUNTDOWN", "SingleStockActivity DISCONNECTION");
        Toast.makeText(this, getString(R.string.timeout_dialog), Toast.LENGTH_LONG)
                .show();
        if(!MainActivity.getManager().getSyncManager().syncing) {
            searchInternetTask searchInternetTask = new searchInternetTask(this);
            searchInternetTask.execute();
        } else {
            startCountDownTimer();
        }
    }

    /**
     * The timer is stopped as the activity finishes, so no pending onFinish calls timeout on it.
     */
    @Override
    public void finish() {
        super.finish();
        stopCountDownTimer();
    }

    /**
     * Each finger-down restarts the countdown, whatever the screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Timer is reset
            Log.d("COUNTDOWN", "SingleStockActivity TIMER RESET");
            stopCountDownTimer();
            startCountDownTimer();
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
    }

    /**
     * Ids 0 to 4 pick room, stock, picture, picture viewer and pin screens; any other id only
     * records the index. Every case uses commit, which throws if it runs after
     * onSaveInstanceState.
     */
    public void changeView(int viewId) {

        // Set the current fragment index to that accessed
        setFragmentIndex(viewId);

        FragmentManager fragmentManager = getFragmentManager();

        switch (viewId) {
            case 0:
                fragmentManager.beginTransaction()
                        .replace(R.id.single_stock_container, SingleStockRoomFragment.newInstance()).commit();
                break;
            case 1:
                fragmentManager.beginTransaction()
                        .replace(R.id.single_stock_container, SingleStockFragment.newInstance()).commit();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .replace(R.id.single_stock_container, SingleStockPictureFragment.newInstance()).commit();
                break;
            case 3:
                fragmentManager.beginTransaction()
                        .replace(R.id.single_stock_container, SingleStockPictureViewerFragment.newInstance()).commit();
                break;
            case 4:
                fragmentManager.beginTransaction()
                        .replace(R.id.single_stock_container, SingleStockPinFragment.newInstance()).commit();
                break;
        }

    }

    /**
     * Back presses are ignored; screens move only through changeView.
     */
    @Override
    public void onBackPressed() {

    }

    public static int getFragmentIndex() {
        return fragmentIndex;
    }

    public static void setFragmentIndex(int fragmentIndex) {
        SingleStockActivity.fragmentIndex = fragmentIndex;
    }

    public Stock getStock() {
        return stock;
    }

    public void setStock(Stock stock) {
        this.stock = stock;
    }

    public String getCurrentPicture() {
        return currentPicture;
    }

    public void setCurrentPicture(String currentPicture) {
        this.currentPicture = currentPicture;
    }

    public long getHesitationId() {
        return hesitationId;
    }

    public void setHesitationId(long hesitationId) {
        this.hesitationId = hesitationId;
    }

    public ArrayList<Stock> getStocksInRoom() {
        return stocksInRoom;
    }

    public void setStocksInRoom(ArrayList<Stock> stocksInRoom) {
        this.stocksInRoom = stocksInRoom;
    }



    /**
     * Polls every second rather than every five and logs nothing. Afterwards it builds a new
     * SyncManager around the manager's activity and resets the stock id before disconnecting.
     */
    private class searchInternetTask extends AsyncTask<Void, Void, Void> {
        SingleStockActivity act;
        ProgressDialog dial;

        searchInternetTask(SingleStockActivity activity) {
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
            while(!MainActivity.getManager().isNetworkConnected()) {
                SystemClock.sleep(1000);
            }
            SystemClock.sleep(1000);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            dial.dismiss();
            SyncManager mgr = new SyncManager(MainActivity.getManager().getAct());
            MainActivity.getManager().resetStockId();
            mgr.disconnection(act);
        }
    }
}
