/*
 * Tests the board rules by building boards from level rows and calling Board directly, with no
 * window. The screen is a PetGameScreen subclass whose board sound only counts calls. load()
 * writes the mode, type and rows into the shared level before Board.loadLevel reads it, so tests
 * can set counts first and read the targets the board computed afterwards. column() and count()
 * read the result back as letters and totals.
 */
package com.galravo.petpopmania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galravo.petpopmania.Tile.CellType;
import com.galravo.petpopmania.Tile.Overlay;
import com.galravo.petpopmania.LevelData.LevelMode;

/**
 * Board rules on boards loaded from level rows, with no window: groups, gravity, slides, refill,
 * shuffle, goal checks and the cell codes.
 */
public class BoardTest {
	/**
	 * L is a row of eight lockers. R is a row of eight random-kind codes.
	 */
	private static final String L = "LLLLLLLL";
	private static final String R = "00000000";
	private int sounds;
	/**
	 * Counting sounds lets the brew test check that opening a brew plays exactly one.
	 */
	private final PetGameScreen screen = new PetGameScreen(new GameApp(new DesktopLauncher())) {
		@Override
		public void playBoardSound() {
			sounds++;
		}
	};
	/**
	 * The level persists across load() calls in one test, so fields set earlier, such as
	 * monsterTwo, carry into later loads.
	 */
	private LevelData level = new LevelData();

	/**
	 * Loads rows of 8 six-digit codes, or of 8 letters: 1-6 a kind, 0 a random kind (1 to 4),
	 * . empty, H hole, L locker.
	 */
	private Board load(LevelMode mode, String... rows) {
		level.mode = mode;
		// Type 4 limits random cells to kinds 1 to 4, which the tests' regexes assume.
		level.type = 4;
		for (int r = 0; r < 8; r++) {
			// Rows with commas are codes used as given. Letter rows get a fresh array that the
			// loop below fills.
			level.rows[r] = rows[r].contains(",") ? rows[r].split(",") : new String[8];
			for (int c = 0; c < 8 && !rows[r].contains(","); c++) {
				char ch = rows[r].charAt(c);
				// Each letter becomes a two-digit code followed by "0000". For example '3' gives
				// "030000", 'L' gives "140000", and '0' gives "000000", which is a random kind.
				level.rows[r][c] = String.format("%02d0000", ch == '.' ? 16 : ch == 'H' ? 13 : ch == 'L' ? 14 : ch - '0');
			}
		}
		Board board = new Board(screen);
		board.loadLevel(level);
		// PetGameScreen resets the flags before each gravity pass.
		board.resetCellFlags();
		return board;
	}

	/** One column top to bottom as letters: a kind's digit, . empty, H hole, L locker. */
	private static String column(Board board, int col) {
		StringBuilder s = new StringBuilder();
		for (int row = 0; row < 8; row++) {
			CellType t = board.getCell(col, row).getType();
			// A kind prints as the digit of its ordinal. Any other unmatchable type that is
			// neither empty nor a hole also prints as L.
			s.append(Board.isMatchable(t) ? (char) ('0' + t.ordinal()) : t == CellType.sqEmpty ? '.' : t == CellType.Hole ? 'H' : 'L');
		}
		return s.toString();
	}

	private static int count(Board board, CellType type) {
		int n = 0;
		for (Tile[] col : board.getCells())
			for (Tile cell : col) n += cell.isType(type) ? 1 : 0;
		return n;
	}

	@Test
	public void groupJoinsThreeSelectablePetsOfOneKind() {
		// Row 0 puts Type1, Type1 beside Type2. A vertical line of Type3 sits at (4,0)-(4,2).
		// Type4 sits at (6,0), (7,0) and (7,1).
		Board b = load(LevelMode.Score, "112L3L44", "LLLL3LL4", "LLLL3LLL", L, L, L, L, L);
		assertTrue("two of a kind beside another kind", b.findConnectedGroup(new Cell(0, 0)).isEmpty());
		Pattern group = b.findConnectedGroup(new Cell(4, 0));
		assertEquals(3, group.size());
		for (Cell c : group) assertEquals(CellType.Type3, b.getCell(c.col, c.row).getType());
		// Locking (7,1) leaves the Type4 group at two cells, which is below three, so no group
		// forms.
		b.getCell(7, 1).lockLevel = 1;
		assertTrue("a locked pet does not join", b.findConnectedGroup(new Cell(6, 0)).isEmpty());
		b.getCell(7, 1).brewCount = 2;
		assertEquals("a brewing pet does, though locked", 3, b.findConnectedGroup(new Cell(6, 0)).size());
	}

	@Test
	public void gravityDropsPetsToLocksAndRefillFillsTheTopThroughHoles() {
		// Column 0 starts as 1, 2, ., ., 3, ., L, . top to bottom. Column 1 starts as a hole over
		// one empty cell.
		Board b = load(LevelMode.Score, "1HLLLLL5", "2.LLLLL5", ".LLLLLL5", ".LLLLLLL", "3LLLLLLL", ".LLLLLLL", L, ".LLLLLLL");
		assertTrue(b.applyGravity());
		b.applySlides();
		// The pets drop onto the locker at row 6. The cell below the locker stays empty because
		// nothing can fall through it.
		assertEquals("...123L.", column(b, 0));
		assertTrue(b.refillBoard());
		assertTrue(column(b, 0), column(b, 0).matches("[1-4]{3}123L\\."));
		assertTrue(column(b, 1), column(b, 1).matches("H[1-4]LLLLLL"));
		// fromRow -1 means the new pet enters from above the board, past the hole at row 0.
		assertEquals("the refill falls from above the hole", -1, b.getCell(1, 1).fromRow);
	}

	@Test
	public void petSlidesSidewaysOnlyIntoAShelteredGap() {
		// Column 3 is empty from top to bottom and is reached by the refill. Column 0's only gap
		// sits under a locker, and column 6's gap sits under a hole.
		Board b = load(LevelMode.Score, "LLL.LL15", "LLL.LL25", "LLL.LL35", "LLL.LL4L", "LLL.LL1L", "LLL.LL2L", "L1L.11HL", ".LL.LL.L");
		assertTrue(b.hasSlidePossible());
		assertTrue(b.applyGravity());
		b.applySlides();
		// The Type1 at (1,6) slides diagonally into (0,7), which is sheltered by the locker above
		// it.
		assertEquals("LLLLLLL1", column(b, 0));
		assertEquals("LLLLLL.L", column(b, 1));
		assertEquals("under a hole with pets above", "123412H1", column(b, 6));
		assertEquals("a gap the refill reaches is left to it", "LLLLLL1L", column(b, 4));
	}

	@Test
	public void shuffleKeepsTheKindsAndLockedPetsAndMakesAGroup() {
		Board b = load(LevelMode.Score, R, R, R, R, R, R, R, R);
		int[] kinds = new int[7];
		for (int col = 0; col < 8; col++)
			for (int row = 0; row < 8; row++) {
				// No two neighbours share a kind, so there is no group.
				b.getCell(col, row).setType(Tile.fromCode(1 + col % 2 + 2 * (row % 2)));
				kinds[1 + col % 2 + 2 * (row % 2)]++;
			}
		// The locked cell at (0,0) must keep its Type1 through the shuffle.
		b.getCell(0, 0).lockLevel = 1;
		assertTrue(b.pickMatchGroup().isEmpty());
		assertTrue(b.shuffleBoard());
		assertFalse(b.pickMatchGroup().isEmpty());
		int[] after = new int[7];
		for (Tile[] col : b.getCells())
			for (Tile cell : col) after[cell.getType().ordinal()]++;
		// The kinds are counted by ordinal, so the shuffle must keep exactly 16 of each kind.
		assertArrayEquals(kinds, after);
		assertEquals(CellType.Type1, b.getCell(0, 0).getType());
	}

	/**
	 * Row 0 and the start of row 1 carry codes whose meanings the next test asserts one by one.
	 * The rest of the board is random kinds.
	 */
	private static final String[] CODES = {
			"070000,011000,022300,030800,040012,170000,130000,120000",
			"080000,090000,160000,010100,000000,000000,000000,000000", R, R, R, R, R, R };

	@Test
	public void cellCodesGiveKindOverlayDecorAndBrew() {
		Board b = load(LevelMode.Score, CODES);
		Tile monster3 = b.getCell(0, 0), ice1 = b.getCell(1, 0), ice2 = b.getCell(2, 0), caged = b.getCell(3, 0),
				brew = b.getCell(4, 0), locker2 = b.getCell(5, 0), monster2 = b.getCell(7, 0), chain = b.getCell(3, 1);
		assertEquals(CellType.monster3, monster3.getType());
		assertEquals(3, monster3.monsterStage);
		assertEquals(1, monster3.lockLevel);
		assertEquals(Overlay.icon_ice, ice1.overlay);
		assertEquals(1, ice1.overlayLevel);
		assertEquals(CellType.Type2, ice2.getType());
		assertEquals(2, ice2.overlayLevel);
		assertEquals(1, ice2.iceLevel);
		assertEquals(0, ice2.chainLevel);
		assertEquals(2, caged.iceLevel);
		assertEquals(2, caged.chainLevel);
		assertEquals(1, caged.lockLevel);
		assertEquals(12, brew.brewCount);
		assertEquals(1, brew.lockLevel);
		assertEquals(CellType.locker, locker2.getType());
		assertEquals(2, locker2.lockLevel);
		assertEquals(CellType.Hole, b.getCell(6, 0).getType());
		assertEquals(2, monster2.monsterStage);
		assertEquals(0, monster2.lockLevel);
		assertEquals(CellType.fall2, b.getCell(0, 1).getType());
		assertEquals(CellType.fall1, b.getCell(1, 1).getType());
		assertEquals(CellType.sqEmpty, b.getCell(2, 1).getType());
		assertEquals(1, chain.chainLevel);
		assertEquals(1, chain.lockLevel);
		// A random code gives a kind from 1 to 4 because load() sets the level type to 4.
		assertTrue(Board.isMatchable(b.getCell(7, 7).getType()) && b.getCell(7, 7).getType().ordinal() <= 4);
	}

	@Test
	public void loadCountsEachModesTargetsAndGoalChecksClearWhenTheyAreGone() {
		// Two monsters are placed, at (0,0) and (7,0), and three more are still to come, which
		// makes the target of 5.
		level.monsterTwo = 3;
		load(LevelMode.Kill, CODES);
		assertEquals("placed and still to come", 5, level.monsterTarget);
		load(LevelMode.Block, CODES);
		// The two chained cells, (3,0) and (3,1), make the block target. The goal clears once both
		// chain levels are 0.
		assertEquals(2, level.blockTarget);
		load(LevelMode.Brew, CODES);
		assertEquals(1, level.brewTarget);
		Board b = load(LevelMode.CellType, CODES);
		// The two iced cells, (1,0) and (2,0), make the cell-type target. Clearing their overlays
		// below finishes that goal.
		assertEquals(2, level.cellTypeTarget);

		assertFalse(b.isCellTypeGoalDone());
		b.getCell(1, 0).setOverlayCode(0);
		b.getCell(2, 0).setOverlayCode(0);
		assertTrue(b.isCellTypeGoalDone());
		assertFalse(b.isKillGoalDone());
		b.clearCell(0, 0);
		b.clearCell(7, 0);
		assertTrue(b.isKillGoalDone());
		assertFalse(b.isBlockGoalDone());
		b.getCell(3, 0).chainLevel = 0;
		b.getCell(3, 1).chainLevel = 0;
		assertTrue(b.isBlockGoalDone());
		assertFalse(b.isBrewGoalDone());
		b.getCell(4, 0).brewCount = 0;
		assertTrue(b.isBrewGoalDone());
		assertFalse(b.isFallGoalDone());
		b.clearCell(0, 1);
		b.clearCell(1, 1);
		assertTrue(b.isFallGoalDone());
	}

	@Test
	public void brewOpensWhenAMoveBringsItsCountToZero() {
		// (0,0) holds a brew with count 2 and (1,0) holds a brew with count 5.
		Board b = load(LevelMode.Brew, "010002,020005,000000,000000,000000,000000,000000,000000", R, R, R, R, R, R, R);
		// Clearing the preview first ensures that only the two previews set below are applied by
		// onMoveMade.
		b.clearPreview();
		// A chain of three through both, as PetGameScreen previews it.
		b.getCell(0, 0).brewPreview = 0;
		b.getCell(1, 0).brewPreview = 2;
		// The preview does not change the count until the move is made.
		assertEquals(2, b.getCell(0, 0).brewCount);
		b.onMoveMade();
		assertEquals(0, b.getCell(0, 0).brewCount);
		assertEquals(0, b.getCell(0, 0).lockLevel);
		// onMoveMade takes each brew's preview as its new count. At 0 the brew opens and unlocks,
		// and brewDone and the sound each rise by one. At 2 the brew stays locked.
		assertEquals(2, b.getCell(1, 0).brewCount);
		assertEquals(1, b.getCell(1, 0).lockLevel);
		assertEquals(1, level.brewDone);
		assertEquals(1, sounds);
	}

	@Test
	public void fallAndKillLevelsBringTheirItemsIn() {
		level.boatCount = 1;
		level.keyCount = 1;
		Board b = load(LevelMode.Fall, R, R, R, R, R, R, R, R);
		// Loading a Fall level places the boat at once, so boatsLeft drops to 0.
		assertEquals("the boat comes first", 1, count(b, CellType.fall2));
		assertEquals(0, level.boatsLeft);
		// Clearing three cells gives the refill gaps, and it brings in the one pending key.
		for (int row = 0; row < 3; row++) b.clearCell(0, row);
		int keys = count(b, CellType.fall1);
		assertTrue(b.refillBoard());
		assertEquals(keys + 1, count(b, CellType.fall1));
		assertEquals(0, level.keysLeft);

		// A fresh level keeps the Fall counts from carrying into the Kill load.
		level = new LevelData();
		level.monsterTwo = 2;
		level.moveLimit = 30;
		b = load(LevelMode.Kill, R, R, R, R, R, R, R, R);
		for (int row = 0; row < 3; row++) b.clearCell(0, row);
		// With 5 of 30 moves left, the game is inside the last third (10 moves or fewer), so the
		// refill places both pending monsters.
		screen.moves = 5;
		b.refillBoard();
		assertEquals("monsters fill the gaps in the last third of the moves", 2, count(b, CellType.monster2));
		assertEquals(0, level.monsterTwoLeft);
	}
}
