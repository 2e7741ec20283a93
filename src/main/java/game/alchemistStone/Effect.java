package game.alchemistStone;

import javax.microedition.lcdui.Image;

/** The burst of an explosion gem (type 4) or the cross of a lightning gem (type 5) over a cell. */
public final class Effect {

	static Image[] explosionImages;
	static Image[] lightningImages;

	byte type;
	int x;
	int y;
	int mode;
	int tick;
	int duration;

	Effect(byte type, int x, int y, int row, int col, int duration, int mode) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.duration = duration;
		this.mode = mode;
	}
}
