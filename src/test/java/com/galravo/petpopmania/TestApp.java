package com.galravo.petpopmania;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Test helper: runs GameApp with the desktop host in a real window (Xvfb) on a background thread,
 * waits until the splash screen has loaded every asset it queued, and runs code on the render
 * thread. Preferences are kept under target/test-prefs. A failure in the app fails the caller.
 */
final class TestApp {
	static GameApp game;
	private static volatile Throwable crash;

	static void start() throws Exception {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(640, 960);
		config.useVsync(false);
		config.setForegroundFPS(60);
		config.setPreferencesConfig("target/test-prefs/", Files.FileType.Local);
		game = new GameApp(new DesktopLauncher());
		Thread thread = new Thread(() -> {
			try {
				new Lwjgl3Application(game, config);
			} catch (Throwable t) {
				crash = t;
			}
		});
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + 60000;
		while (!run(() -> game.getAssets() != null && game.getAssets().isLoaded("sprite.pak")
				&& game.getAssets().isFinished())) {
			if (System.currentTimeMillis() > end) throw new AssertionError("assets not loaded in 60 s");
			Thread.sleep(50);
		}
	}

	/** Runs task on the render thread after the next frame and returns its result. */
	static <T> T run(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		while (Gdx.app == null) check(10);
		Gdx.app.postRunnable(future);
		while (true) {
			try {
				return future.get(100, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				check(0);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof Error) throw (Error) e.getCause();
				throw (Exception) e.getCause();
			}
		}
	}

	private static void check(long sleep) throws InterruptedException {
		if (crash != null) throw new AssertionError("the app stopped", crash);
		Thread.sleep(sleep);
	}
}
