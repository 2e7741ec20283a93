/*
 * Runs a match-three gem board on a MIDP canvas. A grid of int codes holds plain gems, exploding
 * and lightning variants, fixed skill cells and negative clearing cells, while parallel arrays
 * hold each cell's fall offset and fall speed. The game loop calls update once per frame to move
 * falling gems, count down clearing cells, look for matches where gems just landed, run the idle
 * random clear and detect a board with no possible move, which starts a falling reshuffle. The key
 * and pointer handlers only record the cursor, the selection and a swap direction; paint animates
 * the swap, exchanges the two codes and calls checkMatches. Every clear negates cells and adds a
 * MoneyPopup to the shared effects vector, which paint renders and update retires.
 * loadElementImages and both steps of loadImages must run before the first paint.
 */
package game.alchemistStone;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Cells are addressed as grid[row][col] with row 0 at the top, and the same indices address
 * offsets and times, so the fall code moves a code, its offset and its speed together.
 */
public final class GemBoard {
   // ================ 全局控制常量 ================
   /** 静止状态的下落速度 */
   private int              restSpeed       = GameConfig.restSpeed;
   /** 下落加速度 */
   private int              acceleration    = GameConfig.acceleration;
   /** 各格当前下落速度 */
   private int[][]          times;
   /** 元素下落偏移量（像素×100） */
   int[][]                  offsets;

   /**
    * One picture per gem kind, sized to elementKinds by loadElementImages; a gem's last digit n
    * draws elementImages[n - 1].
    */
   private static Image[]   elementImages;
   /**
    * Drives the swap animation: each frame both cells move colWidth / animDivisor - 3 pixels, and
    * the codes are exchanged once swapStep passes animDivisor + 2, which at 3 means after six
    * drawn frames.
    */
   private static int       animDivisor     = 3;
   /** 彩色宝石种类数量 */
   static byte              elementKinds    = 5;
   /** 元素单格宽高 */
   static int               elementWidth    = GameConfig.elementWidth;
   /**
    * Size of one gem picture in elements.png. loadElementImages cuts the sheet in these steps,
    * drawElement centres gems in the cell with it, and the pointer handlers divide touch
    * coordinates by it.
    */
   static int               elementHeight   = GameConfig.elementHeight;

   /**
    * Cell size in pixels, from the board area passed to the constructor divided by the cell
    * counts; any remainder of the integer division is left unused.
    */
   int                      colWidth;
   int                      rowHeight;
   /**
    * Screen position of the top-left cell; drawing adds it and pointer input subtracts it.
    */
   int                      originX;
   int                      originY;

   // ================ 外部传入属性 ================
   private int              boardHeight;

   /**
    * Both counts come from GameConfig in the constructor and size every per-cell array.
    */
   int                      columns;                             // 列数
   int                      rows;                                // 行数
   /**
    * 游戏元素：
    * <li>0       空
    * <li>1~10    普通宝石
    * <li>11~20   带爆炸效果的宝石
    * <li>21~30   带闪电效果的宝石
    * <li>80~89   不可移动的技能格子
    * <li>负值    正在消除的元素
    */
   int[][]                  grid;

   /**
    * Cell the player is on; nextFreeCell keeps the arrow keys from landing it on a skill cell.
    */
   private int              cursorRow       = 0;
   private int              cursorCol       = 0;
   /**
    * Neighbour the cursor cell swaps with, set together with swapDirection by moveCursor.
    */
   private int              targetRow;
   private int              targetCol;
   /**
    * True while the cursor cell is picked up; together with a non-zero swapDirection it means a
    * swap animation is running, and input is ignored until paint ends it.
    */
   private boolean          selected        = false;
   // 注：swapDirection/swapStep 用于交换动画
   private int              swapDirection   = 0;
   /** 各列最近落定元素的行号+1，0表示无 */
   private int[]            landingRows;
   /**
    * MoneyPopup clear effects in progress. paint renders them and update drops each one whose
    * update returns true; while any remain, the chain-level reset, skill-cell placement, the next
    * hint and the deadlock search all wait.
    */
   Vector                   effects;
   /** 连锁消除等级 */
   private int              chainLevel      = 0;
   /** 计时开始时间 */
   long                     startTime       = 0;
   /** 计数器，达到 boardDelay 时触发随机消除 */
   int                      idleCounter     = 0;
   /** 计时窗口，单位：秒 */
   private int              idleTimeLimit   = 10;
   /**
    * update starts the idle random clear once idleCounter reaches this value within idleTimeLimit
    * seconds of startTime; this class only reads and resets idleCounter.
    */
   int                      boardDelay      = 800;
   /** 随机消除的最大格子数 */
   private int              maxGroups       = 5;

   /**
    * Number of update calls each of the three overlay frames stays on screen. explosionFrame runs
    * from 0 to 3 × framesPerStep - 1, so with 2 the frame index explosionFrame / 2 goes 0, 0, 1,
    * 1, 2, 2.
    */
   private int              framesPerStep   = 2;
   /**
    * Defaults that loadImages(1) replaces with the sheet width and a third of its height, because
    * the sheet stacks three frames vertically.
    */
   private int              explosionWidth  = 38;
   private int              explosionHeight = 36;
   private int              explosionFrame  = 0;
   private Image            explosionImage;
   /**
    * Same three-frame layout as the explosion sheet, used for codes 21–29.
    */
   private int              lightningWidth  = 31;
   private int              lightningHeight = 31;
   private int              lightningFrame  = 0;
   private Image            lightningImage;
   /**
    * Set when the deadlock search finds no move. update then only plays the falling-off animation
    * and refills the board, and paint shows refreshImage.
    */
   private boolean          refreshPending  = false;
   /**
    * Shared by all boards and created on the first randomKind call. update and findCell use it
    * directly, so randomKind must have run first, which the constructor's fillBoard ensures.
    */
   static Random            random;
   /**
    * Skill-cell border pieces in top, right, bottom, left order, matching the rotations made in
    * loadImages(2).
    */
   private Image[]          gemEdgeImages;
   /**
    * Successful swaps since the last skill cell was placed; update places a new one once this
    * exceeds specialThreshold, then resets it to 0.
    */
   private int              movesSinceSpecial = 0;
   int                      specialThreshold       = 5;
   /**
    * Owning screen. It supplies state, level, levelMenu.levelData, hasBonus, specialMode and
    * baseDuration; this class also changes specialMode and startTime on it.
    */
   private AlchemyStoneScreen game;
   /**
    * Row and column of one cell chosen for a hint in paint, handed to a MoneyPopup and then set
    * back to null.
    */
   private Vector           hintCells;
   /**
    * Frame counter of the running swap animation.
    */
   private int              swapStep      = 0;
   /**
    * Marks the replay of a swap that made no match.
    */
   private boolean          swapWaiting   = false;

   /**
    * One frame counter serves two delays: more than baseDuration / 2 frames before the deadlock
    * search, and more than baseDuration frames before the reshuffle falls. The search resets it to
    * 0, so the reshuffle delay counts from there.
    */
   private int              refreshTimer  = 0;
   /**
    * Requests a deadlock search once no effects remain. It is set while effects run, and once
    * after each fill through deadlockCheck.
    */
   private boolean          stalled       = false;
   /**
    * Arms one search after a fill. update uses it up on the first frame offsets[0][0] is 0, and it
    * is re-armed when a reshuffle is requested and when one finishes.
    */
   private boolean          deadlockCheck = true;

   /**
    * Background drawn under every skill cell.
    */
   private Image            gridImage;

   /**
    * A strip of five cell-wide pictures. A skill code's last digit, 1 to 5, picks one by drawing
    * the strip shifted left and clipping it to the cell.
    */
   private Image            magicImage;
   private Image            refreshImage;

   /**
    * Cell size is the board area divided by the cell counts. fillBoard runs last because it writes
    * all three per-cell arrays and landingRows, so they must already exist.
    */
   public GemBoard(AlchemyStoneScreen game, final int x, final int y, final int uiWidth, final int uiHeight) {
      this.game = game;
      this.originX = x;
      this.originY = y;
      boardHeight = uiHeight;

      this.columns = GameConfig.boardColumns;
      this.rows = GameConfig.boardRows;
      colWidth = uiWidth / columns;
      rowHeight = uiHeight / rows;

      this.grid = new int[rows][columns];
      this.times = new int[rows][columns];
      this.offsets = new int[rows][columns];
      this.landingRows = new int[columns];
      effects = new Vector();
      fillBoard();
   }

   /**
    * Loads board pictures in two steps. Step 1 loads the cursor and the two overlay sheets, step 2
    * loads the skill-cell, refresh and effect pictures, and any other step does nothing; paint
    * needs both steps done.
    */
   final void loadImages(int step) {
      switch (step) {
         case 1:
            gridImage = ImageLoader.loadImage("/grid.png");
            selectImage = ImageLoader.loadImage("/select.png");

            explosionImage = ImageLoader.loadImage("/explosion.png");
            explosionWidth = explosionImage.getWidth();
            explosionHeight = explosionImage.getHeight() / 3;

            lightningImage = ImageLoader.loadImage("/lightning.png");
            lightningWidth = lightningImage.getWidth();
            lightningHeight = lightningImage.getHeight() / 3;

         break;
         case 2:
            magicImage = ImageLoader.loadImage("/magic.png");
            refreshImage = ImageLoader.loadImage("/refresh.png");

            MoneyPopup.loadImages();

            // The Effect pictures are static and are loaded only once, by the first board to run
            // step 2.
            if (Effect.explosionImages == null) {
               Effect.explosionImages = new Image[2];
               Effect.explosionImages[0] = ImageLoader.loadImage("/explosioneffect0.png");
               Effect.explosionImages[1] = ImageLoader.loadImage("/explosioneffect1.png");

               Effect.lightningImages = new Image[2];
               Effect.lightningImages[0] = ImageLoader.loadImage("/lightningeffect0.png");
               // The second lightning picture is the first one rotated by 90 degrees, not a
               // separate file.
               Effect.lightningImages[1] = Image.createImage(Effect.lightningImages[0], 0, 0,
                     Effect.lightningImages[0].getWidth(), Effect.lightningImages[0].getHeight(), Sprite.TRANS_ROT90);
            }
            // 技能格子的模糊边框：原图及旋转90°、180°、270°后的四个方向
            gemEdgeImages = new Image[4];
            gemEdgeImages[0] = ImageLoader.loadImage("/mohubian.png");
            gemEdgeImages[1] = Image.createImage(gemEdgeImages[0], 0, 0, gemEdgeImages[0].getWidth(),
                  gemEdgeImages[0].getHeight(), Sprite.TRANS_ROT90);
            gemEdgeImages[2] = Image.createImage(gemEdgeImages[0], 0, 0, gemEdgeImages[0].getWidth(),
                  gemEdgeImages[0].getHeight(), Sprite.TRANS_ROT180);
            gemEdgeImages[3] = Image.createImage(gemEdgeImages[0], 0, 0, gemEdgeImages[0].getWidth(),
                  gemEdgeImages[0].getHeight(), Sprite.TRANS_ROT270);

            break;
      }
   }

   /**
    * 重置棋盘并重新填充宝石
    */
   final void reset() {
      // Only the skill-cell counter and the effects are cleared here. chainLevel, the selection,
      // the swap state, the idle timer and the deadlock flags keep their values. fillBoard moves
      // the cursor to the top-left cell and sends every gem back above the screen.
      this.movesSinceSpecial = 0;
      effects.removeAllElements();
      fillBoard();
   }

   /** 填充宝石，避免出现三连 */
   private void fillBoard() {
      // The cursor goes back to the top-left cell.
      cursorRow = 0;
      cursorCol = 0;

      for (int row = 0; row < grid.length; row++) {
         // Each row is also printed to the console as a brace-wrapped list.
         System.out.print("{");
         for (int col = 0; col < grid[row].length; col++) {
            if (row == 0) {
               landingRows[col] = 0;
            }
            // 初始化内容
            offsets[row][col] = -(boardHeight + originY) * 100;
            // Every cell starts a board height plus the top margin above its slot, at resting
            // speed, so the whole board falls in from above; update's third fall branch moves each
            // column down as one group.
            times[row][col] = restSpeed;
            grid[row][col] = randomKind();

            // 不消除
            if (col > 1) {
               // A third equal gem in a row is bumped to the next kind and wraps from elementKinds
               // to 1. With five kinds, 3,3,3 becomes 3,3,4 and 5,5,5 becomes 5,5,1.
               if (grid[row][col] == grid[row][col - 1] && grid[row][col] == grid[row][col - 2]) {
                  grid[row][col]++;
               }
               if (grid[row][col] > elementKinds) {
                  grid[row][col] = 1;
               }
            }
            if (row > 1) {
               // A vertical triple is bumped the same way, and the row test runs again after the
               // bump. A wrap to 1 next to two 1s on the left becomes 2. Example: 4,4 above, 5,5
               // to the left and a draw of 4 gives 5, which clashes with the left pair and becomes
               // 6, which wraps to 1.
               if (grid[row][col] == grid[row - 1][col] && grid[row][col] == grid[row - 2][col]) {
                  grid[row][col]++;
                  if (col > 1 && grid[row][col] == grid[row][col - 1] && grid[row][col] == grid[row][col - 2]) {
                     grid[row][col]++;
                  }
               }
               if (grid[row][col] > elementKinds) {
                  grid[row][col] = 1;
                  if (col > 1 && grid[row][col - 1] == 1 && grid[row][col - 2] == 1) {
                     grid[row][col] = 2;
                  }
               }
            }
            System.out.print(grid[row][col] + ", ");
         }
         System.out.print("},");
         System.out.println();
      }
   }

   /**
    * 按“行、列、内容”三个一组写入格子
    * 
    * @param cells
    *           格子数据
    */
   final void placeCells(int[] cells) {
      // Entries come in (row, column, code) triples, and one or two trailing values are dropped by
      // the division. Placed cells sit at rest in their slots at once.
      int count = cells.length / 3;
      for (int i = 0; i < count; i++) {
         grid[cells[i * 3]][cells[i * 3 + 1]] = cells[i * 3 + 2];
         offsets[cells[i * 3]][cells[i * 3 + 1]] = 0;
         times[cells[i * 3]][cells[i * 3 + 1]] = restSpeed;
      }
   }

   /**
    * Builds one picture per gem kind from elements.png, which holds five pictures per row. Each
    * entry of kinds is a 1-based picture index: 7 gives column (7 - 1) % 5 = 1 and row (7 - 1) / 5
    * = 1. Also sets elementKinds to the array length, which bounds randomKind and the plain-gem
    * range of the idle clear.
    */
   static void loadElementImages(int[] kinds) {
      elementKinds = (byte) kinds.length;
      System.out.println("总共有多少咯种类:" + elementKinds);
      elementImages = new Image[elementKinds];
      Image tempImages = ImageLoader.loadImage("/elements.png");

      for (int i = 0; i < elementImages.length; i++) {
         int offsetX, offsetY;
         offsetX = (kinds[i] - 1) % 5;
         offsetY = (kinds[i] - 1) / 5;
         elementImages[i] = Image.createImage(tempImages, offsetX * elementWidth, offsetY * elementHeight,
               elementWidth, elementHeight, Sprite.TRANS_NONE);
      }
   }

   /**
    * Returns a gem code from 1 to elementKinds, creating the shared Random on first use.
    */
   private static int randomKind() {
      if (random == null) {
         random = new Random();
      }
      return random.nextInt(elementKinds) + 1;
   }

   /**
    * Picks a target from 5 to 14 and counts cells holding exactly kind in row-major order,
    * rescanning from the top until the count reaches the target, then returns {row, col}. With a
    * target of 7 and three such cells, two passes count 6 and the first cell of the third pass is
    * returned. The scan ends only if kind is on the board.
    */
   private int[] findCell(int kind) {
      int count = 0;
      int min = 5;
      int max = 10;
      int random;
      random = this.random.nextInt(max);
      random += min;

      while (count <= random) {
         for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
               if (grid[row][col] == kind) {
                  count++;
                  if (count >= random) {
                     return new int[] { row, col };
                  }
               }
            }
         }
      }
      return null;
   }

   /** 绘制棋盘、宝石和全屏效果 */
   final void paint(Graphics g) {
      // The first pass draws only skill cells, with background, edges and magic picture; gems are
      // drawn in the second pass.
      for (int row = 0; row < grid.length; row++) {
         for (int col = 0; col < grid[row].length; col++) {

            // 绘制技能格子
            if (grid[row][col] >= 80 && grid[row][col] < 90) {
               g.drawImage(gridImage, originX + colWidth * col, originY + rowHeight * row, Graphics.TOP | Graphics.LEFT);

               // ================ 技能格子 ======================
               // 上
               if (row == 0 || grid[row - 1][col] < 80 || grid[row - 1][col] >= 90) {
                  // An edge is drawn only where the neighbour is outside the board or is not a
                  // skill cell, so a block of adjacent skill cells shares one outline.
                  g.drawImage(gemEdgeImages[0], originX + colWidth * col, originY + rowHeight * row,
                        Graphics.TOP | Graphics.LEFT);
               }
               // 右
               if (col == grid[row].length - 1 || grid[row][col + 1] < 80 || grid[row][col + 1] >= 90) {
                  // The right and bottom pieces are anchored on the far side of the cell so they
                  // hug that edge.
                  g.drawImage(gemEdgeImages[1], originX + colWidth * col + colWidth, originY + rowHeight * row,
                        Graphics.TOP | Graphics.RIGHT);
               }
               // 下
               if (row == grid.length - 1 || grid[row + 1][col] < 80 || grid[row + 1][col] >= 90) {
                  g.drawImage(gemEdgeImages[2], originX + colWidth * col, originY + rowHeight * row + rowHeight,
                        Graphics.BOTTOM | Graphics.LEFT);
               }
               // 左
               if (col == 0 || grid[row][col - 1] < 80 || grid[row][col - 1] >= 90) {
                  g.drawImage(gemEdgeImages[3], originX + colWidth * col, originY + rowHeight * row,
                        Graphics.TOP | Graphics.LEFT);
               }
               // ================ 技能格子结束 ======================

               switch (grid[row][col] % 10) {
                  // Codes 81–85 show picture n = code % 10 of the magic strip, drawn (n - 1) cells
                  // to the left and clipped to the cell. For example, 83 is drawn from originX +
                  // colWidth × (col - 2).
                  case 1:
                     g.setClip(originX + colWidth * col, originY + rowHeight * row, colWidth, rowHeight);
                     g.drawImage(magicImage, originX + colWidth * col, originY + rowHeight * row,
                           Graphics.TOP | Graphics.LEFT);
                  break;
                  case 2:
                     g.setClip(originX + colWidth * col, originY + rowHeight * row, colWidth, rowHeight);
                     g.drawImage(magicImage, originX + colWidth * (col - 1), originY + rowHeight * row,
                           Graphics.TOP | Graphics.LEFT);
                  break;
                  case 3:
                     g.setClip(originX + colWidth * col, originY + rowHeight * row, colWidth, rowHeight);
                     g.drawImage(magicImage, originX + colWidth * (col - 2), originY + rowHeight * row,
                           Graphics.TOP | Graphics.LEFT);
                  break;
                  case 4:
                     g.setClip(originX + colWidth * col, originY + rowHeight * row, colWidth, rowHeight);
                     g.drawImage(magicImage, originX + colWidth * (col - 3), originY + rowHeight * row,
                           Graphics.TOP | Graphics.LEFT);
                  break;
                  case 5:
                     g.setClip(originX + colWidth * col, originY + rowHeight * row, colWidth, rowHeight);
                     g.drawImage(magicImage, originX + colWidth * (col - 4), originY + rowHeight * row,
                           Graphics.TOP | Graphics.LEFT);
                  break;
                  // Any other skill code, such as 80 or 86–89, is rewritten to 80 and shows no
                  // magic picture.
                  default: {
                     grid[row][col] = 80;
                  }
               }
               // The clip was narrowed to one cell above, so it is widened again before the next
               // cell.
               AlchemistCanvas.clipToScreen(g);
            }
         }
      }

      // Hint selection needs state 2, specialMode 1–5, no effects and no pending hint. Level 1
      // looks for a gem coded specialMode. Level 7 maps specialMode to an index into levelData[5]
      // that swaps each pair (1→1, 2→0, 3→3, 4→2, 5→5) and looks for the code found there.
      if (game.state == 2 && effects.size() == 0 && game.specialMode > 0
            && game.specialMode <= 5 && hintCells == null) {
         if (game.level == 1) {
            int[] pos = findCell(game.specialMode);
            hintCells = new Vector();
            hintCells.addElement(new Integer(pos[0]));
            hintCells.addElement(new Integer(pos[1]));
         } else if (game.level == 7) {
            int offsetIndex = (game.specialMode - 1) / 2;
            int pos = (game.specialMode - 1) % 2;
            if (pos == 0) {
               offsetIndex = (offsetIndex << 1) + 1;
            } else {
               offsetIndex = (offsetIndex << 1);
            }

            // An index past the end of levelData[5] leaves hintCells null, so no hint appears and
            // specialMode does not advance.
            if (offsetIndex < game.levelMenu.levelData[5].length) {
               int[] location = this.findCell(game.levelMenu.levelData[5][offsetIndex]);
               hintCells = new Vector();
               hintCells.addElement(new Integer(location[0]));
               hintCells.addElement(new Integer(location[1]));
            }
         }

      }
      // A found hint becomes a MoneyPopup with chain level 0 and specialMode moves on. The next
      // hint is chosen only after that effect ends, because both blocks need an empty effects
      // vector.
      if (game.specialMode != 0 && hintCells != null && effects.size() == 0) {
         MoneyPopup temp;
         temp = new MoneyPopup(hintCells, 0);
         effects.addElement(temp);
         hintCells = null;
         game.specialMode++;

      }

      // The second pass draws gems. While a swap runs, the cursor cell draws both moving cells,
      // and the target cell is skipped in its own turn so it is not drawn twice.
      for (int row = 0; row < grid.length; row++) {
         for (int col = 0; col < grid[row].length; col++) {
            if (selected && swapDirection != 0) {
               if (cursorRow == row && cursorCol == col) {
                  int x = originX + colWidth * col; // 当前活跃格子的x屏幕坐标
                  int y = originY + rowHeight * row; // 当前活跃格子的y屏幕坐标
                  // With colWidth 30 and animDivisor 3 this is 7 pixels per frame, so the cells
                  // are 35 pixels along at swapStep 5.
                  int offset = colWidth / animDivisor - 3; // 每帧移动的像素值
                  switch (swapDirection) {
                     case -4:
                        // 向右交换：目标格子从右侧移入，活跃格子向右移出
                        drawCell(g, x + colWidth - offset * swapStep, y, targetRow, targetCol);
                        drawCell(g, x + offset * swapStep, y, cursorRow, cursorCol);
                     break;
                     case -3:
                        // 向左交换
                        drawCell(g, x - colWidth + offset * swapStep, y, targetRow, targetCol);
                        drawCell(g, x - offset * swapStep, y, cursorRow, cursorCol);
                     break;
                     case -2:
                        // 向下交换
                        drawCell(g, x, y + rowHeight - offset * swapStep, targetRow, targetCol);
                        drawCell(g, x, y + offset * swapStep, cursorRow, cursorCol);
                     break;
                     case -1:
                        // 向上交换
                        drawCell(g, x, y - rowHeight + offset * swapStep, targetRow, targetCol);
                        drawCell(g, x, y - offset * swapStep, cursorRow, cursorCol);
                     break;
                  }

                  // 动画播放完毕，交换数据
                  swapStep++;
                  // Frames with swapStep 0–5 are drawn before the codes are exchanged (at
                  // animDivisor 3). swapStep then returns to 0 in case the swap replays.
                  if (swapStep > animDivisor + 2) {
                     swapStep = 0;
                     int temp = grid[cursorRow][cursorCol];
                     grid[cursorRow][cursorCol] = grid[targetRow][targetCol];
                     grid[targetRow][targetCol] = temp;

                     // The non-short-circuit | makes both cells run checkMatches, so a run through
                     // the target is marked even when the cursor cell already matched.
                     if (checkMatches(cursorRow, cursorCol) | checkMatches(targetRow, targetCol)) {
                        selected = false;
                        swapDirection = 0;
                        // A successful swap raises the chain level, starts the idle timer if it is
                        // stopped, and counts toward the next skill cell.
                        this.chainLevel++;
                        if (this.startTime == 0) {
                           this.startTime = System.currentTimeMillis();
                        }
                        movesSinceSpecial++;
                     } else {
                        // On the first no-match pass the swap stays active, so the next frames
                        // replay the animation and exchange the codes back. The second pass ends
                        // the swap.
                        if (swapWaiting) {
                           selected = false;
                           swapDirection = 0;
                           swapWaiting = false;
                        } else {
                           swapWaiting = true;
                        }
                     }
                  }
               } else if (targetRow != row || targetCol != col) { // 绘制不需要动画的格子
                  drawCell(g, originX + colWidth * col, originY + rowHeight * row, row, col);
               }
            } else {
               // A selected cursor cell is drawn 2 pixels left and 3 pixels up with its selector,
               // so it looks lifted.
               if (this.cursorRow == row && this.cursorCol == col) {
                  if (selected) {
                     drawSelector(g, originX + colWidth * col - 2, originY + rowHeight * row - 3, colWidth, rowHeight);
                     drawCell(g, originX + colWidth * col - 2, originY + rowHeight * row - 3, row, col);
                  } else {
                     drawSelector(g, originX + colWidth * col, originY + rowHeight * row, colWidth, rowHeight);
                     drawCell(g, originX + colWidth * col, originY + rowHeight * row, row, col);
                  }
               } else {
                  drawCell(g, originX + colWidth * col, originY + rowHeight * row, row, col);
               }
            }
         }
      }

      // Effects and the refresh notice are drawn over the whole screen.
      g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

      // 绘制元素消除的效果
      for (int i = 0; i < effects.size(); i++) {
         ((MoneyPopup) effects.elementAt(i)).render(g);
      }

      // 无解时自动重排的提示
      if (refreshPending) {
         // Subtraction binds tighter than >>, so x is (screenWidth - imageWidth) / 2, which
         // centres the picture; widths 240 and 120 give 60.
         g.drawImage(refreshImage, ScreenSize.screenWidth - refreshImage.getWidth() >> 1, ScreenSize.screenHeight / 3,
               Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Centres selectImage over the cell: a 40-pixel selector on a 30-pixel cell starts 5 pixels to
    * its left. It is static because it uses only the static selectImage, which loadImages(1) must
    * have set.
    */
   private static void drawSelector(Graphics g, int x, int y, int w, int h) {
      final int anchor = Graphics.LEFT | Graphics.TOP;
      x -= (selectImage.getWidth() - w >> 1);
      y -= (selectImage.getHeight() - h >> 1);
      g.drawImage(selectImage, x, y, anchor);
      AlchemistCanvas.clipToScreen(g);
   }
   
   /**
    * Draws the gem of (row, col) at the cell position given by the caller, lowered by its fall
    * offset. Empty and clearing cells draw nothing.
    */
   private void drawCell(Graphics g, final int x, final int y, int row, int col) {
      // 刚落定的元素下沉2像素绘制一次，然后复位
      if (offsets[row][col] == 3 && grid[row][col] > 0) {
         // Offset 3 is the landing mark set by update, so the gem is drawn 2 pixels low for one
         // frame and the mark becomes 0. Other offsets are hundredths of a pixel, so -2500 draws
         // the gem 25 pixels above its slot.
         drawElement(g, grid[row][col], x, y + 2);
         offsets[row][col] = 0;
      } else if (grid[row][col] >= 0) {
         if (grid[row][col] != 0)
            drawElement(g, grid[row][col], x, y + offsets[row][col] / 100);
      }
   }

   /**
    * Draws a gem centred in its cell. Codes 11–19 and 21–29 draw the base gem (code minus 10 or
    * 20) with a frame of the explosion or lightning sheet on top. Skill codes draw nothing here,
    * because paint's first pass handles them.
    */
   private void drawElement(Graphics g, int kind, final int x, final int y) {
      int offsetX;
      int offsetY;
      if (kind < 0) {
         // 正在消除的元素不绘制
         return;
      } else if (kind > 10 && kind < 20) {
         // 爆炸宝石：元素图上叠加爆炸动画
         offsetX = x + (colWidth - elementWidth >> 1);
         offsetY = y + (rowHeight - elementHeight >> 1);
         kind -= 10;
         g.drawImage(elementImages[kind - 1], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
         offsetX += (colWidth - explosionWidth >> 1);
         offsetY += (rowHeight - explosionHeight >> 1);
         g.setClip(offsetX, offsetY, explosionWidth, explosionHeight);
         // The sheet is shifted up one frame height per frame index and clipped to one frame, so
         // explosionFrame / framesPerStep, from 0 to 2, picks the frame.
         g.drawImage(explosionImage, offsetX, offsetY - (explosionFrame / framesPerStep) * explosionHeight,
               Graphics.TOP | Graphics.LEFT);
      }
      // 闪电宝石：元素图上叠加闪电动画
      else if (kind > 20 && kind < 30) {
         offsetX = x + (colWidth - elementWidth >> 1);
         offsetY = y + (rowHeight - elementHeight >> 1);
         kind -= 20;
         g.drawImage(elementImages[kind - 1], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
         offsetX += (colWidth - lightningWidth >> 1);
         offsetY += (rowHeight - lightningHeight >> 1);
         g.setClip(offsetX, offsetY, lightningWidth, lightningHeight);
         g.drawImage(lightningImage, offsetX, offsetY - (lightningFrame / framesPerStep) * lightningHeight,
               Graphics.TOP | Graphics.LEFT);
      } else {
         // Other non-skill codes use their last digit as the kind, so 1–9 draw elementImages[code
         // - 1].
         if (kind < 80 || kind >= 90) {
            offsetX = x + (colWidth - elementWidth >> 1);
            offsetY = y + (rowHeight - elementHeight >> 1);
            kind %= 10;
            if (elementImages != null && elementImages[kind - 1] != null)
               g.drawImage(elementImages[kind - 1], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
         }
      }
      // The overlay branches narrowed the clip, so it is reset for the next draw.
      AlchemistCanvas.clipToScreen(g);
   }
   
   /**
    * Checks whether (row, col) lies in a run of three or more settled gems of one kind, vertically
    * or horizontally. Matching cells are negated, which marks them as clearing while kindOf still
    * returns their kind. Their (row, col) pairs go into one MoneyPopup, centre first. Returns true
    * whenever a run exists, even if every cell in it was already clearing.
    */
   private boolean checkMatches(int row, int col) {
      int upMatches, downMatches, leftMatches, rightMatches;
      upMatches = countVertical(row, col, 0, -1);
      downMatches = countVertical(row, col, 0, 1);
      leftMatches = countHorizontal(row, col, 0, -1);
      rightMatches = countHorizontal(row, col, 0, 1);

      Vector clearCells = new Vector();
      // The neighbour counts leave out the centre, so a sum above 1 means at least three in line,
      // such as one above and one below.
      if ((upMatches + downMatches) > 1) {
         // 向上消除
         for (int i = 0; i < upMatches; i++) {
            // Cells already negative are skipped, so crossing runs never negate a cell back or
            // list it twice.
            if (grid[row - (i + 1)][col] > 0) {
               grid[row - (i + 1)][col] = -1 * grid[row - (i + 1)][col];
               clearCells.addElement(new Integer(row - (i + 1)));
               clearCells.addElement(new Integer(col));
            }
         }
         // 向下消除
         for (int i = 0; i < downMatches; i++) {
            if (grid[row + (i + 1)][col] > 0) {
               grid[row + (i + 1)][col] = -1 * grid[row + (i + 1)][col];
               clearCells.addElement(new Integer(row + (i + 1)));
               clearCells.addElement(new Integer(col));
            }
         }
      }
      if ((leftMatches + rightMatches) > 1) {
         for (int i = 0; i < leftMatches; i++) {
            if (grid[row][col - (i + 1)] > 0) {
               grid[row][col - (i + 1)] = -1 * grid[row][col - (i + 1)];
               clearCells.addElement(new Integer(row));
               clearCells.addElement(new Integer(col - (i + 1)));
            }
         }
         for (int i = 0; i < rightMatches; i++) {
            if (grid[row][col + (i + 1)] > 0) {
               grid[row][col + (i + 1)] = -1 * grid[row][col + (i + 1)];
               clearCells.addElement(new Integer(row));
               clearCells.addElement(new Integer(col + (i + 1)));
            }
         }
      }

      if (((upMatches + downMatches) > 1) || (leftMatches + rightMatches) > 1) {
         if (grid[row][col] > 0) {
            grid[row][col] = -1 * grid[row][col];
            clearCells.insertElementAt(new Integer(col), 0);
            clearCells.insertElementAt(new Integer(row), 0);

            // During a chain, every listed cell except the centre is searched across its run: a
            // cell on the centre's row for a vertical run, a cell in its column for a horizontal
            // one. The loop count is fixed first, so cells appended by collectChain are covered by
            // collectChain's own recursion.
            if (this.chainLevel > 0) {
               int clearCellsSize = clearCells.size();
               int clearCellsCount = clearCellsSize / 2;

               for (int i = 1; i < clearCellsCount; i++) {
                  int checkRow = ((Integer) clearCells.elementAt((i << 1))).intValue();
                  int checkCol = ((Integer) clearCells.elementAt((i << 1) + 1)).intValue();
                  clearCells = collectChain(clearCells, checkRow, checkCol, checkRow == row);
               }
            }
         }
      } else {
         return false;
      }

      if (clearCells.size() > 0) {
         MoneyPopup effect = new MoneyPopup(clearCells, this.chainLevel);
         effects.addElement(effect);
      }

      return true;
   }
   /** 递归收集与该格相连的同色格子 */
   private Vector collectChain(Vector clearCells, int row, int col, boolean isVertical) {
      // Searches one axis only from (row, col), negates the run it finds, then recurses into each
      // new cell on the other axis. A cell found by a vertical search has a different row, so
      // newRow == row is false and its search is horizontal. Recursion ends because only positive
      // cells are added, and each one is negated as it is added.
      int upMatches = 0;
      int downMatches = 0;
      int leftMatches = 0;
      int rightMatches = 0;
      int vectorSize = clearCells.size();

      if (isVertical) {
         upMatches = countVertical(row, col, 0, -1);
         downMatches = countVertical(row, col, 0, 1);

      } else {
         leftMatches = countHorizontal(row, col, 0, -1);
         rightMatches = countHorizontal(row, col, 0, 1);
      }

      if ((isVertical && (upMatches + downMatches) > 1)) {
         // 向上消除
         for (int i = 0; i < upMatches; i++) {
            if (grid[row - (i + 1)][col] > 0) {
               grid[row - (i + 1)][col] = -1 * grid[row - (i + 1)][col];
               clearCells.addElement(new Integer(row - (i + 1)));
               clearCells.addElement(new Integer(col));
            }
         }
         // 向下消除
         for (int i = 0; i < downMatches; i++) {
            if (grid[row + (i + 1)][col] > 0) {
               grid[row + (i + 1)][col] = -1 * grid[row + (i + 1)][col];
               clearCells.addElement(new Integer(row + (i + 1)));
               clearCells.addElement(new Integer(col));
            }
         }
      }
      if ((!isVertical && (leftMatches + rightMatches) > 1)) {
         for (int i = 0; i < leftMatches; i++) {
            if (grid[row][col - (i + 1)] > 0) {
               grid[row][col - (i + 1)] = -1 * grid[row][col - (i + 1)];
               clearCells.addElement(new Integer(row));
               clearCells.addElement(new Integer(col - (i + 1)));
            }
         }
         for (int i = 0; i < rightMatches; i++) {
            if (grid[row][col + (i + 1)] > 0) {
               grid[row][col + (i + 1)] = -1 * grid[row][col + (i + 1)];
               clearCells.addElement(new Integer(row));
               clearCells.addElement(new Integer(col + (i + 1)));
            }
         }
      }

      // Pairs added by this call start at vectorSize. Deeper calls append after them, but the loop
      // count stays the number this call added.
      int newMatches = (clearCells.size() - vectorSize);
      if (newMatches > 0) {
         for (int i = 0; i < newMatches / 2; i++) {
            int newRow = ((Integer) clearCells.elementAt(vectorSize + (i << 1))).intValue();
            int newCol = ((Integer) clearCells.elementAt(vectorSize + (i << 1) + 1)).intValue();
            clearCells = collectChain(clearCells, newRow, newCol, newRow == row);
         }

         return clearCells;
      }

      return clearCells;

   }

   /**
    * Counts consecutive cells above (step -1) or below (step 1) with the kind of (row, col). It
    * stops at the edge, at a different kind, or at an offset outside 0–3 (still falling, or the 4
    * mark). The start cell is not counted: kinds 2,2,2 downward from row 0 give 2. levels is the
    * starting count, 0 in every call here.
    */
   private int countVertical(final int row, final int col, int levels, final int step) {
      int nextRow = row + ((levels + 1) * step);
      while (nextRow < grid.length && nextRow >= 0 && offsets[nextRow][col] >= 0 && offsets[nextRow][col] <= 3 && kindOf(grid[row][col]) == kindOf(grid[nextRow][col])) {
         ++levels;
         nextRow = row + ((levels + 1) * step);
      }
      return levels;
   }

   /**
    * Horizontal counterpart of countVertical, stepping left (-1) or right (1) along the row.
    */
   private int countHorizontal(final int row, final int col, int levels, final int step) {
      int nextCol = col + ((levels + 1) * step);
      while (nextCol < grid[row].length && nextCol >= 0 && offsets[row][nextCol] >= 0 && offsets[row][nextCol] <= 3
            && kindOf(grid[row][col]) == kindOf(grid[row][nextCol])) {
         ++levels;
         nextCol = col + ((levels + 1) * step);
      }
      return levels;
   }

   /**
    * Maps a cell code to a comparable kind. Clearing cells keep their kind in the last digit while
    * update subtracts 100 per frame, so -13 and -113 both give 3. Codes 11–79 give their last
    * digit, so 13 and 23 match 3. Skill codes and all other codes come back unchanged, so a skill
    * cell never matches gem kinds 1–9.
    */
   public static int kindOf(final int kindGrid) {
      if (kindGrid < 0) {
         return -(kindGrid % 10);
      } else if (kindGrid > 10 && kindGrid < 80) {
         // 特殊宝石取其基础种类
         return kindGrid % 10;
      } else if (kindGrid >= 80 && kindGrid < 90) {
         // 技能格子
         return kindGrid;
      } else {
         if (kindGrid > 90 && kindGrid < 100) {
            return kindGrid;
         } else {
            return kindGrid;
         }
      }
   }

   /**
    * 消除以(x,y)为中心的3x3区域内的元素
    * 
    * @param x
    *           中心行
    * @param y
    *           中心列
    */
   public final void markAround(int x, int y) {
      // x is the row and y the column. Cells off the board and empty, clearing or skill cells are
      // left alone; each other cell is negated and gets its own type 4 MoneyPopup, so a corner
      // centre clears at most four cells.
      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < 3; j++) {
            if (x + i - 1 >= 0 && x + i - 1 < rows && y + j - 1 >= 0 && y + j - 1 < columns) {
               if (grid[x + i - 1][y + j - 1] > 0
                     && (grid[x + i - 1][y + j - 1] < 80 || grid[x + i - 1][y + j - 1] >= 90)) {
                  grid[x + i - 1][y + j - 1] = -grid[x + i - 1][y + j - 1];
                  effects.addElement(new MoneyPopup(x + i - 1, y + j - 1, chainLevel, (byte) 4));
               }
            }
         }
      }
   }

   /**
    * 消除第x行和第y列的所有元素
    * 
    * @param x
    *           行
    * @param y
    *           列
    */
   public final void markLine(int x, int y) {

      // x is the row and y the column. The column is cleared first, so the crossing cell is
      // already negative when the row loop reaches it and gets only one type 5 effect.
      for (int row = 0; row < grid.length; row++) {
         if (grid[row][y] > 0 && (grid[row][y] < 80 || grid[row][y] >= 90)) {
            grid[row][y] = -grid[row][y];
            effects.addElement(new MoneyPopup(row, y, chainLevel, (byte) 5));
         }
      }
      for (int col = 0; col < grid[x].length; col++) {
         if (grid[x][col] > 0 && (grid[x][col] < 80 || grid[x][col] >= 90)) {
            grid[x][col] = -grid[x][col];
            effects.addElement(new MoneyPopup(x, col, chainLevel, (byte) 5));
         }
      }
   }

   /**
    * 每帧更新宝石状态
    */
   final void update() {

      // Skill-cell placement runs after more than specialThreshold swaps with no effects running.
      // A random slot from levelData[1], stored as (row, column, value) triples, becomes 80 plus a
      // value taken from levelData[3] when levelData[0][0] is 1, or else from the first half of
      // levelData[4]. A value 3 gives 83, which falling gems take as kind 3.
      if (game.hasBonus && effects.size() == 0 && movesSinceSpecial > specialThreshold) {
         if (game.levelMenu.levelData[1].length != 0) {
            int specialIndex = random.nextInt(game.levelMenu.levelData[1].length / 3);
            if (game.levelMenu.levelData[0][0] == 1) {
               int type = random.nextInt(game.levelMenu.levelData[3].length);
               grid[game.levelMenu.levelData[1][specialIndex * 3]][game.levelMenu.levelData[1][specialIndex * 3 + 1]] = 80
                     + game.levelMenu.levelData[3][type];

            } else {
               int specialType = random.nextInt(game.levelMenu.levelData[4].length / 2);
               grid[game.levelMenu.levelData[1][specialIndex * 3]][game.levelMenu.levelData[1][specialIndex * 3 + 1]] = 80
                     + game.levelMenu.levelData[4][specialType];
            }
            movesSinceSpecial = 0;
         }
      }

      // During a reshuffle nothing else updates. After more than baseDuration frames the whole
      // board accelerates downward together, driven by times[0][0].
      if (refreshPending) {
         refreshTimer++;
         if (refreshTimer > game.baseDuration) {
            // 所有元素一起下落出屏幕，落出后重新填充
            int oldOffset = times[0][0] + (acceleration << 1);
            int newOffset = (times[0][0] + oldOffset << 1) / 4;
            // The refill happens once a single frame's step exceeds the distance from the board
            // top to the screen bottom, in hundredths of a pixel. fillBoard then puts the gems
            // above the screen again, and placeCells restores the level's skill cells at rest.
            if (newOffset > (ScreenSize.screenHeight - originY) * 100) {
               this.fillBoard();
               placeCells(game.levelMenu.levelData[1]);
               deadlockCheck = true;
               refreshPending = false;
               return;
            }
            for (int i=0; i<grid.length; i++) {
               for (int j=0; j<grid[i].length; j++) {
                  times[i][j] += oldOffset;
                  offsets[i][j] += newOffset;
               }
            }
         }
         return;
      }else{
         // The two overlay counters advance and wrap together at 3 × framesPerStep, so both always
         // show the same frame index.
         explosionFrame++;
         lightningFrame++;
         if (explosionFrame >= 3 * framesPerStep) {
            explosionFrame = 0;
            lightningFrame = 0;
         }

         // 更新消除效果列表
         for (int i = 0; i < effects.size(); i++) {
            if (((MoneyPopup) effects.elementAt(i)).update()) {
               // i-- keeps the element that slides into the freed index from being skipped.
               effects.removeElementAt(i--);
            }
         }

         // Falling runs from the bottom row up, so a gap is handled before the cells above it.
         // Each cell meets at most one of the three branches below, then the clearing countdown.
         for (int row = grid.length - 1; row >= 0; row--) {
            for (int col = 0; col < grid[row].length; col++) {
               // Branch 1: a resting empty cell on a cell at offset 0, or on the floor. Each
               // movable cell above moves down one movable slot, jumping over skill cells, and
               // takes an offset (skipped + 1) rows more negative so it stays where it was on
               // screen. When only skill cells or nothing remain above, a new random gem starts
               // that far above its slot. Example: row 4 empty, row 3 skill, row 2 gem, so row 4
               // takes row 2's gem at -2 × rowHeight × 100.
               if (grid[row][col] == 0 && offsets[row][col] >= 0 && times[row][col] == restSpeed
                     && (row == grid.length - 1 || offsets[row + 1][col] == 0)) {
                  // 空格：上方元素（跳过技能格子）依次下移一格，顶部补充新元素
                  int skippedSpecials;
                  for (int row2 = row; row2 >= 0; row2 -= skippedSpecials, row2--) {
                     skippedSpecials = countSpecialAbove(row2 - 1, col, 0);

                     if (row2 == skippedSpecials) {
                        grid[row2][col] = randomKind();
                        offsets[row2][col] = offsets[row2][col] - (skippedSpecials + 1) * rowHeight * 100;
                     } else {
                        grid[row2][col] = grid[row2 - 1 - skippedSpecials][col];
                        offsets[row2][col] = offsets[row2 - 1 - skippedSpecials][col] - (skippedSpecials + 1) * rowHeight * 100;
                     }
                     // The speed comes from the empty cell, which is at resting speed in this
                     // branch, so the moved gems start from rest.
                     times[row2][col] = times[row][col];
                  }
               } else if (grid[row][col] == 0 && offsets[row][col] >= 0 && times[row][col] != restSpeed
                     && (row == grid.length - 1 || offsets[row + 1][col] == 0 && times[row + 1][col] == restSpeed)) {
                  // 下落中的空格：上方元素下移并继续加速下落
                  int skippedSpecials;
                  // Branch 2: the empty cell is already moving, so the same downward shift also
                  // applies one frame of fall.
                  for (int row3 = row; row3 >= 0; row3 -= skippedSpecials, row3--) {
                     skippedSpecials = countSpecialAbove(row3 - 1, col, 0);
                     int timeSec2;

                     if (row3 == skippedSpecials) {
                        grid[row3][col] = randomKind();

                        // Speed grows by 2a and this frame's distance is ((t + t + 2a) << 1) / 2 =
                        // 2t + 2a. With t 100 and a 50 that is speed 200 and a fall of 300, which
                        // is 3 pixels.
                        timeSec2 = times[row3][col] + (acceleration << 1);
                        int totalFall = (times[row3][col] + timeSec2 << 1) / 2;
                        // oldClip and newClip are roughly the rows the gem's top edge was in
                        // before and after this frame. The loop scans from newClip back to
                        // oldClip, and a skill cell coded 81–89 found there gives the falling gem
                        // that code's last digit as its kind, so passing 84 turns it into kind 4.
                        int oldClip = row3 + (offsets[row3][col] / 100 - rowHeight + 1) / rowHeight;
                        offsets[row3][col] = offsets[row3][col] + totalFall - (skippedSpecials + 1) * rowHeight * 100;

                        // 穿过技能格子时取其基础种类
                        int newClip = row3 + (offsets[row3][col] / 100 - rowHeight + 1) / rowHeight;
                        for (int i = newClip; i < grid.length && i >= oldClip && i >= 0; i--) {
                           if (grid[i][col] > 80 && grid[i][col] < 90) {
                              grid[row3][col] = grid[i][col] % 10;
                              break;
                           }
                        }
                     } else {
                        // Otherwise the gem comes from the first movable cell above and carries
                        // that cell's offset and speed.
                        grid[row3][col] = grid[row3 - 1 - skippedSpecials][col];

                        timeSec2 = times[row3 - 1 - skippedSpecials][col] + (acceleration << 1);
                        int totalFall = (times[row3 - 1 - skippedSpecials][col] + timeSec2 << 1) / 2;
                        int oldClip = row3 + (offsets[row3][col] / 100 - rowHeight + 1) / rowHeight;
                        offsets[row3][col] = offsets[row3 - 1 - skippedSpecials][col] + totalFall - (skippedSpecials + 1) * rowHeight * 100;
                        int newClip = row3 + (offsets[row3][col] / 100 - rowHeight + 1) / rowHeight;

                        for (int i = newClip; i < grid.length && i >= oldClip && i >= 0; i--) {
                           if (grid[i][col] > 80 && grid[i][col] < 90) {
                              grid[row3][col] = grid[i][col] % 10;
                              break;
                           }
                        }
                     }
                     // 到达格子位置：下方没有空格则落定，否则继续下落
                     if (offsets[row3][col] >= 0) {
                        if (!(row3 != grid.length - 1 && hasEmptyBelow(row3, col)) && grid[row3][col] != 0) {
                           offsets[row3][col] = 3;
                           timeSec2 = restSpeed;
                           if (landingRows[col] == 0) {
                              landingRows[col] = row3 + 1;
                           }
                        } else if (offsets[row3][col] >= 0 && offsets[row3][col] <= 3) {
                           offsets[row3][col] = 4;
                        }
                     }
                     times[row3][col] = timeSec2;
                  }
               } else if (offsets[row][col] < 0 && (row == grid.length - 1 || offsets[row + 1][col] == 0
                     && (row == 0 || offsets[row - 1][col] < 0 || (grid[row - 1][col] >= 80 && grid[row - 1][col] < 90)))) {
                  // Branch 3: the cell is above its slot and rests either on the floor, or on a
                  // cell at offset 0 with the cell above it falling, a skill cell, or absent. When
                  // a skill cell is directly below, the group waits while any cell further down is
                  // still falling.
                  boolean outside = true;
                  if (row != grid.length - 1 && grid[row + 1][col] >= 80 && grid[row + 1][col] < 90) {
                     for (int k = row + 1; k < grid.length; k++) {
                        if (offsets[k][col] < 0) {
                           outside = false;
                           break;
                        }
                     }
                  }
                  if (outside) {
                     // Every falling cell from here up advances by its own speed, with the same
                     // recolouring and landing rules as branch 2; row4 -= skipped jumps over the
                     // skill cells above the cell just moved.
                     for (int row4 = row; row4 >= 0; row4--) {
                        if (offsets[row4][col] < 0) {
                           int skippedSpecials = countSpecialAbove(row4 - 1, col, 0);
                           int timeSec2 = times[row4][col] + (acceleration << 1);
                           int totalFall = (times[row4][col] + timeSec2 << 1) / 2;
                           int oldClip = row4 + (offsets[row4][col] / 100 - rowHeight + 1) / rowHeight;
                           offsets[row4][col] = offsets[row4][col] + totalFall;
                           int newClip = row4 + (offsets[row4][col] / 100 - rowHeight + 1) / rowHeight;
                           for (int i = newClip; i < grid.length && i >= oldClip && i >= 0; i--) {
                              if ((grid[i][col] > 80 && grid[i][col] < 90)) {
                                 grid[row4][col] = grid[i][col] % 10;
                                 break;
                              }
                           }
                           if (offsets[row4][col] >= 0) {
                              if (!(row4 != grid.length - 1 && hasEmptyBelow(row4, col)) && grid[row4][col] != 0) {
                                 offsets[row4][col] = 3;
                                 timeSec2 = restSpeed;
                                 if (landingRows[col] == 0) {
                                    landingRows[col] = row4 + 1;
                                 }
                              } else if (offsets[row4][col] >= 0 && offsets[row4][col] <= 3) {
                                 offsets[row4][col] = 4;
                              }
                           }
                           times[row4][col] = timeSec2;
                           row4 -= skippedSpecials;
                        }
                     }
                  }
               }
               if (grid[row][col] < 0) {
                  // 消除中的元素逐帧计数，结束后置空
                  if (grid[row][col] < -MoneyPopup.maxFrames * 100) {
                     // A clearing cell loses 100 per frame, so its last digit keeps its kind.
                     // After maxFrames decrements it is set to 0 on the next frame, and branch 1
                     // then fills the gap.
                     grid[row][col] = 0;
                  } else {
                     grid[row][col] -= 100;
                  }
               }
            }
         }

         // The chain level falls back to 0 only once every effect has ended.
         if (effects.size() <= 0) {
            chainLevel = 0;
         }

         // Each landed column is checked from its recorded row up to the top, for settled positive
         // gems only. Once hasMatches is true, checkMatches still runs for the remaining cells;
         // writing hasMatches || checkMatches(...) would skip them.
         boolean hasMatches = false;
         for (int col = 0; col < landingRows.length; col++) {
            if (landingRows[col] != 0) {
               for (int row = landingRows[col] - 1; row >= 0; row--) {
                  if (grid[row][col] != 0 && (grid[row][col] < 80 || grid[row][col] >= 90) && offsets[row][col] >= 0) {
                     if (grid[row][col] > 0) {
                        if (hasMatches) {
                           checkMatches(row, col);
                        } else {
                           hasMatches = checkMatches(row, col);
                        }
                     }
                  }
               }
               // Cleared so the column is checked again only after a new landing.
               landingRows[col] = 0;
            }
         }

         // One increase per frame that produced any match, however many runs were found.
         if (hasMatches) {
            chainLevel++;
         }

         // 刷新计数器
         if (startTime == 0) {
            // 开始计时
            for (int i = 0; i < game.levelMenu.levelData[1].length / 3; i++) {
               // While stopped, the timer starts as soon as any skill slot of the level holds a
               // code other than 80; startTime is set once for each such slot in that frame.
               if (grid[game.levelMenu.levelData[1][i * 3]][game.levelMenu.levelData[1][i * 3 + 1]] == 80) {
                  continue;
               } else {
                  startTime = System.currentTimeMillis();
               }
            }
         } else { // 有过操作
            // Within idleTimeLimit seconds of startTime, and with idleCounter at boardDelay, 1 to
            // maxGroups random cells are cleared with effect type 6. Rows and columns come from
            // two separate ElementWheel.randomIndices arrays paired by position, and only plain
            // gems 1 to elementKinds are touched.
            if ((System.currentTimeMillis() - this.startTime) / 1000 <= idleTimeLimit
                  && idleCounter >= boardDelay) { // 限时内
               int groups = random.nextInt(maxGroups) + 1;
               int[] row = ElementWheel.randomIndices(groups, this.rows);
               int[] col = ElementWheel.randomIndices(groups, this.columns);
               for (int i = 0; i < col.length; i++) {
                  if (grid[row[i]][col[i]] > 0 && grid[row[i]][col[i]] < elementKinds + 1) { // 只消除普通元素
                     grid[row[i]][col[i]] = -grid[row[i]][col[i]];
                     effects.addElement(new MoneyPopup(row[i], col[i], chainLevel, (byte) 6));
                  }
               }
               // 刷新计数器
               idleCounter = 0;

               // On a bonus level every skill slot goes back to 80, the code that shows no magic
               // picture.
               if (game.hasBonus) {
                  // 技能格子复位
                  int specialSize = game.levelMenu.levelData[1].length / 3;
                  for (int i = 0; i < specialSize; i++) {
                     grid[game.levelMenu.levelData[1][i * 3]][game.levelMenu.levelData[1][i * 3 + 1]] = 80;
                  }
               }
            } else if ((System.currentTimeMillis() - this.startTime) / 1000 > idleTimeLimit) { // 超时重置
               // Past the time limit the timer stops until a skill slot becomes active again or a
               // swap succeeds.
               startTime = 0;
               idleCounter = 0;
            }
         }

         // While effects run, stalled is set, so a deadlock search follows once they end.
         if (effects.size() > 0) {
            stalled = true;
            return;
         }
         // After a fill, the first frame with the top-left cell at offset 0 requests one search.
         if (offsets[0][0] == 0 && deadlockCheck) {
            stalled = true;
            deadlockCheck = false;
         }
         if (effects.size() == 0 && stalled) {
            refreshTimer++;
            // The search waits more than baseDuration / 2 quiet frames, counted in refreshTimer.
            if (refreshTimer > game.baseDuration / 2) {
               stalled = false;
               // 检查是否还有可以交换成三连的走法
               boolean possibleMove = false;
               // Looks for one swap that would make three in a line, skipping skill cells as the
               // first gem. For a pair at (r, c),(r, c+1), a third gem counts at (r-1, c-1), (r-1,
               // c+2), (r, c+3), (r+1, c-1) or (r+1, c+2). For a pair at (r, c),(r, c+2) with a
               // movable middle, it counts at (r-1, c+1), (r+1, c+1) or (r, c+3). The vertical
               // checks mirror these with rows and columns exchanged.
               search:
               for (int row5 = 0; row5 < grid.length; row5++) {
                  for (int col = 0; col < grid[row5].length; col++) {
                     if (grid[row5][col] >= 80 && grid[row5][col] < 90)
                        continue;
                     // 横向：当前宝石与右侧相同
                     if (col < grid[row5].length - 1 && kindOf(grid[row5][col]) == kindOf(grid[row5][col + 1])) {
                        if (row5 > 0 && col > 0
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 - 1][col - 1])
                              && !isSpecial(row5, col - 1)) {
                           possibleMove = true; break search;
                        } else if (row5 > 0 && col < grid[row5].length - 2
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 - 1][col + 2])
                              && !isSpecial(row5, col + 2)) {
                           possibleMove = true; break search;
                        } else if (col < grid[row5].length - 3
                              && kindOf(grid[row5][col]) == kindOf(grid[row5][col + 3])
                              && !isSpecial(row5, (col + 2))) {
                           possibleMove = true; break search;
                        } else if (row5 < grid.length - 1 && col > 0
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 + 1][col - 1])
                              && !isSpecial(row5, col - 1)) {
                           possibleMove = true; break search;
                        } else if (row5 < grid.length - 1 && col < grid[row5].length - 2
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 + 1][col + 2])
                              && !isSpecial(row5, col + 2)) {
                           possibleMove = true; break search;
                        }
                     }

                     // 横向：当前宝石与右侧第二格相同
                     if(col < grid[row5].length - 2
                        && kindOf(grid[row5][col]) == kindOf(grid[row5][col + 2])
                        && !isSpecial(row5, col + 1)){
                        if (row5 > 0 && kindOf(grid[row5][col]) == kindOf(grid[row5 - 1][col + 1])){
                           possibleMove = true; break search;
                        }else if(row5 < grid.length - 1 && kindOf(grid[row5][col]) == kindOf(grid[row5 + 1][col + 1])){
                           possibleMove = true; break search;
                        }else if(col < grid[row5].length - 3 && kindOf(grid[row5][col]) == kindOf(grid[row5][col + 3])){
                           possibleMove = true; break search;
                        }
                     }

                     // 纵向：当前宝石与下方相同
                     if (row5 < grid.length - 1 && kindOf(grid[row5][col]) == kindOf(grid[row5 + 1][col])) {
                        if (row5 > 0 && col > 0
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 - 1][col - 1])
                              && !isSpecial(row5 - 1, col)){
                           possibleMove = true; break search;
                        }else if (row5 > 0 && col < grid[row5].length - 1
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 - 1][col + 1])
                              && !isSpecial(row5 - 1, col)){
                           possibleMove = true; break search;
                        }else if (row5 < grid.length - 2 && col > 0
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 + 2][col - 1])
                              && !isSpecial(row5 + 2, col)){
                           possibleMove = true; break search;
                        }else if (row5 < grid.length - 2 && col < grid[row5].length - 1
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 + 2][col + 1])
                              && !isSpecial(row5 + 2, col)){
                           possibleMove = true; break search;
                        }else if(row5 < grid.length - 3
                              && kindOf(grid[row5][col]) == kindOf(grid[row5 + 3][col])
                              && !isSpecial(row5 + 2, col )){
                           possibleMove = true; break search;
                        }
                     }

                     // 纵向：当前宝石与下方第二格相同
                     if(row5 < grid.length - 2
                           && kindOf(grid[row5][col]) == kindOf(grid[row5 + 2][col])
                           && !isSpecial(row5 + 1, col)){
                        if (col > 0 && kindOf(grid[row5][col]) == kindOf(grid[row5 + 1][col - 1])){
                           possibleMove = true; break search;
                        }else if (col < grid[row5].length - 1 && kindOf(grid[row5][col]) == kindOf(grid[row5 + 1][col + 1])){
                           possibleMove = true; break search;
                        }else if(row5 < grid.length - 3 && kindOf(grid[row5][col]) == kindOf(grid[row5 + 3][col])){
                           possibleMove = true; break search;
                        }
                     }
                  }
               }

               // 无解则重排
               if (!possibleMove) {
                  // With no move, the reshuffle starts, the search is re-armed for the refilled
                  // board, and the game's startTime moves 500 ms later.
                  refreshPending = true;
                  deadlockCheck = true;
                  game.startTime += 500L;
               }
               // Reset whether or not a move was found, so the reshuffle delay counts from 0.
               refreshTimer = 0;
            }
         }
      }
   }

   /**
    * True for skill codes 80–89; the pointer handlers ignore these cells, and the deadlock search
    * uses this test to skip them.
    */
   private boolean isSpecial(int row, int col) {
      if (grid[row][col] >= 80 && grid[row][col] < 90) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True if any cell below in the column holds 0; clearing cells count as filled.
    */
   private boolean hasEmptyBelow(final int row, final int col) {
      for (int i = row + 1; i < grid.length; i++) {
         if (grid[i][col] == 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns levels plus the number of consecutive skill cells from row upward, and a row of -1
    * returns levels. With skill cells in rows 3 and 2 and a gem in row 1, a call with row 3 gives
    * 2. The fall code uses this to reach the next movable cell above.
    */
   private int countSpecialAbove(final int row, final int col, int levels) {
      int y = row;
      while (y >= 0 && grid[y][col] >= 80 && grid[y][col] < 90) { // 技能格子不可移动
         --y;
         ++levels;
      }
      return levels;
   }

   /**
    * 移动光标、选中或交换
    * 
    * @param direction
    *           事件方向 (53,-5) (54,-4) (52,-3) (56,-2) (50,-1)
    */
   final void moveCursor(int direction) {
      // Input is ignored while a swap animation runs. Codes 50, 52, 53, 54 and 56 are the MIDP key
      // codes of keypad digits 2, 4, 5, 6 and 8.
      if (selected && swapDirection != 0) {
         return;
      }
      switch (direction) {
         case 53:
         case -5:
            // Selection toggles only on a settled gem with a positive code and offset 0–3;
            // deselecting also clears any swap direction.
            if (grid[cursorRow][cursorCol] > 0 && offsets[cursorRow][cursorCol] >= 0
                  && offsets[cursorRow][cursorCol] <= 3) {
               selected = !selected;
               if (!selected) {
                  swapDirection = 0;
                  return;
               }
            }
         break;
         case -4:
         case 54:
            // A swap needs an active selection, a movable neighbour and a settled cursor cell; it
            // only records the direction and the target, and paint plays it. Otherwise the
            // selection is dropped and the cursor moves on, wrapping at the edge and skipping
            // skill cells.
            if (cursorCol < grid[cursorRow].length - 1 && selected && canMove(cursorRow, cursorCol + 1, -4)
                  && offsets[cursorRow][cursorCol] >= 0 && offsets[cursorRow][cursorCol] <= 3) {
               // 向右可移动
               swapDirection = -4;
               targetRow = cursorRow;
               targetCol = cursorCol + 1;
               return;
            } else {
               // 向右不可移动
               selected = false;
               cursorCol = nextFreeCell(cursorRow, cursorCol + 1, -4);
               return;
            }
         case -3:
         case 52:
            if (cursorCol > 0 && selected && canMove(cursorRow, cursorCol - 1, -3) && offsets[cursorRow][cursorCol] >= 0
                  && offsets[cursorRow][cursorCol] <= 3) {
               // 向左可移动
               swapDirection = -3;
               targetRow = cursorRow;
               targetCol = cursorCol - 1;
               return;
            } else {
               selected = false;
               cursorCol = nextFreeCell(cursorRow, cursorCol - 1, -3);
               return;
            }
         case -2:
         case 56:
            if (cursorRow < grid.length - 1 && selected && canMove(cursorRow + 1, cursorCol, -2)
                  && offsets[cursorRow][cursorCol] >= 0 && offsets[cursorRow][cursorCol] <= 3) {
               // 向下可移动
               swapDirection = -2;
               targetRow = cursorRow + 1;
               targetCol = cursorCol;
               return;
            } else {
               selected = false;
               cursorRow = nextFreeCell(cursorRow + 1, cursorCol, -2);
            }
         break;
         case -1:
         case 50:
            if (cursorRow > 0 && selected && canMove(cursorRow - 1, cursorCol, -1) && offsets[cursorRow][cursorCol] >= 0
                  && offsets[cursorRow][cursorCol] <= 3) {
               swapDirection = -1;
               targetRow = cursorRow - 1;
               targetCol = cursorCol;
               return;
            } else {
               selected = false;
               cursorRow = nextFreeCell(cursorRow - 1, cursorCol, -1);
               return;
            }
      }
   }

   /**
    * 查找下一个非技能格子，越界时从另一端继续
    * 
    * @param row
    *           行
    * @param col
    *           列
    * @param direction
    *           事件方向
    * @return 行或列（依方向定）
    */
   private int nextFreeCell(int row, int col, int direction) {
      // Steps in the given direction until it finds a non-skill cell, wrapping from one edge to
      // the other, so moving right from the last column continues at column 0. An unknown
      // direction prints a message and returns 0.
      while (true) {
         switch (direction) {
            case -4: // 按右键（向右移动）
               if (col > grid[row].length - 1)
                  col = 0;
               if (grid[row][col] >= 80 && grid[row][col] < 90) {
                  col++;
                  continue;
               }
               return col;
            case -3: // 按左键（向左移动）
               if (col < 0)
                  col = grid[row].length - 1;
               if (grid[row][col] >= 80 && grid[row][col] < 90) {
                  col--;
                  continue;
               }
               return col;
            case -2: // 按下键（向下移动）
               if (row > grid.length - 1)
                  row = 0;
               if (grid[row][col] >= 80 && grid[row][col] < 90) {
                  row++;
                  continue;
               }
               return row;
            case -1: // 按上键（向上移动）
               if (row < 0)
                  row = grid.length - 1;
               if (grid[row][col] >= 80 && grid[row][col] < 90) {
                  row--;
                  continue;
               }
               return row;
            default:
               System.out.println("出问题啦....注意呀...................");
               return 0;
         }
      }
   }

   /**
    * The neighbour can take part in a swap unless it is clearing (negative), still above its slot
    * (offset below 0) or a skill cell. All four directions apply the same test, any other
    * direction returns true, and an empty cell or one with the 4 mark passes.
    */
   private boolean canMove(int moveRow, int moveCol, int direction) {
      switch (direction) {
         case -4: // 向右移动
            if (grid[moveRow][moveCol] < 0 || offsets[moveRow][moveCol] < 0
                  || (grid[moveRow][moveCol] >= 80 && grid[moveRow][moveCol] < 90)) {
               return false;
            }
         break;
         case -3: // 向左移动
            if (grid[moveRow][moveCol] < 0 || offsets[moveRow][moveCol] < 0
                  || (grid[moveRow][moveCol] >= 80 && grid[moveRow][moveCol] < 90)) {
               return false;
            }
         break;
         case -2: // 向下移动
            if (grid[moveRow][moveCol] < 0 || offsets[moveRow][moveCol] < 0
                  || (grid[moveRow][moveCol] >= 80 && grid[moveRow][moveCol] < 90)) {
               return false;
            }
         break;
         case -1: // 向上移动
            if (grid[moveRow][moveCol] < 0 || offsets[moveRow][moveCol] < 0
                  || (grid[moveRow][moveCol] >= 80 && grid[moveRow][moveCol] < 90)) {
               return false;
            }
         break;
      }
      return true;
   }

   /**
    * Cursor frame, static so the static drawSelector can use it; loadImages(1) sets it.
    */
   private static Image selectImage;

   /**
    * A press on a neighbour of the cursor calls moveCursor toward it. With a selection this starts
    * a swap; without one it moves the cursor there, so releasing on that cell then selects it.
    * Presses on skill cells, the cursor cell or any other cell do nothing. During a swap a press
    * is ignored only while the canvas reports dragging.
    */
   public final void pointerPressed(int x, int y) {
      if (selected && swapDirection != 0 && GameMID.canvas.dragging) {
         return;
      }
      // Cells are found with the gem picture size, not colWidth and rowHeight, so touches match
      // the drawn cells only where the two sizes are equal.
      int row = (y - originY) / elementHeight;
      int col = (x - originX) / elementWidth;
      if (isSpecial(row, col)) {
         return;
      }
      if (!(cursorRow == row && cursorCol == col)) {
         if (cursorRow - 1 == row && cursorCol == col) { // 点击原位置的上下左右格子
            moveCursor(-1);
         } else if (cursorRow + 1 == row && cursorCol == col) {
            moveCursor(-2);
         } else if (cursorRow == row && cursorCol - 1 == col) {
            moveCursor(-3);
         } else if (cursorRow == row && cursorCol + 1 == col) {
            moveCursor(-4);
         }
      }
   }

   /**
    * Releasing on the cursor cell toggles the selection, and with a selection, releasing on a
    * neighbour starts a swap. Any other cell becomes the cursor and the selection toggles there,
    * so a far tap selects a settled gem when nothing was selected and drops the selection when
    * something was. A release on a skill cell sets the canvas dragging flag and returns.
    */
   public final void pointerReleased(int x, int y) {
      if (selected && swapDirection != 0) {
         return;
      }
      int row = (y - originY) / elementHeight;
      int col = (x - originX) / elementWidth;
      if (isSpecial(row, col)) {
         GameMID.canvas.dragging = true;
         return;
      }
      if (cursorRow == row && cursorCol == col) {
         moveCursor(-5);
      } else if (selected && cursorRow - 1 == row && cursorCol == col) {
         moveCursor(-1);
      } else if (selected && cursorRow + 1 == row && cursorCol == col) {
         moveCursor(-2);
      } else if (selected && cursorRow == row && cursorCol - 1 == col) {
         moveCursor(-3);
      } else if (selected && cursorRow == row && cursorCol + 1 == col) {
         moveCursor(-4);
      } else {
         cursorRow = row;
         cursorCol = col;
         moveCursor(-5);
      }
   }
}
