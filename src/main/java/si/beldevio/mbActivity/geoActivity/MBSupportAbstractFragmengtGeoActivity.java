/*
 * Base fragment activity that is itself the location listener and, while tracking, receives
 * updates from the network provider only. startTrackLocation and stopTrackLocation register and
 * remove this activity, onPause stops tracking and records that it was on, and onSaveInstanceState
 * stores that flag for onCreate to read. Incoming fixes are only logged.
 */
package si.beldevio.mbActivity.geoActivity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import si.beldevio.mbActivity.MBSupportAbstractFragmentActivity;
import si.beldevio.utils.Constants;

//Extender di attività per estrarre automaticamente la posizione
public abstract class MBSupportAbstractFragmengtGeoActivity extends MBSupportAbstractFragmentActivity 
							implements LocationListener{
	protected boolean isTracking;
	protected boolean wasTracking;
	protected LocationManager locationManager; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//LETTURA DELLO STATO SALVATO
		isTracking=false;
		wasTracking=false;
		
		// The bundle is null on a first launch; the resulting exception is caught and logged.
		try{
			if(savedInstanceState.containsKey(Constants.Geo.WASTRACKING)){
				boolean was=savedInstanceState.getBoolean(Constants.Geo.WASTRACKING);
				
				logv("On create was tracking: "+was);
			}else{
				logv("On create - was not tracking");
			}
		}catch(Exception e){
			loge("Error in getting location tracking state: "+e.toString());
		}catch(Throwable t){
			loge("Error in getting location tracking state: "+t.toString());
		}
	}
	
	@Override
	public void onPause() {
		wasTracking=false;
		// Records the state before stopTrackLocation resets isTracking.
		if(isTracking){
			wasTracking=true;
			stopTrackLocation();
		}
		
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		savedInstanceState.putBoolean(Constants.Geo.WASTRACKING, wasTracking);
		super.onSaveInstanceState(savedInstanceState);
	}

	
	public void startTrackLocation(){
		//Solo il provider di rete tramite il location manager
		if(locationManager==null){
			locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}
		
		
		
		isTracking=true;
		
		// Zero time and distance limits request every network update; registering this activity
		// matches the removeUpdates(this) in stopTrackLocation.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}
	
	public void stopTrackLocation(){
		//STOP DI RICEZIONE LOCATION LISTENER
		if(locationManager!=null){
			locationManager.removeUpdates(this);
		}
		isTracking=false;
	}


	@Override
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		logv("New location: "+lat+","+lng);
	}

	/**
	 * Provider status and enable or disable events are ignored.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
}
