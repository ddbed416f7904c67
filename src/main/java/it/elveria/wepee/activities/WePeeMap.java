/*
 * Full-screen map activity whose behaviour is fixed once in onCreate, based on how it was
 * launched. When started for a result it returns the first tapped position; otherwise it searches
 * for toilets whenever the camera moves. Each camera change stops the previous MapToiletLoader and
 * starts a new one, centred on the camera target, with a radius of half the visible diagonal.
 * Results arrive in callbackCall, which records each new toilet in toiletMap and adds one marker
 * per id. Marker and info window clicks look the toilet up by marker id and open the WePee
 * activity with the toilet and the received session extras.
 */
package it.elveria.wepee.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import it.elveria.wepee.R;
import it.elveria.wepee.data.Toilet;
import it.elveria.wepee.data.WePeeUser;
import it.elveria.wepee.threading.MapToiletLoader;
import it.elveria.wepee.utils.Constants;
import it.elveria.wepee.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import si.beldevio.mbActivity.MBSupportAbstractFragmentActivity;

/**
 * This activity shows a map with the toilets around the current map position.<br>
 * <br>
 * This activity can work in different modes:<br>
 * 		<ul>
 * 		<li>search mode;</li>
 * 		<li>position selection mode;</li>
 * 		<li>review mode.</li>
 * 		</ul>
 * <br>
 * In <b>search mode</b>, this activity shows all toilets in an area around the current
 * map location. Each toilet corresponds to a marker on the map, which can be clicked in order
 * to open the toilet detail. The map can be moved by the user (panned) and the search
 * updated accordingly.<br>
 * In this mode the map listens to map camera movements and searches the toilets in the
 * visible map area; searching is delegated to the {@link MapToiletLoader} class.
 * <br>
 * In <b>position selection mode</b>, this activity shows a map and the user
 * can select a position on that.
 * In this mode the map listens to the click of the map to extract the coordinates.
 * Once a position has been selected, the activity <code>finishes</code>, with the
 * selected position passed as a result, via an <code>Intent</code> {@link Bundle}.<br>
 * <br>
 * In <b>review mode</b> this activity is conceptually similar to search mode, but
 * opens the review detail when the marker info window is clicked.<br>
 * <br>
 *
 * @see it.elveria.wepee.activities.WePee
 * @see it.elveria.wepee.threading.MapToiletLoader
 */
public class WePeeMap extends MBSupportAbstractFragmentActivity 
	implements GoogleMap.OnMarkerClickListener, 
	GoogleMap.OnMapClickListener, 
	GoogleMap.OnCameraChangeListener, 
	MapToiletLoader.Callback,
	GoogleMap.OnInfoWindowClickListener {
	
	protected final static String TAG = "WePee-Mappa";

	// ======================================
	//  ATTRIBUTES
	// ======================================
	
	/**
	 * Map position mode
	 */
	protected int mapMode;

	/**
	 * This class holds different singles modes for the map activity.
	 */
	protected class MapMode {
		/**
		 * Searching mode
		 */
		public static final int SEARCH = 1;
		/**
		 * Position selection mode
		 */
		public static final int POSITION_SELECTION = 2;
		/**
		 * Review mode
		 */
		public static final int REVIEW_SEARCH = 3;
	}
	
	/**
	 * This class defines extras under which to store search mode.
	 */
	public class MapModeExtras {
		/**
		 * Toilet search mode
		 */
		public static final String MAP_SEARCH_TOILET = "toilet_search";
		/**
		 * Review search mode
		 */
		public static final String MAP_SEARCH_REVIEW = "review_search";
	}
	
	/**
	 * Map object used by this activity.
	 */
	private GoogleMap map;
	/**
	 * Toilet loader object to perform background
	 * search of all toilets around the current
	 * map position.
	 */
	protected MapToiletLoader mtl;
	/**
	 * Currently centered position of the map.
	 */
	protected LatLng position;

	/**
	 * Logged user object
	 */
	private WePeeUser loggedUser;
	/**
	 * Current login token, passed from the caller.
	 */
	protected String token;
	/**
	 * Current session name string, passed from the caller.
	 */
	protected String sessionName;
	/**
	 * Current session ID string, passed from the caller.
	 */
	protected String sessionId;
	/**
	 * Manager for fragments in this activity
	 */
	private FragmentManager fragmentManager;
	
	/**
	 * Reset to 0 before each new search.
	 */
	protected int page = 0;
	/**
	 * Holds the toilets found so far, keyed by toilet id. The map only grows, so toilets from
	 * earlier camera positions keep their markers and stay clickable, and the key check in
	 * callbackCall prevents a second marker for the same id.
	 */
	private HashMap<Integer, Toilet> toiletMap;

	
	@Override
	public String getLogTag() {
		return TAG;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "on create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		fragmentManager = getSupportFragmentManager();

		// getMap is the older synchronous accessor, hence the deprecation suppression, and it can
		// return null when the map is not available. That case is handled below by showing an
		// error dialog instead of registering listeners.
		SupportMapFragment mapFragment =  (SupportMapFragment) fragmentManager.findFragmentById(R.id.fragment_map);
		map = mapFragment.getMap();

		// Default map position
		position = new LatLng(Constants.Geo.DEFAULT_LATITUDE,Constants.Geo.DEFAULT_LONGITUDE);
		
		/*
		 * Read the initial position and the login data
		 * passed by the caller, if any.
		 */
		Bundle extras = null;
		// Any exception while reading extras is logged and extras is cleared. The mode choice
		// below then falls to SEARCH unless the activity was started for a result.
		try {
			extras = getIntent().getExtras();
			if(extras != null) {
				// Both coordinates must be present to replace the default position; a single one
				// is ignored.
				if(extras.containsKey("latitude") && extras.containsKey("longitude")) {
					position = new LatLng(extras.getDouble("latitude"), extras.getDouble("longitude"));
				}
				
				if(extras.containsKey("user")) {
					loggedUser = extras.getParcelable("user");
				}
				if(extras.containsKey("token")) {
					token = extras.getString("token");
				}
				if(extras.containsKey("sess_id")) {
					sessionId = extras.getString("sess_id");
				}
				if(extras.containsKey("sess_name")) {
					sessionName = extras.getString("sess_name");
				}
			}
		} catch(Exception e) {
			loge(e.toString());
			extras = null;
		}
		
		// check that the map is available
		if (map==null)
		{
			// When the map is missing no listener is registered, so none of the map callbacks in
			// this class can run.
			showErrorDialog(R.string.map_error_title, R.string.map_error_message, true);
		}
		else
		{

			// All listeners are registered before the camera is animated to the start position.
			// The camera change caused by that animation is what triggers the first toilet search,
			// since onCreate starts no search itself.
			Log.v(TAG, "max zoom level: "+map.getMaxZoomLevel());

			// This listener manages the click on a toilet marker
			map.setOnMarkerClickListener(this);

			// This listener manages the click on the toilet info balloon
			map.setOnInfoWindowClickListener(this);

			/* Map click listener is required by position selection mode. In
			 * this way, when user taps the map, the position is saved and 
			 * returned to the calling element in the Intent extras
			 */
			map.setOnMapClickListener(this);

			/* listen for camera movements so to perform toilet searches while
			 * user navigates the map.
			 */
			map.setOnCameraChangeListener(this);

			/*
			 * center map on first position and zoom
			 */
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, Constants.Geo.MAP_DEFAULT_ZOOM));
		}
		// toiletMap is only read or filled from map callbacks, so creating it here after the
		// listener setup still happens before any search result can arrive.
		toiletMap = new HashMap<Integer, Toilet>();

		/*
		 * Get activity intent extras: check if
		 * we should execute a normal search, a review search, or if we should
		 * reply to the caller with a position selection.
		 *
		 */
		ComponentName caller = getCallingActivity();
		// Being started for a result takes priority over any extra. Otherwise, a MAP_MODE_EXTRA
		// whose value is anything other than MAP_SEARCH_TOILET, for example MAP_SEARCH_REVIEW,
		// selects REVIEW_SEARCH, and a missing extra or the toilet value gives SEARCH. mapMode is
		// assigned after the listeners are registered, and the camera callbacks they trigger are
		// delivered after onCreate returns.
		if(caller != null) {
			logv("Started for result. Called from "+caller.toString());
			mapMode = MapMode.POSITION_SELECTION;
		} else if(extras != null && extras.containsKey(Constants.MAP_MODE_EXTRA) && 
				!extras.getString(Constants.MAP_MODE_EXTRA).equals(MapModeExtras.MAP_SEARCH_TOILET)) {
			mapMode = MapMode.REVIEW_SEARCH;
		} else {
			mapMode = MapMode.SEARCH;
		}
	}
	
	/**
	 * Resolves both string resource ids and passes the resulting strings to the inherited String
	 * overload.
	 */
	public void showProgressDialog(int loadingTitleId, int loadingMessageId) {
		showProgressDialog(getString(loadingTitleId),getString(loadingMessageId));
	}
	

	@Override
	public void onStart() {
		Log.v(TAG, "On start");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.v(TAG, "On resume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.v(TAG, "On pause");

		/*
		 * The MapToiletLoader (mtl) object should be stopped so not to use up resources and network.
		 */
		if(mtl != null) {
			// A new loader is only created in onCameraChange, so after the activity resumes no
			// search runs until the camera moves again.
			mtl.stop();
		}

		super.onPause();
	}

	@Override
	public void onStop() {
		Log.v(TAG, "On stop");
		super.onStop();
	}

	public void onDestroy() {
		Log.v(TAG, "On destroy");
		super.onDestroy();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Only in search mode a marker click opens the toilet detail
		if(mapMode == MapMode.SEARCH) {
			// switch to WePee activity and open specified Toilet Fragment
			Intent i = new Intent(this, WePee.class);
		
			// retrieve clicked marker's id
			int id = getIdFromMarker(marker);
			// An id of -1 is treated as an unknown marker. Any other id is looked up in toiletMap
			// to get the full Toilet object.
			if(id == -1) {
				loge("Unknown marker clicked");
			} else {
				Toilet toilet = toiletMap.get(id);
				if(toilet == null) {
					loge("Marker is not associated with a known toilet!");
				} else {
					// Passes the toilet along with the user, token and session strings this
					// activity received, unchanged. Any that were missing from the launching
					// intent are passed as null.
					Bundle extras = new Bundle();
					extras.putString(Constants.OPNEN_DETAIL_EXTRA, "yes");
					extras.putParcelable(Constants.TOILET_EXTRA, toilet);
					extras.putParcelable("user", loggedUser);
					extras.putString("token", token);
					extras.putString("sess_name", sessionName);
					extras.putString("sess_id", sessionId);
					i.putExtras(extras);
					startActivity(i);
				}
			}
		}

		// Returning false lets the map also run its default marker behaviour, which shows the info
		// window and moves the camera. That camera move in turn starts a new search through
		// onCameraChange.
		return false;
	}

	@Override
	public void onMapClick(LatLng position) {
		// Only in POSITION_SELECTION mode, the tapped coordinates are returned as doubles under
		// the MapResult keys and the activity finishes, so a single tap ends the selection.
		if(mapMode == MapMode.POSITION_SELECTION) {
			logv("Lat: "+position.latitude+", Long: "+position.longitude);
			Intent resultIntent = new Intent();
			resultIntent.putExtra(Constants.InternalIntents.MapResult.RESULT_LATITUDE, position.latitude);
			resultIntent.putExtra(Constants.InternalIntents.MapResult.RESULT_LONGITUDE, position.longitude);
			setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			// map is in search mode. Don't do anything!
			loge("!!!!");
		}

	}

	@Override
	public void callbackCall(ArrayList<Toilet> result) {
		// A null result is ignored. Ids already in toiletMap are skipped with a warning, so
		// searches from nearby camera positions that overlap never stack two markers for the same
		// toilet.
		if(result!=null) {
			for(int i = 0; i < result.size(); i ++)
			{
				// se non c'è già la toilet
				if(!toiletMap.containsKey(result.get(i).getId())) {
					toiletMap.put(result.get(i).getId(), result.get(i));

					LatLng coordinate = result.get(i).getPosition();
					// The anchor puts the icon's horizontal centre, at a point 70% of the way down
					// its height, on the toilet's coordinate.
					Marker marker = map.addMarker(new MarkerOptions()
					.position(coordinate)
					.icon(Utils.getMapIcon(result.get(i).getCategory(), this))
					.anchor(0.5f, 0.7f)
					.title(result.get(i).getName()));
					// Pairs the toilet id with its marker; getIdFromMarker reads this pairing back
					// when the marker or its info window is clicked.
					addMarker(result.get(i).getId(), marker);
				} else {
					Log.w(TAG, "duplicate map toilet id: "+result.get(i).getId());
				}

			}
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		/* Searches are only performed in SEARCH and REVIEW_SEARCH modes,
		 * where the map is centered in search of toilets.
		 */
		if(mapMode == MapMode.SEARCH || mapMode == MapMode.REVIEW_SEARCH) {
			Log.v(TAG,"mOVED_ "+cameraPosition.target.latitude+","+cameraPosition.target.longitude);
			
			position = cameraPosition.target;
			
			// Only one loader is kept at a time: the previous one is stopped before the new search
			// starts, and page starts again from 0.
			if(mtl != null) {
				mtl.stop();
			}
			page = 0;
			/* Map Toilet Loader to perform Toilet search in the
			 * current map area, starting from first page.
			 */
			mtl = new MapToiletLoader(this, "", "", position);
			
			// The visible region is read after the camera has changed, so it matches the new
			// target. Utils.latLngToDistance measures from the northeast corner to the southwest
			// corner, which is the diagonal. Halving it gives the distance from the centre to a
			// corner, so a diagonal of 4000 gives a search radius of 2000 in the same unit, which
			// reaches every visible corner.
			VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
			
			double distance = Utils.latLngToDistance(
					visibleRegion.latLngBounds.northeast.latitude, 
					visibleRegion.latLngBounds.northeast.longitude, 
					visibleRegion.latLngBounds.southwest.latitude, 
					visibleRegion.latLngBounds.southwest.longitude);
			
			distance = distance/2;
			mtl.setDistance(distance);
			mtl.execute();
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// In SEARCH mode this repeats the onMarkerClick lookup, so tapping a toilet's balloon
		// opens its detail in the same way.
		if(mapMode == MapMode.SEARCH) {
			// switch to WePee activity and open specified Toilet Fragment
			Intent i = new Intent(this, WePee.class);
			// retrieve clicked marker's id
			int id = getIdFromMarker(marker);
			if(id == -1) {
				loge("Unknown marker info clicked");
			} else {
				Toilet toilet = toiletMap.get(id);
				if(toilet == null) {
					loge("Marker info is not associated with a known toilet!");
				} else {
					Bundle extras = new Bundle();
					extras.putString(Constants.OPNEN_DETAIL_EXTRA, "yes");
					extras.putParcelable(Constants.TOILET_EXTRA, toilet);
					extras.putParcelable("user", loggedUser);
					extras.putString("token", token);
					extras.putString("sess_name", sessionName);
					extras.putString("sess_id", sessionId);
					i.putExtras(extras);
					startActivity(i);
				}
			}
		} else {
			// Every mode except SEARCH lands here and opens WePee with OPNEN_REVIEW_EXTRA instead
			// of the detail flag. In POSITION_SELECTION no search runs, so no markers exist and in
			// practice this branch serves REVIEW_SEARCH.
			Intent i = new Intent(this, WePee.class);
			int id = getIdFromMarker(marker);
			if(id == -1) {
				loge("Unknown marker info clicked");
			} else {
				Toilet toilet = toiletMap.get(id);
				if(toilet == null) {
					loge("Marker info is not associated with a known toilet!");
				} else {
					logv("Clicked on toilet "+toilet.getId()+" - \""+toilet.getName()+"\" for review");
					Bundle extras = new Bundle();
					extras.putString(Constants.OPNEN_REVIEW_EXTRA, "yes");
					extras.putParcelable(Constants.TOILET_EXTRA, toilet);
					extras.putParcelable("user", loggedUser);
					extras.putString("token", token);
					extras.putString("sess_name", sessionName);
					extras.putString("sess_id", sessionId);
					i.putExtras(extras);
					startActivity(i);
				}
			}
		}
	}
}
