/*
 * Shared test plumbing. backend starts the DrupalServer once and publishes its URL in a system
 * property, and launch then builds the launcher activity. idle and waitFor let work posted from
 * background threads reach the main thread before assertions run. The other helpers answer a
 * camera request, read a view's text and tap list rows.
 */
package it.elveria.wepee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import drupal.DrupalServer;

/**
 * Test helpers: starts the backend replacement, starts the app the way Android does, through the
 * launcher activity that the manifest names, and waits for background work to show on the main
 * thread.
 */
public class Harness {

	/**
	 * Starts the backend replacement once per JVM (test classes may run in several Robolectric
	 * sandboxes) and points the app at it, before the app reads Constants.
	 */
	public static void backend() {
		// System is loaded once for the whole JVM and shared by every sandbox's class loader, so
		// this lock and the property are shared too, and only the first caller starts a server.
		synchronized (System.class) {
			if (System.getProperty("wepee.base_url") == null) {
				try {
					System.setProperty("wepee.base_url", DrupalServer.start().baseUrl());
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Starts the manifest's launcher activity against the backend and brings it to the front. */
	public static <T extends Activity> T launch() {
		backend();
		// The launch intent comes from the manifest, so the test runs whatever activity the app
		// declares as its launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		try {
			@SuppressWarnings("unchecked")
			Class<T> launcher = (Class<T>) Class.forName(launch.getComponent().getClassName());
			// setup takes the activity through create, start, resume and visible, with the launch
			// intent as its own.
			T activity = Robolectric.buildActivity(launcher, launch).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// Runs once before the first check, so a condition already met by posted work passes
		// without sleeping.
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				// Background threads need real time to finish: every 20 ms the main looper is
				// drained and the condition checked again, for up to 20000 ms.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/**
	 * Answers the camera started for a result as one started with no output location does: the
	 * picture comes back as the "data" extra, with no uri.
	 */
	public static void answerCamera(Activity a) {
		ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The picture is a blank 64×48 bitmap.
		Intent answer = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, answer);
		idle();
	}

	/** The text that the TextView (or button) with this id under the root shows. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Taps row i of a list the way a touch does: the row the adapter makes, through the list. */
	public static View tapRow(ListView list, int i) {
		// A new row from the adapter, not attached to the list; it is returned so callers can read
		// the texts the tapped row showed.
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
		idle();
		return row;
	}
}
