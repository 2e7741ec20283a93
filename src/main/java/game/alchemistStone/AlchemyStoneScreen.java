/*
 * Runs one play screen of a falling-gem game: the board, a row of bottles that fill as elements
 * are scored, a timer bar, an intro that scrolls the level number away, a pause menu and a result
 * panel. The `state` byte picks what `paint` draws and where `onKeyPressed` sends keys. Each stage
 * is read from rows of `levelMenu.levelData`: row 0 holds the game type (1, 2 or 3), row 1 the
 * cells, row 2 timing values, row 3 the element kinds, and row 4 the bottle data. The expected
 * order is the constructor, then `loadResources`, then `onCommand` followed by `loadStage`. After
 * that, `update` ends the intro, the board reports scores through `addToBottle`, and at the end
 * `calculateResult` runs and `tickCountdown` animates the score.
 */
package game.alchemistStone;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AlchemyStoneScreen {

    /**
     * Values of `state`. The methods below test `state` with these same literal numbers: 0 is
     * play, 3 the pause menu, 4 all bottles full, 5 the result panel and 7 the wheel sub-screen.
     */
    static final byte   GAMELOOP_PLAYING     = 0;
    static final byte   GAMELOOP_FALLING     = 1;
    static final byte   GAMELOOP_CLEARING    = 2;
    static final byte   GAMELOOP_PAUSED      = 3;
    static final byte   GAMELOOP_VICTORY     = 4;
    static final byte   GAMELOOP_SCORE       = 5;
    static final byte   GAMELOOP_GAMEOVER    = 6;
    static final byte   GAMELOOP_FUSION_ANIM = 7;

    /**
     * Time limit in seconds. `drawTimer` gets it as the total and compares it with `elapsedMillis
     * / 1000`. The constructor sets 150, and a "next" load replaces it with `levelData[2][0]`.
     */
    int                 timeLimit;
    /**
     * Percentage kept from a negative bottle delta outside special mode. It is set only for type-3
     * levels, so on other levels every negative delta shrinks to 0.
     */
    private int         penaltyPercent;
    boolean             hasBonus;
    /**
     * Target amount for each bottle. The default is five bottles of 30. Type 3 replaces the array
     * with one entry per bottle. `paint` divides by these values, so none may be 0.
     */
    int[]               capacities;
    Image               backgroundImage;
    int                 areaX;
    int                 areaY;
    int                 areaWidth;
    int                 areaHeight;
    Image[]             bottleImages;
    /**
     * Top-left screen positions of each bottle, one entry per bottle.
     */
    private int[]       bottleXs;
    private int[]       bottleYs;
    /**
     * Amount collected per bottle, kept within 0 and the capacity while `specialMode` is 0.
     * `paint` draws the level from `savedAmounts`, not from these values.
     */
    int[]               fillAmounts;
    int[]               savedAmounts;
    /**
     * `highlighted` is set through `setBottleMarked` and draws `markImage` over a bottle.
     * `completed` is set when a bottle reaches its capacity; it shows the sprite's third row, and
     * further deltas to that bottle are ignored.
     */
    private boolean[]   highlighted;
    private boolean[]   completed;
    Image               markImage;
    GemBoard            board;
    ElementWheel        subScreen;
    /**
     * Tick unit used for timing. The intro wait defaults to 70 ticks (3 * 20 + 20 / 2). State 4
     * flashes the marks for 2 * 20 = 40 ticks and shows the title once 20 ticks have passed.
     */
    int                 baseDuration;
    byte                level;
    String              levelText;
    byte                state;
    byte                mode;
    /**
     * Pixels the intro label has moved up. `update` adds 10 per tick once `elapsedTicks` passes
     * `timeLimitTicks`.
     */
    int                 scrollOffset;
    int                 elapsedTicks;
    /**
     * Selected pause-menu row, from 0 to 4. It wraps at both ends.
     */
    private int         menuIndex;
    /**
     * Size of the clip that `paint` sets at the rank position of the result panel.
     */
    private int         timerWidth;
    private int         timerHeight;
    /**
     * Result grade from `calculateResult`: 0 is best, 1 middle, 2 lowest.
     */
    int                 rank;
    Image               scoreIcon;
    Image               digitsImage;
    /**
     * `startTime` is stamped when play begins. Resuming from pause moves it forward by the time
     * spent since `pauseStart`, so the paused time is not counted.
     */
    long                startTime;
    long                pauseStart;
    long                elapsedMillis;
    private Image       timeItemImage;
    private Image       timeMarkImage;
    int                 digitWidth;
    int                 digitHeight;
    Image               scoreDigits;
    Image               countIcon;
    Image               countDigits;
    Image               panelImage;
    Image               resultImage;
    /**
     * Bonus points, 2000 per bottle completed. `tickCountdown` drains them into the total.
     */
    int                 bonusScore;
    int                 timeScore;
    String              bonusScoreText;
    private String      timeScoreText;
    private String      totalScoreText;
    String              finalScoreText;
    Image               titleImage;
    boolean             allUnlocked;
    MusicPlayer         music;
    /**
     * Set to 1 for the long-intro stages (level 1 of type 1, level 7 of type 3). While it is 1,
     * `addToBottle` neither scales negative deltas nor caps or completes bottles. `update` clears
     * it when play starts.
     */
    int                 specialMode;
    boolean             exitRequested;
    LevelMenu           levelMenu;
    private String[]    menuItems;
    /**
     * Ticks the intro waits before scrolling. `loadStage` sets it per stage.
     */
    private int         timeLimitTicks;
    boolean             paused;

    /**
     * Puts the screen back into intro state 1 and zeroes the scores and counters. "start" also
     * empties every bottle and resets the board, so both must already exist. "next" builds the
     * board if there is none. Any other action only resets the scores. `loadStage` with the same
     * action is expected to follow.
     */
    final void onCommand(String action) {
        state = 1;
        int bottleCount;
        if (action.equals("start")) {
            for (bottleCount = 0; bottleCount < fillAmounts.length; bottleCount++) {
                fillAmounts[bottleCount] = 0;
                savedAmounts[bottleCount] = 0;
                highlighted[bottleCount] = false;
                completed[bottleCount] = false;
            }
            System.out.println("restart.....................");
            board.reset();
        } else if (action.equals("next")) {
            if (board == null) {
                initBoard();
            } else {
                board.reset();
            }
        }
        bonusScore = 0;
        bonusScoreText = "0";
        timeScoreText = "0";
        totalScoreText = "0";
        elapsedMillis = 0L;
        scrollOffset = 0;
        elapsedTicks = 0;
    }

    /**
     * Type-2 levels (`levelData[0][0] == 2`) use an `ElementWheel` in state 7 and build no board.
     * Other types record the number of element kinds and build the board.
     */
    public AlchemyStoneScreen(LevelMenu menu, byte selectedLevel) {
        timeLimit = 150;
        baseDuration = 20;
        capacities = new int[] { 30, 30, 30, 30, 30 };
        levelText = "1";
        state = 1;
        scrollOffset = 0;
        elapsedTicks = 0;
        menuIndex = 0;
        timerWidth = 69;
        timerHeight = 45;
        rank = 0;
        pauseStart = 0L;
        elapsedMillis = 0L;
        digitWidth = 10;
        digitHeight = 10;
        bonusScore = 0;
        timeScore = 0;
        bonusScoreText = "0";
        timeScoreText = "0";
        totalScoreText = "0";
        finalScoreText = "0";
        allUnlocked = false;
        specialMode = 0;
        exitRequested = false;
        menuItems = new String[] { "continue", "restart", "music", "help", "exit" };
        // Computed after `baseDuration` is set, giving 3 * 20 + 10 = 70 ticks.
        timeLimitTicks = 3 * baseDuration + baseDuration / 2;
        paused = false;
        levelMenu = menu;
        level = selectedLevel;
        levelText = String.valueOf(selectedLevel);
        if (menu.levelData[0][0] == 2) {
            subScreen = new ElementWheel(this);
            state = 7;
        } else {
            // Static field, so the value is shared by every `GemBoard`. It is the length of row 3.
            GemBoard.elementKinds = (byte) menu.levelData[3].length;
            initBoard();
        }
    }

    /**
     * Must run before `paint` draws states 0 to 6, because `drawTimer` uses `timeItemImage`
     * without a null check, and the key handlers call `music` directly.
     */
    public final void loadResources() {
        timeItemImage = ImageLoader.loadImage("/timeitem.png");
        timeMarkImage = ImageLoader.loadImage("/timemark.png");
        music = new MusicPlayer("/opal_jewel.mid");
    }

    /**
     * The board area is the grid size times the element size; for example, 8 columns of 30 px give
     * a width of 240. The element size is copied into the `GemBoard` statics before the board is
     * built.
     */
    private void initBoard() {
        areaX = GameConfig.boardX;
        areaY = GameConfig.boardY;
        areaWidth = GameConfig.elementWidth * GameConfig.boardColumns;
        areaHeight = GameConfig.elementHeight * GameConfig.boardRows;
        GemBoard.elementWidth = GameConfig.elementWidth;
        GemBoard.elementHeight = GameConfig.elementHeight;
        state = 1;
        board = new GemBoard(this, areaX, areaY, areaWidth, areaHeight);
    }

    /**
     * Places the cells from row 1 on every call. Only "next" reads timing, element images and the
     * bottle layout, so a "start" restart keeps the current stage's bottles. The intro length and
     * `specialMode` are chosen at the end.
     */
    final void loadStage(String action) {
        board.placeCells(levelMenu.levelData[1]);
        if (action.equals("next")) {
            // Row 2 holds the time limit in seconds, the board delay and a bonus flag (1 means
            // on). Type 3 adds a penalty percentage and, for levels 25 to 29, a threshold.
            timeLimit = levelMenu.levelData[2][0];
            board.boardDelay = levelMenu.levelData[2][1];
            hasBonus = levelMenu.levelData[2][2] == 1;
            GemBoard.loadElementImages(levelMenu.levelData[3]);
            // Type 1 uses five bottles, one per frame of a five-frame sprite strip. If row 4 has a
            // single value, every bottle gets that capacity; otherwise row 4 must have at least
            // five entries.
            if (levelMenu.levelData[0][0] == 1) {
                if (levelMenu.levelData[4].length == 1) {
                    for (int i = 0; i < capacities.length; i++) {
                        capacities[i] = levelMenu.levelData[4][0];
                    }
                } else {
                    for (int i = 0; i < capacities.length; i++) {
                        capacities[i] = levelMenu.levelData[4][i];
                    }
                }
                bottleXs = new int[5];
                bottleYs = new int[5];
                fillAmounts = new int[5];
                savedAmounts = new int[5];
                highlighted = new boolean[5];
                completed = new boolean[5];
                bottleImages = new Image[5];
                Image sprite;
                // Each frame is a fifth of the strip's width. The strip holds three stacked rows,
                // so one bottle is a third of its height tall.
                int frameWidth = (sprite = ImageLoader.loadImage("/elementBottle.png")).getWidth() / 5;
                // Centres the whole strip horizontally. The shift binds looser than the
                // subtraction, so the full difference is halved.
                int startX = ScreenSize.screenWidth - sprite.getWidth() >> 1;
                // Centres one bottle row in the space under the board. For example, a 320 px
                // screen, a board ending at 260 and a 90 px sprite (30 px per row) give y = 260 +
                // (320 - 260 - 30) / 2 = 275.
                int startY = areaY + areaHeight
                        + (ScreenSize.screenHeight - areaY - areaHeight - sprite.getHeight() / 3 >> 1);
                for (int i = 0; i < bottleXs.length; i++) {
                    bottleImages[i] = Image.createImage(sprite, i * frameWidth, 0, frameWidth, sprite.getHeight(),
                            Sprite.TRANS_NONE);
                    bottleXs[i] = startX + i * frameWidth;
                    bottleYs[i] = startY;
                }
            } else if (levelMenu.levelData[0][0] == 3) {
                penaltyPercent = levelMenu.levelData[2][3];
                if (level >= 25 && level <= 29) {
                    board.specialThreshold = levelMenu.levelData[2][4];
                }
                int half = levelMenu.levelData[4].length >> 1;
                bottleXs = new int[half];
                bottleYs = new int[half];
                fillAmounts = new int[half];
                savedAmounts = new int[half];
                highlighted = new boolean[half];
                completed = new boolean[half];
                capacities = new int[half];
                bottleImages = new Image[half];
                Image sprite;
                int frameWidth = (sprite = ImageLoader.loadImage("/elementBottle.png")).getWidth() / 5;
                // Splits the width between the `areaX` margins into equal slots and centres each
                // bottle in its slot. For example, a 240 px screen, `areaX` 10 and two bottles
                // give 110 px slots; a 30 px frame then lands at x = 50 and x = 160.
                int slotWidth = (ScreenSize.screenWidth - (areaX << 1)) / half;
                int startX = areaX;
                int startY = areaY + areaHeight
                        + (ScreenSize.screenHeight - areaY - areaHeight - sprite.getHeight() / 3 >> 1);
                for (int i = 0; i < bottleXs.length; i++) {
                    bottleImages[i] = Image.createImage(sprite,
                            (levelMenu.levelData[4][i] - 1) * frameWidth, 0, frameWidth, sprite.getHeight(),
                            Sprite.TRANS_NONE);
                    bottleXs[i] = startX + i * slotWidth
                            + (slotWidth - frameWidth >> 1);
                    bottleYs[i] = startY;
                    capacities[i] = levelMenu.levelData[4][half + i];
                }
            }
        }
        // The intro must last long enough for one 25-tick popup (10 + 5 + 10) per element in row
        // 3. For example, 4 elements need 100 ticks, which is more than the default 70, so the
        // intro waits 100 ticks. The comparison uses the current value: 70 from the constructor,
        // or 20 after an ordinary stage.
        if (levelMenu.levelData[0][0] == 1 && level == 1) {
            MoneyPopup.maxFrames = 10;
            MoneyPopup.delayFrames = 5;
            MoneyPopup.fadeFrames = 10;
            int requiredTicks = levelMenu.levelData[3].length
                    * (MoneyPopup.maxFrames + MoneyPopup.delayFrames + MoneyPopup.fadeFrames);
            if (requiredTicks > timeLimitTicks) {
                timeLimitTicks = requiredTicks;
            }
            specialMode = 1;
        } else if (levelMenu.levelData[0][0] == 3 && level == 7) {
            MoneyPopup.maxFrames = 10;
            MoneyPopup.delayFrames = 5;
            MoneyPopup.fadeFrames = 10;
            int requiredTicks = (MoneyPopup.maxFrames + MoneyPopup.delayFrames + MoneyPopup.fadeFrames)
                    * levelMenu.levelData[5].length;
            if (requiredTicks > timeLimitTicks) {
                timeLimitTicks = requiredTicks + 35;
            }
            specialMode = 1;
        } else {
            // Ordinary stages scroll the intro away after `baseDuration` (20) ticks.
            specialMode = 0;
            timeLimitTicks = baseDuration;
        }
    }

    /**
     * States 0 to 6 share the game scene (background, timer, bottles, board) and add an overlay
     * for their state. State 3 draws only the pause menu. State 7 shows the wheel, or the pause
     * menu while the wheel's exit prompt is up.
     */
    final void paint(Graphics g) {
        AlchemyStoneScreen self = this;
        int clickX;
        switch (self.state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                // The background is loaded lazily, so the first frame after loading draws none.
                if (self.backgroundImage != null) {
                    g.drawImage(self.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    self.backgroundImage = ImageLoader.loadImage("/gameBackGround.png");
                }
                // The timer bar fills the strip above the board, which is `areaY` pixels high.
                // Elapsed time is passed in whole seconds.
                self.drawTimer(g, 0, 0, ScreenSize.screenWidth,
                        self.areaY, self.timeLimit, (int) (self.elapsedMillis / 1000L));
                int bottleIndex;
                if (self.bottleImages != null && self.bottleImages[0] != null) {
                    for (bottleIndex = 0; bottleIndex < self.bottleImages.length; bottleIndex++) {
                        if (self.bottleImages[bottleIndex] != null) {
                            clickX = self.bottleImages[bottleIndex].getWidth();
                            int segmentHeight;
                            // The sprite rows are `segmentHeight` tall. The unfilled top part of
                            // the bottle is drawn from row 1 and the filled bottom part from row
                            // 0. For example, a segment of 30 with 10 of 30 saved gives
                            // `fillHeight` 20: 20 px from row 1 and 10 px from row 0.
                            int fillHeight = (segmentHeight = self.bottleImages[bottleIndex]
                                    .getHeight() / 3)
                                    - self.savedAmounts[bottleIndex] * segmentHeight
                                            / self.capacities[bottleIndex];
                            g.setClip(self.bottleXs[bottleIndex], self.bottleYs[bottleIndex],
                                    clickX, fillHeight);
                            g.drawImage(self.bottleImages[bottleIndex],
                                    self.bottleXs[bottleIndex], self.bottleYs[bottleIndex]
                                            - segmentHeight,
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(self.bottleXs[bottleIndex],
                                    self.bottleYs[bottleIndex] + fillHeight, clickX,
                                    segmentHeight - fillHeight);
                            g.drawImage(self.bottleImages[bottleIndex],
                                    self.bottleXs[bottleIndex], self.bottleYs[bottleIndex],
                                    Graphics.TOP | Graphics.LEFT);
                            // In state 4 the completed overlay and the steady mark are skipped.
                            // Instead, every bottle's mark blinks, switching every 2 ticks for the
                            // first 40 ticks.
                            if (self.state != 4) {
                                if (self.completed[bottleIndex]) {
                                    g.setClip(self.bottleXs[bottleIndex],
                                            self.bottleYs[bottleIndex], clickX, segmentHeight);
                                    g.drawImage(self.bottleImages[bottleIndex],
                                            self.bottleXs[bottleIndex], self.bottleYs[bottleIndex]
                                                    - (segmentHeight << 1),
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                AlchemistCanvas.clipToScreen(g);
                                if (self.highlighted[bottleIndex]) {
                                    g.drawImage(self.markImage,
                                            self.bottleXs[bottleIndex]
                                                    - (self.markImage.getWidth() - clickX >> 1),
                                            self.bottleYs[bottleIndex]
                                                    - (self.markImage.getHeight() - segmentHeight
                                                            >> 1),
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (self.state == 4 && self.elapsedTicks < self.baseDuration << 1) {
                                AlchemistCanvas.clipToScreen(g);
                                if (self.elapsedTicks / 2 % 2 == 0) {
                                    g.drawImage(self.markImage, self.bottleXs[bottleIndex]
                                            - (self.markImage.getWidth() - clickX >> 1),
                                            self.bottleYs[bottleIndex]
                                                    - (self.markImage.getHeight() - segmentHeight
                                                            >> 1),
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            AlchemistCanvas.clipToScreen(g);
                        }
                    }
                }
                if (self.board != null) {
                    self.board.paint(g);
                }
                AlchemistCanvas.clipToScreen(g);
                // The game manager's animation is drawn over the board only during play.
                if (self.state == 0) {
                    AlchemistCanvas.gameManager.drawAnimation(g);
                }
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                // Intro label: the score icon plus the level number, moving up as `scrollOffset`
                // grows. A one-digit level is moved one digit width further right; two digits sit
                // 3 px from the icon.
                if ((self.state == 1 || self.state == 2) && self.scoreIcon != null) {
                    int digitWidth = self.digitsImage.getWidth() / 10;
                    int cellHeight = self.digitsImage.getHeight();
                    int levelNamePX = ScreenSize.screenWidth - self.scoreIcon.getWidth() - (digitWidth << 1) >> 1;
                    int levelNamePY = (ScreenSize.screenHeight << 1) / 5 - self.scrollOffset;
                    g.drawImage(self.scoreIcon, levelNamePX, levelNamePY, Graphics.TOP | Graphics.LEFT);
                    if (self.levelText.length() == 1) {
                        drawDigits(g, levelNamePX + self.scoreIcon.getWidth() + digitWidth, levelNamePY - 2, 0,
                                self.levelText, digitWidth, cellHeight, self.digitsImage);
                    } else {
                        drawDigits(g, levelNamePX + self.scoreIcon.getWidth() + 3, levelNamePY - 2, 0,
                                self.levelText, digitWidth, cellHeight, self.digitsImage);
                    }
                }
                // Title row 1 scrolls up with `scrollOffset`, with both soft keys shown.
                if (self.state == 6) {
                    self.drawTitle(g, -self.scrollOffset, 1);
                    AlchemistCanvas.gameManager.drawSoftKeys(g, 1, 0);
                    AlchemistCanvas.gameManager.drawSoftKeys(g, 0, 1);
                }
                if (self.state == 4 && self.elapsedTicks > self.baseDuration) {
                    self.drawTitle(g, self.scrollOffset, 0);
                }
                // Result panel, centred on screen. The level number is drawn with the count
                // digits. Bonus and time use `drawNumber`, which loads `scoreDigits` and sets
                // `digitWidth` and `digitHeight`. The total and best scores drawn after them reuse
                // those widths.
                if (self.state == 5) {
                    int panelWidth = self.panelImage.getWidth();
                    int panelHeight = self.panelImage.getHeight();
                    int panelX = (ScreenSize.screenWidth - panelWidth) >> 1;
                    int panelY = (ScreenSize.screenHeight - panelHeight) >> 1;
                    g.drawImage(self.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
                    int levelY = GameConfig.panelLevelY;
                    int countLabelDigitWidth = self.countDigits.getWidth() / 10;
                    int countLabelDigitHeight = self.countDigits.getHeight();
                    int digitSlot = countLabelDigitWidth << 1;

                    int contentX = panelX
                            + (panelWidth - self.countIcon.getWidth() - digitSlot >> 1);
                    g.drawImage(self.countIcon, contentX, panelY + levelY,
                            Graphics.TOP | Graphics.LEFT);

                    int numX;
                    if (self.levelText.length() == 1) {
                        // A one-digit level is set a quarter of the two-digit slot from the icon;
                        // two digits use a 2 px gap.
                        numX = contentX + self.countIcon.getWidth() + digitSlot / 4;
                    } else {
                        numX = contentX + self.countIcon.getWidth() + 2;
                    }
                    drawDigits(g, numX,
                            panelY + levelY - (countLabelDigitHeight - self.countIcon.getHeight() >> 1),
                            0, self.levelText, countLabelDigitWidth, countLabelDigitHeight, self.countDigits);
                    self.drawNumber(g, panelX + GameConfig.bonusScoreX, panelY + GameConfig.bonusScoreY,
                            self.bonusScoreText);
                    self.drawNumber(g, panelX + GameConfig.timeScoreX, panelY + GameConfig.timeScoreY,
                            self.timeScoreText);
                    drawDigits(g, panelX + GameConfig.totalScoreX, panelY + GameConfig.totalScoreY,
                            0, self.totalScoreText, self.digitWidth, self.digitHeight, self.scoreDigits);
                    if (self.finalScoreText != null) {
                        drawDigits(g, panelX + GameConfig.bestScoreX, panelY + GameConfig.bestScoreY,
                                0, self.finalScoreText, self.digitWidth, self.digitHeight, self.scoreDigits);
                        if (self.timeScore < 100 && self.rank >= 0 && self.rank <= 2) {
                            g.setClip(panelX + GameConfig.rankX, panelY + GameConfig.rankY,
                                    self.timerWidth, self.timerHeight);
                        }
                    }
                    // The first clip shows the left half of `resultImage` at `panelRightKeyX`. The
                    // second shows the right half at `panelLeftKeyX` by shifting the image left by
                    // half its width.
                    final int leftClipX = GameConfig.panelRightKeyX;
                    final int leftClipY = GameConfig.panelKeyY;
                    final int rightClipX = GameConfig.panelLeftKeyX;
                    final int rightClipY = leftClipY;
                    final int clipW = self.resultImage.getWidth() >> 1;
                    final int clipH = self.resultImage.getHeight();
                    g.setClip(panelX + leftClipX, panelY + leftClipY, clipW, clipH);
                    g.drawImage(self.resultImage, panelX + leftClipX,
                            panelY + leftClipY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(panelX + rightClipX, panelY + rightClipY, clipW, clipH);
                    g.drawImage(self.resultImage,
                            panelX + rightClipX - clipW,
                            panelY + rightClipY, Graphics.TOP | Graphics.LEFT);
                    AlchemistCanvas.clipToScreen(g);
                }
                // Black rounded box, 5 px larger on every side than the message, centred on screen
                // with white text on top.
                if (self.allUnlocked) {
                    g.setColor(0);
                    g.fillRoundRect(
                            (ScreenSize.screenWidth
                                    - g.getFont().stringWidth("CONGRATES! ALL STAGE UNLOCKED!")
                                    >> 1)
                                    - 5,
                            (ScreenSize.screenHeight >> 1) - 5,
                            g.getFont().stringWidth("CONGRATES! ALL STAGE UNLOCKED!") + 10,
                            g.getFont().getHeight() + 10,
                            5, 5);
                    g.setColor(0xFFFFFF);
                    g.drawString("CONGRATES! ALL STAGE UNLOCKED!",
                            ScreenSize.screenWidth
                                    - g.getFont().stringWidth("CONGRATES! ALL STAGE UNLOCKED!")
                                    >> 1,
                            ScreenSize.screenHeight >> 1,
                            Graphics.TOP | Graphics.LEFT);
                    AlchemistCanvas.gameManager.drawSoftKeys(g, 1, 1);
                }
                break;
            case 3:
                self.drawMenu(g);
                break;
            case 7:
                if (self.subScreen != null) {
                    if (self.subScreen.showingExit) {
                        self.drawMenu(g);
                    } else {
                        self.subScreen.paint(g);
                    }
                }
                break;
        }
    }

    // x and y are not used; the bar is always centred in the given width and height
    final void drawTimer(Graphics g, int x, int y, int width, int height, int totalTicks, int elapsedTicks) {
        // Centres the bar horizontally, and centres one half of the image vertically within
        // `height`.
        int drawX = width - timeItemImage.getWidth() >> 1;
        int drawY = height - (timeItemImage.getHeight() >> 1) >> 1;
        int remainingW;
        // Width of the full part between two 6 px end caps. For example, a 112 px image, 150 s
        // total and 75 s elapsed give 100 - 75 * 100 / 150 = 50. It is clamped at 0 once time runs
        // out, and `totalTicks` must not be 0.
        if ((remainingW = timeItemImage.getWidth() - 12
                - elapsedTicks * (timeItemImage.getWidth() - 12) / totalTicks) < 0) {
            remainingW = 0;
        }
        int segH = timeItemImage.getHeight() >> 1;
        // The top half of the image is drawn up to the remaining width. The bottom half, shifted
        // up by `segH`, fills the rest of the bar.
        g.setClip(drawX, drawY, remainingW + 6, segH);
        g.drawImage(timeItemImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        g.setClip(drawX + remainingW + 6, drawY, timeItemImage.getWidth() - remainingW - 6, segH);
        g.drawImage(timeItemImage, drawX, drawY - segH, Graphics.TOP | Graphics.LEFT);
        AlchemistCanvas.clipToScreen(g);
    }

    /**
     * `gameword.png` has three stacked rows. It is loaded lazily, so the first call draws nothing.
     * Mode 0 shows row 0 and mode 1 row 1, both at two-fifths of the screen height minus `offset`.
     * Any other mode shows row 2 with its top at y = `offset`.
     */
    public final void drawTitle(final Graphics g, int offset, int mode) {
        if (titleImage == null) {
            titleImage = ImageLoader.loadImage("/gameword.png");
        } else {
            int posX = ScreenSize.screenWidth - titleImage.getWidth() >> 1;
            int posY = (ScreenSize.screenHeight << 1) / 5;
            g.setClip(posX, posY - offset, titleImage.getWidth(),
                    titleImage.getHeight() / 3);
            if (mode == 0) {
                g.drawImage(titleImage, posX, posY - offset,
                        Graphics.TOP | Graphics.LEFT);
            } else if (mode == 1) {
                g.drawImage(titleImage, posX, posY - titleImage.getHeight() / 3 - offset,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(posX, offset, titleImage.getWidth(), titleImage.getHeight() / 3);
                g.drawImage(titleImage, posX, offset - (titleImage.getHeight() << 1) / 3,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        AlchemistCanvas.clipToScreen(g);
    }

    private void drawMenu(Graphics g) {
        int itemHeight = GameConfig.pauseItemHeight;
        AlchemistCanvas.gameManager.drawFrame(g);
        // Centres five rows of `pauseItemHeight` vertically. `onPointerPressed` computes the same
        // top from `menuItems.length`, so the two agree while there are five items.
        int menuTop = ScreenSize.screenHeight - itemHeight * 5 >> 1;
        for (int i = 0; i < 5; i++) {
            if (menuIndex == i) {
                // The arrows frame the selected item, with its width taken as its letter count
                // times `pauseLetterWidth`.
                int itemWidth = menuItems[i].length() * GameConfig.pauseLetterWidth;
                AlchemistCanvas.gameManager.drawArrows(g, ScreenSize.screenWidth - itemWidth >> 1,
                        menuTop + i * itemHeight, itemWidth, itemHeight);
            }
            AlchemistCanvas.gameManager.drawTitleFrame(g, 0,
                    menuTop + i * itemHeight, ScreenSize.screenWidth, itemHeight, i);
        }
        AlchemistCanvas.gameManager.drawSoftKeys(g, 0, 1);
    }

    /**
     * Each call moves one power-of-ten step into the total, taking from the bonus first and then
     * from the time score. The step is 10 raised to one less than the number of digits shown, so
     * large values drain in big chunks. For example, bonus 4000 ("4000") moves 1000, leaving 3000.
     * The shown text is reduced by a random amount below step / 10 to make it flicker.
     */
    public final void tickCountdown() {
        Random rng = new Random();
        int increment;
        if (bonusScore > 0) {
            increment = powerOfTen(bonusScoreText.length());
            bonusScore -= increment;
            int display;
            if (increment >= 10) {
                display = bonusScore - rng.nextInt(increment / 10);
            } else {
                display = bonusScore;
            }
            if (display < 0) {
                display = 0;
            }
            bonusScoreText = String.valueOf(display);
        } else if (timeScore > 0) {
            increment = powerOfTen(timeScoreText.length());
            timeScore -= increment;
            int display;
            if (increment >= 10) {
                display = timeScore - rng.nextInt(increment / 10);
            } else {
                display = timeScore;
            }
            if (display < 0) {
                display = 0;
            }
            timeScoreText = String.valueOf(display);
        } else {
            // When both scores are drained, `finalScoreText` takes the total, but only if it is
            // null.
            if (finalScoreText == null) {
                finalScoreText = totalScoreText;
            }
            return;
        }
        totalScoreText = String.valueOf(Integer.parseInt(totalScoreText) + increment);
    }

    /**
     * Returns 10 to the power (digits - 1); for example, 4 gives 1000. Values of 0 or 1 give 1.
     */
    private static int powerOfTen(int digits) {
        int result = 1;
        for (int i = 1; i < digits; ++i) {
            result *= 10;
        }
        return result;
    }

    /**
     * `scoreNo.png` is taken as 11 equal cells. For each digit the clip is set to one cell and the
     * image is shifted left so that cell `ch - '0'` falls inside it. Loading it also sets
     * `digitWidth` and `digitHeight` for later calls.
     */
    public final void drawNumber(Graphics g, int x, int y, String numText) {
        if (scoreDigits == null) {
            scoreDigits = ImageLoader.loadImage("/scoreNo.png");
            digitWidth = scoreDigits.getWidth() / 11;
            digitHeight = scoreDigits.getHeight();
        }
        for (int i = 0; i < numText.length(); i++) {
            char ch;
            if ((ch = numText.charAt(i)) == '+') {
                g.drawImage(scoreDigits, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
                g.drawImage(scoreDigits, x + i * digitWidth - (ch - '0') * digitWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        AlchemistCanvas.clipToScreen(g);
    }

    /**
     * Same cell-shifting method over a ten-cell strip chosen by the caller. The fourth argument is
     * ignored.
     */
    private static void drawDigits(Graphics g, int x, int y, int unused, String digits, int cellW, int cellH,
            Image sprite) {
        int w = cellW;
        int ch;
        for (int i = 0; i < digits.length(); i++) {
            ch = digits.charAt(i);
            g.setClip(x + i * w, y, w, cellH);
            g.drawImage(sprite, x + i * w - (ch - '0') * w, y, Graphics.TOP | Graphics.LEFT);
        }
        AlchemistCanvas.clipToScreen(g);
    }

    /**
     * One intro tick. After `timeLimitTicks` ticks the label scrolls 10 px per tick. Once it
     * passes its starting y (two-fifths of the screen height), play starts: the clock is stamped,
     * the bottles are emptied, the popup constants are restored and `state` becomes 0. For
     * example, a 320 px screen has a limit of 128, reached after 13 scroll ticks.
     */
    final void update() {
        elapsedTicks++;
        if (elapsedTicks > timeLimitTicks) {
            scrollOffset += 10;
        }
        if (scrollOffset > (ScreenSize.screenHeight << 1) / 5) {
            startTime = System.currentTimeMillis();
            elapsedTicks = 0;
            scrollOffset = 0;
            for (int i = 0; i < fillAmounts.length; i++) {
                fillAmounts[i] = 0;
                savedAmounts[i] = 0;
                highlighted[i] = false;
                completed[i] = false;
            }
            specialMode = 0;
            MoneyPopup.resetConstants();
            state = 0;
        }
    }

    /**
     * `bottleId` is a 1-based element id, changed to a bottle index by `findBottleIndex`; elements
     * without a bottle are ignored. Outside special mode a negative delta is scaled, so -8 at 25
     * percent becomes -2. Integer division rounds toward zero.
     */
    final void addToBottle(int bottleId, int delta) {
        if (delta < 0 && specialMode == 0) {
            delta = delta * penaltyPercent / 100;
        }
        int index;
        if ((index = findBottleIndex(bottleId - 1)) == -1) {
            return;
        }
        if (!completed[index]) {
            fillAmounts[index] += delta;
        }
        if (fillAmounts[index] < 0) {
            fillAmounts[index] = 0;
        }
        // Caps the fill at the capacity. It marks the bottle completed with a 2000 bonus while its
        // saved amount is below capacity, and moves to state 4 when every bottle is full.
        if (fillAmounts[index] >= capacities[index] && specialMode == 0) {
            fillAmounts[index] = capacities[index];
            if (savedAmounts[index] < capacities[index]) {
                completed[index] = true;
                bonusScore += 2000;
                bonusScoreText = String.valueOf(bonusScore);
            }
            int allFull = 1;
            for (int i = 0; i < fillAmounts.length; i++) {
                if (fillAmounts[i] < capacities[i]) {
                    allFull = 0;
                }
            }
            if (allFull != 0) {
                state = 4;
            }
        }
    }

    /**
     * The time score is 30000 plus 40 per second left; for example, a 150 s limit and 90 s used
     * give 32400. It is clamped at 0. The rank compares bonus plus time against a stage threshold
     * and the bottle totals.
     */
    final void calculateResult() {
        timeScore = (int) (30000 + (timeLimit - elapsedMillis / 1000) * 40);
        if (timeScore < 0) {
            timeScore = 0;
        }
        timeScoreText = String.valueOf(timeScore);
        totalScoreText = "0";
        System.out.println("得到的分数是:" + timeScore + ":" + bonusScore);
        int sumScore = 0;
        int firstLevel = 0;
        if (levelMenu.levelData[0][0] == 1) {
            // Type-1 threshold worked through: a 150 s limit, delay 500, 12 cells and row 4 {30}
            // give 19500 + 20000 + 15000 + 10000 = 64500. The bottle total is 30 * 20 * 5 = 3000,
            // so `getScore` is 30000.
            int levelRank = (timeLimit * 40 + 20000) * 3 / 4;
            levelRank += 20000;
            firstLevel = levelRank + ((900 - levelMenu.levelData[2][1]) / 50 * 1250 + 5000);
            firstLevel += (6 - levelMenu.levelData[1].length / 3) * 2500 + 5000;
            if (levelMenu.levelData[4].length != 1) {
                for (int i = 0; i < levelMenu.levelData[4].length; i++) {
                    sumScore += levelMenu.levelData[4][i] * 20;
                }
            } else {
                sumScore = levelMenu.levelData[4][0] * 20 * 5;
            }
        } else if (levelMenu.levelData[0][0] == 3) {
            // Type 3 rewards fewer bottles (`hx`) and fewer element kinds. The bottle total uses
            // only the capacities in the second half of row 4.
            int hx = levelMenu.levelData[4].length / 2;
            int points = (timeLimit * 40 + (20000)) * 3 / 4 + (5 - hx) * 25 * 200
                    + (7 - levelMenu.levelData[3].length) * 1000;
            points += (900 - levelMenu.levelData[2][1]) / 50 * 1250 + 5000;
            points += (6 - levelMenu.levelData[1].length / 3) * 2500 + 5000;
            firstLevel = points;
            for (int i = 0; i < hx; i++) {
                sumScore += levelMenu.levelData[4][i + hx] * 20;
            }
        }
        final int getScore = sumScore * 10;
        System.out.println("胜利应得分:" + getScore + ":" + firstLevel + " 实质得分" + (this.bonusScore + this.timeScore));
        // Rank 0 needs at least 1.5 * `getScore` plus the threshold; with the type-1 example that
        // is 45000 + 64500 = 109500. Rank 1 needs at least `getScore` plus the threshold.
        // Otherwise the rank is 2. Type 2 leaves both totals at 0, so a non-negative sum gives
        // rank 0.
        if (bonusScore + timeScore >= getScore * 3 / 2 + firstLevel) {
            System.out.println("漂亮石头:" + (getScore * 3 / 2 + firstLevel));
            rank = 0;
        } else if (bonusScore + timeScore < getScore * 3 / 2 + firstLevel
                && bonusScore + timeScore >= getScore + firstLevel) {
            System.out.println("普通石头:" + (getScore + firstLevel));
            rank = 1;
        } else {
            // This only prints. The rank is 2 whether or not the lowest band is reached.
            if (bonusScore + timeScore < getScore + firstLevel
                    && bonusScore + timeScore >= getScore / 2 + firstLevel) {
                System.out.println("垃圾石头:" + (getScore / 2 + firstLevel));
            }
            rank = 2;
        }
    }

    /**
     * Unlike `addToBottle`, the value is passed to `findBottleIndex` unchanged, so it is already
     * the 0-based index into row 3.
     */
    final void setBottleMarked(int val, boolean mark) {
        int index;
        if ((index = findBottleIndex(val)) == -1) {
            return;
        }
        highlighted[index] = mark;
    }

    /**
     * Mutes the music and sets the canvas transition and state to 10 and 12. It runs from the exit
     * menu item and from the left soft key on the result and title screens.
     */
    final void resetState() {
        music.setVolume(0);
        GameMID.canvas.transitionType = 10;
        GameMID.canvas.state = 12;
    }

    /**
     * Any key first dismisses the all-unlocked banner. Keys are handled only while the canvas
     * state is 1. On the result screen, -7 restores the volume at 25 per step of `cursorIndex` and
     * sets `exitRequested`. On the title screen, -7 restarts the round. In play, -6 moves the game
     * manager's animation from 4 to 8 or from 5 to 6, and otherwise pauses.
     */
    final void onKeyPressed(int action) {
        if (allUnlocked) {
            allUnlocked = false;
            return;
        }
        if (GameMID.canvas.state == 1) {
            if (state == 7) {
                if (subScreen.showingExit) {
                    handleMenuKey(action);
                    return;
                }
                subScreen.handleKey(action);
                return;
            }
            if (state == 3) {
                handleMenuKey(action);
                return;
            }
            if (state == 0 || state == 5 || state == 6) {
                switch (action) {
                    case -7:
                        if (state == 5) {
                            if (AlchemistCanvas.gameManager.cursorIndex != 0) {
                                music.setVolume(AlchemistCanvas.gameManager.cursorIndex * 25);
                            }
                            exitRequested = true;
                        } else if (state == 6) {
                            onCommand("start");
                            loadStage("start");
                        }
                        break;
                    case -6:
                        if (state == 5 || state == 6) {
                            resetState();
                            break;
                        }
                        if (AlchemistCanvas.gameManager.animState == 4) {
                            AlchemistCanvas.gameManager.setAnimation(8);
                        } else if (AlchemistCanvas.gameManager.animState == 5) {
                            AlchemistCanvas.gameManager.setAnimation(6);
                        } else {
                            state = 3;
                            AlchemistCanvas.gameManager.setAnimation(7);
                            pauseStart = System.currentTimeMillis();
                            music.setVolume(0);
                        }
                        break;
                }
            }
            // The board gets the key only if the state is still 0. Pausing has already changed it
            // to 3, so the pause key does not also move the cursor.
            if (state == 0) {
                board.moveCursor(action);
            }
        }
    }

    /**
     * -5 and 53 (the '5' key) choose the selected item. -1/50 and -2/56 (the '2' and '8' keys)
     * move up and down with wrap. Left and right do nothing.
     */
    private void handleMenuKey(int action) {
        switch (action) {
            case -6:
                // soft key selects the first item ("continue")
                menuIndex = 0;
                // Falls through on purpose, so that -6 acts as choosing "continue".
                action = -5;
            case -5:
            case 53:
                switch (menuIndex) {
                    case 0:
                        // A `cursorIndex` of 0 leaves the music muted; for example, 3 sets the
                        // volume to 75.
                        if (AlchemistCanvas.gameManager.cursorIndex != 0) {
                            music.setVolume(AlchemistCanvas.gameManager.cursorIndex * 25);
                        }
                        if (subScreen != null && subScreen.showingExit) {
                            subScreen.showingExit = false;
                        } else {
                            state = 0;
                            // Shifts the clock by the pause length; for example, a 5000 ms pause
                            // moves `startTime` forward 5000 ms.
                            startTime += System.currentTimeMillis() - pauseStart;
                        }
                        break;
                    case 1:
                        if (AlchemistCanvas.gameManager.cursorIndex != 0) {
                            music.setVolume(AlchemistCanvas.gameManager.cursorIndex * 25);
                        }
                        if (subScreen != null && subScreen.showingExit) {
                            subScreen.reset();
                        } else {
                            onCommand("start");
                            loadStage("start");
                        }
                        break;
                    case 2:
                        paused = true;
                        AlchemistCanvas.gameManager.savedLevel = AlchemistCanvas.gameManager.cursorIndex;
                        AlchemistCanvas.gameManager.loadImages(4);
                        GameMID.canvas.state = 0;
                        AlchemistCanvas.gameManager.state = 2;
                        break;
                    case 3:
                        paused = true;
                        HelpText helpText = new HelpText();
                        // The help list is inset by half the frame corner on each side of the game
                        // manager's panel.
                        AlchemistCanvas.gameManager.list = new ScrollList(helpText.instructionsText,
                                AlchemistCanvas.gameManager.originX + (GameConfig.frameCorner >> 1),
                                AlchemistCanvas.gameManager.originY + (GameConfig.frameCorner >> 1),
                                AlchemistCanvas.gameManager.panelWidth - GameConfig.frameCorner,
                                AlchemistCanvas.gameManager.panelHeight - GameConfig.frameCorner, MenuScreen.font);
                        GameMID.canvas.state = 0;
                        AlchemistCanvas.gameManager.state = 3;
                        break;
                    case 4:
                        resetState();
                        break;
                }
                break;
            case -4:
            case 54:
            case -3:
            case 52:
                break;
            case -2:
            case 56:
                menuIndex++;
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
                break;
            case -1:
            case 50:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
                break;
        }
    }

    /**
     * A hit on the sound area acts as the -6 soft key, which resumes. Otherwise only the y
     * position is tested against the menu rows. A tap on the bottom edge gives index 5, which is
     * clamped to 4, and the row found is then chosen.
     */
    public final void onPointerPressed(int px, int py) {
        if (AlchemistCanvas.gameManager.isSoundHit(px, py)) {
            handleMenuKey(-6);
            return;
        }
        int itemHeight = GameConfig.pauseItemHeight;
        int menuTop = ScreenSize.screenHeight - menuItems.length * itemHeight >> 1;
        if (py >= menuTop && py <= menuTop + menuItems.length * itemHeight) {
            int index = (py - menuTop) / itemHeight;
            if (index < 0) {
                menuIndex = 0;
            } else if (index >= menuItems.length) {
                menuIndex = menuItems.length - 1;
            } else {
                menuIndex = index;
            }
            handleMenuKey(-5);
        }
    }

    /**
     * Takes the same 1-based id as `addToBottle`. Returns -1 when the element has no bottle.
     */
    public final int getBottleX(int bottleId) {
        int index;
        if ((index = findBottleIndex(bottleId - 1)) == -1) {
            return -1;
        }
        return bottleXs[index];
    }

    public final int getBottleY(int bottleId) {
        int index;
        if ((index = findBottleIndex(bottleId - 1)) == -1) {
            return -1;
        }
        return bottleYs[index];
    }

    /**
     * `id` is a 0-based index into row 3, and an index outside that row throws. Type 3 returns the
     * position of the element code in the first half of row 4; for example, with {2, 5, 40, 30},
     * code 5 gives index 1. Other types return the code minus 1, so codes 1 to 5 map to the five
     * bottles.
     */
    public final int findBottleIndex(int id) {
        int mapped = levelMenu.levelData[3][id];
        if (levelMenu.levelData[0][0] == 3) {
            // only elements listed in the first half of row 4 have a bottle
            boolean found = false;
            int slotCount = levelMenu.levelData[4].length / 2;
            for (int i = 0; i < slotCount; i++) {
                if (mapped == levelMenu.levelData[4][i]) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return -1;
            }
            for (int i = 0; i < levelMenu.levelData[4].length; i++) {
                if (mapped == levelMenu.levelData[4][i]) {
                    return i;
                }
            }
            return mapped;
        }
        mapped--;
        return mapped;
    }
}
