/*
 * AsyncTask base whose helpers write to the Android log at each level under the tag the subclass
 * returns from getTag.
 */
package si.beldevio.threading;

import android.os.AsyncTask;
import android.util.Log;

public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	/**
	 * Read anew for each message, so the tag can change between calls.
	 */
	protected abstract String getTag();
	
	protected void logv(String message){
		Log.v(getTag(), message);
	}

	protected void logi(String message){
		Log.i(getTag(), message);
	}
	protected void loge(String message){
		Log.e(getTag(), message);
	}
	
	protected void logw(String message){
		Log.w(getTag(), message);
	}
	
	protected void logd(String message){
		Log.d(getTag(), message);
	}
	
	protected void wtf(String message){
		Log.wtf(getTag(), message);
	}
	
}
