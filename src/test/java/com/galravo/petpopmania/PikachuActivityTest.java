/*
 * Drives the Android host under Robolectric. Each test starts the activity with start(), with PR
 * data and images answered from stubs/prservice, then exercises one job of the host. Started
 * intents are read back as "action data" strings, and dialogs are taken as the latest one shown.
 * Clicks go through the real view listeners. The exit dialog, the interstitial, the loader and the
 * Helper utilities are checked by what they write to shared preferences, the cache directory and
 * the log, and by the activities they start.
 */
package com.galravo.petpopmania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.badlogic.gdx.Gdx;
import com.galravo.util.Helper;
import com.galravo.util.InternalPrDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** One test per job of the Android host, through PikachuActivity as it joins the parts. */
@RunWith(RobolectricTestRunner.class)
public class PikachuActivityTest extends PrServiceTestBase {
	/**
	 * The link that follows the green image in the served data, between two separators.
	 */
	static final String SERVED = "@__@id=com.example.greengame@__@";

	/**
	 * Pops the next activity the shadow recorded as started, so each call sees a new intent, or
	 * null when none was started since the last call.
	 */
	String started() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getAction() + " " + intent.getData();
	}

	static void click(Dialog dialog, int id) {
		// performClick returns true only when the view has a click listener, so this also checks
		// that the button is wired.
		assertTrue(dialog.findViewById(id).performClick());
	}

	@Test
	public void startsHostingTheGameAndTheLoader() throws Exception {
		start();
		assertSame(activity, Gdx.app);
		assertEquals(GameApp.Platform.Android, GameApp.platform);
		// the game's host calls reach the activity: back on the home menu asks to exit
		((GameApp) activity.getApplicationListener()).showExitConfirm();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnYes));
		// the loader ran and saved what the service on this machine gave
		assertTrue(prefs().getString("PrAppsData_PetPopMania", "").startsWith(base + "pr_green.png" + SERVED));
	}

	@Test
	public void exitConfirm() throws Exception {
		start();
		activity.showExitConfirm();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		click(dialog, R.id.btnNo);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// More apps: the market app first ...
		activity.showExitConfirm();
		click(ShadowDialog.getLatestDialog(), R.id.btnMoreApp);
		assertEquals("android.intent.action.VIEW market://developer?id=GalraVo", started());
		assertEquals("button Exit Dialog MoreGame", ShadowLog.getLogsForTag("Host").get(0).msg);
		// ... the web page when no market app answers
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent web = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=GalraVo"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		activity.showExitConfirm();
		click(ShadowDialog.getLatestDialog(), R.id.btnMoreApp);
		assertEquals("android.intent.action.VIEW " + web.getData(), started());

		activity.showExitConfirm();
		click(ShadowDialog.getLatestDialog(), R.id.btnYes);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interstitialShowsASavedPr() throws Exception {
		start();
		activity.showInterstitial();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(prImage().getDrawable() instanceof BitmapDrawable);
		prImage().performClick();
		// Stripping the market prefix leaves the link part that was saved after a separator.
		String link = started().replace("android.intent.action.VIEW market://details?", "");
		assertTrue(link, prefs().getString(InternalPrDialog.PR_DATA_INTERSTITIAL, "").contains("@__@" + link));
		// A click is recorded as 1 in preferences named by the link, under the link as key, and
		// that makes the link unavailable.
		assertEquals(1, activity.getSharedPreferences(link, 0).getInt(link, -1));
		assertFalse(Helper.isPrLinkAvailable(activity, link));

		click(dialog, R.id.btnClose);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loaderFetchesSavesAndCaches() throws Exception {
		start();
		String green = base + "pr_green.png";
		String served = green + SERVED + base + "pr_red.png@__@id=com.example.redgame@__@" + base + "pr_blue.png@__@id=com.example.bluegame";
		assertEquals(served, prefs().getString("PrAppsData_PetPopMania", ""));
		assertEquals(served, prefs().getString(InternalPrDialog.PR_DATA_INTERSTITIAL, ""));
		File cacheDir = Helper.getCacheDir(activity);
		for (String image : new String[] { "pr_green.png", "pr_red.png", "pr_blue.png" }) {
			// Cache files are named by the URL's hashCode in decimal with the minus sign dropped,
			// so a hash of -42 gives the name 42.
			File cached = new File(cacheDir, String.valueOf((base + image).hashCode()).replace("-", ""));
			assertArrayEquals(image, Files.readAllBytes(new File("stubs/prservice", image).toPath()), Files.readAllBytes(cached.toPath()));
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void helpers() throws Exception {
		start();
		File cacheDir = Helper.getCacheDir(activity);
		// downloads once (the loader did), then reads the cache: a changed cached file is what comes back
		String green = base + "pr_green.png";
		File cached = new File(cacheDir, String.valueOf(green.hashCode()).replace("-", ""));
		int greenPixel = Helper.getBitmapFromUrl(cacheDir, green).getPixel(120, 160);
		// Overwriting the cached file with another image shows that the second read comes from the
		// cache and not from the server.
		Files.copy(new File("stubs/prservice/pr_red.png").toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertNotEquals(greenPixel, Helper.getBitmapFromUrl(cacheDir, green).getPixel(120, 160));
		// Neither a non-http URL nor saved error text gives a bitmap.
		assertNull(Helper.getBitmapFromUrl(cacheDir, "ftp://127.0.0.1/pr_green.png"));
		assertNull(Helper.getBitmapFromUrl(cacheDir, "java.net.ConnectException: Connection refused"));

		assertTrue(Helper.isPrLinkAvailable(activity, "id=com.example.greengame"));
		// The app's own package is not offered as a PR link.
		assertFalse(Helper.isPrLinkAvailable(activity, "id=" + activity.getPackageName()));

		Helper.gotoApp(activity);
		assertEquals("android.intent.action.VIEW market://details?id=com.galravo.petpopmania", started());
		Helper.viewMoreApp(activity, "id=com.example.redgame");
		assertEquals("android.intent.action.VIEW market://details?id=com.example.redgame", started());
		Helper.moreApp(activity);
		assertEquals("android.intent.action.VIEW market://developer?id=GalraVo", started());
		// neither the market app nor a browser answers: a toast says so
		shadowOf(activity.getApplication()).checkActivities(true);
		Helper.gotoApp(activity, "id=com.example.redgame");
		assertNull(started());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open Android market"));

		// sizes in px of a 600x1024 screen scaled to the display (xhdpi: 640x940 px, density 2)
		Helper.displayWidth = 0;
		Button button = new Button(activity);
		button.setLayoutParams(new ViewGroup.LayoutParams(300, 512));
		Helper.resizeControls(Arrays.<View>asList(button), activity);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
		// 300 * 640 / 600 = 320, then / 2 = 160 px; the height is 512 * 940 / 1024 = 470, then / 2
		// = 235 px. The layout params come back as LinearLayout ones.
		assertEquals(300 * 640 / 600 / 2, lp.width);
		assertEquals(512 * 940 / 1024 / 2, lp.height);
		// 100 px at density 2 is 50 dp.
		assertEquals(50f, Helper.convertPixelsToDp(100, activity), 0.001f);
	}
}
