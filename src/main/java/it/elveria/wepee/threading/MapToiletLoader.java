/*
 * Fetches toilets near a fixed position from a paged JSON map endpoint on a background thread, one
 * request per page, and hands each page to the callback as soon as it is parsed. The constructor
 * fixes the origin, session and CSRF token and starts at page 0, and setDistance sets the radius
 * that every request reads. doInBackground keeps requesting successive pages, publishes each one
 * through onProgressUpdate and gathers them all into the list given to onPostExecute, which only
 * logs its size. The loop ends when the task is stopped, or at the first page that does not hold
 * exactly 20 entries.
 */
package it.elveria.wepee.threading;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import it.elveria.wepee.data.Toilet;
import it.elveria.wepee.utils.DrupalEncoder;
import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class MapToiletLoader extends WePeeAsyncTask<Void,ArrayList<Toilet>,ArrayList<Toilet>> {

	protected static final String TAG = "WePeeMapToiletLoader";
	protected final String token;
	protected Callback callback;
	/**
	 * Advances after every request and is never reset, so a second run of the same instance would
	 * continue from the last page instead of page 0.
	 */
	protected int page;
	protected final String session;
	protected final LatLng position;
	/**
	 * Search radius sent as the distance query parameter; it stays 0 unless setDistance is called
	 * before the task runs.
	 */
	protected double distance;

	public MapToiletLoader(Callback callback, String currentSessionToken, String session, LatLng position) {
		super();
		this.callback = callback;
		this.token = currentSessionToken;
		this.session = session;
		this.position = position;
		page = 0;
		distance = 0;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	@Override
	protected ArrayList<Toilet> doInBackground(Void... arg) {
		// Collects every page across loop iterations and becomes the task's final result.
		ArrayList<Toilet> global = new ArrayList<Toilet>();
		while(!isStopped()){
			// Created fresh on each iteration, so each published list holds only that page's
			// toilets.
			ArrayList<Toilet> result = new ArrayList<Toilet>();
			String lang = Locale.getDefault().getDisplayLanguage();
			if(lang.toLowerCase().equals("it") || lang.toLowerCase().equals("italiano") || lang.toLowerCase().equals("ita")){
				
			}
			BufferedReader is = null;
			StringBuilder sb = null;
			String line = null;
			JSONArray jResp;

			try {
				HttpClient httpclient =
						new DefaultHttpClient(Utils.createDefaultHttpParams());
				// Origin coordinates are added in Java's default double form, e.g. latitude 45.46
				// and longitude 9.19 give "...[origin][lat]=45.46&...[origin][lon]=9.19".
				String myUrl = Constants.URL_TOILET_MAP + "?field_geofield_distance[distance]="+ distance +"&field_geofield_distance[unit]=6371000&field_geofield_distance[origin][lat]="+ position.latitude +"&field_geofield_distance[origin][lon]=" + position.longitude;
				if(page != -1){
                    myUrl += "&page="+page;
				}
				Log.v(TAG, "Calling: " + myUrl);
				HttpGet httpget =  new HttpGet(myUrl);
				String text = "API_USER:API_PASSWORD";
				String base64EncodedCredentials = Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
				httpget.setHeader("Authorization", "Basic "
						+ base64EncodedCredentials);
				httpget.setHeader("session", session);
				httpget.setHeader("X-CSRF-Token", token);
				try {
					HttpResponse response = httpclient.execute(httpget);
					Log.v(TAG, "received response: " +   
							response.getStatusLine().toString());
					if(response.getStatusLine().getStatusCode() == 200){
						is = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						sb = new StringBuilder();
						while ((line = is.readLine()) != null)
							sb.append(line).append("\n");
						String answer = sb.toString();
						// The body must be a JSON array; anything else throws into the inner
						// catch, so the page stays empty and the loop ends.
						jResp = new JSONArray(answer);
						Log.v(TAG, jResp.toString());
						for(int i=0; i< jResp.length(); i++){
							// Each element needs nid, node_title, Category.tid and
							// Geofield.lat/lon. A missing key throws, but the toilets parsed
							// before it stay in result and are still published. The category id is
							// decoded with the callback's context on this background thread.
							result.add(new Toilet(
									jResp.getJSONObject(i).getInt("nid"), 
									jResp.getJSONObject(i).getString("node_title"),
									"", 
									DrupalEncoder.decodeToiletCategory(jResp.getJSONObject(i).getJSONObject("Category").getInt("tid"), callback.getContext()), 
									"", 
									"",
									jResp.getJSONObject(i).getJSONObject("Geofield").getDouble("lat"), 
									jResp.getJSONObject(i).getJSONObject("Geofield").getDouble("lon")));
						}
						is.close();
					} else {
						// A non-200 answer yields an empty page, and since 0 is not 20 the loop
						// stops after it.
						Log.w(TAG, "Error in registration connection: unsuccessful request");
						if(is != null)
							is.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "Error in connection: " + e.toString());
				}
			} catch (Exception e) {
				Log.e(TAG, "Generic error: " + e.toString());
				// Only failures outside the request, such as building the client or URL, discard
				// the partial page.
				result.clear();
			}
			publishProgress(result);//not in ui thread
			global.addAll(result);
			Log.v(TAG,"Loaded page "+ page + ": "+ result.size() + ", "+ global.size());
			Log.v(TAG,"IS STOPPED? "+ isStopped());
			// Worked example: pages of 20, 20 and 7 entries mean requests for pages 0, 1 and 2, a
			// global size of 47, and then a stop. If the last page holds exactly 20, one more
			// request returns 0 entries and ends the loop.
			page ++;
			// a page shorter than the page size is the last one
			if(result.size() != 20)
				break;
		}
		return global;
	}
	
	@Override
	protected void onProgressUpdate(ArrayList<Toilet>... values) {
		// Pages that arrive after the task is stopped are dropped here, while the background loop
		// checks isStopped only before the next request.
		if(!isStopped())
			callback.callbackCall(values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(ArrayList<Toilet> result) {
		Log.v(TAG, "Load complete: loaded "+ result.size()+".");
	}

	/**
	 * callbackCall receives each page on the UI thread, while getContext is called from the
	 * background thread for category decoding.
	 */
	public interface Callback{
		public void callbackCall(ArrayList<Toilet> result);
		public Context getContext();
	}
}
