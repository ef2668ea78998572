package com.galravo.petpopmania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;

import prservice.PrService;

/**
 * Starts the stand-in PR service (stubs/prservice) once per test JVM on a free port of 127.0.0.1 and
 * points the PR web service at it. Every other http address (the fixed banner image) goes to it as a
 * proxy too, where it is not found: no test reaches, or even looks up, an address outside this machine.
 */
public abstract class PrServiceTestBase {
	static int port;
	static String base;
	protected PikachuActivity activity;

	@BeforeClass
	public static void startService() throws IOException {
		// A second main on the same port would fail to bind, so later test classes reuse the
		// server already running.
		if (port == 0) {
			port = freePort();
			base = "http://127.0.0.1:" + port + "/";
			PrService.main(new String[] { String.valueOf(port) });
		}
	}

	@Before
	public void pointAtService() {
		System.setProperty("pr.soap.address", base + "Service1.asmx");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** the activity, set up, once its PR loader has ended */
	protected PikachuActivity start() throws InterruptedException {
		activity = Robolectric.buildActivity(PikachuActivity.class).setup().get();
		joinLoaders();
		return activity;
	}

	static void joinLoaders() throws InterruptedException {
		// Threads are matched by the suffix of their class name. Each join waits at most 20 s, and
		// a loader started after this snapshot is not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("$PhotosLoader"))
				t.join(20000);
	}

	static void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// After this, ConnectivityManager.getActiveNetworkInfo returns null.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** the saved PR data */
	SharedPreferences prefs() {
		return activity.getSharedPreferences("PrApps_PetPopMania", Activity.MODE_PRIVATE);
	}

	/** the image of the latest dialog, an interstitial */
	static ImageView prImage() {
		return (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgPrGame);
	}
}
