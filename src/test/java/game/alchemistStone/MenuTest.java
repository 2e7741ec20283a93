/*
 * Walks through the start and the main menu by calling the canvas's key and pointer handlers and
 * reading MenuScreen's state and cursorIndex. State 0 is the main menu, and its items open states
 * 7, 2, 3, 4 and 5 in order from Start to Exit. The tests run in name order, and each ends on the
 * main menu with the cursor where the next one expects it: on Start before most tests and on About
 * before the exit test. The last test ends the MIDlet, so it must stay last.
 */
package game.alchemistStone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 5: the start, the main menu, Sound, Help and About, Exit; played in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends PlayerSupport {

	/**
	 * Height of the main menu's item row for taps: x 5 moves the cursor left, 120 opens the
	 * current item and 235 moves it right.
	 */
	static final int MENU_Y = 322;

	@BeforeClass
	public static void start() throws Exception {
		startGame(0);
	}

	@Test
	public void test1StartShowsTheLogosThenTheSoundPrompt() throws Exception {
		// The logo states 21 and 22 come first and the recording ends on 0, the main menu; the
		// prompt then ignores FIRE until a soft key answers it.
		assertTrue(startStates, startStates.startsWith("21 22 ") && startStates.endsWith(" 0"));
		key(FIRE);
		assertEquals("the prompt waits for a soft key", 0, menu.state);
		key(LEFT_SOFT);
		assertEquals("sound on keeps the volume", 2, menu.cursorIndex);
		key(FIRE);
		assertEquals("the main menu opens Start", 7, menu.state);
		key(LEFT_SOFT);
		assertEquals(0, menu.state);
	}

	@Test
	public void test2MainMenuCyclesAndOpensItems() throws Exception {
		key(RIGHT);
		key(FIRE);
		assertEquals("Sound", 2, menu.state);
		key(LEFT_SOFT);
		tap(5, MENU_Y);
		tap(120, MENU_Y);
		assertEquals("a tap on the left side, then on the item, opens Start", 7, menu.state);
		key(LEFT_SOFT);
		assertEquals(0, canvas.state);
		key(LEFT);
		key(FIRE);
		assertEquals("left from Start wraps to Exit", 5, menu.state);
		key(LEFT_SOFT);
		tap(235, MENU_Y);
		key(FIRE);
		assertEquals("right from Exit wraps to Start", 7, menu.state);
		key(LEFT_SOFT);
		assertEquals(0, menu.state);
	}

	@Test
	public void test3SoundSetsTheVolume() throws Exception {
		key(RIGHT);
		key(FIRE);
		assertEquals(2, menu.state);
		for (int i = 0; i < 4; i++) {
			key(RIGHT);
		}
		assertEquals("the bar stops at its top step", 4, menu.cursorIndex);
		key(RIGHT_SOFT);
		assertEquals(0, menu.state);
		key(FIRE);
		// The bar starts at x 30 with 32-pixel steps, so x 67 lies 5 pixels into the second step,
		// index 1.
		tap(30 + 32 + 5, 140);
		assertEquals("a tap on the bar's second step", 1, menu.cursorIndex);
		key(LEFT_SOFT);
		assertEquals("the left soft key restores the old volume", 4, menu.cursorIndex);
		key(FIRE);
		key(LEFT);
		tap(200, 390);
		assertEquals("a tap on the right soft key confirms", 3, menu.cursorIndex);
		assertEquals(0, menu.state);
		// Moves the cursor back from Sound to Start, where test4 expects it.
		key(LEFT);
	}

	@Test
	public void test4HelpAndAboutScroll() throws Exception {
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		assertEquals("Help", 3, menu.state);
		ScrollList help = menu.list;
		assertTrue(((String) help.lines.elementAt(0)).startsWith("Instructions:"));
		for (int i = 0; i < help.lines.size(); i++) {
			assertTrue("every line fits the box",
					MenuScreen.font.stringWidth((String) help.lines.elementAt(i)) <= menu.panelWidth - GameConfig.frameCorner);
		}
		key(DOWN);
		assertEquals(8, help.offset);
		key(UP);
		key(UP);
		assertEquals("kept at the text's top", 0, help.offset);
		canvas.pointerPressed(100, 300);
		canvas.pointerDragged(100, 250);
		assertEquals("dragging up scrolls down", 50, help.offset);
		canvas.pointerDragged(100, -5000);
		canvas.pointerReleased(100, -5000);
		int end = help.offset;
		// The largest offset is the text's height, lines times font height, less the box's inner
		// height, panelHeight minus frameCorner.
		assertEquals("kept at the text's end",
				help.lines.size() * MenuScreen.font.getHeight() - (menu.panelHeight - GameConfig.frameCorner), end);
		key(DOWN);
		assertEquals(end, help.offset);
		key(LEFT_SOFT);
		assertEquals(0, menu.state);
		key(RIGHT);
		key(FIRE);
		assertEquals("About", 4, menu.state);
		assertTrue(menu.list.lines.contains("feedback@games.example"));
		key(LEFT_SOFT);
		assertEquals(0, menu.state);
	}

	@Test
	public void test5ExitEndsTheMidlet() throws Exception {
		key(RIGHT);
		key(FIRE);
		assertEquals("the confirm screen", 5, menu.state);
		key(LEFT_SOFT);
		assertEquals("back to the menu", 0, menu.state);
		key(FIRE);
		assertEquals(5, menu.state);
		key(RIGHT_SOFT);
		Thread.sleep(500);
		assertNotSame(GameMID.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
