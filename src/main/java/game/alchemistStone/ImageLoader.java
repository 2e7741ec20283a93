/*
 * Static helpers: resource image loading, an inclusive random range, a point-in-rectangle test and
 * a sleep that tolerates interruption.
 */
package game.alchemistStone;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	private static Random random = new Random();

	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A load failure returns null rather than throwing.
		return null;
	}

	/** A random number from min to max, both included. */
	static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	static boolean rectHit(int x, int y, int left, int top, int width, int height) {
		// Left and top edges hit, right and bottom edges miss: with left 10 and width 5, x 14 hits
		// and x 15 misses.
		return x >= left && x < left + width && y >= top && y < top + height;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
