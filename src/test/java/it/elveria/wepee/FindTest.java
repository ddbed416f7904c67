/*
 * Robolectric tests of finding and reading toilets. Each starts WePee through Harness against the
 * DrupalServer backend and its seeded toilets, then drives the screens by clicks and row taps.
 * search, open, openAgain and rows are meant to be chained: search only types the name, while open
 * presses Search, waits in rows for results, taps the first row and waits for the reviews. Every
 * wait also requires the progress dialog to be gone, so assertions read views after loading has
 * finished. The last two tests call DrupalEncoder and ToiletReview directly, with no activity.
 */
package it.elveria.wepee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.elveria.wepee.Harness.text;
import static it.elveria.wepee.Harness.tapRow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.elveria.wepee.activities.WePee;
import it.elveria.wepee.data.ToiletReview;
import it.elveria.wepee.utils.DrupalEncoder;

/** Find toilets, toilet detail, read a review, gallery and image detail (jobs 8, 9, 10, 14). */
@RunWith(RobolectricTestRunner.class)
public class FindTest {

	/**
	 * performClick is true only when a click listener handled the click, so a view with no handler
	 * fails here; idle then runs what the click posted.
	 */
	private static void click(View v) {
		assertTrue(v.performClick());
		Harness.idle();
	}

	/** The list's rows' texts, once the loader has filled it with more than n. */
	private static String rows(WePee a, int n) {
		ListView list = (ListView) a.findViewById(R.id.toilet_list);
		// Waits for more than n rows and no showing progress dialog: n of 0 waits for the first
		// results, and n of 20 waits for the second page appended after More.
		Harness.waitFor(() -> list.getAdapter().getCount() > n && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		StringBuilder sb = new StringBuilder();
		// Rows are rebuilt through the adapter with no recycled view, so their texts are read
		// without any layout; each is followed by '|', giving "A|B|".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(text(list.getAdapter().getView(i, null, list), R.id.toilet_list_element_tv)).append('|');
		return sb.toString();
	}

	/** Home, Find, a name, Search. */
	private static WePee search(String name) {
		WePee a = Harness.launch();
		click(a.findViewById(R.id.btn_find));
		((EditText) a.findViewById(R.id.search_name_et)).setText(name);
		// Only the name is typed, so the caller may still pick a category before pressing Search.
		return a;
	}

	@Test
	public void findByNameAndByCategoryWithMorePaging() {
		WePee a = search("dante");
		click(a.findViewById(R.id.search_go));
		assertEquals("Piazza Dante public toilet|", rows(a, 0));
		// With a single match there is no further page, so More is disabled.
		assertFalse(a.findViewById(R.id.toilet_list_more).isEnabled());

		a = search("");
		click(a.findViewById(R.id.search_category_spinner));
		Dialog d = ShadowDialog.getLatestDialog();
		ExpandableListView groups = (ExpandableListView) d.findViewById(R.id.tipology_listView);
		// Six group headers while every group is closed.
		assertEquals(6, groups.getAdapter().getCount());
		tapRow(groups, 1); // Public toilets opens: Free, Paying
		// Flat positions after opening group 1: 0 and 1 are groups, 2 is Free and 3 is Paying;
		// tapping a child closes the dialog and puts its name on the button.
		assertEquals("Paying", text(tapRow(groups, 3), R.id.tipology_element_tv));
		assertFalse(d.isShowing());
		assertEquals("Paying", ((Button) a.findViewById(R.id.search_category_spinner)).getText().toString());
		click(a.findViewById(R.id.search_go));
		String page0 = rows(a, 0);
		// split drops the trailing empty piece after the last '|', so 20 rows give 20 parts.
		assertEquals(20, page0.split("\\|").length);
		assertTrue(page0, page0.startsWith("Parking toilet 1|Parking toilet 2|"));
		View more = a.findViewById(R.id.toilet_list_more);
		assertTrue(more.isEnabled());
		click(more);
		String all = rows(a, 20);
		// The second page is appended after the first, and the search by category never brings in
		// the Free toilet.
		assertTrue(all, all.startsWith(page0) && all.contains("Parking toilet 22|") && !all.contains("Dante"));
		// After the last page, More is disabled again.
		assertFalse(more.isEnabled());
	}

	/** Find "dante", tap it: the detail of the seed's toilet 101, loaded. */
	private static WePee dante() {
		return open(search("dante"));
	}

	/** Search for the name typed and tap the first row: its detail, loaded with its reviews. */
	private static WePee open(WePee a) {
		click(a.findViewById(R.id.search_go));
		// Waits for the results before tapping; otherwise the list could still be empty.
		rows(a, 0);
		tapRow((ListView) a.findViewById(R.id.toilet_list), 0);
		ListView reviews = (ListView) a.findViewById(R.id.detail_review_list);
		// The detail and its reviews load in the background; this returns only once reviews are
		// listed and the dialog shown for the load is closed.
		Harness.waitFor(() -> reviews.getAdapter().getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/** Home, Find, a name, Search and the first row, in the activity already open. */
	private static void openAgain(WePee a, String name) {
		// Home comes first, so Find opens a new search in the same activity instead of a new
		// launch.
		click(a.findViewById(R.id.btn_home));
		click(a.findViewById(R.id.btn_find));
		((EditText) a.findViewById(R.id.search_name_et)).setText(name);
		open(a);
	}

	private static int resId(ImageView iv) {
		// The resource id the drawable was created from, so dispenser images compare with
		// R.drawable ids.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailShowsTheToiletItsPhotosAndReviews() {
		WePee a = dante();
		assertEquals("Piazza Dante public toilet", text(a, R.id.detail_toiletName));
		assertEquals("Piazza Dante 1,Grosseto", text(a, R.id.detail_toiletAddress));
		assertEquals("Free", text(a, R.id.detail_toiletCategory));
		// ratings 61 and 47: mean 54; groups (5, 6, 7) and (4, 5, 5) give 5, 6, 6
		assertEquals("54.00 %", text(a, R.id.detail_vote_tv));
		assertEquals(R.drawable.dispenser_green_5, resId((ImageView) a.findViewById(R.id.toilet_dispenser_accessibility)));
		assertEquals(R.drawable.dispenser_yellow_6, resId((ImageView) a.findViewById(R.id.toilet_dispenser_appearance)));
		assertEquals(R.drawable.dispenser_violet_6, resId((ImageView) a.findViewById(R.id.toilet_dispenser_equipment)));
		TextView description = (TextView) a.findViewById(R.id.detail_description_tv);
		assertTrue(description.getText().toString().startsWith("Free public toilet under the arcade"));
		// The description starts collapsed to three lines; each click toggles between three lines
		// and unlimited (Integer.MAX_VALUE).
		assertEquals(3, description.getMaxLines());
		click(description);
		assertEquals(Integer.MAX_VALUE, description.getMaxLines());
		click(description);
		assertEquals(3, description.getMaxLines());
		ViewGroup gallery = (ViewGroup) a.findViewById(R.id.detail_gallery);
		assertEquals(2, gallery.getChildCount());
		ImageView thumb = (ImageView) ((ViewGroup) gallery.getChildAt(0)).getChildAt(0);
		// A thumbnail counts as loaded once it holds a decoded bitmap of nonzero width.
		assertTrue(((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() > 0);
		ListView reviews = (ListView) a.findViewById(R.id.detail_review_list);
		assertEquals(2, reviews.getAdapter().getCount());
		// Row 0 holds the newest review.
		View newest = reviews.getAdapter().getView(0, null, reviews);
		assertEquals("mario", text(newest, R.id.review_list_element_authorTv));
		assertEquals("47 %", text(newest, R.id.review_list_element_voteTv));
		assertEquals(R.drawable.dispenser_violet_5, resId((ImageView) newest.findViewById(R.id.review_dispenser_equipment)));
		// rebuilt by the system (a rotation): the detail loads its reviews and photos again
		WePee b = recreate(a);
		ListView again = (ListView) b.findViewById(R.id.detail_review_list);
		// The rebuilt activity starts its own loads, so it is polled again rather than read at
		// once.
		Harness.waitFor(() -> again.getAdapter().getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		Harness.waitFor(() -> ((ViewGroup) b.findViewById(R.id.detail_gallery)).getChildCount() == 2);
	}

	/** The activity as the system rebuilds it, from its saved state. */
	private static WePee recreate(WePee a) {
		// recreate destroys this instance and builds a new one, so the old reference must not be
		// used afterwards.
		a.recreate();
		Harness.idle();
		// recreate returns nothing, so the new instance is taken from the lifecycle monitor as the
		// only resumed activity.
		return (WePee) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
	}

	@Test
	public void aReviewOpensReadOnlyWithItsAnswersAndPicture() {
		WePee a = dante();
		tapRow((ListView) a.findViewById(R.id.detail_review_list), 0);
		// mario's answers: paid 67 (No), design 34 (Yes), spacious 34 (Yes), windows 100 (No), lock 50 (Yes)
		int[][] answers = {{R.id.review_spinner_fee, 1}, {R.id.review_spinner_design, 0},
				{R.id.review_spinner_space, 0}, {R.id.review_spinner_window, 1}, {R.id.review_spinner_door, 0}};
		for (int[] q : answers) {
			Spinner s = (Spinner) a.findViewById(q[0]);
			// Position 0 is Yes and 1 is No; a disabled spinner shows the review is read-only.
			assertEquals(q[1], s.getSelectedItemPosition());
			assertFalse(s.isEnabled());
		}
		assertEquals("No", ((Spinner) a.findViewById(R.id.review_spinner_fee)).getSelectedItem());
		// Now minus 3 × 24 × 3600 × 1000 = 259,200,000 ms, formatted in the default time zone; the
		// long literal makes the last multiplication long.
		String threeDaysAgo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		assertEquals(threeDaysAgo, text(a, R.id.review_tv_date));
		assertEquals("Spotless, and the attendant is kind.", text(a, R.id.review_tv_description));
		assertFalse(a.findViewById(R.id.review_tv_description).isEnabled());
		// Read-only mode hides Save.
		assertEquals(View.GONE, a.findViewById(R.id.review_save).getVisibility());
		ImageView picture = (ImageView) a.findViewById(R.id.review_gallery);
		// The review picture loads asynchronously, so the test polls for it.
		Harness.waitFor(() -> picture.getDrawable() != null);
		assertEquals(View.VISIBLE, picture.getVisibility());
	}

	@Test
	public void aToiletAndAReviewOpenedAgainShowTheirOwnData() {
		WePee a = dante();
		tapRow((ListView) a.findViewById(R.id.detail_review_list), 0);
		// the same toilet from a new search: loaded again, not the list's bare row
		openAgain(a, "dante");
		assertEquals("Piazza Dante 1,Grosseto", text(a, R.id.detail_toiletAddress));
		assertEquals("Free", text(a, R.id.detail_toiletCategory));
		assertEquals("54.00 %", text(a, R.id.detail_vote_tv));
		// mario's review of Bar Centrale, read after his review of Piazza Dante
		openAgain(a, "centrale");
		tapRow((ListView) a.findViewById(R.id.detail_review_list), 0);
		// The text of the second toilet's review, not the one left on screen before.
		assertEquals("Small but fine.", text(a, R.id.review_tv_description));
		// paid 34 and windows 50 answer "Yes" (0), where the Dante review said "No" (1)
		assertEquals(0, ((Spinner) a.findViewById(R.id.review_spinner_fee)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) a.findViewById(R.id.review_spinner_window)).getSelectedItemPosition());
	}

	@Test
	public void thumbnailOpensGalleryThenZoomablePictureAndAMissingOneTheErrorDialog() throws Exception {
		WePee a = dante();
		ViewGroup thumbs = (ViewGroup) a.findViewById(R.id.detail_gallery);
		// Tapping the second thumbnail opens the pager on page 1.
		click(((ViewGroup) thumbs.getChildAt(1)).getChildAt(0));
		ViewPager pager = (ViewPager) a.findViewById(R.id.gallery_pager);
		assertEquals(2, pager.getAdapter().getCount());
		View decor = a.getWindow().getDecorView();
		// Robolectric does not measure or lay out the window here; giving the decor 480×800 lets
		// the pager build its pages so they can be found and tapped.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		assertEquals(1, pager.getCurrentItem());
		// Pages are tagged with their position; page 0 is tapped even though page 1 is current.
		click(pager.findViewWithTag(0));
		ImageView picture = (ImageView) a.findViewById(R.id.imageDetail);
		Harness.waitFor(() -> picture.getDrawable() != null && !ShadowDialog.getLatestDialog().isShowing());
		// The full picture from the backend is 400 px wide.
		assertEquals(400, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		// rebuilt by the system (a rotation): the same picture, loaded again
		WePee b = recreate(a);
		ImageView rebuilt = (ImageView) b.findViewById(R.id.imageDetail);
		Harness.waitFor(() -> rebuilt.getDrawable() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(400, ((BitmapDrawable) rebuilt.getDrawable()).getBitmap().getWidth());
		// Back from the picture returns to the gallery, which the next recreate rebuilds.
		b.onBackPressed();
		Harness.idle();
		// and the gallery keeps its pictures and page
		WePee c = recreate(b);
		ViewPager pages = (ViewPager) c.findViewById(R.id.gallery_pager);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());

		// a picture the server doesn't have, opened the way a gallery page opens one
		c.openImageDetail("missing.png");
		// Waits until the progress dialog has given way to the next dialog, which must be the
		// error.
		Harness.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Connection error", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void offlineSearchShowsTheConnectionErrorInsteadOfTheList() {
		WePee a = search("dante");
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, as an offline device reports it.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(a.findViewById(R.id.search_go));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Connection error", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// The result list is never built.
		assertEquals(null, a.findViewById(R.id.toilet_list));
	}

	@Test
	public void categoryCodesRoundTripThroughTheirNames() {
		Context c = RuntimeEnvironment.getApplication();
		int[] tids = {6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 28, 29, 32, 33, 34, 35, 36, 37, 38, 39, 42};
		for (int tid : tids) {
			String name = DrupalEncoder.decodeToiletCategory(tid, c);
			// the three "other" terms share one name, which encodes as the first of them
			int back = tid == 17 || tid == 23 ? 13 : tid;
			// Each code goes to a name and back through the uppercased name; the failure message
			// names the category.
			assertEquals(name, back, DrupalEncoder.encodeToiletCategory(name.toUpperCase(), c));
		}
		// A code outside the list decodes to an empty string.
		assertEquals("", DrupalEncoder.decodeToiletCategory(12, c));
	}

	@Test
	public void reviewReadsBackEveryAnswerAsReviewUploaderWritesIt() throws Exception {
		// answers that differ field by field, so a field read under another name shows
		ToiletReview sent = new ToiletReview(5, "x");
		sent.setAccessibilityInt(0); sent.setQueueInt(2); sent.setFeeInt(1); sent.setDisabiliInt(2);
		sent.setSexDivisionInt(0); sent.setHallInt(1); sent.setDesignInt(2); sent.setSpaceInt(1);
		sent.setWindowInt(0); sent.setSmellInt(1); sent.setCleanessInt(2); sent.setSoapInt(1);
		sent.setPaperInt(0); sent.setSheetInt(1); sent.setDoorInt(0);
		// the field names and codes that ReviewUploader posts
		Object[][] fields = {
				{"field_accessible", DrupalEncoder.encodeExtended(sent.getAccessibility())},
				{"field_queue", DrupalEncoder.encodeExtended(sent.getQueue())},
				{"field_paid", DrupalEncoder.encodeFee(sent.getFee())},
				{"field_disabled", DrupalEncoder.encodeDisabili(sent.getDisabili())},
				{"field_gender", DrupalEncoder.encodeStandard(sent.getSexDivision())},
				{"field_ante_bathroom", DrupalEncoder.encodeStandard(sent.getHall())},
				{"field_design", DrupalEncoder.encodeExtendedTwo(sent.getDesign())},
				{"field_spacious", DrupalEncoder.encodeExtended(sent.getSpace())},
				{"field_windows", DrupalEncoder.encodeStandard(sent.getWindow())},
				{"field_smell", DrupalEncoder.encodeExtendedTwo(sent.getSmell())},
				{"field_clean", DrupalEncoder.encodeExtended(sent.getCleaness())},
				{"field_soap", DrupalEncoder.encodeStandard(sent.getSoap())},
				{"field_paper", DrupalEncoder.encodeStandard(sent.getPaper())},
				{"field_dryer", DrupalEncoder.encodeStandard(sent.getSheet())},
				{"field_lock", DrupalEncoder.encodeStandard(sent.getDoor())}};
		// A minimal review node; the answer fields are added below, each wrapped as
		// {"und":[{"rating":code}]}.
		JSONObject json = new JSONObject("{\"cid\":3,\"nid\":5,\"field_rating\":{\"und\":[{\"value\":\"60\"}]},"
				+ "\"registered_name\":\"ann\",\"comment_body\":{\"und\":[{\"value\":\"fine\"}]},"
				+ "\"rdf_data\":{\"date\":{\"content\":\"2014-05-06T10:11:12+02:00\"}},\"field_images\":[]}");
		for (Object[] f : fields)
			json.put((String) f[0], new JSONObject("{\"und\":[{\"rating\":" + f[1] + "}]}"));
		ToiletReview read = new ToiletReview(json);
		// The same ints set on the sent review, in the same order as fields.
		int[] want = {0, 2, 1, 2, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 0};
		int[] got = {read.getAccessibilityInt(), read.getQueueInt(), read.getFeeInt(), read.getDisabiliInt(),
				read.getSexDivisionInt(), read.getHallInt(), read.getDesignInt(), read.getSpaceInt(),
				read.getWindowInt(), read.getSmellInt(), read.getCleanessInt(), read.getSoapInt(),
				read.getPaperInt(), read.getSheetInt(), read.getDoorInt()};
		// The field name is the failure message, so a mismatch names the field.
		for (int i = 0; i < want.length; i++)
			assertEquals((String) fields[i][0], want[i], got[i]);
		// Only the date part of the ISO timestamp is kept.
		assertEquals("2014-05-06", read.getDate());
		assertEquals("fine", read.getDescription());
		// the body may come as an array of one object
		json.put("comment_body", new org.json.JSONArray("[{\"und\":[{\"value\":\"in an array\"}]}]"));
		assertEquals("in an array", new ToiletReview(json).getDescription());
	}
}
