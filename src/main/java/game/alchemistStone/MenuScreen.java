/*
 * Runs the game's front screens on a MIDP canvas: two logo reveals, a five-item sliding main menu,
 * a sound level selector, scrolling instruction and about texts, an exit confirmation and the
 * paged level grid. One int field, state, picks which branch of paint, update, keyPressed and the
 * pointer handlers runs, and those handlers move between screens by assigning it. Touch input is
 * turned into the same key codes that keyPressed handles, or is forwarded to the LevelMenu board.
 * Images are loaded in numbered groups by loadImages, some only on first use, and released by
 * unloadImages. The level screen reads and writes LevelMenu fields and the pressX, pressY and
 * dragging fields of GameMID.canvas.
 */
package game.alchemistStone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * All screens share these fields; paint and keyPressed are synchronized on this object, so a key
 * event cannot switch state or replace the list while a paint is running.
 */
public final class MenuScreen {

    private Image logo1;
    private Image logo2;
    private Image mainBack;
    /**
     * Eight frame pieces cut in loadImages(3): 0 to 3 are the corner tile as loaded, mirrored,
     * mirrored and rotated 180, and rotated 180; 4 and 5 are one strip and its mirrored-rotated
     * copy, 6 and 7 another strip and its mirror.
     */
    private Image frame[];
    private Image title;
    /**
     * Index 0 is drawn as the base image of the sound selector, and index 1 is placed over it at
     * the cursorIndex slot.
     */
    private Image[] soundIcons;
    /**
     * The three images drawSoftKeys picks from by its second argument: 0 gives softKeyIdle, 1
     * gives softKeyFocus, anything else gives softKeyPressed.
     */
    private Image softKeyIdle;
    private Image softKeyFocus;
    private Image softKeyPressed;

    /**
     * Shared by every instance and handed to ScrollList when the instructions or about text is
     * opened.
     */
    static Font font = GameConfig.smallFont;
    /**
     * Screen selector read by every paint, update and input method: 0 main menu, 2 sound selector,
     * 3 instructions text, 4 about text, 5 exit confirmation, 7 level grid, 20 a pass-through that
     * update turns into 0, and 21 and 22 the two logo reveals.
     */
    int state;

    /**
     * Size of the cover grid laid over each logo in states 21 and 22.
     */
    private int gridCols = GameConfig.logoGridColumns;
    private int gridRows = GameConfig.logoGridRows;

    /**
     * Each cell holds a random threshold set once in the constructor; during a logo reveal a cell
     * stays covered while its value is above swayOffset, so cells vanish and reappear in random
     * order.
     */
    private int[][] grid = new int[gridRows][gridCols];
    private Image menuText;
    private Image soundToggle;
    private Image exitIcon;
    private Image arrow;

    /**
     * Fallbacks only until loadImages(10) replaces them with half the width and the full height of
     * the arrow image; drawArrows clips each arrow to this half width.
     */
    private int arrowHalfWidth = 23;
    private int arrowHeight = 26;
    /**
     * Counts 0 to 6 on each main-menu paint that shows no overlay; drawArrows pushes both arrows
     * outward by half of it, a 0 to 3 pixel pulse.
     */
    private int scrollOffset = 0;
    /**
     * One-based main-menu item, 1 to 5; item n is row n-1 of the menuText strip, and keyPressed
     * wraps it at both ends.
     */
    private int selectedIndex = 1;
    /**
     * Horizontal pixel shift of the three drawn menu items; set to plus or minus itemWidth when
     * the selection moves and eased back to 0 by update in steps of slideStep.
     */
    private int slideOffset = 0;
    private int slideStep = GameConfig.slideStep;
    private int menuY = GameConfig.menuItemY;
    /**
     * Taken from menuText in loadImages(9): the height of one of its five stacked rows, and its
     * full width.
     */
    private int itemHeight;
    private int itemWidth;

    /**
     * When true, the main-menu paint covers the menu with the exit confirmation panel; it is set
     * together with state 5 and cleared when that screen is cancelled.
     */
    private boolean showExit = false;
    /**
     * Text viewer for states 3 and 4, rebuilt each time one of those screens opens and dropped by
     * the next main-menu paint.
     */
    ScrollList list;

    private int scrollSpeed = GameConfig.scrollSpeed;

    /**
     * The panel rectangle is centred on screen: 1/12 + 5/6 + 1/12 of the width and 1/8 + 3/4 + 1/8
     * of the height; on a 240 by 320 screen it starts at (20, 40) and measures 200 by 240.
     */
    int originX = ScreenSize.screenWidth / 12;
    int originY = (ScreenSize.screenHeight >> 3);
    int panelWidth = ScreenSize.screenWidth * 5 / 6;
    int panelHeight = ScreenSize.screenHeight * 3 / 4;

    /**
     * Level grid model, created on the first entry into state 7 and kept for later visits.
     */
    LevelMenu board;
    private Image bannerUp;
    private Image bannerDown;
    /**
     * Start time of a timed banner phase; 0 means the timer has not started, so the next
     * drawAnimation call records the current time.
     */
    private long timestamp = 0L;
    /**
     * Vertical pixel shift of the bottom banner images; a larger value moves the banner further
     * down the screen.
     */
    private int bannerOffset = 0;
    /**
     * Phase of the banner animation run by drawAnimation; setAnimation jumps straight to phase 6,
     * 7 or 8.
     */
    int animState = 1;

    /**
     * True until the first key or tap on the main menu; while it is true the sound prompt image
     * covers the menu and input only dismisses it.
     */
    private boolean splashShowing = true;


    /**
     * Copy of cursorIndex taken on entering the sound selector, restored if the selector is
     * cancelled.
     */
    int savedLevel = 2;
    /**
     * Sound slot chosen on the sound screen, kept between 0 and 4 by the handlers that move it;
     * dismissing the first prompt with -7 sets it to 0.
     */
    int cursorIndex = 2;
    private int swayLimit = 2;
    private int flagReset = 0;

    /**
     * Direction and level of the logo reveal: swayOffset climbs while swayUp is true and falls
     * otherwise, and paint covers the grid cells whose value is above it.
     */
    private boolean swayUp = true;
    private int swayOffset = 1;

    /**
     * Seeds the logo cover grid, then loads the logo, sound icon, main menu and soft key groups;
     * the title and frame images wait until a menu item is first chosen.
     */
    MenuScreen(AlchemistCanvas canvas) {
        for (int col = gridCols - 1; col >= 0; col--) {
            for (int row = gridRows - 1; row >= 0; row--) {
                grid[row][col] = ImageLoader.randomInt(0, 15);
            }
        }
        loadImages(1);
        loadImages(4);
        loadImages(9);
        loadImages(10);
         state = 0;
    }

    //绘制主菜单背景
    final void paintBackground(Graphics graphics) {
        // Resets the clip to the full screen and draws the main menu background in states 0 and 5
        // only; other states leave the screen as it is.
        graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

        switch (state) {
        case 0:
        case 5:
            graphics.drawImage(mainBack, 0, 0, 0);
            break;

        case 20:
            return;

        default:
            break;
        }

    }

    /**
     * Draws one soft key in a bottom corner with a 3 pixel margin: x equal to 0 anchors it
     * bottom-left and any other x bottom-right, while y picks the image (0 idle, 1 focus, anything
     * else pressed).
     */
    final void drawSoftKeys(Graphics graphics, int x, int y){

        if(x == 0){
            if(y == 0){
                graphics.drawImage(softKeyIdle, 3, ScreenSize.screenHeight-3,Graphics.BOTTOM | Graphics.LEFT);
            }else if(y == 1){
                graphics.drawImage(softKeyFocus, 3, ScreenSize.screenHeight-3,Graphics.BOTTOM | Graphics.LEFT);
            }else{
                graphics.drawImage(softKeyPressed, 3, ScreenSize.screenHeight-3,Graphics.BOTTOM | Graphics.LEFT);
            }
        }else{
            if(y == 0){
                graphics.drawImage(softKeyIdle, ScreenSize.screenWidth-3, ScreenSize.screenHeight-3,Graphics.BOTTOM | Graphics.RIGHT);
            }else if(y == 1){
                graphics.drawImage(softKeyFocus, ScreenSize.screenWidth-3, ScreenSize.screenHeight-3,Graphics.BOTTOM | Graphics.RIGHT);
            }else{
                graphics.drawImage(softKeyPressed, ScreenSize.screenWidth-3, ScreenSize.screenHeight-3,Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    //菜单项
    final synchronized void paint(Graphics graphics) {
        // Each case draws one screen; the only fields paint changes are the menu arrow counter and
        // the text list, and all screen changes happen in update and the input handlers.
        switch (state) {
            case 0:
            case 5: {
                // The clip is one item wide, so of the three strip draws below only the part that
                // slides into this window shows; the previous item sits one item to the left and
                // the next one to the right, all shifted by slideOffset.
                int itemW = itemWidth;
                int itemH = itemHeight;
                int left = (ScreenSize.screenWidth - itemW) / 2;
                int top = menuY;
                graphics.setClip(left, top, itemW, itemH);
                // Shows the previous item, which is row selectedIndex-2; for item 1 it wraps to
                // row 4, the fifth item.
                if (selectedIndex - 2 >= 0) {
                    graphics.drawImage(this.menuText, left - itemW - this.slideOffset, top - (selectedIndex - 2) * itemH, 0);
                } else {
                    graphics.drawImage(this.menuText, left - itemW - this.slideOffset, top - itemH * 4, 0);
                }
                // Current item: moving the strip up by selectedIndex-1 rows brings that row into
                // the clip; with selectedIndex 3 and itemH 20 the strip is drawn 40 pixels above
                // top.
                graphics.drawImage(this.menuText, left - this.slideOffset, top - (selectedIndex - 1) * itemH, 0);
                // The next item is row selectedIndex, wrapping to row 0 after item 5.
                if (selectedIndex < 5) {
                    graphics.drawImage(this.menuText, left + itemW - this.slideOffset, top - selectedIndex * itemH, 0);
                } else {
                    graphics.drawImage(this.menuText, left + itemW - this.slideOffset, top, 0);
                }

                drawArrows(graphics, left, top, itemW, itemH);
                // The exit overlay is checked before the sound prompt; both reset the clip and
                // paint the loading background over the menu just drawn.
                if (showExit) {
                    AlchemistCanvas.clipToScreen(graphics);
                    graphics.drawImage(GameMID.canvas.loadingBackground, 0, 0, 0);
                    drawFrame(graphics);
                    // Because >> binds looser than -, this is originX + ((panelWidth - width) >>
                    // 1), which centres the icon in the panel; the y term works the same way.
                    graphics.drawImage(this.exitIcon, this.originX + (this.panelWidth - this.exitIcon.getWidth() >> 1), this.originY + (this.panelHeight - this.exitIcon.getHeight() >> 1), 0);
                    drawTitleFrame(graphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight >> 3, 4);
                    drawSoftKeys(graphics, 1, 0);
                    drawSoftKeys(graphics, 0, 1);
                } else if (splashShowing) {
                    AlchemistCanvas.clipToScreen(graphics);
                    graphics.drawImage(GameMID.canvas.loadingBackground, 0, 0, 0);
                    graphics.drawImage(soundToggle, ScreenSize.screenWidth-soundToggle.getWidth() >> 1, ScreenSize.screenHeight-soundToggle.getHeight() >> 1, 0);
                } else {
                    // The arrow pulse only advances while no overlay is shown.
                    this.scrollOffset++;
                    if (scrollOffset > 6) {
                        scrollOffset = 0;
                    }
                }

                // Returning from a text screen to the menu releases its ScrollList here rather
                // than in keyPressed.
                if (list != null){
                    list = null;
                }
                break;
            }

        // Sound selector: the highlight is drawn at slot cursorIndex, then the bar image is drawn
        // on top through a clip of the bar's own size.
        case 2:
            drawFrame(graphics);
            drawTitleFrame(graphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight >> 3, 2);
            // x is the bar's left edge plus soundStepWidth per slot, minus half the difference of
            // the two images' heights; y centres the highlight on the bar, which sits two fifths
            // of the way down the panel.
            graphics.drawImage(this.soundIcons[1], this.originX + (this.panelWidth - this.soundIcons[0].getWidth() >> 1) + GameConfig.soundStepWidth * this.cursorIndex - (this.soundIcons[1].getHeight() - this.soundIcons[0].getHeight() >> 1), this.originY + this.panelHeight * 2 / 5 + (this.soundIcons[0].getHeight() - this.soundIcons[1].getHeight() >> 1), 0);
            graphics.setClip(this.originX + (this.panelWidth - this.soundIcons[0].getWidth() >> 1), this.originY + this.panelHeight * 2 / 5, this.soundIcons[0].getWidth(), this.soundIcons[0].getHeight());
            graphics.drawImage(this.soundIcons[0], this.originX + (this.panelWidth - this.soundIcons[0].getWidth() >> 1), this.originY + this.panelHeight * 2 / 5, 0);
            AlchemistCanvas.clipToScreen(graphics);
            drawSoftKeys(graphics, 0, 1);
            drawSoftKeys(graphics, 1, 0);
            break;

        // Text screens: frame, text from the list, then title frame 5 for about or 3 for
        // instructions, and one soft key at bottom-left.
        case 3:
        case 4:
            drawFrame(graphics);
            // 16777215 is 0xFFFFFF, white.
            graphics.setColor(16777215);
            this.list.paint(graphics);
            if (state == 4) {
                drawTitleFrame(graphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight >> 3, 5);
            } else {
                drawTitleFrame(graphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight >> 3, 3);
            }
            drawSoftKeys(graphics, 0, 1);
            break;

        // Level grid: reads LevelMenu fields directly; each column is staggered 12 pixels lower
        // than the one before, and everything is clipped to the page area so that pages sliding in
        // or out are cut at its edges.
        case 7: {
            LevelMenu levels = this.board;
            graphics.drawImage(levels.backImage, 0, 0, 0);
            int top = GameConfig.levelSelectTop;
            AlchemistCanvas.gameManager.drawTitleFrame(graphics, 0, 0, ScreenSize.screenWidth, top, 6);
            // Cells are laid out in columns across the screen minus 15 pixel margins on each side;
            // on a 240 pixel screen with 3 columns each column is 70 pixels wide and its cell is
            // centred in it.
            int columnWidth = (ScreenSize.screenWidth - 30) / levels.columns;
            int left = 15 + (columnWidth - levels.cellWidth >> 1);
            int rowHeight = levels.barrierHeight + 3;
            // clipRight and clipHeight bound the page area; the height adds the stagger of the
            // last column, 12 * (columns - 1).
            int clipRight = left + columnWidth * levels.columns;
            int clipHeight = rowHeight * levels.rows + 12 * (levels.columns - 1);
            graphics.setClip(left, top, columnWidth * levels.columns, clipHeight);
            // Ceiling division: 30 levels at 3 rows by 4 columns give 30 / 12 = 2 with 6 left
            // over, so 3 pages.
            int pageCount = levels.maxLevels / (levels.rows * levels.columns);
            if (levels.maxLevels % (levels.rows * levels.columns) > 0) {
                pageCount++;
            }
            // previous, current and next page; the side pages only while sliding towards them
            for (int page = 0; page < 3; page++) {
                if ((page != 0 || levels.moveCooldown < 0) && (page != 2 || levels.moveCooldown > 0)) {
                    for (int row = 0; row < levels.rows; row++) {
                        for (int col = 0; col < levels.columns; col++) {
                            int index;
                            // index is a row of levelButtons counted across all pages, page p
                            // holding rows p*rows to p*rows+rows-1; the previous page of page 0
                            // wraps to the last page, and the next page of the last page wraps to
                            // page 0.
                            if (levels.page == 0 && page == 0) {
                                index = row + (pageCount + page - 1) * levels.rows;
                            } else if (levels.page == pageCount - 1 && page == 2) {
                                index = row + (page - 1 - 1) * levels.rows;
                            } else {
                                index = row + (levels.page + page - 1) * levels.rows;
                            }
                            // Negative indexes are skipped, and entries equal to "w" leave their
                            // cell blank.
                            if (index >= 0 && !levels.levelButtons[index][col].equals("w")) {
                                // Subtracting moveCooldown slides all three pages together, and
                                // (page - 1) times the page width puts the previous page to the
                                // left of the visible one and the next page to its right.
                                int cellX = left + col * columnWidth - levels.moveCooldown + (page - 1) * columnWidth * levels.columns;
                                int cellY = top + row * rowHeight + col * 12;
                                // A cell that straddles a page edge gets a clip trimmed to the
                                // part inside; a cell starting 10 pixels left of left keeps
                                // cellWidth - 10 pixels.
                                if (cellX < left) {
                                    graphics.setClip(left, cellY, levels.cellWidth - (left - cellX), levels.barrierHeight);
                                } else if (cellX + levels.cellWidth > clipRight) {
                                    graphics.setClip(cellX, cellY, levels.cellWidth - (cellX + levels.cellWidth - clipRight), levels.barrierHeight);
                                } else {
                                    graphics.setClip(cellX, cellY, levels.cellWidth, levels.barrierHeight);
                                }
                                // The tiles sheet stacks images barrierHeight apart, so drawing it
                                // shifted up k heights shows image k: image 3 for the selected
                                // button and image 4 otherwise.
                                if (levels.btnRow == index && levels.btnCol == col) {
                                    graphics.drawImage(levels.tiles, cellX, cellY - 3 * levels.barrierHeight, 0);
                                } else {
                                    graphics.drawImage(levels.tiles, cellX, cellY - 4 * levels.barrierHeight, 0);
                                }
                                // Entries equal to "n" get only image 0; any other entry adds
                                // image 1, more images depending on its progress, and its level
                                // number.
                                if (!levels.levelButtons[index][col].equals("n")) {
                                    graphics.drawImage(levels.tiles, cellX, cellY - levels.barrierHeight, 0);
                                    // This button's progress is stored in levels.levels at index *
                                    // columns + col, row by row across all pages.
                                    int[] progress = (int[]) levels.levels.elementAt(index * levels.columns + col);
                                    if (progress[0] == 1) {
                                        graphics.drawImage(levels.tiles, cellX, cellY - (levels.barrierHeight << 1), 0);
                                    }
                                    int lift = GameConfig.iconOffset;
                                    int iconTop = cellY + (levels.barrierHeight << 1) / 3;
                                    // Entries other than "w" and "n" must be decimal numbers, or
                                    // Integer.parseInt throws NumberFormatException; multiples of
                                    // 6 branch on their progress values.
                                    if (Integer.parseInt(levels.levelButtons[index][col]) % 6 == 0) {
                                        if (progress[0] == 100) {
                                            graphics.drawImage(levels.tiles, cellX, cellY - (levels.barrierHeight << 1), 0);
                                            int iconX = cellX + (levels.cellWidth - levels.iconWidth) / 2;
                                            int iconY = iconTop + (levels.barrierHeight / 3 - levels.iconHeight) / 2 - lift;
                                            if (iconX < left) {
                                                graphics.setClip(left, iconY, levels.iconWidth, levels.iconHeight);
                                            } else if (iconX + levels.iconWidth > clipRight) {
                                                graphics.setClip(iconX, iconY, levels.iconWidth - (iconX + levels.iconWidth - clipRight), levels.iconHeight);
                                            } else {
                                                graphics.setClip(iconX, iconY, levels.iconWidth, levels.iconHeight);
                                            }
                                        } else if (progress[0] != 0 && progress[1] != 0) {
                                            graphics.drawImage(levels.tiles, cellX, cellY - (levels.barrierHeight << 1), 0);
                                            int badgeY = iconTop + (levels.barrierHeight / 3 - GemBoard.elementHeight) / 2 - lift;
                                            for (int k = 0; k < progress.length; k++) {
                                                int badgeX = cellX + (levels.cellWidth - (GemBoard.elementWidth << 1)) / 2 + k * GemBoard.elementWidth;
                                                if (badgeX < left) {
                                                    graphics.setClip(left, badgeY, GemBoard.elementWidth - (left - badgeX), GemBoard.elementHeight);
                                                } else if (badgeX + GemBoard.elementWidth > clipRight) {
                                                    graphics.setClip(badgeX, badgeY, GemBoard.elementWidth - (badgeX + GemBoard.elementWidth - clipRight), GemBoard.elementHeight);
                                                } else {
                                                    graphics.setClip(badgeX, badgeY, GemBoard.elementWidth, GemBoard.elementWidth);
                                                }
                                            }
                                        } else if (progress[0] != 0 && progress[1] == 0) {
                                            graphics.drawImage(levels.tiles, cellX, cellY - (levels.barrierHeight << 1), 0);
                                            int badgeX = cellX + (levels.cellWidth - GemBoard.elementWidth) / 2;
                                            int badgeY = iconTop + (levels.barrierHeight / 3 - GemBoard.elementHeight) / 2 - lift;
                                            if (badgeX < left) {
                                                graphics.setClip(left, badgeY, GemBoard.elementWidth - (left - badgeX), GemBoard.elementHeight);
                                            } else if (badgeX + GemBoard.elementWidth > clipRight) {
                                                graphics.setClip(badgeX, badgeY, GemBoard.elementWidth - (badgeX + GemBoard.elementWidth - clipRight), GemBoard.elementHeight);
                                            } else {
                                                graphics.setClip(badgeX, badgeY, GemBoard.elementWidth, GemBoard.elementWidth);
                                            }
                                        }
                                    } else {
                                        int iconX = cellX + (levels.cellWidth - levels.iconWidth) / 2;
                                        int iconY = iconTop + (levels.barrierHeight / 3 - levels.iconHeight) / 2 - lift;
                                        if (iconX < left) {
                                            graphics.setClip(left, iconY, levels.iconWidth, levels.iconHeight);
                                        } else if (iconX + levels.iconWidth > clipRight) {
                                            graphics.setClip(iconX, iconY, levels.iconWidth - (iconX + levels.iconWidth - clipRight), levels.iconHeight);
                                        } else {
                                            graphics.setClip(iconX, iconY, levels.iconWidth, levels.iconHeight);
                                        }
                                    }
                                    // level number drawn digit by digit, clipped to the page area
                                    String label = levels.levelButtons[index][col];
                                    int digitWidth = levels.digitWidth;
                                    int digitHeight = levels.digitHeight;
                                    // Centres the digits in the left five sixths of the cell, 6
                                    // pixels in; >> binds looser than -, so the spare width is
                                    // halved. Vertically the number sits at 80 percent of the
                                    // spare height.
                                    int textX = cellX + 6 + (levels.cellWidth * 5 / 6 - label.length() * digitWidth >> 1);
                                    int textY = (int) (cellY + (levels.barrierHeight - digitHeight) * 0.8);
                                    // Each digit gets its own clip, the overlap of the digit box
                                    // with the page area, clamped to zero size when they do not
                                    // overlap.
                                    for (int n = 0; n < label.length(); n++) {
                                        int charX = textX + n * digitWidth;
                                        int right = charX + digitWidth < clipRight ? charX + digitWidth : clipRight;
                                        int charLeft = left > charX ? left : charX;
                                        int bottom = textY + digitHeight < top + clipHeight ? textY + digitHeight : top + clipHeight;
                                        int charTop = top > textY ? top : textY;
                                        int clipW = right - charLeft;
                                        int clipH = bottom - charTop;
                                        if (clipW < 0) {
                                            clipW = 0;
                                        }
                                        if (clipH < 0) {
                                            clipH = 0;
                                        }
                                        graphics.setClip(charLeft, charTop, clipW, clipH);
                                        // The digits strip holds 0 to 9 side by side; subtracting
                                        // 48, the code of '0', from the character gives its digit,
                                        // so '7' shifts the strip left by 7 digit widths.
                                        graphics.drawImage(levels.digits, charX - (label.charAt(n) - 48) * digitWidth, textY, 0);
                                    }
                                } else {
                                    graphics.drawImage(levels.tiles, cellX, cellY, 0);
                                }
                                // Each cell narrowed the clip, so the page clip is restored before
                                // the next cell is drawn.
                                graphics.setClip(left, top, columnWidth * levels.columns, clipHeight);
                            }
                        }
                    }
                }
            }
            AlchemistCanvas.clipToScreen(graphics);
            AlchemistCanvas.gameManager.drawSoftKeys(graphics, 0, 1);
            AlchemistCanvas.gameManager.drawSoftKeys(graphics, 1, 2);
            return;
        }

        // First logo reveal: a white screen, the centred logo, then a white block over each grid
        // cell whose threshold is above swayOffset.
        case 21: {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            int logoX = (ScreenSize.screenWidth - this.logo1.getWidth()) / 2;
            int logoY = (ScreenSize.screenHeight - this.logo1.getHeight()) / 2;
            graphics.drawImage(this.logo1, logoX, logoY, 0);

            for (int i = this.gridCols - 1; i >= 0; --i) {
                for (int j = this.gridRows - 1; j >= 0; --j) {
                    if (this.grid[j][i] > this.swayOffset) {
                        // Cell boxes start at i * width / gridCols and are one pixel larger than a
                        // cell, so integer rounding leaves no gaps; a 100 pixel logo with 8
                        // columns has cells starting at 0, 12, 25 and 37, each 13 pixels wide.
                        graphics.fillRect(logoX + i * this.logo1.getWidth() / this.gridCols, logoY + j * this.logo1.getHeight() / this.gridRows, this.logo1.getWidth() / this.gridCols + 1, this.logo1.getHeight() / this.gridRows + 1);
                    }
                }
            }

            return;
        }

        // Second logo, revealed the same way as in state 21.
        case 22: {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            int logoX = (ScreenSize.screenWidth - this.logo2.getWidth()) / 2;
            int logoY = (ScreenSize.screenHeight - this.logo2.getHeight()) / 2;
            graphics.drawImage(this.logo2, logoX, logoY, 0);

            for (int i = this.gridCols - 1; i >= 0; --i) {
                for (int j = this.gridRows - 1; j >= 0; --j) {
                    if (this.grid[j][i] > this.swayOffset) {
                        graphics.fillRect(logoX + i * this.logo2.getWidth() / this.gridCols, logoY + j * this.logo2.getHeight() / this.gridRows, this.logo2.getWidth() / this.gridCols + 1, this.logo2.getHeight() / this.gridRows + 1);
                    }
                }
            }
            return;
        }

        default:
            break;
        }

    }

    //绘制边框
    public final void drawFrame(Graphics graphics) {
        // Paints the loading background, then the panel frame: a corner at each of the four panel
        // corners and edge strips tiled between them every cornerSize pixels.
        graphics.drawImage(GameMID.canvas.loadingBackground, 0, 0, 0);

        int x = this.originX;
        int y = this.originY;
        int panelW = this.panelWidth;
        int panelH = this.panelHeight;

        int cornerSize = frame[0].getWidth();
        int repeatSize = frame[7].getWidth();
        int insetX = GameConfig.frameInsetX;
        int insetY = GameConfig.frameInsetY;

        graphics.drawImage(frame[0], x, y, 0);
        // Ceiling count of tiles for the span between corners; with panelW 200 and cornerSize 16
        // it is 168 / 16 = 10 remainder 8, so 11 tiles, the last one running under the corner
        // drawn afterwards.
        int horizontalCount = (panelW - cornerSize * 2) / cornerSize;

        if ((panelW - cornerSize * 2) % cornerSize != 0) {
            ++horizontalCount;
        }

        int k;
        for (k = 0; k < horizontalCount; ++k) {
            // The top and bottom strips sit insetY inside the panel; the bottom strip uses
            // frame[7]'s width as its thickness.
            graphics.drawImage(frame[4], x + cornerSize * (k + 1), y + insetY, 0);
            graphics.drawImage(frame[5], x + cornerSize * (k + 1), y + panelH - insetY - repeatSize, 0);
        }

        k = (panelH - cornerSize * 2) / cornerSize;
        if ((panelH - cornerSize * 2) % cornerSize != 0) {
            ++k;
        }

        for (int i = 0; i < k; ++i) {
            // The left and right strips sit insetX inside the panel.
            graphics.drawImage(frame[6], x + insetX, y + cornerSize * (i + 1), 0);
            graphics.drawImage(frame[7], x + panelW - insetX - repeatSize, y + cornerSize * (i + 1), 0);
        }

        // These three corners are drawn last so they cover any tile that runs past the span.
        graphics.drawImage(this.frame[1], x + panelW - cornerSize, y, 0);
        graphics.drawImage(this.frame[2], x, y + panelH - cornerSize, 0);
        graphics.drawImage(this.frame[3], x + panelW - cornerSize, y + panelH - cornerSize, 0);
    }

    //绘制动画
    public final void drawAnimation(Graphics graphics) {
        // Each call moves the bottom banner one step, so slide speed depends on how often it is
        // called: phase 1 holds bannerUp 1.5 s, 2 lowers it 1 pixel per call until it is below the
        // screen, 3 raises bannerDown into view, 4 holds it 1 s and then lowers it 2 pixels per
        // call, and 5 draws nothing.
        switch (this.animState) {
            case 1:
                if (this.timestamp == 0L) {
                    this.timestamp = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - this.timestamp > 1500L) {
                    this.animState = 2;
                    this.timestamp = 0L;
                    this.bannerOffset = 0;
                }

                graphics.drawImage(bannerUp, 4, ScreenSize.screenHeight-bannerUp.getHeight()-5, 0);

                break;
            case 2:
                ++this.bannerOffset;
                graphics.drawImage(bannerUp, 4, ScreenSize.screenHeight-bannerUp.getHeight()-5 + this.bannerOffset, 0);
                if (this.bannerOffset >= bannerUp.getHeight()+5) {
                    this.bannerOffset = bannerDown.getHeight();
                    this.animState = 3;
                }
                break;
            case 3:
                --this.bannerOffset;
                graphics.drawImage(bannerDown, 4, ScreenSize.screenHeight-bannerDown.getHeight() + this.bannerOffset, 0);
                if (this.bannerOffset <= 0) {
                    this.bannerOffset = 0;
                    this.timestamp = 0L;
                    this.animState = 4;
                }
                break;
            case 4:
                if (this.timestamp == 0L) {
                    this.timestamp = System.currentTimeMillis();
                    graphics.drawImage(bannerDown, 4, ScreenSize.screenHeight-bannerDown.getHeight(), 0);
                } else if (System.currentTimeMillis() - this.timestamp > 1000L) {
                    this.bannerOffset += 2;
                    graphics.drawImage(bannerDown, 4, ScreenSize.screenHeight-bannerDown.getHeight() + this.bannerOffset, 0);
                    if (this.bannerOffset >= bannerDown.getHeight()) {
                        this.bannerOffset = bannerUp.getHeight();
                        this.animState = 5;
                    }
                } else {
                    graphics.drawImage(bannerDown, 4, ScreenSize.screenHeight-bannerDown.getHeight(), 0);
                }
                break;
            case 5:
                break;
            case 6:
                // Phase 6 raises bannerUp from below the screen to its resting place 5 pixels
                // above the bottom, and phase 7 holds it there 1.5 s before the cycle restarts at
                // phase 1.
                this.bannerOffset -= 2;
                graphics.drawImage(bannerUp, 4, ScreenSize.screenHeight-bannerUp.getHeight() + this.bannerOffset, 0);
                if (this.bannerOffset <= -5) {
                    this.bannerOffset = 0;
                    this.animState = 7;
                }
                break;
            case 7:
                if (this.timestamp == 0L) {
                    this.timestamp = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - this.timestamp > 1500L) {
                    this.animState = 1;
                    this.timestamp = 0L;
                    this.bannerOffset = 0;
                }
                graphics.drawImage(bannerUp, 4, ScreenSize.screenHeight-bannerUp.getHeight() - 5, 0);
                break;
            // Phase 8 lowers bannerDown out of view, then hands over to phase 6.
            case 8:
                this.bannerOffset += 2;
                graphics.drawImage(bannerDown, 4, ScreenSize.screenHeight-bannerDown.getHeight() + this.bannerOffset, 0);
                if (this.bannerOffset >= bannerDown.getHeight()) {
                    this.bannerOffset = bannerUp.getHeight();
                    this.animState = 6;
                }
        }

    }

    //设置动画
    public final void setAnimation(int mode) {
        // Restarts the banner animation at a chosen phase: 6 with bannerUp just below the screen,
        // 7 with its hold timer cleared, 8 with bannerDown at rest; any other mode changes
        // nothing.
        switch (mode) {
        case 6:
            this.animState = 6;
            this.timestamp = 0L;
            this.bannerOffset = bannerUp.getHeight();
            break;
        case 7:
            this.animState = 7;
            this.timestamp = 0L;
            break;
        case 8:
            this.animState = 8;
            this.timestamp = 0L;
            this.bannerOffset = 0;
        }

    }

    //菜单的前进后退箭头
    public final void drawArrows(Graphics graphics, int x, int y, int width, int height) {
        // Left arrow: the clip shows the left half of the arrow image just left of the item box,
        // pushed outward by scrollOffset / 2.
        graphics.setClip(x - this.arrowHalfWidth - 3 - this.scrollOffset / 2, y + (height - this.arrowHeight >> 1), this.arrowHalfWidth, this.arrowHeight);
        graphics.drawImage(arrow, x - this.arrowHalfWidth - 3 - this.scrollOffset / 2, y + (height - this.arrowHeight >> 1), 0);

        // Right arrow: the image is drawn one half-width left of the clip, so its right half
        // shows.
        graphics.setClip(x + width + 3 + this.scrollOffset / 2, y + (height - this.arrowHeight >> 1), this.arrowHalfWidth, this.arrowHeight);
        graphics.drawImage(arrow, x + width + 3 + this.scrollOffset / 2 - this.arrowHalfWidth, y + (height - this.arrowHeight >> 1), 0);

        AlchemistCanvas.clipToScreen(graphics);
    }

    //菜单框
    public final void drawTitleFrame(Graphics graphics, int x, int y, int width, int height, int frameIndex) {
        // title holds 7 frames stacked vertically; frameIndex picks one, drawn through a one-frame
        // clip, centred across width from the screen's left edge and vertically within height
        // below y.
        int titleWidth = this.title.getWidth();
        int titleHeight = this.title.getHeight() / 7;
        int titleX = 0 + (width - titleWidth >> 1);
        int titleY = y + (height - titleHeight >> 1);
        graphics.setClip(titleX, titleY, titleWidth, titleHeight);
        graphics.drawImage(this.title, titleX, titleY - frameIndex * titleHeight, 0);
        AlchemistCanvas.clipToScreen(graphics);
    }

    //按键更新
    final void update(int keyStates) {
        // Advances the per-frame animation of the current state; held keys are read here from the
        // keyStates bit mask rather than from key events.
        switch (this.state) {
        case 0:
            // Eases slideOffset toward 0 without overshoot: -50 with step 20 goes to -30, then
            // -10, and the next 10 is clamped to 0.
            if (this.slideOffset > 0) {
                this.slideOffset -= this.slideStep;
                if (this.slideOffset < 0) {
                    this.slideOffset = 0;
                }
            } else if (this.slideOffset < 0) {
                this.slideOffset += this.slideStep;
                if (this.slideOffset > 0) {
                    this.slideOffset = 0;
                }
            }
            break;

        case 3:
        case 4:
            // Held up or down keys scroll the text by scrollSpeed on each update, on top of the
            // single steps from keyPressed.
            if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                this.list.scroll(-this.scrollSpeed);
            }

            if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                this.list.scroll(this.scrollSpeed);
            }
            break;
        // The level pages slide with the same easing, applied to moveCooldown with the board's
        // scrollStep.
        case 7: {
            LevelMenu levels = this.board;
            if (levels.moveCooldown > 0) {
                levels.moveCooldown -= levels.scrollStep;
                if (levels.moveCooldown < 0) {
                    levels.moveCooldown = 0;
                }
            } else if (levels.moveCooldown < 0) {
                levels.moveCooldown += levels.scrollStep;
                if (levels.moveCooldown > 0) {
                    levels.moveCooldown = 0;
                }
            }
            break;
        }

        // State 20 lasts one update, then the main menu takes over.
        case 20:
            this.state = 0;
            break;

        case 21:
        case 22:
            // When swayOffset reaches 15 it calls ImageLoader.sleep(1200) and turns downward; at 0
            // it turns upward, so state 22 starts its reveal from 0.
            if (this.swayOffset == 15) {
                ImageLoader.sleep(1200L);
                this.swayUp = false;
            } else if (this.swayOffset == 0) {
                this.swayUp = true;
            }

            if (this.swayUp) {
                ++this.swayOffset;
            } else {
                --this.swayOffset;
            }

            // Reaching 0 ends a logo: state 21 moves on to 22 and 22 to 20, and the finished logo
            // image is dropped.
            if (this.swayOffset == 0) {
                switch (this.state) {
                    case 21:
                        this.state = 22;
                        this.logo1 = null;
                        break;
                    case 22:
                        this.state = 20;
                        this.logo2 = null;
                }
            }
        default:
            break;
        }

    }

    /**
     * Handles a key for the current state; the pointer handlers also call it with the same codes.
     * 52, 54, 50, 56 and 53 are the MIDP Canvas key codes for the digits 4, 6, 2, 8 and 5.
     */
    final synchronized void keyPressed(int keyCode) {
        // While the sound prompt shows, only -7 and -6 dismiss it; -7 also sets cursorIndex to 0,
        // while -6 keeps the current value.
        if (this.state == 0 && this.splashShowing) {
            if (keyCode == -7) {
                cursorIndex=0;
                this.splashShowing = false;
            } else if (keyCode == -6) {
                this.splashShowing = false;
            }
        } else {
            switch (this.state) {
                case 0:
                    switch (keyCode) {
                        case -7:
                            switch (this.state) {
                                case 3:
                                case 4:
                                case 5:
                                    this.state = 0;
                                default:
                            }
                            break;

                        case -6:
                            if (this.state == 5) {
                                ((MIDlet)GameMID.midlet).notifyDestroyed();
                            }
                            break;

                        // Confirms the current item after making sure the title and frame images
                        // used by the other screens are loaded; both groups skip loading when they
                        // are already present.
                        case -5:
                        case 53:
                            this.loadImages(2);
                            this.loadImages(3);
                            if (this.selectedIndex == 1) {
                                // board is created once and reused, so its fields keep their
                                // values between visits.
                                if (this.board == null) {
                                    this.board = new LevelMenu();
                                }
                                this.state = 7;
                            } else if (this.selectedIndex == 2) {
                                this.state = 2;
                                // Snapshot used if the sound selector is cancelled.
                                this.savedLevel = cursorIndex;
                            } else if (this.selectedIndex == 4) {
                                HelpText help = new HelpText();
                                // The text area is the panel shrunk by half a frame corner on each
                                // side.
                                this.list = new ScrollList(help.aboutText, this.originX + (GameConfig.frameCorner >> 1), this.originY + (GameConfig.frameCorner >> 1), this.panelWidth - GameConfig.frameCorner, this.panelHeight - GameConfig.frameCorner, font);
                                this.state = 4;
                            } else if (this.selectedIndex == 3) {
                                HelpText help = new HelpText();
                                this.list = new ScrollList(help.instructionsText, this.originX + (GameConfig.frameCorner >> 1), this.originY + (GameConfig.frameCorner >> 1), this.panelWidth - GameConfig.frameCorner, this.panelHeight - GameConfig.frameCorner, font);
                                this.state = 3;
                            } else if (this.selectedIndex == 5) {
                                this.showExit = true;
                                this.state = 5;
                            }
                            break;

                        // Next item, wrapping from 5 to 1; with slideOffset = -itemWidth the new
                        // current item is drawn where the next item was, and update slides it back
                        // into place.
                        case -4:
                        case 54:
                            ++this.selectedIndex;
                            if (this.selectedIndex == 6) {
                                this.selectedIndex = 1;
                            }

                            this.slideOffset = -this.itemWidth;
                            break;

                        // Previous item, wrapping from 1 to 5; the new current item starts at the
                        // previous item's position and slides right.
                        case -3:
                        case 52:
                            --this.selectedIndex;
                            if (this.selectedIndex == 0) {
                                this.selectedIndex = 5;
                            }

                            this.slideOffset = this.itemWidth;
                            break;

                        case -2:
                        case 56:
                            break;

                        case -1:
                        case 50:
                        default:
                    }

                    break;

                // Sound selector: confirming keeps cursorIndex, while -6 restores the value saved
                // on entry. Either way, if the game stage exists and is paused it is unpaused and
                // the screen switches to 7 with the canvas state set to 1; otherwise it goes back
                // to the main menu.
                case 2:
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case 53:
                            this.savedLevel = cursorIndex;
                            if (GameMID.canvas.stage != null && GameMID.canvas.stage.paused) {
                                GameMID.canvas.stage.paused = false;
                                this.state = 7;
                                GameMID.canvas.state = 1;
                            } else {
                                this.state = 0;
                            }
                            break;

                        case -6:
                            cursorIndex = this.savedLevel;
                            if (GameMID.canvas.stage != null && GameMID.canvas.stage.paused) {
                                GameMID.canvas.stage.paused = false;
                                this.state = 7;
                                GameMID.canvas.state = 1;
                            } else {
                                this.state = 0;
                            }
                            break;

                        case -4:
                        case 54:
                            ++cursorIndex;
                            if (cursorIndex > 4) {
                                cursorIndex = 4;
                            }
                            break;

                        case -3:
                        case 52:
                            --cursorIndex;
                            if (cursorIndex < 0) {
                                cursorIndex = 0;
                            }
                            break;

                        case -1:
                        case 50:
                            this.flagReset = 0;
                            break;

                        default:
                            break;
                    }
                    break;

                // Text screens: -6 leaves the same way as the sound selector, and the 8 and 2 keys
                // scroll down and up by scrollSpeed.
                case 3:
                case 4:
                    switch (keyCode) {
                        case -6:
                            if (GameMID.canvas.stage != null && GameMID.canvas.stage.paused) {
                                GameMID.canvas.stage.paused = false;
                                this.state = 7;
                                GameMID.canvas.state = 1;
                            } else {
                                this.state = 0;
                            }
                            break;

                        case -2:
                        case 56:
                            this.list.scroll(this.scrollSpeed);
                            break;

                        case -1:
                        case 50:
                            this.list.scroll(-this.scrollSpeed);
                    }
                    break;
                    // Exit confirmation: -7 ends the MIDlet through notifyDestroyed, and -6
                    // returns to the menu and hides the overlay.
                    case 5:
                        if (keyCode == -7) {
                            ((MIDlet)GameMID.midlet).notifyDestroyed();
                        } else if (keyCode == -6) {
                            this.state = 0;
                            this.showExit = false;
                        }
                        break;
                    case 7:
                        // Keys on the level grid are passed to LevelMenu.
                        this.board.keyPressed(keyCode);
                        break;
                    default:
                        break;
            }
        }

    }

    /**
     * Bottom-left hit box the size of bannerUp, extended 5 pixels upward; the touch handlers treat
     * it like key -6.
     */
    public final boolean isSoundHit(int x, int y) {
        return ImageLoader.rectHit(x, y, 0, ScreenSize.screenHeight-bannerUp.getHeight()-5, bannerUp.getWidth(), bannerUp.getHeight()+5);
    }

    /**
     * Matching box in the bottom-right corner; in states 2 to 5 the touch handlers treat it like
     * key -7.
     */
    public final boolean isExitHit(int x, int y) {
        return ImageLoader.rectHit(x, y, ScreenSize.screenWidth-bannerUp.getWidth() , ScreenSize.screenHeight - bannerUp.getHeight() -5, bannerUp.getWidth(), bannerUp.getHeight()+5);
    }

    /**
     * Dragging scrolls the text screens and marks a horizontal swipe on the level grid; the other
     * states ignore it.
     */
    public final void pointerDragged(int x, int y) {
        if (this.state == 0 && this.splashShowing) {
            return;
        }

        switch (this.state) {
            case 0:
                break;

            case 2:
            case 5:
                break;

            case 3:
            case 4:
                // Scrolls by the distance moved since the last event and moves pressY along, so a
                // drag from y 100 to y 80 scrolls by 20.
                this.list.scroll(GameMID.canvas.pressY - y);
                GameMID.canvas.pressY = y;
                break;

            case 7:
                // Moving more than 10 pixels sideways from the press turns the gesture into a
                // swipe, and pointerReleased then changes page instead of treating it as a tap.
                if (!GameMID.canvas.dragging && (x - GameMID.canvas.pressX > 10 || x - GameMID.canvas.pressX < -10)) {
                    GameMID.canvas.dragging = true;
                }

            default:
                break;
        }

    }

    /**
     * Turns taps into key codes for the current state; while the prompt shows, the left half of
     * the screen acts as -6 and the right half as -7.
     */
    public final void pointerPressed(int x, int y) {
        if (this.state == 0 && this.splashShowing) {
            if (ImageLoader.rectHit(x, y, 0, 0, ScreenSize.screenWidth >> 1, ScreenSize.screenHeight)) {
                this.keyPressed(-6);
            } else {
                this.keyPressed(-7);
            }
            return;
        }

        switch (this.state) {
            case 0:
                // sideWidth is the space on either side of the centred item; taps there, within a
                // band reaching 5 pixels above and below the item row, step left or right.
                int sideWidth = ScreenSize.screenWidth - this.itemWidth >> 1;
                if (ImageLoader.rectHit(x, y, 0, this.menuY - 5, sideWidth, this.itemHeight + 10)) {
                    this.keyPressed(-3);
                } else if (ImageLoader.rectHit(x, y, sideWidth + this.itemWidth, this.menuY - 5, sideWidth, this.itemHeight + 10)) {
                    this.keyPressed(-4);
                }
                break;
            case 2:
                if (this.isSoundHit(x, y)) {
                    this.keyPressed(-6);
                    return;
                } else if (this.isExitHit(x, y)) {
                    this.keyPressed(-7);
                    return;
                } else if (ImageLoader.rectHit(x, y, this.originX, this.originY, this.panelWidth, this.panelHeight * 3 / 5)) {
                    int step = GameConfig.soundStepWidth;
                    int offsetX;
                    if ((offsetX = x - (this.originX + (this.panelWidth - this.soundIcons[0].getWidth() >> 1) - 10)) < 0) {
                        cursorIndex = 0;
                        return;
                    } else {
                        int slot;
                        if ((slot = offsetX / step) > 4) {
                            cursorIndex = 4;
                            return;
                        }
                        cursorIndex = slot;
                    }

                    return;
                }
                break;

        case 3:
        case 4:
        case 5:
            if (this.isSoundHit(x, y)) {
                keyPressed(-6);
            } else if (this.isExitHit(x, y)) {
                keyPressed(-7);
            } else {
                // Other taps on the text screens start a drag by recording pressY.
                if (this.state != 5)
                    GameMID.canvas.pressY = y;
            }
            break;

        case 7:
            // Start point for the swipe test in pointerDragged and for the direction test on
            // release.
            GameMID.canvas.pressX = x;
            break;

        default:
            break;
        }

    }

    /**
     * Acts on release: a tap on the centred menu item confirms it; on the level grid a swipe
     * changes page and a tap hits a corner box or a button.
     */
    public final void pointerReleased(int x, int y) {
        if (this.state == 0 && this.splashShowing) {
            return;
        }

        switch (this.state) {
            case 0:
                if (ImageLoader.rectHit(x, y, ScreenSize.screenWidth - this.itemWidth >> 1, this.menuY - 5, this.itemWidth, this.itemHeight + 10)) {
                    this.keyPressed(-5);
                }
                break;

            default:
                break;

            case 7:
                LevelMenu levels = this.board;
                if (GameMID.canvas.dragging) {
                    // A swipe to the right sends KEY_NUM1 to the board; any other swipe sends
                    // KEY_NUM3.
                    if (x > GameMID.canvas.pressX) {
                        levels.keyPressed(Canvas.KEY_NUM1);
                    } else {
                        levels.keyPressed(Canvas.KEY_NUM3);
                    }
                } else {
                    if (AlchemistCanvas.gameManager.isSoundHit(x, y)) {
                        levels.keyPressed(-6);
                        return;
                    }

                    if (AlchemistCanvas.gameManager.isExitHit(x, y)) {
                        levels.keyPressed(Canvas.KEY_NUM3);
                        return;
                    }

                    // Buttons accept taps only while the pages are at rest.
                    if (levels.moveCooldown == 0) {
                        int top = GameConfig.levelSelectTop;
                        if (x >= 15 && y >= top) {
                            int columnWidth = (ScreenSize.screenWidth - 30) / levels.columns;
                            int rowHeight = levels.barrierHeight + 3;
                            if (x - 15 <= columnWidth * levels.columns && y - top < rowHeight * levels.rows + 12 * (levels.columns - 1)) {
                                // Reverses the paint layout, including the 12 pixel column
                                // stagger: with columnWidth 70, top 40 and rowHeight 33, a tap at
                                // (100, 100) gives col 1 and row (100 - 40 - 12) / 33 = 1.
                                int col = (x - 15) / columnWidth;
                                int row = (y - top - col * 12) / rowHeight;
                                if (col < levels.columns && row < levels.rows) {
                                    // btnRow is a row counted across all pages, matching the index
                                    // used in paint.
                                    levels.btnRow = row + levels.page * levels.rows;
                                    levels.btnCol = col;
                                    levels.keyPressed(-5);
                                }
                            }
                        }
                    }
                }
                break;
        }

    }

    /**
     * Loads one numbered image group; groups 2, 3 and 4 load only while their fields are null,
     * while groups 1, 9 and 10 reload on every call.
     */
    final void loadImages(int group) {
        if (group == 1) {
            this.logo1 = ImageLoader.loadImage("/logo1.png");
            this.logo2 = ImageLoader.loadImage("/logo2.png");
        } else if (group == 2) {
           if(this.title == null) { this.title = ImageLoader.loadImage("/title.png");}
        } else if (group == 3) {
            if (this.frame == null) {
                this.frame = new Image[8];
                Image frameSheet = ImageLoader.loadImage("/kuang.png");
                int corner = GameConfig.frameCorner;
                // edge is the width of the sheet left over after one corner tile; the strips are
                // cut from beside and below the corner.
                int edge = frameSheet.getWidth() - GameConfig.frameCorner;
                this.frame[0] = Image.createImage(frameSheet, 0, 0, corner, corner, 0);
                this.frame[1] = Image.createImage(frameSheet, 0, 0, corner, corner, Sprite.TRANS_MIRROR);
                this.frame[2] = Image.createImage(frameSheet, 0, 0, corner, corner, Sprite.TRANS_MIRROR_ROT180);
                this.frame[3] = Image.createImage(frameSheet, 0, 0, corner, corner, Sprite.TRANS_ROT180);
                this.frame[4] = Image.createImage(frameSheet, 0, corner, corner, edge, 0);
                this.frame[5] = Image.createImage(this.frame[4], 0, 0, corner, edge, Sprite.TRANS_MIRROR_ROT180);
                this.frame[6] = Image.createImage(frameSheet, corner, 0, edge, corner, 0);
                this.frame[7] = Image.createImage(this.frame[6], 0, 0, edge, corner, Sprite.TRANS_MIRROR);
            }
        } else if (group == 4) {
            if (this.soundIcons == null) {
                this.soundIcons = new Image[2];
                this.soundIcons[0] = ImageLoader.loadImage("/sound.png");
                this.soundIcons[1] = ImageLoader.loadImage("/sound_guang.png");
            }
        } else if (group == 9) {
            this.mainBack = ImageLoader.loadImage("/mainback.png");
            this.menuText = ImageLoader.loadImage("/menuStr.png");
            // The menu strip holds five items stacked vertically, so each item is a fifth of its
            // height.
            this.itemHeight = this.menuText.getHeight() / 5;
            this.itemWidth = this.menuText.getWidth();
            this.soundToggle = ImageLoader.loadImage("/isSound.png");
            this.exitIcon = ImageLoader.loadImage("/exit.png");
        } else if (group == 10) {
            Image leftSheet = ImageLoader.loadImage("/softl.png");
            int width = leftSheet.getWidth();
            int heightHalf = leftSheet.getHeight()>>1;

            // From softl.png, the left half of the lower half becomes the idle soft key, and the
            // whole upper half becomes bannerUp.
            softKeyIdle = Image.createImage(leftSheet,0,heightHalf,width>>1,heightHalf,0);
            bannerUp = Image.createImage(leftSheet,0,0,width,heightHalf,0);

            Image arrayTmp = ImageLoader.loadImage("/arrow20.png");
            // bannerDown is a full-height slice of arrow20.png, arrowHeight wide, starting after
            // two arrowWidth widths and one arrowHeight width.
            this.bannerDown = Image.createImage(arrayTmp, (GameConfig.arrowWidth<<1)+GameConfig.arrowHeight, 0, GameConfig.arrowHeight,  arrayTmp.getHeight(), 0);

            Image rightSheet = ImageLoader.loadImage("/softr.png");
            width = rightSheet.getWidth();
            heightHalf = rightSheet.getHeight()>>1;
            // The upper and lower halves of softr.png give the focus and pressed soft keys.
            softKeyFocus = Image.createImage(rightSheet,0,0,width,heightHalf,0);
            softKeyPressed = Image.createImage(rightSheet,0,heightHalf,width,heightHalf,0);

            this.arrow = ImageLoader.loadImage("/arrow.png");
            this.arrowHalfWidth = this.arrow.getWidth() >> 1;
            this.arrowHeight = this.arrow.getHeight();
        }
    }

    /**
     * Drops the references for groups 1, 4 and 9; group 4 comes back on the next loadImages(4)
     * because of its null check.
     */
    final void unloadImages(int group) {
        System.out.println("清空menu的res" + group);
        if (group == 1) {
            this.logo1 = null;
            this.logo2 = null;
        } else if (group == 4) {
            this.soundIcons = null;
        } else if (group == 9) {
            this.mainBack = null;

            this.menuText = null;
            this.soundToggle = null;
            this.exitIcon = null;
        }
    }
}
