package it.elveria.wepee.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import it.elveria.wepee.Harness;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private static void fix(ShadowLocationManager lm, String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		lm.simulateLocation(l);
		Harness.idle();
	}

	@Test
	public void tracksGpsAndNetworkOnlyInFront() {
		Harness.backend();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<WePee> controller = Robolectric.buildActivity(WePee.class, launch).setup();
		WePee activity = controller.get();
		ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		fix(lm, LocationManager.GPS_PROVIDER, 42.7685, 11.1178);
		assertEquals(42.7685, activity.getLastLocation().getLatitude(), 1e-9);
		fix(lm, LocationManager.NETWORK_PROVIDER, 42.7702, 11.1095);
		assertEquals(42.7702, activity.getLastLocation().getLatitude(), 1e-9);
		// in the background no provider reaches it
		controller.pause();
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		fix(lm, LocationManager.GPS_PROVIDER, 41.89, 12.49);
		assertEquals(42.7702, activity.getLastLocation().getLatitude(), 1e-9);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertNull(activity.getLastLocation());
	}
}
