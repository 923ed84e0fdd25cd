/*
 * Carries the app's HTTP exchanges with its server: version check, connect and disconnect, data
 * upload and download, image and media transfer, logo download and crash reports. The constructor
 * reads the endpoint URLs once and builds a shared header array. Each request method copies those
 * headers, adds an Accept or Content-type header and a user-agent parameter made from device build
 * details, executes, and then returns the status code or hands the body to the manager reached
 * through MainActivity.getManager(). Before sending, each request method checks whether the
 * manager's getMacAddr() value or the MainActivity package names are still unset; if so it calls
 * setVariables() and rebuilds the headers, and the version check does this only when an activity
 * was given. Image and media downloads use a new client per item that is shut down afterwards,
 * while other calls share one GET client and one POST client.
 */
package org.torvevan.eBSR.utils;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.Splash;
import org.torvevan.eBSR.sql.DBAdapterInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class Synchronization {

    /**
     * The endpoint URLs are read from DataManager only in the constructor, so a URL that changes
     * later is picked up only by a new instance.
     */
    private String _versionUrl;
    private String _connectionUrl;
    private String _disconnectionUrl;
    private String _dataUrl;
    private String _imagesUrl;
    private String _mediasUrl;
    private String _logoUrl;
    private String _crashUrl;
    /**
     * This is the parameter key under which _deviceInfoParam is set on every request; using
     * HttpClient's USER_AGENT key replaces the client's default user agent for that request only.
     */
    private String _userAgentParam;
    /**
     * Built once in the constructor; a device reporting SDK 28 and release 9 gives "SDK = 28/
     * DEVICE = <model>/ VERSION = 9", with "/ eBSR = <app version>" appended when an activity was
     * given.
     */
    private String _deviceInfoParam;

    private RestClient _restClient;
    /**
     * Built by initHeaders and set on every request. Because setHeaders replaces all of a
     * request's headers, each method adds its Accept or Content-type header after calling it.
     */
    private Header[] _headers;
    /**
     * May be null, as versionCheck allows; in that case initHeaders builds the two-header set and
     * the device string has no app version.
     */
    private MainActivity _mainActivity;

    /**
     * Used for the data, image and crash POSTs; its 600*1000 ms settings give ten minutes both to
     * connect and to wait on each socket read.
     */
    private DefaultHttpClient _postClient;
    /**
     * Created without parameters, so it keeps the library's default timeouts; it is shared by the
     * version, connection, disconnection, sync-down and logo requests.
     */
    private DefaultHttpClient _getClient;

    public Synchronization(MainActivity mainActivity)
    {
        // Assigned before initHeaders runs at the end of the constructor, because initHeaders
        // chooses its header set from this field.
        _mainActivity = mainActivity;

    	 HttpParams httpParameters = new BasicHttpParams();
    	 httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    	 HttpConnectionParams.setConnectionTimeout(httpParameters, 600*1000);
		 HttpConnectionParams.setSoTimeout(httpParameters, 600*1000);
         _postClient = new DefaultHttpClient(httpParameters);
         _getClient = new DefaultHttpClient();

        _versionUrl = DataManager.getVersionurl();
        _connectionUrl = DataManager.getConnectionUrl();
        _disconnectionUrl = DataManager.getDisconnectionUrl();
        _dataUrl = DataManager.getSynchronizeDataUrl();
        _imagesUrl = DataManager.getSynchronizeImageUrl();
        _mediasUrl = DataManager.getSynchronizeMediaUrl();
        _logoUrl = DataManager.getLogourl();
        _crashUrl = DataManager.getCrashurl();
        _userAgentParam = CoreProtocolPNames.USER_AGENT;
        _deviceInfoParam = "SDK = " +
                Build.VERSION.SDK_INT + "/ DEVICE = "+
                Build.MODEL + "/ VERSION = "+
                Build.VERSION.RELEASE;
        // The app version is read through MainActivity's manager only when an activity was passed;
        // otherwise the string ends after the release.
        if(_mainActivity != null)
        {
            _deviceInfoParam +="/ eBSR = "+MainActivity.getManager().getAppVersion();
        }
        // Runs last, after _mainActivity is set, so the header array matches whether an activity
        // exists.
        initHeaders();
    }

    /**
     * Builds a TLS context and installs its socket factory as the default for HttpsURLConnection
     * objects created afterwards, across the whole process. Each request method calls it, so a
     * fresh context is built for every request.
     */
    public void AcceptCertificate() {
	       SSLContext ctx = null;
		try {
			ctx = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	           try {
				// platform default trust managers validate server certificates
				ctx.init(null, null, null);
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		 HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

	}

    /**
     * Sends a GET to the version URL. On status 200 it stores only the first line of the body in
     * sdSyncPackage.response, and an empty body gives null. On any other status the package is
     * left unchanged. The status code is returned in both cases, and a malformed URL throws
     * URISyntaxException before anything is sent.
     */
    public Integer versionCheck(SyncPackage sdSyncPackage) throws URISyntaxException, IOException, NoSuchAlgorithmException, KeyManagementException {

        URI uri = new URI(_versionUrl);
        HttpGet request = new HttpGet();
        Log.d("[GET REQUEST]", " Asking for connexion");
        request.setURI(uri);
        AcceptCertificate();

        // now update from the manager
        if(_mainActivity != null && (MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty())) {
            // initHeaders must follow setVariables so the rebuilt array takes in whatever
            // setVariables refreshed; once the address and both package names are set, this step
            // is skipped and the existing headers are reused.
            _mainActivity.setVariables();
            initHeaders();
        }

        // Shared headers go first because setHeaders clears anything added before it; the Accept
        // header is then appended.
        request.setHeaders(_headers);
        request.addHeader("Accept", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);

        HttpResponse response = _getClient.execute(request);
        Integer respCode = response.getStatusLine().getStatusCode();

        if(respCode == 200)
        {
            Log.d("[GET REQUEST]", "HTTP Get succeeded");
            HttpEntity content = response.getEntity();
            if (content != null) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content.getContent(), "UTF-8"));
                // readLine stops at the first line break, so the server is expected to answer on a
                // single line.
                sdSyncPackage.response = buffer.readLine();
                Log.d("[GET REQUEST]", "Done with HTTP getting");
            }
        }
        else
        {
            Log.d("[GET REQUEST]", "HTTP Error : " + respCode);
        }
        // Consumed on both branches, which drains any unread body and frees the shared _getClient
        // connection for the next call.
        EntityUtils.consume(response.getEntity());

        return respCode;
    }

    /**
     * Sends a GET to the connection URL and returns the status. Only on a non-200 status is the
     * first body line copied into sdSyncPackage.error; success leaves the package untouched.
     * Unlike versionCheck, the refresh step below calls _mainActivity without a null check, so an
     * activity is required here.
     */
    public Integer connection(SyncPackage sdSyncPackage) throws URISyntaxException, IOException {

        HttpGet request = new HttpGet();
        request.setURI(new URI(this._connectionUrl));

        AcceptCertificate();

        // now update from the manager
        if(MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
            _mainActivity.setVariables();
            initHeaders();
        }

        request.setHeaders(_headers);
        request.addHeader("Accept", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);

        HttpResponse response = _getClient.execute(request);
        Integer respCode = response.getStatusLine().getStatusCode();
        if(respCode != 200)
        {
            Log.d("[GET REQUEST]", "HTTP Error : " + response.getStatusLine().getStatusCode());
            HttpEntity content = response.getEntity();
            if (content != null) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content.getContent(), "UTF-8"));
                sdSyncPackage.error = buffer.readLine();
            }
        }
        response.getEntity().consumeContent();

        Log.d("CONNECTION", "resp: " + respCode);
        return respCode;

    }

    /**
     * Sends a GET to the disconnection URL and returns only the status; the body is discarded and
     * nothing is stored.
     */
    public Integer disconnection() throws URISyntaxException, IOException {

        HttpGet request = new HttpGet();
        request.setURI(new URI(this._disconnectionUrl));

        AcceptCertificate();

        // now update from the manager
        if(MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
            _mainActivity.setVariables();
            initHeaders();
        }

        request.setHeaders(_headers);
        request.addHeader("Accept", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);

        HttpResponse response = _getClient.execute(request);
        Integer respCode = response.getStatusLine().getStatusCode();

        Log.d("DISCONNECTION", "resp: "+respCode);
        EntityUtils.consume(response.getEntity());
        return respCode;
    }

    /**
     * Posts the given text as UTF-8 to the data URL and returns the status, discarding the
     * response body. A suffix "x" sends to _dataUrl + "/x", and a null suffix sends to _dataUrl
     * itself.
     */
    public Integer syncUp(String toSend, String urlSuffix) throws IOException, JSONException {

        byte[] dataToSend = toSend.getBytes("UTF-8");
        String urlString = _dataUrl;
        Log.d("[POST REQUEST]", "Asking for connexion");
        
        if (urlSuffix != null)
    		urlString +=  "/" + urlSuffix;
        Log.d("URL", urlString);

        // now update from the manager
        if(MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
            _mainActivity.setVariables();
            initHeaders();
        }

        HttpPost request = new HttpPost(urlString);
        request.setHeaders(_headers);
        request.addHeader("Content-type", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);

        request.setEntity(new ByteArrayEntity(dataToSend));
        Log.d("[POST REQUEST]", "Pre execute");

        HttpResponse response = _postClient.execute(request);
        Log.d("[POST REQUEST]", "Post execute");

        AcceptCertificate();
        int respCode = response.getStatusLine().getStatusCode();
        EntityUtils.consume(response.getEntity());
        Log.d("[POST REQUEST]", "Done with data posting.");

        return respCode;
    }

    /**
     * Same as the text overload, except that the body is the JSON object built from the adapters
     * by generateSyncUpFromList; that object is built before the headers are checked or the
     * request is created.
     */
    public Integer syncUp(DBAdapterInterface[] adapters, String urlSuffix) throws IOException, JSONException {
         byte[] dataToSend = generateSyncUpFromList(adapters).toString().getBytes("UTF-8");
         String urlString = _dataUrl;
         Log.d("[POST REQUEST]", "Asking for connexion");
         
         if (urlSuffix != null)
     		urlString +=  "/" + urlSuffix;
        Log.d("URL", urlString);

        // now update from the manager
        if(MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
            _mainActivity.setVariables();
            initHeaders();
        }

        HttpPost request = new HttpPost(urlString);
        request.setHeaders(_headers);
        request.addHeader("Content-type", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);

        request.setEntity(new ByteArrayEntity(dataToSend));
        Log.d("[POST REQUEST]", "Pre execute");

        AcceptCertificate();
        HttpResponse response = _postClient.execute(request);
        Log.d("[POST REQUEST]", "Post execute");
        int respCode = response.getStatusLine().getStatusCode();
        EntityUtils.consume(response.getEntity());
        Log.d("[POST REQUEST]", "Done with data posting.");

        return respCode;
    }


    /**
     * Sends a GET for server data and returns the status. The URL is the data URL plus an optional
     * "/suffix", plus "/date/<timestamp>" when the manager's last sync-down timestamp is not 0.
     * For example, suffix "all" and timestamp 1500 give _dataUrl + "/all/date/1500", and timestamp
     * 0 adds no date segment.
     */
    public Integer syncDown(SyncPackage sdSyncPackage, String urlSuffix) throws URISyntaxException, IOException, JSONException
    {
        HttpGet request = new HttpGet();
        String urlString = _dataUrl;
        Log.d("[GET REQUEST]", " Asking for connexion");

        if (urlSuffix != null)
    		urlString +=  "/" + urlSuffix;
        
        if(MainActivity.getManager().getLastSyncDownTimestamp() != 0)
        {
        	urlString += "/date/"+String.valueOf(MainActivity.getManager().getLastSyncDownTimestamp());
        }

        Log.d("URL", urlString);
        request.setURI(new URI(urlString));

        AcceptCertificate();
        // now update from the manager
        if(MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
            _mainActivity.setVariables();
            initHeaders();
        }

        request.setHeaders(_headers);
        request.addHeader("Accept", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);
        HttpResponse response = _getClient.execute(request);
        Integer respCode = response.getStatusLine().getStatusCode();
        // The finally block consumes the entity even when header parsing or the manager's syncDown
        // throws, so the shared GET client is released before the exception leaves the method.
        try {
        if(response.getStatusLine().getStatusCode() == 200)
        {
        	// get headers sended by server
        	Header[] headers = response.getAllHeaders();

        	// var to catch server data
            String[] userInfos = new String[3];

        	// Names are compared with equals, so matching is case-sensitive. If a header repeats,
        	// the last value wins. A non-numeric X-User-id, X-Requested-Since or X-Device value
        	// throws NumberFormatException out of this method.
        	for (Header header : headers) {
				if (header.getName().equals("X-User-id") ) {
					MainActivity.getManager().setUserId(Long.valueOf(header.getValue()));
				} else if (header.getName().equals("X-User-fname") ) {
					userInfos[0] = header.getValue();
				} else if (header.getName().equals("X-User-lname") ) {
					userInfos[1] = header.getValue();
				} else if (header.getName().equals("X-User-email") ) {
					userInfos[2] = header.getValue();
				} else if (header.getName().equals("X-Requested-Since") ) {
					sdSyncPackage.ts = Long.valueOf(header.getValue());
				} else if (header.getName().equals("X-Device") ) {
					MainActivity.getManager().setTabId(Integer.parseInt(header.getValue()));
				}
			}
        	// set logged user
			MainActivity.getManager().setUserData(userInfos);

            Log.d("[GET REQUEST]", "HTTP Get succeeded");
            Log.d("headers datas", userInfos[0]+" - "+userInfos[1]);
            MainActivity.getManager().setUserData(userInfos);
            HttpEntity content = response.getEntity();
            if (content != null) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content.getContent(),"UTF-8"));
                // Only the first line of the body is kept, and that same string is handed to the
                // manager's syncDown, so the data must arrive on one line.
                sdSyncPackage.response = buffer.readLine();
                // post request response is passed into the data manager
                MainActivity.getManager().syncDown(sdSyncPackage.response);
                Log.d("[GET REQUEST]", "Done with HTTP getting");
            }
        }
        else
        {
            Log.d("[GET REQUEST]", "HTTP Error : " + response.getStatusLine().getStatusCode());
            HttpEntity content = response.getEntity();
            if (content != null) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content.getContent(),"UTF-8"));
                // On failure the first body line goes to sdSyncPackage.error and the manager is
                // not called.
                sdSyncPackage.error = buffer.readLine();
            }
        }
        } finally {
            EntityUtils.consume(response.getEntity());
        }
        return respCode;

    }
    
    
    /**
     * Opens the image adapter, asks it for the uids of unresolved images, and requests each one in
     * turn from the images URL with a "uid" query parameter. Each 200 body is passed to the
     * manager's syncImagesDown. A failure on one uid is logged and the loop moves on to the next.
     * After the loop the adapter updates its image paths and is closed. The method returns
     * nothing, so callers cannot see per-image failures.
     */
    public void syncImagesDown() {
    	MainActivity.getManager().getImageAdapter().open();
    	ArrayList<String> result = MainActivity.getManager().getImageAdapter().getNonResolvedImageUids();
    	Log.d("IMAGES","nb img manquantes en hesitation non resolu: "+result.size());
    	final long allStart= System.nanoTime();
    	for (int i=0; i<result.size();i++)
    	{
    		final long start= System.nanoTime();
    		String currentImgUid = result.get(i);
    		HttpResponse response;
    		// appendQueryParameter percent-encodes the uid, so uids with spaces or reserved
    		// characters still give a valid query string.
    		final Uri uri = Uri.parse(_imagesUrl).buildUpon()
            .appendQueryParameter("uid", currentImgUid)
            .build();
    		Log.d("URI",uri.toString());
    		// A new client is used for each image and shut down in the finally block, so each
    		// connection is released even when the request throws or the body is never read.
    		HttpClient client = new DefaultHttpClient();
    		try {
    			Log.d("[GET IMAGES REQUEST]", " Asking for connexion to images");
    			HttpGet getRequest = new HttpGet(uri.toString());

                AcceptCertificate();
                // now update from the manager
                if(MainActivity.getManager().getMacAddr() == null
                        || MainActivity.PACKAGE_NAME == null
                        || MainActivity.PACKAGE_NAME.isEmpty()
                        || MainActivity.PACKAGEAPP_NAME == null
                        || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
                    _mainActivity.setVariables();
                    initHeaders();
                }


    			getRequest.setHeaders(_headers);
    			getRequest.addHeader("Accept", "application/json");
                getRequest.getParams().setParameter(_userAgentParam, _deviceInfoParam);
    			
    			response = client.execute(getRequest);
    			HttpEntity content = response.getEntity();
    			if (content != null) {	
    				if (response.getStatusLine().getStatusCode() == 200 ) {
	    				Log.d("[GET IMAGES REQUEST]", "HTTP Get images succeeded from uid : " + currentImgUid);
			    		BasicResponseHandler handler = new BasicResponseHandler ();
			    		// BasicResponseHandler returns the whole body as a string and throws if
			    		// the status is 300 or higher; here the status has already been checked
			    		// for 200.
			    		String datas = handler.handleResponse (response);
			    		MainActivity.getManager().syncImagesDown(datas);
			    		content.consumeContent();
    				}
    				else
                    {
                        // The body is not read on this branch; the connection-manager shutdown in
                        // the finally block releases it.
                        Log.d("[GET IMAGES REQUEST]", "HTTP images Error : " + response.getStatusLine().getStatusCode());
                    }
    			}
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		    Log.e("[GET IMAGES REQUEST]", "Error on HTTP images getting");
    		} finally {
    			client.getConnectionManager().shutdown();
    		}
    		Log.d("[GET IMAGES REQUEST]", "Done with HTTP images getting");
            // Elapsed time is converted from nanoseconds to milliseconds by integer division, so
            // 2,500,000 ns is logged as "2ms".
            Log.e("PICLOAD",""+((System.nanoTime() - start))/1000000+"ms");
    	}
    	MainActivity.getManager().getImageAdapter().updateImagesPath();
    	MainActivity.getManager().getImageAdapter().close();
    	Log.e("ALLPIC",""+((System.nanoTime() - allStart))/1000000+"ms");
    }

    /**
     * Posts the given JSON text to the images URL with no uid parameter and returns the status,
     * discarding the response body. It uses the POST client, so it gets the ten-minute timeouts.
     */
    public Integer syncImagesUp(String dataToSend) throws IOException {
        // now update from the manager
        if(MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
            _mainActivity.setVariables();
            initHeaders();
        }

        int result;
        Log.d("[IMAGES POST REQUEST]", "Asking for connexion");
        HttpPost request = new HttpPost(this._imagesUrl);
        request.setHeaders(_headers);
        request.addHeader("Content-type", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);

        // "UTF8" is a Java alias for UTF-8, so the encoding matches the other POST methods.
        request.setEntity(new ByteArrayEntity(dataToSend.getBytes("UTF8")));
        System.gc();
        AcceptCertificate();

        Log.d("[IMAGES POST REQUEST]", "Execution");
        HttpResponse response = _postClient.execute(request);
        result = response.getStatusLine().getStatusCode();
        Log.d("[IMAGES POST REQUEST]", String.valueOf(result));
        EntityUtils.consume(response.getEntity());
        return result;
    }
    
    /**
     * Fetches the logo URL and, on status 200 with a body, passes the whole body as a string to
     * the manager's retrieveLogo. Any other status is only logged; because the method returns
     * nothing, a caller learns of failure only through thrown exceptions.
     */
    public void logoSyncDown() throws URISyntaxException, IOException {
        HttpGet request = new HttpGet();
        Log.d("[GET LOGO REQUEST]", " Asking for connexion to logo");

        request.setURI(new URI(this._logoUrl));

        AcceptCertificate();
        // now update from the manager
        if(MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
            _mainActivity.setVariables();
            initHeaders();
        }
        request.setHeaders(_headers);
        request.addHeader("Accept", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);
        HttpResponse response = _getClient.execute(request);
        if(response.getStatusLine().getStatusCode() == 200)
        {
            Log.d("[GET LOGO REQUEST]", "HTTP Get logo succeeded");
            HttpEntity content = response.getEntity();
            if (content != null) {
                // The whole body is read into memory, not only the first line as in the data
                // requests.
                String datas = EntityUtils.toString(content);
                MainActivity.getManager().retrieveLogo(datas);
                System.gc();
            }
        }
        else
        {
            Log.d("[GET LOGO REQUEST]", "HTTP logo Error : " + response.getStatusLine().getStatusCode());
        }
        EntityUtils.consume(response.getEntity());
    }

    /**
     * Fetches one media item by id with its own client and returns the "data" string found under
     * the id's key in the JSON body. For example, id "42" with body {"42":{"data":"abc"}} gives
     * "abc". A non-200 status, a null entity or any exception, such as a missing key raising
     * JSONException, makes it return null.
     */
    public String getMediaData(String id) {
        Long startTime= System.nanoTime();
        final Uri uri = Uri.parse(_mediasUrl).buildUpon()
                .appendQueryParameter("uid", id)
                .build();
        Log.d("URI",uri.toString());
    	String result = null;
        HttpClient client = new DefaultHttpClient();
        try {
            Log.d("[GET Medium REQUEST]", " Asking for connexion to medium");
            HttpGet getRequest = new HttpGet(uri.toString());

            // now update from the manager
            if(MainActivity.getManager().getMacAddr() == null
                    || MainActivity.PACKAGE_NAME == null
                    || MainActivity.PACKAGE_NAME.isEmpty()
                    || MainActivity.PACKAGEAPP_NAME == null
                    || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
                _mainActivity.setVariables();
                initHeaders();
            }

            getRequest.setHeaders(_headers);
            getRequest.addHeader("Accept", "application/json");
            getRequest.getParams().setParameter(_userAgentParam, _deviceInfoParam);

            HttpResponse response = client.execute(getRequest);
            HttpEntity content = response.getEntity();
            if (content != null) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    Log.d("[GET IMAGES REQUEST]", "HTTP Get medium succeeded from uid : " + id);
                    BasicResponseHandler handler = new BasicResponseHandler();
                    String datas = handler.handleResponse(response);
                    // The response body must be a JSON object keyed by the requested id, and the
                    // value under that key must hold a "data" string.
                    result = new JSONObject(datas).getJSONObject(id.toString()).getString("data");
                    content.consumeContent();

                } else {
                    Log.d("[GET IMAGES REQUEST]", "HTTP images Error : " + response.getStatusLine().getStatusCode());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[GET IMAGES REQUEST]", "Error on HTTP medium getting");
        } finally {
            client.getConnectionManager().shutdown();
        }
        Log.d("[GET IMAGES REQUEST]", "Done with HTTP mediums getting");
        Log.e("PICLOAD", "" + (((System.nanoTime() - startTime)) / 1000000) + "ms");
        return result;
    }

    /**
     * Posts the given stack text as UTF-8 to the crash URL through the POST client and returns the
     * status. The response body is discarded.
     */
    public Integer syncCrash(String stack) throws IOException {
        byte[] dataToSend = stack.getBytes("UTF-8");

        Log.d("[POST STACK]", "Asking for connexion");

        // now update from the manager
        if(MainActivity.getManager().getMacAddr() == null
                || MainActivity.PACKAGE_NAME == null
                || MainActivity.PACKAGE_NAME.isEmpty()
                || MainActivity.PACKAGEAPP_NAME == null
                || MainActivity.PACKAGEAPP_NAME.isEmpty()) {
            _mainActivity.setVariables();
            initHeaders();
        }

        HttpPost request = new HttpPost(_crashUrl);
        request.setHeaders(_headers);
        request.addHeader("Content-type", "application/json");
        request.getParams().setParameter(_userAgentParam, _deviceInfoParam);

        request.setEntity(new ByteArrayEntity(dataToSend));
        Log.d("[POST STACK]", "Pre execute");

        HttpResponse response = _postClient.execute(request);
        Log.d("[POST STACK]", "Post execute");
        int respCode = response.getStatusLine().getStatusCode();
        EntityUtils.consume(response.getEntity());
        Log.d("[POST STACK]", "Done with data posting.");

        return respCode;

    }

    /**
     * Builds one JSON object with a key for each adapter's getJSONName(), whose value is what
     * generateSyncUp returns for the last sync-up timestamp. That timestamp is read once, so every
     * adapter gets the same value. Each adapter is opened just before use and closed right after.
     * Two adapters with the same name leave only the later value, and an empty array gives {}.
     */
    private JSONObject generateSyncUpFromList(DBAdapterInterface[] adapters) throws JSONException {
        JSONObject result = new JSONObject();
        long lastSyncUpTimestamp = MainActivity.getManager().getLastSyncUpTimestamp();
        for (DBAdapterInterface db : adapters) {
        	Log.d("DBS", db.getJSONName());
       		db.open();
       		result.put(db.getJSONName(), db.generateSyncUp(lastSyncUpTimestamp));
       		db.close();
        }
        // toString(1) pretty-prints with an indent of one space; it is used only for the log.
        Log.d("SYNC POOLING", result.toString(1));
        return result;
    }

    /**
     * With an activity it builds five headers: Basic authorization, the manager's version code,
     * the MainActivity package name, the manager's getMacAddr() value and the MainActivity app
     * package name. Without an activity it builds only X-Target and X-App, taken from Splash.
     */
    private void initHeaders()
    {
        if(_mainActivity != null) {
            final String username = MainActivity.getManager().getUsername();
            final String password = MainActivity.getManager().getPassword();

            String authstring = username + ":" + password;
            byte[] authStringEncBytes = authstring.getBytes();
            // NO_WRAP keeps the encoded text on one line, as a header value requires. For example,
            // "u:p" encodes to "dTpw" and gives "Basic dTpw".
            String authEncodedString = Base64.encodeToString(authStringEncBytes, Base64.NO_WRAP);
            final String authorization = "Basic " + authEncodedString;
            _headers = new Header[] {
                    new BasicHeader("Authorization", authorization),
                    new BasicHeader("X-Requested-By", String.valueOf(MainActivity.getManager().getVersionCode())),
                    new BasicHeader("X-Target", MainActivity.PACKAGE_NAME),
                    new BasicHeader("X-Device", MainActivity.getManager().getMacAddr()),
                    new BasicHeader("X-App", MainActivity.PACKAGEAPP_NAME)
            };

        }
        else
        {
            _headers = new Header[] {
                    new BasicHeader("X-Target", Splash.PACKAGE_NAME),
                    new BasicHeader("X-App", Splash.PACKAGEAPP_NAME)
            };
        }
    }

}
