/*
 * Robolectric tests of writing. A review and a new toilet are filled in through their forms,
 * logged in as a seeded user, and sent to the DrupalServer backend; most tests then search the
 * result again to see that it came back. loggedIn, searchAndOpen and openDetail navigate, while
 * pickPhoto and Harness.answerCamera answer picture requests. gpsFix and the Geocoding shadow
 * supply a position. Waits hinge on busy, which is true while a progress dialog shows, so a wait
 * ends only once uploads and loads are done.
 */
package it.elveria.wepee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.elveria.wepee.Harness.text;
import static it.elveria.wepee.Harness.tapRow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.elveria.wepee.activities.WePee;
import it.elveria.wepee.activities.WePeeToiletDetail;
import it.elveria.wepee.data.NewToilet;

/** Write a review and add a toilet, with their photos (jobs 11 and 12). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WriteTest.Geocoding.class)
public class WriteTest {
	/**
	 * The geocoder's answer to an address. Robolectric's ShadowGeocoder answers only the listener
	 * form, per instance; the app asks the blocking form of a Geocoder it makes itself.
	 */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * Static, so it outlives a test; every test that picks a position from an address sets it
		 * first.
		 */
		static List<Address> answer = new ArrayList<Address>();

		/**
		 * Active only from API 33, where this listener overload exists. It answers at once on the
		 * calling thread with whatever answer holds, and ignores the bounds and max.
		 */
		@Implementation(minSdk = 33)
		protected void getFromLocationName(String name, int max, double lowLat, double lowLng, double upLat,
				double upLng, Geocoder.GeocodeListener listener) {
			listener.onGeocode(answer);
		}
	}

	private static void click(View root, int id) {
		// Fails if no click listener handled the click, then runs what the click posted.
		assertTrue(root.findViewById(id).performClick());
		Harness.idle();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(View root, int id, String value) {
		((TextView) root.findViewById(id)).setText(value);
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static boolean busy() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Any other kind of dialog, or none, does not count as busy.
		return d instanceof ProgressDialog && d.isShowing();
	}

	/** The launcher activity, logged in as a seeded user through the login screen. */
	private static WePee loggedIn() {
		WePee a = Harness.launch();
		click(root(a), R.id.btn_login);
		type(root(a), R.id.etLogin_username, "mario");
		type(root(a), R.id.etLogin_password, "pee123");
		click(root(a), R.id.btn_loginOk);
		// Login is done once the button reads Logout and the home screen's Find button is back.
		Harness.waitFor(() -> "Logout".equals(text(root(a), R.id.btn_login)) && a.findViewById(R.id.btn_find) != null);
		return a;
	}

	/** Search (opened by the home button given) for a name and tap the first row. */
	private static void searchAndOpen(WePee a, int homeButton, String name) {
		click(root(a), homeButton);
		type(root(a), R.id.search_name_et, name);
		click(root(a), R.id.search_go);
		ListView list = (ListView) a.findViewById(R.id.toilet_list);
		Harness.waitFor(() -> list.getAdapter().getCount() > 0 && !busy());
		// Each name used matches exactly one toilet, and the tapped row shows it.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(name, text(tapRow(list, 0), R.id.toilet_list_element_tv));
	}

	private static void openDetail(WePee a, String name) {
		searchAndOpen(a, R.id.btn_find, name);
		// Waits for the detail of this toilet, by its title, not for any earlier detail.
		Harness.waitFor(() -> name.equals(text(root(a), R.id.detail_toiletName)) && !busy());
	}

	/** Add photo, "from the gallery", answered with a picture file. */
	private static void pickPhoto(WePee a, int button) throws Exception {
		click(root(a), button);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the choice is the gallery; item 0 is the camera.
		shadowOf(choice).clickOnItem(1);
		Harness.idle();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// A 64×48 PNG written by ImageIO on the JVM, served under a content uri made unique with
		// nanoTime so each registration is distinct.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		Uri picked = Uri.parse("content://gallery.test/images/photo" + System.nanoTime() + ".png");
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
		// The pick result carries only the uri, as a gallery returns it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Harness.idle();
	}

	/** Sets the last GPS fix, as the location service reports it to WePee. */
	private static void gpsFix(WePee a, double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation records the fix as the GPS provider's latest location before the form
		// reads it.
		shadowOf((LocationManager) a.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		Harness.idle();
	}

	/** Taps the position field and one of the ways offered to place the toilet. */
	private static void choosePosition(WePee a, int way) {
		click(root(a), R.id.addToilet_position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
		Harness.idle();
	}

	private static String position(double lat, double lng) {
		// %4f sets a minimum width of 4 and keeps the default six decimals: 42.7601 gives
		// "42.760100", so the pair reads "42.760100;11.100200" in a locale with a decimal point.
		return String.format("%4f", lat) + ";" + String.format("%4f", lng);
	}

	/** Save, then wait for the upload to end and the form to close. */
	private static void saveToilet(WePee a) {
		click(root(a), R.id.addToilet_save);
		// The form is gone once its Save button is no longer in the window.
		Harness.waitFor(() -> a.findViewById(R.id.addToilet_save) == null && !busy());
		assertEquals("Toilet added, thank you!", ShadowToast.getTextOfLatestToast());
	}

	private static void setAnswers(View form, int answer) {
		int[] spinners = { R.id.review_spinner_accessibility, R.id.review_spinner_queue, R.id.review_spinner_fee,
				R.id.review_spinner_disabili, R.id.review_spinner_sexDivided, R.id.review_spinner_hall,
				R.id.review_spinner_design, R.id.review_spinner_space, R.id.review_spinner_window,
				R.id.review_spinner_smell, R.id.review_spinner_clean, R.id.review_spinner_soap,
				R.id.review_spinner_paper, R.id.review_spinner_sheet, R.id.review_spinner_door };
		for (int id : spinners)
			((Spinner) form.findViewById(id)).setSelection(answer);
	}

	@Test
	public void reviewWithAnswersDateAndTextShowsInTheDetail() {
		WePee a = loggedIn();
		openDetail(a, "Museum of Natural History");
		click(root(a), R.id.detail_doRecensione);
		// every answer "No": eight at 67 and seven at 100, a mean of 82
		setAnswers(root(a), 1);
		click(root(a), R.id.review_tv_date);
		View calendar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((DatePicker) calendar.findViewById(R.id.calendar_datepicker)).updateDate(2014, 4, 6);
		click(calendar, R.id.calendar_ok);
		// DatePicker months start at 0, so 4 is May and the field shows 06/05/2014.
		assertEquals("06/05/2014", text(root(a), R.id.review_tv_date));
		type(root(a), R.id.review_tv_description, "Clean, and the door locks.");
		click(root(a), R.id.review_save);
		// saved: back to the detail, which reloads with the new review on top
		Harness.waitFor(() -> a.findViewById(R.id.detail_review_list) != null && !busy()
				&& ((ListView) a.findViewById(R.id.detail_review_list)).getAdapter().getCount() > 0);
		ListView reviews = (ListView) a.findViewById(R.id.detail_review_list);
		View row = tapRow(reviews, 0);
		assertEquals("mario", text(row, R.id.review_list_element_authorTv));
		// Fifteen answers of No give (8×67 + 7×100)/15 = 1236/15 = 82.4, shown as 82 %.
		assertEquals("82 %", text(row, R.id.review_list_element_voteTv));
		assertEquals("Clean, and the door locks.", text(root(a), R.id.review_tv_description));
	}

	@Test
	public void reviewWithAPhotoFromTheGalleryCarriesIt() throws Exception {
		WePee a = loggedIn();
		// home Review: the search in review mode opens the form of the toilet tapped
		searchAndOpen(a, R.id.btn_review, "Pizzeria da Gino");
		type(root(a), R.id.review_tv_description, "With a picture.");
		pickPhoto(a, R.id.review_add_photo);
		click(root(a), R.id.review_save);
		// Saving closes the form, and the toast thanks the user for the photo.
		Harness.waitFor(() -> a.findViewById(R.id.review_save) == null && !busy());
		assertEquals("Photo sent, thank you!", ShadowToast.getTextOfLatestToast());
		click(root(a), R.id.btn_home);
		openDetail(a, "Pizzeria da Gino");
		ListView reviews = (ListView) a.findViewById(R.id.detail_review_list);
		Harness.waitFor(() -> reviews.getAdapter().getCount() > 0);
		tapRow(reviews, 0);
		assertEquals("With a picture.", text(root(a), R.id.review_tv_description));
		ImageView photo = (ImageView) a.findViewById(R.id.review_gallery);
		assertEquals(View.VISIBLE, photo.getVisibility());
		// The photo shows once it has been downloaded into a bitmap.
		Harness.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && !busy());
	}

	@Test
	public void reviewFormOpenedAfterReadingAReviewStartsEmpty() {
		WePee a = loggedIn();
		openDetail(a, "Piazza Dante public toilet");
		ListView reviews = (ListView) a.findViewById(R.id.detail_review_list);
		Harness.waitFor(() -> reviews.getAdapter().getCount() > 0);
		tapRow(reviews, 0);
		assertEquals("Spotless, and the attendant is kind.", text(root(a), R.id.review_tv_description));
		click(root(a), R.id.btn_home);
		searchAndOpen(a, R.id.btn_review, "Bar Centrale");
		// The form for another toilet starts blank, not with the review read before.
		assertEquals("", text(root(a), R.id.review_tv_description));
		// mario's review answered the fee "No" (1); the new form starts at the first answer
		assertEquals(0, ((Spinner) a.findViewById(R.id.review_spinner_fee)).getSelectedItemPosition());
	}

	@Test
	public void loggedOutReviewAndAddToiletShowTheLoginRequiredDialog() {
		WePee a = Harness.launch();
		click(root(a), R.id.btn_review);
		assertEquals("Login required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// No search screen was opened.
		assertEquals(null, a.findViewById(R.id.search_go));
		// Dismissed so the next check sees the dialog that the second button opens.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(root(a), R.id.btn_addToilet);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Login required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The toilet form was not opened either.
		assertEquals(null, a.findViewById(R.id.addToilet_save));
	}

	@Test
	public void toiletPlacedByGpsWithCategoryAndPhotoIsFound() throws Exception {
		WePee a = loggedIn();
		// The fix comes before the form, so it is there when the GPS way is chosen.
		gpsFix(a, 42.7601, 11.1002);
		click(root(a), R.id.btn_addToilet);
		// nanoTime gives a name no other toilet has, so the search finds exactly this one.
		String name = "GPS toilet " + System.nanoTime();
		type(root(a), R.id.addToilet_title, name);
		click(root(a), R.id.addToilet_category_spinner);
		ListView groups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tipology_listView);
		tapRow(groups, 2); // Toilets in public places opens: Bar, ...
		// Flat positions after opening group 2: its first child, Bar, is at 3.
		tapRow(groups, 3);
		assertEquals("Bar", text(root(a), R.id.addToilet_category_spinner));
		type(root(a), R.id.addToilet_description, "Behind the counter.");
		// Way 0 places the toilet at the last GPS fix.
		choosePosition(a, 0);
		assertEquals(position(42.7601, 11.1002), text(root(a), R.id.addToilet_position));
		type(root(a), R.id.addToilet_locality, "Grosseto");
		type(root(a), R.id.addToilet_troughfare, "Via Mazzini 3, Città");
		pickPhoto(a, R.id.add_toilet_add_photo);
		saveToilet(a);
		// the server stores it where the GPS fix was (WKT gives the longitude first)
		String rows = new String(new URL(System.getProperty("wepee.base_url") + "api/toilets?title="
				+ URLEncoder.encode(name, "UTF-8")).openStream().readAllBytes(), "UTF-8");
		// The stored point is read straight from the backend's API, bypassing the app; lat and lon
		// must equal the fix to within 1e-9.
		JSONObject at = new JSONArray(rows).getJSONObject(0).getJSONObject("Geofield");
		assertEquals(42.7601, at.getDouble("lat"), 1e-9);
		assertEquals(11.1002, at.getDouble("lon"), 1e-9);
		openDetail(a, name);
		assertEquals("Bar", text(root(a), R.id.detail_toiletCategory));
		assertTrue(text(root(a), R.id.detail_toiletAddress).contains("Via Mazzini 3, Città"));
		LinearLayout gallery = (LinearLayout) a.findViewById(R.id.detail_gallery);
		// The uploaded photo appears as the gallery's only child once loaded.
		Harness.waitFor(() -> gallery.getChildCount() == 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pictures are written as real JPEGs and shown back
	public void cameraPhotosWithNoUriAreTakenByEachForm() {
		WePee a = loggedIn();
		click(root(a), R.id.btn_addToilet);
		click(root(a), R.id.add_toilet_add_photo);
		// Item 0 of the choice is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Harness.answerCamera(a);
		// The form shows the picture that came back as the data extra.
		assertTrue(((ImageView) a.findViewById(R.id.add_toilet_photo)).getDrawable() != null);
		click(root(a), R.id.btn_home);
		searchAndOpen(a, R.id.btn_review, "Bar Centrale");
		click(root(a), R.id.review_add_photo);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Harness.answerCamera(a);
		assertTrue(((ImageView) a.findViewById(R.id.review_photo)).getDrawable() != null);
		click(root(a), R.id.btn_home);
		openDetail(a, "Bar Centrale");
		// The detail fragment is found by its tag so sendPhotoIntent can be called directly: 0
		// takes a camera picture and uploads it, and 1 starts the gallery pick.
		WePeeToiletDetail detail = (WePeeToiletDetail) a.getSupportFragmentManager().findFragmentByTag("detail_page");
		detail.sendPhotoIntent(0);
		Harness.answerCamera(a);
		// The upload has ended once the success toast shows and no progress dialog is up.
		Harness.waitFor(() -> a.getString(R.string.photo_upload_success).equals(ShadowToast.getTextOfLatestToast()) && !busy());
		detail.sendPhotoIntent(1);
		// The gallery pick asks for external images.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void aNewToiletKeepsItsAddressThroughAParcel() {
		NewToilet sent = new NewToilet("T", "Bar", "d", 42.7, 11.1, "IT", "Via Roma 1", "58100", "GR", "Grosseto", "5");
		Parcel parcel = Parcel.obtain();
		// Written, rewound to position 0 and read back through CREATOR; without the rewind, the
		// read would start past the written data.
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		NewToilet read = NewToilet.CREATOR.createFromParcel(parcel);
		assertEquals("Via Roma 1", read.getAddress().throughfare);
		assertEquals("Grosseto", read.getAddress().locality);
		assertEquals("IT", read.getAddress().country);
		assertEquals("5", read.getPictureId());
	}

	@Test
	public void toiletPlacedFromAnAddressIsFound() {
		WePee a = loggedIn();
		// opened a second time, Home between: the form is reused
		click(root(a), R.id.btn_addToilet);
		click(root(a), R.id.btn_home);
		click(root(a), R.id.btn_addToilet);
		String name = "Address toilet " + System.nanoTime();
		type(root(a), R.id.addToilet_title, name);
		Address found = new Address(Locale.ITALY);
		found.setLatitude(43.7696);
		found.setLongitude(11.2558);
		// The shadow's answer is one address with these coordinates, whatever is typed.
		Geocoding.answer = Collections.singletonList(found);
		// Way 2 opens the address form as a dialog.
		choosePosition(a, 2);
		// The address form is the latest dialog, and its fields are found in its window.
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(form, R.id.position_address_number_et, "1");
		type(form, R.id.position_address_thoroughfare_et, "Piazza della Signoria");
		type(form, R.id.position_address_locality_et, "Firenze");
		click(form, R.id.position_address_ok);
		// Geocoding ends with the found coordinates in the position field, formatted as position
		// formats them.
		Harness.waitFor(() -> position(43.7696, 11.2558).equals(text(root(a), R.id.addToilet_position)) && !busy());
		saveToilet(a);
		openDetail(a, name);
	}

	@Test
	public void unknownAddressShowsTheToastAndKeepsNoPosition() {
		WePee a = loggedIn();
		click(root(a), R.id.btn_addToilet);
		// An empty answer is how the geocoder says nothing matched.
		Geocoding.answer = new ArrayList<Address>();
		choosePosition(a, 2);
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(form, R.id.position_address_thoroughfare_et, "Nowhere street");
		click(form, R.id.position_address_ok);
		// The failure shows as a toast, and the form stays open.
		Harness.waitFor(() -> "The address was not found.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(root(a), R.id.addToilet_position));
		// saved with no position: the upload error shows at once, and nothing is sent
		type(root(a), R.id.addToilet_title, "No position");
		click(root(a), R.id.addToilet_save);
		// No progress dialog: the missing position is caught before any upload starts.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Upload error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void emptyTitleShowsTheUploadErrorDialog() {
		WePee a = loggedIn();
		gpsFix(a, 42.7601, 11.1002);
		click(root(a), R.id.btn_addToilet);
		choosePosition(a, 0);
		assertEquals(position(42.7601, 11.1002), text(root(a), R.id.addToilet_position));
		click(root(a), R.id.addToilet_save);
		// The wait allows for a progress dialog first; it ends once none shows and the latest
		// alert is up and is not a progress dialog.
		Harness.waitFor(() -> !busy() && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upload error", shadowOf(d).getTitle().toString());
		assertEquals(a.getString(R.string.upload_toilet_error_message), shadowOf(d).getMessage().toString());
		// The form stays open with its input for another try.
		assertFalse(a.findViewById(R.id.addToilet_save) == null);
	}
}
