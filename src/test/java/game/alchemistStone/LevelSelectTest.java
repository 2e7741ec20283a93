/*
 * Plays the level select of a first run through keys, swipes and taps, and checks LevelMenu's
 * cursor, page and labels along with the canvas and stage states. The menu is captured once in
 * start and shared by every test. The name-ascending order makes each test begin where the one
 * before left off: the page turns end back on page 0 for the taps, and the level those taps start
 * is the one that is then paused and left. Each page turn is followed by waitForSlide, since moves
 * are ignored while moveCooldown is above zero.
 */
package game.alchemistStone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6, the level select, on a first run with the sound turned off; played in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest extends PlayerSupport {

	static LevelMenu levels;

	/**
	 * No records are saved, so only level 1 is unlocked; the tap answers the sound prompt with the
	 * volume at 0, as test1 checks, and FIRE then opens Start, menu state 7.
	 */
	@BeforeClass
	public static void start() throws Exception {
		startGame(0);
		tap(200, 200);
		key(FIRE);
		levels = menu.board;
	}

	static int cellTapX(int col) {
		// Centre of a column: a 15-pixel margin, 70-pixel cells and half a cell, so column 1 gives
		// 15 + 70 + 35 = 120.
		return 15 + col * 70 + 35;
	}

	static int cellTapY(int row, int col) {
		// Rows are barrierHeight + 3 apart, and each column sits 12 pixels lower than the one to
		// its left, so row 0, column 1 is tapped 12 + 20 = 32 below levelSelectTop.
		return GameConfig.levelSelectTop + row * (levels.barrierHeight + 3) + col * 12 + 20;
	}

	static void waitForSlide() throws InterruptedException {
		waitFor("the page to slide in", () -> levels.moveCooldown == 0);
	}

	@Test
	public void test1FirstRunUnlocksLevelOneAlone() {
		assertEquals("sound off", 0, menu.cursorIndex);
		assertEquals(7, menu.state);
		assertEquals(1, levels.levelCount);
		assertEquals("01", levels.levelButtons[0][0]);
		assertEquals("n", levels.levelButtons[0][1]);
		assertEquals("n", levels.levelButtons[9][2]);
		assertEquals("past level 30", "w", levels.levelButtons[10][0]);
	}

	@Test
	public void test2KeysSwipesAndTheSoftKeyTurnPages() throws Exception {
		key(RIGHT);
		key(RIGHT);
		assertEquals(2, levels.btnCol);
		key(RIGHT);
		assertEquals("past the row's end: the next page", 1, levels.page);
		assertEquals(4, levels.btnRow);
		assertEquals(0, levels.btnCol);
		key(LEFT);
		assertEquals("no move while the page slides", 1, levels.page);
		waitForSlide();
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		assertEquals("down cycles within the page", 4, levels.btnRow);
		key(LEFT);
		assertEquals("left of the first column: the page before", 0, levels.page);
		waitForSlide();
		key(LEFT);
		assertEquals("and from the first page to the last", 2, levels.page);
		waitForSlide();
		key(UP);
		assertEquals("up skips the cells past level 30", 9, levels.btnRow);
		key(DOWN);
		assertEquals(8, levels.btnRow);
		key(RIGHT_SOFT);
		assertEquals(0, levels.page);
		waitForSlide();
		swipe(200, 200, 50, 200);
		assertEquals("a swipe to the left turns forward", 1, levels.page);
		waitForSlide();
		swipe(50, 200, 200, 200);
		assertEquals(0, levels.page);
		waitForSlide();
	}

	@Test
	public void test3LockedLevelsDoNotLoadUnlockedOnesDo() throws Exception {
		tap(cellTapX(1), cellTapY(0, 1));
		assertEquals(1, levels.btnCol);
		key(FIRE);
		assertEquals("level 2 is locked", 0, canvas.state);
		assertEquals(7, menu.state);
		tap(cellTapX(0), cellTapY(0, 0));
		assertNotEquals(0, canvas.state);
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals("hidden while loading with the sound off, the level still falls in",
				AlchemyStoneScreen.GAMELOOP_FALLING, stage().state);
		waitFor("level 1 to start", () -> canvas.state == 1 && stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
		assertEquals(1, stage().level);
		assertFalse("the music is silent at volume 0", musicPlaying());
	}

	@Test
	public void test4LeftSoftKeyGoesBackToTheMenu() throws Exception {
		pauseGame();
		key(UP);
		key(FIRE);
		assertEquals("the pause menu's exit", 7, menu.state);
		waitFor("the level select", () -> canvas.state == 0);
		key(LEFT_SOFT);
		assertEquals(0, menu.state);
		assertEquals(0, canvas.state);
	}
}
