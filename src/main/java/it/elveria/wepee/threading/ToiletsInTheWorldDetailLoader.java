/*
 * Loads one worldwide toilet by node id in a background task and hands it to
 * Callback.callbackCall. doInBackground first calls loadDetails, which builds a new
 * ToiletAroundTheWorld from the title and the Italian body and collects every image path into
 * images_uri. It then calls loadImages, which downloads and decodes each thumbnail and appends
 * each bitmap together with its uri to the toilet. If the detail request or parsing fails, toilet
 * stays null, images_uri stays empty and callbackCall receives null.
 */
package it.elveria.wepee.threading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import it.elveria.wepee.data.ToiletAroundTheWorld;
import it.elveria.wepee.utils.ImgUtils;
import it.elveria.wepee.utils.JSONWrapper;
import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * The task loads the images and the data of a toilet around the world.
 * It calls back the view maker as soon as it has loaded the data
 * */
public class ToiletsInTheWorldDetailLoader extends WePeeAsyncTask<Integer, Void, ToiletAroundTheWorld>{
	protected static final String TAG = "WePee-ToiletInTheWorldDetailLoader";
	
	protected Callback callback;
	protected ToiletAroundTheWorld toilet;
	/**
	 * Sent as headers on the detail request only; image requests carry only Authorization.
	 */
	private String token, session;
	private int W, H;
	
	protected ArrayList<String> images_uri;
	
	/**
	 * Argument order is session then token, the reverse of ToiletsDetailLoader's constructor.
	 */
	public ToiletsInTheWorldDetailLoader (Callback callback,
			String session, String token, int W, int H) {
		
		this.callback = callback;
		this.session = session;
		this.token = token;
		this.toilet = null;
		this.W = W;
		this.H = H;
	}

	@Override
	protected ToiletAroundTheWorld doInBackground(Integer... params) {
		// params[0] is the node id appended to URL_TOILET.
		toilet = loadDetails(params[0]);
		// An exception from loadImages is logged, and the toilet is returned with the images added
		// before it.
		try {
			loadImages();
		} catch (Exception e) {
			Log.e(TAG, "error downloading images");
			e.printStackTrace();
		}
		return toilet;
	}
	
	
	@Override
	protected void onPostExecute(ToiletAroundTheWorld result) {
		Log.v(TAG, "Load complete");
		// result is null when loadDetails failed.
		if (!isStopped()) //callback 
			callback.callbackCall(result);
	}
	
	public static interface Callback {
		/**
		 * Called immediately after this {@code Task} has finished to load the required data.
		 */
	
		public void callbackCall(ToiletAroundTheWorld toilet);
		public Context getContext();
	}

	/**
	 * Returns this.toilet, which is assigned only after title and body parse, so any failure
	 * before that returns null.
	 */
	protected ToiletAroundTheWorld loadDetails (int nid) {
		images_uri = new ArrayList<String>();
		
		try {
			//preparing http request
			Log.i(TAG, "Getting detail of toilet in the world"+nid+" from: "+Constants.URL_TOILET+"/"+nid);
			HttpClient httpclient = new DefaultHttpClient(Utils.createDefaultHttpParams());
			HttpGet httpget = new HttpGet(Constants.URL_TOILET+"/"+nid);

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

					String id = Integer.toString(nid);
					String title = jResp.getString("title");
					JSONObject description_json = jResp.getJSONObject("body");
					// Only the "it" body is read, so a missing key throws and no toilet is
					// created. country is always "".
					String description = description_json.getJSONArray("it").getJSONObject(0).getString("value");
					String country = "";

					toilet = new ToiletAroundTheWorld(id, title, description, country);
					// Fresh lists that loadImages fills in step with each other.
					toilet.images = new ArrayList<Bitmap>();
					toilet.imagesUri = new ArrayList<String>();
					
					// obtaining image url
					JSONArray field_images = null;
					try { // temptative
						field_images = JSONWrapper.wrap(jResp.getJSONObject("field_images").get("und"));
					}
					catch (Exception e) {
						Log.e(TAG, e.toString());
					}

					// loading images
					if (field_images != null) {
						// Unlike ToiletsDetailLoader, there is no limit on the number of images.
						for (int i=0; i<field_images.length(); i++) {
							Log.v(TAG, field_images.getJSONObject(i).toString());
							images_uri.add(field_images.getJSONObject(i).getString("uri").replace("public://", ""));
						}
					}
					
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
		return this.toilet;
	}
	
	/**
	 * A non-200 response, a thrown error or a null bitmap drops that image. A bitmap and its uri
	 * are added only together, so images and imagesUri share indexes.
	 */
	protected void loadImages () {
		Log.v(TAG, "Loading images...");
		
		Bitmap bm;
		
		for (int i=0; i<images_uri.size() && !isStopped(); i++) { // loop per ottenere le immagini
			Log.v(TAG,i+" - "+images_uri.get(i));
			bm = null;
			try {
				Log.v(TAG, "Loading\""+Constants.URL_IMAGES_BASE_THUMB+images_uri.get(i).replace(" ", "%20")+"\"");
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
				
				// The sample size comes from the bounds and W, H, so larger images decode at
				// reduced size.
				o.inSampleSize = ImgUtils.calculateInSampleSize(o, W, H, false); 
				Log.v(TAG,"in sample size:"+o.inSampleSize);
				o.inJustDecodeBounds = false;

				try {
				    // Catching Throwable also covers OutOfMemoryError, which leaves bm null so the
				    // image is dropped.
				    bm = BitmapFactory.decodeStream(imageStream, null, o);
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
			// A stop during the download returns before the result is stored.
			if (isStopped())
				return;
			// keep the loaded image in the toilet, with its uri at the same index
			if (bm != null) {
				toilet.images.add(bm);
				toilet.imagesUri.add(images_uri.get(i));
			}
		}
	}
}
