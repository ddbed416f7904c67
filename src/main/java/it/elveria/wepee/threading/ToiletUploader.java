/*
 * Creates a toilet by posting a multipart form to the add-toilet endpoint and reports an outcome
 * code to a Callback. doInBackground reads session, token and Context from the callback and sets
 * the headers, timeouts and WebView cookies. It then writes type, title, language, description, a
 * WKT point, an encoded category, the address and an optional image fid before reading the reply.
 * A 41 second Timer disconnects a stalled exchange and is cancelled once a reply is read.
 * onPostExecute forwards the code unless the task has been stopped.
 */
package it.elveria.wepee.threading;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import it.elveria.wepee.data.NewToilet;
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

/**
 * Responsabile dell'upload di un nuovo toilet:
 * 1) nome, descrizione, longitudine, latitudine, indirizzo, tipo di bagno
 * 2) eventuale presenza di una immagine, passata come pictureId. Tale id presuppone che l'immagine sia già stata caricata in precedenza
 * 
 */
public class ToiletUploader extends WePeeAsyncTask<NewToilet, Void, Integer>{
	protected static final String TAG = "WePee-ToiletUploader";
	
	/**
	 * Supplies session, token and the Context needed to encode the category, and receives the
	 * outcome code.
	 */
	protected Callback callback;

    public interface Callback {
        void toiletCallback(Integer result);

		Context getContext();

		String getSession();
		String getToken();

        HttpContext getHttpContext();
	}
	
	/**
	 * Codes handed to toiletCallback: 1 when the toilet was accepted, -1 for a non-200 reply, -2
	 * when the request threw.
	 */
	public class ToiletResult
	{
		public static final int TOILET_UPLOADED = 1;
		public static final int TOILET_FAILED = -1;
		public static final int CONNECTION_ERROR = -2;
	}
	
	public ToiletUploader(Callback callback)
	{
		this.callback = callback;
	}

	/**
	 * Joins the toString forms of the cookies held for Constants.URL_ADD_TOILET in the CookieStore
	 * kept under "http.cookie-store" in the callback's HttpContext. Cookies "a=1" and "b=2" give
	 * "a=1,b=2" once the trailing comma is cut; an empty or missing store gives "".
	 */
	@SuppressLint("NewApi")
	protected String getCookies(String location) throws URISyntaxException
    {
		String res = "";
		CookieStore rawCookieStore = (CookieStore) callback.getHttpContext().getAttribute("http.cookie-store");
		if(rawCookieStore != null) {

			List<HttpCookie> rawCookies = rawCookieStore.get(new URI(Constants.URL_ADD_TOILET));
	    	for (HttpCookie ck : rawCookies) {
	    		res = res + ck.toString() + ",";
	    	}
	    	if(res.length() > 0)
	    		res = res.substring(0, res.length()-1);
	    	
		} else Log.e(TAG, "null cookie store");
    	return res;

    }

	@Override
	protected Integer doInBackground(NewToilet ... param) {

		// Only the first toilet is sent; an empty argument list throws before the try.
		NewToilet toilet_sent = param[0];
		Log.v(TAG, "sending toilet: " + toilet_sent.toString());

        int toiletResult;
		String line;		
		DataOutputStream infoStream;
	    String qboundary, lineEnd;
	    
		final HttpURLConnection urlConnection;
		
		Timer timer;
		
		InputStream in;
	
		
		try {
			qboundary = "*****"+Long.toString(System.currentTimeMillis())+"*****";
			lineEnd = "\r\n";

			urlConnection = Utils.createStandardUrlConnection(Constants.URL_ADD_TOILET);
			
			timer = new Timer();
			
			//Il Timer chiude la connessione se la richiesta non termina entro il tempo limite
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					urlConnection.disconnect();
				}
			}, 41000L);

			
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + qboundary);
			urlConnection.setRequestProperty("Session", URLEncoder.encode(callback.getSession(),"UTF-8"));				// required header for drupal
			urlConnection.setRequestProperty("X-CSRF-Token", URLEncoder.encode(callback.getToken(),"UTF-8"));			// required header for drupal

		    // Both timeouts must be set before getOutputStream connects; they act alongside the 41
		    // second timer, and whichever fires first ends the request.
		    urlConnection.setConnectTimeout(Constants.HTTP_CONNECTION_UPLOAD_TO);
		    urlConnection.setReadTimeout(Constants.HTTP_CONNECTION_UPLOAD_TO);

			//Visto che uso HttpUrlConnection devo gestire manualmente i cookie
 			String c = CookieManager.getInstance().getCookie(Constants.URL_ADD_TOILET);
 			urlConnection.setRequestProperty("Cookie", c);
			
			infoStream = new DataOutputStream(urlConnection.getOutputStream());
			
			// The comparison is exact, so only the display names "italiano" or "it" select "it";
			// anything else keeps "en". The choice also picks the body key, e.g.
			// "body[it][0][value]" or "body[en][0][value]".
			String lang = "en", dispLang = Locale.getDefault().getDisplayLanguage();
			if(dispLang.equals("italiano") || dispLang.equals("it"))
				lang = "it";

			Utils.addMultipartParameter(infoStream, "type", "toilet", qboundary);
			Utils.addMultipartParameter(infoStream, "title", toilet_sent.getName(), qboundary);
			Utils.addMultipartParameter(infoStream, "language", lang, qboundary);
			if(toilet_sent.getDescription()==null)
				Log.v(TAG,"dec");
			Utils.addMultipartParameter(infoStream, "body["+lang+"][0][value]", toilet_sent.getDescription(), qboundary);
			
			//Il Toilet da creare è caratterizzato dall'indicazione di longitudine/latitudine e dell'indirizzo relativo
			// WKT puts the longitude first: POINT (<lng> <lat>)
			String pos = "POINT ("+toilet_sent.getLng()+" "+toilet_sent.getLat()+")";
			Utils.addMultipartParameter(infoStream, "field_geofield[und][0][geom]", pos, qboundary);
			// The category becomes an integer term id, which needs the callback's Context, and is
			// sent as its decimal string.
			Utils.addMultipartParameter(infoStream, "field_type[und][hierarchical_select][selects][0]", Integer.toString(DrupalEncoder.encodeToiletCategory(toilet_sent.getCategory(),callback.getContext())), qboundary);
			
			// The address's throughfare value is sent under the thoroughfare key; the three parts
			// are written without null checks.
			Utils.addMultipartParameter(infoStream, "field_address[und][0][country]", toilet_sent.getAddress().country, qboundary);
			Utils.addMultipartParameter(infoStream, "field_address[und][0][locality]", toilet_sent.getAddress().locality, qboundary);
			Utils.addMultipartParameter(infoStream, "field_address[und][0][thoroughfare]", toilet_sent.getAddress().throughfare, qboundary);
			
			//Nel caso in cui venisse aggiunta una immagine (già caricata in precedenza) se ne indica l'id (fid)
			String fid = toilet_sent.getPictureId();
			Log.v(TAG, "toilet picture id: " + fid);
			// An empty id or "-1" means no image, so the fid part is left out; a null id throws
			// here and is reported as CONNECTION_ERROR.
			if(!fid.equals("") && !fid.equals("-1"))
				Utils.addMultipartParameter(infoStream, "field_images[und][0][fid]", fid, qboundary);

			infoStream.writeBytes("--" + qboundary + "--" + lineEnd);

			// scrivi tutto
			infoStream.flush();

			// e chiudilo
			infoStream.close();

			Log.v(TAG, urlConnection.toString());
			// Only status 200 counts as success; any other status, even another 2xx, logs the
			// error body and yields TOILET_FAILED.
			if (urlConnection.getResponseCode() == 200) { // risposta
				Log.v(TAG, "response OK - " + urlConnection.getResponseMessage());

				in = urlConnection.getInputStream();       // leggi quello che ti ha restituito
				line = Utils.convertStreamToString(in);
				Log.i(TAG, "Answer: " + line);

                toiletResult = ToiletResult.TOILET_UPLOADED;

			} else { // altrimenti qualcosa è andato storto
				Log.e(TAG, "response ERR - " + urlConnection.getResponseMessage());

				// e lo leggo come canale di errore
				in = urlConnection.getErrorStream();
				line = Utils.convertStreamToString(in);
				
				Log.i(TAG, "Answer: " + line);
                toiletResult = ToiletResult.TOILET_FAILED;
			}

			// Stops the pending disconnect once the reply has been read.
			timer.cancel();
			if (in != null)
				in.close();
			
		} catch (Exception e) {
			
			// Any failure in connecting, encoding, writing or reading becomes CONNECTION_ERROR,
			// and the Throwable catch below maps Errors the same way.
			Log.e(TAG, "Upload review error: " + e.toString());
			toiletResult = ToiletResult.CONNECTION_ERROR;
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Upload review error: " + t.toString());
			toiletResult = ToiletResult.CONNECTION_ERROR;
		}

		return toiletResult;
	}

	
	@Override
	protected void onPostExecute(Integer result) {
		
		// The callback is skipped when isStopped() reports the task stopped, and only a warning is
		// logged.
		if(!isStopped())
			callback.toiletCallback(result);
		else
			Log.w(TAG, "Upload finished after activity closed!");
	}
}
