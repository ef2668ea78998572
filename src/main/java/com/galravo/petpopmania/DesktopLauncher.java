/*
 * Entry point for the desktop build: main builds the window configuration and hands a GameApp,
 * given this launcher as its Playfield, to the LWJGL3 backend, which runs the game loop from then
 * on. Every Playfield request the game makes lands on one of the methods below, and apart from
 * getLevelText each one only writes a line under the Host tag through the libGDX log.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start: opens a 640x960 window with GameApp. As its host it reads the levels from the
 * asset files (getLevelText gives ""); the services a desktop lacks (banner ads, leaderboards,
 * sharing, events, store pages) are stand-ins that only log what they were asked.
 */
public class DesktopLauncher implements Playfield {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Pet Pop Mania");
		config.setWindowedMode(640, 960);
		// With vsync off, the frame rate is set only by setForegroundFPS below, which caps it at
		// 60 while the window has focus.
		config.useVsync(false);
		config.setForegroundFPS(60);
		// The Lwjgl3Application constructor runs the game loop and returns only when the
		// application exits, so any code placed after it would not run before then.
		new Lwjgl3Application(new GameApp(new DesktopLauncher()), config);
	}

	/**
	 * Gdx.app is set only once the application is running, so these methods work only when the
	 * running game calls them.
	 */
	private void log(String request) {
		Gdx.app.log("Host", request);
	}

	public String getLevelText(int level) { return ""; }
	public void setBannerVisible(boolean visible) { log(visible ? "show banner" : "hide banner"); }
	public void showExitConfirm() { log("exit confirm"); }
	public void showInterstitial() { log("interstitial"); }
	/**
	 * Values are joined with single spaces in parameter order: level 3, result 1, best 1200 and
	 * fails 0 log "score 3 1 1200 0".
	 */
	public void reportScore(int level, int resultValue, int bestScore, int failCount) { log("score " + level + " " + resultValue + " " + bestScore + " " + failCount); }
	public void sendEvent(int level, int resultValue) { log("event " + level + " " + resultValue); }
	public void reportEventDetail(int score, int value, int level, int stars) { log("event detail " + score + " " + value + " " + level + " " + stars); }
	public void showLeaderboard() { log("leaderboard"); }
	public void shareScore() { log("share"); }
	public void rateApp() { log("rate"); }
	public void showMoreGames() { log("more games"); }
	public void openUrl() { log("open url"); }
	public void reportProgress(int level) { log("progress " + level); }
	public void closeApp() { log("close"); }
}
