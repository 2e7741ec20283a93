/*
 * Holds the screen size in pixels, 240 wide by 400 high.
 */
package game.alchemistStone;

public final class ScreenSize {

    static int screenWidth = 240;

    static int screenHeight = 400;

    public ScreenSize() {
    }
}
