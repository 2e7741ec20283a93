/*
 * Animates and scores one cleared match. Each constructor turns board cells into screen positions,
 * fires any special-cell effect, picks the destination bottle for the matched kind and, in normal
 * mode, adds score. render is called every frame to draw puffs, labels, particles and the effect,
 * while update steps the shared frame counter through three phases (gather, pause, fly to bottle)
 * and finally changes the bottle count. Both rely on loadImages having run and on the static
 * timing values, which resetConstants restores.
 */
package game.alchemistStone;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoneyPopup {

    private static Image puffImage;
    /**
     * Gathering frames; with delayFrames and fadeFrames it sets the lifetime, 6 + 4 + 15 = 25
     * update calls by default.
     */
    static byte maxFrames;
    static byte delayFrames;
    static byte fadeFrames;
    private static byte particleCount = 6;
    private static byte baseValue = 20;
    private static byte fourCellBonus;
    private static byte defaultBonus;
    /**
     * Size of one particle frame; these defaults hold until loadImages reads them from the image,
     * whose six frames are stacked vertically.
     */
    static int frameHeight;
    static int frameWidth;
    private static int puffWidth;
    private static int puffHeight;
    /**
     * Cell positions that update slides toward the first cell; screenXs and screenYs hold label
     * positions, whose y rises one pixel per gathering frame.
     */
    private int[] xs;
    private int[] ys;
    private int[] screenXs;
    private int[] screenYs;
    private String label;
    private int startX;
    private int startY;
    /**
     * Bottle position for itemType, or -1 when the stage has no bottle for it, in which case
     * resolveBonus may set bonusX and bonusY.
     */
    private int targetX;
    private int targetY;
    /**
     * -1 when no conversion applies; bonusX is cleared once its particles spawn, so bonusY alone
     * marks a conversion for update.
     */
    private int bonusX;
    private int bonusY;
    private byte itemType;
    private Effect effect;
    private Vector particles;
    private int frame;
    static Image particleImage;

    static {
        maxFrames = 6;
        delayFrames = 4;
        fadeFrames = 15;
        fourCellBonus = 50;
        defaultBonus = 60;
        frameWidth = 22;
        frameHeight = 15;
        puffWidth = 44;
        puffHeight = 50;
    }

    /**
     * Popup for a single cell; the effect built from candyType replaces any effect triggerEffect
     * just set for that cell.
     */
    public MoneyPopup(int row, int col, int comboLevel, byte candyType) {
        bonusX = -1;
        bonusY = -1;
        particles = new Vector();
        frame = 0;

        xs = new int[1];
        ys = new int[1];
        screenXs = new int[1];
        screenYs = new int[1];

        screenXs[0] = xs[0] = GameMID.canvas.stage.board.originX + GameMID.canvas.stage.board.colWidth * col;
        screenYs[0] = ys[0] = GameMID.canvas.stage.board.originY + GameMID.canvas.stage.board.rowHeight * row;

        startX = xs[0];
        startY = ys[0];

        triggerEffect(GameMID.canvas.stage.board.grid[row][col], row, col, startX, startY);

        itemType = (byte) GemBoard.kindOf(GameMID.canvas.stage.board.grid[row][col]);
        effect = new Effect(candyType, startX, startY, row, col, maxFrames, 0);

        targetX = GameMID.canvas.stage.getBottleX(itemType);
        targetY = GameMID.canvas.stage.getBottleY(itemType);

        // No bottle takes this kind, so look for a conversion target instead.
        if (targetX == -1) {
            resolveBonus();
        }

        if (GameMID.canvas.stage.specialMode == 0) {
            addScore(comboLevel);
        }
    }

    /**
     * positions must hold at least one (row, column) pair, since the first pair supplies the start
     * point and item kind; an odd trailing element is ignored.
     */
    public MoneyPopup(Vector positions, int comboLevel) {
        bonusX = -1;
        bonusY = -1;
        particles = new Vector();
        frame = 0;

        // positions holds (row, column) pairs
        int[] rows = new int[positions.size() / 2];
        int[] columns = new int[rows.length];
        xs = new int[rows.length];
        ys = new int[columns.length];
        screenXs = new int[rows.length];
        screenYs = new int[columns.length];

        for (int i = 0; i < rows.length; i++) {
            rows[i] = (Integer) positions.elementAt(i << 1);
            columns[i] = (Integer) positions.elementAt((i << 1) + 1);

            screenXs[i] = xs[i] = GameMID.canvas.stage.board.originX + GameMID.canvas.stage.board.colWidth * columns[i];
            screenYs[i] = ys[i] = GameMID.canvas.stage.board.originY + GameMID.canvas.stage.board.rowHeight * rows[i];

            // Each special cell re-runs triggerEffect, so the effect kept is the one from the last
            // special cell in the list.
            triggerEffect(GameMID.canvas.stage.board.grid[rows[i]][columns[i]], rows[i], columns[i], xs[i], ys[i]);
        }

        startX = xs[0];
        startY = ys[0];

        itemType = (byte) GemBoard.kindOf(GameMID.canvas.stage.board.grid[rows[0]][columns[0]]);

        targetX = GameMID.canvas.stage.getBottleX(itemType);
        targetY = GameMID.canvas.stage.getBottleY(itemType);

        if (targetX == -1) {
            resolveBonus();
        }

        if (GameMID.canvas.stage.specialMode == 0) {
            addScore(comboLevel);
            if (xs.length > 3) {
                boostRandomCell(xs.length);
            }
        }
    }

    /**
     * Reads this kind's slot from level row 3, then scans row 5 as (from, to) pairs; every pair
     * whose from equals the slot redirects itemType and the bonus bottle to its to value, so the
     * last match wins. sourceSlot is read before the loop, so changing itemType inside it does not
     * alter the comparison.
     */
    private void resolveBonus() {
        int sourceSlot = GameMID.canvas.stage.levelMenu.levelData[3][itemType - 1];
        int[] conversionTable = GameMID.canvas.stage.levelMenu.levelData[5];
        for (int i = 0; i < conversionTable.length / 2; i++) {
            if (sourceSlot == conversionTable[i << 1]) {
                bonusX = GameMID.canvas.stage.getBottleX(conversionTable[(i << 1) + 1]);
                bonusY = GameMID.canvas.stage.getBottleY(conversionTable[(i << 1) + 1]);
                itemType = (byte) conversionTable[(i << 1) + 1];
            }
        }
    }

    private void triggerEffect(int candyType, int row, int col, int px, int py) {
        // Values -11 to -19 mark the surrounding cells with effect 4, -21 to -29 mark a line with
        // effect 5; -10, -20 and other values start nothing.
        if (candyType < -10 && candyType > -20) {
            GameMID.canvas.stage.board.markAround(row, col);
            effect = new Effect((byte) 4, px, py, row, col, maxFrames, 1);
        } else if (candyType < -20 && candyType > -30) {
            GameMID.canvas.stage.board.markLine(row, col);
            effect = new Effect((byte) 5, px, py, row, col, maxFrames, 1);
        }
    }

    /**
     * Loads both images once; the puff sheet holds three frames and the particle sheet six,
     * stacked vertically, so frame height is the image height divided by those counts.
     */
    static void loadImages() {
        if (puffImage == null) {
            puffWidth = (puffImage = ImageLoader.loadImage("/bao.png")).getWidth();
            puffHeight = puffImage.getHeight() / 3;
            frameWidth = (particleImage = ImageLoader.loadImage("/light0.png")).getWidth();
            frameHeight = particleImage.getHeight() / 6;
        }
    }

    /**
     * Retries only with a 10% chance while the cell is outside 1..elementKinds, so a non-plain
     * cell is often kept and then left unchanged by the range check below.
     */
    private static void boostRandomCell(int len) {
        int col;
        int row;

        do {
            row = GemBoard.random.nextInt(GameMID.canvas.stage.board.rows);
            col = GemBoard.random.nextInt(GameMID.canvas.stage.board.columns);

        } while (GemBoard.random.nextInt(100) < 10
                && (GameMID.canvas.stage.board.grid[row][col] <= 0 || GameMID.canvas.stage.board.grid[row][col] > GemBoard.elementKinds));
        // A plain value 1 to 10 gains 10 for a four-cell match and 20 for five or more, e.g. 3
        // becomes 13 or 23.
        if (GameMID.canvas.stage.board.grid[row][col] > 0 && GameMID.canvas.stage.board.grid[row][col] <= 10) {
            if (len == 4) {
                GameMID.canvas.stage.board.grid[row][col] += 10;
            } else if (len >= 5) {
                GameMID.canvas.stage.board.grid[row][col] += 20;
            }
        }
    }

    /**
     * The label shows the per-cell value, the total adds a size bonus. With combo 0: 3 cells give
     * 60, 4 give 20*4+50 = 130, 5 give 20*5+60 = 160; any other count, a single cell included,
     * also takes the 60 bonus. Combo c multiplies by 3c-1, so combo 1 shows 40 and scores 3 cells
     * as 120.
     */
    private void addScore(int combo) {
        int value = 0;
        int multiplier;
        if (combo == 0) {
            label = String.valueOf(baseValue);
            if (xs.length == 3) {
                value = baseValue * xs.length;
            } else if (xs.length == 4) {
                value = baseValue * xs.length + fourCellBonus;
            } else {
                value = baseValue * xs.length + defaultBonus;
            }
        } else {
            multiplier = combo * 3 - 1;
            label = String.valueOf(baseValue * multiplier);

            if (xs.length == 3) {
                value = baseValue * xs.length * multiplier;
            } else if (xs.length == 4) {
                value = (baseValue * xs.length + fourCellBonus) * multiplier;
            } else {
                value = (baseValue * xs.length + defaultBonus) * multiplier;
            }
        }
        AlchemyStoneScreen screen = GameMID.canvas.stage;
        // idleCounter grows only once the board's startTime is set; bonusScore and its text always
        // update.
        if (screen.board.startTime != 0L) {
            screen.board.idleCounter += value;
        }
        screen.bonusScore += value;
        screen.bonusScoreText = String.valueOf(screen.bonusScore);
    }

    /**
     * Draws without advancing frame, but each particle's frame and step and the effect tick do
     * advance here, once per render call.
     */
    final void render(Graphics g) {
        int i;
        // Subtraction binds before the shift, so this is (colWidth - puffWidth) / 2, which centres
        // a puff in a cell.
        int puffOffsetX = GameMID.canvas.stage.board.colWidth - puffWidth >> 1;
        int puffOffsetY = GameMID.canvas.stage.board.rowHeight - puffHeight >> 1;

        // Gathering phase: normal mode draws puffs and labels at every cell; special mode instead
        // adds particleCount particles per cell per render at random points, centred on the
        // particle frame.
        if (frame < maxFrames) {
            if (GameMID.canvas.stage.specialMode == 0) {
                for (i = 0; i < xs.length; i++) {
                    drawPuff(g, xs[i], ys[i], puffOffsetX, puffOffsetY);
                }

                for (i = 0; i < xs.length; i++) {
                    int textX = screenXs[i];
                    int textY = screenYs[i];
                    int digitWidth = GameMID.canvas.stage.digitWidth;
                    int digitHeight = GameMID.canvas.stage.digitHeight;
                    // Center the label inside its cell
                    int labelX = textX + (GameMID.canvas.stage.board.colWidth - digitWidth * label.length() >> 1);
                    int labelY = textY + (GameMID.canvas.stage.board.rowHeight - digitHeight >> 1);
                    GameMID.canvas.stage.drawNumber(g, labelX, labelY, label);
                }
            } else {
                for (i = 0; i < xs.length; i++) {
                    int cellX = xs[i];
                    int cellY = ys[i];
                    for (int k = 0; k < particleCount; k++) {
                        int offsetX = GemBoard.random.nextInt(GameMID.canvas.stage.board.colWidth);
                        int offsetY = GemBoard.random.nextInt(GameMID.canvas.stage.board.rowHeight);
                        Particle particle = new Particle(this, cellX + offsetX - (frameWidth >> 1), cellY + offsetY - (frameHeight >> 1));
                        particles.addElement(particle);
                    }
                }
            }

        } else if (GameMID.canvas.stage.specialMode == 0) {
            if (targetX != -1) {
                drawPuff(g, startX, startY, puffOffsetX, puffOffsetY);
                spawnParticles(g, startX + puffOffsetX, startY + puffOffsetY);
            } else {
                spawnParticles(g, startX + puffOffsetX, startY + puffOffsetY + puffHeight);
            }
        } else {
            spawnParticles(g, startX + puffOffsetX, startY + puffOffsetY + puffHeight);
        }

        Particle particle;

        // Particles with dx 0 stay put; others shift by step times (dx, dy), centred within a
        // bottle image's width. Each lives six drawn frames (0 to 5), one per sheet row, and i
        // steps back after a removal so the next element is not skipped.
        for (i = 0; i < particles.size(); i++) {
            particle = (Particle) particles.elementAt(i);

            if (particle.dx == 0) {
                g.setClip(particle.x, particle.y, frameWidth, frameHeight);
                g.drawImage(particleImage, particle.x, particle.y - particle.frame * frameHeight, 0);
            } else {
                int bottleWidth = GameMID.canvas.stage.bottleImages[0].getWidth();
                g.setClip(particle.x + (bottleWidth - frameWidth >> 1) + particle.step * particle.dx, particle.y + particle.step * particle.dy, frameWidth, frameHeight);
                g.drawImage(particleImage, particle.x + (bottleWidth - frameWidth >> 1) + particle.step * particle.dx, particle.y - particle.frame * frameHeight + particle.step * particle.dy, 0);
                particle.step++;
            }

            particle.frame++;

            if (particle.frame > 5) {
                particles.removeElement(particle);
                i--;
            }
        }

        if (effect != null) {
            Effect fx = effect;
            if (fx.tick < fx.duration + 10) {
                int cellWidth = GameMID.canvas.stage.board.colWidth;
                int cellHeight = GameMID.canvas.stage.board.rowHeight;
                switch (fx.type) {
                    case 4:
                        // Mode 1: tick 0 draws the centre, tick 1 the centre plus the cells above
                        // and below, tick 2 only above and below, later ticks nothing. Other modes
                        // draw the second explosion image from tick 3.
                        if (fx.tick <= 2 && fx.mode == 1) {
                            if (fx.tick == 0 || fx.tick == 1) {
                                g.drawImage(Effect.explosionImages[0], fx.x + (cellWidth - Effect.explosionImages[0].getWidth() >> 1),
                                        fx.y + (cellHeight - Effect.explosionImages[0].getHeight() >> 1), 0);
                            }
                            if (fx.tick != 2 && fx.tick != 1) {
                                break;
                            }
                            g.drawImage(Effect.explosionImages[0], fx.x + (cellWidth - Effect.explosionImages[0].getWidth() >> 1),
                                    fx.y + (cellHeight - Effect.explosionImages[0].getHeight() >> 1) - cellHeight, 0);
                            g.drawImage(Effect.explosionImages[0], fx.x + (cellWidth - Effect.explosionImages[0].getWidth() >> 1),
                                    fx.y + (cellHeight - Effect.explosionImages[0].getHeight() >> 1) + cellHeight, 0);
                            break;
                        }
                        if (fx.tick > 2 && fx.mode != 1) {
                            g.drawImage(Effect.explosionImages[1], fx.x + (cellWidth - Effect.explosionImages[1].getWidth() >> 1),
                                    fx.y + (cellHeight - Effect.explosionImages[1].getHeight() >> 1), 0);
                        }
                        break;
                    case 5:
                        // A vertical strip from the first image and a horizontal strip from the
                        // second, each clipped to one frame and switching frames on odd and even
                        // ticks.
                        if (fx.mode == 1) {
                            int halfWidth = Effect.lightningImages[0].getWidth() >> 1;
                            int height = Effect.lightningImages[0].getHeight();
                            g.setClip(fx.x + (cellWidth - halfWidth >> 1), fx.y + (cellHeight - height >> 1), halfWidth, height);
                            g.drawImage(Effect.lightningImages[0], fx.x + (cellWidth - halfWidth >> 1) - fx.tick % 2 * halfWidth,
                                    fx.y + (cellHeight - height >> 1), 0);
                            g.setClip(fx.x + (cellWidth - height >> 1), fx.y + (cellHeight - halfWidth >> 1), height, halfWidth);
                            g.drawImage(Effect.lightningImages[1], fx.x + (cellWidth - height >> 1),
                                    fx.y + (cellHeight - halfWidth >> 1) - fx.tick % 2 * halfWidth, 0);
                        }
                        break;
                    default:
                        break;
                }
                AlchemistCanvas.clipToScreen(g);
                fx.tick++;
            }
        }

    }

    /**
     * Adds particleCount particles across puffWidth and from py up to puffHeight above it. While a
     * conversion is pending each iteration also adds three at the bonus bottle, 18 with the
     * default count; clearing bonusX limits that to one call.
     */
    private void spawnParticles(Graphics g, int px, int py) {

        for (int i = 0; i < particleCount; i++) {
            int particleX = GemBoard.random.nextInt(puffWidth);
            int particleY = GemBoard.random.nextInt(puffHeight);
            Particle particle = new Particle(this, px + particleX - (frameWidth >> 1), py - particleY);
            particles.addElement(particle);

            if (bonusX != -1) {
                particle = new Particle(this, bonusX, bonusY, 0);
                particles.addElement(particle);
                particle = new Particle(this, bonusX, bonusY, 0);
                particles.addElement(particle);
                particle = new Particle(this, bonusX, bonusY, 0);
                particles.addElement(particle);
            }
        }

        if (bonusX != -1) {
            bonusX = -1;
        }

        AlchemistCanvas.clipToScreen(g);
    }

    private void drawPuff(Graphics g, int px, int py, int offsetX, int offsetY) {
        // Puff frame: calls 0-1 show row 0, 2-3 row 1, 4-5 row 2 with six gathering frames; later
        // frames hold row 2.
        int frameIndex = frame >= maxFrames ? 2 : frame / 2;
        g.setClip(px + offsetX, py + offsetY, puffWidth, puffHeight);
        g.drawImage(puffImage, px + offsetX, py + offsetY - frameIndex * puffHeight, 0);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * Returns true once the lifetime is over and the bottle count has been changed.
     */
    final boolean update() {
        if (frame < maxFrames) {
            if (GameMID.canvas.stage.specialMode == 0 && xs.length > 1) {
                for (int i = 0; i < xs.length; i++) {
                    // Moves each cell by the remaining distance over the remaining frames, landing
                    // exactly at the last gathering frame; e.g. 60 pixels away moves 10 at frame 0
                    // and the rest when the divisor is 1.
                    xs[i] = xs[i] + (startX - xs[i]) / (maxFrames - frame);
                    ys[i] = ys[i] + (startY - ys[i]) / (maxFrames - frame);
                    screenYs[i] = screenYs[i] - 1;
                }
            }
        } else {
            if (GameMID.canvas.stage.specialMode == 0) {
                // Normal mode lights the bottle once when gathering ends unless this is a
                // conversion; special mode blinks it, off every fourth frame.
                if (frame == maxFrames && bonusY == -1) {
                    GameMID.canvas.stage.setBottleMarked(itemType - 1, true);
                }
            } else if (frame % 4 == 0) {
                GameMID.canvas.stage.setBottleMarked(itemType - 1, false);
            } else {
                GameMID.canvas.stage.setBottleMarked(itemType - 1, true);
            }

            // Same easing toward the bottle: the divisor falls from fadeFrames to 1 and never
            // reaches 0 because the popup ends first.
            if (frame >= maxFrames + delayFrames && targetX != -1) {
                startX += (targetX - startX) / (fadeFrames - (frame - (maxFrames + delayFrames)));
                startY += (targetY - startY) / (fadeFrames - (frame - (maxFrames + delayFrames)));
            }
        }

        frame++;
        if (frame >= maxFrames + delayFrames + fadeFrames) {
            // A conversion removes what a normal popup adds: the cell count in normal mode, a
            // third of the bottle capacity in special mode.
            if (bonusY != -1) {
                if (GameMID.canvas.stage.specialMode == 0) {
                    GameMID.canvas.stage.addToBottle(itemType, -xs.length);
                } else {
                    GameMID.canvas.stage.addToBottle(itemType, -GameMID.canvas.stage.capacities[GameMID.canvas.stage.findBottleIndex(itemType - 1)] / 3);
                }
            } else {
                if (GameMID.canvas.stage.specialMode == 0) {
                    GameMID.canvas.stage.addToBottle(itemType, xs.length);
                } else {
                    GameMID.canvas.stage.addToBottle(itemType, GameMID.canvas.stage.capacities[GameMID.canvas.stage.findBottleIndex(itemType - 1)] / 3);
                }
                GameMID.canvas.stage.setBottleMarked(itemType - 1, false);
            }
            return true;
        }
        return false;
    }

    public static void resetConstants() {
        maxFrames = 6;
        delayFrames = 4;
        fadeFrames = 15;
    }
}
