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
		config.useVsync(false);
		config.setForegroundFPS(60);
		new Lwjgl3Application(new GameApp(new DesktopLauncher()), config);
	}

	private void log(String request) {
		Gdx.app.log("Host", request);
	}

	public String getLevelText(int level) { return ""; }
	public void setSoundOn(boolean state) { log(state ? "show banner" : "hide banner"); }
	public void reset() { log("exit confirm"); }
	public void dispose() { log("interstitial"); }
	public void drawTexture(int score, int rewardId, int state, int anchor) { log("score " + score + " " + rewardId + " " + state + " " + anchor); }
	public void onTouchDown(int score, int rewardId) { log("event " + score + " " + rewardId); }
	public void drawRegion(int score, int rewardId, int state, int anchor) { log("event detail " + score + " " + rewardId + " " + state + " " + anchor); }
	public void resume() { log("leaderboard"); }
	public void pause() { log("share"); }
	public void show() { log("rate"); }
	public void update() { log("more games"); }
	public void render() { log("open url"); }
	public void setLevel(int level) { log("progress " + level); }
	public void hide() { log("close"); }
}
