package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (a device service, not rebuilt here).
 * The stand-in map in stubs/ is always there, so the services answer SUCCESS.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Fixed answer; the library queries the device.
		return ConnectionResult.SUCCESS;
	}

	/** Every code but SUCCESS can be resolved by the user, as on a device with the services. */
	public static boolean isUserRecoverableError(int errorCode) {
		// The library returns false for DEVELOPER_ERROR, among others.
		return errorCode != ConnectionResult.SUCCESS;
	}

	/** A plain dialog that names the code; the request code is not used by the stand-in. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
