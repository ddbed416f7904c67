/*
 * Static helpers for the app: great-circle distances between coordinates, HTTP setup for Apache
 * clients and POST-ready HttpURLConnections, writing multipart/form-data parts, fetching reviews
 * by id, reading and scaling images, sizing a ListView to its rows and picking a map marker icon
 * for a category name. The methods do not call each other except for a few internal uses, such as
 * loadReviews building its client from createDefaultHttpParams and getScaledBitmapFromUri
 * delegating to resizeImage. The only shared state is the log TAG, EARTH_RADIUS and the timeouts
 * read from Constants.
 */
package it.elveria.wepee.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import it.elveria.wepee.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Utils extends si.beldevio.utils.Utils {

	/**
	 * Log tag used by every Log call in this class.
	 */
	protected final static String TAG = "WePee-Utils";
	
 	/**
 	 * Earth radius in kilometres, so getDistance returns kilometres; it is not final, so changing
 	 * it changes every later getDistance result.
 	 */
 	public static double EARTH_RADIUS = 6371; //km
	
	/**
	 * Get the distance in kilometers from a LatLng.
	 * 
	 * @param current_pos
	 * @param remote_position_lat
	 * @param remote_position_lng
	 * @return
	 */
	public static double getDistance(LatLng current_pos, double remote_position_lat, double remote_position_lng){
		// Haversine formula: the latitude and longitude differences are converted to radians
		// before taking half-angle sines.
		double dLat = Math.toRadians(current_pos.latitude - remote_position_lat);
		double dLng = Math.toRadians(current_pos.longitude - remote_position_lng);
		
		// app is the haversine term, the squared half-chord between the two points on a unit
		// sphere, in the range 0 to 1.
		double app = Math.sin(dLat / 2) * Math.sin(dLat / 2) + 
				Math.cos(Math.toRadians(remote_position_lat)) * Math.cos(Math.toRadians(current_pos.latitude)) *
				Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Example: points one degree of latitude apart on the same meridian give a central angle
		// of about 0.017453 rad, so 6371 * 0.017453 ≈ 111.19 km.
		return EARTH_RADIUS * 2 * Math.atan2( Math.sqrt(app), Math.sqrt(1 - app) );
	}



	/**
	 * Same haversine formula as getDistance, but it returns metres: the radius is in miles and the
	 * result is multiplied by metres per mile.
	 */
	public static double latLngToDistance(double first_lat, double first_lon, double sec_lat, double sec_lon) {
	    double earthRadius = 3958.75;
	    double dLat = Math.toRadians(sec_lat - first_lat);
	    double dLng = Math.toRadians(sec_lon - first_lon);
	    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
	               Math.cos(Math.toRadians(first_lat)) * Math.cos(Math.toRadians(sec_lat)) *
	               Math.sin(dLng / 2) * Math.sin(dLng / 2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	    double dist = earthRadius * c;

	    // Whole metres per mile; dropping the fraction makes results about 0.02% short of an exact
	    // conversion.
	    int meterConversion = 1609;

	    // Example: one degree of latitude gives 3958.75 * 0.017453 ≈ 69.09 miles, times 1609 ≈
	    // 111,170 m.
	    return dist * meterConversion;

	}

	
	/**
	 * Builds a new params object each call, so clients made from it do not share settings; both
	 * timeouts come from Constants.
	 */
	public static HttpParams createDefaultHttpParams(){
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = Constants.HTTP_CONNECTION_TO;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = Constants.HTTP_SOCKET_TO;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		return httpParameters;
	}
	
	/**
	 * Returns a fresh, empty, mutable list for the caller to fill with form name/value pairs.
	 */
	public static ArrayList<org.apache.http.NameValuePair> createDefaultHttpRequestValues(){
		return new ArrayList<org.apache.http.NameValuePair>();
	}
	
	//utility method for multipart
	public static void addMultipartParameter(DataOutputStream outputStream, String name, String value, String boundary) throws IOException {
		// Each part opens with "--" plus the boundary and CRLF. The closing "--boundary--" line is
		// not written here, so the caller must end the body after the last part.
		outputStream.writeBytes("--" + boundary + "\r\n");
		outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		outputStream.writeBytes("Content-Type: text/plain\r\n");
		// The empty line ends the part headers; the value bytes must follow it directly.
		outputStream.writeBytes("\r\n");
		// The value is written as UTF-8 bytes rather than with writeBytes, which would keep only
		// the low byte of each char and garble non-ASCII text.
		outputStream.write(value.getBytes("UTF-8"));
		outputStream.writeBytes("\r\n");
	}
	
	/**
	 * Returns null when uri is null or when opening or reading the content fails; errors are only
	 * logged.
	 */
	public static  byte[] getBytesFromUri(Uri uri, Context context) {
		byte[] result = null;
		if(uri != null) {
			try {
				InputStream iStream = context.getContentResolver().openInputStream(uri);
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			    
			    int bufferSize = 1024;
			    
			    byte[] buffer = new byte[bufferSize];
	
			    // we need to know how may bytes were read to write them to the byteBuffer
			    int len = 0;
			    // read returns -1 at end of stream; a shorter final chunk is written only up to
			    // len, so stale buffer bytes are never copied.
			    while ((len = iStream.read(buffer)) != -1) {
			        byteBuffer.write(buffer, 0, len);
			    }
			    result = byteBuffer.toByteArray();
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.toString());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		    
		}
		return result;
	}
	/**
	 * Writes one file part into a multipart body, streaming the content in 1 KB chunks instead of
	 * loading it whole. The filename and Content-Type are fixed as a JPEG whatever the data is. A
	 * null uri writes nothing, and an IOException is logged, not thrown.
	 */
	public static  void addMultipartFileFromUri(DataOutputStream outputStream, String name, Uri uri, String boundary, Context context) {
		if(uri != null) {
			try {
				outputStream.writeBytes("--" + boundary + "\r\n");
				outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""+"file.jpg"+"\"\r\n");
				outputStream.writeBytes("Content-Type: " + "image/jpeg" + "\r\n");
				outputStream.writeBytes("Content-Transfer-Encoding: binary\r\n");
				outputStream.writeBytes("\r\n");
				InputStream iStream = context.getContentResolver().openInputStream(uri);
			    
			    int bufferSize = 1024;
			    
			    byte[] buffer = new byte[bufferSize];
	
			    // we need to know how may bytes were read to write them to the outputStream
			    int len = 0;
			    while ((len = iStream.read(buffer)) != -1) {
			        outputStream.write(buffer, 0, len);
			    }
			    // The CRLF after the binary data separates it from the next boundary line.
			    outputStream.writeBytes("\r\n");
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		    
		}
	}
	/**
	 * Load a generic array of review ids.
	 * 
	 * @param review_ids
	 * @param result
	 * @param session
	 * @param token
	 */
	public static void loadReviews(ArrayList<Integer> review_ids, ArrayList<it.elveria.wepee.data.ToiletReview> result, String session, String token){
		
		// Reviews are fetched one id at a time, each with its own client. A failure for one id is
		// logged and the loop moves on, so result gains only the reviews that loaded, in id order.
		// The network calls run on the calling thread, which Android does not allow to be the main
		// thread.
		for(int i = 0; i < review_ids.size(); i++){
			
			try {
				Log.i(TAG, "Getting review (cid: "+String.valueOf(review_ids.get(i))+")");
				
				HttpClient httpclient = new DefaultHttpClient(createDefaultHttpParams());
		        // The review URL is Constants.URL_REVIEWS plus "/" and the id, e.g. id 42 becomes
		        // ".../42".
		        HttpGet httpget = new HttpGet(Constants.URL_REVIEWS + "/" + String.valueOf(review_ids.get(i)));
		        
		        String credentials = "USERNAME:PASSWORD";
		        // The Basic Authorization value is the Base64 of the fixed credentials string;
		        // NO_WRAP keeps it on one line, as a header value requires.
		        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		        httpget.setHeader("Authorization", "Basic " + base64EncodedCredentials); 
		        // The session and CSRF token passed in are sent as headers with every review
		        // request.
		        httpget.setHeader("session", session);
		        httpget.setHeader("X-CSRF-Token",token);
		        httpget.setHeader("Content-type", "application/json");
		        
		        try{
		        	
				     HttpResponse rsp = httpclient.execute(httpget); 
				     Log.v(TAG, "received response: " + rsp.getStatusLine().toString());
	                 BufferedReader reader = null;

	                 // Only HTTP 200 is parsed; any other status is logged and yields no review
	                 // for this id.
	                 if((rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)){
	                	 reader = new BufferedReader(new InputStreamReader(rsp.getEntity().getContent(), "UTF-8"));

	 					 StringBuilder builder = new StringBuilder();
	 				     // Lines are rejoined with "\n" because readLine strips line endings; the
	 				     // JSON parser does not depend on them.
	 				     for (String line = null; (line = reader.readLine()) != null;) {
	 				         builder.append(line).append("\n");
	 				     }
	 				     
	 				     
	 				     String answer = builder.toString();
	 					 JSONObject jResp = new JSONObject(answer);
	 					 // A JSON object that ToiletReview cannot build from is logged with its
	 					 // content and skipped.
	 					 try{
	 						 it.elveria.wepee.data.ToiletReview tr = new it.elveria.wepee.data.ToiletReview(jResp);
	 						 result.add(tr);
	 					 } catch(Exception e){
	 						 e.printStackTrace();
	 						 Log.w(TAG, "Error parsing review: "+jResp.toString());
	 					 }
	 					reader.close();
	                 } else {
	                	 Log.w(TAG, "Error in registration connection: unsuccessful request");
	                	 // reader is only assigned in the 200 branch, so here it is still null and
	                	 // nothing is closed.
	                	 if(reader != null) reader.close();
	                 }
		        } catch(Exception e){
		   	        Log.e(TAG, "Error in connection: "+e.toString());
		   	        continue;
		        }
		        
			} catch(Exception e){
				Log.e(TAG, "Generic error: "+e.toString());
				continue;
			}
		}
	}
	
	/**
	 * Prepares, but does not yet connect, a POST connection with Basic authorization, response
	 * caching enabled, keep-alive and a fixed User-Agent, so the caller can still add headers
	 * before writing the body. Connect and read timeouts share one value.
	 */
	public static HttpURLConnection createStandardUrlConnection(String url) throws IOException{
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setDoInput(true);
		// setDoOutput(true) lets the caller write a request body, which the multipart helpers
		// need.
		connection.setDoOutput(true);
		connection.setUseCaches(true);
		connection.setConnectTimeout(Constants.HTTP_CONNECTION_UPLOAD_TO);
		connection.setReadTimeout(Constants.HTTP_CONNECTION_UPLOAD_TO);
		
		String credentials = "USERNAME:PASSWORD";
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Authorization", "Basic " + base64EncodedCredentials);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
		return connection;
	}
	/**
	 * Like the one-argument version, except that the caller chooses response caching and no
	 * Connection or User-Agent header is set.
	 */
	public static HttpURLConnection createStandardUrlConnection(String url, boolean default_use_cache) throws IOException{
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(default_use_cache);
		connection.setConnectTimeout(Constants.HTTP_CONNECTION_UPLOAD_TO);
		connection.setReadTimeout(Constants.HTTP_CONNECTION_UPLOAD_TO);
		
		String credentials = "USERNAME:PASSWORD";
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Authorization", "Basic " + base64EncodedCredentials);
		
		return connection;
	}
	/**
	 * Same setup as the one-argument createStandardUrlConnection but without an Authorization
	 * header.
	 */
	public static HttpURLConnection createNotProtectedUrlConnection(String url) throws IOException{
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(true);
		connection.setConnectTimeout(Constants.HTTP_CONNECTION_UPLOAD_TO);
		connection.setReadTimeout(Constants.HTTP_CONNECTION_UPLOAD_TO);
		
		
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
		return connection;
	}
	
	
	/**
	 * Sets the ListView's height to the sum of its rows' measured heights plus the dividers
	 * between them, so it can sit inside another scroll container without scrolling itself. It
	 * must run after the list has a width, since that width limits row measurement.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Rows are measured at most as wide as the list, so their text wraps, and with an
        // UNSPECIFIED height so each reports its full natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convertView, so the adapter may reuse
            // one view to measure every row.
            listItem = listAdapter.getView(i, listItem, listView);
            // Only the first row gets layout params; later rows come back through the reused view
            // and already have them.
            if(i == 0){
            	listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
            
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers only sit between rows, so n rows need n - 1 dividers; e.g. 3 rows of 50 px with
        // 2 px dividers give 150 + 4 = 154 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // setLayoutParams changes the height, and requestLayout makes the parent lay the list out
        // again at that height.
        listView.requestLayout();
    }
	

    /**
     * Try to convert a string in a correct uri format
     * @param toBeEncoded
     * @return
     */
	public static String encodeHttpParam(String toBeEncoded){
    	String result = null;
    	try{
    		// Only spaces are replaced, with %20; Uri.parse does not encode other characters, so a
    		// string such as "a b&c" becomes "a%20b&c".
    		result = Uri.parse(toBeEncoded.replace(" ", "%20")).toString();
    	} catch(Exception e){
    		// A null argument throws from replace and lands here, so the method returns null for
    		// null input as well as for parse failures.
    		Log.e(TAG, "Cannot encode string: "+e.toString());
    	} catch(Throwable t){
    		Log.e(TAG, "Cannot encode string: "+t.toString());
    	}
    	return result;
    }

    /**
     * Lowercases the localized string resource with the default locale so it can be compared with
     * the lowercased category.
     */
    private static String myGetString(Context c, int id){
    	return c.getResources().getString(id).toLowerCase();
    }
	/**
	 * Picks a marker icon by comparing the trimmed, lowercased category with each localized
	 * category label in turn; the first match wins. Because the labels come from resources, the
	 * category must be in the device's current language. An unknown category is logged and gives
	 * null; a null category throws.
	 */
	public static BitmapDescriptor getMapIcon(String category, Context c){
		BitmapDescriptor result = null;
		
		// Trimming and lowercasing makes matching ignore case and surrounding spaces; for example,
		// " BAR " would match a label that reads "Bar".
		category = category.toLowerCase().trim();

		if(category.equals(myGetString(c, R.string.gratis))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_01); 
		} else if(category.equals(myGetString(c, R.string.paying))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_02); 
		} else if(category.equals(myGetString(c, R.string.bar))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_03); 
		} else if(category.equals(myGetString(c, R.string.restourants))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_05); 
		} else if(category.equals(myGetString(c, R.string.pizzerie))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_06); 
		} else if(category.equals(myGetString(c, R.string.pub_wine_bar))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_09);
		} else if(category.equals(myGetString(c, R.string.other))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_10); 
		} else if(category.equals(myGetString(c, R.string.airplane))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_11); 
		} else if(category.equals(myGetString(c, R.string.train))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_12); 
		} else if(category.equals(myGetString(c, R.string.boat))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_13); 
		} else if(category.equals(myGetString(c, R.string.other))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_14);
		} else if(category.equals(myGetString(c, R.string.instruction))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_15); 
		} else if(category.equals(myGetString(c, R.string.public_offices))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_16); 
		} else if(category.equals(myGetString(c, R.string.health_structures))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_20); 
		} else if(category.equals(myGetString(c, R.string.museums))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_17); 
		} else if(category.equals(myGetString(c, R.string.sport_structures))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_21); 
		} else if(category.equals(myGetString(c, R.string.other))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_23);
		} else if(category.equals(myGetString(c, R.string.cineam_teathres))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_18); 
		} else if(category.equals(myGetString(c, R.string.autogrill))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_24); 
		} else if(category.equals(myGetString(c, R.string.temp_structures))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_25); 
		} else if(category.equals(myGetString(c, R.string.seaside_structures))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_26);
		} else if(category.equals(myGetString(c, R.string.ice_cream_sweeties))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_04); 
		} else if(category.equals(myGetString(c, R.string.tea_chocolate))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_08); 
		} else if(category.equals(myGetString(c, R.string.disco))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_07); 
		} else if(category.equals(myGetString(c, R.string.religion_structures))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_22); 
		} else if(category.equals(myGetString(c, R.string.shops_commerce))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_19);
		} else if(category.equals(myGetString(c, R.string.airport))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_27); 
		} else if(category.equals(myGetString(c, R.string.stations))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_28); 
		} else if(category.equals(myGetString(c, R.string.port))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_29); 
		} else if(category.equals(myGetString(c, R.string.leisure_structures))){
			result = BitmapDescriptorFactory.fromResource(R.drawable.wepee_10); 
		}  else {
			Log.e(TAG, "Unknown category! ["+category+"]");
			return null;
		}
		
		
		
		
		return result;
	}
	
	/**
	 * Decodes the file at the given path and scales it to fit the configured image size. It
	 * returns null if the file cannot be decoded, because resizeImage then throws on the null
	 * bitmap and the catch sets result to null.
	 */
	public static Bitmap getScaledBitmapFromUri(String selectedImagePath){
		Log.v(TAG, "rESIZING FROM PATH: "+selectedImagePath);
		Bitmap b = BitmapFactory.decodeFile(selectedImagePath);
		Bitmap result = null;
		try {
			result = resizeImage(b, Constants.IMAGE_WIDTH, Constants.IMAGE_HEIGHT);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		// The full-size decode is released once the scaled copy exists, to free its memory early,
		// unless the scaling handed back the same bitmap.
		if(b != null && b != result)
		b.recycle();
		return result;
	}
	/**
	 * Fits the image to the target box while keeping its aspect ratio r = width / height. A target
	 * dimension that is zero or negative is treated as free and computed from the other. If both
	 * are, no bitmap is made and null is returned.
	 */
	public static Bitmap resizeImage(Bitmap originalImage, int targetWidth, int targetHeight) {
        Bitmap scaledBitmap = null;
        double h = originalImage.getHeight();
        double w = originalImage.getWidth();
        double r = (w / h);

        if (targetWidth > 0 || targetHeight > 0) {

            int wa, wb, ha, hb, hx, wx;

            if(targetHeight <= 0) {
                wx = targetWidth;
                hx = (int) (wx / r);
            } else if(targetWidth <= 0) {
                hx = targetHeight;
                wx = (int) (hx * r);
            } else { 


                // Candidate a fills the target width, candidate b fills the target height; the one
                // that stays inside the box is kept.
                wa = targetWidth;
                ha = (int) (wa / r);

                hb = targetHeight;
                wb = (int) (hb * r);

                // Example: a 2000x1000 image (r = 2) with a target of 800x600 gives a = 800x400
                // and b = 1200x600. ha = 400 does not exceed 600, but wb = 1200 exceeds 800, so
                // 800x400 is chosen.
                if (ha > targetHeight) {
                    wx = wb; 
                    hx = hb;
                } else if (wb > targetWidth) {
                    wx = wa; 
                    hx = ha;
                } else {
                    // If both candidates fit, which happens only when the aspect ratios match up
                    // to rounding, the larger area is kept.
                    if ((wa * ha) > (wb * hb)) {
                        wx = wa; 
                        hx = ha;
                    } else {
                        wx = wb; 
                        hx = hb;
                    }
                }
            }

            // filter=false scales without smoothing, which is faster but can look blockier.
            scaledBitmap = Bitmap.createScaledBitmap(originalImage, wx, hx, false);
        }

        return scaledBitmap;       
    }
	
	/**
	 * Builds an Apache HTTP client for image downloads that uses the same thumbnail timeout for
	 * connecting and for waiting on data.
	 */
	public static DefaultHttpClient getImagesHttpClient(){
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = Constants.Img.IMG_THUMB_CONNECTION_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = Constants.Img.IMG_THUMB_CONNECTION_TIMEOUT;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		return new DefaultHttpClient(httpParameters);
	}
	
	
}
