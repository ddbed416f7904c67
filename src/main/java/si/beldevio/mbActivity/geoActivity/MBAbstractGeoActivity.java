/*
 * Base activity that, while tracking is on, listens to both the network and GPS providers and
 * keeps the preferred recent fix in location. startTrackLocation registers two MbLocationListener
 * instances that report back through newLocation, which favours GPS fixes and admits network fixes
 * only after GPS has been quiet for a while. onPause stops tracking and remembers it was running,
 * and onSaveInstanceState writes that flag for onCreate to read.
 */
package si.beldevio.mbActivity.geoActivity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import si.beldevio.mbActivity.MBAbstractActivity;
import si.beldevio.mbActivity.geoActivity.MbLocationListener.ListenerType;
import si.beldevio.utils.Constants;

//Extender di attività per estrarre automaticamente la posizione
public abstract class MBAbstractGeoActivity extends MBAbstractActivity 
							implements MbLocationListener.Callback{
	protected boolean isTracking;
	protected boolean wasTracking;
	protected MbLocationListener coarseLocationListener;
	protected MbLocationListener fineLocationListener;
	protected Location location;
	protected LocationManager locationManager; 
	
	protected long lastFineUpdate=0;
	protected long lastCoarseUpdate=0;
	
	/**
	 * Milliseconds that must pass after the last GPS fix before a network fix may replace
	 * location.
	 */
	protected static long TIME_DIFFERENCE_LOCATION=1200L;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//LETTURA DELLO STATO SALVATO
		isTracking=false;
		wasTracking=false;
		
		// On a first launch the bundle is null, so containsKey throws and the catch logs the error
		// instead of failing onCreate.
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
		// wasTracking is set before stopTrackLocation because that call clears isTracking.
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
		//Listener di rete (coarse) e GPS (fine) tramite il location manager
		if(locationManager==null){
			locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}
		
		if(coarseLocationListener==null){
			coarseLocationListener=new MbLocationListener(this, ListenerType.COARSE_LISTENER);
		}
		
		if(fineLocationListener==null){
			fineLocationListener=new MbLocationListener(this, ListenerType.FINE_LISTENER);
		}
		
		isTracking=true;
		
		// Zero minimum time and distance ask for every update the providers produce; the listener
		// objects are kept so removeUpdates can unregister the same instances.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, coarseLocationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fineLocationListener);
	}
	
	public void stopTrackLocation(){
		//STOP DI RICEZIONE LOCATION LISTENER
		if(locationManager!=null){
			locationManager.removeUpdates(coarseLocationListener);
			locationManager.removeUpdates(fineLocationListener);
		}
		isTracking=false;
	}

	@Override
	public void newLocation(Location location, ListenerType type) {
		//LOGICA DI GESTIONE DELLE POSIZIONI INFERIORI MENO PRECISE
		if(type==ListenerType.FINE_LISTENER){
			this.location=location;
			this.lastFineUpdate=System.currentTimeMillis();
		}else if(type==ListenerType.COARSE_LISTENER){
			long newTime=System.currentTimeMillis();
			// With a GPS fix at 10000 ms, a network fix at 10500 is dropped (500 ≤ 1200) and one
			// at 11300 is kept; before any GPS fix lastFineUpdate is 0, so every network fix is
			// taken.
			if(newTime-this.lastFineUpdate>TIME_DIFFERENCE_LOCATION){
				this.location=location;
				lastCoarseUpdate=newTime;
			}
		}
	}
}
