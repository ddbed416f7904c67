/*
 * Fetches one page of aphorisms from the server on a background thread and hands the list to a
 * Callback on the UI thread. doInBackground builds a GET URL with a language and an optional page
 * parameter and sends it with a Basic Authorization header. It then parses the JSON array reply
 * into Aphorism objects and returns the list. onPostExecute delivers that list unless the task has
 * been stopped. Failures yield an empty or partial list rather than an error, so the callback
 * cannot tell an empty page from a failed request.
 */
package it.elveria.wepee.threading;

import android.util.Base64;
import android.util.Log;

import it.elveria.wepee.data.Aphorism;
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

public class AphorismsLoader extends WePeeAsyncTask<Void, Void, ArrayList<Aphorism>> {
	protected static final String TAG = "WePeeAphorismsLoaderAT";

	/**
	 * Zero or a negative value means the first page, and then no page parameter is sent.
	 */
	protected final int page;
	protected final String token;
	protected final String session;
	protected Callback callback;

	public AphorismsLoader (Callback c, int page) {
		callback = c; this.token = ""; this.session = ""; this.page = page;
	}

	@Override protected ArrayList<Aphorism> doInBackground (Void... params) {
		ArrayList<Aphorism> result = new ArrayList<Aphorism>();

		// getDisplayLanguage names the language in the default locale's own language, so an
		// Italian locale gives "italiano"; every other language falls back to English content.
		String lang = Locale.getDefault().getDisplayLanguage();
		Log.v(TAG, lang);

		try {
			HttpClient httpclient = new DefaultHttpClient(Utils.createDefaultHttpParams());
			String myUrl = Constants.URL_APHORISMS;
			if (lang.toLowerCase().equals("italiano") || lang.toLowerCase().equals("it")) {
				myUrl += "?language=it";
			} else {
				myUrl += "?language=en";
			}
			// a page number is provided as argument when a later page is requested
			if (page > 0) {
				// With an Italian locale and page 3, the URL ends in "?language=it&page=3".
				myUrl += "&page=" + page;
			}

			HttpGet httpget = new HttpGet(myUrl);

			String username = "API_USERNAME";
			String password = "API_PASSWORD";
			String credentials = username + ":" + password;
			// NO_WRAP keeps the encoded value on one line, as a header value must be.
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

			httpget.setHeader("Authorization", "Basic " + base64EncodedCredentials);

			try {
				HttpResponse response = httpclient.execute(httpget);
				Log.v(TAG, "received response: " + response.getStatusLine().toString());

				BufferedReader reader = null;

				// A non-200 status leaves the list empty; reader stays null on this path and is
				// never opened.
				if (response.getStatusLine().getStatusCode() != 200) {
					Log.w(TAG, "Error in registration connection: unsuccessful request");
				} else {
					reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					StringBuilder builder = new StringBuilder();

					for (String line = null; (line = reader.readLine()) != null;) {
		                builder.append(line).append("\n");
		            }
		            String answer = builder.toString();
		            JSONArray jResp = new JSONArray(answer);
		            Log.v(TAG, jResp.toString());

		            for (int i = 0; i < jResp.length(); i++) {
						// Each element must carry node_type, node_title and Body. A missing key
						// throws JSONException, which the inner catch handles, and the entries
						// added before it are still returned.
						String type = jResp.getJSONObject(i).getString("node_type");
						String title = jResp.getJSONObject(i).getString("node_title");
						String body = jResp.getJSONObject(i).getString("Body");

						if (type.trim().toLowerCase().equals("quote")) {
							// For quotes the node title is the text and the author is shown as title
							body = title;
							title = jResp.getJSONObject(i).getString("field_author");
							result.add(new Aphorism(Aphorism.AphorismType.QUOTE, body, title));
						} else {
							// Any type other than "quote" (compared after trimming and
							// lowercasing) is treated as trivia, with Body as text and the node
							// title as title.
							result.add(new Aphorism(Aphorism.AphorismType.TRIVIA, body, title));
						}
					}

		            reader.close();
				} // else
			} catch (Exception e) {
				// Network and parse errors are only logged here; whatever was already added to
				// result is kept.
				Log.e(TAG, "Error in connection: " + e.toString());
			}

		} catch (Exception e) {
			Log.e(TAG, "Generic error: " + e.toString());
			// Only errors outside the request, such as building the client or the URL, empty the
			// list.
			result.clear();
		}

		return result;
	} // doInBackground

	@Override
	protected void onPostExecute(ArrayList<Aphorism> result) {
		Log.v(TAG, "Load complete");

		if (!isStopped()) { // Even if asynch task is stopped it will run to completion
			// The callback receives the list even when it is empty, since there is no separate
			// failure method.
			callback.callbackCall(result);
		}
	} // onPostExecute

	public interface Callback {
		public void callbackCall(ArrayList<Aphorism> aphorisms);
	}
}
