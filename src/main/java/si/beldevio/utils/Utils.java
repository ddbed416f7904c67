/*
 * Static helpers: a check for a connected active network, and a reader that drains an input stream
 * into a UTF-8 string.
 */
package si.beldevio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Network and stream helpers shared by the library and the apps built on it.
 */
public class Utils {

	/**
	 * True while the active network is connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, which counts as
		// offline.
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Reads the whole stream as UTF-8 text. A null stream (a connection that sent no body) gives
	 * an empty string.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (is != null) {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1)
				out.write(buffer, 0, len);
		}
		// Bytes are collected first and decoded once, so a multi-byte character split across two
		// 1024-byte reads still decodes whole.
		return out.toString("UTF-8");
	}
}
