package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (a device service, not rebuilt here):
 * only the result codes that the app compares with.
 */
public class ConnectionResult {
	/**
	 * The library defines more codes, such as SERVICE_MISSING; these four match its values.
	 */
	public static final int SUCCESS = 0;
	public static final int SERVICE_INVALID = 9;
	public static final int DEVELOPER_ERROR = 10;
	public static final int LICENSE_CHECK_FAILED = 11;
}
