/*
 * Application subclass that holds only a static log tag.
 */
package it.elveria.wepee;

import android.app.Application;

public class WePeeApp extends Application {
	protected static String TAG = "WePee-App";

}
