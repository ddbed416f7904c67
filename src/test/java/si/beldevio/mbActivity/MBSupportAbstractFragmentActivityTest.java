/*
 * Checks, on a launched WePee activity, the two-way map between markers and numeric ids and the
 * intent that openMapActivity starts.
 */
package si.beldevio.mbActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.elveria.wepee.Harness;
import it.elveria.wepee.activities.WePee;
import it.elveria.wepee.activities.WePeeMap;

@RunWith(RobolectricTestRunner.class)
public class MBSupportAbstractFragmentActivityTest {

	@Test
	public void markerIdMapKeepsBothWaysAndIgnoresNoId() {
		WePee activity = Harness.launch();
		Marker a = new Marker(new MarkerOptions()), b = new Marker(new MarkerOptions());
		activity.addMarker(7, a);
		// -1 means no id, so b is not stored: it maps back to -1, as a null marker does, and id -1
		// finds nothing.
		activity.addMarker(-1, b);
		// A null marker is not stored either, so id 8 finds nothing.
		activity.addMarker(8, null);
		assertEquals(7, activity.getIdFromMarker(a));
		assertSame(a, activity.getMarkerFromId(7));
		assertEquals(-1, activity.getIdFromMarker(b));
		assertEquals(-1, activity.getIdFromMarker(null));
		assertNull(activity.getMarkerFromId(-1));
		assertNull(activity.getMarkerFromId(8));
	}

	@Test
	public void openMapActivityStartsTheMapWithThePosition() {
		WePee activity = Harness.launch();
		activity.openMapActivity(WePeeMap.class, new LatLng(45.5, 9.25));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WePeeMap.class.getName(), started.getComponent().getClassName());
		// The position travels as two double extras, latitude and longitude, and delta 0 demands
		// the exact values.
		assertEquals(45.5, started.getDoubleExtra("latitude", 0), 0);
		assertEquals(9.25, started.getDoubleExtra("longitude", 0), 0);
	}
}
