/*
 * Wins levels by filling bottles directly and then making one last match, and checks the tally,
 * the saved records and the unlocked levels. One game runs for all tests in name order. Level 1 is
 * won, then level 2, which leaves three levels for test 4's fresh LevelMenu. Test 5 saves records
 * up to level 30 and wins it, and test 6 exercises RecordStoreHelper alone.
 */
package game.alchemistStone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 and 11: winning a level, its record, the next level, and the last level; played in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VictoryTest extends PlayerSupport {

	@BeforeClass
	public static void start() throws Exception {
		startToMenu(0);
		playSelectedLevel();
	}

	/** Fills every bottle but the last, which three gems of kind 5 then fill as a player matches them. */
	static void winByMatchingTheLastBottle() throws InterruptedException {
		AlchemyStoneScreen stage = stage();
		int last = stage.fillAmounts.length - 1;
		for (int i = 0; i < last; i++) {
			stage.fillAmounts[i] = stage.capacities[i];
		}
		// Left three short, the amount that the three planted 5s add when they match in row 0.
		stage.fillAmounts[last] = stage.capacities[last] - 3;
		layOutBoard(1, 2, 3, 4);
		plant(5, 0, 0, 0, 1, 1, 2);
		swapByTouch(1, 2, 0, 2);
		waitFor("the victory", () -> stage.state == AlchemyStoneScreen.GAMELOOP_VICTORY);
		waitFor("the score tally", () -> stage.state == AlchemyStoneScreen.GAMELOOP_SCORE);
	}

	@Test
	public void test1FullBottlesWinTallyTheScoreSaveTheRecordAndUnlockTheNextLevel() throws Exception {
		winByMatchingTheLastBottle();
		AlchemyStoneScreen stage = stage();
		int total = stage.bonusScore + stage.timeScore;
		// 60 for the three in a row plus 2000 for the bottle it filled.
		assertTrue("a full bottle earns 2000", stage.bonusScore >= 2060);
		int[] record = new RecordStoreHelper().loadValues(GameConfig.recordStoreName, 1, 2);
		// Record 1 holds the rank plus one, then the total score.
		assertArrayEquals(new int[] { stage.rank + 1, total }, record);
		assertEquals(2, stage.levelMenu.levelCount);
		assertEquals("02", stage.levelMenu.levelButtons[0][1]);
		// The newly unlocked level 2 gets {4, 0}, the same value that startGame saves for an
		// unlocked level.
		assertArrayEquals(new int[] { 4, 0 }, new RecordStoreHelper().loadValues(GameConfig.recordStoreName, 2, 2));
		waitFor("the tally to count up", () -> stage.finalScoreText != null);
		assertEquals("the tally adds up to the total, the best so far", String.valueOf(total), stage.finalScoreText);
	}

	@Test
	public void test2RanksFollowTheLevelsScore() {
		AlchemyStoneScreen stage = stage();
		// With no time spent the time score is 35600, so rank 0 needs a total of 85600 and rank 1
		// needs 43700 + 35600 = 79300.
		assertEquals(0, rankFor(50000));
		assertEquals(35600, stage.timeScore);
		assertEquals(1, rankFor(49999));
		assertEquals(1, rankFor(43700));
		assertEquals(2, rankFor(43699));
		stage.elapsedMillis = 1000000;
		stage.calculateResult();
		assertEquals("no time score past the limit", 0, stage.timeScore);
		stage.bonusScore = 0;
	}

	@Test
	public void test3RightSoftKeyPlaysTheNextLevelLeftGoesToTheLevelSelect() throws Exception {
		key(RIGHT_SOFT);
		waitFor("level 2", () -> stage().level == 2 && stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
		winByMatchingTheLastBottle();
		key(LEFT_SOFT);
		waitFor("the level select", () -> canvas.state == 0 && menu.state == 7);
		assertEquals(3, menu.board.levelCount);
	}

	@Test
	public void test4ANewStartShowsTheLevelsUnlockedBefore() {
		// Built afresh from the saved records: levels 1 to 3 are unlocked and the first cell of
		// the next row is still locked.
		LevelMenu levels = new LevelMenu();
		assertEquals(3, levels.levelCount);
		assertEquals("03", levels.levelButtons[0][2]);
		assertEquals("n", levels.levelButtons[1][0]);
		assertEquals("the cursor starts on the last unlocked level", 2, levels.btnCol);
	}

	@Test
	public void test5AfterLevel30AllStagesAreUnlocked() throws Exception {
		RecordStoreHelper store = new RecordStoreHelper();
		for (int level = 4; level <= 30; level++) {
			store.saveValues(GameConfig.recordStoreName, level, new int[] { 4, 0 });
		}
		store.closeStore();
		// A fresh LevelMenu reads the new records, so its cursor starts on level 30 and FIRE plays
		// it.
		menu.board = new LevelMenu();
		key(FIRE);
		waitFor("level 30", () -> canvas.state == 1 && stage().state == AlchemyStoneScreen.GAMELOOP_PLAYING);
		assertEquals(30, stage().level);
		winByMatchingTheLastBottle();
		key(RIGHT_SOFT);
		// Past level 30 there is no next level: the stage stays on 30 and shows its all-unlocked
		// message until FIRE.
		waitFor("the message", () -> stage().allUnlocked);
		assertEquals(30, stage().level);
		key(FIRE);
		assertFalse(stage().allUnlocked);
	}

	@Test
	public void test6RecordsKeepLargeScoresAndOverwriteByIndex() {
		RecordStoreHelper store = new RecordStoreHelper();
		// 85600 does not fit in 16 bits, so the store must keep wider values; saving index 1 again
		// replaces it and leaves index 2 alone.
		store.saveValues("records", 1, new int[] { 3, 85600 });
		store.saveValues("records", 2, new int[] { 4, 0 });
		assertArrayEquals(new int[] { 3, 85600 }, store.loadValues("records", 1, 2));
		store.saveValues("records", 1, new int[] { 1, 127 });
		int[][] all = store.loadGrid("records", 2);
		assertEquals(2, all.length);
		assertArrayEquals(new int[] { 1, 127 }, all[0]);
		assertArrayEquals(new int[] { 4, 0 }, all[1]);
		store.closeStore();
		assertArrayEquals("a closed store opens again", new int[] { 1, 127 }, store.loadValues("records", 1, 2));
	}
}
