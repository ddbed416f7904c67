/*
 * Robolectric checks of the launcher screen, each after a fresh launch through Harness. They cover
 * the home buttons' labels, the hidden profile button and the info screen. They also check how the
 * content container sits relative to the banner.
 */
package it.elveria.wepee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static it.elveria.wepee.Harness.text;

import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.elveria.wepee.activities.WePee;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsHomeNavigatorAndBanner() {
		WePee activity = Harness.launch();
		assertEquals("Find", text(activity, R.id.btn_find));
		assertEquals("Toilets in the world", text(activity, R.id.btn_toilets_in_the_world));
		assertEquals("Review", text(activity, R.id.btn_review));
		assertEquals("Add toilet", text(activity, R.id.btn_addToilet));
		// The profile button exists but is INVISIBLE, so it still takes its space.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_profile).getVisibility());
		assertEquals("Home", text(activity, R.id.btn_home));
		assertEquals("What is it", text(activity, R.id.btn_whats_that));
		assertEquals("Login", text(activity, R.id.btn_login));
		assertNotNull(activity.findViewById(R.id.adView));
	}

	@Test
	public void navigatorOpensInfo() {
		WePee activity = Harness.launch();
		activity.findViewById(R.id.btn_info).performClick();
		Harness.idle();
		assertEquals("Developed by", text(activity, R.id.info_developer_label));
		assertEquals("info@wepee.example", text(activity, R.id.info_ideator_mail));
	}

	@Test
	public void bannerMovesTheContainer() {
		WePee activity = Harness.launch();
		// getRules is indexed by verb: 0 means the rule is unset, and a parent-aligned rule holds
		// RelativeLayout.TRUE (-1).
		int[] rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.main_container).getLayoutParams()).getRules();
		// the stand-in ad loaded: the content sits above the banner
		assertEquals(R.id.adFragment, rules[RelativeLayout.ABOVE]);
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// Calls the failure callback directly, as AdFragment does when a load fails, then rereads
		// the rules from the container's layout params.
		activity.onAdFailedLoad();
		rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.main_container).getLayoutParams()).getRules();
		assertEquals(0, rules[RelativeLayout.ABOVE]);
		// With no banner, the container drops ABOVE and aligns to the parent's bottom.
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}
}
