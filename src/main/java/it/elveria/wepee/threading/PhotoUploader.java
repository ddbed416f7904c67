/*
 * Uploads one image, given by URI, to the file endpoint as a multipart POST and reports the file
 * id the server returns. doInBackground takes a file name from the URI, sends the session, CSRF
 * token and WebView cookies as headers, streams the file through Utils and parses the fid from the
 * JSON array answer. onPostExecute passes that id, or -1 after any failure, to the callback unless
 * the task was stopped. The callback supplies the context, token and session, and these are read
 * on the background thread.
 */
package it.elveria.wepee.threading;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class PhotoUploader extends WePeeAsyncTask<Uri, Void, Integer> {

	protected static final String TAG = "WePee-PhotoUploader";
	private photoUploadCallback callback;
	final private int mode;
	private final int element_id;//drupal element id

	public PhotoUploader(photoUploadCallback callback, int mode, int element_id){
		super();
		this.callback = callback;
		this.mode = mode;
		this.element_id = element_id;
	}

	/**
	 * Constants for the mode constructor argument.
	 */
	public class Mode{
		public final static int NODE = 1;
		public final static int COMMENT = 2;
	}

	public interface photoUploadCallback {
		public void photoUpload(int fid);
		public Context getContext();
		public String getToken();
		public String getSession();
	}

	@Override
	protected Integer doInBackground(Uri... arg) {
		// -1 signals failure; only a 200 answer with a parseable fid replaces it.
		int result = -1;
		Uri u = arg[0];
		String mFileName = ""; 
		try{
			String[] name = u.toString().split("/");
			mFileName = name[name.length - 1];
		}catch(Exception e){
			e.printStackTrace();
			//upload with name = file_picture
			mFileName = "file_picture";
		}
		Log.v(TAG, "Photo Upload attempt");
		try{
			// The boundary is built from the current time between asterisks and must be the same
			// string in the Content-Type header, in each part and in the closing line.
			String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
			final HttpURLConnection connection = Utils.createStandardUrlConnection(Constants.URL_FILE_RAW, false);
			// Disconnects after 41000 ms, so a stalled upload or response read fails with an
			// exception instead of blocking the worker. It is cancelled once the response has been
			// handled.
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					connection.disconnect();
				}
			}, 41000);

			// Set some headers
			connection.setRequestProperty("Session", URLEncoder.encode(callback.getSession(), "UTF-8"));
			connection.setRequestProperty("X-CSRF-Token", URLEncoder.encode(callback.getToken(), "UTF-8"));
			// Cookies come from the WebView CookieManager for the upload URL, so cookies set there
			// go along with this request.
			String cookies = CookieManager.getInstance().getCookie(Constants.URL_FILE_RAW);
			connection.setRequestProperty("Cookie", cookies);
			connection.setRequestProperty("Content-Type",String.format("multipart/form-data; boundary=%s",boundary));

			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

			// Add the file itself with meta data
			Utils.addMultipartFileFromUri(outputStream,
					String.format("files[%s]",mFileName),
					u, boundary,
					callback.getContext());

			// final terminating boundary
			outputStream.writeBytes("--" + boundary + "--" + "\r\n");
			// The body must be flushed and closed before getResponseCode, which waits for the
			// server's status.
			outputStream.flush();
			outputStream.close();
			InputStream inputStream;
			final int rc = connection.getResponseCode();
			if (rc == 200) {
				Log.v(TAG, "response OK - "+ connection.getResponseMessage());
				inputStream = connection.getInputStream();
				String answer = Utils.convertStreamToString(inputStream);
				Log.i(TAG, "Answer: "+answer);
				try{
					JSONArray jArr = new JSONArray(answer);
					// The answer must be a JSON array whose first object has fid. A parse failure
					// keeps -1 even though the status was 200.
					result = jArr.getJSONObject(0).getInt("fid");
				}catch(Exception e){
					Log.e(TAG, "Cannot parse fid!");
					e.printStackTrace();
				}
			} else {
				Log.e(TAG, "response ERR - "+ connection.getResponseMessage());
				// For a non-200 answer the error body is read only for logging.
				inputStream = connection.getErrorStream();
				String answer = Utils.convertStreamToString(inputStream);
				Log.i(TAG, "Answer: "+answer);
				result = -1;
			}
			t.cancel();
			if (inputStream != null)
				inputStream.close();
		}catch(Exception e){
			e.printStackTrace();
			Log.wtf(TAG,"Error in photo upload attempt: "+ e.toString());
			result = -1;
		}catch(Throwable t){
			t.printStackTrace();
			Log.wtf(TAG,"Error in Photo upload attempt: "+ t.toString());
			result = -1;
		}
		return result;
	}

	@Override
	public void onPostExecute(Integer result) {
		// Once stopped, the fid is only logged and never delivered.
		if(!isStopped()){
			callback.photoUpload(result);
		}else{
			Log.w(TAG,"Upload completed when fragment gone!");
		}
	}
}
