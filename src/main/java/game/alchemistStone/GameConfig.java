/*
 * Keeps the game's shared static settings: pixel positions and sizes for screens and panels, grid
 * sizes, per-frame steps, the record store name and the sound flag. Other classes read these
 * fields directly, so changing one here changes every screen that uses it.
 */
package game.alchemistStone;

import javax.microedition.lcdui.Font;

public final class GameConfig {

    /** J2ME baseline small font. */
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
    Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int scrollSpeed = 8;
    public GameConfig() {
    }

    static int logoGridColumns = 19;

    static int logoGridRows = 15;
    /**
     * LevelMenu loads and saves level progress under this store name, so a different name finds no
     * records and starts from the first level again.
     */
    static String recordStoreName = "jewelsofthezodiac";
    static int loadingCapWidth = 12;

    static int loadingPieceWidth = 8;
    
    static int menuItemY = 312;
    static int elementWidth = 29;
    static int elementHeight = 29;
    static int frameInsetX = 4;
    static int frameInsetY = 3;
    static int frameCorner = 40;
    static int soundStepWidth = 32;
    static int levelSelectTop = 80;
    /**
     * LevelMenu adds this to its page slide offset: on a 240-pixel screen the offset is 240 - 30 +
     * 10 = 220.
     */
    static int pageSlideStep = 10;
    static int hintCount = 7;
    
    /**
     * LevelMenu's per-page button grid: 3 columns by 4 rows gives 12 levels a page.
     */
    static byte columnsDefault = 3;
    static byte rowsDefault = 4;
    static int boardX = 18;
    static int boardY = 54;
    static int pauseItemHeight = 29;
    static int pauseLetterWidth = 18;
    static int panelLevelY = 20;
    static int bonusScoreX = 65;
    static int bonusScoreY = 52;
    static int timeScoreX = 54;
    static int timeScoreY = 71;
    static int totalScoreX = 59;
    static int totalScoreY = 89;
    static int bestScoreX = 101;
    static int bestScoreY = 108;
    static int rankX = 50;
    static int rankY = 137;
    static int panelRightKeyX = 135;
    static int panelKeyY = 156;
    static int panelLeftKeyX = 10;
    static int boardColumns = 7;
    static int boardRows = 9;
    static int wheelSize = 140;
    static int arrowWidth = 16;
    static int arrowHeight = 17;
    static int arrowGap = 3;
    static int fillDelay = 8;
    static int wheelScrollStep = 8;
    static int levelRowHeight = 25;
    static int levelColumnGap = 10;
    static boolean soundOn = true;
    
    static int maxLevelIndex = 10;

    /** GemBoard's fall, in 1/100 pixel a frame: a resting cell's speed and the gain per frame. */
    static int restSpeed = 100;
    static int acceleration = 35;
    /** Main menu slide per frame. */
    static int slideStep = 20;
    /** Level select: how far an icon is lifted. */
    static int iconOffset = 4;

}
