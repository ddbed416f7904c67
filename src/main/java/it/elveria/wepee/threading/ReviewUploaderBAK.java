/*
 * Posts one toilet review as a multipart form to the add-review endpoint and reports only an
 * outcome code to a Callback. doInBackground sets the Session and X-CSRF-Token headers from the
 * callback. It writes a fixed Italian language tag, the description, the toilet id and each rating
 * encoded by DrupalEncoder, closes the body and classifies the reply by status. No timer, Cookie
 * header or picture field is used, and the reply body is only logged. onPostExecute forwards the
 * code unless the task has been stopped.
 */
package it.elveria.wepee.threading;

import android.util.Log;

import it.elveria.wepee.data.ToiletReview;
import it.elveria.wepee.utils.DrupalEncoder;
import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class ReviewUploaderBAK extends WePeeAsyncTask<ToiletReview, Void, Integer>{
	protected static final String TAG = "WePee-ReviewUploader";
	
	protected Callback callback;
	
	public ReviewUploaderBAK(Callback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Integer doInBackground(ToiletReview ... param) {

		// Only the first review is sent; an empty argument list throws here, before the try, so no
		// result code is produced.
		ToiletReview review_sent = param[0];

		DataOutputStream infoStream;
	    String qboundary, lineEnd, line;
		
		HttpURLConnection urlConnection;

		int reviewResult = ReviewResult.REVIEW_UPLOADED;
		InputStream in;
		
		Log.v(TAG, "sending review: " + review_sent.toString());
		
		try {
			// A time of 12345 gives "*****12345*****"; the Content-Type header, every part and the
			// closing delimiter must all use this same string.
			qboundary = "*****"+Long.toString(System.currentTimeMillis())+"*****";
			lineEnd = "\r\n";

			urlConnection = Utils.createStandardUrlConnection(Constants.URL_ADD_REVIEW);
			// Headers must be set before getOutputStream opens the connection; a null session or
			// token makes URLEncoder throw, reported as CONNECTION_ERROR.
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + qboundary);
			urlConnection.setRequestProperty("Session", URLEncoder.encode(callback.getSession(),"UTF-8"));				// required header for drupal
			urlConnection.setRequestProperty("X-CSRF-Token", URLEncoder.encode(callback.getToken(),"UTF-8"));			// required header for drupal

			infoStream = new DataOutputStream(urlConnection.getOutputStream());
			
			// The language is always "it" here, whatever the device locale, and is written as the
			// first part.
			Utils.addMultipartParameter(infoStream, "language", "it", qboundary);
			if(review_sent.getDescription()==null)
				Log.v(TAG,"dec");
			Utils.addMultipartParameter(infoStream, "comment_body[und][0][value]", review_sent.getDescription(), qboundary);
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
			
			// The boundary wrapped in "--" on both sides, then CRLF, ends the multipart body after
			// the last rating.
			infoStream.writeBytes("--" + qboundary + "--" + lineEnd);

			// scrivi tutto
			infoStream.flush();

			// e chiudilo
			infoStream.close();

			Log.v(TAG, urlConnection.toString());
			// Only status 200 is a success; every other status, including other 2xx codes, is
			// reported as REVIEW_FAILED after its error body is logged.
			if (urlConnection.getResponseCode() == 200) { // risposta
				Log.v(TAG, "response OK - " + urlConnection.getResponseMessage());

				in = urlConnection.getInputStream();       // leggi quello che ti ha restituito
				line = Utils.convertStreamToString(in);
				Log.i(TAG, "Answer: " + line);

				reviewResult = ReviewResult.REVIEW_UPLOADED;

			} else { // altrimenti qualcosa è andato storto
				Log.e(TAG, "response ERR - " + urlConnection.getResponseMessage());

				// e lo leggo come canale di errore
				in = urlConnection.getErrorStream();
				line = Utils.convertStreamToString(in);
				
				Log.i(TAG, "Answer: " + line);
				reviewResult = ReviewResult.REVIEW_FAILED;
			}

			// getErrorStream returns null when the error reply has no body, so the close is
			// guarded.
			if (in != null)
				in.close();
			
		} catch (Exception e) {
			
			// Failures in connecting, encoding, writing or reading become CONNECTION_ERROR; the
			// Throwable catch below does the same for Errors.
			Log.e(TAG, "Upload review error: " + e.toString());
			reviewResult = ReviewResult.CONNECTION_ERROR;
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Upload review error: " + t.toString());
			reviewResult = ReviewResult.CONNECTION_ERROR;
		}

		return reviewResult;
	}
	
	
	@Override
	protected void onPostExecute(Integer result) {
		
		// Only the outcome code is passed on; the callback is skipped when isStopped() reports the
		// task stopped.
		if(!isStopped()) 
			callback.reviewCallback(result);
		else
			Log.w(TAG, "Upload finished after activity closed!");
	}


	/**
	 * Codes handed to reviewCallback: 1 when the review was accepted, -1 for a non-200 reply, -2
	 * when the request threw.
	 */
	public class ReviewResult
	{
		public static final int REVIEW_UPLOADED = 1;
		public static final int REVIEW_FAILED = -1;
		public static final int CONNECTION_ERROR = -2;
	}

	
	/**
	 * The caller supplies the session and CSRF token used as request headers and receives the
	 * outcome code.
	 */
	public interface Callback
	{
		void reviewCallback(Integer result);
		
		String getSession();
		String getToken();
	}
}
