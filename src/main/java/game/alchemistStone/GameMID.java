/*
 * Entry point: the constructor stores the instance statically, and startApp builds the canvas only
 * once, then shows it on every start or resume.
 */
package game.alchemistStone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMID extends MIDlet {

	static GameMID midlet;

	static AlchemistCanvas canvas;

	public GameMID() {
		midlet = this;
	}

	protected final void startApp() {
		if (canvas == null) {
			canvas = new AlchemistCanvas(false);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
