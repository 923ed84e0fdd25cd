/*
 * Runs the app's server synchronization steps as Android background tasks and turns each HTTP
 * result into user feedback. Each public entry point asks the shared manager whether the network
 * is connected, then either starts one AsyncTask or shows the Wi-Fi state toast. A task shows a
 * non-cancelable spinner, sets syncing, and in doInBackground uploads local tables in up to two
 * batches and/or downloads data under a stage tag. Exceptions are recorded in the shared failed,
 * except and error fields. On the UI thread, onPostExecute passes the integer code to checkResult,
 * which reads and then clears those fields; only on success does the task update timestamps, views
 * or screens.
 */
package org.torvevan.eBSR;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.torvevan.eBSR.dialogs.EventDetailDialog;
import org.torvevan.eBSR.dialogs.VersionDialog;
import org.torvevan.eBSR.sql.DBAdapterInterface;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.RxManager;
import org.torvevan.eBSR.utils.SyncPackage;
import org.torvevan.eBSR.utils.Synchronization;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
	/**
	 * Set by background tasks when a request throws. While it is true, checkResult treats every
	 * code as a failure, even a 2xx one. It is cleared in checkResult's finally block, and also by
	 * tasks whose final download returns 200.
	 */
	boolean failed = false;
	/**
	 * Error body copied from the sync package when a connection or download does not return 200.
	 * checkResult parses it as JSON. An empty value means an empty JSON object is used, and a
	 * value containing "<html>" is handled as a portal page.
	 */
	String error = "";
	/**
	 * True from each spinner task's onPreExecute until the end of its onPostExecute.
	 * TestConnectivity never changes it.
	 */
	public boolean syncing = false;
	MainActivity mAct;
	/**
	 * Stack trace text of the last caught exception. checkResult puts it into the message saved
	 * through FileManager for server error codes, then restores this default text.
	 */
	String except = "Pas d'exception\n";

	/**
	 * mAct is the context for every Toast, resource lookup and Synchronization built by the tasks
	 * below.
	 */
	public SyncManager(MainActivity actMain) {
		mAct = actMain;
	}

	// Interprets the server code, shows the matching message and resets the error state
	public boolean checkResult(Integer ret,  String tag){
		// The message is built before the try block, so it carries the trace the background task
		// recorded in except before this call clears it.
		String httpCode = "Code serveur: " + ret;
		String exception = "Exception: " + except;
		String msg = httpCode + "\n" + exception;
		JSONObject errorObject = null;
		try {
			if(!error.isEmpty()) {
				// An HTML body ends the check at once with the portal toast and connectivity state
				// 2, whatever the code is.
				if(error.contains("<html>")) {
					Toast.makeText(mAct, mAct.getResources().getString(R.string.wifi_portal_error), Toast.LENGTH_SHORT).show();
					RxManager.getInstance().getRxNetworkConnectivityUpdate().setState(2);
					return false;
				}
				// Non-JSON text makes the JSONObject constructor throw JSONException, which sends
				// control to the catch block below.
				errorObject = new JSONObject(error);
			} else {
				errorObject = new JSONObject();
			}

			// Any 2xx or 3xx code counts as success only when no exception was recorded. For
			// example, 201 with failed false returns true, while 200 with failed true falls
			// through to the final else.
			if (ret >= 200 && ret < 400 && !failed){
				RxManager.getInstance().getRxNetworkConnectivityUpdate().setState(5);
				return true;
			}

			//HTTP 401: Unauthorized
			else if (ret == 401 && !failed){

				// getString throws JSONException when the "error" key is absent. With an empty
				// error, the empty object has no such key, so a bare 401 goes to the catch block.
				// There, 401 fails the range test and leads to the portal toast.
				if(errorObject.getString("error").equals("login_not_found")){
					Log.d("CONNECTION", "error: login not found");
					Toast.makeText(mAct, mAct.getResources().getString(R.string.html_401), Toast.LENGTH_LONG).show();
					return false;
				} else if(errorObject.getString("error").equals("wrong_password")) {
					Log.d("CONNECTION", "error: wrong password");
					Toast.makeText(mAct, mAct.getResources().getString(R.string.html_401), Toast.LENGTH_LONG).show();
					return false;
					
				}else{
					// An unrecognised 401 reason is handled like a captive portal.
					Toast.makeText(mAct, mAct.getResources().getString(R.string.wifi_portal_error), Toast.LENGTH_SHORT).show();
                    RxManager.getInstance().getRxNetworkConnectivityUpdate().setState(2);
                    return false;
				}
			}
			
			//HTTP 403: Forbidden
			else if (ret == 403 && !failed){
				// A 403 without a body throws here. In the catch block, 403 is neither at most 400
				// nor at least 404, so the portal toast is shown.
				if(errorObject.getString("error").equals("already_connect")){
					Log.d("PERMISSION", "error: already connect");
					Toast.makeText(mAct, mAct.getResources().getString(R.string.html_already_connected), Toast.LENGTH_LONG).show();
					return false;
				}
				else if(errorObject.getString("error").equals("permission_denied")){
					Log.d("PERMISSION", "error: permission denied");
					Toast.makeText(mAct, mAct.getResources().getString(R.string.html_permission_denied), Toast.LENGTH_LONG).show();
					return false;
				}else if(errorObject.getString("error").equals("site_unfinish")) {
					Log.d("CONNECTION", "error: site unfinish");
					Toast.makeText(mAct, mAct.getResources().getString(R.string.html_403_site_unfinish), Toast.LENGTH_LONG).show();
					return false;
				}
				else{
					// This portal toast for an unknown 403 reason does not set the connectivity
					// state, unlike the other portal branches.
					Toast.makeText(mAct, mAct.getResources().getString(R.string.wifi_portal_error), Toast.LENGTH_SHORT).show();
					return false;
				}
			}else if ((ret == 400 || ret == 404 || ret == 405 || ret >= 500) && !failed){
				new FileManager().saveDB(false, msg, tag);
				Toast.makeText(mAct, mAct.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				return false;
			}else{
				// Reached for the remaining codes: 0 (a task's default when its request threw
				// before assigning), 1xx, 402, 406 to 499, or any code while failed is true.
				// Control then runs the finally block and reaches the final return false.
				Toast.makeText(mAct, mAct.getResources().getString(R.string.wifi_portal_error), Toast.LENGTH_SHORT).show();
                RxManager.getInstance().getRxNetworkConnectivityUpdate().setState(2);
			}
		} catch (JSONException e) {
			// Accepts 200 to 400, 404 to 405, and 500 upward. For example, 500 and 404 pass, while
			// 401, 403 and 0 fail. The logged message here holds the JSON parsing exception, not
			// the recorded except.
			if(ret >= 200 && (ret <= 400 || ret >= 404) && (ret <= 405 || ret >= 500)){
				e.printStackTrace();
				String exc = "Exception: " + Log.getStackTraceString(e);
				msg = httpCode + "\n" + exc;
				new FileManager().saveDB(false, msg, tag);
				Toast.makeText(mAct, mAct.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				return false;
			} else {
				Toast.makeText(mAct, mAct.getResources().getString(R.string.wifi_portal_error), Toast.LENGTH_SHORT).show();
                RxManager.getInstance().getRxNetworkConnectivityUpdate().setState(2);
				return false;
			}
		} finally{
			// The finally block runs on every return path, including the early ones, so the next
			// task starts with no stale failure, error body or trace.
			failed = false;
			error = "";
			except = "Pas d'exception\n";
		}
		return false;	
	}

	/**
	 * The inventory activity is used only as the spinner's context; the upload result is reported
	 * through checkResult.
	 */
	public void syncUp(InventoryActivity inventoryActivity){
		// getManager() is static, so connectivity is checked on the shared manager instance before
		// a task is created.
		if(MainActivity.getManager().isNetworkConnected()) new SyncUpTask(inventoryActivity).execute();
		else mAct.showWifiStateToast();
	}

	public void testConnectivity(){
		// Starts the version request without a spinner and without touching the syncing flag.
		if(MainActivity.getManager().isNetworkConnected()) new TestConnectivity().execute();
		else mAct.showWifiStateToast();
	}
	
	public void connection(MainActivity act, boolean all){
		// The activity serves as both dialog context and target activity; all becomes the task's
		// flag that wipes local data after a successful login.
		if(MainActivity.getManager().isNetworkConnected()) new ConnectionTask(act,act,all).execute();
		else mAct.showWifiStateToast();
	}
	
	public void disconnection(Activity act){
		// The caller's activity hosts the dialog, while mAct is used for navigation after the
		// disconnection.
		if(MainActivity.getManager().isNetworkConnected()) new DisconnectionTask(act, mAct).execute();
		else mAct.showWifiStateToast();
	}
	
	public void startInventorySync(MainActivity act){
		System.out.println("SYNC : START INVENTORY");
		// On success the task may open InventoryActivity from act.
		if(MainActivity.getManager().isNetworkConnected()) new PatternSyncTask(act, act).execute();
		else mAct.showWifiStateToast();
	}
	
	public void lightSync(){
		System.out.println("SYNC : LIGHT SYNC");
		// The spinner's context comes from the manager's current activity rather than from mAct.
		if(MainActivity.getManager().isNetworkConnected()) new LightSyncTask(MainActivity.getManager().getAct()).execute();
		else mAct.showWifiStateToast();
	}
	
	public void retrieveSync(){
		System.out.println("SYNC : RETRIEVE SYNC");
		// On success this download is followed by an event detail dialog on the manager's current
		// activity.
		if(MainActivity.getManager().isNetworkConnected()) new RetrieveSyncTask(MainActivity.getManager().getAct()).execute();
		else mAct.showWifiStateToast();
	}
	
	public void beforeInventorySync(InventoryActivity act){
		System.out.println("SYNC : BEFORE INV");
		// On success the task calls changeView(1) on the inventory activity.
		if(MainActivity.getManager().isNetworkConnected()) new BeforeInventorySyncTask(act).execute();
		
		else mAct.showWifiStateToast();
	}
	
	public void generalSync(MainActivity act){
		System.out.println("SYNC : BEFORE INV");
		// The result is published through the network request observer; no view changes follow.
		if(MainActivity.getManager().isNetworkConnected()) new GeneralSyncTask(act).execute();
		else mAct.showWifiStateToast();
	}
	
	public void afterInventorySync(InventoryActivity act){
		System.out.println("SYNC : AFTER INV");
		// On success the task finishes the inventory activity and calls changeView(2) on mAct.
		if(MainActivity.getManager().isNetworkConnected()) new AfterInventorySyncTask(act).execute();
		else mAct.showWifiStateToast();
	}
	
	public void singleStockSync(){
		System.out.println("SYNC : SINGLESTOCK");
		// With no SingleStockActivity given, nothing is finished on success; only mAct changes
		// view.
		if(MainActivity.getManager().isNetworkConnected()) new SingleStockSyncTask(mAct).execute();
		else mAct.showWifiStateToast();
	}
	
	public void singleStockSync(SingleStockActivity single){
		System.out.println("SYNC : SINGLESTOCK");
		// The activity serves as both context and screen to finish after success.
		if(MainActivity.getManager().isNetworkConnected()) new SingleStockSyncTask(single,single).execute();
		else mAct.showWifiStateToast();
	}
	
	public void duplicate(){
		System.out.println("SYNC : DUPLICATE");
		// No connectivity check is done here; LightSyncTask calls this only after its own sync
		// succeeded. DuplicateTask is an inner class of the manager, hence the qualified creation.
		MainActivity.getManager().new DuplicateTask(MainActivity.getManager().getCurrent()).execute();
	}
	
	/**
	 * Returns as soon as the thread starts, without waiting for the logo. Any failure inside the
	 * thread is only logged, so callers never see it.
	 */
	public void getLogo() throws InterruptedException, JSONException{ 
		System.gc();
		//Http thread for logo
    	Thread http = new Thread(){
    		public void run() {
    			// The logo request runs on its own thread because network calls cannot run on the
    			// UI thread.
    			Synchronization sync = new Synchronization(mAct);
    			try {
    				sync.logoSyncDown();
    			} catch (Exception e) {
    				Log.e("[GET LOGO REQUEST]", "Error on HTTP logo getting");
    			}
    			Log.d("[GET LOGO REQUEST]", "Done with HTTP logo getting");
    		}
    	};
    	http.start();
    	System.gc();
	}

	/**
	 * Uploads local changes in two batches under the "refresh" tag, then on success stores the current time as
	 * the up timestamp.
	 */
	private class SyncUpTask extends AsyncTask<Void, Void, Integer> {
		ProgressDialog progress;
		InventoryActivity act;

		public SyncUpTask(InventoryActivity act) {
			progress = new ProgressDialog(act);
			progress.setCancelable(false);
			this.act = act;
		}

		@Override
		protected void onPreExecute(){
			// Set on the UI thread before the background work and cleared at the end of
			// onPostExecute.
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Integer response) {
			if (progress.isShowing()) progress.dismiss();
			// The tag joins the runtime simple class name with a fixed suffix and is passed to
			// FileManager when a server error is saved.
			if(checkResult(response, this.getClass().getSimpleName() + ".SyncUpTask")){
				Toast.makeText(mAct, mAct.getResources().getString(R.string.sync_ended), Toast.LENGTH_LONG).show();
			}
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			try {
				// The first batch holds nine adapters. Unlike the other tasks, it runs even when
				// the up timestamp is 0. If it throws, ret stays 0 and the second batch is
				// skipped.
				ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getRoomAdapter(), MainActivity.getManager().getOrganizerAdapter(), MainActivity.getManager().getEventAdapter(), MainActivity.getManager().getPositionAdapter(), MainActivity.getManager().getAssessmentAdapter(), MainActivity.getManager().getHesitationAdapter(), MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getRecipientAdapter(), MainActivity.getManager().getCustomValuesAdapter()},"refresh");
			} catch (Exception e) {
				Log.e("[POST REQUEST]", "Error with data posting.");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}

			try {
				// Image upload data is generated whatever the first batch returned; a
				// JSONException is only printed.
				MainActivity.getManager().generateImageSyncUp();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The second batch runs only after a 201. For example, a first batch returning 500
			// skips it, and 500 reaches checkResult, which saves the error.
			if(ret == 201){
				if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){

					try {
						// A thrown second batch forces ret to 0, so the timestamp is not updated
						// and checkResult takes its final branch.
						ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getInventoryAdapter()},"refresh");
					} catch (Exception e) {
						Log.e("[POST REQUEST WARNING]", "Error with data posting.");
						e.printStackTrace();
						failed = true;
						except = Log.getStackTraceString(e);
						ret = 0;
					}
				}else {
					ret = 201;
				}
			}

			// The up timestamp is updated only when the upload returned 201.
			if(ret == 201){
				MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
			}
			return ret;
		}
	}

	private class SingleStockSyncTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Holds the server timestamp from the download. It is applied as the down timestamp on the
		 * UI thread only after checkResult succeeds.
		 */
		long tmpTs;
		ProgressDialog progress;
		Context c;
		SingleStockActivity singleAct;

		public SingleStockSyncTask(Context c) {
			progress = new ProgressDialog(c);
			progress.setCancelable(false);
			this.c = c;
			singleAct = null;
		}
		
		public SingleStockSyncTask(Context c, SingleStockActivity singleAct) {
			progress = new ProgressDialog(c);
			progress.setCancelable(false);
			this.c = c;
			this.singleAct = singleAct;
		}
		
		protected void onPreExecute(){
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		protected void onPostExecute(Integer response) {
			// Dismissed unconditionally before the result is checked.
			progress.dismiss();
			boolean ok = checkResult(response, this.getClass().getSimpleName() + ".SingleStockSyncTask");
			if(ok){
				System.out.println("AFTER SYNC SUCCESS");
				// The down timestamp is updated only here, so a failed sync keeps the previous
				// value.
				MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
				if(singleAct != null) singleAct.finish();
				mAct.changeView(2);
			}
			// The result of the single checkResult call above is published here.
			RxManager.getInstance().getNetworkRequestObserver().setState(ok);
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();
			
			// With an up timestamp of 0, both upload batches are skipped and treated as a 201.
			if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
				try {
					// The first batch holds seven adapters under the "singlestock" tag; warnings,
					// inventory and custom values go in the second.
					ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getRoomAdapter(), MainActivity.getManager().getOrganizerAdapter(), MainActivity.getManager().getEventAdapter(), MainActivity.getManager().getPositionAdapter(), MainActivity.getManager().getAssessmentAdapter(), MainActivity.getManager().getHesitationAdapter(), MainActivity.getManager().getRecipientAdapter()},"singlestock");
				} catch (Exception e) {
					Log.e("[POST REQUEST]", "Error with data posting.");
					e.printStackTrace();
					failed = true;
					except = Log.getStackTraceString(e);
				}
			}else {
				ret = 201;
			}

			try {
				MainActivity.getManager().generateImageSyncUp();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(ret==201){
				if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
					try {
						ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getInventoryAdapter(), MainActivity.getManager().getCustomValuesAdapter()},"singlestock");
					} catch (Exception e) {
						Log.e("[POST REQUEST WARNING]", "Error with data posting.");
						e.printStackTrace();
						failed = true;
						except = Log.getStackTraceString(e);
						ret = 0;
					}
				}else {
					ret = 201;
				}
			}

			// The up timestamp is stored before the download, so a failing download still leaves
			// it updated.
			if(ret == 201){
				MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
			}
			
			try {
				// The download always runs and overwrites ret. An upload code other than 201
				// reaches checkResult only if syncDown throws before returning.
				ret = sync.syncDown(pack, "singlestock");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}
			// A 200 download clears failed, so an exception recorded during upload does not turn
			// the result into a failure.
			if(ret == 200) failed = false;
			return ret;
		}
	}
	
	private class AfterInventorySyncTask extends AsyncTask<Void, Void, Integer> {
		long tmpTs;
		ProgressDialog progress;
		InventoryActivity act;

		public AfterInventorySyncTask(InventoryActivity act) {
			progress = new ProgressDialog(act);
			progress.setCancelable(false);
			this.act = act;
		}
		
		protected void onPreExecute(){
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		protected void onPostExecute(Integer response) {
			// The spinner is dismissed at the end of doInBackground rather than here.
			if(checkResult(response, this.getClass().getSimpleName() + ".AfterInventorySyncTask")){
				System.out.println("AFTER SYNC SUCCESS");
				MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
				// The inventory activity is finished before mAct changes view.
				act.finish();
				mAct.changeView(2);
			}
			syncing= false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();
			
			if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
				try {
					// The first batch holds nine adapters, including comments and users, under the
					// "after_inventory" tag.
					ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getRoomAdapter(), MainActivity.getManager().getOrganizerAdapter(), MainActivity.getManager().getEventAdapter(), MainActivity.getManager().getPositionAdapter(), MainActivity.getManager().getAssessmentAdapter(), MainActivity.getManager().getHesitationAdapter(), MainActivity.getManager().getRecipientAdapter(), MainActivity.getManager().getCommentAdapter(), MainActivity.getManager().getUserAdapter()},"after_inventory");
				} catch (Exception e) {
					Log.e("[POST REQUEST]", "Error with data posting.");
					e.printStackTrace();
					failed = true;
					except = Log.getStackTraceString(e);
				}
			}else {
				ret = 201;
			}

			try {
				MainActivity.getManager().generateImageSyncUp();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(ret==201){
				if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
					try {
						ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getInventoryAdapter(), MainActivity.getManager().getCustomValuesAdapter()},"after_inventory");
					} catch (Exception e) {
						Log.e("[POST REQUEST WARNING]", "Error with data posting.");
						e.printStackTrace();
						failed = true;
						except = Log.getStackTraceString(e);
						ret = 0;
					}
				}else {
					ret = 201;
				}
			}

			if(ret == 201){
				MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
				// ret is reset after storing the timestamp, so if syncDown throws, checkResult
				// receives 0 rather than 201.
				ret = 0;
			}
			
			try {
				// Images are downloaded only after a 200 response.
				ret = sync.syncDown(pack, "after_inventory");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
				else sync.syncImagesDown();
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}
			// Clearing failed on 200 hides upload exceptions, as in the single stock task.
			if(ret == 200)failed = false;
			
			if (progress.isShowing()) progress.dismiss();
			return ret;
		}
	}

	private class RetrieveSyncTask extends AsyncTask<Void, Void, Integer> {
		long tmpTs;
		ProgressDialog progress;
		Context c;

		public RetrieveSyncTask(Context c) {
			progress = new ProgressDialog(c);
			progress.setCancelable(false);
			this.c = c;
		}
		
		@Override
		protected void onPreExecute(){
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Integer response) {
			if (progress.isShowing()) progress.dismiss();
			if(checkResult(response, this.getClass().getSimpleName() + ".RetrieveSyncTask")){
				Log.d("DEVICE_ID", "END RETRIEVESYNC");
				// The dialog shows the manager's current item once the latest event info has been
				// downloaded.
				new EventDetailDialog(MainActivity.getManager().getAct(), false, MainActivity.getManager().getCurrent(), "").show();
			}
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();

			try {
				// Download only: no upload runs, and no timestamp is changed in this task.
				ret = sync.syncDown(pack, "last_info_event");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error ");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}
			return ret;
		}
	}

	private class LightSyncTask extends AsyncTask<Void, Void, Integer> {
		long tmpTs;
		ProgressDialog progress;
		Context c;

		public LightSyncTask(Context c) {
			progress = new ProgressDialog(c);
			progress.setCancelable(false);
			this.c = c;
		}

		@Override
		protected void onPreExecute(){
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Integer response) {
			if (progress.isShowing()) progress.dismiss();
			if(checkResult(response, this.getClass().getSimpleName() + ".LightSyncTask")){
				// The duplication starts only after the pre-duplication sync succeeded.
				duplicate();
			}
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();
			try {
				// Here the download comes first, and the uploads depend on what it returned.
				ret = sync.syncDown(pack, "before_duplication");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error ");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}
			Log.d("[GET REQUEST]", "Done with HTTP getting");
			
			if(ret == 200) {
				// The down timestamp is stored in the background right after a 200, not deferred
				// to onPostExecute.
				MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
				// The first batch runs only when the download returned a non-empty response.
				// Otherwise ret stays 200, and the second batch, which needs 201, is skipped.
				if(pack.response != null && !pack.response.isEmpty()) {
					if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
						try {
							ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getRoomAdapter(), MainActivity.getManager().getOrganizerAdapter(), MainActivity.getManager().getEventAdapter(), MainActivity.getManager().getPositionAdapter(), MainActivity.getManager().getAssessmentAdapter(), MainActivity.getManager().getHesitationAdapter(), MainActivity.getManager().getRecipientAdapter()},"before_duplication");
						} catch (Exception e) {
							Log.e("[POST REQUEST]", "Error with data posting.");
							e.printStackTrace();
							failed = true;
							except = Log.getStackTraceString(e);
							ret = 0;
						}
					}else {
						// With an up timestamp of 0, ret becomes 201. The second block also sees 0
						// and keeps 201, so the up timestamp is still set.
						ret = 201;
					}
				}
			}
			try {
				MainActivity.getManager().generateImageSyncUp();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// For example, a 200 download with a non-empty response and a 201 first batch reaches
			// the second batch. A 200 download with an empty response returns 200 directly.
			if(ret == 201){
				if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
					try {
						ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getInventoryAdapter(), MainActivity.getManager().getCustomValuesAdapter()},"before_duplication");
					} catch (Exception e) {
						Log.e("[POST REQUEST WARNING]", "Error with data posting.");
						e.printStackTrace();
						failed = true;
						except = Log.getStackTraceString(e);
						ret = 0;
					}
				}else {
					ret = 201;
				}
			}

			if(ret == 201){
				MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
			}
			return ret;
		}
	}

	private class GeneralSyncTask extends AsyncTask<Void, Void, Integer> {
		long tmpTs;
		ProgressDialog progress;
		MainActivity act;

		public GeneralSyncTask(MainActivity act) {
			progress = new ProgressDialog(act);
			progress.setCancelable(false);
			this.act = act;
		}
		
		protected void onPreExecute(){
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		protected void onPostExecute(Integer response) {
			// checkResult's result is published directly; the spinner is dismissed only
			// afterwards.
			RxManager.getInstance().getNetworkRequestObserver().setState(checkResult(response,  this.getClass().getSimpleName() + ".BeforeInventorySyncTask"));
			if (progress.isShowing()) progress.dismiss();
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();
			
			try {
				// Follows the same download-then-upload sequence as BeforeInventorySyncTask, with
				// the same tag.
				ret = sync.syncDown(pack, "inventory_beginnig");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}
			Log.d("[GET REQUEST]", "Done with HTTP getting");
			
			if(ret == 200) {
				MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
				if(pack.response != null && !pack.response.isEmpty()) {
					if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
						try {
							ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getRoomAdapter(), MainActivity.getManager().getOrganizerAdapter(), MainActivity.getManager().getEventAdapter(), MainActivity.getManager().getPositionAdapter(), MainActivity.getManager().getAssessmentAdapter(), MainActivity.getManager().getHesitationAdapter(), MainActivity.getManager().getRecipientAdapter()},"inventory_beginnig");
						} catch (Exception e) {
							Log.e("[POST REQUEST]", "Error with data posting.");
							e.printStackTrace();
							failed = true;
							except = Log.getStackTraceString(e);
							ret = 0;
						}
					}else {
						ret = 201;
					}
				}
			}
			try {
				MainActivity.getManager().generateImageSyncUp();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(ret == 201){
				if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
					try {
						ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getInventoryAdapter(), MainActivity.getManager().getCustomValuesAdapter()},"inventory_beginnig");
					} catch (Exception e) {
						Log.e("[POST REQUEST WARNING]", "Error with data posting.");
						e.printStackTrace();
						failed = true;
						except = Log.getStackTraceString(e);
						ret = 0;
					}
				}else {
					ret = 201;
				}
			}

			if(ret == 201){
				MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
			}
			return ret;
		}
	}
	
	private class BeforeInventorySyncTask extends AsyncTask<Void, Void, Integer> {
		long tmpTs;
		ProgressDialog progress;
		InventoryActivity act;

		public BeforeInventorySyncTask(InventoryActivity act) {
			progress = new ProgressDialog(act);
			progress.setCancelable(false);
			this.act = act;
		}
		
		@Override
		protected void onPreExecute(){
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Integer response) {
			// checkResult is called once and its result kept, because the call clears the shared
			// fields.
			boolean ok = checkResult(response,  this.getClass().getSimpleName() + ".BeforeInventorySyncTask");
			RxManager.getInstance().getNetworkRequestObserver().setState(ok);
			// The result of the single checkResult call just above decides the view change.
			if(ok){
				act.changeView(1);
			}
			if (progress.isShowing()) progress.dismiss();
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();
			
			try {
				// The tag string is used exactly as the server expects it here and in the upload
				// calls.
				ret = sync.syncDown(pack, "inventory_beginnig");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}
			Log.d("[GET REQUEST]", "Done with HTTP getting");
			
			if(ret == 200) {
				MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
				if(pack.response != null && !pack.response.isEmpty()) {
					if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
						try {
							ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getRoomAdapter(), MainActivity.getManager().getOrganizerAdapter(), MainActivity.getManager().getEventAdapter(), MainActivity.getManager().getPositionAdapter(), MainActivity.getManager().getAssessmentAdapter(), MainActivity.getManager().getHesitationAdapter(), MainActivity.getManager().getRecipientAdapter()},"inventory_beginnig");
						} catch (Exception e) {
							Log.e("[POST REQUEST]", "Error with data posting.");
							e.printStackTrace();
							failed = true;
							except = Log.getStackTraceString(e);
							ret = 0;
						}
					}else {
						ret = 201;
					}
				}
			}
			try {
				MainActivity.getManager().generateImageSyncUp();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(ret == 201){
				if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
					try {
						ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getInventoryAdapter(), MainActivity.getManager().getCustomValuesAdapter()},"inventory_beginnig");
					} catch (Exception e) {
						Log.e("[POST REQUEST WARNING]", "Error with data posting.");
						e.printStackTrace();
						failed = true;
						except = Log.getStackTraceString(e);
						ret = 0;
					}
				}else {
					ret = 201;
				}
			}

			if(ret == 201){
				MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
			}
			return ret;
		}
	}

	private class PatternSyncTask extends AsyncTask<Void, Void, Integer> {
		long tmpTs;
		ProgressDialog progress;
		MainActivity act;

		/**
		 * The dialog context and the activity that starts InventoryActivity are passed separately.
		 */
		public PatternSyncTask(Context context, MainActivity act) {
			progress = new ProgressDialog(context);
			progress.setCancelable(false);
			this.act = act;
		}
		
		@Override
		protected void onPreExecute(){
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Integer response) {
			if (progress.isShowing()) progress.dismiss();
			boolean ok = checkResult(response,  this.getClass().getSimpleName() + ".PatternSyncTask");
			RxManager.getInstance().getNetworkRequestObserver().setState(ok);
			// The result of the single checkResult call above decides whether the screen opens.
			if(ok && MainActivity.getManager().getCurrent().getCurrentInv().getNew()){
				// InventoryActivity opens only for a new current inventory; otherwise the pattern
				// sync just ends.
				Intent intent = new Intent(act, InventoryActivity.class);
				act.startActivity(intent);
			}
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();
			
			try {
				// Images are downloaded only when the pattern download returned 200.
				ret = sync.syncDown(pack, "pattern");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
				else sync.syncImagesDown();
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}
			Log.d("[GET REQUEST]", "Done with HTTP getting");
			
			if(ret == 200) {
				MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
				if(pack.response != null && !pack.response.isEmpty()) {
					if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
						try {
							ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getRoomAdapter(), MainActivity.getManager().getOrganizerAdapter(), MainActivity.getManager().getEventAdapter(), MainActivity.getManager().getPositionAdapter(), MainActivity.getManager().getAssessmentAdapter(), MainActivity.getManager().getHesitationAdapter(), MainActivity.getManager().getRecipientAdapter()},"pattern");
						} catch (Exception e) {
							Log.e("[POST REQUEST]", "Error with data posting.");
							e.printStackTrace();
							failed = true;
							except = Log.getStackTraceString(e);
							ret = 0;
						}
					}else {
						ret = 201;
					}
				}
			}
			try {
				MainActivity.getManager().generateImageSyncUp();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(ret == 201){
				if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
					try {
						ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getInventoryAdapter(), MainActivity.getManager().getCustomValuesAdapter()},"pattern");
					} catch (Exception e) {
						Log.e("[POST REQUEST WARNING]", "Error with data posting.");
						e.printStackTrace();
						failed = true;
						except = Log.getStackTraceString(e);
						ret = 0;
					}
				}else {
					ret = 201;
				}
			}

			if(ret == 201){
				MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
			}
			return ret;
		}
	}

	private class DisconnectionTask extends AsyncTask<Void, Void, Integer> {
		long tmpTs;
		Activity act;
		/**
		 * This field shadows the outer mAct, so inside this task mAct means the constructor
		 * argument.
		 */
		MainActivity mAct;
		ProgressDialog progress;

		public DisconnectionTask(Activity act, MainActivity mAct) {
			this.act = act;
			this.mAct = mAct;
			progress = new ProgressDialog(this.act);
			progress.setCancelable(false);
		}

		@Override
		protected void onPreExecute(){
			syncing = true;
			// Resources come from the caller's activity, which also hosts the dialog.
			progress.setMessage(act.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Integer response) {
			if (progress.isShowing()) progress.dismiss();
			if(checkResult(response, this.getClass().getSimpleName() + ".DisconnectionTask")) {
				// On success the down timestamp is stored and the connection data cleared.
				// MainActivity is then brought back with FLAG_ACTIVITY_CLEAR_TOP, removing
				// activities above it.
				MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
				MainActivity.getManager().setConnectionData("");
				mAct.changeView(0);
				Intent intent = new Intent(act, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mAct.startActivity(intent);
			}
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();
			if (MainActivity.getManager().getLastSyncUpTimestamp() != 0) {
				try {
					ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getRoomAdapter(), MainActivity.getManager().getOrganizerAdapter(), MainActivity.getManager().getEventAdapter(), MainActivity.getManager().getPositionAdapter(), MainActivity.getManager().getAssessmentAdapter(), MainActivity.getManager().getHesitationAdapter(), MainActivity.getManager().getRecipientAdapter()}, "disconnection");
				} catch (Exception e) {
					Log.e("[POST REQUEST]", "Error with data posting.");
					e.printStackTrace();
					failed = true;
					except = Log.getStackTraceString(e);
				}
			}else {
				ret = 201;
			}
			try {
				MainActivity.getManager().generateImageSyncUp();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ret == 201 ) {
				if(MainActivity.getManager().getLastSyncUpTimestamp() != 0){
					try {
						ret = sync.syncUp(new DBAdapterInterface[]{MainActivity.getManager().getWarningAdapter(), MainActivity.getManager().getInventoryAdapter(), MainActivity.getManager().getCustomValuesAdapter()}, "disconnection");
					} catch (Exception e) {
						Log.e("[POST REQUEST WARNING]", "Error with data posting.");
						e.printStackTrace();
						failed = true;
						except = Log.getStackTraceString(e);
						ret = 0;
					}
				}else {
					ret = 201;
				}
			}

			if(ret == 201){
				MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
				// ret is reset so that a thrown download reports 0 instead of the upload's 201.
				ret = 0;
			}
			
			try {
				ret = sync.syncDown(pack, "disconnection");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
			}
			if (ret == 200) {
				failed = false;
				try {
					// The server disconnection runs only after a 200 download. Its exception is
					// only printed and does not change the 200 result.
					sync.disconnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ret = 200;
			}
			return ret;
		}
	}

	private class ConnectionTask extends AsyncTask<Void, Void, Integer> {
		long tmpTs;
		ProgressDialog progress;
		MainActivity act;
		Context c;
		/**
		 * Holds the constructor's all flag. When true, local files, both timestamps and the
		 * database are wiped after a successful connection and before the download.
		 */
		boolean empty;

		public ConnectionTask(Context c, MainActivity act, boolean all) {
			progress = new ProgressDialog(c);
			progress.setCancelable(false);
			this.act = act;
			this.c = c;
			empty = all;
		}

		@Override
		protected void onPreExecute(){
			syncing = true;
			progress.setMessage(mAct.getResources().getString(R.string.synchronisation));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Integer response) {
			if (progress.isShowing()) progress.dismiss();
			// null means the server version differs from the app. checkResult is not called, so
			// the shared failure fields are not cleared on this path.
			if(response == null) {
				new VersionDialog(act).show();
			} else {
				if(checkResult(response, this.getClass().getSimpleName() + ".connectionTask")){
					act.changeView(2);
					Toast.makeText(mAct, mAct.getResources().getString(R.string.sync_ended), Toast.LENGTH_LONG).show();
					// A down timestamp of 0 marks a first connection. That path sets both
					// timestamps, fetches the logo and resets the stock id; later connections only
					// update the down timestamp.
					if(MainActivity.getManager().getLastSyncDownTimestamp() == 0){
						MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
						MainActivity.getManager().setLastSyncUpTimestamp(DataManager.getCurrentTimeMillis());
						try {
							getLogo();
						} catch (Exception e) {
							e.printStackTrace();
						}
						MainActivity.getManager().resetStockId();
					}else{
						MainActivity.getManager().setLastSyncDownTimestamp(tmpTs);
					}
				}else if(response == 401 || response == 403){
					//Do nothing
				} else {
					// On other failures, the server-side disconnection runs on a plain thread
					// because network calls cannot run on the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								new Synchronization(mAct).disconnection();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
			syncing = false;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			Synchronization sync = new Synchronization(mAct);
			SyncPackage pack = new SyncPackage();
			
			Log.d("DEBUG", "START DO IN BG");
			try {
				// For example, a response of "12" with a local version code of 11 returns null. A
				// non-numeric response makes parseInt throw; the catch only records the trace, and
				// the connection still proceeds.
				ret = sync.versionCheck(pack);
				if(ret == 200 && Integer.parseInt(pack.response)  != MainActivity.getManager().getVersionCode()){
					return null;
				}
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
				except = Log.getStackTraceString(e);
			}
			Log.d("[GET REQUEST]", "Done with HTTP getting");
			
			try {
				ret = sync.connection(pack);
				// A connection code other than 200 returns at once with the error body copied, so
				// no wipe or download happens.
				if (ret != 200) {
					error = pack.error;
					return ret;
				}
				if (empty) {
					// The wipe happens before the download, so the downloaded data fills an empty
					// database with reset timestamps.
					FileManager.emptyFiles();
					MainActivity.getManager().setLastSyncDownTimestamp(0);
                    MainActivity.getManager().setLastSyncUpTimestamp(0);
					MainActivity.getManager().getSqlManager().cleanDb();
				}
			} catch (Exception e) {
				// Exceptions here are recorded in failed and the download below is skipped.
				e.printStackTrace();
				failed = true;
				except = Log.getStackTraceString(e);
				return ret;
			}
			
			try {
				// The package is reset so that values left by the version check and connection do
				// not carry into the download.
				pack.reset();
				ret = sync.syncDown(pack, "connection");
				tmpTs = pack.ts;
				if(ret != 200) error = pack.error;
				else sync.syncImagesDown();
			} catch (Exception e) {
				failed = true;
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
				except = Log.getStackTraceString(e);
			}

			return ret;
		}
	}

	private class TestConnectivity extends AsyncTask<Void, Void, Integer> {
		/**
		 * Stays 0 if the version check throws, and checkResult then shows the portal toast.
		 */
		private int ret;
		private String response = "";

		public TestConnectivity() {}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// A null context is passed because this check shows no dialog of its own.
			Synchronization sync = new Synchronization(null);
			SyncPackage pack = new SyncPackage();
			try {
				ret = sync.versionCheck(pack);
				if (ret == 200) response = pack.response;
			} catch (Exception e) {
				Log.e("[GET REQUEST]", "Error");
				e.printStackTrace();
			}
			Log.d("[GET REQUEST]", "Done with HTTP getting");
			Log.d("VERSION", "HTTP: " + ret);

			return ret;
		}

		/**
		 * Only checkResult's side effects matter here. For example, 200 with failed false sets
		 * connectivity state 5 without any toast.
		 */
		@Override
		protected void onPostExecute(Integer result) {checkResult(result, this.getClass().getSimpleName() + ".TestConnectivityTask");
		}

	}

}
