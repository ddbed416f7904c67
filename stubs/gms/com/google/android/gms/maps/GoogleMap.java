package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Stand-in for the maps library's GoogleMap (a renderer, not rebuilt here). It draws no tiles: its
 * view is a plain coloured area. It keeps the camera and the markers, answers the projection of
 * its view, and turns a tap on its view into what the real map reports: a tap near a marker goes
 * to the marker listener and, unless that consumes it, opens the marker's info window; a tap on
 * an open info window (the box above its marker) goes to the info window listener; any other tap
 * goes to the map click listener with the point under the finger.
 */
public class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/** Half the side of the square around a marker that a tap hits, and the info window's size. */
	private static final int TOUCH = 24, INFO_W = 160, INFO_H = 60;

	private final MapView view;
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private boolean cameraChangePending;
	private Marker infoWindowMarker;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap(Context context) {
		view = new MapView(context);
	}

	View getView() {
		return view;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public float getMaxZoomLevel() {
		// Fixed value; the library's maximum depends on the map type and the place shown.
		return 21f;
	}

	/**
	 * Moves the camera, then tells the camera listener once the view has its size, as the real map
	 * does when the animation ends.
	 */
	public void animateCamera(CameraUpdate update) {
		// The camera jumps at once; the library animates the move, and its camera listener also
		// hears moves made by gestures.
		camera = new CameraPosition(update.target, update.zoom);
		cameraChangePending = true;
		if (view.getWidth() > 0)
			view.post(new Runnable() {
				public void run() {
					cameraChanged();
				}
			});
	}

	private void cameraChanged() {
		if (cameraChangePending && cameraChangeListener != null) {
			cameraChangePending = false;
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Projection getProjection() {
		return new Projection(camera.target, camera.zoom, view.getWidth(), view.getHeight());
	}

	private void tap(int x, int y) {
		Projection projection = getProjection();
		// No info window is ever drawn, only its box is tested for taps; the library draws the
		// marker's title and snippet there.
		if (infoWindowMarker != null) {
			Point p = projection.toScreenLocation(infoWindowMarker.getPosition());
			if (Math.abs(x - p.x) <= INFO_W / 2 && y < p.y - TOUCH && y >= p.y - TOUCH - INFO_H) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
				return;
			}
		}
		infoWindowMarker = null;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			if (Math.abs(x - p.x) <= TOUCH && Math.abs(y - p.y) <= TOUCH) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
					infoWindowMarker = marker;
				return;
			}
		}
		if (mapClickListener != null)
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
	}

	private class MapView extends View {
		MapView(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(170, 210, 160));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (cameraChangePending)
				post(new Runnable() {
					public void run() {
						cameraChanged();
					}
				});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only ACTION_UP counts, so drags and pinches neither pan nor zoom, unlike on the
			// library's map.
			if (event.getAction() == MotionEvent.ACTION_UP)
				tap((int) event.getX(), (int) event.getY());
			return true;
		}
	}
}
