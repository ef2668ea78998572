/*
 * Hosts the game on Android: onCreate sets up the dialogs and hands a GameApp, given this activity
 * as its Playfield, to the libGDX Android backend. The two requests that show dialogs are posted
 * to the UI thread. The others, logButtonClick included, only write a line under the Host tag
 * through AndroidApplication's log.
 */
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
		// Set before GameApp is constructed, so anything GameApp reads at start-up already sees
		// Android.
		GameApp.platform = GameApp.Platform.Android;
		internalPrDialog = new InternalPrDialog(this);
		interstitialDialog = new InterstitialInsideDialog(this);
		// The default configuration is used unchanged; initialize attaches the libGDX view and
		// render loop to this activity.
		initialize(new GameApp(this), new AndroidApplicationConfiguration());
		// Both dialog fields are filled before initialize, so they exist before the game can call
		// in; only the exit dialog's setup waits until after the game view is in place.
		internalPrDialog.initConfirmDialog();
	}

	public void logButtonClick(String category, String label) {
		log("Host", "button " + category + " " + label);
	}

	public void showExitConfirm() {
		// Playfield calls arrive on the libGDX render thread, while Android views may only be
		// touched on the UI thread, so the dialog is shown through runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				internalPrDialog.ShowDialogConfirmExit();
			}
		});
	}

	public void showInterstitial() {
		// Same thread hop as showExitConfirm, for the interstitial dialog.
		runOnUiThread(new Runnable() {
			public void run() {
				interstitialDialog.ShowDialogInterstitialExit();
			}
		});
	}

	public String getLevelText(int level) { return ""; }
	public void setBannerVisible(boolean visible) { log("Host", visible ? "show banner" : "hide banner"); }
	public void reportScore(int level, int resultValue, int bestScore, int failCount) { log("Host", "score " + level + " " + resultValue + " " + bestScore + " " + failCount); }
	public void sendEvent(int level, int resultValue) { log("Host", "event " + level + " " + resultValue); }
	public void reportEventDetail(int score, int value, int level, int stars) { log("Host", "event detail " + score + " " + value + " " + level + " " + stars); }
	public void showLeaderboard() { log("Host", "leaderboard"); }
	public void shareScore() { log("Host", "share"); }
	public void rateApp() { log("Host", "rate"); }
	public void showMoreGames() { log("Host", "more games"); }
	public void openUrl() { log("Host", "open url"); }
	public void reportProgress(int level) { log("Host", "progress " + level); }
	public void closeApp() { log("Host", "close"); }
}
