/*
 * Registers a new user by POSTing the user's profile fields and an avatar image as one multipart
 * form, then reports success, rejection or connection failure to a listener. doInBackground writes
 * the fields in a fixed order, adds the avatar file part and the closing boundary, and maps the
 * HTTP status or exception to a RegistrationResult code and a localized message. onPostExecute
 * dispatches that code to the matching listener method unless the task was stopped. The listener's
 * context is used on the background thread to read the avatar and string resources.
 */
package it.elveria.wepee.threading;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import it.elveria.wepee.R;
import it.elveria.wepee.data.WePeeUser;
import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class RegistrationTask extends WePeeAsyncTask<WePeeUser, Void, Integer> {

	protected static final String TAG = "WePee-RegistrationTask";
	/**
	 * Passed to the failure callbacks; it stays empty unless the server rejects the request or a
	 * SocketException occurs.
	 */
	protected String message;
	protected RegistrationListener mListener;
	protected Uri avatarUri;
    
	public RegistrationTask(RegistrationListener l,final Uri mAvatarUri) {
		super();
		mListener = l;
		avatarUri = mAvatarUri;
		message = "";
	}
	
	/**
	 * Result codes produced by doInBackground and switched on in onPostExecute.
	 */
	public class RegistrationResult{
		public static final int REGISTRATION_CONNECTION_ERROR = -2;
		public static final int REGISTRATION_FAILED = -1;
		public static final int REGISTRATION_SUCCESS = 1;
	}

	@Override
	protected Integer doInBackground(WePeeUser... arg) {
		int result = RegistrationResult.REGISTRATION_FAILED;
		WePeeUser u = arg[0];
		Log.v(TAG, "Registration attempt, username: "+ u.getUsername() +","+ u.getMail());
		try{
			// One boundary, based on the time, separates every field, the file part and the final
			// terminator.
			String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
			final HttpURLConnection connection = Utils.createStandardUrlConnection(Constants.URL_REGISTRATION);
			// Disconnects after 41000 ms so a stalled request cannot block the worker
			// indefinitely. It is cancelled after the response has been read.
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					connection.disconnect();
				}
			}, 41000);

			connection.setRequestProperty("Content-Type",String.format("multipart/form-data; boundary=%s",boundary));

			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			// Each call writes one form part. The username, password and mail go first, then the
			// profile fields.
			Utils.addMultipartParameter(outputStream,"name",u.getUsername(),boundary);
			Utils.addMultipartParameter(outputStream,"pass",u.getPassword(),boundary);
			Utils.addMultipartParameter(outputStream,"mail",u.getMail(),boundary);
			Utils.addMultipartParameter(outputStream,"field_first_name[und][0][value]",u.getNome(),boundary);
			Utils.addMultipartParameter(outputStream,"field_last_name[und][0][value]",u.getCognome(),boundary);
			Utils.addMultipartParameter(outputStream,"field_where_did_you_hear_about_w[und]",u.getWhereWePee(),boundary);
			// The gender is sent as a decimal string, e.g. 1 becomes "1".
			Utils.addMultipartParameter(outputStream,"field_user_gender[und]",Integer.toString(u.getSex()),boundary);
			// The country is always sent as IT, whatever the device locale.
			Utils.addMultipartParameter(outputStream, "field_country[und]","IT",boundary);
			//Add the file itself with meta data
			Utils.addMultipartFileFromUri(outputStream,
					"files[picture_upload]",
					avatarUri, boundary,
					mListener.getContext());
			// final terminating boundary
			outputStream.writeBytes("--"+boundary+"--"+"\r\n");
			outputStream.flush();
			outputStream.close();
			int rc = connection.getResponseCode();
			String answer;
			InputStream inputStream;
			if (rc == 200) {
				Log.v(TAG, "response OK - "+ connection.getResponseMessage());
				inputStream = connection.getInputStream();
				answer = Utils.convertStreamToString(inputStream);
				Log.i(TAG, "Answer: "+answer);
				// Any 200 status counts as success; the answer body is only logged.
				result = RegistrationResult.REGISTRATION_SUCCESS;
			} else {
				Log.e(TAG, "response ERR - "+ connection.getResponseMessage());
				inputStream = connection.getErrorStream();
				answer = Utils.convertStreamToString(inputStream);
				Log.i(TAG, "Answer: "+answer);
				result = RegistrationResult.REGISTRATION_FAILED;
				// A non-200 answer produces the localized failure text, which is then passed to
				// onRegistrationFailed.
				message = mListener.getContext().getResources().getString(R.string.registration_message_failed);
			}
			t.cancel();
			if (inputStream != null)
				inputStream.close();
		}catch(Exception e){
			e.printStackTrace();
			// Only a SocketException gets the connection-error text. Other exceptions, e.g. a
			// failure to read the avatar, still give CONNECTION_ERROR but with an empty message.
			if(e instanceof SocketException){
				message = mListener.getContext().getResources().getString(R.string.registration_message_connection_error);
			}
			Log.e(TAG,"Error in registration attempt: "+ e.toString());
			result = RegistrationResult.REGISTRATION_CONNECTION_ERROR;
		}
		Log.v(TAG, "end registration task");
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// A stopped task neither notifies the listener nor calls super.onPostExecute.
		if(!isStopped()) {
			switch(result){
			case RegistrationResult.REGISTRATION_SUCCESS: 
				mListener.onRegistrationSuccess();
				break;
			case RegistrationResult.REGISTRATION_FAILED: 
				mListener.onRegistrationFailed(message);
				break;
			case RegistrationResult.REGISTRATION_CONNECTION_ERROR: 
				mListener.onRegistrationError(message);
				break;
			default: Log.w(TAG,"Unknown registration result!");
			}
			super.onPostExecute(result);
		}
	}

	public interface RegistrationListener {
		public void onRegistrationError(String message);
		public void onRegistrationFailed(String message);
		public void onRegistrationSuccess();
		public Context getContext();
	}
}
