package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the maps library's Projection: screen pixels to points and back, for a view of the
 * given size centred on the camera's target, in the Web Mercator projection (a world 256 pixels
 * wide at zoom 0, twice as wide at each zoom level).
 */
public final class Projection {
	private final double worldSize;
	private final double centreX;
	private final double centreY;
	private final int width;
	private final int height;

	/**
	 * Bearing and tilt are not taken into account; the library's projection follows the camera's
	 * bearing and tilt too.
	 */
	Projection(LatLng target, float zoom, int width, int height) {
		this.worldSize = 256 * Math.pow(2, zoom);
		this.centreX = worldX(target.longitude);
		this.centreY = worldY(target.latitude);
		this.width = width;
		this.height = height;
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(worldX(location.longitude) - centreX + width / 2.0),
				(int) Math.round(worldY(location.latitude) - centreY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = centreX + point.x - width / 2.0;
		double y = centreY + point.y - height / 2.0;
		double longitude = x / worldSize * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
		return new LatLng(latitude, longitude);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}
}
