/*
 * Downloads one JSON content node from a given URL in the background and turns it into a WePeePage
 * with a title and an HTML body, in Italian or English. doInBackground picks the language key from
 * the device locale, sends an authenticated GET, reads the localized title and body, and appends
 * any links as an HTML list. onPostExecute then hands the page, or null after any failure, to the
 * callback unless the task has been stopped.
 */
package it.elveria.wepee.threading;

import android.util.Base64;
import android.util.Log;

import it.elveria.wepee.data.WePeePage;
import it.elveria.wepee.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageLoader extends WePeeAsyncTask<Void,Void,WePeePage> {

	protected static final String TAG = "WePeeAphorismsLoaderAT";
	protected final String token;
	protected final String session;
	protected final String url;
	protected Callback callback;
	
	public PageLoader(Callback callback, String url){
		this.callback = callback;
		this.token = "";
		this.session = "";
		this.url = url;
	}
	
	@Override
	protected WePeePage doInBackground(Void... arg) {
		// getDisplayLanguage returns the language name in the default locale, e.g. "italiano" on
		// an Italian device, which maps to "it". "English", "Deutsch" and every other name map to
		// "en", so the node must hold "it" and "en" keys.
		String lang = Locale.getDefault().getDisplayLanguage();
		Log.v(TAG,"Language: "+ lang);
		if(lang.toLowerCase().equals("italiano") || lang.toLowerCase().equals("it"))
			lang = "it";
		else lang = "en";
		// Stays null unless the status is 200 and both title and body parse, so the callback must
		// accept null.
		WePeePage result = null;
		BufferedReader is = null;
		StringBuilder sb = null;
		String line = null;
		JSONObject jResp;

		try {
			HttpClient httpclient =
					new DefaultHttpClient(Utils.createDefaultHttpParams());
			HttpGet httpget =  new HttpGet(url);
			String text = "API_USER:API_PASSWORD";
			// NO_WRAP keeps the encoded value on one line, as a header value requires.
			String base64EncodedCredentials = Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
			httpget.setHeader("Authorization", "Basic "
					+ base64EncodedCredentials);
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
					jResp = new JSONObject(answer);
					Log.v(TAG, jResp.toString());
					
                    // Path is title_field.<lang>[0].value. A missing language key throws into the
                    // outer catch, which leaves result null.
                    String title = jResp.getJSONObject("title_field").getJSONArray(lang).getJSONObject(0).getString("value");
                    String body = jResp.getJSONObject("body").getJSONArray(lang).getJSONObject(0).getString("value");
                    // Link errors are caught on their own so that bad links do not lose the title
                    // and body. The body keeps whatever was appended before the failure, e.g.
                    // "<ul>" plus one item and no closing tag.
                    try{
	                    if(jResp.has("field_links")){
	                        JSONArray linksObj = jResp.getJSONObject("field_links").getJSONArray(lang);
	                        body += "<ul>";
	                        // Each link needs url and title. They are inserted as they are into
	                        // the href and the anchor text.
	                        for(int i = 0; i< linksObj.length(); i++){
	                        	body += "<li><a href=\""+
	                        				linksObj.getJSONObject(i).getString("url") +
	                        				"\">"+ linksObj.getJSONObject(i).getString("title") +
	                        			"</a></li>";
	                        }
	                        body += "</ul>";
	                    }
                    }catch(Exception e){
                    	e.printStackTrace();
                    	Log.e(TAG,"Cannot parse links...");
                    }
                    result = new WePeePage(title, body);
					is.close();
				} else {
					Log.w(TAG, "Error in registration connection: unsuccessful request");
					if(is != null)
						is.close();
				
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in connection: " + e.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "Generic error: " + e.toString());
		}

		return result;
	}
	
	@Override
	protected void onPostExecute(WePeePage result) {
		Log.v(TAG, "Load complete");
		// When the task is stopped the callback is not called at all, not even with null.
		if(!isStopped())
			callback.callbackCall(result);
	}
	
	public interface Callback {
		public void callbackCall(WePeePage result);
	}
}
