/*
 * Starts the shared app once, waits for the splash to finish loading, then checks that every
 * listed level loads and that every sprite name the code asks for exists. The region test reads
 * the game's source files as text and uses regexes to build a map from atlas file to wanted names.
 * It adds the sprites table that PetGameScreen fills from icon.pak, the names the code builds, and
 * the names the tutorials use. It then looks each name up on the render thread. A name whose atlas
 * variable cannot be matched to a .pak is reported as "atlas unknown" rather than skipped.
 */
package com.galravo.petpopmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * The splash screen loads every asset it queues (a missing file stops the app and fails the test),
 * every region and frame set the sources name exists in the atlas they name it in, and every
 * listed level loads.
 */
public class AssetsTest {
	private static final File SOURCES = new File("src/main/java/com/galravo/petpopmania");

	@BeforeClass
	public static void open() throws Exception {
		GameHarness.start(new java.util.Properties());
		// isFinished is also true before anything has been queued, so the wait also needs
		// sprite.pak to be loaded.
		GameHarness.waitFor("assets", 60, () -> GameHarness.app.getAssets().isLoaded("sprite.pak") && GameHarness.app.getAssets().isFinished());
	}

	@Test
	public void everyListedLevelLoads() {
		List<LevelData> levels = levels();
		// LevelResultDialog treats 120 as the last level.
		assertEquals(120, levels.size());
	}

	@Test
	public void everyNamedRegionAndFrameSetExists() throws Exception {
		Map<String, TreeSet<String>> wanted = new TreeMap<>();
		for (File file : SOURCES.listFiles()) {
			String src = new String(Files.readAllBytes(file.toPath()));
			Map<String, String> paks = new TreeMap<>();
			// Maps each variable to the .pak it was fetched from, within this one file only. For
			// example, `spritePak = am.get("sprite.pak"` gives spritePak to sprite.pak.
			for (Matcher m = find("(\\w+) = \\w+\\.get\\(\"(\\w+\\.pak)\"", src); m.find();) paks.put(m.group(1), m.group(2));
			// A receiver that is not in paks is keyed "File.java:name". Such a key has no .pak
			// ending, so the check below reports it.
			for (Matcher m = find("(?:this\\.)?(\\w+)\\.(?:findRegion|createSprites?)\\(\"(\\w+)\"\\)", src); m.find();)
				add(wanted, paks.getOrDefault(m.group(1), file.getName() + ":" + m.group(1)), m.group(2));
			// The reluctant [^;]*? stops at the word just before the quoted name, so that word is
			// taken as the atlas variable. This covers constructors that take an atlas and then a
			// region name.
			for (Matcher m = find("new (?:SpriteAnimation|PetChain|RippleEffect|ScatterEffect)\\([^;]*?(\\w+),\\s*\"(\\w+)\"\\s*,", src); m.find();)
				add(wanted, paks.getOrDefault(m.group(1), file.getName() + ":" + m.group(1)), m.group(2));
			// Effects are stored with an "effect " prefix, so the check loads the effect file
			// against its atlas instead of looking the name up as a region.
			for (Matcher m = find("internal\\(\"(\\S+\\.p)\"\\), (\\w+)", src); m.find();)
				add(wanted, paks.get(m.group(2)), "effect " + m.group(1));
		}
		// PetGameScreen's sprites table, filled from icon.pak, and the names the code builds.
		Matcher table = find("names = new String\\[\\]\\{([^}]*)\\}", new String(Files.readAllBytes(new File(SOURCES, "PetGameScreen.java").toPath())));
		// The table literal must still be found; otherwise group(1) below would have nothing to
		// read.
		assertTrue(table.find());
		List<String> sprites = new ArrayList<>();
		for (Matcher m = find("\"(\\w+)\"", table.group(1)); m.find();) sprites.add(m.group(1));
		wanted.computeIfAbsent("icon.pak", k -> new TreeSet<>()).addAll(sprites);
		// These names are built in code as "s_" plus a shard, so the scan cannot see them and they
		// are listed here.
		for (String shard : "icon_ice1 icon_ice2 chain1 chain2 celltype1 celltype2 locker1 locker2 monster1 monster2 monster3".split(" "))
			add(wanted, "icon.pak", "s_" + shard);
		int maxType = 0;
		for (LevelData level : levels()) {
			maxType = Math.max(maxType, level.type);
			// A tutorial level needs one message, pattern and position per type name, and each
			// type name must be in the sprites table.
			if (level.tutorialActive) {
				assertEquals(level.typeNames.size(), level.messages.size());
				assertEquals(level.typeNames.size(), level.patterns.size());
				assertEquals(level.typeNames.size(), level.positions.size());
				for (String name : level.typeNames) add(wanted, "sprites table", name);
			}
		}
		// Adds every kind up to the highest level type in five forms. For k = 3 that gives Type3,
		// Type32, Type3_block, Type3_ice and Type3_open.
		for (int k = 1; k <= maxType; k++)
			for (String form : Arrays.asList("", "2", "_block", "_ice", "_open")) add(wanted, "sprites table", "Type" + k + form);

		// The atlas lookups and effect loads run on the render thread, where the AssetManager
		// lives.
		List<String> missing = GameHarness.on(() -> {
			List<String> out = new ArrayList<>();
			AssetManager am = GameHarness.app.getAssets();
			for (Map.Entry<String, TreeSet<String>> e : wanted.entrySet()) {
				// This key is a pseudo-atlas: its names are checked against the parsed table list,
				// not against an atlas.
				if (e.getKey().equals("sprites table")) {
					for (String name : e.getValue()) if (!sprites.contains(name)) out.add(e.getKey() + ": " + name);
					continue;
				}
				if (!e.getKey().endsWith(".pak")) {
					out.add("atlas unknown for " + e.getKey() + " " + e.getValue());
					continue;
				}
				// logo.pak is unloaded when the splash leaves.
				if (!am.isLoaded(e.getKey())) {
					// Loads synchronously, so any atlas that is no longer loaded can still be
					// checked here.
					am.load(e.getKey(), TextureAtlas.class);
					am.finishLoading();
				}
				TextureAtlas atlas = am.get(e.getKey(), TextureAtlas.class);
				for (String name : e.getValue()) {
					// An effect that names a missing image throws here, and on() passes that
					// failure to the test.
					if (name.startsWith("effect ")) new ParticleEffect().load(Gdx.files.internal(name.substring(7)), atlas);
					else if (atlas.findRegion(name) == null) out.add(e.getKey() + ": " + name);
				}
			}
			return out;
		});
		// Comparing as a string makes a failure list every missing name at once.
		assertEquals("[]", missing.toString());
		// Proves that the scan itself still matches the sources. Without this check, regexes that
		// matched nothing would leave nothing to miss, and the test would pass.
		assertTrue(wanted.get("all.pak").contains("connect") && wanted.get("sprite.pak").contains("thunder"));
	}

	/** Loads every level in ListLevel.xml, checking its number, mode and cell codes. */
	private static List<LevelData> levels() {
		// The number of modes in the level list decides how many levels are loaded, numbered from
		// 1.
		List<String> modes = LevelData.listLevelModes();
		List<LevelData> levels = new ArrayList<>();
		for (int n = 1; n <= modes.size(); n++) {
			LevelData level = new LevelData();
			level.loadLevel(GameHarness.app, n);
			assertEquals(n, level.level);
			assertEquals("level " + n, modes.get(n - 1), String.valueOf(level.mode));
			// Each row must be exactly eight six-digit codes, for example "000000" repeated eight
			// times with commas between.
			for (String[] row : level.rows) assertTrue("level " + n, String.join(",", row).matches("\\d{6}(,\\d{6}){7}"));
			levels.add(level);
		}
		return levels;
	}

	private static Matcher find(String regex, String text) {
		return Pattern.compile(regex).matcher(text);
	}

	private static void add(Map<String, TreeSet<String>> wanted, String atlas, String name) {
		wanted.computeIfAbsent(atlas, k -> new TreeSet<>()).add(name);
	}
}
