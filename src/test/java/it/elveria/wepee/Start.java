/*
 * Runs as a program: main runs this class's single test through JUnit, prints failure traces and
 * exits 0 on success, 1 otherwise. The test launches the app, lays out its window at 480×800 and
 * draws it into a PNG.
 */
package it.elveria.wepee;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: starts the backend replacement, runs the app's launcher activity in Robolectric, its
 * host here, pointed at it, and writes a PNG of the screen to target/wepee-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity activity = Harness.launch();
		View decor = activity.getWindow().getDecorView();
		// Nothing lays the window out here, so the decor is measured and placed by hand; at mdpi
		// one dp is one pixel, which matches the 480dp×800dp qualifiers.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw real pixels.
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/wepee-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/wepee-start.png");
	}
}
