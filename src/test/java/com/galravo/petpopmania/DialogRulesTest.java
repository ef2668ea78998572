/*
 * Checks the coin and star rules of the level intro and result dialogs on the shared app's render
 * thread. screen() wipes the Settings preferences and returns a PetGameScreen whose
 * startWithBoosters only records the three counts it is given. frames() draws a dialog once a
 * frame so that its timed states advance before and after taps. It stops early once boosters are
 * recorded, so a test can wait for Play to take effect.
 */
package com.galravo.petpopmania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Coin and star rules of the level dialogs, in one window: boosters cost 6 coins and are refused
 * when coins are short; a result gives stars from the thresholds, a coin per star, a share coin
 * once, and never lowers a saved star count.
 */
public class DialogRulesTest {
	private static Preferences prefs;
	private static int[] boosters;

	@BeforeClass
	public static void open() throws Exception {
		GameHarness.start(new java.util.Properties());
		GameHarness.waitFor("assets", 60, () -> GameHarness.app.getAssets().isLoaded("sprite.pak") && GameHarness.app.getAssets().isFinished());
	}

	private static PetGameScreen screen() {
		prefs = Gdx.app.getPreferences("Settings");
		// Clearing the preferences makes every key absent, so Coin and Star counts start from 0
		// unless a test writes them.
		prefs.clear();
		// null means Play has not been reached yet, and frames() keeps drawing until this changes.
		boosters = null;
		PetGameScreen screen = new PetGameScreen(GameHarness.app) {
			@Override
			public void startWithBoosters(int first, int second, int third) {
				boosters = new int[] { first, second, third };
			}
		};
		// The dialogs read and write coins and stars through the screen's settings.
		screen.settings = prefs;
		return screen;
	}

	private static LevelData level(int n) {
		LevelData level = new LevelData();
		level.level = n;
		level.mode = LevelData.LevelMode.Score;
		// Thresholds of 1000, 2000 and 3000 make 2500 two stars and 1999 one star.
		level.star1Score = 1000;
		level.star2Score = 2000;
		level.star3Score = 3000;
		return level;
	}

	/** Draws the dialog once a frame for count frames, or until boosters are bought. */
	private static void frames(Runnable draw, int count) throws Exception {
		// Each frame is a separate round trip to the render thread, so the dialog's timers see
		// real frame time.
		for (int i = 0; i < count && boosters == null; i++) {
			GameHarness.on(() -> {
				SpriteBatch batch = GameHarness.app.getBatch();
				batch.begin();
				draw.run();
				batch.end();
				return null;
			});
		}
	}

	@Test
	public void boostersCostSixCoinsAndAreRefusedWhenShort() throws Exception {
		LevelDialog dialog = GameHarness.on(() -> {
			PetGameScreen screen = screen();
			prefs.putInteger("Coin", 13);
			prefs.putBoolean("BoosterHelp", false);
			return new LevelDialog(GameHarness.app, screen, level(3));
		});
		Runnable draw = () -> dialog.render(GameHarness.app.getBatch());
		// The dialog is drawn for 45 frames before being touched, so the taps reach it once it
		// accepts input.
		frames(draw, 45);
		GameHarness.on(() -> {
			// Two left boosters take the coins from 13 to 7 and then to 1. The middle booster is
			// then refused, which leaves {2, 0, 0} and Coin 1.
			dialog.onTouch(221, 609); // left booster
			dialog.onTouch(221, 609);
			dialog.onTouch(345, 609); // middle booster, one coin left
			dialog.onTouch(300, 680); // play
			return null;
		});
		frames(draw, 150);
		assertArrayEquals(new int[] { 2, 0, 0 }, boosters);
		assertEquals(1, prefs.getInteger("Coin"));
	}

	@Test
	public void resultGivesStarsAndACoinEachAndNeverLowersStars() throws Exception {
		GameHarness.on(() -> {
			PetGameScreen screen = screen();
			prefs.putInteger("Coin", 10);
			LevelData level = level(7);
			// 2500 gives 2 stars and 2 coins (10 + 2 = 12), saves the score, and unlocks level 8.
			new LevelResultDialog(GameHarness.app, 2500, level, screen);
			assertEquals(2, prefs.getInteger("Star7"));
			assertEquals(12, prefs.getInteger("Coin"));
			assertEquals(2500, prefs.getInteger("Score7"));
			assertTrue(prefs.getBoolean("Active8"));
			// 1999 earns one star and one coin (13). The saved 2 stars and the score of 2500 stay
			// because both are higher.
			new LevelResultDialog(GameHarness.app, 1999, level, screen);
			assertEquals(2, prefs.getInteger("Star7"));
			assertEquals(13, prefs.getInteger("Coin"));
			assertEquals(2500, prefs.getInteger("Score7"));
			// 3000 reaches the third threshold, which gives 3 stars and 3 coins (16).
			new LevelResultDialog(GameHarness.app, 3000, level, screen);
			assertEquals(3, prefs.getInteger("Star7"));
			assertEquals(16, prefs.getInteger("Coin"));
			new LevelResultDialog(GameHarness.app, 10, level(120), screen);
			assertFalse("120 is the last level", prefs.contains("Active121"));
			return null;
		});
	}

	@Test
	public void shareGivesOneCoinOnce() throws Exception {
		LevelResultDialog dialog = GameHarness.on(() -> new LevelResultDialog(GameHarness.app, 500, level(4), screen()));
		// The preferences were cleared, so this single coin comes from the result of 500 alone.
		assertEquals(1, prefs.getInteger("Coin"));
		frames(() -> dialog.render(GameHarness.app.getBatch()), 45);
		GameHarness.on(() -> {
			dialog.handleTouch(434, 389); // share, under its first-time help
			// The first tap only closes the share help and the second one shares. The coin count
			// then rises from 1 to 2.
			dialog.handleTouch(434, 389);
			return null;
		});
		assertEquals(2, prefs.getInteger("Coin"));
	}
}
