package si.beldevio.mbActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import si.beldevio.mbandroidlibrary.R;
import si.beldevio.utils.Constants;

/**
 * MBAbstractActivity fornisce alcune utili funzioni ed alcuni metodi di utilità comune.
 * 
 */
public abstract class MBAbstractActivity extends Activity {

	/**
	 * Each field holds the dialog currently shown, or null. onPause dismisses and clears both.
	 */
	protected ProgressDialog progressDialog;
	protected AlertDialog err_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Logging runs before super.onCreate, so a subclass's getLogTag must not depend on state
		// set up in its onCreate.
		logv("On create");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		// No tracked dialog stays attached once the activity leaves the foreground.
		if (err_dialog != null) {
			err_dialog.dismiss();
			err_dialog = null;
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
	 * {@code Log.v(String TAG, String log_mex)}, ma utilizza già la stringa specificata
	 * come TAG di default.
	 * 
	 * @param log_mex
	 *            Messaggio da stampare.
	 */
	public void logv(String log_mex) {
		Log.v(getLogTag(), log_mex);
	}

	/**
	 * {@code Log.i(String TAG, String log_mex)}, ma utilizza già la stringa specificata
	 * come TAG di default.
	 * 
	 * @param log_mex
	 *            Messaggio da stampare.
	 */
	public void logi(String log_mex) {
		Log.i(getLogTag(), log_mex);
	}

	/**
	 * {@code Log.w(String TAG, String log_mex)}, ma utilizza già la stringa specificata
	 * come TAG di default.
	 * 
	 * @param log_mex
	 *            Messaggio da stampare.
	 */
	public void logw(String log_mex) {
		Log.w(getLogTag(), log_mex);
	}

	/**
	 * {@code Log.e(String TAG, String log_mex)}, ma utilizza già la stringa specificata
	 * come TAG di default.
	 * 
	 * @param log_mex
	 *            Messaggio da stampare.
	 */
	public void loge(String log_mex) {
		Log.e(getLogTag(), log_mex);
	}

	/**
	 * {@code Log.wtf(String TAG, String log_mex)}, ma utilizza già la stringa specificata
	 * come TAG di default.
	 * 
	 * @param log_mex
	 *            Messaggio da stampare.
	 */
	public void wtf(String log_mex) {
		Log.wtf(getLogTag(), log_mex);
	}

	public void showErrorDialog(int titleResourceId, int titleMessageId,
			boolean close_activity) {
		showErrorDialog(getString(titleResourceId), getString(titleMessageId),
				close_activity);
	}

	public void showErrorDialog(String title, String message,
			boolean close_activity) {

		// The dialog is kept in a field so that onPause and the button listener can dismiss it;
		// one still showing is closed first.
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
							// The field may already be null if onPause cleared it. finish still
							// runs either way.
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

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void showProgressDialog(String title, String message) {
		// The old dialog is dismissed first, so it is not lost when the field is overwritten.
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(this, title, message);
	}

	public void openMapActivity(Class<?> classe) {
		// Only SUCCESS starts the map activity. Every other result shows a dialog instead.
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
					// The resolution dialog's result is delivered with this request code.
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
			Intent map_intent = new Intent(MBAbstractActivity.this, classe);
			startActivity(map_intent);
		}
	}
}
