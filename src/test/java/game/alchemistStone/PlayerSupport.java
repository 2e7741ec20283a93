package game.alchemistStone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (one per test class, each in its own JVM)
 * and plays it through the canvas's key and pointer handlers.
 */
abstract class PlayerSupport {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static AlchemistCanvas canvas;
	static MenuScreen menu;
	/** The main menu's states in the order that the start showed them. */
	static String startStates = "";

	/** Starts the game, with the given number of levels unlocked by an earlier run (0: a first run), and waits for the sound prompt. */
	static void startGame(int unlocked) throws Exception {
		// The record store is kept in memory, so each JVM starts on a first run; the resizable 240
		// by 400 device lets turnScreen change the size.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"--resizableDevice", "240", "400", "game.alchemistStone.GameMID" });
		waitFor("the canvas", () -> GameMID.canvas != null && AlchemistCanvas.gameManager != null);
		if (unlocked > 0) {
			Vector saved = new Vector();
			for (int i = 0; i < unlocked; i++) {
				// A record holds the rank plus one and the best total, as VictoryTest reads them;
				// {4, 0} is rank 3 with no score.
				saved.addElement(new int[] { 4, 0 });
			}
			RecordStoreHelper store = new RecordStoreHelper();
			store.saveAll(GameConfig.recordStoreName, saved);
			store.closeStore();
		}
		canvas = GameMID.canvas;
		menu = AlchemistCanvas.gameManager;
		int last = -1;
		long end = System.currentTimeMillis() + 20000;
		// Records each state once as it changes, for up to 20 seconds.
		while (menu.state != 0 && System.currentTimeMillis() < end) {
			if (menu.state != last) {
				last = menu.state;
				startStates += last + " ";
			}
			Thread.sleep(5);
		}
		startStates += menu.state;
		Thread.sleep(200);
	}

	/** Answers the sound prompt and waits on the main menu. */
	static void startToMenu(int unlocked) throws Exception {
		startGame(unlocked);
		key(LEFT_SOFT);
	}

	static void key(int code) throws InterruptedException {
		canvas.keyPressed(code);
		// Tests check the state right after a key, so the game's thread is given 150 ms to act on
		// it.
		Thread.sleep(150);
	}

	static void tap(int x, int y) throws InterruptedException {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		Thread.sleep(150);
	}

	static void swipe(int x1, int y1, int x2, int y2) throws InterruptedException {
		canvas.pointerPressed(x1, y1);
		// The drag reaches the end in two steps, through the midpoint.
		canvas.pointerDragged((x1 + x2) / 2, (y1 + y2) / 2);
		canvas.pointerDragged(x2, y2);
		canvas.pointerReleased(x2, y2);
		Thread.sleep(150);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms; past 20 seconds fail throws and ends the loop.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static AlchemyStoneScreen stage() {
		return canvas.stage;
	}

	static GemBoard board() {
		return canvas.stage.board;
	}

	static boolean musicPlaying() {
		return stage().music.player.getState() == Player.STARTED;
	}

	/** From the main menu, opens the level select and plays the level under its cursor. */
	static void playSelectedLevel() throws InterruptedException {
		key(FIRE);
		waitFor("the level select", () -> menu.state == 7);
		key(FIRE);
		waitFor("the level to start", () -> canvas.state == 1 && stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
	}

	/** The rank that the stage's level gives for this bonus score, with no time spent. */
	static int rankFor(int bonusScore) {
		// No time spent gives the level's full time score.
		stage().elapsedMillis = 0;
		stage().bonusScore = bonusScore;
		stage().calculateResult();
		return stage().rank;
	}

	static int cellX(int col) {
		// The centre of the cell.
		return board().originX + col * board().colWidth + board().colWidth / 2;
	}

	static int cellY(int row) {
		return board().originY + row * board().rowHeight + board().rowHeight / 2;
	}

	static boolean settled() {
		GemBoard b = board();
		if (b.effects.size() != 0) {
			return false;
		}
		for (int r = 0; r < b.rows; r++) {
			for (int c = 0; c < b.columns; c++) {
				// A cell of 0 or less has no gem, and every offset must lie from 0 to 3.
				if (b.grid[r][c] <= 0 || b.offsets[r][c] < 0 || b.offsets[r][c] > 3) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Waits for a still board, then lays out the four kinds with no three in a row and one move, in
	 * the bottom right corner, so that the board is not reshuffled. The level's fixed cells stay.
	 */
	static void layOutBoard(int... kinds) throws InterruptedException {
		waitFor("a still board", PlayerSupport::settled);
		int[][] g = board().grid;
		for (int r = 0; r < g.length; r++) {
			for (int c = 0; c < g[r].length; c++) {
				// Cells of 80 and above are the level's fixed cells.
				if (g[r][c] < 80) {
					// Kinds step by one down a column and by two along a row, so row 0 alternates
					// kinds[0] and kinds[2] and no two neighbours match.
					g[r][c] = kinds[(r + 2 * c) % 4];
				}
			}
		}
		// Row 8 then holds kinds[1] at columns 4 and 5; moving the gem at (7, 6) down completes
		// it. The board needs at least 9 rows and 7 columns.
		g[8][4] = g[8][5] = g[7][6] = kinds[1];
	}

	/** Puts one kind of gem on the cells (row, column pairs). */
	static void plant(int kind, int... cells) {
		int[][] g = board().grid;
		for (int i = 0; i < cells.length; i += 2) {
			g[cells[i]][cells[i + 1]] = kind;
		}
		// The test's own swap must make the match.
		assertFalse("no three in a row yet", hasMatch(g));
	}

	/** Presses the left soft key until the game pauses: the first press may only bring up the soft keys. */
	static void pauseGame() throws InterruptedException {
		for (int i = 0; i < 20 && stage().state != AlchemyStoneScreen.GAMELOOP_PAUSED; i++) {
			key(LEFT_SOFT);
			Thread.sleep(200);
		}
		assertEquals(AlchemyStoneScreen.GAMELOOP_PAUSED, stage().state);
	}

	/** Taps a gem, then its neighbour, which swaps them. */
	static void swapByTouch(int row, int col, int row2, int col2) throws InterruptedException {
		tap(cellX(col), cellY(row));
		tap(cellX(col2), cellY(row2));
	}

	static boolean hasMatch(int[][] g) {
		for (int r = 0; r < g.length; r++) {
			for (int c = 0; c < g[r].length; c++) {
				// Fixed cells start no match.
				if (g[r][c] >= 80) {
					continue;
				}
				if (c + 2 < g[r].length && g[r][c] == g[r][c + 1] && g[r][c] == g[r][c + 2]
						|| r + 2 < g.length && g[r][c] == g[r + 1][c] && g[r][c] == g[r + 2][c]) {
					return true;
				}
			}
		}
		return false;
	}

	static int[][] copy(int[][] g) {
		int[][] c = new int[g.length][];
		for (int r = 0; r < g.length; r++) {
			// Rows are cloned, so later changes to the board leave the copy alone.
			c[r] = (int[]) g[r].clone();
		}
		return c;
	}
}
