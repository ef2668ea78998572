/*
 * Plays through the game as a player would, on the shared app: splash, home menu, level select,
 * intro, board play, goal modes, tutorials, pause, game over and result. The tests run in name
 * order and each one starts from the state the previous one left behind, so job numbers fix the
 * order and renaming a test can break it. Helpers read game fields by reflection and act only
 * through on() or run(). findPath searches the live board for a chain, and arrangePath rewrites a
 * row when no chain exists. move() drags a path and returns the points gained once the board has
 * fully settled.
 */
package com.galravo.petpopmania;

import static com.galravo.petpopmania.GameHarness.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs end to end, in the order a player meets them, through GameApp in a real window
 * (run under Xvfb with ALSOFT_DRIVERS=null). The tests share one app and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Properties seed = new Properties();
		seed.setProperty("LaunchCount", "2"); // GameSetup.init makes this the third launch
		start(seed);
	}

	// ---- helpers over the game screen -------------------------------------------------------

	static PetGameScreen screen() {
		// The cast fails unless the current state is the game screen.
		return (PetGameScreen) state();
	}

	static String gameState() {
		return String.valueOf(get(screen(), "state"));
	}

	static Board board() {
		return (Board) get(screen(), "gameBoard");
	}

	static Tile cell(int col, int row) {
		return board().getCell(col, row);
	}

	static int score() {
		return (Integer) get(screen(), "score");
	}

	/** Taps a NumberBadge held in field name of owner. */
	static void tapBadge(Object owner, String name) {
		int[] p = on(() -> {
			NumberBadge b = (NumberBadge) get(owner, name);
			// The tap lands 12 px inside the badge's corner, on the badge itself.
			return new int[] { b.getX() + 12, b.getY() + 12 };
		});
		tap(p[0], p[1]);
	}

	/** Starts level n as the level select does and waits for its intro to settle. */
	static void enterLevel(int n) {
		// The game screen loads whichever level CurrentLevel names.
		setPrefs("CurrentLevel", n);
		run(() -> app.changeState("StateGame"));
		// The intro's buttons only answer once its phase is Active, so the wait covers the
		// slide-in as well as the level change.
		waitFor("intro of level " + n, 10, () -> state() instanceof PetGameScreen && gameState().equals("Intro")
				&& screen().levelData.level == n && String.valueOf(get(get(screen(), "introScreen"), "phase")).equals("Active"));
	}

	/** Enters level n and presses Play, then waits until the board takes input. */
	static void playLevel(int n) {
		enterLevel(n);
		tapBadge(get(screen(), "introScreen"), "playButton");
		waitFor("board ready", 10, () -> gameState().equals("Wait"));
	}

	static int[] center(Cell c) {
		// The board starts at (4, 70) and its cells are 80 x 89 px. For example, cell (2,3) has
		// its centre at (4+160+40, 70+267+44) = (204, 381).
		return new int[] { 4 + c.col * 80 + 40, 70 + c.row * 89 + 44 };
	}

	static void dragCells(List<Cell> path) {
		int[] xy = new int[path.size() * 2];
		for (int i = 0; i < path.size(); i++) {
			int[] p = center(path.get(i));
			xy[2 * i] = p[0];
			xy[2 * i + 1] = p[1];
		}
		drag(xy);
	}

	/** A chain path of len selectable cells of one kind, through must if given, avoiding specials. */
	static List<Cell> findPath(int len, Cell must) {
		// The search reads the board, so it runs on the render thread. It tries every cell as a
		// start and returns null if no path of that length exists.
		return on(() -> {
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++) {
					List<Cell> path = new ArrayList<>();
					if (extend(path, new Cell(c, r), len, must)) return path;
				}
			return null;
		});
	}

	/**
	 * This is a depth-first search with backtracking. A cell is rejected if it is already used,
	 * not selectable, a special other than must, not touching the last cell (diagonals allowed),
	 * or of a different kind. A rejected branch removes its cell again before returning false.
	 */
	private static boolean extend(List<Cell> path, Cell next, int len, Cell must) {
		Board b = board();
		for (Cell p : path) if (p.sameAs(next)) return false;
		if (!b.isSelectable(next.col, next.row)) return false;
		Tile x = b.getCell(next.col, next.row);
		if (x.special > 1 && !next.sameAs(must)) return false;
		if (!path.isEmpty()) {
			Cell last = path.get(path.size() - 1);
			if (Math.abs(last.col - next.col) > 1 || Math.abs(last.row - next.row) > 1) return false;
			if (!b.getCell(last.col, last.row).sameKind(x)) return false;
		}
		path.add(next);
		if (path.size() == len) {
			// With must null, the first cell checked returns true. Otherwise the path counts only
			// if must is somewhere in it.
			for (Cell p : path) if (must == null || p.sameAs(must)) return true;
		} else {
			for (int dc = -1; dc <= 1; dc++)
				for (int dr = -1; dr <= 1; dr++) {
					Cell n = new Cell(next.col + dc, next.row + dr);
					// The offset (0,0) is tried too, but it fails at once because next is already
					// in the path.
					if (n.col >= 0 && n.col < 8 && n.row >= 0 && n.row < 8 && extend(path, n, len, must)) return true;
				}
		}
		path.remove(path.size() - 1);
		return false;
	}

	/** Makes a chain of len cells in start's row by giving them start's kind. */
	static List<Cell> arrangePath(int len, Cell start) {
		List<Cell> path = new ArrayList<>();
		// The start column is clamped so the run fits in the row. For example, len 3 from column 7
		// uses columns 5, 6 and 7.
		for (int i = 0; i < len; i++) path.add(new Cell(Math.min(start.col, 8 - len) + i, start.row));
		run(() -> {
			Tile.CellType kind = cell(start.col, start.row).getType();
			// plain() also strips specials, brews and overlays, so nothing on the rewritten cells
			// can change the move's outcome.
			for (Cell p : path) if (!p.sameAs(start)) plain(cell(p.col, p.row), kind);
		});
		return path;
	}

	static void plain(Tile c, Tile.CellType kind) {
		c.setType(kind);
		c.specialAnim = null;
		c.specialIcon = null;
		c.brewCount = 0;
		c.overlay = Tile.Overlay.None;
	}

	static List<Cell> path(int len, Cell must) {
		List<Cell> p = findPath(len, must);
		// The fallback rewrites the board; it builds the path in must's row, or in row 0.
		return p != null ? p : arrangePath(len, must != null ? must : new Cell(0, 0));
	}

	static boolean anyPopup(String text) {
		// Popups are matched on their exact text.
		for (Object p : (List<?>) get(screen(), "infoTexts")) if (text.equals(get(p, "text"))) return true;
		return false;
	}

	// ---- the jobs ---------------------------------------------------------------------------

	@Test
	public void job01_splashBarFillsWhileAssetsLoadThenHomeMenu() {
		// These lists sample the bar's progress and its region's flip each frame while the splash
		// is loading.
		List<Double> bar = new ArrayList<>();
		List<Boolean> barFlipped = new ArrayList<>();
		waitFor("home menu", 30, () -> {
			if (state() instanceof SplashScreen && String.valueOf(get(state(), "state")).equals("Loading")) {
				bar.add((Double) get(state(), "loadTime"));
				barFlipped.add(((TextureRegion) get(state(), "loadingFg")).isFlipY());
			}
			return state() instanceof HomeScreen;
		});
		assertTrue("bar grows: " + bar, bar.size() > 2 && bar.get(bar.size() - 1) > bar.get(0));
		// A false flip means the bar was drawn from a region that is not its atlas region.
		assertFalse("bar keeps its atlas region: " + barFlipped, barFlipped.contains(false));
		AssetManager am = app.getAssets();
		// The queue must be empty, and one asset of each kind checked (sound, font, atlas, image)
		// must be loaded.
		assertTrue(on(() -> am.getQueuedAssets() == 0 && am.isLoaded("sounds/break.ogg") && am.isLoaded("fonts/combo.fnt")
				&& am.isLoaded("gecko.pak") && am.isLoaded("background/dialog_top.png")));
		// The splash releases logo.pak shortly after it leaves.
		waitFor("logo released", 2, () -> !am.isLoaded("logo.pak"));

		run(() -> app.resize(960, 960)); // a window that is not 2:3: the scene sits in a viewport
		try {
			// The pointer unprojected by the app must equal the touch point the app tracks, even
			// when the scene is letterboxed.
			assertEquals("cursor follows the pointer in the scene viewport", on(() -> {
				Vector3 pointer = new Vector3(com.badlogic.gdx.Gdx.input.getX(), com.badlogic.gdx.Gdx.input.getY(), 0);
				app.unprojectTouch(pointer);
				return pointer;
			}), on(() -> new Vector3((Vector3) get(app, "touchPoint"))));
		} finally {
			// The original size is restored so the fixed tap positions in later jobs still hit
			// their targets.
			run(() -> app.resize(640, 960));
		}
	}

	@Test
	public void job02_homeMenuTitleTogglesButtonsShareOfferAndBack() {
		waitFor("titles in", 5, () -> String.valueOf(get(state(), "state")).equals("Active"));
		HomeScreen home = (HomeScreen) state();
		// These are the title words' resting x positions once they have slid in.
		assertArrayEquals(new int[] { 338, 42, 214 }, on(() -> new int[] { (Integer) get(home, "popX"), (Integer) get(home, "petX"), (Integer) get(home, "maniaX") }));
		// The seeded 2 plus one launch makes this the third launch, which shows the share offer.
		assertEquals(3, intPref("LaunchCount"));
		Music music = (Music) get(home, "bgMusic");
		assertTrue("share offer on the third launch", (Boolean) get(home, "showInstruction"));
		tap(353, 849); // the first tap only closes the offer
		assertFalse((Boolean) get(home, "showInstruction"));
		assertTrue(on(music::isPlaying));
		// With the offer closed, these taps turn off music and then effects, and both are saved as
		// false.
		tap(353, 849);
		tap(239, 849);
		assertFalse(on(music::isPlaying));
		assertFalse(on(() -> prefs().getBoolean("Music", true) || prefs().getBoolean("Effect", true)));
		// This tap asks the host to show the leaderboard.
		tap(364, 612);
		waitFor("achievements", 2, () -> called("showLeaderboard"));
		tap(320, 400);
		waitFor("level select", 3, () -> state() instanceof LevelSelectScreen);
		key(Input.Keys.BACK);
		waitFor("menu again", 5, () -> state() == home && String.valueOf(get(home, "state")).equals("Active"));
		// Back on the menu, the music toggle must still show the mute image, and sound must stay
		// off.
		assertSame(get(home, "btnMusicMute"), get(get(home, "musicToggle"), "region"));
		assertFalse((Boolean) get(home, "effectOn"));
		assertFalse(on(music::isPlaying));
		tap(10, 10); // the offer is up again for this launch
		tap(353, 849);
		tap(239, 849);
		assertTrue(on(music::isPlaying));
		// Toggling both again restores sound, and both preferences are saved as true.
		assertTrue(on(() -> prefs().getBoolean("Music", false) && prefs().getBoolean("Effect", false)));
		key(Input.Keys.BACK);
		// Back on the home menu asks the host to confirm exit rather than leaving.
		assertTrue(called("showExitConfirm"));
	}

	@Test
	public void job03_levelSelectBadgesPagingAndChoice() {
		// This unlocks levels 2 and 3 and gives levels 1 and 2 saved stars.
		setPrefs("Active2", true, "Active3", true, "Star1", 3, "Star2", 1, "CurrentLevel", 1);
		run(() -> app.changeState("StateLevel"));
		waitFor("level select", 5, () -> state() instanceof LevelSelectScreen && String.valueOf(get(state(), "state")).equals("Wait"));
		LevelSelectScreen select = (LevelSelectScreen) state();
		List<?> stars = (List<?>) get(select, "starCounts");
		assertEquals(120, stars.size());
		// -1 marks level 4 as locked, as opposed to 0 for unlocked with no stars.
		assertEquals("[3, 1, 0, -1]", stars.subList(0, 4).toString());
		List<?> badges = (List<?>) get(select, "levelButtons");
		assertSame(get(select, "lockedIcon"), get(badges.get(3), "region"));
		assertSame(get(select, "lockedIcon"), get(badges.get(119), "region"));
		assertNotSame(get(select, "lockedIcon"), get(badges.get(2), "region"));
		// Each entry is {press x, release x, label, expected scrollBase}. A 150 px drag turns the
		// page, while a 50 px drag leaves it, so the page reads 640, then 640, then 0.
		int[][] drags = { { 500, 350, 150, 640 }, { 300, 350, -50, 640 }, { 300, 450, -150, 0 } };
		for (int[] d : drags) {
			drag(d[0], 400, (d[0] + d[1]) / 2, 400, d[1], 400);
			waitFor("slide " + d[2], 3, () -> String.valueOf(get(select, "state")).equals("Wait") && (Integer) get(select, "scrollBase") == d[3]);
			// Each page holds 12 badges, so the first badge of page scrollBase/640 must sit at x
			// 38. For example, scrollBase 640 gives badge 12.
			assertEquals(38, (int) on(() -> ((NumberBadge) badges.get(d[3] / 640 * 12)).getX()));
		}
		tap(118, 337); // level 4, locked
		pause(0.5);
		assertSame(select, state());
		// The tap on the locked level leaves both the screen and CurrentLevel unchanged.
		assertEquals(1, intPref("CurrentLevel"));
		tapBadge(select, "homeButton");
		waitFor("menu", 3, () -> state() instanceof HomeScreen);
		run(() -> app.changeState("StateLevel"));
		waitFor("level select", 5, () -> state() == select && String.valueOf(get(select, "state")).equals("Wait"));
		// On the first page, (318, 170) is level 2, which was unlocked above.
		tap(318, 170); // level 2
		waitFor("game", 3, () -> state() instanceof PetGameScreen);
		assertEquals(2, intPref("CurrentLevel"));
	}

	@Test
	public void job04_levelIntroMissionBoostersAndPlay() {
		String[] modes = { "Brew", "CellType", "Fall", "Kill", "Block" };
		// Each level is paired with the mode at the same index.
		int[] levels = { 14, 9, 21, 22, 12 };
		for (int i = 0; i < levels.length; i++) {
			enterLevel(levels[i]);
			LevelData d = screen().levelData;
			assertEquals(modes[i], d.mode.toString());
			// The target is chosen to match the mode; for Fall it is the boats plus the keys.
			int target = new int[] { d.brewTarget, d.cellTypeTarget, d.boatCount + d.keyCount, d.monsterTarget, d.blockTarget }[i];
			assertTrue(modes[i] + " mission count shown", target > 0);
		}
		// 14 coins buy two boosters at 6 each and leave 2.
		setPrefs("Coin", 14, "BoosterHelp", true, "Star3", 2);
		enterLevel(3);
		Object intro = get(screen(), "introScreen");
		assertEquals(2, get(intro, "starCount"));
		assertEquals(14, get(intro, "coins"));
		assertTrue("booster help once", (Boolean) get(intro, "showInstruction"));
		tapBadge(intro, "boosterButtonLeft"); // only closes the help
		assertFalse((Boolean) get(intro, "showInstruction"));
		// The left booster takes the coins to 8 and the middle one takes them to 2.
		tapBadge(intro, "boosterButtonLeft");
		tapBadge(intro, "boosterButtonMid");
		tapBadge(intro, "boosterButtonRight"); // 2 coins left: refused
		assertEquals("1 1 0 2", on(() -> ((NumberBadge) get(intro, "boosterButtonLeft")).getCount() + " "
				+ ((NumberBadge) get(intro, "boosterButtonMid")).getCount() + " " + ((NumberBadge) get(intro, "boosterButtonRight")).getCount()
				+ " " + get(intro, "savedCoins")));
		pause(0.3);
		tapBadge(intro, "playButton");
		waitFor("board ready", 10, () -> gameState().equals("Wait"));
		// The 2 coins are only saved once Play is pressed.
		assertEquals(2, intPref("Coin"));
		// This collects the special number of each icon-mode cell. The two boosters bought must
		// appear as a 4 and a 2.
		String specials = on(() -> {
			String s = "";
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++)
					if (cell(c, r).iconMode) s += cell(c, r).special;
			return s;
		});
		assertTrue(specials, specials.length() == 2 && specials.contains("4") && specials.contains("2"));
	}

	static int countSpecials(boolean icon) {
		return on(() -> {
			int n = 0;
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++)
					if (cell(c, r).special > 1 && cell(c, r).iconMode == icon) n++;
			return n;
		});
	}

	static Cell iconSpecial() {
		return on(() -> {
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++)
					if (cell(c, r).iconMode) return new Cell(c, r);
			return null;
		});
	}

	static void settle() {
		// The board is settled once it waits for input, no effects are left, and no points are
		// still flying to the score.
		waitFor("board settled", 15, () -> gameState().equals("Wait") && ((List<?>) get(screen(), "effectList")).isEmpty()
				&& !(Boolean) get(screen(), "pointsLeaving") && !(Boolean) get(screen(), "pointsAnimating"));
	}

	/** Plays path as one move and returns the score it brought once the board settles. */
	static int move(List<Cell> path) {
		int before = score();
		dragCells(path);
		settle();
		return score() - before;
	}

	/** Cells of path's last cell's row (horizontal thunder) or 3x3 block (boom) that a strike clears. */
	static int struck(List<Cell> path, boolean boom) {
		Cell last = path.get(path.size() - 1);
		int n = 0;
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++) {
				// A boom hits the 3x3 block around the last cell and a thunder hits its whole row.
				// Cells of the chain itself are not counted. For example, a 3-cell chain lying in
				// the thunder's row strikes 5 more cells.
				boolean hit = boom ? Math.abs(c - last.col) <= 1 && Math.abs(r - last.row) <= 1 : r == last.row;
				boolean inChain = false;
				for (Cell p : path) inChain |= p.col == c && p.row == r;
				if (hit && !inChain) n++;
			}
		return n;
	}

	@Test
	public void job05_playChainsSpecialsHintRefreshAndWitches() {
		playLevel(3);
		PetGameScreen s = screen();
		set(s, "hintCells", null);
		set(s, "hintTimer", 4.9);
		waitFor("hint", 2, () -> get(s, "hintCells") != null);
		assertTrue(on(() -> ((List<?>) get(s, "hintCells")).size() >= 3));

		List<Cell> p = path(4, null);
		int moves = s.moves;
		int score = score();
		int[] a = center(p.get(0)), b = center(p.get(1)), c = center(p.get(2)), d = center(p.get(3));
		int chain = on(() -> {
			s.touchDown(a[0], a[1], 0, 0);
			s.touchDragged(b[0], b[1], 0);
			s.touchDragged(c[0], c[1], 0);
			s.touchDragged(d[0], d[1], 0);
			s.touchDragged(c[0], c[1], 0); // back onto the chain cuts its end
			int n = ((List<?>) get(s, "selectedCells")).size();
			s.touchUp(c[0], c[1], 0, 0);
			return n;
		});
		// Four cells were entered, but moving back to the third cut the last one, leaving a chain
		// of 3.
		assertEquals(3, chain);
		List<Cell> cut = p.subList(0, 3);
		waitFor("chain removed", 3, () -> cut.stream().allMatch(x -> cell(x.col, x.row).isEmpty()));
		settle();
		// A chain of three scores 150 and costs exactly one move.
		assertEquals(score + 150, score());
		assertEquals(moves - 1, s.moves);
		// The refill must leave no empty cell.
		assertEquals(0, (int) on(() -> {
			int empty = 0;
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 8; y++)
					if (cell(x, y).isEmpty()) empty++;
			return empty;
		}));

		run(() -> board().prepareStart(0, 1, 0)); // a thunder
		p = path(3, iconSpecial());
		// Any chain through the special scores 400 plus 50 for each cell the strike clears beyond
		// the chain.
		assertEquals("thunder clears the row", 400 + 50 * struck(p, false), move(p));
		run(() -> board().prepareStart(1, 0, 0)); // a boom
		p = path(3, iconSpecial());
		assertEquals("boom clears the block", 400 + 50 * struck(p, true), move(p));
		PetChain bolt = on(() -> new PetChain(app, s, (TextureAtlas) get(s, "spritePak"), "thunder", new Cell(3, 3),
				PetChain.Direction.Right, 0.1F, 8, 8));
		set(bolt, "currentIndex", 4); // frames ran out just before the duration (float drift)
		// The bolt was built with its index already at the end of its frames, and update must cope
		// with that.
		run(bolt::update);

		int specials = countSpecials(false);
		// A chain of seven scores 650 and adds one new non-icon special.
		assertEquals("combo rule", 650, move(path(7, null)));
		assertEquals("a special from the sixth cell", specials + 1, countSpecials(false));

		boolean refreshed = false;
		// Column 0 rows 0-2 hold the only chain, walled off by monster2 cells. The rest repeats
		// four kinds in a pattern that makes no group. The refill is random and may create a group
		// itself, so the setup is retried up to four times until the board has to be refreshed.
		for (int tries = 0; tries < 4 && !refreshed; tries++) {
			run(() -> { // no group anywhere but one chain, walled off from the rest
				for (int x = 0; x < 8; x++)
					for (int y = 0; y < 8; y++)
						plain(cell(x, y), x == 0 && y < 3 ? Tile.CellType.Type1
								: (x == 1 && y < 4) || (x == 0 && y == 3) ? Tile.CellType.monster2
										: Tile.CellType.values()[1 + (x + 2 * y) % 4]);
			});
			dragCells(java.util.Arrays.asList(new Cell(0, 0), new Cell(0, 1), new Cell(0, 2)));
			waitFor("after move", 5, () -> gameState().matches("Wait|RefreshBoard"));
			refreshed = gameState().equals("RefreshBoard");
		}
		assertTrue(refreshed);
		waitFor("refreshed", 5, () -> gameState().equals("Wait"));
		// After the refresh, the board must offer a group again.
		assertFalse(on(() -> board().pickMatchGroup().isEmpty()));

		playLevel(22); // witches, MaxItem 1
		// Raising every monster's witchTime each frame pushes one of them to cast within the wait.
		waitFor("a spell", 10, () -> {
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 8; y++)
					if (board().isMonsterAt(x, y)) cell(x, y).witchTime = 99;
			return (Boolean) get(screen(), "witchActive");
		});
		Cell target = (Cell) get(screen(), "witchCell");
		waitFor("spell lands", 3, () -> !(Boolean) get(screen(), "witchActive"));
		assertEquals(1, get(screen(), "witchCount"));
		// The spell's target cell ends up locked, and exactly one spell is counted.
		assertTrue(on(() -> cell(target.col, target.row).lockLevel > 0));
	}

	@Test
	public void job06_goalCountersMissionCompleteMagicTimeAndTimeOut() {
		playLevel(14); // Brew: three brews at (3,3), (7,3) and (3,6)
		PetGameScreen s = screen();
		assertEquals(3, s.levelData.brewTarget);
		run(() -> {
			// plain() removes the other two brews, leaving only the one at (3,3), and three moves
			// remain.
			for (Cell b : new Cell[] { new Cell(7, 3), new Cell(3, 6) }) plain(cell(b.col, b.row), cell(b.col, b.row).getType());
			cell(3, 3).brewCount = 3; // the last brew empties with a chain of three through it
			s.moves = 3;
		});
		dragCells(path(3, new Cell(3, 3)));
		List<String> seen = new ArrayList<>();
		waitFor("result dialog", 30, () -> {
			String st = gameState();
			// States are recorded only when they change, and each popup text is recorded once, so
			// the list reads as a flow.
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(st)) seen.add(st);
			for (String text : new String[] { "Mission Complete!", "Magic Time!" })
				if (!seen.contains(text) && anyPopup(text)) seen.add(text);
			return st.equals("FinishGame");
		});
		assertEquals(1, s.levelData.brewDone);
		String flow = seen.toString();
		// The finish must go from the mission popup through Magic Time and the automatic moves to
		// the result.
		assertTrue(flow, flow.matches(".*MissionComplete.*Mission Complete!.*Magic Time!.*SplashTime.*AutoMove.*AutoMovePoint1.*BeforeFinish, FinishGame]"));
		// Magic Time uses up all the moves that were left.
		assertEquals(0, s.moves);
		assertNotNull(get(s, "finishScreen"));

		playLevel(4); // timed Score level
		double left = (Double) get(s, "timeLeft");
		pause(0.5);
		// The timed level's clock must run by more than 0.3 s during the half-second pause.
		assertTrue((Double) get(s, "timeLeft") < left - 0.3);
		set(s, "timeLeft", 9.0);
		waitFor("low-time warning", 2, () -> (Boolean) get(s, "lowTimeRunning"));
		run(() -> { s.onPause(); s.onResume(); }); // the app goes to the background and back
		assertEquals("PauseGame", gameState());
		// Returning from the background pauses the game, and the warning stops until Continue is
		// pressed.
		assertFalse("no warning while paused", (Boolean) get(s, "lowTimeRunning"));
		waitFor("pause", 3, () -> phase(get(s, "pauseScreen"), "phase").equals("Active"));
		tapBadge(get(s, "pauseScreen"), "continueButton");
		waitFor("warning again after Continue", 3, () -> gameState().equals("Wait") && (Boolean) get(s, "lowTimeRunning"));
		set(s, "timeLeft", 0.3);
		waitFor("out of time", 3, () -> gameState().equals("GameOver"));
		assertNotNull(get(s, "gameOverScreen"));
	}

	@Test
	public void job07_tutorialsStepThroughTheirPatternsAndTexts() {
		for (int n : new int[] { 1, 2, 5, 7, 8, 11, 13, 15 }) {
			playLevel(n);
			LevelData d = screen().levelData;
			assertTrue("tutorial on " + n, d.tutorialActive);
			assertEquals(d.patterns.size(), d.messages.size());
			for (int step = 0; step < d.patterns.size(); step++) {
				final int st = step;
				// Each step's hint must be exactly that step's pattern.
				assertEquals(d.patterns.get(step).toString(), on(() -> get(screen(), "hintCells").toString()));
				// Steps that wait for a tap advance on a tap near the bottom. Other steps advance
				// when their pattern is dragged.
				if (d.tapToContinue) tap(320, 900);
				else dragCells(d.patterns.get(step));
				// A step is done once the tutorial moves past it, or ends, and the board waits
				// again.
				waitFor("level " + n + " step " + step, 10, () -> (d.tutorialStep > st || !d.tutorialActive) && gameState().equals("Wait"));
			}
			assertFalse("tutorial " + n + " done", d.tutorialActive);
		}
	}

	static String phase(Object dialog, String field) {
		return String.valueOf(get(dialog, field));
	}

	static String layout() {
		return on(() -> {
			String t = "";
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++) t += cell(c, r).getType() + ",";
			return t;
		});
	}

	@Test
	public void job08_pauseContinueRetryHomeAndToggles() {
		playLevel(3);
		PetGameScreen s = screen();
		String board = layout();
		// Fail3 is reset so that the retry below shows up as exactly 1.
		setPrefs("Fail3", 0);
		tapBadge(s, "pauseButton");
		waitFor("pause", 3, () -> gameState().equals("PauseGame") && phase(get(s, "pauseScreen"), "phase").equals("Active"));
		// Going to the background while paused must leave the game paused.
		run(() -> { s.onPause(); s.onResume(); }); // the app goes to the background and back
		Object pause = get(s, "pauseScreen");
		tapBadge(pause, "musicButton");
		tapBadge(pause, "soundButton");
		assertEquals("PauseGame", gameState());
		assertFalse(on(() -> prefs().getBoolean("Music", true) || prefs().getBoolean("Effect", true)));
		tapBadge(pause, "continueButton");
		waitFor("continue", 3, () -> gameState().equals("Wait"));
		// Continuing restores the same board, with sound still off.
		assertEquals(board, layout());
		assertFalse((Boolean) get(s, "soundOn"));
		Music music = (Music) get(s, "backgroundMusic");
		assertFalse(on(music::isPlaying));

		key(Input.Keys.BACK);
		waitFor("pause", 3, () -> gameState().equals("PauseGame") && phase(get(s, "pauseScreen"), "phase").equals("Active"));
		Object pause2 = get(s, "pauseScreen");
		tapBadge(pause2, "musicButton");
		tapBadge(pause2, "soundButton");
		// Retry counts a failure, shows an interstitial, returns to the intro, and sound is back
		// on after the toggles above.
		tapBadge(pause2, "retryButton");
		assertEquals(1, intPref("Fail3"));
		waitFor("restart", 3, () -> gameState().equals("Intro"));
		assertTrue(called("showInterstitial"));
		assertTrue((Boolean) get(s, "soundOn"));
		assertTrue(on(music::isPlaying));

		waitFor("intro", 3, () -> phase(get(s, "introScreen"), "phase").equals("Active"));
		tapBadge(get(s, "introScreen"), "playButton");
		waitFor("board ready", 5, () -> gameState().equals("Wait"));
		tapBadge(s, "pauseButton");
		waitFor("pause", 3, () -> gameState().equals("PauseGame") && phase(get(s, "pauseScreen"), "phase").equals("Active"));
		tapBadge(get(s, "pauseScreen"), "homeButton");
		waitFor("menu", 3, () -> state() instanceof HomeScreen);
	}

	@Test
	public void job09_gameOverCountsUpCountsFailReportsAndRetryHome() {
		setPrefs("Score3", 777, "Fail3", 5, "CurrentLevel", 3);
		run(() -> app.changeState("StateGame"));
		// Pausing and resuming while the screen is still loading must not stop it from reaching
		// the intro.
		run(() -> { // the app goes to the background and back while the screen is loading
			assertEquals("Loading", gameState());
			screen().onPause();
			screen().onResume();
		});
		// Retry runs first and leaves the screen in its intro; home runs second and needs a fresh
		// playLevel.
		for (String button : new String[] { "retryButton", "homeButton" }) {
			if (!(state() instanceof PetGameScreen)) playLevel(3);
			else {
				waitFor("intro", 3, () -> gameState().equals("Intro") && phase(get(screen(), "introScreen"), "phase").equals("Active"));
				tapBadge(get(screen(), "introScreen"), "playButton");
				waitFor("board ready", 5, () -> gameState().equals("Wait"));
			}
			PetGameScreen s = screen();
			// A single move left means this chain ends the level short of its goal.
			run(() -> s.moves = 1);
			dragCells(path(3, null));
			waitFor("game over", 8, () -> gameState().equals("GameOver"));
			Object over = get(s, "gameOverScreen");
			// The game-over screen shows the saved best score, 777.
			assertEquals(777, get(over, "highScore"));
			// Each game over adds a failure to Fail3: 5 becomes 6 and then 7.
			assertEquals(button.startsWith("retry") ? 6 : 7, intPref("Fail3"));
			// The reported value is (3000 - score) / 10. For example, a score of 150 reports 285.
			assertTrue(calls.toString(), called("sendEvent 3 " + (3000 - score()) / 10));
			List<String> phases = new ArrayList<>();
			waitFor("score counted up", 3, () -> {
				String ph = phase(over, "phase");
				if (!phases.contains(ph)) phases.add(ph);
				return ph.equals("Active");
			});
			// The count-up phase must pass before the buttons become active.
			assertTrue(phases.toString(), phases.contains("IncreasePoint"));
			tapBadge(over, button);
		}
		waitFor("menu", 3, () -> state() instanceof HomeScreen);
		assertTrue(called("showInterstitial"));
	}

	@Test
	public void job10_resultStarsCoinsHighScoreShareNextAndReports() {
		// The setup saves 3 stars, 10 coins, no score, 2 failures and a locked level 7.
		setPrefs("Star6", 3, "Coin", 10, "Score6", 0, "Fail6", 2, "Active7", false);
		playLevel(6);
		PetGameScreen s = screen();
		run(() -> {
			// These thresholds make two chains of 150 (300 points) worth exactly 2 stars.
			s.levelData.star1Score = 100;
			s.levelData.star2Score = 250;
			s.levelData.star3Score = 100000;
			s.moves = 2;
		});
		assertEquals(150, move(path(3, null))); // a move's points land after its goal check
		// The second chain uses the last move and ends the level.
		dragCells(path(3, null));
		waitFor("result", 10, () -> gameState().equals("FinishGame"));
		Object result = get(s, "finishScreen");
		int score = score();
		assertEquals(300, score);
		assertEquals(2, get(result, "starCount"));
		// The saved 3 stars are kept even though this result earned 2. Coins rise by 2, the score
		// is saved, failures reset to 0, and level 7 unlocks.
		assertEquals(3, intPref("Star6"));
		assertEquals(12, intPref("Coin"));
		assertEquals(score, intPref("Score6"));
		assertEquals(0, intPref("Fail6"));
		assertTrue(on(() -> prefs().getBoolean("Active7", false)));
		// The host receives the level, 0, the score and the stars.
		assertTrue(called("reportScore 6 0 " + score + " 2"));
		assertTrue(called("reportProgress 6"));
		assertTrue((Boolean) get(result, "newHighScore"));
		waitFor("result shown", 5, () -> phase(result, "state").equals("Active"));
		tapBadge(result, "shareButton");
		// Sharing reports the score, 1, the level and the stars.
		waitFor("shared", 2, () -> called("reportEventDetail " + score + " 1 6 2"));
		tapBadge(result, "shareButton");
		pause(0.3);
		// Only the first share adds a coin, so 12 becomes 13 and no more.
		assertEquals(13, intPref("Coin"));
		tapBadge(result, "nextButton");
		// Next starts level 7 on the same screen and saves it as the current level.
		waitFor("next level", 3, () -> gameState().equals("Intro") && s.levelData.level == 7);
		assertEquals(7, intPref("CurrentLevel"));
	}
}
