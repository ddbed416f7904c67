/*
 * Fetches a page of world toilet entries from a web service on a background thread and hands them
 * to a Callback on the UI thread. doInBackground reads the device display language and builds the
 * URL from it and the page. It then sends a GET with a Basic Authorization header and turns each
 * object of the returned JSON array into a ToiletAroundTheWorld. It also stores that language in
 * the lang field, which callForText reads, so callForText depends on doInBackground having run
 * first. Failures produce an empty or partial list instead of an exception, and onPostExecute
 * skips delivery once the task is stopped.
 */
package it.elveria.wepee.threading;

import android.util.Base64;
import android.util.Log;

import it.elveria.wepee.data.ToiletAroundTheWorld;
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
import org.json.JSONObject;

public class ToiletsInTheWorldLoader extends WePeeAsyncTask<Void, Void, ArrayList<ToiletAroundTheWorld>> {

	protected static final String TAG = "WePeeToiletInTheWorldLoaderAT";
	/**
	 * Both are always empty strings here, and no request in this class sends them.
	 */
	protected final String token, session;
	/**
	 * Display name of the default locale's language; it is null until doInBackground sets it.
	 */
	protected String lang;
	/**
	 * Page to request; only values above zero add a page parameter to the URL.
	 */
	protected final int page;
	
	protected Callback callback;

	public ToiletsInTheWorldLoader(Callback callback, int page) {
		this.callback = callback;
		this.token =  "";
		this.session =  "";
		this.page = page;
	}

	/**
	 * Returns the "value" of the first element of body.it or body.eng from the JSON object at url,
	 * or an empty string on any non-200 status or exception.
	 */
	private String callForText(String url) {
		String text = "";
		
		HttpParams params = Utils.createDefaultHttpParams();
		HttpClient httpclient = new DefaultHttpClient(params);
        
		HttpGet httpget = new HttpGet(url);
        
        String credentials = "USERNAME:PASSWORD";
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
        httpget.setHeader("Authorization", "Basic " + base64EncodedCredentials);

        HttpResponse response;
        try {
        	response = httpclient.execute(httpget);
        	Log.v(TAG, "received response: " +response.getStatusLine().toString());
            //parse response
            StatusLine statusline = response.getStatusLine();
            int resp_code = statusline.getStatusCode();
            if ( resp_code == HttpStatus.SC_OK){
            	BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            	StringBuilder builder = new StringBuilder();
    			// Rebuilds the body line by line, replacing each line ending with a newline, which
    			// the JSON parser treats as whitespace.
    			for (String line = null; (line = reader.readLine()) != null;) {
    			    builder.append(line).append("\n");
    			}
    			String answer = builder.toString();
    			JSONObject jResp = new JSONObject(answer);
				Log.v(TAG, jResp.getJSONObject("body").toString());
				String language;
				// Needs lang from doInBackground; if it is still null the exception is caught
				// below and the empty text is returned. Both the full name and the bare code pick
				// Italian, and any other language falls back to "eng".
				if (lang.toLowerCase().equals("italiano") || lang.toLowerCase().equals("it")) {
					language = "it";
				} else {
					language = "eng";
				}
				text  =  jResp.getJSONObject("body").getJSONArray(language).getJSONObject(0).getString("value");
				
				reader.close();
            }
            else {
            	// request was not successful
            	Log.w(TAG, "Error in registration connection: unsuccessful request");
            }
            
         } catch (Exception e) {
        	 Log.e(TAG, "Cannot load toilet around the world detail");
        	 e.printStackTrace();
         }
        
		return text;
	}
	
	@Override
	protected ArrayList<ToiletAroundTheWorld> doInBackground(Void... params) {
		ArrayList<ToiletAroundTheWorld> result = new ArrayList<ToiletAroundTheWorld>();
		
		// getDisplayLanguage names the language in the default locale itself, so an Italian device
		// gives "Italiano", which the lowercase comparison below matches.
		lang = Locale.getDefault().getDisplayLanguage();
		Log.v(TAG, lang);
		
		try {
			HttpParams httpParams = Utils.createDefaultHttpParams();
			HttpClient httpclient = new DefaultHttpClient(httpParams);
	        
			String myUrl = Constants.URL_TOILETS_AROUND_WORLD;
			// Only "italiano" selects Italian; every other language requests "en". For example,
			// page 3 on an Italian device gives URL_TOILETS_AROUND_WORLD + "?language=it&page=3".
			if (lang.toLowerCase().equals("italiano")) {
				myUrl += "?language=it";
			} else {
				myUrl += "?language=en";
			}
			
			// The language parameter always opens the query with "?", so the page is always joined
			// with "&".
			if (this.page > 0) {
				myUrl += "&page="+this.page;
			}
			Log.v(TAG,	"cALL TO: "+myUrl);
			HttpGet httpget = new HttpGet(myUrl);
	        
	        String credentials = "USERNAME:PASSWORD";
	        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
	        httpget.setHeader("Authorization", "Basic " + base64EncodedCredentials);
	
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
					// Each element must hold nid, node_title, Corpo and Continent as strings; a
					// missing key throws into the inner catch, which keeps the entries added so
					// far instead of clearing them.
					for (int i = 0; i<jResp.length(); i++) {
						String text =  jResp.getJSONObject(i).getString("Corpo");
						result.add(new ToiletAroundTheWorld(jResp.getJSONObject(i).getString("nid"), jResp.getJSONObject(i).getString("node_title") ,text,jResp.getJSONObject(i).getString("Continent")));
					}
					reader.close();
	            }
	            else {
	            	// request was not successful
	            	Log.w(TAG, "Error in registration connection: unsuccessful request");
	            }
	            
	         } catch (Exception e) {
	        	 Log.e(TAG, "Error in connection: " + e.toString());
	         }
		}
        catch (Exception e) {
        	 // Only exceptions thrown outside the inner try reach here, and they empty the list.
        	 Log.e(TAG, "Generic error: " + e.toString());
        	 result.clear();
         }
		
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<ToiletAroundTheWorld> result) {
		// Runs on the UI thread after doInBackground, which always returns a list, so result is
		// never null.
		Log.v(TAG, "Load complete [n. results: "+result.size()+"]");
		// The stop flag only suppresses delivery; by now the request has already finished.
		if (!isStopped()) {
			this.callback.callbackCall(result);
		}
	}

	/**
	 * Receives the loaded list on the UI thread.
	 */
	public interface Callback {
		public void callbackCall(ArrayList<ToiletAroundTheWorld> toilets);
	}
	
	
}
