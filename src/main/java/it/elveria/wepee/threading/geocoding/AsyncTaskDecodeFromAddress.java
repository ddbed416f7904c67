/*
 * Geocodes a free-text address into an Address on a background thread while a non-cancelable
 * progress dialog is shown. onPreExecute creates and shows the dialog. doInBackground asks the
 * Geocoder for one match, using only the first string passed to execute. onPostExecute dismisses
 * the dialog and gives the listener the first match, or null. AsyncTask calls onPreExecute before
 * onPostExecute, so pd is always set when it is dismissed.
 */
package it.elveria.wepee.threading.geocoding;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import it.elveria.wepee.R;
import it.elveria.wepee.utils.Constants;
import it.elveria.wepee.utils.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Task per la codifica di un indirizzo in un punto geografico.
 * Utilizza le classi android Geocoder & Address.
 * Necessita di connessione Internet.
 */
public class AsyncTaskDecodeFromAddress extends AsyncTask<String, Void, List<Address>> {
	
	/**
	 * Interfaccia da implementare per intercettare il
	 * risultato della task.
	 */
	public interface GeoDecodingListener {
		/**
		 * Receives null when the device is offline, the lookup throws IOException, or no place
		 * matches.
		 */
		void addressDecoded(Address decoded);
	}
	
	/** Interfaccia callback */
	private GeoDecodingListener mListener;
	/* * TAG * */
	private static final String TAG = Constants.BASETAG + "-Geodecoding";
	
	private ProgressDialog pd;
	private final Context ctx;
	
	/**
	 * Costruttore 
	 * @param ctx
	 * 	contesto
	 * @param listener
	 * 	interfaccia per ricevere il risultato della task
	 */
	public AsyncTaskDecodeFromAddress(Context ctx, GeoDecodingListener listener) {
		this.ctx = ctx;
		this.mListener = listener;
	}
	
	@Override
	protected List<Address> doInBackground(String... locationName) {
	    Geocoder geocoder = new Geocoder(ctx);
	    List<Address> addresses = null;
	    try {
	    	// When offline, the query is skipped and addresses stays null.
	    	if (Utils.isOnline(ctx))
				addresses = geocoder.getFromLocationName(locationName[0], 1);
		} catch (IOException e) {
			Log.e(TAG, "Error in AsyncTaskDecodeFromAddress >", e);
		}
	    return addresses;
	}
	
	@Override
	protected void onPostExecute(List<Address> result) {
		super.onPostExecute(result);
		pd.dismiss();
		mListener.addressDecoded(result == null || result.isEmpty() ? null : result.get(0));
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	    pd = new ProgressDialog(ctx);
	    pd.setMessage(ctx.getResources().getString(R.string.geocodingInfo));
	    // Not cancelable, so the user cannot dismiss the dialog before the listener is called.
	    pd.setCancelable(false);
	    pd.show();
	}
}
