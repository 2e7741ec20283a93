/*
 * Plays level 1 by driving the canvas and by writing gem kinds straight into the board's grid,
 * then waits for the stage's score, fill amounts and states to change. PlayerSupport's layOutBoard
 * and plant build a board with no match, so that a single swap makes exactly the match under test.
 * Cleared cells read below zero, and kinds 11 to 20 and 21 to 30 are explosion and lightning gems.
 * Test 1 starts the level, later tests reuse it, and test 9 leaves for the level select.
 */
package game.alchemistStone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Jobs 7, 9, 10 and 12 on level 1, a gem level with five bottles, and the board's rules; played in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends PlayerSupport {

	/** Starts the game; once level 1 runs (test 1), its bottles are made too big to fill by chance. */
	@BeforeClass
	public static void start() throws Exception {
		startToMenu(0);
	}

	static void waitForScore(int before) throws InterruptedException {
		waitFor("a match to score", () -> stage().bonusScore != before);
	}

	/**
	 * Counts the cells whose kind lies in low..high inclusive; test 4 uses it to find the one
	 * special gem that a long match leaves.
	 */
	static int count(int low, int high) {
		int n = 0;
		for (int[] row : board().grid) {
			for (int kind : row) {
				n += kind >= low && kind <= high ? 1 : 0;
			}
		}
		return n;
	}

	/** Turns the phone, as the host does when its screen changes size. */
	static void turnScreen(int width, int height) {
		// Resizes the emulated display in place and reports the size change, so the canvas sees
		// the new width and height.
		Rectangle screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayRectangle();
		screen.width = width;
		screen.height = height;
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	@Test
	public void test1LevelFallsInShowsItsNumberAndHintsAndReshufflesABoardWithNoMove() throws Exception {
		// The first FIRE opens the level select and the second plays level 1; the grid is
		// rewritten before the test waits for it to fall in.
		key(FIRE);
		key(FIRE);
		int[][] noMove = board().grid;
		for (int r = 0; r < noMove.length; r++) {
			for (int c = 0; c < noMove[r].length; c++) {
				// Each step right adds 2 and each step down adds 1, modulo 5, so row 0 begins 1,
				// 3, 5, 2, 4; the test expects this board to be reshuffled.
				noMove[r][c] = (r + 2 * c) % 5 + 1;
			}
		}
		int[][] laid = copy(noMove);
		waitFor("the board to fall in", () -> canvas.state == 1 && stage().state == AlchemyStoneScreen.GAMELOOP_FALLING);
		waitFor("the level number", () -> stage().state == AlchemyStoneScreen.GAMELOOP_CLEARING);
		waitFor("the hints", () -> stage().specialMode >= 3);
		waitFor("the level to start", () -> stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
		assertEquals("the hints are over", 0, stage().specialMode);
		assertArrayEquals("the hints' fill is taken back", new int[5], stage().fillAmounts);
		assertTrue("the music plays", musicPlaying());
		waitFor("the board with no move to be reshuffled", () -> !Arrays.deepEquals(laid, board().grid) && settled());
		// Capacities of 1000 keep later matches from filling a bottle and ending the level.
		Arrays.fill(stage().capacities, 1000);
	}

	@Test
	public void test2KeysSwapAndThreeInARowFliesToItsBottle() throws Exception {
		layOutBoard(1, 2, 3, 4);
		plant(5, 0, 0, 0, 1, 1, 2);
		int before = stage().bonusScore;
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		key(DOWN);
		waitForScore(before);
		// The 5s sit at (0,0), (0,1) and (1,2); the swap down from (0,2) brings the third into row
		// 0, and three in a row scores 60, one unit per gem going to bottle index 4.
		assertEquals("three in a row", before + 60, stage().bonusScore);
		assertTrue(board().grid[0][1] < 0);
		waitFor("the gems to reach their bottle", () -> stage().fillAmounts[4] == 3);
	}

	@Test
	public void test3TouchSwapsAndASwapWithNoMatchGoesBack() throws Exception {
		layOutBoard(1, 2, 3, 4);
		int[][] laid = copy(board().grid);
		// In layOutBoard's pattern (4,3) holds the third kind and (4,4) the first; trading them
		// makes no three, so the swap is undone.
		swipe(cellX(3), cellY(4), cellX(4), cellY(4));
		Thread.sleep(1000);
		assertArrayEquals("swapped back", laid[4], board().grid[4]);
		plant(5, 6, 0, 6, 1, 5, 2);
		int before = stage().bonusScore;
		swapByTouch(5, 2, 6, 2);
		waitForScore(before);
		assertTrue(board().grid[6][0] < 0);
	}

	@Test
	public void test4FourInARowLeavesAnExplosionGemAndFiveALightningGem() throws Exception {
		boolean explosion = false;
		boolean lightning = false;
		// A board passes once exactly one explosion gem, or then one lightning gem, is counted
		// after the match; otherwise a new board is laid out, up to eight in all.
		for (int i = 0; i < 8 && !(explosion && lightning); i++) {
			layOutBoard(1, 2, 3, 4);
			int before = stage().bonusScore;
			if (!explosion) {
				// Row 3 holds 5s at columns 0, 1 and 3, and one waits at (4,2); moving it up fills
				// column 2 for four in a row, and adding (3,4) makes five.
				plant(5, 3, 0, 3, 1, 4, 2, 3, 3);
				swapByTouch(4, 2, 3, 2);
				waitForScore(before);
				explosion = count(11, 20) == 1;
			} else {
				plant(5, 3, 0, 3, 1, 4, 2, 3, 3, 3, 4);
				swapByTouch(4, 2, 3, 2);
				waitForScore(before);
				lightning = count(21, 30) == 1;
			}
		}
		assertTrue(explosion);
		assertTrue(lightning);
	}

	/** Matches two gems of kind 5 with the special gem (kind 5 plus 10 or 20) at (4, 1) between them. */
	static void matchThroughSpecialGem(int special) throws InterruptedException {
		layOutBoard(1, 2, 3, 4);
		// The swap moves the 5 at (5,2) up to (4,2), so row 4 reads 5, special, 5, and the special
		// gem counts as kind 5.
		plant(5, 4, 0, 5, 2);
		plant(special, 4, 1);
		int before = stage().bonusScore;
		swapByTouch(5, 2, 4, 2);
		waitForScore(before);
	}

	@Test
	public void test5ExplosionAndLightningGemsClearAroundThem() throws Exception {
		matchThroughSpecialGem(15);
		// (3,0) is diagonal to the explosion at (4,1) and (5,1) lies below it; the lightning
		// checks reach (4,6) along its row and (0,1) up its column.
		assertTrue("the explosion clears the cells around it", board().grid[3][0] < 0 && board().grid[5][1] < 0);
		matchThroughSpecialGem(25);
		assertTrue("the lightning clears its row and column", board().grid[4][6] < 0 && board().grid[0][1] < 0);
	}

	@Test
	public void test6ClearedCellsFillFromAboveAndChainsScoreMore() throws Exception {
		layOutBoard(1, 2, 3, 4);
		plant(5, 2, 3, 3, 3, 4, 4);
		int[][] laid = copy(board().grid);
		int before = stage().bonusScore;
		swapByTouch(4, 4, 4, 3);
		waitForScore(before);
		assertEquals(before + 60, stage().bonusScore);
		waitFor("the column to fill", PlayerSupport::settled);
		if (stage().bonusScore == before + 60) {
			// Rows 2 to 4 of column 3 are cleared, so the gems from rows 1 and 0 land on rows 4
			// and 3; this is skipped if the refill made another match.
			assertEquals("each gem above falls three rows", laid[1][3], board().grid[4][3]);
			assertEquals(laid[0][3], board().grid[3][3]);
		}

		layOutBoard(1, 2, 3, 4);
		plant(5, 2, 3, 3, 3, 4, 4);
		// The 4 at (1,3) falls to (4,3) and meets the 4s at (4,1) and (4,2); the chained match
		// must add at least 120, twice a first match's 60.
		plant(4, 1, 3, 4, 1, 4, 2);
		int chainFrom = stage().bonusScore;
		swapByTouch(4, 4, 4, 3);
		waitFor("the chain", () -> stage().bonusScore >= chainFrom + 60 + 120);
	}

	@Test
	public void test7PauseMenuStopsTheClock() throws Exception {
		pauseGame();
		assertFalse("paused music is muted", musicPlaying());
		long elapsed = stage().elapsedMillis;
		Thread.sleep(1500);
		// Taps Continue, the pause menu's top item; from it two DOWNs reach music, and two UPs
		// from help reach restart.
		tap(120, 137);
		assertEquals("continue", AlchemyStoneScreen.GAMELOOP_PLAYING, stage().state);
		assertTrue(musicPlaying());
		Thread.sleep(200);
		assertTrue("the clock stood still", stage().elapsedMillis - elapsed < 1000);

		pauseGame();
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals("music: the sound screen", 2, menu.state);
		key(RIGHT);
		key(RIGHT_SOFT);
		assertEquals("back to the game", 1, canvas.state);
		assertEquals(3, menu.cursorIndex);
		key(DOWN);
		key(FIRE);
		assertEquals("help", 3, menu.state);
		key(LEFT_SOFT);
		assertEquals(1, canvas.state);
		key(UP);
		key(UP);
		key(FIRE);
		assertEquals("restart", AlchemyStoneScreen.GAMELOOP_FALLING, stage().state);
		waitFor("the level to start again", () -> stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
	}

	@Test
	public void test8HidingOrTurningTheScreenPauses() throws Exception {
		canvas.hideNotify();
		assertEquals(AlchemyStoneScreen.GAMELOOP_PAUSED, stage().state);
		assertFalse(musicPlaying());
		canvas.showNotify();
		assertEquals("the volume comes back", 3, menu.cursorIndex);
		key(LEFT_SOFT);
		assertTrue(musicPlaying());

		turnScreen(400, 240);
		waitFor("the warning to pause the game", () -> stage().state == AlchemyStoneScreen.GAMELOOP_PAUSED);
		turnScreen(240, 400);
		Thread.sleep(200);
		key(LEFT_SOFT);
		assertEquals(AlchemyStoneScreen.GAMELOOP_PLAYING, stage().state);

		pauseGame();
		key(UP);
		key(FIRE);
		waitFor("the level select", () -> canvas.state == 0 && menu.state == 7);
		// FIRE starts loading the selected level, and the canvas is hidden and shown at once; the
		// level must still start, with music.
		canvas.keyPressed(FIRE);
		canvas.hideNotify();
		canvas.showNotify();
		waitFor("the level, hidden as it began to load", () -> canvas.state == 1 && stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
		assertTrue(musicPlaying());
	}

	@Test
	public void test9GameOverRestartsOrLeaves() throws Exception {
		// Moving the start back past the limit, which is given in seconds, plus one more second
		// runs the clock out at once.
		stage().startTime -= stage().timeLimit * 1000L + 1000;
		waitFor("game over", () -> stage().state == AlchemyStoneScreen.GAMELOOP_GAMEOVER);
		key(RIGHT_SOFT);
		waitFor("the level again", () -> stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
		assertEquals(0, stage().bonusScore);
		stage().startTime -= stage().timeLimit * 1000L + 1000;
		waitFor("game over", () -> stage().state == AlchemyStoneScreen.GAMELOOP_GAMEOVER);
		key(LEFT_SOFT);
		waitFor("the level select", () -> canvas.state == 0 && menu.state == 7);
	}
}
