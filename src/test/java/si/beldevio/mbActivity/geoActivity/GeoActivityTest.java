/*
 * Drives a minimal MBAbstractGeoActivity with simulated fixes from Robolectric's
 * ShadowLocationManager, then reads the activity's location field to see which fix it kept.
 */
package si.beldevio.mbActivity.geoActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The library's geo activity, as its callers use it: a GPS fix wins over a network fix for 1.2 s. */
@RunWith(RobolectricTestRunner.class)
public class GeoActivityTest {

	/** The least a caller writes: the library's class is abstract only in its log tag. */
	public static class Geo extends MBAbstractGeoActivity {
		@Override
		public String getLogTag() {
			return "Geo";
		}
	}

	private static void fix(ShadowLocationManager lm, String provider, double lat) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(11.11);
		lm.simulateLocation(l);
		// Runs the main looper's pending work, so the fix has reached the activity before the test
		// reads geo.location.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gpsFixWinsOverANetworkFixFor1200ms() throws InterruptedException {
		Geo geo = Robolectric.buildActivity(Geo.class).setup().get();
		geo.startTrackLocation();
		ShadowLocationManager lm = shadowOf((LocationManager) geo.getSystemService(Context.LOCATION_SERVICE));
		fix(lm, LocationManager.GPS_PROVIDER, 42.77);
		// Comes within 1.2 s of the GPS fix, so it must be ignored and 42.77 kept.
		fix(lm, LocationManager.NETWORK_PROVIDER, 42.5);
		assertEquals(42.77, geo.location.getLatitude(), 1e-9);
		// the library reads the wall clock
		Thread.sleep(1300);
		fix(lm, LocationManager.NETWORK_PROVIDER, 42.6);
		assertEquals(42.6, geo.location.getLatitude(), 1e-9);
	}
}
