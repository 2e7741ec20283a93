package game.alchemistStone;

import javax.microedition.lcdui.Font;

public final class GameConfig {

    /** J2ME baseline small font. */
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
    Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int fontSize = 8;
    public GameConfig() {
    }

    static int lineHeight = 19;

    static int charGap = 15;
    static String recordStoreName = "jewelsofthezodiac";
    static int menuSpacing = 12;

    static int iconGap = 8;
    
    static int boardLeft = 312;
    static int boardTop = 29;
    static int boardBottom = 29;
    static int gridColumns = 4;
    static int gridRows = 3;
    static int cellWidth = 40;
    static int cellHeight = 32;
    static int cellGap = 80;
    static int timerStep = 10;
    static int hintCount = 7;
    
    static byte columnsDefault = 3;
    static byte rowsDefault = 4;
    static int panelTop = 18;
    static int panelLeft = 54;
    static int panelWidth = 29;
    static int panelHeight = 18;
    static int iconSize = 20;
    static int pearlX = 65;
    static int pearlY = 52;
    static int jewelX = 54;
    static int jewelY = 71;
    static int symbolX = 59;
    static int symbolY = 89;
    static int barX = 101;
    static int barY = 108;
    static int timeBarX = 50;
    static int timeBarY = 137;
    static int scoreX = 135;
    static int scoreY = 156;
    static int selectorSize = 10;
    static int selectorStep = 7;
    static int swapDelay = 9;
    static int titleY = 140;
    static int menuX = 16;
    static int menuY = 17;
    static int menuRows = 3;
    static int fillDelay = 8;
    static int fillStep = 8;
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
