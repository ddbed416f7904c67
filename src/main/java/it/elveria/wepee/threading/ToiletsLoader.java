/*
 * Searches toilets through a web service on a background thread and passes the matches to a
 * Callback on the UI thread. doInBackground builds the query from the device language, an optional
 * location filter, title, category and page. It sends a GET with Basic authorization plus session
 * and X-CSRF-Token headers. Each returned object becomes a Toilet holding only its id and title.
 * setPage must be called before execute, because the page is read only while the URL is built.
 * Errors produce an empty or partial list, and onPostExecute skips the callback once stop() has
 * been called.
 */
package it.elveria.wepee.threading;

import android.location.Location;
import android.util.Base64;
import android.util.Log;

import it.elveria.wepee.data.Toilet;
import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

public class ToiletsLoader extends WePeeAsyncTask<Void, Void, ArrayList<Toilet>> {

	protected static final String TAG = "WePeeToiletsLoaderAT";
	protected final String token, session, title, category, address;
	/**
	 * -1 means no page parameter is sent; changed only through setPage.
	 */
	protected int page;
	
	protected Callback callback;

	/**
	 * When null, no distance filter is added to the query.
	 */
	private Location location;
	
	public ToiletsLoader(Callback callback, String token, String session,
			String category, String title, String address, Location location) {
		this.callback = callback;
		this.token = token;
		this.session = session;
		this.category = category;
		this.address = address;
		this.title = title;
		this.page = -1;
		this.location = location;
	}
	
	public void setPage(int page) {
		this.page = page;
	}

	@Override
	protected ArrayList<Toilet> doInBackground(Void... params) {
		ArrayList<Toilet> result = new ArrayList<Toilet>();
		
		String lang = Locale.getDefault().getDisplayLanguage();
		
		try {
			HttpParams httpParams = Utils.createDefaultHttpParams();
			HttpClient httpclient = new DefaultHttpClient(httpParams);
	        // Records whether "?" has already opened the query. The language step below always
	        // sets it, so every later parameter is joined with "&".
	        boolean first_par = false;
			String myUrl = Constants.URL_TOILET_MAP;
			if (lang.toLowerCase().equals("italiano")) {
				if (!first_par) {
					myUrl += "?language=it";
					first_par = true;
				} else {
					myUrl += "&language=it";
				}
			} else {
				if (!first_par) {
					myUrl += "?language=en";
					first_par = true;
				} else {
					myUrl += "&language=en";
				}
			}
			
			if (location != null) {
				// The distance and unit numbers are sent as written, and the origin uses the
				// location's latitude and longitude as doubles. For example, 45.0 and 9.0 give
				// ...[origin][lat]=45.0&...[origin][lon]=9.0.
				String my_req = 	"field_geofield_distance[distance]=20000&" +
								"field_geofield_distance[unit]=6371&" +
								"field_geofield_distance[origin][lat]="+location.getLatitude()+"&" +
								"field_geofield_distance[origin][lon]="+location.getLongitude(); 
				if (!first_par) {
					myUrl += "?" +my_req;
					first_par = true;
				} else {
					myUrl += "&" +my_req;
				}
			}
			
			// Null or empty titles add nothing, and a title whose encoding returns null is
			// dropped.
			if (title!=null && !title.equals("")) {
				String encodedtitle = Utils.encodeHttpParam(title);
				
				if (encodedtitle != null) {
					if (!first_par) {
						myUrl += "?title="+encodedtitle;
						first_par = true;
					} else {
						myUrl += "&title="+encodedtitle;
					}
				}
			}
			
			// The category is lowercased before encoding, so "Bar" and "bar" send the same value.
			if (category!=null && !category.equals("")) {
				if (!first_par) {
					myUrl += "?category="+Utils.encodeHttpParam(category.toLowerCase());
					first_par = true;
				} else {
					myUrl += "&category="+Utils.encodeHttpParam(category.toLowerCase());
				}
			}
			
			// For example, an Italian device with title "x" and page 2 builds
			// ?language=it&title=x&page=2.
			if (page != -1) {
				myUrl += "&page="+page;
			}
			
			Log.e(TAG,	"Calling: "+myUrl);
			HttpGet httpget = new HttpGet(myUrl);
	        httpget.setParams(Utils.createDefaultHttpParams());
	        
	        String credentials = "USERNAME:PASSWORD";
	        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
	        httpget.setHeader("Authorization", "Basic " + base64EncodedCredentials);
	        // Sends the session and token passed to the constructor with the request.
	        httpget.setHeader("session", session);
	        httpget.setHeader("X-CSRF-Token", token);
	
	        HttpResponse response;
	        try {
	        	response = httpclient.execute(httpget);
	        	Log.v(TAG, "received response: " +response.getStatusLine().toString());
	            //parse response
	            StatusLine statusline = response.getStatusLine();
	            if (statusline.getStatusCode() == HttpStatus.SC_OK){
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	            	StringBuilder builder = new StringBuilder();
	    			for (String line = null; (line = reader.readLine()) != null;) {
	    			    builder.append(line).append("\n");
	    			}
	    			String answer = builder.toString();
	    			
					JSONArray jResp = new JSONArray(answer);
					Log.v(TAG, jResp.toString());
					// Each element must have an integer nid and a string node_title; the other
					// Toilet fields are filled with empty strings.
					for (int i = 0; i<jResp.length(); i++) {
						result.add(new Toilet(jResp.getJSONObject(i).getInt("nid"), jResp.getJSONObject(i).getString("node_title"),"","","",""));
					}
					reader.close();
	            }
	            else {
	            	// request was not successful
	            	Log.w(TAG, "Error in registration connection: unsuccessful request");
	            }
	            
	         } catch (Exception e) {
	        	 // Keeps any toilets added before the failure, since result is not cleared here.
	        	 Log.e(TAG, "Error in connection: " + e.toString());
	         }
		}
        catch (Exception e) {
        	 Log.e(TAG, "Generic error: " + e.toString());
        	 // Errors while building the request, outside the inner try, empty the list.
        	 result.clear();
         }
		
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<Toilet> result) {
		Log.v(TAG, "Load complete");
		// The callback runs only while the task is not stopped.
		if (!isStopped()) {
			callback.callbackCall(result);
		}
	}

	public interface Callback {
		public void callbackCall(ArrayList<Toilet> toilets);
	}
}
