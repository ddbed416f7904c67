/*
 * Opens the launcher's content screens against the backend's seed data and checks what they show.
 * Pages built on a web view are checked on the HTML handed to loadDataWithBaseURL, while list
 * pages are checked on adapter counts, row texts and paging through their "more" button. Content
 * arrives asynchronously, so every check follows a Harness.waitFor on the view or the count it
 * needs.
 */
package it.elveria.wepee.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.elveria.wepee.Harness.text;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import it.elveria.wepee.Harness;
import it.elveria.wepee.R;

/** Content screens (jobs 15, 16, 17) from the launcher activity against the backend's seed. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	/** Clicks a navigator button and returns the HTML the page's web view was given. */
	private static String page(WePee activity, int button, int webView) {
		// No idle after the click: the wait below loops until the page's web view exists and is
		// visible, since the page is shown only once its content is in.
		activity.findViewById(button).performClick();
		Harness.waitFor(() -> activity.findViewById(webView) != null
				&& activity.findViewById(webView).getVisibility() == View.VISIBLE);
		// The shadow keeps only the latest loadDataWithBaseURL call, so each page call must follow
		// its own click.
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL();
		assertEquals("text/html", loaded.mimeType);
		return loaded.data;
	}

	@Test
	public void whatIsItHistoryAndLawsShowTheRemotePages() {
		WePee activity = Harness.launch();
		String html = page(activity, R.id.btn_whats_that, R.id.links_webView);
		assertEquals("What is WePee", text(activity, R.id.description_title));
		assertTrue(html.contains("<p>WePee helps you find a public toilet nearby"));
		assertTrue(html.contains("<li><a href=\"http://www.wepee.example/\">WePee on the web</a></li>"));
		assertTrue(html.contains("<a href=\"mailto:info@wepee.example\">Write to us</a>"));

		// The pages open one after another in the same activity; each call waits for its own web
		// view id.
		html = page(activity, R.id.btn_history, R.id.history_webView);
		assertEquals("History", text(activity, R.id.history_title));
		assertTrue(html.contains("the Romans had public latrines"));

		html = page(activity, R.id.btn_laws, R.id.laws_webView);
		assertEquals("Laws", text(activity, R.id.laws_title));
		assertTrue(html.contains("<p>Many towns require bars and restaurants"));
		assertTrue(html.contains("<a href=\"http://www.wepee.example/laws\">Local rules</a>"));
	}

	@Test
	public void historyOfflineShowsTheConnectionRequiredDialog() {
		WePee activity = Harness.launch();
		// The network is removed after launch, so only the History click sees the app offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.btn_history).performClick();
		Harness.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Connection required", shadowOf(dialog).getTitle().toString());
		// No history web view means the page was never opened.
		assertNull(activity.findViewById(R.id.history_webView));
	}

	@Test
	public void aphorismsShowQuotesAndTriviaAndPageWithMore() {
		WePee activity = Harness.launch();
		activity.findViewById(R.id.btn_aphorisms).performClick();
		Harness.idle();
		ListView list = (ListView) activity.findViewById(R.id.aphorisms_data_view);
		// The first page holds 20 items; at least two rows must be laid out before rows 0 and 1
		// are read.
		Harness.waitFor(() -> list.getAdapter().getCount() == 20 && list.getChildCount() > 1);
		// Quotes come wrapped in double quotes with a trailing newline, and the author goes in the
		// title; row 1 is a trivia item.
		assertEquals("\"Quote number 1: a clean toilet is a good start to the day.\"\n",
				text(list.getChildAt(0), R.id.aphorism_element_tv_text));
		assertEquals("Author 1", text(list.getChildAt(0), R.id.aphorism_element_tv_title));
		assertEquals("Trivia number 1: a short fact about toilets.", text(list.getChildAt(1), R.id.aphorism_element_tv_text));
		assertEquals("Trivia 1", text(list.getChildAt(1), R.id.aphorism_element_tv_title));

		Button more = (Button) activity.findViewById(R.id.aphorisms_more);
		assertTrue(more.isEnabled());
		more.performClick();
		// The second page adds 5 items, fewer than the 20 of a full page, and the button is then
		// disabled and its text grey.
		Harness.waitFor(() -> list.getAdapter().getCount() == 25);
		assertFalse(more.isEnabled());
		assertEquals(Color.GRAY, more.getCurrentTextColor());
	}

	@Test
	public void toiletsInTheWorldPageOpenADetailAndItsGallery() {
		WePee activity = Harness.launch();
		activity.findViewById(R.id.btn_toilets_in_the_world).performClick();
		Harness.idle();
		ListView list = (ListView) activity.findViewById(R.id.toilets_in_the_world_data_view);
		// The same paging as the aphorisms: 20 rows, then 3 more after the button.
		Harness.waitFor(() -> list.getAdapter().getCount() == 20 && list.getChildCount() > 0);
		assertEquals("World toilet 1", text(list.getChildAt(0), R.id.toilets_around_world_element_tv_title));
		Button more = (Button) activity.findViewById(R.id.toilets_in_the_world_more);
		more.performClick();
		Harness.waitFor(() -> list.getAdapter().getCount() == 23);
		assertFalse(more.isEnabled());
		assertEquals(Color.GRAY, more.getCurrentTextColor());

		// Tapping row 1 opens the detail of "World toilet 2"; the subtitle is the continent of
		// that row.
		shadowOf(list).performItemClick(1);
		Harness.waitFor(() -> activity.findViewById(R.id.toilet_world_detail_title) != null
				&& text(activity, R.id.toilet_world_detail_title).equals("World toilet 2"));
		assertTrue(text(activity, R.id.toilet_world_detail_corpus).contains("The story of world toilet 2."));
		// the line under the title: the continent of the row tapped
		assertEquals("Africa", text(activity, R.id.toilet_world_detail_subtitle));
		ViewGroup thumbs = (ViewGroup) activity.findViewById(R.id.toilet_world_detail_gallery);
		// The detail's gallery strip holds one container per picture, here two.
		assertEquals(2, thumbs.getChildCount());

		((ViewGroup) thumbs.getChildAt(1)).getChildAt(0).performClick();
		// Clicking inside the second thumbnail opens the gallery pager on item 1 of 2.
		Harness.idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.gallery_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}
}
