/*
 * Runs the level selection screen: it reads saved progress from a record store, lays out level
 * buttons in pages of rows by columns, moves the selection with keys and starts the chosen level.
 * The constructor calls init, which loads the saved records into levels and builds levelButtons,
 * then loads the sprite sheets. keyPressed moves btnRow and btnCol, turns pages by setting
 * moveCooldown to a signed slide offset, and on select builds the layout with levelLayout and
 * hands a new AlchemyStoneScreen to the canvas. saveScores writes changed records back under the
 * same store name.
 */
package game.alchemistStone;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class LevelMenu {

    /** Loading screen background. */
    Image backImage;

    /** Level icon sprite sheet. */
    Image tiles;
    /**
     * Default only; loadImages replaces it with the icon sheet's width.
     */
    int cellWidth = 72;
    /**
     * Default only; loadImages replaces it with one fifth of the icon sheet's height.
     */
    int barrierHeight = 62;
    int iconWidth = 34;
    int iconHeight = 24;

    /** Digit sprite sheet with ten glyphs side by side. */
    Image digits;
    /**
     * Set in loadImages to one tenth of the digit sheet's width.
     */
    int digitWidth;
    int digitHeight;

    /** Total number of levels. */
    byte maxLevels = 30;

    /** Number of available levels. */
    int levelCount = 1;

    /** Saved level records. */
    Vector levels;
    /**
     * Copied from GameConfig: 3 columns and 4 rows give 12 buttons a page.
     */
    byte columns = GameConfig.columnsDefault;

    /** Number of level selection rows per page. */
    byte rows = GameConfig.rowsDefault;

    /** Grid of level numbers available for selection. */
    String levelButtons[][];

    /** Row coordinate of currently selected level button. */
    int btnRow = 0;

    /** Column coordinate of currently selected level button. */
    int btnCol = 0;

    /**
     * Layout of the level last started, filled by levelLayout on select; row 0 supplies the canvas
     * transition type.
     */
    int[][] levelData;

    /** Level selection page index. */
    int page = 0;

    /** Page slide offset; navigation waits while it is non-zero. */
    int moveCooldown = 0;
    int scrollStep = GameConfig.pageSlideStep;
    /**
     * Created when needed and set back to null after each close, so saveScores builds a new helper
     * when this is null.
     */
    RecordStoreHelper store;

    /**
     * Loads the saved progress, builds the grid of level buttons and loads the images.
     */
    public LevelMenu() {
        init();
        loadImages();
    }

    private void init() {
        levels = new Vector();
        // levels must be filled before its size is read on the next line.
        loadScores();
        // Each saved record counts as one unlocked level.
        levelCount = levels.size();

        // Rows for all pages together: 3 pages of 4 rows give a 12 by 3 array, so btnRow is an
        // absolute row and page p spans rows p*rows to p*rows+rows-1.
        levelButtons = new String[(maxLevels / (rows * columns)
                + ((maxLevels % (rows * columns)) > 0 ? 1 : 0)) * rows][columns];

        // Building a 2D array of buttons.
        // Available levels show their two-digit number, "n" marks a locked level
        // and "w" a cell past the last level.
        for (int row = 0; row < levelButtons.length; row++) {
            for (int col = 0; col < levelButtons[row].length; col++) {
                // Numbers run left to right, top to bottom: row 5, column 1 gives 5*3 + 1 + 1 =
                // 17.
                int level = row * columns + col
                        + 1;
                if (level <= levelCount) {
                    // Zero-padded to two digits, so 7 becomes "07"; the select key parses it back
                    // to 7.
                    levelButtons[row][col] = level < 10 ? "0" + String.valueOf(level) : String.valueOf(level);

                    // The last unlocked level sets the starting page and selection: with
                    // levelCount 14, page is 13 / 12 = 1, at row 4, column 1.
                    if (level == levelCount) {
                        page = (levelCount - 1) / (rows * columns);
                        btnRow = row;
                        btnCol = col;
                    }
                } else if (level > maxLevels) {
                    levelButtons[row][col] = "w";
                } else {
                    levelButtons[row][col] = "n";
                }
            }
        }
        // Prints the unlocked level count to the console.
        System.out.println("开到的关卡是:" + levelCount);
    }

    /**
     * Handles one key code; each negative code shares its branch with a digit key, and page turns
     * call this method again with KEY_NUM3 or KEY_NUM1.
     */
    final void keyPressed(int moveX) {
        switch (moveX) {
        case -4:
        case Canvas.KEY_NUM6:
            // Sideways moves and page turns are ignored while a page slide is still running, that
            // is while moveCooldown is non-zero.
            if (moveCooldown != 0)
                break;
            btnCol++;
            // On the last page, row 9 column 2 holds level 30, so moving right turns the page;
            // from row 10 column 0 the level would be 31, above maxLevels, and the page turns too.
            if (btnRow * columns + btnCol + 1 > maxLevels
                    || btnCol > levelButtons[btnRow].length - 1)
                // Past the last level or the end of the row: go to the next page.
                keyPressed(Canvas.KEY_NUM3);
            break;

        case -2:
        case Canvas.KEY_NUM8:
            // Up and down moves skip the moveCooldown check, so they work during a page slide.
            btnRow++;
            // The page bound is tested first, so levelButtons is only read on a row inside the
            // current page; from row 9 column 0 on the last page, row 10 holds "w" and the cursor
            // wraps to row 8.
            if (btnRow < (page + 1) * rows
                    && levelButtons[btnRow][btnCol].equals("w"))
                // If the next cell is past the last level, cycle to the page's first row.
                btnRow = page * rows;
            else if (btnRow >= (page + 1) * rows)
                // Cycle back from the last row of the current page to its first row.
                btnRow = page * rows;
            break;

        case -3:
        case Canvas.KEY_NUM4:
            if (moveCooldown != 0)
                break;

            // Only the column is checked here; the page turn resets btnCol to 0.
            btnCol--;
            if (btnCol < 0)
                // Leftmost cell: go to the previous page.
                keyPressed(Canvas.KEY_NUM1);
            break;

        case -1:
        case Canvas.KEY_NUM2:
            // From a page's first row the cursor wraps to its last row, then climbs past "w"
            // cells: on the last page, column 1, row 8 goes to row 11 (level 35), then 10 (32),
            // stopping at row 9 (level 29).
            btnRow--;
            if (btnRow < page * rows) {
                btnRow += rows;
                // Skip the cells past the last level.
                while (levelButtons[btnRow][btnCol].equals("w"))
                    btnRow--;
            }
            break;

        case Canvas.KEY_POUND:
        case Canvas.KEY_NUM3:
            if (moveCooldown != 0)
                break;
            // Same page count as in init, 3 for 30 levels.
            int pageCount = maxLevels / (rows * columns)
                    + (maxLevels % (rows * columns) > 0 ? 1 : 0);
            page++;
            // Wraps from the last page to the first.
            if (page > pageCount - 1)
                page = 0;

            // Negative for the next page, positive for the previous one; on a 240-pixel screen the
            // magnitude is 240 - 30 + 10 = 220.
            moveCooldown = -(ScreenSize.screenWidth - 30) - GameConfig.pageSlideStep;
            // Move to first button of a new page.
            btnRow = page * rows;
            btnCol = 0;
            break;

        case Canvas.KEY_STAR:
        case Canvas.KEY_NUM1:
            if (moveCooldown != 0)
                break;
            pageCount = maxLevels / (rows * columns)
                    + (maxLevels % (rows * columns) > 0 ? 1 : 0);
            page--;
            // Wraps from the first page to the last.
            if (page < 0)
                page = pageCount - 1;
            moveCooldown = ScreenSize.screenWidth - 30
                    + GameConfig.pageSlideStep;
            // Move to the first button of a new page.
            btnRow = page * rows;
            btnCol = 0;
            break;

        case -5:
        case Canvas.KEY_NUM5:
            // Only "n" cells are blocked here; an unlocked cell's text is a number for parseInt
            // below.
            if (levelButtons[btnRow][btnCol].equals("n"))
                // Locked level: do nothing.
                break;

            AlchemistCanvas.gameManager.animState = 1;
            // Button text is the zero-padded number, so "07" parses to 7.
            int number = Integer.parseInt(levelButtons[btnRow][btnCol]);

            // Create level layout data.
            this.levelData = levelLayout(number);

            // Setup the gamelevel.
            GameMID.canvas.transitionType = levelData[0][0];
            GameMID.canvas.stage = new AlchemyStoneScreen(this, (byte) number);
            GameMID.canvas.state = 12;
            break;

        case -7:
            // Acts as the next-page key.
            keyPressed(Canvas.KEY_NUM3);
            break;

        case -6:
            // Sets both the canvas state and the game manager state to 0.
            GameMID.canvas.state = 0;
            AlchemistCanvas.gameManager.state = 0;
            break;

        default:
            break;
        }
    }

    private void loadImages() {
        digits = ImageLoader.loadImage("/barrierNo.png");
        // Ten digit glyphs sit side by side, so a 200-pixel sheet gives 20-pixel glyphs.
        digitWidth = digits.getWidth() / 10;
        digitHeight = digits.getHeight();

        tiles = ImageLoader.loadImage("/barrier_icon.png");
        // The icon sheet holds five frames stacked vertically.
        cellWidth = tiles.getWidth();
        // A 310-pixel-high sheet gives the default 62-pixel frame.
        barrierHeight = tiles.getHeight() / 5;

        backImage = ImageLoader.loadImage("/loadingback.png");
    }

    /**
     * Only codes 2, 4 and 7 act: 2 reloads this menu's sheets, while 4 and 7 ask the game manager
     * to load image sets 4 and 9; every other code does nothing.
     */
    final void handleCommand(int GAME_MENU) {
        switch (GAME_MENU) {
        case 1:
            break;

        case 2:
            loadImages();
            break;

        case 3:
            break;

        case 4:
            AlchemistCanvas.gameManager.loadImages(4);
            break;

        case 5:
            break;

        case 6:
            break;

        case 7:
            AlchemistCanvas.gameManager.loadImages(9);
            break;

        default:
            break;
        }
    }

    /**
     * Fills levels from the record store in stored order, each record an int row whose second
     * value is printed as its score.
     */
    private void loadScores() {

        store = new RecordStoreHelper();
        try {
            if (store.hasRecords(GameConfig.recordStoreName)) {
                int[][] temp = store.loadGrid(GameConfig.recordStoreName, 2);

                for (int ak = 0; ak < temp.length; ak++) {
                    levels.addElement(temp[ak]);
                    System.out.println("有数据.数据是第" + ak + "个:"
                            + temp[ak][0] + ":得分:" + temp[ak][1]);
                }
            } else {
                levelCount = 1;
                levels.addElement(new int[] { 4, 0 });
                // With no stored records, one {4, 0} record is added and written, so level 1 is
                // unlocked and the store has a record next time.
                store.saveAll(GameConfig.recordStoreName, levels);
                System.out.println("没有数据!!!" + levels.size());
            }
            store.closeStore();
            // Cleared so that saveScores opens a new helper.
            store = null;

        } catch (Exception e) {
            // A failure is printed and not rethrown, so init still builds the grid from whatever
            // records were added before it.
            e.printStackTrace();
        }

    }

    /**
     * changes is a flat list of pairs, an Integer level index followed by its int[] values: [3,
     * {4, 120}] writes one record for level 3.
     */
    public final void saveScores(Vector changes) {

        if (store == null)
            store = new RecordStoreHelper();
        // Entries come in pairs: the level index, then its values.
        for (int i = 0; i < changes.size() / 2; i++) {
            int level = ((Integer) changes.elementAt(i << 1)).intValue();
            int[] values = (int[]) changes.elementAt((i << 1) + 1);
            store.saveValues(GameConfig.recordStoreName, level, values);
        }
        // Closes the store after the last write and drops the helper, as loadScores does.
        store.closeStore();
        store = null;
    }

    /**
     * Returns the layout data of a level; the first row holds the level's transition type.
     * Returns null for an unknown level.
     */
    public static int[][] levelLayout(int levelId) {

        // For an id outside 1 to 30 the default branch leaves this null.
        int[][] result = null;

        // Only primary and secondary are read: levels 1 to 6 use primary and levels 7 to 30
        // secondary.
        TransitionSet FUZE = new TransitionSet(1, 2, 3);

        switch (levelId) {
            default: break;
        case 1:
            // Rows: 0 holds the transition type; 1 is empty or a flat list read in triples whose
            // third value is 80 in every level here; 2 holds three settings for levels 1 to 6. Row
            // lengths vary between levels: row 4 has five values for level 1 but one for level 2,
            // so code reading these rows cannot assume a fixed length.
            result = new int[][] {
                    { FUZE.primary },
                    {},
                    { 140, 800, 0 },
                    { 1, 2, 3, 4, 5 },
                    { 14, 14, 14, 14, 7 } };
            break;
        case 2:
            result = new int[][] {
                    { FUZE.primary },
                    { 3, 2, 80, 3, 3, 80, 3, 4, 80 },
                    { 140, 750, 0 },
                    { 1, 2, 3, 4, 5 },
                    { 20 } };
            break;

        case 3:
            result = new int[][] {
                    { FUZE.primary },
                    { 3, 3, 80, 4, 3, 80, 5, 3, 80 },
                    { 140, 800, 0 },
                    { 1, 2, 3, 4, 5 },
                    { 12, 19, 12, 16, 12 } };
            break;

        case 4:
            result = new int[][] {
                    { FUZE.primary },
            { 5, 1, 80, 4, 2, 80, 4, 4, 80, 5, 5, 80 },
            { 140, 700, 1 },
            { 1, 2, 3, 4, 5 },
            { 12, 12, 24, 12, 12 } };
            break;

        case 5:
            result = new int[][] {
                    { FUZE.primary },
                    { 4, 0, 80, 4, 1, 80, 4, 5, 80, 4, 6, 80 },
                    { 140, 700, 0 },
                    { 1, 2, 3, 4, 5 },
                    { 16, 10, 19, 12, 30 } };
            break;

        case 6:
            result = new int[][] {
                    { FUZE.primary },
                    { 4, 0, 80, 4, 1, 80, 4, 3, 80, 4, 5, 80, 4, 6, 80 },
                    { 140, 700, 1 },
                    { 1, 2, 3, 4, 5 },
                    { 20, 10, 15, 10, 20 } };
            break;

        case 7:
            // From level 7 on, row 2 grows to four values and a sixth row is added.
            result = new int[][] {
                    { FUZE.secondary },
                    {},
                    { 180, 700, 0, 40 },
                    { 1, 2, 3, 4, 5, 6 },
                    { 1, 4, 5, 13, 13, 28 },
                    { 3, 4, 2, 5 } };
            break;

        case 8:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 2, 80, 3, 3, 80, 3, 4, 80, 3, 5, 80 },
                    { 180, 600, 1, 40 },
                    { 1, 2, 3, 4, 5, 6 },
                    { 1, 3, 5, 30, 14, 14 },
                    { 2, 5, 4, 3 } };
            break;

        case 9:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 2, 80, 3, 4, 80, 5, 1, 80, 5, 5, 80 },
                    { 180, 550, 1, 60 },
                    { 1, 2, 3, 4, 5, 6 },
                    { 1, 2, 4, 24, 30, 13 },
                    { 3, 4, 5, 1 } };
            break;

        case 10:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 1, 80, 3, 2, 80, 5, 3, 80, 5, 4, 80, 3, 4, 80, 3, 5, 80 },
                    { 180, 500, 1, 60 },
                    { 1, 2, 3, 4, 5, 6 },
                    { 1, 3, 4, 30, 15, 20 },
                    { 2, 3, 5, 4 } };
            break;

        case 11:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 1, 80, 3, 2, 80, 5, 2, 80, 5, 3, 80, 3, 4, 80, 3, 5, 80 },
                    { 180, 550, 1, 70 },
                    { 1, 2, 3, 4, 5, 6 },
                    { 2, 4, 5, 12, 30, 12 },
                    { 1, 2, 3, 5 } };
            break;

        case 12:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 1, 80, 3, 2, 80, 6, 3, 80, 5, 3, 80, 3, 4, 80, 3, 5, 80 },
                    { 180, 500, 1, 70 },
                    { 1, 2, 3, 4, 5, 6 },
                    { 2, 5, 20, 20 },
                    { 1, 2, 3, 5 } };
            break;

        case 13:
            result = new int[][] {
                    { FUZE.secondary },
                    {},
                    { 230, 600, 0, 60 },
                    { 1, 2, 3, 4, 5, 6, 7 },
                    { 1, 2, 3, 5, 15, 25, 20, 20 },
                    { 4, 1 } };
            break;

        case 14:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 2, 80, 3, 3, 80, 3, 4, 80 },
                                                              { 230, 500, 1, 60 },
                    { 1, 2, 3, 4, 5, 6, 7 },
                                                              { 1, 3, 4, 5, 20, 25, 20, 15 },
                    { 2, 5 } };
            break;

        case 15:
            result = new int[][] {
                    { FUZE.secondary },
                    { 2, 1, 80, 2, 5, 80, 5, 3, 80 },
                    { 230, 500, 1, 60 },
                    { 1, 2, 3, 4, 5, 6, 7 },
                    { 2, 3, 4, 5, 15, 20, 20, 25 },
                    { 1, 2 } };
            break;

        case 16:
            result = new int[][] {
                    { FUZE.secondary },
                    { 2, 1, 80, 2, 5, 80, 5, 2, 80, 5, 3, 80, 5, 4, 80 },
                    { 230, 500, 1, 70 },
                    { 1, 2, 3, 4, 5, 6, 7 },
                    { 1, 2, 4, 5, 20, 20, 10, 25 },
                    { 3, 4 } };
            break;

        case 17:
            result = new int[][] {
                    { FUZE.secondary },
                    { 2, 1, 80, 2, 5, 80, 4, 2, 80, 5, 3, 80, 4, 4, 80 },
                                                              { 230, 450, 1, 70 },
                    { 1, 2, 3, 4, 5, 6, 7 },
                                                                      { 1, 2, 3, 4, 15, 20, 20, 25 },
                    { 5, 1 } };
            break;

        case 18:
            result = new int[][] {
                    { FUZE.secondary },
                    { 2, 1, 80, 2, 5, 80, 4, 2, 80, 5, 3, 80, 4, 4, 80 },
                                                              { 230, 450, 1, 70 },
                    { 1, 2, 3, 4, 5, 6, 7 },
                                                              { 1, 2, 3, 4, 15, 20, 20, 25 },
                    { 5, 1 } };
            break;

        case 19:
            result = new int[][] {
                    { FUZE.secondary },
                    {},
                    { 180, 600, 0, 60 },
                    { 6, 2, 3, 4, 5 },
                    { 3, 5, 25, 25 },
                    { 4, 3, 2, 5 } };
            break;

        case 20:
            result = new int[][] {
                    { FUZE.secondary },
                    {},
                    { 180, 600, 0, 80 },
                    { 1, 2, 3, 4, 7 },
                    { 2, 4, 23, 20 },
                    { 1, 2, 3, 4 } };
            break;

        case 21:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 2, 80, 3, 3, 80, 3, 4, 80, 5, 2, 80, 5, 3, 80, 5, 4, 80 },
                    { 180, 600, 0, 60 },
                    { 1, 8, 3, 4, 5 },
                    { 1, 3, 28, 25 },
                    { 4, 1, 5, 3 } };
            break;

        case 22:
            result = new int[][] {
                    { FUZE.secondary },
                    {},
                    { 180, 540, 1, 60 },
                    { 1, 2, 6, 4, 5 },
                    { 1, 5, 25, 30 },
                    { 4, 1, 2, 5 } };
            break;

        case 23:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 1, 80, 3, 2, 80, 3, 3, 80, 4, 4, 80, 4, 5, 80 },
                                                              { 180, 500, 1, 70 },
                    { 1, 8, 3, 4, 5 },
                                                              { 1, 5, 25, 25 },
                    { 4, 1, 3, 5 } };
            break;

        case 24:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 1, 80, 3, 2, 80, 3, 3, 80, 4, 4, 80, 4, 5, 80 },
                                                              { 120, 500, 1, 70 },
                    { 1, 8, 3, 4, 5 },
                                                              { 1, 5, 30, 30 },
                    { 4, 1, 3, 5 } };
            break;

        case 25:
            // From level 25 on, row 2 holds five values and the sixth row is empty.
            result = new int[][] {
                    { FUZE.secondary },
                    {},
                    { 250, 500, 0, 0, 2 },
                    { 1, 2, 3, 4, 5, 6, 7 },
                    { 1, 2, 3, 4, 5, 20, 20, 20, 20, 20 },
                    {} };
            break;

        case 26:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 0, 80, 3, 3, 80, 3, 5, 80, 4, 2, 80, 4, 4, 80, 4, 6, 80 },

                                                              { 250, 400, 1, 0, 2 },
                    { 1, 2, 3, 4, 5, 7, 8, 9 },
                                                              { 1, 2, 3, 4, 5, 20, 25, 20, 25, 20 },
                    {} };
            break;

        case 27:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 1, 80, 3, 2, 80, 3, 3, 80, 6, 3, 80, 6, 4, 80, 6, 5, 80 },
                                                              { 250, 400, 1, 0, 2 },
                    { 1, 2, 3, 4, 5, 6, 8 },
                                                              { 1, 2, 3, 4, 5, 25, 25, 25, 25, 20 },
                    {} };
            break;

        case 28:
            result = new int[][] {
                    { FUZE.secondary },
                    { 3, 1, 80, 4, 2, 80, 4, 3, 80, 4, 4, 80, 3, 5, 80 },
                    { 250, 350, 1, 0, 2 },
                    { 1, 2, 3, 4, 5, 9, 10 },
                    { 1, 2, 3, 4, 5, 29, 29, 29, 29, 29 },
                    {} };
            break;

        case 29:
            result = new int[][] {
                    { FUZE.secondary },
                    { 5, 1, 80, 3, 2, 80, 3, 3, 80, 3, 4, 80, 5, 5, 80, 6, 3, 80 },
                                                              { 250, 350, 1, 0, 2 },
                    { 1, 2, 3, 4, 5, 7, 8, 10 },
                                                              { 1, 2, 3, 4, 5, 20, 20, 20, 20, 20 },
                    {} };
            break;

        case 30:
            result = new int[][] {
                    { FUZE.secondary },
                    { 5, 1, 80, 3, 2, 80, 3, 3, 80, 3, 4, 80, 5, 5, 80, 6, 3, 80 },
                    { 180, 350, 1, 0, 2 },
                    { 1, 2, 3, 4, 5, 7, 8, 10 },
                    { 1, 2, 3, 4, 5, 25, 28, 30, 28, 25 },
                    {} };
            break;
        }
        // Each call builds new arrays, so changing a returned layout does not affect later calls.
        return result;
    }
}
