/*
 * Each call adds one to the stored count, starting from 0 when the key is missing, and flushes at
 * once so the new value is saved.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * Start-up bookkeeping: counts the launches in the "LaunchCount" setting that HomeScreen reads.
 */
public class GameSetup {
	public static void init() {
		Preferences prefs = Gdx.app.getPreferences("Settings");
		prefs.putInteger("LaunchCount", prefs.getInteger("LaunchCount", 0) + 1);
		prefs.flush();
	}
}
