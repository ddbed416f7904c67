/*
 * Computes a power-of-two sample size for BitmapFactory and uses it to load a reduced bitmap from
 * a file. getScaledBitmapFromUri first decodes only the image bounds, passes them to
 * calculateInSampleSize, then decodes the pixels with the resulting factor.
 */
package it.elveria.wepee.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLES10;
import android.os.Build;
import android.util.Log;

public class ImgUtils {
	
	private static final String TAG = "WePee-ImgUtils";
	
	/**
	 * Fallback limits: W and H apply when the canvas cannot report its own maximum, and
	 * MIN_GL_DEFAULT applies when the GL texture query gives no usable size.
	 */
	public class BitmapMaximumDimension{
		public static final int W=2048; 
		public static final int H=2048;
		public static final int MIN_GL_DEFAULT = 1024;
	}
	
	/**
	 * Needs options filled by a bounds-only decode. The first loop doubles the factor while both
	 * halved sides stay above the request; for example 4000x3000 with 800x600 requested gives 2,
	 * then 4 (1000x750), and stops because 500 is not above 800. The later loops only double it
	 * further to fit the canvas limits and, optionally, the GL limit.
	 */
	@SuppressLint("NewApi")
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight,
			boolean shouldCheckGL) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		int MaxBitmapHeight=BitmapMaximumDimension.H;
		int MaxBitmapWidth=BitmapMaximumDimension.W;
		
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		// From Ice Cream Sandwich on, the canvas reports the real maximum bitmap size, replacing
		// the 2048 defaults.
		Canvas c = new Canvas();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			MaxBitmapHeight = c.getMaximumBitmapHeight();
			MaxBitmapWidth = c.getMaximumBitmapWidth();
		}

		while((height/inSampleSize) > MaxBitmapHeight  || (width/inSampleSize) > MaxBitmapWidth ){
			inSampleSize *= 2;
		}
		if( shouldCheckGL ){
			// Starts at -1 so a failed or ignored query leaves a value below 2, which the finally
			// block swaps for 1024.
			int[] maxSize = new int[] { -1 };
			try {
				GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
			} catch( Exception e){
				e.printStackTrace();				
			} catch (Throwable t) {
				t.printStackTrace();
			} finally{
				if( maxSize[0] < 2 ){
					maxSize[0] = BitmapMaximumDimension.MIN_GL_DEFAULT;
				}
			}
			while((height/inSampleSize) > maxSize[0]  || (width/inSampleSize) > maxSize[0] ){
				inSampleSize *= 2;
			}
			Log.v(TAG, "Max: "+MaxBitmapWidth+"x"+MaxBitmapHeight+", Req: "+reqWidth+"x"+reqHeight+", on disk: "+width+"x"+height+", max GL dim:"+maxSize[0]+", Sample size computed: "+inSampleSize);
			return inSampleSize;
		}
		Log.v(TAG, "Max: "+MaxBitmapWidth+"x"+MaxBitmapHeight+", Req: "+reqWidth+"x"+reqHeight+", on disk: "+width+"x"+height+", Sample size computed: "+inSampleSize);
		return inSampleSize;
	}

	
	
    public static Bitmap getScaledBitmapFromUri(String mImageCaptureUri, int W, int H){
    	Bitmap bm = null;
    	final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mImageCaptureUri, options);

        // The GL texture size is not checked here, only the requested size and the canvas limits.
        options.inSampleSize = calculateInSampleSize(options, W, H, false);
        options.inJustDecodeBounds = false;
        try {
        	// Any failure, OutOfMemoryError included since Throwable is caught, leaves bm null for
        	// the caller.
        	bm = BitmapFactory.decodeFile(mImageCaptureUri, options);
        }catch(Exception e ){
        	e.printStackTrace();
        } catch(Throwable t ){
        	t.printStackTrace();
        }
		return bm;    
    }
	
}
