package game.alchemistStone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7 on levels 7 and 8, gem levels with listed bottles: level 7 has bottles 1, 4 and 5, turns
 * gems 3 into bottle 4 and 2 into bottle 5 at a 40% penalty; level 8 is a bonus level. Played in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PenaltyLevelTest extends PlayerSupport {

	@BeforeClass
	public static void start() throws Exception {
		startToMenu(8);
		key(FIRE);
		// FIRE opens the level select, its cursor on the last unlocked level, 8; LEFT moves it to
		// level 7.
		key(LEFT);
	}

	/** Matches three gems of the kind; returns once they have reached a bottle, before any match that the new gems make. */
	static void matchThree(int kind) throws InterruptedException {
		// Gems at (0, 0), (0, 1) and (1, 2); swapping (1, 2) with (0, 2) completes row 0.
		plant(kind, 0, 0, 0, 1, 1, 2);
		int before = stage().bonusScore;
		swapByTouch(1, 2, 0, 2);
		waitFor("the match", () -> stage().bonusScore != before);
		// The first effect is this match's; once it is gone the gems have reached the bottles.
		Object popup = board().effects.elementAt(0);
		waitFor("the gems to reach the bottles", () -> !board().effects.contains(popup));
	}

	@Test
	public void test1LevelSevenShowsItsHintsAndThreeBottles() throws Exception {
		key(FIRE);
		waitFor("level 7's hints", () -> canvas.state == 1 && stage().state == AlchemyStoneScreen.GAMELOOP_CLEARING
				&& stage().specialMode >= 3);
		waitFor("the level to start", () -> stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
		assertEquals(7, stage().level);
		assertEquals(3, stage().bottleImages.length);
		assertArrayEquals(new int[] { 13, 13, 28 }, stage().capacities);
	}

	@Test
	public void test2ListedGemsFillTheirBottleOthersConvertAtAPenalty() throws Exception {
		layOutBoard(1, 2, 3, 4);
		matchThree(5);
		assertArrayEquals("gems 5 fill bottle 5", new int[] { 0, 0, 3 }, stage().fillAmounts);

		// each layout waits for the gems that fell in since the last match, which may have filled a bottle too
		layOutBoard(1, 2, 4, 6);
		// A fill of 10 leaves room to take from: 40% of three gems is 1.2, and the bottle loses 1.
		stage().fillAmounts[1] = 10;
		int[] fill = (int[]) stage().fillAmounts.clone();
		matchThree(3);
		fill[1] = 9;
		assertArrayEquals("three gems 3 take 40% of three from bottle 4", fill, stage().fillAmounts);

		layOutBoard(1, 2, 3, 4);
		fill = (int[]) stage().fillAmounts.clone();
		matchThree(6);
		assertArrayEquals("gems 6 have no bottle and no conversion", fill, stage().fillAmounts);
	}

	@Test
	public void test3RanksFollowTheLevelsScore() {
		// With no time spent the time score is 37200, so a total of 77600 is rank 0 and one less
		// is rank 1.
		assertEquals(0, rankFor(77600 - 37200));
		assertEquals(37200, stage().timeScore);
		assertEquals(1, rankFor(77600 - 37200 - 1));
		assertEquals(2, rankFor(72200 - 37200 - 1));
	}

	@Test
	public void test4ABonusLevelPutsSpecialCellsOnTheBoard() throws Exception {
		pauseGame();
		key(UP);
		key(FIRE);
		waitFor("the level select", () -> canvas.state == 0 && menu.state == 7);
		key(RIGHT);
		key(FIRE);
		waitFor("level 8", () -> canvas.state == 1 && stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
		assertEquals(8, stage().level);
		assertEquals("its fixed cells", 80, board().grid[3][2]);
		for (int move = 0; move < 6; move++) {
			layOutBoard(1, 2, 3, 4);
			matchThree(5);
		}
		// Fixed cells hold 80, so four of them sum to 320; more means one of them became a special
		// cell.
		waitFor("a special cell", () -> board().grid[3][2] + board().grid[3][3] + board().grid[3][4] + board().grid[3][5] > 320);
	}
}
