/*
 * Posts one toilet review as a multipart form to the add-review endpoint and reports an outcome
 * code with the new comment id. doInBackground takes session, token and WebView cookies for the
 * headers. It writes the description, a language tag, the toilet id, each rating encoded by
 * DrupalEncoder and an optional picture id, then reads the reply, while a 41 second Timer stands
 * ready to disconnect a stalled exchange. The cid field carries the id from a successful reply
 * over to onPostExecute, which passes code and id to the Callback unless the task was stopped.
 */
package it.elveria.wepee.threading;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.CookieManager;

import it.elveria.wepee.data.ToiletReview;
import it.elveria.wepee.utils.DrupalEncoder;
import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class ReviewUploader extends WePeeAsyncTask<ToiletReview, Void, Integer>{
	protected static final String TAG = "WePee-ReviewUploader";
	
	protected Callback callback;
	
	/**
	 * Set from the "cid" key of a 200 reply; it stays -1 when the request fails before that key is
	 * read, and is handed to the callback either way.
	 */
	private int cid = -1;
	
	
	public ReviewUploader(Callback callback) {
		this.callback = callback;
	}
	
	
	/**
	 * Joins the toString forms of the cookies held for Constants.URL_ADD_REVIEW in the CookieStore
	 * found under "http.cookie-store" in the callback's HttpContext. Cookies printing as "a=1" and
	 * "b=2" build "a=1,b=2," and the last comma is cut to give "a=1,b=2"; an empty list or a
	 * missing store gives "".
	 */
	@SuppressLint("NewApi")
	protected String getCookies(String location) throws URISyntaxException
    {
		String res = "";
		CookieStore rawCookieStore = (CookieStore) callback.getHttpContext().getAttribute("http.cookie-store");
		if(rawCookieStore != null) {

			List<HttpCookie> rawCookies = rawCookieStore.get(new URI(Constants.URL_ADD_REVIEW));
	    	for (HttpCookie ck : rawCookies) {
	    		res = res + ck.toString() + ",";
	    	}
	    	if(res.length() > 0)
	    		res = res.substring(0, res.length()-1);
	    	
		} else Log.e(TAG, "null");
    	return res;
    }
	

	@Override
	protected Integer doInBackground(ToiletReview ... param) {
		
		// Only the first review is sent; with no argument this throws before the try, so it is not
		// turned into a result code.
		ToiletReview review_sent = param[0];
		String line;		
		DataOutputStream infoStream;
		String qboundary, lineEnd;
	    
		final HttpURLConnection urlConnection;
		
		Timer timer;

		int reviewResult = ReviewResult.REVIEW_UPLOADED;
		InputStream in;
		
		try {
			// Every part and the closing delimiter must reuse this exact string, which the
			// Content-Type header announces; a time of 12345 gives "*****12345*****".
			qboundary = "*****"+Long.toString(System.currentTimeMillis())+"*****";
			lineEnd = "\r\n";

			urlConnection = Utils.createStandardUrlConnection(Constants.URL_ADD_REVIEW);
			
			timer = new Timer();
			
			//Il Timer chiude la connessione se la richiesta non termina entro il tempo limite
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					urlConnection.disconnect();
				}
			}, 41000L);
			
			// Headers must all be set before getOutputStream opens the connection. Session and
			// token are URL-encoded as UTF-8, and a null from the callback throws, giving
			// CONNECTION_ERROR.
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + qboundary);
			urlConnection.setRequestProperty("Session", URLEncoder.encode(callback.getSession(),"UTF-8"));				// required header for drupal
			urlConnection.setRequestProperty("X-CSRF-Token", URLEncoder.encode(callback.getToken(),"UTF-8"));			// required header for drupal
			
			//Visto che uso HttpUrlConnection devo gestire manualmente i cookie
 			String c = CookieManager.getInstance().getCookie(Constants.URL_ADD_REVIEW);
 			urlConnection.setRequestProperty("Cookie", c);
 			
			infoStream = new DataOutputStream(urlConnection.getOutputStream());
			
			if(review_sent.getDescription()==null)
				Log.v(TAG,"dec");
			
			// Upload della recensione
			Utils.addMultipartParameter(infoStream, "comment_body[und][0][value]", review_sent.getDescription(), qboundary);
			
			// getDisplayLanguage names the language in its own locale, so an Italian default
			// yields "italiano" and picks "it"; "English" or any other name keeps "eng".
			String lang = "eng", dispLang = Locale.getDefault().getDisplayLanguage();
			if(dispLang.toLowerCase().equals("italiano") || dispLang.toLowerCase().equals("it"))
				lang = "it";

			Utils.addMultipartParameter(infoStream, "language", lang, qboundary);
			Utils.addMultipartParameter(infoStream, "nid", Integer.toString(review_sent.getToilet_id()), qboundary);
			Utils.addMultipartParameter(infoStream, "field_accessible[und][0][rating]", DrupalEncoder.encodeExtended(review_sent.getAccessibility()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_queue[und][0][rating]", DrupalEncoder.encodeExtended(review_sent.getQueue()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_paid[und][0][rating]", DrupalEncoder.encodeFee(review_sent.getFee()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_disabled[und][0][rating]", DrupalEncoder.encodeDisabili(review_sent.getDisabili()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_gender[und][0][rating]", DrupalEncoder.encodeStandard(review_sent.getSexDivision()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_ante_bathroom[und][0][rating]", DrupalEncoder.encodeStandard(review_sent.getHall()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_design[und][0][rating]", DrupalEncoder.encodeExtendedTwo(review_sent.getDesign()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_spacious[und][0][rating]", DrupalEncoder.encodeExtended(review_sent.getSpace()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_windows[und][0][rating]", DrupalEncoder.encodeStandard(review_sent.getWindow()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_smell[und][0][rating]", DrupalEncoder.encodeExtendedTwo(review_sent.getSmell()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_clean[und][0][rating]", DrupalEncoder.encodeExtended(review_sent.getCleaness()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_soap[und][0][rating]", DrupalEncoder.encodeStandard(review_sent.getSoap()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_paper[und][0][rating]", DrupalEncoder.encodeStandard(review_sent.getPaper()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_dryer[und][0][rating]", DrupalEncoder.encodeStandard(review_sent.getSheet()), qboundary);
 			Utils.addMultipartParameter(infoStream, "field_lock[und][0][rating]", DrupalEncoder.encodeStandard(review_sent.getDoor()), qboundary);
			
 			if(review_sent.getPictureId() != -1)
 				Utils.addMultipartParameter(infoStream, "field_images[und][0][fid]", Integer.toString(review_sent.getPictureId()), qboundary);

			infoStream.writeBytes("--" + qboundary + "--" + lineEnd);

			// scrivi tutto
			infoStream.flush();

			// e chiudilo
			infoStream.close();

			// Only status 200 counts as success; any other code, even another 2xx, takes the error
			// branch and yields REVIEW_FAILED.
			if (urlConnection.getResponseCode() == 200) { // risposta
				Log.v(TAG, "response OK - " + urlConnection.getResponseMessage());

				in = urlConnection.getInputStream();       // leggi quello che ti ha restituito
				line = Utils.convertStreamToString(in);
				Log.i(TAG, "Answer: " + line);

				//Salvo il cid della recensione inviata
				JSONObject answer = new JSONObject(line);
				// A body that is not a JSON object, or lacks an integer "cid", throws here, so a
				// 200 reply without an id is reported as CONNECTION_ERROR.
				cid = answer.getInt("cid");
				
				reviewResult = ReviewResult.REVIEW_UPLOADED;

			} else { // altrimenti qualcosa è andato storto
				Log.e(TAG, "response ERR - " + urlConnection.getResponseMessage());
				
				// e lo leggo come canale di errore
				in = urlConnection.getErrorStream();
				line = Utils.convertStreamToString(in);
				
				Log.i(TAG, "Answer: " + line);
				reviewResult = ReviewResult.REVIEW_FAILED;
			}

			timer.cancel();
			// An error answer with no body has no error stream.
			if (in != null)
				in.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "Upload review error: " + e.toString());
			reviewResult = ReviewResult.CONNECTION_ERROR;
		}
		catch(Throwable t)
		{
			// Errors that are not Exceptions, such as OutOfMemoryError, map to the same code, so
			// nothing thrown inside the try escapes the task.
			Log.e(TAG, "Upload review error: " + t.toString());
			reviewResult = ReviewResult.CONNECTION_ERROR;
		}

		return reviewResult;
	}
	
	
	@Override
	protected void onPostExecute(Integer result) {
		
		if(!isStopped()) 
			callback.reviewCallback(result,cid);
		else
			Log.w(TAG, "Upload finished after activity closed!");
	}


	/**
	 * Codes handed to reviewCallback: 1 when the review was accepted, -1 when the server answered
	 * with another status, -2 when anything was thrown during the request.
	 */
	public class ReviewResult
	{
		public static final int REVIEW_UPLOADED = 1;
		public static final int REVIEW_FAILED = -1;
		public static final int CONNECTION_ERROR = -2;
	}

	
	/**
	 * getSession and getToken fill the Session and X-CSRF-Token headers, getHttpContext feeds
	 * getCookies, and reviewCallback receives the code with the comment id.
	 */
	public interface Callback
	{
		void reviewCallback(Integer result, Integer cid);

		String getSession();
		String getToken();
		int getPictureId();
		HttpContext getHttpContext();
	
	}
}
