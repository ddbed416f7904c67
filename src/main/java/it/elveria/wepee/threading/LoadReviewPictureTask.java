package it.elveria.wepee.threading;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import it.elveria.wepee.utils.ImgUtils;
import it.elveria.wepee.utils.Utils;
import it.elveria.wepee.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadReviewPictureTask extends WePeeAsyncTask<String, Void, Bitmap> {
	private static final String TAG 		= "WePee-LoadreviewPictureTask";
	private Callback mCallback;
	/**
	 * Target width in pixels, passed together with H to ImgUtils.calculateInSampleSize. It only
	 * sets the sample factor; the decoded bitmap is not resized to exactly these values.
	 */
	private int W;
	private int H;
	
	public interface Callback {
		public void fileCallback(Bitmap fileArray);
	}
	
	public LoadReviewPictureTask(Callback callback, int desiredW, int desiredH) {
		this.mCallback = callback;
		this.H = desiredH;
		this.W = desiredW;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bm = null;
		Log.v(TAG, " - "+params);
		
		try {
			HttpGet httpget = new HttpGet(Constants.URL_IMAGES_BASE+params[0].replace("public://", "").replace(" ", "%20"));
			
			String username = "API_USERNAME";
			String password = "API_PASSWORD";
			String credentials = username + ":" + password;
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			
			httpget.setHeader("Authorization", "Basic " + base64EncodedCredentials);
			
			HttpClient hc = new DefaultHttpClient(Utils.createDefaultHttpParams());
			HttpResponse response = hc.execute(httpget);
			
			if (response.getStatusLine().getStatusCode() == 200) {
	            HttpEntity entity = response.getEntity();
	            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	            InputStream instream = bufHttpEntity.getContent();
	            
	            // Before decode into a bitmap, we need to make a copy of the inputstream because decode destroy it as a sideeffect
	            byte[] buff = new byte[1024]; // buffer for read and write
	            int count = 0;
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	             
	            // Reads in 1024-byte chunks until read returns -1. The whole image is then held in
	            // memory in out and again in each toByteArray copy below.
	            while (-1 != (count = instream.read(buff)))  {
	                out.write(buff, 0, count);
	            }
	             
	            ByteArrayInputStream imageStream  = new ByteArrayInputStream(out.toByteArray());
	            instream.close();
	 
	            // Second copy used only to read the image bounds
	            ByteArrayInputStream boundsStream  = new ByteArrayInputStream(out.toByteArray());
	            
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills
	            // outWidth and outHeight, which calculateInSampleSize then reads.
	            options.inJustDecodeBounds = true;
	            BitmapFactory.decodeStream(boundsStream, null, options);
	            
	            options.inSampleSize = ImgUtils.calculateInSampleSize(options, W, H, false);
	            Log.v(TAG, "in sample size:"+options.inSampleSize);
	            // Must be reset before the real decode, otherwise the second call would also
	            // return only the bounds.
	            options.inJustDecodeBounds = false;
	            
				try {
					// options carries the sample size chosen above. A thrown failure, including an
					// Error, is only printed and leaves bm null.
					bm = BitmapFactory.decodeStream(imageStream, null, options);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
				finally {
					boundsStream.close();
					imageStream.close();
				}
				
	        }
			else {
				Log.w(TAG, "Bad response");
				Log.w(TAG, "http response: " + response.getStatusLine().toString());
				// Returns null, because bm is never assigned on this path.
				return bm;
			}
   		
		}catch(Exception e) {
			Log.e(TAG, "Error downloading image: "+ e.toString());
			return bm;
		}
		
		return bm;
	} // doInbackground
	
	@Override
	protected void onPostExecute(Bitmap result) {
		Log.v(TAG, "Load complete");
		
		if(!isStopped()) { // Even if asynch task is stopped it will run to completion
			mCallback.fileCallback(result);
		}

	} // onPostExecute
}
