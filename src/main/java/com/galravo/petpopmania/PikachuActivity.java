package com.galravo.petpopmania;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.galravo.util.InternalPrDialog;
import com.galravo.util.InterstitialInsideDialog;

/**
 * Android start: the launcher activity hosting GameApp. Back on the home menu shows the
 * exit-confirm dialog, retry or next level the interstitial PR dialog; getLevelText gives ""
 * (the levels come from the asset files) and the other services are stand-ins that only log
 * what they were asked.
 */
public class PikachuActivity extends AndroidApplication implements Playfield {
	private InternalPrDialog internalPrDialog;
	private InterstitialInsideDialog interstitialDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameApp.platform = GameApp.Platform.Android;
		internalPrDialog = new InternalPrDialog(this);
		interstitialDialog = new InterstitialInsideDialog(this);
		initialize(new GameApp(this), new AndroidApplicationConfiguration());
		internalPrDialog.initConfirmDialog();
	}

	public void logButtonClick(String category, String label) {
		log("Host", "button " + category + " " + label);
	}

	public void reset() {
		runOnUiThread(new Runnable() {
			public void run() {
				internalPrDialog.ShowDialogConfirmExit();
			}
		});
	}

	public void dispose() {
		runOnUiThread(new Runnable() {
			public void run() {
				interstitialDialog.ShowDialogInterstitialExit();
			}
		});
	}

	public String getLevelText(int level) { return ""; }
	public void setSoundOn(boolean state) { log("Host", state ? "show banner" : "hide banner"); }
	public void drawTexture(int score, int rewardId, int state, int anchor) { log("Host", "score " + score + " " + rewardId + " " + state + " " + anchor); }
	public void onTouchDown(int score, int rewardId) { log("Host", "event " + score + " " + rewardId); }
	public void drawRegion(int score, int rewardId, int state, int anchor) { log("Host", "event detail " + score + " " + rewardId + " " + state + " " + anchor); }
	public void resume() { log("Host", "leaderboard"); }
	public void pause() { log("Host", "share"); }
	public void show() { log("Host", "rate"); }
	public void update() { log("Host", "more games"); }
	public void render() { log("Host", "open url"); }
	public void setLevel(int level) { log("Host", "progress " + level); }
	public void hide() { log("Host", "close"); }
}
