package si.beldevio.mbActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

import si.beldevio.mbandroidlibrary.R;
import si.beldevio.utils.Constants;
import si.beldevio.widget.dialog.MbSupportDialogFragment;

/**
 * MBSupportAbstractFragmentActivity fornisce alcune utili funzioni ed alcuni metodi di
 * utilità comune. E' un'altra versione di MBAbstractActivity, ma è basata su
 * FragmentActivity e non su Activity.
 * 
 */
public abstract class MBSupportAbstractFragmentActivity extends
		FragmentActivity implements MbSupportDialogFragment.MbSupportDialogListener {

	/**
	 * This is dismissed in onPause and cleared by either dialog callback.
	 */
	private MbSupportDialogFragment dialogFragment;

	protected ProgressDialog progressDialog;
	protected AlertDialog err_dialog;
	/**
	 * The two maps are kept in step by addMarker. The id -1 means "no id" and is never stored.
	 */
	private HashMap<Integer, Marker> idToMarker;
	private HashMap<Marker, Integer> markerToId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Logging runs before super.onCreate, so getLogTag must work before any subclass state
		// exists.
		logv("On create");
		super.onCreate(savedInstanceState);
		// The maps exist only after onCreate, so the marker helpers must not run earlier.
		idToMarker = new HashMap<>();
		markerToId = new HashMap<>();
	}

	@Override
	public void onPause() {
		// On pause, every tracked dialog is dismissed and its reference cleared, so none remains
		// attached in the background.
		if (err_dialog != null) {
			err_dialog.dismiss();
			err_dialog = null;
		}
		if (dialogFragment != null) {
			dialogFragment.dismiss();
			dialogFragment = null;
		}
		dismissProgressDialog();
		super.onPause();
	}

	/**
	 * Restituisce una stringa di TAG da utilizzare nei logs.
	 * 
	 * @return Stringa di TAG.
	 */
	public abstract String getLogTag();

	/**
	 * {@code Log.v(getLogTag(), log_mex)}.
	 * 
	 * @param log_mex
	 */
	public void logv(String log_mex) {
		Log.v(getLogTag(), log_mex);
	}

	/**
	 * {@code Log.i(getLogTag(), log_mex)}.
	 * 
	 * @param log_mex
	 */
	public void logi(String log_mex) {
		Log.i(getLogTag(), log_mex);
	}

	/**
	 * {@code Log.w(getLogTag(), log_mex)}.
	 * 
	 * @param log_mex
	 */
	public void logw(String log_mex) {
		Log.w(getLogTag(), log_mex);
	}

	/**
	 * {@code Log.e(getLogTag(), log_mex)}.
	 * 
	 * @param log_mex
	 */
	public void loge(String log_mex) {
		Log.e(getLogTag(), log_mex);
	}

	/**
	 * {@code Log.wtf(getLogTag(), log_mex)}.
	 * 
	 * @param log_mex
	 */
	public void wtf(String log_mex) {
		Log.wtf(getLogTag(), log_mex);
	}

	/**
	 * Crea una finestra AlertDialog con titolo e messaggio di errore specificati.
	 * 
	 * @param titleResourceId
	 *            ID della stringa del titolo.
	 * @param titleMessageId
	 *            ID della stringa del messaggio.
	 * @param close_activity
	 *            Se true, cliccando "Ok" verrà chiusa l'Activity, altrimenti avverrà solo
	 *            la chiusura della finestra di dialogo.
	 */
	public void showErrorDialog(int titleResourceId, int titleMessageId,
			boolean close_activity) {
		showErrorDialog(getString(titleResourceId), getString(titleMessageId),
				close_activity);
	}

	/**
	 * Crea una finestra AlertDialog con titolo e messaggio di errore specificati.
	 * 
	 * @param title
	 *            Titolo.
	 * @param message
	 *            Messaggio.
	 * @param close_activity
	 *            Se true, cliccando "Ok" verrà chiusa l'Activity, altrimenti avverrà solo
	 *            la chiusura della finestra di dialogo.
	 */
	public void showErrorDialog(String title, String message,
			boolean close_activity) {

		// The dialog is stored so that onPause and the button listener can dismiss it; one still
		// showing is closed first.
		if (err_dialog != null)
			err_dialog.dismiss();
		err_dialog = new AlertDialog.Builder(this).create();
		err_dialog.setTitle(title);
		err_dialog.setMessage(message);
		err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		if (close_activity) {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							logw("Closing error dialog & activity");
							// onPause may already have cleared the field. finish still runs either
							// way.
							if (err_dialog != null) {
								err_dialog.dismiss();
								err_dialog = null;
							}
							finish();
						}
					});
		} else {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							logw("Closing err dialog");
							if (err_dialog != null) {
								err_dialog.dismiss();
								err_dialog = null;
							}
						}
					});
		}
		err_dialog.show();
	}

	/**
	 * Se è presente una finestra di dialog di caricamento (progress dialog), viene
	 * chiusa.
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Chiude l'eventuale finestra di dialog di caricamento (progress dialog) e ne apre
	 * una nuova.
	 * 
	 * @param title
	 *            Titolo.
	 * @param message
	 *            Messaggio.
	 */
	public void showProgressDialog(String title, String message) {
		// The old dialog is dismissed first, so it is not lost when the field is overwritten.
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(this, title, message);
	}

	/**
	 * Verifica lo stato dei Google Play Services. Se è necessario, apre una finestra di
	 * dialogo con l'opportuna azione da compiere, altrimenti tenta di aprire la mappa di
	 * Google. In caso di fallimenti di tale operazione, presenta una finestra di dialogo
	 * con l'errore.
	 * 
	 * @param classe
	 *            Classe dell'Activity della mappa.
	 */
	public void openMapActivity(Class<?> classe, LatLng position) {
		// Only SUCCESS opens the map. Any other result leads to a dialog.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Google Play services not available
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				loge("Unavailable Google Play Services: " + resultCode);
				// These three recoverable codes get the generic error dialog, not the Play
				// services resolution dialog.
				if (resultCode == ConnectionResult.SERVICE_INVALID
						|| resultCode == ConnectionResult.LICENSE_CHECK_FAILED
						|| resultCode == ConnectionResult.DEVELOPER_ERROR) {
					loge("Error with maps.");
					showErrorDialog(getResources().getString(R.string.ok),
							getResources().getString(R.string.ok), false);
				} else {
					// The resolution dialog's result comes back with this request code.
					GooglePlayServicesUtil.getErrorDialog(resultCode, this,
							Constants.IntentRequestCodes.PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
			} else {
				loge("This device is not supported.");
				showErrorDialog(getResources().getString(R.string.ok),
						getResources().getString(R.string.ok), false);
			}
		} else {
			logv("Opening Maps");
			Intent map_intent = new Intent(this, classe);
			// Coordinates travel as "latitude" and "longitude" double extras. With a null position
			// the intent has no extras, so the map activity must cope when they are absent.
			if (position != null) {
				Bundle extras = new Bundle();
				extras.putDouble("latitude", position.latitude);
				extras.putDouble("longitude", position.longitude);
				map_intent.putExtras(extras);
			}
			startActivity(map_intent);
		}
	}

	/**
	 * Recupera l'ID associato ad un Marker.
	 * 
	 * @param marker
	 *            Marker.
	 * @return Se non trova alcuna ID associata, ritorna -1.
	 */
	protected int getIdFromMarker(Marker marker) {
		// A null marker and an unknown marker both return -1, the same value as the reserved "no
		// id".
		if (marker == null)
			return -1;
		else if (markerToId.containsKey(marker))
			return markerToId.get(marker);
		return -1;
	}

	/**
	 * Recupera il Marker associato ad un ID.
	 * 
	 * @param id
	 *            ID del Marker.
	 * @return Se il Marker non viene trovato, ritorna null.
	 */
	protected Marker getMarkerFromId(int id) {
		// -1 returns null at once, because addMarker never stores it.
		if (id == -1)
			return null;
		else if (idToMarker.containsKey(id))
			return idToMarker.get(id);
		return null;
	}

	/**
	 * Aggiunge un nuovo Marker alla struttura dei Markers, con il relativo ID.
	 * 
	 * @param id
	 *            ID del Marker.
	 * @param marker
	 *            Marker.
	 */
	protected void addMarker(int id, Marker marker) {
		// An id of -1 or a null marker is silently ignored. An id or marker added again drops its
		// earlier pairing from both maps.
		if (id == -1 || marker == null)
			return;
		Marker oldMarker = idToMarker.put(id, marker);
		if (oldMarker != null)
			markerToId.remove(oldMarker);
		Integer oldId = markerToId.put(marker, id);
		if (oldId != null && oldId != id)
			idToMarker.remove(oldId);
	}

	@Override
	public void onDialogPositiveClick(MbSupportDialogFragment dialog) {
		logv("dialog postive");
		// Either button clears the reference, so onPause only dismisses a fragment that is still
		// open.
		dialogFragment = null;
	}

	@Override
	public void onDialogNegativeClick(MbSupportDialogFragment dialog) {
		logv("dialog negative");
		dialogFragment = null;
	}

	/**
	 * Visualizza un messaggio di {@link android.widget.Toast Toast}.
	 * 
	 * @param message
	 *            Messaggio da visualizzare.
	 * @param length
	 *            Durata del {@code Toast}.
	 * 
	 * @see Toast#LENGTH_LONG
	 * @see Toast#LENGTH_SHORT
	 */
	public void showToast(String message, int length) {
		// length is passed to Toast.makeText unchanged. Normally it is LENGTH_SHORT or
		// LENGTH_LONG.
		Toast.makeText(this, message, length).show();
	}

	/**
	 * Visualizza un {@link android.widget.Toast Toast} di tipo
	 * {@link android.widget.Toast#LENGTH_SHORT LENGTH_SHORT}.
	 * 
	 * @param message
	 *            Messaggio da visualizzare.
	 */
	public void shortToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	/**
	 * Visualizza un {@link android.widget.Toast Toast} di tipo
	 * {@link android.widget.Toast#LENGTH_LONG LENGTH_LONG}.
	 * 
	 * @param message
	 *            Messaggio da visualizzare.
	 */
	public void longToast(String message) {
		showToast(message, Toast.LENGTH_LONG);
	}
}
