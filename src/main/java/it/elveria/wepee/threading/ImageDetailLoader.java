/*
 * Downloads one image by relative path on a background thread and reports either the decoded
 * Bitmap or a failure to an ImageDetailLoaderCallback. doInBackground joins the path to the image
 * base URL and sends an authenticated GET through the client from Utils.getImagesHttpClient. It
 * then buffers the entity and decodes it. connectionError records whether the request itself
 * failed, and onPostExecute uses it to pick which callback method runs, unless the task was
 * stopped.
 */
package it.elveria.wepee.threading;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Downloads an image on a background thread.
 */
public class ImageDetailLoader extends WePeeAsyncTask<String, Void, Bitmap> {
    private static final String TAG = "WePee-ImageDetailLoader";
    
    /**
     * Interface for the call back methods that depend on the loading result.
     */
    public interface ImageDetailLoaderCallback {
        /**
         * Called after the image has been loaded. 
         */
        public void imageLoaded(Bitmap bm);
        /**
         * Called when the image failed to load 
         */
        public void imageFailedToLoad();
    }
    /**
     * Written on the background thread in doInBackground and read in onPostExecute. It is true
     * only for a non-200 status or an exception during the request.
     */
    private boolean connectionError = false;
    private ImageDetailLoaderCallback mListener;

    public ImageDetailLoader(ImageDetailLoaderCallback listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bm = null;
    	// Only the first argument is used. Spaces are escaped as %20 and other characters are sent
    	// as given, so "my pic.jpg" becomes "my%20pic.jpg".
    	String uri = params[0];
    	
    	try {
    		HttpGet request = new HttpGet(Constants.URL_IMAGES_BASE+uri.replace(" ", "%20"));
    		
    		String username = "API_USERNAME";
    		String password = "API_PASSWORD";
    		String credentials = username + ":" + password;
    		String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    		
    		request.setHeader("Authorization", "Basic " + base64EncodedCredentials);
    		HttpClient hc = Utils.getImagesHttpClient();
    		
    		HttpResponse response = hc.execute(request);
    		if (response.getStatusLine().getStatusCode() != 200) {
    			Log.w(TAG, "Bad response");
    			Log.w(TAG, "http response: " + response.getStatusLine().toString());
    			connectionError = true;
    			return null;
    		}
    		            
    		HttpEntity entity = response.getEntity();
    		// BufferedHttpEntity reads the whole body into memory before decoding starts.
    		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
    		InputStream instream = bufHttpEntity.getContent();
    		
    		try {
    			// decodeStream returns null for data it cannot decode. A thrown failure, including
    			// an Error, is caught below without setting connectionError. In both cases
    			// imageLoaded is then called with a null Bitmap.
    			bm = BitmapFactory.decodeStream(instream);
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		catch (Throwable e) {
    			e.printStackTrace();
    		}
    		finally {
    			instream.close();
    		}
    		
    	}catch(Exception e) {
    		e.printStackTrace();
    		Log.e(TAG, "Error downloading image: "+ e.toString());
    		connectionError = true;
    		return null;
    	}
    	
        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if(isStopped()) return; // stopped by the fragment's onStop: its screen is gone
        if(!connectionError) {
        	mListener.imageLoaded(result);
        }
        else {
        	mListener.imageFailedToLoad();
        }
        
    }

}
