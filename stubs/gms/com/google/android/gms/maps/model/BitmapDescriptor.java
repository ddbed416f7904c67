package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's BitmapDescriptor: names the drawable a marker shows.
 */
public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
