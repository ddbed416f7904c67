/*
 * Checks, under Robolectric, library behaviour the app relies on: bitmap scaling to a pixel limit,
 * file sizes in whole kilobytes, how JSONWrapper treats an array, an object and anything else, and
 * two dialogs. The dialog tests launch WePee through Harness and call Harness.idle() after each
 * show or click, before reading any result.
 */
package si.beldevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.elveria.wepee.Harness;
import it.elveria.wepee.activities.WePee;
import si.beldevio.utils.ImagesUtils;
import si.beldevio.utils.file.Utils;
import si.beldevio.utils.json.JSONWrapper;
import si.beldevio.widget.dialog.MbSupportDialogFragment;

/** The library's rules that its callers rest on (job 21): scaling, sizes, wrapping, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void scalingTakesTheSmallestFactorThatFitsThePixelLimit() {
		// 400x300 = 120000 pixels; factor 2 leaves 30000, factor 3 13333, under 20000
		Bitmap scaled = ImagesUtils.scaleBitmapToMaxSize(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 20000);
		// Each side is divided by the same factor 3: 400/3 is 133 rounded down and 300/3 is 100,
		// giving 13300 pixels.
		assertEquals(133, scaled.getWidth());
		assertEquals(100, scaled.getHeight());
	}

	@Test
	public void aPictureThatAlreadyFitsIsKeptUsable() throws IOException {
		// 1024x768 already fits: the scaled picture is the decoded one, still usable
		File full = File.createTempFile("full", ".png");
		ImageIO.write(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "png", full);
		// Fully qualified because si.beldevio.utils.file.Utils is imported under the same simple
		// name; the only check is that the bitmap handed back has not been recycled.
		Bitmap kept = it.elveria.wepee.utils.Utils.getScaledBitmapFromUri(full.getPath());
		assertFalse(kept.isRecycled());
	}

	@Test
	public void fileSizesAreWholeKilobytes() throws IOException {
		File file = File.createTempFile("size", ".bin");
		// 1536 bytes is one and a half kilobytes, and the expected 1 is 1536 / 1024 rounded down.
		Files.write(file.toPath(), new byte[1536]);
		assertEquals(1, Utils.getFileSizeInBytes(file.getPath()));
		assertEquals(1, Utils.getFileSizeInBytes(Uri.fromFile(file)));
		// A path that does not exist gives 0, not an exception.
		assertEquals(0, Utils.getFileSizeInBytes(file.getPath() + ".missing"));
	}

	@Test
	public void jsonWrapperWrapsAnObjectKeepsAnArrayAndRefusesTheRest() throws Exception {
		JSONArray array = new JSONArray();
		// An array is handed back as the very same instance.
		assertSame(array, JSONWrapper.wrap(array));
		JSONObject object = new JSONObject().put("fid", 7);
		// An object comes back wrapped as element 0 of an array, still the same instance.
		assertSame(object, JSONWrapper.wrap(object).get(0));
		// Any other value, here a String, gives null.
		assertNull(JSONWrapper.wrap("text"));
	}

	@Test
	public void anErrorDialogThatClosesFinishesTheActivity() {
		WePee activity = Harness.launch();
		// false: clicking OK closes the dialog but must leave the activity running.
		activity.showErrorDialog("Error", "Something failed", false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertFalse(activity.isFinishing());
		// true: the same click must now finish the activity.
		activity.showErrorDialog("Error", "Something failed", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void confirmationDialogTakesItsTitleAndDefaultButtons() {
		WePee activity = Harness.launch();
		// Only EXTRA_TITLE is set, so the message and both button labels must come from the
		// fragment's defaults: Message, OK and Cancel.
		MbSupportDialogFragment fragment = new MbSupportDialogFragment();
		Bundle args = new Bundle();
		args.putString(MbSupportDialogFragment.EXTRA_TITLE, "Delete?");
		fragment.setArguments(args);
		fragment.show(activity.getSupportFragmentManager(), "confirm");
		Harness.idle();
		// Read after show() and Harness.idle(); the cast expects the fragment's dialog to be an
		// android.app.AlertDialog.
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertEquals("Delete?", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertFalse(dialog.isShowing());
	}
}
