/*
 * Drives the map screens. The home WePee starts WePeeMap through an intent, and the test builds
 * that activity with Robolectric from the same intent, then reads markers through a reflective
 * call to getMarkerFromId. Taps are sent as raw touch events at points that the map's projection
 * gives, so marker and info window hits depend on that projection. Location fixes are fed through
 * ShadowLocationManager, and the saved review is checked with plain HTTP GETs to the backend.
 */
package it.elveria.wepee.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import it.elveria.wepee.Harness;
import it.elveria.wepee.R;
import it.elveria.wepee.data.Toilet;
import it.elveria.wepee.utils.Constants;
import si.beldevio.mbActivity.MBSupportAbstractFragmentActivity;

/** Jobs 13 (the map) and 20 (location), through the launcher activity and the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/** The seed's toilets around the default position (Pizzeria da Gino is 104); 106 is in Rome. */
	private static final int[] AROUND = { 101, 102, 103, 104, 105, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
			121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132 };

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Harness.idle();
	}

	private static ShadowLocationManager locations(Activity a) {
		// The shadow of the activity's location manager, used to feed fixes and look at the
		// registered listeners.
		return shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
	}

	private static void fix(ShadowLocationManager lm, String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The fix reaches the listeners registered at this moment; the idle lets their callbacks
		// run.
		lm.simulateLocation(l);
		Harness.idle();
	}

	private static void logIn(WePee a) {
		click(a, R.id.btn_login);
		((TextView) a.findViewById(R.id.etLogin_username)).setText("mario");
		((TextView) a.findViewById(R.id.etLogin_password)).setText("pee123");
		click(a, R.id.btn_loginOk);
		// The home page with the review button comes only after the login reply, so both
		// conditions are awaited.
		Harness.waitFor(() -> a.isLogged() && a.findViewById(R.id.btn_review) != null);
	}

	/** The map activity that WePee started, brought up as Android would. */
	private static WePeeMap map(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// The started intent must name WePeeMap; setup then takes the new activity through create,
		// start and resume.
		assertEquals(WePeeMap.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(WePeeMap.class, i).setup().get();
	}

	private static SupportMapFragment fragment(WePeeMap map) {
		return (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fragment_map);
	}

	private static Marker marker(WePeeMap map, int nid) {
		try {
			// The lookup is on the superclass that declares the method, made accessible before the
			// call; it returns null while a toilet has no marker, and reflection failures fail the
			// test.
			Method m = MBSupportAbstractFragmentActivity.class.getDeclaredMethod("getMarkerFromId", int.class);
			m.setAccessible(true);
			return (Marker) m.invoke(map, nid);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the markers of every toilet around, and checks the map's centre and Rome's absence. */
	private static void toiletsAround(WePeeMap map, double lat, double lon) {
		// Polls until every toilet in AROUND has a marker; 106 must still have none.
		Harness.waitFor(() -> {
			for (int nid : AROUND)
				if (marker(map, nid) == null)
					return false;
			return true;
		});
		assertNull(marker(map, 106));
		View v = fragment(map).getView();
		// The map point under the view's centre pixel must match the expected position within 1e-3
		// degrees.
		LatLng centre = fragment(map).getMap().getProjection().fromScreenLocation(new Point(v.getWidth() / 2, v.getHeight() / 2));
		assertEquals(lat, centre.latitude, 1e-3);
		assertEquals(lon, centre.longitude, 1e-3);
	}

	private static void tap(View v, int x, int y) {
		// DOWN then UP at the same pixel forms one tap; the idle runs what the tap triggers.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Harness.idle();
	}

	/** Where a marker sits on the map's view. */
	private static Point at(WePeeMap map, int nid) {
		// Converts the marker's position to a pixel on the map view.
		return fragment(map).getMap().getProjection().toScreenLocation(marker(map, nid).getPosition());
	}

	/** The info window of a marker: the box just above it. */
	private static void tapInfoWindow(WePeeMap map, Point p) {
		// A tap 50 pixels above the marker is taken to land on its info window.
		tap(fragment(map).getView(), p.x, p.y - 50);
	}

	@Test
	public void findMapShowsToiletsAroundTheLastFixAndOpensTheirDetail() {
		WePee home = Harness.launch();
		// The GPS fix comes before the map opens, so the map is centred on it.
		fix(locations(home), LocationManager.GPS_PROVIDER, 42.7685, 11.1178);
		click(home, R.id.btn_find);
		click(home, R.id.search_map);
		WePeeMap map = map(home);
		toiletsAround(map, 42.7685, 11.1178);

		Point p = at(map, 104);
		tap(fragment(map).getView(), p.x, p.y);
		// In find mode a marker tap starts a WePee detail screen, built here from the intent the
		// map started.
		WePee detail = Robolectric.buildActivity(WePee.class, shadowOf(map).getNextStartedActivity()).setup().get();
		Harness.waitFor(() -> "Pizzeria da Gino".equals(((TextView) detail.findViewById(R.id.detail_toiletName)).getText().toString()));

		// Tapping the info window starts an intent that carries "open_toilet_detail" and the
		// tapped toilet as a parcelable.
		tapInfoWindow(map, p);
		Intent i = shadowOf(map).getNextStartedActivity();
		assertTrue(i.hasExtra("open_toilet_detail"));
		assertEquals(104, ((Toilet) i.getParcelableExtra("toilet")).getId());
	}

	@Test
	public void reviewMapInfoWindowOpensTheReviewFormThatSavesAndCloses() throws Exception {
		WePee home = Harness.launch();
		logIn(home);
		click(home, R.id.btn_review);
		click(home, R.id.search_map);
		WePeeMap map = map(home);
		// no fix yet: the default position
		toiletsAround(map, 42.77, 11.11);

		// In review mode a marker tap starts nothing; only the info window opens the review form.
		Point p = at(map, 104);
		tap(fragment(map).getView(), p.x, p.y);
		assertNull(shadowOf(map).getNextStartedActivity());
		tapInfoWindow(map, p);
		WePee review = Robolectric.buildActivity(WePee.class, shadowOf(map).getNextStartedActivity()).setup().get();
		Harness.idle();
		Fragment form = review.getSupportFragmentManager().findFragmentByTag("review_page");
		// The form receives the toilet id and review mode through its arguments.
		assertEquals(104, form.getArguments().getInt("review_toilet_id"));
		assertTrue(form.getArguments().getBoolean("review_mode"));
		assertNotNull(review.findViewById(R.id.review_spinner_accessibility));

		// Save stores the review and closes this screen, with no empty container left
		String said = "From the map " + System.nanoTime();
		((TextView) review.findViewById(R.id.review_tv_description)).setText(said);
		click(review, R.id.review_save);
		// Saving finishes the review screen.
		Harness.waitFor(review::isFinishing);
		// The first comment listed for toilet 104 is taken as the newest; fetching it by cid must
		// show the unique text just saved.
		String newest = new JSONArray(get("api/comment?parameters[nid]=104")).getJSONObject(0).getString("cid");
		assertTrue(get("api/comment/" + newest).contains(said));
	}

	/** What the backend answers to a GET of this path. */
	private static String get(String path) throws IOException {
		// A plain GET on BASE_URL plus the path, read whole as UTF-8; the stream is closed by
		// try-with-resources.
		try (InputStream in = new URL(Constants.BASE_URL + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void addToiletGetsThePointTappedOnTheMap() {
		WePee home = Harness.launch();
		logIn(home);
		click(home, R.id.btn_addToilet);
		click(home, R.id.addToilet_position);
		// "pick on the map"
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Harness.idle();
		// "Pick on the map" starts the map for a result.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		ActivityController<WePeeMap> controller = Robolectric.buildActivity(WePeeMap.class, started.intent);
		// The calling activity is set on the shadow before setup, so the map has a caller to
		// return its result to.
		shadowOf(controller.get()).setCallingActivity(home.getComponentName());
		WePeeMap map = controller.setup().get();
		View v = fragment(map).getView();
		// Waits for layout, as taps and projection need the view's real size.
		Harness.waitFor(() -> v.getWidth() > 0);

		// Taps at a quarter of the width and a third of the height, then reads the same pixel back
		// through the projection as the expected point.
		tap(v, v.getWidth() / 4, v.getHeight() / 3);
		LatLng point = fragment(map).getMap().getProjection().fromScreenLocation(new Point(v.getWidth() / 4, v.getHeight() / 3));
		assertTrue(map.isFinishing());
		// The map's result code and intent are handed back to home as Android would do.
		shadowOf(home).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		Harness.idle();
		// The position field shows "latitude;longitude", split on the semicolon and compared
		// within 1e-5.
		String[] shown = ((TextView) home.findViewById(R.id.addToilet_position)).getText().toString().split(";");
		assertEquals(point.latitude, Double.parseDouble(shown[0]), 1e-5);
		assertEquals(point.longitude, Double.parseDouble(shown[1]), 1e-5);
	}

	@Test
	public void tracksGpsAndNetworkOnlyInFront() {
		// Starts the backend only and builds the activity from the package's launch intent instead
		// of Harness.launch.
		Harness.backend();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<WePee> controller = Robolectric.buildActivity(WePee.class, launch).setup();
		WePee activity = controller.get();
		ShadowLocationManager lm = locations(activity);
		fix(lm, LocationManager.GPS_PROVIDER, 42.7685, 11.1178);
		// A GPS fix and then a network fix each become the last location, so the newest fix wins
		// whatever its provider.
		assertEquals(42.7685, activity.getLastLocation().getLatitude(), 1e-9);
		fix(lm, LocationManager.NETWORK_PROVIDER, 42.7702, 11.1095);
		assertEquals(42.7702, activity.getLastLocation().getLatitude(), 1e-9);
		// in the background no provider reaches it
		controller.pause();
		// Pausing unregisters every location listener.
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		fix(lm, LocationManager.GPS_PROVIDER, 41.89, 12.49);
		// A fix sent while paused is not taken, so the network fix is still the last.
		assertEquals(42.7702, activity.getLastLocation().getLatitude(), 1e-9);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers disabled the last location becomes null.
		assertNull(activity.getLastLocation());
	}
}
