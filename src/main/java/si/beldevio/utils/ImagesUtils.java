/*
 * Image helpers: two look up a content URI's file path or size through a MediaStore query, and the
 * others scale pictures down so width times height stays within a pixel limit. The bitmap
 * overloads pick the smallest whole divisor that meets the limit; the URI overload reads only the
 * bounds first, decodes at a coarser sample size, then rescales to the exact area. Failures are
 * logged and turned into fallback return values.
 */
package si.beldevio.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ImagesUtils {
	public static final String TAG=Constants.BASETAG+"ImageUtils";
	
	public static String getRealPathFromURI(Uri contentPathUri, Context context){
		String[] proj={MediaStore.Images.Media.DATA};
		
		//Se la query fallisce si restituisce il path dell'uri
		String result=contentPathUri.getPath();
		
		CursorLoader loader=new CursorLoader(
				context,
				contentPathUri,
				proj,
				null,
				null,
				null
				);
		Cursor cursor=null;
		try{
			// The query runs synchronously on the calling thread; on an empty cursor moveToFirst
			// fails, getString throws and the catch keeps the fallback.
			cursor=loader.loadInBackground();
			int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result=cursor.getString(column_index);
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "cannot parse path from uri");
		}finally{
			if(cursor!=null){
				cursor.close();	
			}
		}
		return(result);
	}
	
	public long getFileSizeFromURI(Uri contentPathUri, Context context){
		String[] proj={MediaStore.Images.Media.SIZE};
		
		// Stays -1 when the query fails or finds no row.
		long size=-1;
		
		contentPathUri.getPath();
		
		CursorLoader loader=new CursorLoader(
				context,
				contentPathUri,
				proj,
				null,
				null,
				null
				);
		Cursor cursor=null;
		try{
			cursor=loader.loadInBackground();
			int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
			cursor.moveToFirst();
			size=cursor.getLong(column_index);
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "cannot parse path from uri");
		}finally{
			if(cursor!=null){
				cursor.close();	
			}
		}
		return(size);
	}
	
	public static Bitmap scaleBitmapToMaxSize(Bitmap bitmap, int megaPixels){
		int scaleFactor=1;
		double pixelRatio=1.0/(Math.pow(scaleFactor, 2));
		double size=bitmap.getWidth()*bitmap.getHeight()*pixelRatio;
		// Finds the smallest divisor k with w*h/k² ≤ megaPixels: 4000x3000 is 12,000,000 pixels;
		// with 2,000,000, k=2 gives 3,000,000 and k=3 gives 1,333,333, so the result is 1333x1000.
		while(size>megaPixels){
			scaleFactor++;
			pixelRatio=1.0/(Math.pow(scaleFactor, 2));
			size=bitmap.getWidth()*bitmap.getHeight()*pixelRatio;
		}
		
		int desiredWidth=bitmap.getWidth()/scaleFactor;
		int desiredHeight=bitmap.getHeight()/scaleFactor;
		Log.v(TAG, "Scaling from "+bitmap.getWidth()+"x"+bitmap.getHeight()+" to "+desiredWidth+"x"+desiredHeight);
		
		// Filtering is off, so pixels are sampled rather than blended; with k=1 the size is
		// unchanged and createScaledBitmap returns the input itself.
		Bitmap bitmapResized=Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
		return(bitmapResized);
	}
	
	public static Bitmap scaleBitmapToMaxSize(Bitmap bitmap){
		return(scaleBitmapToMaxSize(bitmap, Constants.Images.MAX_PICTURE_SIZE));
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected static int bitmapSizeOf(Bitmap data){
	    int bitmapBytes;
	    // getByteCount exists only from API 12, so older versions multiply bytes per row by
	    // height.
	    if (Build.VERSION.SDK_INT < 12)
	    {
	        bitmapBytes = data.getRowBytes() * data.getHeight();
	    }
	    else
	    {
	        bitmapBytes = data.getByteCount();
	    }
	    return bitmapBytes;
	}
	
	
	public static Bitmap scaleBitmapToMaxSize(Uri chosenImageUri, ContentResolver mContentResolver, int megaPixels){
		try {   
		    //Decode image size  	        
		    BitmapFactory.Options o = new BitmapFactory.Options();  
		    // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		    o.inJustDecodeBounds = true;
		    
		    InputStream is=mContentResolver.openInputStream(chosenImageUri);
		    BitmapFactory.decodeStream(is, null, o);
		    is.close();

		    int scaleFactor=1;
			double pixelRatio=1.0/(Math.pow(scaleFactor, 2));
			double size=o.outWidth*o.outHeight*pixelRatio;
			while(size>megaPixels){
				scaleFactor++;
				pixelRatio=1.0/(Math.pow(scaleFactor, 2));
				size=o.outWidth*o.outHeight*pixelRatio;
			}
		    
	        Log.d(TAG, "scale = "+scaleFactor+", orig-width: "+o.outWidth+", orig-height: "+o.outHeight);  
	                  
	        //Decode with inSampleSize  
	        is=mContentResolver.openInputStream(chosenImageUri);
	        Bitmap b=null;
	        if(scaleFactor>1) {  
	        	// Sampling one step below k keeps the decode above the limit, so the filtered
	        	// rescale below only shrinks it to the exact area.
	        	scaleFactor--;  
	            BitmapFactory.Options o2 = new BitmapFactory.Options();  
	            o2.inSampleSize=scaleFactor;  
	            b=BitmapFactory.decodeStream(is, null, o2);
	            
	            //Now go the rest of the way
	            int h=b.getHeight();
	            int w=b.getWidth();
	            Log.d(TAG, "1th scale operation dimenions - width: "+w+", height: "+h);
	            
	            
	            double x = (w / (double)h);
	            
	            // Solves newW*newH = megaPixels at the sampled aspect ratio: 4000x3000 sampled by
	            // 2 gives about 2000x1500, x≈1.333, newH≈1224.7 and newW≈1632.99, truncated to
	            // 1632x1224.
	            double newH=Math.sqrt(megaPixels/x);  
	            double newW = (newH / (double)h) * w;
	            
	            Bitmap scaledBitmap = Bitmap.createScaledBitmap(b,(int)newW,(int)newH,true);  
	            // The intermediate bitmap is freed once the scaled copy exists.
	            b.recycle();
	            
	            b=scaledBitmap;  
	            scaledBitmap=null;  
	            System.gc(); 
	        }else{
	        	// Already within the limit, the image is decoded at full size.
	        	b=BitmapFactory.decodeStream(is);
	        }
	        is.close();
	        
	        Log.d(TAG, "bitmap size - width: "+b.getWidth()+", height: "+b.getHeight());	
	        return(b);
	    } catch (Exception e) {  
	    	Log.e(TAG, e.getMessage(),e);  
	    }
		// Reached when a stream fails or the content is no picture (its decode gives null).
		return null;
	}
}
