/*
 * Checks the rules behind PR choice against the same served data: which links count as available,
 * how often saved PR data is refreshed at start, how the interstitial weights saved entries, and
 * the fallback to the built-in cookie star PR. Random behaviour is checked by counting over many
 * runs against wide bounds.
 */
package com.galravo.petpopmania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.galravo.util.Helper;
import com.galravo.util.InternalPrDialog;
import com.galravo.util.InterstitialInsideDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The rules the PR helpers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrRulesTest extends PrServiceTestBase {
	static final String DATA = "PrAppsData_PetPopMania", COOKIE_STAR = "id=com.galravo.cookiestar";

	/**
	 * Marks a link as clicked the same way a click on a PR image stores it.
	 */
	void clicked(String link) {
		activity.getSharedPreferences(link, 0).edit().putInt(link, 1).commit();
	}

	/** shows the interstitial; the link its image opens, or null when it answered false */
	String interstitialLink() {
		if (!new InterstitialInsideDialog(activity).ShowDialogInterstitialExit())
			return null;
		prImage().performClick();
		ShadowDialog.getLatestDialog().dismiss();
		// The market URI's query is the link itself, such as id=com.example.greengame.
		return shadowOf(activity).getNextStartedActivity().getData().getQuery();
	}

	@Test
	public void linkAvailability() throws Exception {
		start();
		String link = "id=com.example.greengame";
		assertTrue(Helper.isPrLinkAvailable(activity, link));
		clicked(link);
		assertFalse(Helper.isPrLinkAvailable(activity, link));
		assertTrue(Helper.isPrLinkAvailable(activity, "id=com.example.redgame"));
		// A link naming this app's package is not available, even with a parameter after it.
		assertFalse(Helper.isPrLinkAvailable(activity, "id=com.galravo.petpopmania&referrer=pr"));
	}

	@Test
	public void savedDataIsRefreshedAboutOneInFiveAndOneInFourStarts() throws Exception {
		start();
		int runs = 100, pr = 0, interstitial = 0;
		for (int i = 0; i < runs; i++) {
			// Both keys are reset to "old" on every run, so any other value after the dialog's
			// setup means that run fetched again.
			prefs().edit().putString(DATA, "old").putString(InternalPrDialog.PR_DATA_INTERSTITIAL, "old").commit();
			new InternalPrDialog(activity).initConfirmDialog();
			// The refresh runs in background loaders, and waiting for them keeps the next read
			// from seeing a half-done run.
			joinLoaders();
			pr += "old".equals(prefs().getString(DATA, "")) ? 0 : 1;
			interstitial += "old".equals(prefs().getString(InternalPrDialog.PR_DATA_INTERSTITIAL, "")) ? 0 : 1;
		}
		// binomial(100, 1/5) and (100, 1/4): each is outside its bounds less than once in 10^5 runs
		assertTrue("1 in 5: " + pr, pr >= 4 && pr <= 40);
		assertTrue("1 in 4: " + interstitial, interstitial >= 6 && interstitial <= 48);
	}

	@Test
	public void theFirstTwoSavedEntriesWeighThreeTimesAsMuch() throws Exception {
		start();
		networkOff(); // clicks are then not counted, so every link stays available
		Map<String, Integer> shown = new HashMap<String, Integer>();
		int runs = 280;
		for (int i = 0; i < runs; i++)
			shown.merge(interstitialLink(), 1, Integer::sum);
		// weights 3, 3, 1 of 7: 120, 120, 40 expected, each outside its bounds less than once in 10^5 runs
		// (with even weights blue would be 93 on average)
		int green = shown.get("id=com.example.greengame"), red = shown.get("id=com.example.redgame"), blue = shown.get("id=com.example.bluegame");
		// Every run must have shown one of the three served links, so no null entries were
		// counted.
		assertEquals(shown.toString(), runs, green + red + blue);
		assertTrue(shown.toString(), green >= 82 && green <= 158 && red >= 82 && red <= 158 && blue >= 14 && blue <= 72);
	}

	@Test
	public void withoutANetworkNothingIsFetchedAndTheBuiltInPrShows() throws Exception {
		// The network is off before start, so the loader saves nothing.
		networkOff();
		start();
		assertEquals("", prefs().getString(DATA, ""));
		assertEquals("", prefs().getString(InternalPrDialog.PR_DATA_INTERSTITIAL, ""));
		activity.showInterstitial();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(prImage().getDrawable());
		// With no saved data the image view has no drawable, and the built-in PR is its background
		// resource.
		assertEquals(R.drawable.pr_cookie_star, shadowOf(prImage().getBackground()).getCreatedFromResId());
		prImage().performClick();
		assertEquals(COOKIE_STAR, shadowOf(activity).getNextStartedActivity().getData().getQuery());
	}

	@Test
	public void failuresFallBackToTheBuiltInPr() throws Exception {
		// the service cannot be reached: its error text is saved and gives no PR
		System.setProperty("pr.soap.address", "http://127.0.0.1:" + freePort() + "/Service1.asmx");
		start();
		assertTrue(prefs().getString(InternalPrDialog.PR_DATA_INTERSTITIAL, ""), prefs().getString(InternalPrDialog.PR_DATA_INTERSTITIAL, "").startsWith("java.net.ConnectException"));
		networkOff(); // clicks are then not counted
		// The saved error text gives no usable entry, so the built-in PR is picked.
		assertEquals(COOKIE_STAR, interstitialLink());
		// an image that cannot be had
		prefs().edit().putString(InternalPrDialog.PR_DATA_INTERSTITIAL, base + "gone.png@__@id=com.example.gone").commit();
		assertEquals(COOKIE_STAR, interstitialLink());
		// every saved link clicked already
		prefs().edit().putString(InternalPrDialog.PR_DATA_INTERSTITIAL, base + "pr_red.png@__@id=com.example.redgame").commit();
		clicked("id=com.example.redgame");
		assertEquals(COOKIE_STAR, interstitialLink());
		// the built-in one clicked too (and no banner image): nothing to show
		clicked(COOKIE_STAR);
		assertNull(interstitialLink());
		Dialog last = ShadowDialog.getLatestDialog();
		// With nothing to show, showInterstitial opens no new dialog and the last one stays
		// closed.
		activity.showInterstitial();
		assertSame(last, ShadowDialog.getLatestDialog());
		assertFalse(last.isShowing());
	}
}
