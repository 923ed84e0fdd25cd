/*
 * Shows the splash layout and records the app package name in two static fields. It then makes
 * sure storage and Wi-Fi state permissions are held, asking for them on API 23 and later when any
 * is missing. Once permissions are settled, a background task calls Synchronization.versionCheck
 * to fill a SyncPackage. Two seconds after that task ends, MainActivity starts with the HTTP code
 * as the "response" extra and, only on HTTP 200 with a numeric body, the server version as the
 * "version" extra. The splash then finishes.
 */
package org.torvevan.eBSR;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.torvevan.eBSR.utils.SyncPackage;
import org.torvevan.eBSR.utils.Synchronization;

/**
 * Splash Activity.
 * Shows the splash screen when starting the app for a minimum of 2 seconds and checks the version available on the server
 */
public class Splash extends Activity {

    private boolean isConnected;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * requestPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE = 909;
    /**
     * Static fields are written in onCreate, so other classes can read them only after the splash
     * has run.
     */
    public static String PACKAGE_NAME; //Full package name of the app
    public static String PACKAGEAPP_NAME; //Last segment of the package name
    private boolean devMode = false;

    /**
     * Called when the activity is first created.
     * Checks marshmallow storage permission
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With devMode set, every VM violation that StrictMode detects is logged and then ends the
        // process.
        if (devMode) StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        PACKAGE_NAME = getPackageName();
        // Keeps the text after the last dot, e.g. "org.torvevan.eBSR" gives "eBSR"; with no dot,
        // lastIndexOf returns -1 and the whole name is kept.
        PACKAGEAPP_NAME = getPackageName().substring(getPackageName().lastIndexOf(".")+1);
        // Check if we have write permission
        boolean permissionValidated = checkPermissions();
        // If permissions are already held, the version check starts at once; otherwise it starts
        // from onRequestPermissionsResult after the user answers.
        if (permissionValidated) {
            new FetchVersion().execute();
        }
        else requestPermissions();
    }

    private boolean checkPermissions() {
        // Before API 23 the manifest grants these permissions at install, so the check passes
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionWifi = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);

            // All three must be granted; if any one is missing, requestPermissions asks for all
            // three again.
            return permissionRead == PackageManager.PERMISSION_GRANTED && permissionWifi == PackageManager.PERMISSION_GRANTED && permission == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public void requestPermissions() {
        // Only reached when checkPermissions failed, which can only happen on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_WIFI_STATE},MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE);
    }

    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The grantResults order follows the array passed in requestPermissions: read, write,
            // then Wi-Fi state.
            case MY_PERMISSIONS_REQUEST_READ_WRITE_STORAGE: {
                Log.d("DEBUG", Arrays.toString(permissions));
                Log.d("DEBUG", Arrays.toString(grantResults));
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                }
                else {
                    // A refusal only shows a message; startup goes on.
                    Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
                }
                // The version check runs whether or not permission was granted, so the splash
                // always moves on to MainActivity.
                new FetchVersion().execute();
            }
        }
    }

    /**
     * Disables the backward button
     */
    @Override
    public void onBackPressed() {}

    /**
     * Task checking the server version while showing splash screen
     */
    private class FetchVersion extends AsyncTask<Void, Void, Integer> {
        /**
         * Holds the server body only after HTTP 200; otherwise it stays empty.
         */
        private String response = "";
        /**
         * Stays 0 if versionCheck throws, so MainActivity then receives 0 as the response code.
         */
        private int ret;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            Synchronization synchronizer = new Synchronization(null);
            SyncPackage sp = new SyncPackage();
            try {
                ret = synchronizer.versionCheck(sp);
                // versionCheck fills sp.response, which is copied only on success.
                if (ret == HttpURLConnection.HTTP_OK) response = sp.response;
            }
            catch (Exception e) {
                Log.e("[GET REQUEST]","Error");
                e.printStackTrace();
            }
            Log.d("[GET REQUEST]","Done with HTTP getting");
            Log.d("VERSION","HTTP: " + ret);

            // onPostExecute reads the field ret rather than this return value; both hold the same
            // code.
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The Handler posts to the main thread, and the 2000 ms delay starts only once the
            // version check has finished, so the splash lasts at least 2 s plus the network time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    //MainActivity part
                    Intent mainIntent = new Intent(Splash.this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    // A body of "12" puts version 12; a body of "abc" throws
                    // NumberFormatException, so no version key is set and a connection-error toast
                    // appears.
                    if (ret == HttpURLConnection.HTTP_OK) {
                        try {
                            bundle.putInt("version",Integer.parseInt(response));
                        }
                        catch(Exception e) {
                            Log.e("[GET REQUEST]","Error");
                            e.printStackTrace();
                            Toast.makeText(getApplication(),getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Always set, so MainActivity can tell success (200) from failure (another
                    // code, or 0 after an exception).
                    bundle.putInt("response",ret);
                    mainIntent.putExtras(bundle);
                    Splash.this.startActivity(mainIntent);
                    Splash.this.finish();
                }
            }, 2000);
        }
    }

}
