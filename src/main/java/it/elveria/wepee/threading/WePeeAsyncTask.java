/*
 * Adds a stop flag to AsyncTask that subclasses check before delivering results; stop() halts no
 * running work.
 */
package it.elveria.wepee.threading;

import android.os.AsyncTask;

public abstract class WePeeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected boolean stop;
	
	public WePeeAsyncTask() {
		this.stop = false;
	}
	
	public void stop() {
		this.stop = true;
	}
	
	public boolean isStopped() {
		return stop;
	}
}
