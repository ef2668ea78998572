/*
 * Each test gives LevelData.loadLevel a GameApp whose desktop host returns fixed text for any
 * level, then checks the fields read from that text or from the bundled level file. One LevelData
 * is reused across loads, so a test can see which fields a later load overwrites and which it
 * leaves alone.
 */
package com.galravo.petpopmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.galravo.petpopmania.LevelData.LevelMode;

/** LevelData reads a level from the host's text or levels/Level<n>.xml, and stops part way on a bad one. */
public class LevelDataTest {
	@BeforeClass
	public static void files() {
		// LevelData reads level files through Gdx.files, which no running application sets here.
		Gdx.files = new Lwjgl3Files();
	}

	private static void load(LevelData level, String hostText, int n) {
		// The anonymous host answers every level number with the same text.
		level.loadLevel(new GameApp(new DesktopLauncher() {
			@Override
			public String getLevelText(int l) {
				return hostText;
			}
		}), n);
	}

	@Test
	public void levelFileSetsFieldsAndAReloadResetsTheTutorial() {
		LevelData level = new LevelData();
		load(level, "", 13);
		assertEquals(13, level.level);
		assertEquals(LevelMode.Fall, level.mode);
		assertEquals(4, level.type);
		assertEquals(33, level.moveLimit);
		assertEquals(1, level.boatsLeft);
		assertEquals("level 13 holds one key back", 1, level.keysLeft);
		assertEquals(8600, level.star3Score);
		assertEquals("090000", level.rows[0][3]);
		assertTrue(level.tutorialActive && level.tapToContinue);
		assertEquals(0.75f, level.messageScale, 0);

		// Loading another level into the same object clears the tutorial flags and the message
		// scale that level 13 set.
		load(level, "", 14);
		assertEquals(14, level.level);
		assertEquals(level.keyCount, level.keysLeft);
		assertFalse(level.tutorialActive || level.tapToContinue);
		assertEquals(1f, level.messageScale, 0);
	}

	@Test
	public void hostTextIsUsedAndUnreadableTextFallsBackToTheFile() {
		LevelData level = new LevelData();
		load(level, Gdx.files.internal("levels/Level5.xml").readString().replace("<Level>5<", "<Level>77<"), 5);
		assertEquals(77, level.level);
		// Cut-off XML cannot be parsed, so level 6 comes from its file.
		load(level, "<Data><Level>", 6);
		assertEquals(6, level.level);
	}

	@Test
	public void missingOrBrokenLevelKeepsWhatWasReadBefore() {
		LevelData level = new LevelData();
		load(level, "", 5);
		int type = level.type;
		String cell = level.rows[7][7];
		// No file exists for level 999, so the fields from level 5 remain.
		load(level, "", 999);
		assertEquals(5, level.level);
		assertEquals(LevelMode.CellType, level.mode);

		// Text naming only Level and Mode overwrites those two and leaves type and the rows as
		// level 5 set them.
		load(level, "<Data><Level>9</Level><Mode>Kill</Mode></Data>", 9);
		assertEquals(9, level.level);
		assertEquals(LevelMode.Kill, level.mode);
		assertEquals(type, level.type);
		assertEquals(cell, level.rows[7][7]);
	}
}
