/*
 * Starts one GameApp per JVM on its own "gdx" thread, in a 640x960 LWJGL3 window whose preferences
 * live in a new temporary folder seeded from the given Properties. Test threads never touch game
 * objects directly. on() posts work to the render thread, blocks until it has run, and rethrows
 * any failure. run, waitFor, setPrefs, tap, drag and key are all built on on(). get and set read
 * and write private fields by reflection. Recorder is the host: it turns each call into a line in
 * calls, which called() searches.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test side: one GameApp per JVM in a real 640x960 LWJGL3 window (run under Xvfb), preferences in a
 * fresh folder, a host that records what it is asked, and helpers that act on the render thread.
 */
public class GameHarness {
	/** Host calls, as "name arg arg...". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * This field is set by the first start() and shared by every test class in the JVM. It is null
	 * until then.
	 */
	public static GameApp app;
	/**
	 * This field is volatile because the gdx thread writes it and test threads read it.
	 */
	private static volatile Throwable died;

	/** Starts the app once; seed holds Settings entries written before start-up. */
	public static synchronized void start(Properties seed) throws Exception {
		// Later calls return here, so only the first caller's seed reaches the preferences.
		if (app != null) return;
		File dir = java.nio.file.Files.createTempDirectory("petprefs").toFile();
		// The seed is written as Properties XML to a file named Settings, the same file the app
		// opens as its "Settings" preferences.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "Settings"))) {
			seed.storeToXML(out, null);
		}
		final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(640, 960);
		config.setForegroundFPS(60);
		config.useVsync(false);
		config.setPreferencesConfig(dir.getAbsolutePath(), Files.FileType.Absolute);
		app = new GameApp(new Recorder());
		// The Lwjgl3Application constructor runs the game loop and does not return until the app
		// exits, so it needs its own thread. Making it a daemon lets the JVM exit when the tests
		// end.
		Thread t = new Thread(() -> {
			try {
				new Lwjgl3Application(app, config);
			} catch (Throwable e) {
				died = e;
			}
		}, "gdx");
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 30000;
		// Start-up is complete once GameApp has a current state. The loop fails after 30 s, or at
		// once if the gdx thread died, carrying that cause.
		while (get(app, "currentState") == null) {
			if (died != null || System.currentTimeMillis() > end) throw new AssertionError("app did not start", died);
			Thread.sleep(20);
		}
	}

	/** Runs c on the render thread (before the next frame) and returns its result. */
	public static <T> T on(Callable<T> c) {
		if (died != null) throw new AssertionError("app died", died);
		// out[0] holds the result and out[1] holds anything the callable threw.
		final Object[] out = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Gdx.app.postRunnable(() -> {
			try {
				out[0] = c.call();
			} catch (Throwable e) {
				out[1] = e;
			}
			done.countDown();
		});
		try {
			// If the frame does not run within 20 s, the render thread is treated as stuck, with
			// died attached if it is set.
			if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("render thread stuck", died);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Errors, including failed assertions made inside the callable, are rethrown unchanged so
		// they still report as test failures. Any other throwable is wrapped.
		if (out[1] instanceof Error) throw (Error) out[1];
		if (out[1] != null) throw new RuntimeException((Throwable) out[1]);
		@SuppressWarnings("unchecked") T t = (T) out[0];
		return t;
	}

	public static void run(Runnable r) {
		on(() -> { r.run(); return null; });
	}

	/** Checks cond once a frame until it holds; fails after the given seconds. */
	public static void waitFor(String what, double seconds, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// Each check is one round trip to the render thread, so the loop paces itself at about one
		// check per frame without sleeping.
		while (!on(cond::getAsBoolean)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
		}
	}

	public static void pause(double seconds) {
		try {
			Thread.sleep((long) (seconds * 1000));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object state() {
		return get(app, "currentState");
	}

	public static Preferences prefs() {
		return Gdx.app.getPreferences("Settings");
	}

	/** Sets Settings entries (Integer or Boolean) on the render thread and saves them. */
	public static void setPrefs(Object... keyValues) {
		run(() -> {
			for (int i = 0; i < keyValues.length; i += 2) {
				// Every value must be a Boolean or an Integer. Anything else fails the Integer
				// cast.
				if (keyValues[i + 1] instanceof Boolean) prefs().putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
				else prefs().putInteger((String) keyValues[i], (Integer) keyValues[i + 1]);
			}
			// Flushing writes the entries to the Settings file before the run returns.
			prefs().flush();
		});
	}

	public static int intPref(String key) {
		return on(() -> prefs().getInteger(key, 0));
	}

	/** A tap (down and up) at scene point (x, y) through the current InputProcessor. */
	public static void tap(int x, int y) {
		run(() -> {
			Gdx.input.getInputProcessor().touchDown(x, y, 0, 0);
			Gdx.input.getInputProcessor().touchUp(x, y, 0, 0);
		});
	}

	/** Presses at the first point, drags through the others and lifts at the last. */
	public static void drag(int... xy) {
		run(() -> {
			Gdx.input.getInputProcessor().touchDown(xy[0], xy[1], 0, 0);
			for (int i = 2; i < xy.length; i += 2) Gdx.input.getInputProcessor().touchDragged(xy[i], xy[i + 1], 0);
			// The lift happens at the last pair, so drag(x, y) with one point is simply a press
			// and a lift in place.
			Gdx.input.getInputProcessor().touchUp(xy[xy.length - 2], xy[xy.length - 1], 0, 0);
		});
	}

	public static void key(int keycode) {
		run(() -> Gdx.input.getInputProcessor().keyDown(keycode));
	}

	public static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) {
		// Walking the superclasses also finds private fields of a base class, such as
		// PetGameScreen's fields read through its anonymous test subclasses.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// No class in the chain declares the name.
		throw new IllegalArgumentException(name);
	}

	public static boolean called(String call) {
		// Iterating a synchronized list needs its lock, because the host adds lines from the
		// render thread.
		synchronized (calls) {
			// The call must match exactly, or as a prefix followed by a space. So "sendEvent 3"
			// matches "sendEvent 3 120" but not "sendEvent 30 1".
			for (String c : calls) if (c.equals(call) || c.startsWith(call + " ")) return true;
		}
		return false;
	}

	/** The host: records every call GameApp forwards to it. */
	static class Recorder implements Playfield {
		private void log(Object... parts) {
			StringBuilder b = new StringBuilder();
			// Parts are joined by single spaces. For example, log("sendEvent", 3, 120) records
			// "sendEvent 3 120".
			for (Object p : parts) b.append(b.length() == 0 ? "" : " ").append(p);
			calls.add(b.toString());
		}
		public void reportProgress(int level) { log("reportProgress", level); }
		/**
		 * Returns empty text and records nothing.
		 */
		public String getLevelText(int level) { return ""; }
		public void reportEventDetail(int a, int b, int c, int d) { log("reportEventDetail", a, b, c, d); }
		public void reportScore(int a, int b, int c, int d) { log("reportScore", a, b, c, d); }
		public void sendEvent(int a, int b) { log("sendEvent", a, b); }
		public void showExitConfirm() { log("showExitConfirm"); }
		public void showMoreGames() { log("showMoreGames"); }
		public void openUrl() { log("openUrl"); }
		public void setBannerVisible(boolean on) { log("setBannerVisible", on); }
		public void showLeaderboard() { log("showLeaderboard"); }
		public void shareScore() { log("shareScore"); }
		public void showInterstitial() { log("showInterstitial"); }
		public void rateApp() { log("rateApp"); }
		public void closeApp() { log("closeApp"); }
	}
}
