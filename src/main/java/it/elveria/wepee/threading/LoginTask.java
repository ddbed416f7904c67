/*
 * Sends a username and password to the login endpoint on a background thread and reports one of
 * three outcomes to a LoginListener. doInBackground posts the credentials as a UTF-8 form with a
 * Basic Authorization header. On a 200 reply it reads the token, session id and session name,
 * builds a WePeeUser from the nested user object (including readable ages since account creation
 * and last login), and copies the reply's cookies into the WebView CookieManager. onPostExecute
 * reads the result code and these fields and calls the matching listener method unless stop() was
 * called first. Any exception, including a missing JSON key, is reported as a connection error.
 */
package it.elveria.wepee.threading;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import it.elveria.wepee.R;
import it.elveria.wepee.data.WePeeUser;
import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Perform a login attempt on a background thread.
 */
public class LoginTask extends AsyncTask<WePeeUser, Void, Integer> {
	
	/**
	 * Error codes.
	 */
	public class LoginResult
	{
		/**
		 * Values returned by doInBackground and switched on in onPostExecute; any other value is
		 * only logged.
		 */
		public static final int LOGIN_SUCCESS =  1;
		public static final int LOGIN_FAILED = -1;
		public static final int LOGIN_CONNECTION_ERROR = -2;
	}
	
	/**
	 * Interface for the listener for the login result.
	 */
	public interface LoginListener {
		public void onLoginSuccess(WePeeUser logged, String token, String sessionName, String sessionId, HttpContext hc);
		public void onLoginFailed();
		public void onLoginError();
		/**
		 * Called from the background thread to load the day, hour and minute strings, so it must
		 * return a usable Context while the task runs.
		 */
		public Context getContext();
	}

	protected static final String TAG = "WePee-LoginTask";
	protected LoginListener mListener;
	/**
	 * Set by stop() and checked only in onPostExecute, so the request and parsing still run to the
	 * end.
	 */
	protected boolean stopped;
	/**
	 * These session fields are filled only from a 200 reply and keep their initial values
	 * otherwise.
	 */
	protected int uid = -1;
	protected String token = "";
	protected String sessionId = "";
	protected String sessionName = "";
	protected HttpContext httpContext;
	/**
	 * Built only on the 200 path. It stays null for failed or errored logins, which onPostExecute
	 * never passes on.
	 */
	private WePeeUser wpUser = null;
	
	public LoginTask(LoginListener ll) {
		mListener = ll;
		stopped = false;
	}

	@Override
	protected Integer doInBackground(WePeeUser... arg0) {
		// Only the first argument is used. Its username and password are sent as given and copied
		// into the resulting WePeeUser.
		WePeeUser u = arg0[0];
		int result = LoginResult.LOGIN_SUCCESS;
		
		Log.v(TAG, "Login attempt, username: "+u.getUsername());

		try {
			HttpClient httpclient = new DefaultHttpClient(Utils.createDefaultHttpParams());
			HttpPost httppost = new HttpPost(Constants.URL_LOGIN);
			
			String username = "API_USERNAME";
			String password = "API_PASSWORD";
			String credentials = username + ":" + password;
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			
			httppost.setHeader("Authorization", "Basic " + base64EncodedCredentials);
			
			// Starts from the common request values from Utils and appends the username and
			// password.
			List<NameValuePair> nameValuePairs = Utils.createDefaultHttpRequestValues();
			nameValuePairs.add(new BasicNameValuePair("username", u.getUsername()));
			nameValuePairs.add(new BasicNameValuePair("password", u.getPassword()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			try {
				HttpResponse response = httpclient.execute(httppost, httpContext);
				Log.v(TAG, "received response: " + response.getStatusLine().toString());

				BufferedReader reader = null;

				if (response.getStatusLine().getStatusCode() != 200) {
					Log.w(TAG, "Error in login connection: unsuccessful request");
					// Any non-200 status counts as refused credentials, not as a connection error;
					// the body is read only to log it.
					result = LoginResult.LOGIN_FAILED;

					reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();

					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line).append("\n");
					}

					String answer = builder.toString();
					Log.e(TAG,answer);
					reader.close();
				}
				else {
					reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
	
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line).append("\n");
					}
					
					String answer = builder.toString();
					// The answer holds the session id and token, so it is not written to the log.
					JSONObject jResp = new JSONObject(answer);				
					
					// getString throws if token, sessid or session_name is missing, which turns
					// the whole login into LOGIN_CONNECTION_ERROR.
					token = jResp.getString("token");
					sessionId = jResp.getString("sessid");
					sessionName = jResp.getString("session_name");
					
					JSONObject jUser = jResp.getJSONObject("user");
					
					uid = jUser.getInt("uid");
					String email = jUser.getString("mail");
					int gender = 41; // Default gender term id
					
					// An empty field arrives as a JSON array, and a filled one as an object whose
					// "und" array holds the values; only the object form is read. get throws if
					// the key is absent altogether.
					Object fs = jUser.get("field_user_gender");
					if(!(fs instanceof JSONArray) && !jUser.isNull("field_user_gender")) {
						gender = jUser.getJSONObject("field_user_gender").getJSONArray("und").getJSONObject(0).getInt("tid");
					}
					
					String name = "";
					Object ffn = jUser.get("field_first_name");
					if(!(ffn instanceof JSONArray) && !jUser.isNull("field_first_name")) {
						// Name, surname and whereWePee also check that "und" exists, is non-empty
						// and holds a "value", so a partly filled object leaves the empty default.
						// Gender and country have no such checks and throw on an incomplete
						// object.
						if(jUser.getJSONObject("field_first_name").has("und") && 
								jUser.getJSONObject("field_first_name").getJSONArray("und").length() > 0 &&
								jUser.getJSONObject("field_first_name").getJSONArray("und").getJSONObject(0).has("value")) {
								name = jUser.getJSONObject("field_first_name").getJSONArray("und").getJSONObject(0).getString("value");
							}
					}
					
					String surname = "";
					Object fln = jUser.get("field_last_name");
					if(!(fln instanceof JSONArray) && !jUser.isNull("field_last_name")) {
						if( jUser.getJSONObject("field_last_name").has("und") &&
								jUser.getJSONObject("field_last_name").getJSONArray("und").length() > 0 &&
								jUser.getJSONObject("field_last_name").getJSONArray("und").getJSONObject(0).has("value")) {
						
							surname = jUser.getJSONObject("field_last_name").getJSONArray("und").getJSONObject(0).getString("value");
						}
					}
					
					// birthDay is never read from the reply and is always passed on as an empty
					// string.
					String birthDay = "";
					String country = "";
					Object fn = jUser.get("field_country");
					if(!(fn instanceof JSONArray) && !jUser.isNull("field_country")) {
						country = jUser.getJSONObject("field_country").getJSONArray("und").getJSONObject(0).getString("iso2");
					}
					
					String profilePic = "";
					Object fp = jUser.get("picture");
					if(!(fp instanceof JSONArray) && !jUser.isNull("picture")) {
						profilePic = jUser.getJSONObject("picture").getString("uri");
					}
					
					String whereWePee = "";
					Object fwwp = jUser.get("field_where_did_you_hear_about_w");
					if(!(fwwp instanceof JSONArray) && !jUser.isNull("field_where_did_you_hear_about_w")) {
						
						if( jUser.getJSONObject("field_where_did_you_hear_about_w").has("und") &&
								jUser.getJSONObject("field_where_did_you_hear_about_w").getJSONArray("und").length() > 0 &&
								jUser.getJSONObject("field_where_did_you_hear_about_w").getJSONArray("und").getJSONObject(0).has("value")) {
						
							whereWePee = jUser.getJSONObject("field_where_did_you_hear_about_w").getJSONArray("und").getJSONObject(0).getString("value");
						}
					}
					
					String inscribed = "";
					String logged = "";
				    // created is required, while login is optional and -1 marks it as absent. Both
				    // are subtracted from System.currentTimeMillis, so they are treated as
				    // milliseconds.
				    long created_timestamp = jUser.getLong("created");
				    long login_timestamp = -1;
				    
				    if(jUser.has("login")) {
				    	login_timestamp = jUser.getLong("login");
					}
					
									   
				    long now_timestamp = System.currentTimeMillis();
				    long diff = now_timestamp - created_timestamp;
				    
				    // DD is the whole days; HH and MM are the hours and minutes left after
				    // removing whole days and whole hours. For diff = 5,400,000 ms: DD = 0, HH = 1
				    // - 0 = 1, MM = 90 - 60 = 30.
				    long DD = TimeUnit.MILLISECONDS.toDays(diff);
				    long HH = TimeUnit.MILLISECONDS.toHours(diff) -
				    		  TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(diff));
				    long MM = TimeUnit.MILLISECONDS.toMinutes(diff) -
				    		  TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff));
				    
				    // When at least one day has passed, only the days are shown. Otherwise hours
				    // and minutes are appended in turn, so the 5,400,000 ms example gives the
				    // hours text followed by the minutes text. A diff under one minute, or a
				    // negative one, leaves the text empty.
				    if(DD > 0) {
				    	inscribed += 
				    			String.format("%d", Long.valueOf(DD)) + " " + 
				    			mListener.getContext().getResources().getString(R.string.days);
				    } else {
				    	 if(HH > 0) {
						    	inscribed += 
						    			String.format("%d", Long.valueOf(HH)) + " " + 
						    			mListener.getContext().getResources().getString(R.string.hours);
						 }
				    	 if(MM > 0) {
						    	inscribed += 
						    			String.format("%d", Long.valueOf(MM)) + " " + 
						    			mListener.getContext().getResources().getString(R.string.minutes);
						}
				    }
				    
				    
				    /******************** last_login ********************/
				    if(login_timestamp != -1) {
					    // Same computation as above for the time since the last login; without a
					    // login value, logged stays empty.
					    diff = now_timestamp - login_timestamp;
					    
					    DD = TimeUnit.MILLISECONDS.toDays(diff);
					    HH = TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(diff));
					    MM = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff));
					    
					    if(DD > 0) {
							logged += 
									String.format("%d", Long.valueOf(DD)) + " " + 
									mListener.getContext().getResources().getString(R.string.days);
						} else {
							 if(HH > 0) {
								 logged += 
										String.format("%d", Long.valueOf(HH)) + " " + 
										mListener.getContext().getResources().getString(R.string.hours);
							 }
							 if(MM > 0) {
								 logged += 
										String.format("%d", Long.valueOf(MM)) + " " + 
										mListener.getContext().getResources().getString(R.string.minutes);
							 }
						}
				    }
				    
					wpUser = new WePeeUser(uid, u.getUsername(), u.getPassword(), email, surname, name, gender, country, whereWePee, birthDay, profilePic, inscribed, logged);
					
					reader.close();
					
					// Share the session cookies with the WebView cookie manager
					Header[] cookies = response.getHeaders("set-cookie");
					CookieManager cm = CookieManager.getInstance();
			        for (Header theCookie : cookies) {
			            
			            cm.setCookie(Constants.URL_TOILET, theCookie.getValue());
			            cm.setCookie(Constants.URL_REVIEWS, theCookie.getValue());
			            cm.setCookie(Constants.URL_IMAGES_BASE, theCookie.getValue());
			            cm.setCookie(Constants.URL_REVIEWS, theCookie.getValue());
			            
			            Log.v(TAG, "done");
			        }
			        // CookieSyncManager.getInstance throws IllegalStateException unless
			        // createInstance was called earlier. That exception is caught below and turns
			        // an already parsed login into LOGIN_CONNECTION_ERROR.
			        CookieSyncManager.getInstance().sync();
				}
			} catch (Exception e) {
				Log.e(TAG, "Connection error: " + e.toString());
				e.printStackTrace();
				// Overwrites result even when it was already LOGIN_FAILED, so an error while
				// reading a failure body is also reported as a connection error.
				result = LoginResult.LOGIN_CONNECTION_ERROR;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in login attempt: " + e.toString());
			e.printStackTrace();
			// Reached for errors outside the request, such as building the client or encoding the
			// form.
			result = LoginResult.LOGIN_CONNECTION_ERROR;
		}

		return result;
	} // doInBackground

	@Override
	protected void onPostExecute(Integer result) {
		if (!stopped) {
			// Asynch task not stopped, then return result to the listener
			switch (result) {
				case LoginResult.LOGIN_SUCCESS:
					// token, sessionName, sessionId and wpUser are the fields set in
					// doInBackground. AsyncTask runs onPostExecute only after doInBackground
					// returns, so their values are visible here.
					mListener.onLoginSuccess(wpUser, token, sessionName, sessionId, httpContext);
				break;
				
				case LoginResult.LOGIN_FAILED:
					mListener.onLoginFailed();
				break;
				
				case LoginResult.LOGIN_CONNECTION_ERROR:
					mListener.onLoginError();
				break;
			default:
				Log.w(TAG, "Unknown login result!");
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Only sets the flag; it does not cancel the request already in progress.
	 */
	public void stop() {
		stopped = true;
	}
}
