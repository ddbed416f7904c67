/*
 * Adapter that forwards each fix from a location provider to a Callback, tagged with the
 * ListenerType given at construction, so one receiver can tell GPS and network fixes apart.
 * Provider status and enable or disable events are only logged under TAG.
 */
package si.beldevio.mbActivity.geoActivity;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import si.beldevio.utils.Constants;

public class MbLocationListener implements LocationListener{
	protected static String TAG=Constants.BASETAG+"MBLocationListener";
	
	public static enum ListenerType{
		FINE_LISTENER,
		COARSE_LISTENER
	}
	
	private final Callback callback;
	public static interface Callback{
		public void newLocation(Location location, ListenerType type);
	}
	
	private final ListenerType myType;
	
	public MbLocationListener(Callback callback, ListenerType type){
		this.myType=type;
		this.callback=callback;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Nothing is stored here; the callback alone decides whether to keep the fix.
		callback.newLocation(location, myType);
	}
	@Override
	public void onProviderDisabled(String provider) {
		Log.v(TAG, "PROVIDER DISABLED: "+provider);
	}
	@Override
	public void onProviderEnabled(String provider) {
		Log.v(TAG, "PROVIDER ENABLED: "+provider);
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.v(TAG, "STATUS CHANGED: "+provider+", to: "+status);
		
	}

}
