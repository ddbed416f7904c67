/*
 * Loads a toilet's full record in a background task. It fetches the node JSON and writes the
 * address, category, votes and description into the Toilet given to the constructor. It then
 * downloads up to five thumbnails and finally fetches the review ids and returns the reviews.
 * doInBackground runs loadDetails, loadImages and loadReviews in that order, and loadImages reads
 * images_uri, which loadDetails resets and fills, so an early failure leaves the list empty and no
 * image is requested. Each decoded thumbnail reaches Callback.fileCallback through
 * publishProgress, its uri goes to uriCallback and the review list goes to reviewCallback, and
 * each of these is skipped once isStopped() is true.
 */
package it.elveria.wepee.threading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import it.elveria.wepee.data.Toilet;
import it.elveria.wepee.data.ToiletReview;
import it.elveria.wepee.utils.Constants;
import it.elveria.wepee.utils.DrupalEncoder;
import it.elveria.wepee.utils.ImgUtils;
import it.elveria.wepee.utils.JSONWrapper;
import it.elveria.wepee.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ToiletsDetailLoader extends WePeeAsyncTask<Integer, Bitmap, ArrayList<ToiletReview>>{
	protected static final String TAG = "WePee-ToiletDetailLoader";
	
	protected Callback callback;
	protected Toilet toilet;
	/**
	 * Sent as the X-CSRF-Token header on the detail and review requests; image requests carry only
	 * Authorization.
	 */
	protected final String token;
	protected final String session;
	/**
	 * Passed with each image's decoded bounds to ImgUtils.calculateInSampleSize to pick the sample
	 * size.
	 */
	private int W, H;
	
	protected ArrayList<String> images_uri;
	
	/**
	 * Argument order is token then session, the reverse of ToiletsInTheWorldDetailLoader's
	 * constructor.
	 */
	public ToiletsDetailLoader (Callback callback,
			String token, String session, Toilet toilet,
			int W, int H) {
		
		this.callback = callback;
		this.token = token;
		this.session = session;
		this.toilet = toilet;
		this.W = W;
		this.H = H;
	}

	@Override
	protected ArrayList<ToiletReview> doInBackground(Integer... params) {
		ArrayList<ToiletReview> result = new ArrayList<ToiletReview>();
		
		// params[0] is only logged; every request uses toilet.getId() instead.
		Log.v(TAG, "Loading Details for toilet: "+params[0]);
		try {
			// Waits 1.5 s before the first request; an interruption is logged and loading
			// continues.
			Thread.sleep(1500);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		loadDetails(toilet);
		loadImages();
		loadReviews(toilet.getId(), result);
		
		return result;
	}
	

	
	/**
	 * bm[0] can be null, because loadImages also publishes when the download or decode threw.
	 */
	@Override
	protected void onProgressUpdate(Bitmap ... bm){
		// image callback
		if (!isStopped())
			callback.fileCallback(bm[0]);
	}
	
	@Override
	protected void onPostExecute(ArrayList<ToiletReview> result) {
		Log.v(TAG, "Load complete");
		
		if (!isStopped()) //callback 
			callback.reviewCallback(result);
	}

	
	public static interface Callback {
		/**
		 * Called immediately after this {@code Task} has loaded the
		 * data and set it into the corresponding Toilet
		 */
	
		public void reviewCallback(ArrayList<ToiletReview> review);
		/**
		 * Called directly inside the loadImages loop right after publishProgress for the same
		 * image, not through onProgressUpdate.
		 */
		public void uriCallback(String Uri);
		public void fileCallback(Bitmap image);
		
		/**
		 * Used by loadDetails to turn the numeric category into a value through DrupalEncoder.
		 */
		public Context getContext();
	}

	/**
	 * Any network, status or JSON failure is only logged. Because images_uri is reset first, it
	 * never keeps paths from an earlier call.
	 */
	protected void loadDetails (Toilet t) {
		images_uri = new ArrayList<String>();
		
		try {
			//preparing http request
			Log.i(TAG, "Getting detail of toilet "+t.getName()+" ("+t.getId()+") from: "+Constants.URL_TOILET+"/"+t.getId());
			HttpClient httpclient = new DefaultHttpClient(Utils.createDefaultHttpParams());
			HttpGet httpget = new HttpGet(Constants.URL_TOILET+"/"+t.getId());

			String credentials = "USERNAME:PASSWORD";
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

			httpget.setHeader("Authorization", "Basic " + base64EncodedCredentials);
			httpget.setHeader("session", session);
			httpget.setHeader("X-CSRF-Token", token);
			httpget.setHeader("Content-type", "application/json");

			try {
				//execute http-request
				HttpResponse response = httpclient.execute(httpget);

				//read response
				BufferedReader reader = null;

				StatusLine statusLine = response.getStatusLine();
				// Only a 200 body is parsed; any other status is logged and leaves the Toilet
				// untouched.
				if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
					reader = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line).append("\n");
					}
					String answer = builder.toString();

					//parse the response
					
					JSONObject jResp = new JSONObject(answer);
					Log.v(TAG, jResp.toString());

					String indirizzo,vote,description,accessibility_vote,appearance_vote,equipment_vote;
					JSONObject address_json = jResp.getJSONObject("field_address");
					// The address is "thoroughfare,locality" from the first "und" entry, for
					// example "Via Roma,Torino".
					indirizzo = address_json.getJSONArray("und").getJSONObject(0).getString("thoroughfare")+","+
							address_json.getJSONArray("und").getJSONObject(0).getString("locality");
                    
					// The average rating arrives as tenths, so "35" becomes 35.0 / 10 = 3.5, which
					// is stored as "3.5".
					double avg_vote = Double.parseDouble(jResp.getJSONObject("field_average_rating").getJSONArray("und").getJSONObject(0).getString("value"));
					vote = Double.toString(avg_vote/10f);
					// The partial votes are stored as raw strings with no scaling.
					accessibility_vote = jResp.getJSONObject("field_average_accessibility").getJSONArray("und").getJSONObject(0).getString("value");
					appearance_vote = jResp.getJSONObject("field_average_appearance").getJSONArray("und").getJSONObject(0).getString("value");
					equipment_vote = jResp.getJSONObject("field_average_equipment").getJSONArray("und").getJSONObject(0).getString("value");

					JSONObject description_json = jResp.getJSONObject("body");
					// getDisplayLanguage names the language in the default locale, so only an
					// Italian locale yields "italiano". That case tries it, und, then en; any
					// other locale tries en, und, then it; with none present the description is
					// "".
					String lang = Locale.getDefault().getDisplayLanguage();
					description = "";

					if (lang.toLowerCase().equals("italiano")) {
						if (description_json.has("it"))
							description = description_json.getJSONArray("it").getJSONObject(0).getString("value");
						else if (description_json.has("und"))
							description = description_json.getJSONArray("und").getJSONObject(0).getString("value");
						else if (description_json.has("en"))
							description = description_json.getJSONArray("en").getJSONObject(0).getString("value");
						else
							description = "";
					}
					else {
						if (description_json.has("en"))
							description = description_json.getJSONArray("en").getJSONObject(0).getString("value");
						else if (description_json.has("und"))
							description = description_json.getJSONArray("und").getJSONObject(0).getString("value");
						else if (description_json.has("it"))
							description = description_json.getJSONArray("it").getJSONObject(0).getString("value");
						else
							description = "";
					}

					// obtaining image url
					JSONArray field_images = null;
					try { // temptative
						// A missing field_images or a failed wrap is logged and leaves
						// field_images null, so no images are queued.
						field_images = JSONWrapper.wrap(jResp.getJSONObject("field_images").get("und"));
					}
					catch (Exception e) {
						Log.e(TAG, e.toString());
					}

					// loading images
					if (field_images != null) {
						for (int i=0; i<field_images.length() && i<5; i++) {
							images_uri.add(field_images.getJSONObject(i).getString("uri").replace("public://", ""));
						}
					}

					t.setAddress(indirizzo);
					// The tid is parsed here, after setAddress has run, so a non-numeric tid
					// leaves the address updated and the vote, partial votes and description
					// unchanged.
					t.setCategory(DrupalEncoder.decodeToiletCategory(Integer.parseInt(
							jResp.getJSONObject("field_type").getJSONArray("und").getJSONObject(0).getString("tid")),
							callback.getContext()));
					t.setVote(vote);
					t.setPartialVotes(accessibility_vote, appearance_vote, equipment_vote);
					t.setDescription(description);

					reader.close();
				}
				else{
					Log.w(TAG,"Error in registration connection: unsuccessful request");
					if (reader != null) {
						reader.close();
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "Error in connection: " +e.toString());
			}
		} catch(Exception e) {
			Log.e(TAG, "Generic error: "+e.toString());
		}
	}
	
	/**
	 * Resets toilet.imagesUri, then fetches each queued path in order until isStopped(). A non-200
	 * response skips that image with no callback at all.
	 */
	protected void loadImages () {
		Log.v(TAG, "Loading images...");
		
		toilet.imagesUri = new ArrayList<String>();
		
		Bitmap bm;
		
		for (int i=0; i<images_uri.size() && !isStopped(); i++) { // loop per ottenere le immagini
			Log.v(TAG,i+" - "+images_uri.get(i));
			bm = null;
			try {
				// Spaces become %20, so "my pic.jpg" is requested as "my%20pic.jpg".
				HttpGet request = new HttpGet(Constants.URL_IMAGES_BASE_THUMB+
						images_uri.get(i).replace(" ", "%20"));
				
				String credentials = "USERNAME:PASSWORD";
				String base64EncodedCredentials = Base64.encodeToString(
						credentials.getBytes(), Base64.NO_WRAP);
				request.setHeader("Authorization", "Basic " + base64EncodedCredentials);
				
				HttpClient client = Utils.getImagesHttpClient();
				HttpResponse response = client.execute(request);
	            
				int responseCode = response.getStatusLine().getStatusCode();
				if(responseCode != 200){
					Log.w(TAG,"Bad response");
					Log.w(TAG,"http response: " + response.getStatusLine().toString());
					continue;
				}

	            // The whole body is buffered, then copied into out in 1 KB chunks.
	            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
	             
	            InputStream instream = bufHttpEntity.getContent();
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer=new byte[1024];
				int len;
				
				while(-1 != (len = instream.read(buffer))) {
					out.write(buffer, 0, len);
				}
			    InputStream imageStream = new ByteArrayInputStream(out.toByteArray());
			    instream.close();
			    
			    //decoding
			    InputStream boundsStream = new ByteArrayInputStream(out.toByteArray());
			    BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(boundsStream, null, o);
				
				o.inSampleSize = ImgUtils.calculateInSampleSize(o, W, H, false); 
				Log.v(TAG,"in sample size:"+o.inSampleSize);
				o.inJustDecodeBounds = false;

				// Catching Throwable also covers OutOfMemoryError. The uri is recorded whenever
				// decodeStream returns, even when it returns null.
				try {
				    bm = BitmapFactory.decodeStream(imageStream, null, o);
				    toilet.imagesUri.add(images_uri.get(i));
				} catch (Exception e) {
				    e.printStackTrace();
				} catch (Throwable e) {
				    e.printStackTrace();
				} finally {
				    boundsStream.close();
				    imageStream.close();
				}
			}
			catch (Exception e){
				Log.e(TAG, "Error downloading image: " +e.toString());
			}
			// Checked again after the download, so a stop during it neither publishes the bitmap
			// nor calls uriCallback.
			if (isStopped())
				return;
			//send the loaded image to the UI
			publishProgress(bm);
			callback.uriCallback(images_uri.get(i));
		}
	}
	
	/**
	 * Requests the review list filtered by node id and collects the "cid" values. It hands them,
	 * with session and token, to Utils.loadReviews together with the list doInBackground returns,
	 * so on any failure that list is returned as it stands.
	 */
	protected void loadReviews (int toilet_id, ArrayList<ToiletReview> reviews) {
		
		try {
			//preparing http request
			Log.i(TAG, "Getting reviews for toilet "+toilet.getName()+" ("+toilet_id+") from: "+Constants.URL_REVIEWS+"?parameters[nid]="+toilet_id);
			HttpClient httpclient = new DefaultHttpClient(Utils.createDefaultHttpParams());
			HttpGet httpget = new HttpGet(Constants.URL_REVIEWS+"?parameters[nid]="+toilet_id);

			String credentials = "USERNAME:PASSWORD";
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

			httpget.setHeader("Authorization", "Basic " + base64EncodedCredentials);
			httpget.setHeader("session", session);
			httpget.setHeader("X-CSRF-Token", token);
			httpget.setHeader("Content-type", "application/json");

			try {
				//execute http-request
				HttpResponse response = httpclient.execute(httpget);
				Log.v(TAG,"received response: " + response.getStatusLine().toString());
				//read response
				BufferedReader reader = null;

				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					reader = new BufferedReader( new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

					StringBuilder builder = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line).append("\n");
					}
					String answer = builder.toString();
					
					//parse the response

					JSONArray jResp = new JSONArray(answer);
					ArrayList<Integer> reviews_ids = new ArrayList<Integer>();
					// With N entries, only the first min(N, MAX_VISIBLE_REVIEWS) ids are kept, in
					// response order.
					for (int i=0;i<jResp.length() && i<Constants.MAX_VISIBLE_REVIEWS;i++ ) {
						reviews_ids.add(jResp.getJSONObject(i).getInt("cid"));
					}
					
					Utils.loadReviews(reviews_ids, reviews, session, token);
					
					reader.close();
				}
				else{
					Log.w(TAG,"Error in registration connection: unsuccessful request");
					if (reader != null) {
						reader.close();
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "Error in connection: " +e.toString());
			}
		} catch(Exception e) {
			Log.e(TAG, "Generic error: "+e.toString());
		}
	}
}
