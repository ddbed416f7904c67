/*
 * fromResource succeeds here at any time, while the library's factory needs maps initialized
 * first.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's BitmapDescriptorFactory.
 */
public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
