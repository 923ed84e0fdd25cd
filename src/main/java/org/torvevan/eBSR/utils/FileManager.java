package org.torvevan.eBSR.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used for saving and accessing files on smart devices. There are many methods used to store files, such as images, opening streams to write things, etc.
 */
public class FileManager {
	/**
	 * Path indice for the "Pictures" folder
	 */
	public static final int PICTURE = 0;
	/**
	 * Path indice for the "Signatures" folder
	 */
	public static final int SIGNATURE = 1;
	/**
	 * Path indice for the "Reports" folder
	 */
	public static final int REPORT = 2;
	/**
	 * Path indice for the "Inventories" folder
	 */
	public static final int INVENTORY = 3;
	/**
	 * Path indice for the "Plans" folder
	 */
	public static final int PLAN = 4;
	/**
	 * Path indice for the "Backup" folder
	 */
	public static final int BACKUP = 5;
	/**
	 * Path indice for the "Crashes" folder
	 */
	public static final int CRASHES = 6;

	/**
	 * Generate folders when application is launched
	 */
	public void prepareDirectories(){
		// Create all folders
		createDirIfNotExists("eBSR/");
		// mkdirs also creates missing parents, so each call stands alone. This list must stay the
		// same as the one in emptyFiles.
		createDirIfNotExists("eBSR/Pictures/");
		createDirIfNotExists("eBSR/Signatures/");
		createDirIfNotExists("eBSR/Reports/");
		createDirIfNotExists("eBSR/Inventories/");
		createDirIfNotExists("eBSR/Plans/");
		createDirIfNotExists("eBSR/Backup/");
		createDirIfNotExists("eBSR/Crashes/");
		
	}
	
	/**
	 * Gives the path where the file is stored on the memory
	 * @param code =
	 *  [0] = Pictures<br>
	 *  [1] = Signatures<br>
	 *  [2] = Reports<br>
	 *  [3] = Inventories<br>
	 *  [4] = Plans<br>
	 *  [5] = Backups<br>
	 *  [6] = Crashes<br>
	 * @return Path where you store or query the file
	 * @see FileManager#PICTURE
	 * @see FileManager#PLAN
	 * @see FileManager#INVENTORY
	 * @see FileManager#SIGNATURE
	 * @see  FileManager#BACKUP
	 * @see  FileManager#CRASHES
	 * @see  FileManager#REPORT
	 */
	public static String getDirPath(int code){
		// An unknown code gives an empty prefix, so callers end up with a bare relative file name.
		switch(code){
		default : return "";
		case PICTURE : return Environment.getExternalStorageDirectory().getPath() + "/eBSR/Pictures/";
		case SIGNATURE : return Environment.getExternalStorageDirectory().getPath() + "/eBSR/Signatures/";
		case REPORT : return Environment.getExternalStorageDirectory().getPath() + "/eBSR/Reports/";
		case INVENTORY : return Environment.getExternalStorageDirectory().getPath() + "/eBSR/Inventories/";
		case PLAN : return Environment.getExternalStorageDirectory().getPath() + "/eBSR/Plans/";
		case BACKUP : return Environment.getExternalStorageDirectory().getPath() + "/eBSR/Backup/";
		case CRASHES : return Environment.getExternalStorageDirectory().getPath() +"/eBSR/Crashes/";
		}
	}
	
	/**
	 * Get the total number of crashes that have not been sent to the server yet
	 * @return Number of crashes still stored in the memory
	 */
	public static int getCrashTotal(){
		// Expects the Crashes folder to exist, as prepareDirectories creates it. listFiles gives
		// null for a missing folder.
		File dir = new File(getDirPath(CRASHES));
		File[] files = dir.listFiles();
		return files.length;
	}
	
	/**
	 * Save the crash trace in a file on the disk
	 * @param time Trace timestamp
	 * @param trace Trace to save
	 */
	public static void saveCrash(long time, String trace) {
		// One file per crash, named by its millisecond timestamp. A second crash in the same
		// millisecond overwrites the first.
		File file = new File(getDirPath(CRASHES) + String.valueOf(time) + ".txt");
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			// Written in the platform default charset. readLastCrash reads it back with
			// FileReader, which uses the same one.
			stream.write(trace.getBytes());
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
	/**
	 * Generate a JSONObject from a Throwable
	 * @param c Android Context
	 * @param ex Throwable
	 * @param timestamp Stack timestamp
	 * @return A JSONObject to be sent to the server
	 */
	public static JSONObject generateStack(Context c,Throwable ex, long timestamp){
		// Resulting shape: {"crashes": {"<timestamp>": {"message", "stack", "device", "config"}}}.
		JSONObject saveObj = new JSONObject();
		JSONObject stackIdJSON = new JSONObject();
		JSONObject stackJSON = new JSONObject();
		JSONArray stackTrace = new JSONArray();
		
		// The frames are copied here first, because fillInStackTrace below resets the throwable's
		// trace to the current call site.
		StackTraceElement[] stackArray = ex.getStackTrace();
		for (StackTraceElement stackTraceElement : stackArray) {
			stackTrace.put(stackTraceElement);
		}
		
		String androidID = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Gives, for example, "SDK = 23/ DEVICE = <model>/ VERSION = 6.0/ eBSR = <app version>".
		String config = "SDK = " + Build.VERSION.SDK_INT + "/ DEVICE = " + Build.MODEL +"/ VERSION = "+ Build.VERSION.RELEASE + "/ eBSR = "+MainActivity.getManager().getAppVersion();
		
		try {
			stackJSON.put("message", ex.fillInStackTrace());
			stackJSON.put("stack", stackTrace);
			stackJSON.put("device", androidID);
			stackJSON.put("config", config);
			
			stackIdJSON.put(String.valueOf(timestamp), stackJSON);
			saveObj.put("crashes",stackIdJSON);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		return saveObj;
	}
	
	/**
	 * Compress a String with java.util.zip.GZIPOutputStream
	 * @param str String to compress
	 * @return byte[] byte array of the compressed string
	 * @throws IOException An IOException
	 */
	public static byte[] compress(String str) throws IOException {
		ByteArrayOutputStream obj = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(obj);
			gzip.write(str.getBytes("UTF-8"));
		} finally {
			// The stream must be closed before toByteArray is read. Closing writes the last
			// deflate block and the gzip trailer, and without them the bytes cannot be
			// decompressed.
			if (gzip != null) {
				try {
					gzip.close();
				} catch (IOException ignore) {
				}
			}
		}
		return obj.toByteArray();
	}

	/**
	 * Decompress a byte array with java.util.zip.GZIPInputStream
	 * @param data byte[] to decompress
	 * @return String containing old representation
	 * @throws IOException an IOException
	 */
	public static String decompress(byte[] data) throws IOException { 
			ByteArrayInputStream byteStream = new ByteArrayInputStream( data ); 
			// Expects bytes produced by compress. Data without a gzip header makes this
			// constructor throw IOException.
			GZIPInputStream gzipStream = new GZIPInputStream( byteStream , 8192 );

			ByteArrayOutputStream string = new ByteArrayOutputStream();
			byte[] temp = new byte[8192]; 

			while(true)
			{ 
			     int read = gzipStream.read(temp); 
			     if(read == -1){ break; }
			     string.write(temp, 0, read); 
			} 

			gzipStream.close(); 
			byteStream.close();
			return string.toString("UTF-8"); 
			
			}
	
	
	/**
	 * Resize a bitmap
	 * @param bitmap original bitmap
	 * @param width new width
	 * @param height new height
	 * @return resized bitmap
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
	        int widthBM = bitmap.getWidth();
	        int heightBM = bitmap.getHeight();

	        float scaleWidth = ((float) height) / widthBM;
	        float scaleHeight = ((float) width) / heightBM;
	        
	        Matrix matrix = new Matrix();
	        matrix.postScale(scaleWidth, scaleHeight);

	        // Filter false gives nearest-neighbour scaling, with no smoothing between pixels.
	        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, widthBM, heightBM, matrix, false);
	        
	        return resizedBitmap;
	    }
	
	/**
	 * Convert a bitmap to a string
	 * @param bmp A Bitmap
	 * @return A Base64 String representation of the bitmap
	 */
	public static String encodeToBase64(Bitmap bmp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 25 of 100 keeps the string short at the cost of visible artefacts. The output is
		// always JPEG, whatever the source format.
		bmp.compress(Bitmap.CompressFormat.JPEG, 25, baos);
		byte[] imageBytes = baos.toByteArray();
		// DEFAULT inserts a line break every 76 characters. The decoders below accept them.
		String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
		return encodedImage;
	}

	/**
	 * Decode a Base64 to a Bitmap
	 * @param b64 The String in Base64 to decode
	 * @return A Bitmap or null
	 */
	public static Bitmap easyDecodeBase64(String b64) {
		byte[] decodedByte = Base64.decode(b64, Base64.DEFAULT);
		// Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
		// returns null for bytes it cannot read as an image.
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	/**
	 * Decode a Base64 to a Bitmap, raising the sampling while decoding runs out of memory
	 * @param b64 The String in Base64 to decode
	 * @param px Unused
	 * @param maxSampling Value divided by 1024 to get the first sampling
	 * @return A Bitmap or null
	 */
	public static Bitmap decodeBase64(String b64, int px, int maxSampling) {
		BitmapFactory.Options ops = new BitmapFactory.Options();
		// Integer division happens before the float conversion. For example, maxSampling 2048
		// gives 2, 1500 gives 1, and anything below 1024 gives 0, which the decoder treats like 1.
		float sample = maxSampling / 1024;
		Bitmap bm = null;
		ops.inPurgeable = true;
		ops.inDither = false;
		// Each failed attempt raises inSampleSize by one, and each side is divided by that factor.
		// The loop stops at the first bitmap or once sample reaches 10, so 2048 tries 2 to 9 and
		// then returns null.
		do {
			ops.inSampleSize = (int) sample;
			try {
				byte[] decodedByte = Base64.decode(b64, Base64.DEFAULT);
				bm = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length, ops);
			} catch (OutOfMemoryError ex) {
				Log.e("FileManager : ", "Error decoding image at sampling " + sample + ", resampling.." + ex);
				// Requests a collection before retrying at the next sample size.
				System.gc();
			}
			sample++;
						
		} while (bm == null && sample < 10);
		
		return bm;
	}

	/**
	 * Save an image in a directory
	 * @param bm Bitmap
	 * @param path Path
	 * @return Absolute path of the saved image
	 * @throws IOException an IOException
	 */
	public String saveResImgInDir(Bitmap bm, File path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100. saveImgInDir below is identical except for quality 75.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		FileOutputStream fos = new FileOutputStream(path);
		fos.write(out.toByteArray());
		fos.flush();
		fos.close();
		// Recycles the caller's bitmap after writing, so it must not be drawn or reused
		// afterwards.
		bm.recycle();
		return path.getAbsolutePath();
	}
	
	/**
	 * Save an image in a directory
	 * @param bm Bitmap
	 * @param path Path
	 * @return Absolute path of the saved image
	 * @throws IOException an IOException
	 */
	public String saveImgInDir(Bitmap bm, File path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 75, out);
		FileOutputStream fos = new FileOutputStream(path);
		fos.write(out.toByteArray());
		fos.flush();
		fos.close();
		// Recycles the caller's bitmap after writing, so it must not be drawn or reused
		// afterwards.
		bm.recycle();
		return path.getAbsolutePath();
	}

	/**
	 * Load a bitmap from its absolute path
	 * @param path Absolute path to the image file
	 * @return Bitmap saved in the specified file
	 */
	public static Bitmap loadImgFromDir(String path) {
		try {
			File f = new File(path);
			// Gives null for a missing file, for any exception, and whenever decodeFile cannot
			// read the file as an image.
			if (!f.exists()) return null;
			return BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			return null;
		}
		
	}

	/**
	 * Save a text file on the disk
	 * @param name Filename
	 * @param text File content (text)
	 * @param code File type. See this class to get path codes
	 * @return a boolean (True if the file has been saved, false if error
	 * @see FileManager#PICTURE
	 * @see FileManager#SIGNATURE
	 * @see FileManager#INVENTORY
	 * @see FileManager#PLAN
	 * @see FileManager#REPORT
	 * @see FileManager#BACKUP
	 * @see FileManager#CRASHES
	 */
	public boolean saveFileInDir(String name, String text, int code) {
		// Always appends ".html", whatever folder code is given. An existing file is overwritten.
		String path = getDirPath(code) + name + ".html";
		FileWriter fw = null;
		try {
			File file = new File(path);
			if (!file.exists()) file.createNewFile();

			fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(text);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ignore) {
				}
			}
		}
		return true;
	}

	/**
	 * Create a directory at the specified path if it does not already exist
	 * @param path New directory path
	 * @return Creation succeded or directory already exists
	 */
	public static boolean createDirIfNotExists(String path) {
		// path is relative to the external storage root, for example "eBSR/Pictures/".
		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (!file.exists()) {
			// Returns false only when the folder could not be created. An existing folder counts
			// as success.
			if (!file.mkdirs()) {
				return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Empty all files contained in the application's directory
	 */
	public static void emptyFiles(){
		// Removes the whole eBSR tree, then rebuilds the same folders as prepareDirectories. Keep
		// both lists in step.
		deleteRecursive(new File(Environment.getExternalStorageDirectory().getPath() + "/eBSR/"));
		createDirIfNotExists("eBSR/");
		createDirIfNotExists("eBSR/Pictures/");
		createDirIfNotExists("eBSR/Signatures/");
		createDirIfNotExists("eBSR/Reports/");
		createDirIfNotExists("eBSR/Inventories/");
		createDirIfNotExists("eBSR/Plans/");
		createDirIfNotExists("eBSR/Backup/");
		createDirIfNotExists("eBSR/Crashes/");
	}
	
	/**
	 * Delete a file and optionally all the content of this folder (if it is a folder)
	 * @param fileOrDirectory File to delete
	 */
	private static void deleteRecursive(File fileOrDirectory) {
	    // Children go first because File.delete fails on a folder that is not empty.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())     	
	            deleteRecursive(child);

	    // A failed delete is only logged, and the walk carries on with the remaining files.
	    if(!fileOrDirectory.delete())
	    	Log.d("EMPTY", "Failed to suppress");
	    else
	    	Log.d("EMPTY", "Suppressed");
	}
	
	/**
	 * Save database in a BackUp
	 * @param button_clicked Were you clicked on a button or is an automatic process?<br><i>
	 * true - Human...</i><br><i> false - Intern!!</i>
	 * @param email Email body
	 * @param activity Name of the calling function
	 */
	public void saveDB(boolean button_clicked,String email, String activity){
		System.out.println("START SAVE");
		// The task uses the manager's current MainActivity for its dialog. AsyncTask.execute must
		// be called from the UI thread.
		new SaveDbTask(MainActivity.getManager().getAct(),button_clicked,email,activity).execute();
	}
	
	/**
	 * Writes the database into the backup text file and mails it, behind a spinner the user cannot
	 * dismiss.
	 */
	@SuppressWarnings("deprecation")
	/**
	 * Save database in an AsyncTask
	 */
	private class SaveDbTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progress;
		boolean manual;
		String function;
		String body;
		MainActivity activity;
		
		/**
		 * Constructor
		 * @param act Android Context
		 * @param manual Manual save ?
		 * @param body Email body
		 * @param func Calling function
		 */
		public SaveDbTask(MainActivity act, boolean manual, String body, String func) {
			progress = new ProgressDialog(act);
			// Not cancellable, so the dialog stays until onPostExecute dismisses it.
			progress.setCancelable(false);
			this.manual = manual;
			this.function = func;
			this.body = body;
			this.activity = act;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The title is set only for automatic saves. Manual ones show just the message.
			if (!manual)
				progress.setTitle(activity.getResources().getString(R.string.save_database_title));
			progress.setMessage(activity.getResources().getString(R.string.save_database));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progress.isShowing()) {
				progress.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				JSONObject db;
				// Automatic saves export lastDBtoJSON, and manual ones export saveDBtoJSON.
				if(!manual){
					db = MainActivity.getManager().lastDBtoJSON();
				}
				else{
					db = MainActivity.getManager().saveDBtoJSON();
				}
				// Must run before sendMail. It writes Backup/inventore_database_backup.txt, the
				// same file attached on the next line. toString(2) indents by two spaces.
				FileManager.writeToFile("Erreur de synchro dans: " + function + "\n\nDb: " + db.toString(2));
				// Code 5 is BACKUP, so this path matches the one writeToFile uses.
				Mail.sendMail(body, getDirPath(BACKUP) + "inventore_database_backup.txt");
			} catch (Exception e) {
				// Errors are only printed. onPostExecute still runs and dismisses the dialog.
				e.printStackTrace();
			}
			return null;
		}
	}
	
	
	/**
	 * Send stacks & database to the server
	 * @param timestamp Timestamp of the crash
	 * @param data Stack trace
	 */
	public static void sendCrashAndQuit(final long timestamp, final String data){

		// The uploads run on their own thread, since network calls cannot run on the UI thread.
		Thread t = new Thread(){
			public void run(){
				Synchronization sync = new Synchronization(MainActivity.getManager().getAct());
				
				// Without network nothing is sent, the trace is not saved to disk, and the home
				// screen is not shown.
				if(MainActivity.getManager().isNetworkConnected()){
					try {
						JSONObject obj = MainActivity.getManager().lastDBtoJSON();
						// The database upload comes first. Its failure does not stop the crash
						// upload.
						int r = sync.syncUp(obj.toString(), "faulty"); //Send database to server
						Log.d("[FAILY REQUEST]","Server response : "+r);
						Log.d("[FAILY REQUEST]","Done with fail posting.");
					} catch (Exception e1) {
						Log.e("[FAILY REQUEST]","Error with fail posting.");
						e1.printStackTrace();
					}
					
					if(data != null){
						try{
							int resp = sync.syncCrash(data); //Send last crash
							// 201 is the only status taken as received. Any other keeps the trace
							// on disk for sendCrashes.
							if(resp != 201){
								//Stack could not be sent (Server down or bad internet connection).
								FileManager.saveCrash(timestamp, data);
							}
						}
						catch(Exception ex)
						{//Stack could not be sent (Server down or bad internet connection).
							// An exception while sending also keeps the trace on disk for sendCrashes.
							FileManager.saveCrash(timestamp, data);
							Log.e("[POST STACK]","Error");
							ex.printStackTrace();
						}
						finally{ //Return to home
							// Runs whether or not the trace was sent, and sends the user to the
							// launcher.
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MainActivity.getManager().getAct().startActivity(i);
						}
					} 
				}
				
			}
		};
		t.start();
	}
	
	/**
	 * Send the database and the crashes stored on disk to the server
	 */
	public static void sendCrashes(){
		// Same database upload as sendCrashAndQuit, but without the network check.
		Thread t = new Thread(){
			public void run(){
				Synchronization sync = new Synchronization(MainActivity.getManager().getAct());
				try {
					JSONObject obj = MainActivity.getManager().lastDBtoJSON();
					int r = sync.syncUp(obj.toString(), "faulty"); //Send database to server
					Log.d("[FAILY REQUEST]","Server response : "+r);
					Log.d("[FAILY REQUEST]","Done with fail posting.");
				} catch (Exception e1) {
					Log.e("[FAILY REQUEST]","Error with fail posting.");
					e1.printStackTrace();
				}

				// Crash files are sent one at a time, and each is removed only after a 201.
				if(getCrashTotal() > 0){   // If there is still crash to send
					boolean send = true;
					while(send){
						boolean connected = MainActivity.getManager().isNetworkConnected();
						try{
							// Without network, one last attempt is made before stopping
							if(!connected)
								send = false;
							// readLastCrash and removeLastCrash both take files[0], so the file
							// removed is the one just sent as long as the listing order does not
							// change.
							int resp = sync.syncCrash(readLastCrash());
							System.out.println("SERV RESPONSE " + resp);
							// The recount guards removeLastCrash, which indexes files[0] and would
							// throw on an empty folder.
							if(resp == 201 && getCrashTotal() > 0){
								removeLastCrash();
							}
							if(resp != 201)
								send = false;
						}
						catch(Exception ex){//Stack could not be sent (Server down or bad internet connection).
							send = false;
							Log.e("[POST STACK]","Error");
							ex.printStackTrace();
						}
						finally{
							// The loop ends once the folder is empty, or after a send that
							// fails while the network is up.
							if(getCrashTotal() == 0)
								send = false;
						} 
					}
				}
			}
		};
		
		t.start();
	}
	
	
	/**
	 * Remove last crash from hard drive
	 */
	public static void removeLastCrash(){
		File dir = new File(getDirPath(CRASHES));
		File[] files = dir.listFiles();
		
		// Takes whichever entry listFiles returns first, since File.listFiles promises no order.
		// An empty folder throws here.
		File file = files[0];
		
		if(file.exists()){
			file.delete();
		}
	}

	
	/**
	 * Read last crash stored on disk
	 * @return String representation of the stack trace
	 */
	public static String readLastCrash(){
		String ret = null;

		try {
			File dir = new File(getDirPath(CRASHES));
			File[] files = dir.listFiles();
			
			// Same first entry as removeLastCrash. An empty folder throws here, which is caught
			// and gives null.
			File file = files[0];			
			StringBuffer datax = new StringBuffer();
			String yourFile = file.getAbsolutePath();
			BufferedReader in = new BufferedReader(new FileReader(yourFile));
			String str;
			while ((str = in.readLine()) != null) {
			    // Every line, including the last, ends in "\n".
			    datax.append(str + "\n");
			}
			in.close();
			
			ret = datax.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
 
	}
		
	/**
	 * Save a JSON backup in the Backup folder
	 * @param json Content to save
	 * @param name Filename
	 */
	public static void write(String json, String name)
	{
		// The name gets ".json" appended, and an existing file of the same name is overwritten.
		File file = new File(getDirPath(BACKUP) + name + ".json");
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			stream.write(json.getBytes());
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
	/**
	 * Save synchronization data in a JSON file, in the Backup directory
	 * @param json Content to save
	 */
	public static void saveSync(String json)
	{
		// One file per save, named by the current time in milliseconds followed by "sync.json".
		File file = new File(getDirPath(BACKUP) + DataManager.getCurrentTimeMillis() + "sync.json");
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			stream.write(json.getBytes());
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
	/**
	 * Write a text file in the directory Backup
	 * @param text Content to write
	 */
	public static void writeToFile(String text){
		// Fixed name, so each call replaces the previous backup. SaveDbTask mails this same file.
		File file = new File(getDirPath(BACKUP) + "inventore_database_backup.txt");
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			stream.write(text.getBytes());
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
	
	/**
	 * Send a file to the server with many parameters
	 * @param fileToUpload The path to the file to upload
	 * @param userName Website authentication username
	 * @param password Website authentication password
	 * @param macAddress User's MacAddress
	 * @return The server response
	 * @throws Exception if the file is not found or the server is unreachable
	 */
	public static String postFile(String fileToUpload, String userName,
			String password, String macAddress) throws Exception {

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("uploadFile");// path

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// BROWSER_COMPATIBLE writes only Content-Disposition headers for each part, as a browser
		// form would.
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		File fileText = new File(fileToUpload);
		FileBody fileBodyText = new FileBody(fileText);
		builder.addPart("file", fileBodyText);
		builder.addTextBody("userName", userName);
		builder.addTextBody("password", password);
		builder.addTextBody("macAddress", macAddress);

		HttpEntity yourEntity = builder.build();

		// Delegates every call to yourEntity. Only writeTo differs, by wrapping the output stream.
		class ProgressiveEntity implements HttpEntity {
			@Override
			public void consumeContent() throws IOException {
				yourEntity.consumeContent();
			}

			@Override
			public InputStream getContent() throws IOException,
					IllegalStateException {
				return yourEntity.getContent();
			}

			@Override
			public Header getContentEncoding() {
				return yourEntity.getContentEncoding();
			}

			@Override
			public long getContentLength() {
				return yourEntity.getContentLength();
			}

			@Override
			public Header getContentType() {
				return yourEntity.getContentType();
			}

			@Override
			public boolean isChunked() {
				return yourEntity.isChunked();
			}

			@Override
			public boolean isRepeatable() {
				return yourEntity.isRepeatable();
			}

			@Override
			public boolean isStreaming() {
				return yourEntity.isStreaming();
			}

			@Override
			public void writeTo(OutputStream outstream) throws IOException {

				// FilterOutputStream on its own sends array writes one byte at a time through
				// write(int). These overrides pass whole arrays to the wrapped stream.
				class ProxyOutputStream extends FilterOutputStream {

					public ProxyOutputStream(OutputStream proxy) {
						super(proxy);
					}

					public void write(int idx) throws IOException {
						out.write(idx);

					}

					public void write(byte[] bts) throws IOException {
						out.write(bts);
					}

					public void write(byte[] bts, int st, int end)
							throws IOException {
						// The third argument is passed on as a length, as OutputStream.write
						// expects.
						out.write(bts, st, end);
					}

					public void flush() throws IOException {
						out.flush();
					}

					public void close() throws IOException {
						out.close();
					}
				}

				class ProgressiveOutputStream extends ProxyOutputStream {
					public ProgressiveOutputStream(OutputStream proxy) {
						super(proxy);
					}

					/**
					 * Every block of the body passes here, and it is forwarded unchanged.
					 */
					public void write(byte[] bts, int st, int end)
							throws IOException {
						out.write(bts, st, end);
					}
				}

				// yourEntity writes the multipart body through the wrapper, so every byte goes
				// through the write methods above.
				yourEntity.writeTo(new ProgressiveOutputStream(outstream));
			}

		}
		;

		ProgressiveEntity myEntity = new ProgressiveEntity();

		httpPost.setEntity(myEntity);
		// Blocks until the response arrives, so this must be called off the UI thread.
		HttpResponse response = httpClient.execute(httpPost);

		String content = getContent(response);

		return content;
	}

	/**
	 * Get the server content from a website
	 * @param response HttpResponse constructed with the server content
	 * @return String representation of the website content
	 * @throws IOException if the server is not reached
	 */
	public static String getContent(HttpResponse response) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(response
				.getEntity().getContent()));
		String body = "";
		String content = "";

		// Lines are rejoined with "\n", and trim then removes the last one along with any outer
		// whitespace. For example, "ok\n" becomes "ok".
		while ((body = rd.readLine()) != null) {
			content += body + "\n";
		}
		return content.trim();

	}

	}
