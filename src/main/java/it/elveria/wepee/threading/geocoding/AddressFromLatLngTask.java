/*
 * Turns a latitude/longitude point into a multi-line address string on a background thread and
 * hands the result to a WePeeNewToilet screen. onPreExecute calls newToilet.onAddressLoad on the
 * UI thread. doInBackground checks connectivity with Utils.isOnline and then calls decodifica.
 * onPostExecute passes the string to newToilet.addressCallback. The callback receives null when
 * the device is offline or doInBackground throws, and an empty string when geocoding finds nothing
 * or fails inside decodifica.
 */
package it.elveria.wepee.threading.geocoding;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import it.elveria.wepee.activities.WePeeNewToilet;
import it.elveria.wepee.utils.Constants;
import it.elveria.wepee.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Task per la decodifica di un punto dati latitudine e longitudine in una stringa di indirizzo.
 * Utilizza le classi android Geocoder & Address.
 */
public class AddressFromLatLngTask extends AsyncTask<Void, String, String>{
	
	/* ** TAG ** */
	protected static final String TAG = Constants.BASETAG + "-GeoDecodeAddress";

	private final WePeeNewToilet newToilet;
	private ProgressDialog pd;
	private final LatLng punto;
	private final Context ctx;
	
	/**
	 * Costruttore
	 * @param punto
	 * 	il punto geografico
	 * @param newToilet
	 * 	il fragment che riceve il risultato della task
	 * @param ctx
	 * 	contesto android
	 */
	public AddressFromLatLngTask(LatLng punto, WePeeNewToilet newToilet, Context ctx) {
		this.newToilet = newToilet;
		this.ctx = ctx;
		this.punto = punto;
	}
	
	/**
	 * Decodifica un punto in una stringa di indirizzo
	 * @param point
	 * 	il punto da decodificare
	 * @return
	 * 	la stringa con l'indirizzo decodificato
	 */
    public String decodifica(LatLng point){
		// Starts empty so that a lookup with no match, or any exception from the Geocoder, returns
		// "" instead of null.
		String risultato = "";
		try{
			Geocoder gc = new Geocoder(ctx, Locale.getDefault());
			// Asks for at most one match; the lookup blocks, which is why this method is only
			// reached from doInBackground.
			List<Address> addresses= gc.getFromLocation(point.latitude, point.longitude, 1);
            StringBuilder sb = new StringBuilder();
            if (addresses.size() > 0) {
            	Address address = addresses.get(0);
            	// The max index is inclusive, hence <=, and the Android Address class reports -1
            	// when there are no lines, so the loop then appends nothing. For example, lines
            	// "street" and "city" plus country "nation" build "street\ncity\nnation\n".
            	for (int i = 0; i <= address.getMaxAddressLineIndex(); i++){
            		sb.append(address.getAddressLine(i)).append("\n");
            	}
            	Log.v(TAG, address.toString());
            	String countryName = address.getCountryName();  
            	if (countryName!=null)
            		sb.append(countryName).append("\n");
                // trim drops the trailing newline left by the last append.
                risultato = sb.toString().trim();
            }
		}
		catch(Exception e){
			Log.e(TAG, "decodifica(): Error during position decoding >", e);
		}
		return risultato;
	}

	@Override	
	protected String doInBackground(Void... arg0) {
		String posizione = null;
		try {
			if (Utils.isOnline(ctx))
				posizione = decodifica(punto);
			else
				posizione = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in AsyncTaskDecode >", e);
		}
		return posizione;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Runs on the UI thread, so the receiving screen can update its views directly.
		newToilet.addressCallback(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		newToilet.onAddressLoad();
	}
}
