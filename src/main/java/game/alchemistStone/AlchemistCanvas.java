/*
 * Runs the game's only frame loop on its own thread. Each pass updates the current mode, clears
 * the screen to black, paints, flushes, and sleeps so that a frame lasts at least 50 ms. The
 * canvas field state selects the mode: 0 hands updates and input to the static MenuScreen, 1
 * drives the AlchemyStoneScreen with its board or ElementWheel sub-screen, and 12 then 13 run a
 * staged loading screen that performs one load step per frame before switching to 0 or 1. Pointer
 * and key callbacks route events by the same state. hideNotify and showNotify pause and resume the
 * stage, and they mute and restore music by moving the volume level between MenuScreen cursorIndex
 * and savedLevel.
 */
package game.alchemistStone;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The instance owns the game thread and the mutable fields it shares with other classes. Code in
 * this class also reaches the same instance through GameMID.canvas, for example to set
 * transitionType and the press fields.
 */
public final class AlchemistCanvas extends GameCanvas implements Runnable {
	/**
	 * Top-level mode checked by run() and every input callback. 0 is the menu and 1 is in-level
	 * play. 10 sends keys to the stage but gets no update or paint case here. 12 and 13 are the
	 * two phases of the loading screen.
	 */
	int state;

	/**
	 * Static, so one MenuScreen is shared by every instance. Its cursorIndex and savedLevel also
	 * hold the music volume level used by the stage.
	 */
	static MenuScreen gameManager;
	/**
	 * Stays null until assigned outside this class. A type-10 loading pass clears it at frame 0,
	 * so any use of stage must check state first.
	 */
	AlchemyStoneScreen stage;

	private long frameStartTime;
	private long frameEndTime;
	/**
	 * True while the landscape warning is on screen. Every input callback returns at once while it
	 * is set, and run() skips all updates.
	 */
	private boolean warningShown = false;

	/**
	 * The loading branch tests this field for null to decide whether it can draw the progress bar
	 * or must reload the loading images first.
	 */
	Image loadingBackground;

	private Image loadingImage;
	private Image loadingWordImage;

	/**
	 * Selects the work done by the loading screen. 10 drops the stage and then steps the menu
	 * board. 2 loads the ElementWheel, and 1 or 3 loads the regular stage. Every type other than
	 * 10 unloads menu images at frame 0.
	 */
	int transitionType = 0;
	/**
	 * Load step index for state 12, running from 0 to 10. It also scales the progress bar and is
	 * reset to 0 when state 13 ends.
	 */
	private int transitionFrame = 0;
	/**
	 * Counts frames spent in state 13. After more than 5, the loading screen hands control to the
	 * menu or the stage.
	 */
	private int transitionTick = 0;

	/**
	 * A value of -1 in pressX and pressY means no wheel press is in progress. pointerPressed
	 * records the point, and pointerReleased resets both fields along with dragging.
	 */
	boolean dragging = false;
	int pressX = -1;
	int pressY = -1;

	/**
	 * super(false) keeps key events delivered, so keyPressed is still called. The thread starts
	 * last, so run() sees the menu and loading images already set up.
	 */
	protected AlchemistCanvas(boolean ignored) {
		super(false);

		setFullScreenMode(true);

		gameManager = new MenuScreen(this);
		loadLoadingImages();

		this.state = 0;
		gameManager.state = 21;
		Thread thread = new Thread(this);

		thread.start();
	}

	/**
	 * Never returns. Each pass takes either the warning path, which sleeps 50 ms and continues, or
	 * the update, paint and frame-pacing path.
	 */
	public final void run() {
		Graphics graphics = getGraphics();

		while (true) {
			frameStartTime = System.currentTimeMillis();

			// Landscape orientation: show a warning and pause the running game
			if (getHeight() == ScreenSize.screenWidth) {
				// Landscape is detected when the canvas height equals the stored portrait width.
				// The warning is laid out with getWidth and getHeight instead of ScreenSize, so it
				// is centred on the rotated canvas.
				graphics = getGraphics();
				graphics.setClip(0, 0, getWidth(), getHeight());

				Graphics warningGraphics = graphics;
				int width = getWidth();
				int height = getHeight();
				String line1 = "This game doesn\u2019t support ";
				String line2 = "horizontal screen mode,please ";
				String line3 = "change to vertical screen mode.";
				warningGraphics.setColor(0);
				warningGraphics.fillRect(0, 0, width, height);
				warningGraphics.setFont(GameConfig.smallFont);
				warningGraphics.setColor(16777215);
				int textX = (width - GameConfig.smallFont.stringWidth(line1)) / 2;
				// The text block is six line heights tall, centred vertically, with each line two
				// heights below the one before it. Example: height 320 and font height 14 give
				// textY (320-84)/2 = 118, so the lines sit at 118, 146 and 174.
				int textY = (height - GameConfig.smallFont.getHeight() * 6) / 2;
				warningGraphics.drawString(line1, textX, textY, 0);
				textX = (width - GameConfig.smallFont.stringWidth(line2)) / 2;
				textY += GameConfig.smallFont.getHeight() << 1;
				warningGraphics.drawString(line2, textX, textY, 0);
				textX = (width - GameConfig.smallFont.stringWidth(line3)) / 2;
				textY += GameConfig.smallFont.getHeight() << 1;
				warningGraphics.drawString(line3, textX, textY, 0);
				flushGraphics();

				// Runs only on the first warning frame, and only in level mode. Play is paused and
				// pauseStart is recorded. In the fusion wheel, the exit dialog opens unless time
				// is up or a lock or exit panel is already showing.
				if (!this.warningShown && this.state == 1) {
					if (this.stage.state == this.stage.GAMELOOP_PLAYING) {
						this.stage.state = this.stage.GAMELOOP_PAUSED;

						this.stage.pauseStart = System.currentTimeMillis();
					} else if (this.stage.state == this.stage.GAMELOOP_FUSION_ANIM
							&& !this.stage.subScreen.timeUp
							&& !this.stage.subScreen.showingLock && !this.stage.subScreen.showingExit) {
						this.stage.subScreen.showingExit = true;
					}
				}

				this.warningShown = true;

				// Skipping the rest of the loop freezes every game update while the device is
				// rotated.
				try {
					Thread.sleep(50L);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
			}

			// The first frame after rotating back fetches graphics again and clears the flag,
			// which re-enables input.
			if (this.warningShown) {
				graphics = getGraphics();
				this.warningShown = false;
			}

			int keyStates = this.getKeyStates();
			Graphics g = graphics;
			AlchemistCanvas canvas = this;

			// Once allUnlocked is set, no stage update runs here at all. Only painting continues.
			if (canvas.state == 1) {
				AlchemyStoneScreen stage = canvas.stage;

				if (!stage.allUnlocked) {
					// exitRequested advances to the next level. A null layout means no such level
					// exists, so the level is stepped back, its layout reloaded, and allUnlocked
					// set.
					if (stage.exitRequested) {
						stage.level = (byte) (stage.level + 1);
						stage.levelText = String.valueOf(stage.level);

						stage.levelMenu.levelData = LevelMenu.levelLayout(stage.level);

						if (stage.levelMenu.levelData == null) {
							System.out.println("\u6ca1\u6709\u5173\u5361\u4e86----------------------");
							stage.allUnlocked = true;
							stage.level = (byte) (stage.level - 1);
							stage.levelMenu.levelData = LevelMenu.levelLayout(stage.level);
							stage.levelText = String.valueOf(stage.level);
							stage.exitRequested = false;
						} else {
							// The number of element kinds on the board comes from the length of
							// layout row 3.
							GemBoard.elementKinds = (byte) stage.levelMenu.levelData[3].length;

							// A layout whose first value is 2 marks a fusion-wheel level. A new
							// ElementWheel is made, and the canvas enters loading state 12 with
							// type 2 so that its images load over the next frames. Any other
							// layout reloads the stage in place.
							if (stage.levelMenu.levelData[0][0] == 2) {
								GameMID.canvas.transitionType = 2;
								stage.subScreen = new ElementWheel(stage);
								stage.state = stage.GAMELOOP_FUSION_ANIM;
								GameMID.canvas.state = 12;

								System.out.println("loading.............");
								stage.exitRequested = false;
							} else {
								stage.onCommand("next");
								stage.loadStage("next");
								stage.exitRequested = false;
							}
						}
					}

					// The numeric case labels are matched against stage.state, while the branches
					// inside compare with the named GAMELOOP constants.
					if (stage.state != stage.GAMELOOP_FUSION_ANIM) {
						switch (stage.state) {
						case 0:
						case 4:
							if (stage.state == stage.GAMELOOP_PLAYING) {
								// Elapsed time is recomputed from startTime every frame. Example:
								// with timeLimit 60, 60999 ms leaves 0 and play continues, while
								// 61000 ms gives -1 and the game ends.
								stage.elapsedMillis = System.currentTimeMillis() - stage.startTime;

								if (stage.timeLimit - (stage.elapsedMillis / 1000L) < 0L) {
									stage.state = stage.GAMELOOP_GAMEOVER;
								}
							}

							stage.board.update();
							if (stage.state == stage.GAMELOOP_VICTORY) {
								AlchemyStoneScreen screen = stage;
								// Victory scrolling starts only after twice baseDuration frames,
								// once the board has no effects left, and then moves 10 px per
								// frame. Example: screen height 320 gives a threshold of 128+30 =
								// 158, reached after 16 scrolling frames.
								stage.elapsedTicks++;
								if (screen.elapsedTicks > screen.baseDuration << 1 && screen.board.effects != null
										&& screen.board.effects.size() == 0) {
									screen.scrollOffset += 10;
								}

								int threshold = (ScreenSize.screenHeight << 1) / 5 + 30;

								if (screen.scrollOffset >= threshold && screen.state == screen.GAMELOOP_VICTORY) {
									screen.state = screen.GAMELOOP_SCORE;
									screen.elapsedTicks = 0;

									screen.calculateResult();
									System.out.println("\u80dc\u5229\u4e86 \u663e\u793a\u5206\u6570\u4e86......");

									// Collects pairs of an Integer level followed by its int[]
									// entry, which saveScores stores together.
									Vector changes = new Vector();

									if (screen.levelMenu.store == null) {
										screen.levelMenu.store = new RecordStoreHelper();
									}

									// The stored pair for this level is read back, and its index 1
									// is compared as the best score.
									int[] stored = screen.levelMenu.store.loadValues(GameConfig.recordStoreName,
											screen.level, 2);

									// On a new best, the in-memory level entry gets rank+1 and the
									// new total. The displayed text is null when the stored best
									// was 0, and otherwise shows the new total.
									if (screen.bonusScore + screen.timeScore > stored[1]) {
										changes.addElement(new Integer(screen.level));

										if (stored[1] == 0) {
											screen.finalScoreText = null;
										} else {
											screen.finalScoreText = String.valueOf(screen.bonusScore + screen.timeScore);
										}

										int[] scoreEntry;
										(scoreEntry = (int[]) screen.levelMenu.levels.elementAt(screen.level - 1))[0] = screen.rank
												+ 1;
										scoreEntry[1] = screen.bonusScore + screen.timeScore;
										changes.addElement(scoreEntry);
									} else {
										screen.finalScoreText = String.valueOf(stored[1]);
									}

									// The next level is unlocked only when the current level is
									// the highest unlocked one and below maxLevels. Levels where
									// level%6 is 5 add a {0,0} entry, and all other levels add
									// {4,0}. Example: level 5 adds {0,0}, while level 4 adds
									// {4,0}.
									if (screen.level >= screen.levelMenu.levelCount) {
										if (screen.level % 6 == 5) {
											int[] nextEntry = new int[2];

											if (screen.level < screen.levelMenu.maxLevels) {
												screen.levelMenu.levelCount++;
												changes.addElement(new Integer(screen.level + 1));
												changes.addElement(nextEntry);
												screen.levelMenu.levels.addElement(nextEntry);

												// The button for level n sits at zero-based index
												// n-1 in a row-major grid. Example: 3 columns and
												// next level 8 give row 2, column 1, and label "08".
												int row = (screen.level + 1 - 1) / screen.levelMenu.columns;
												int column = (screen.level + 1 - 1) % screen.levelMenu.columns;

												if (screen.level + 1 < 10) {
													screen.levelMenu.levelButtons[row][column] = new StringBuffer("0")
															.append(screen.level + 1).toString();
												} else {
													screen.levelMenu.levelButtons[row][column] = new StringBuffer()
															.append(screen.level + 1).toString();
												}
											}
										} else if (screen.level < screen.levelMenu.maxLevels) {
											int[] nextEntry;
											(nextEntry = new int[2])[0] = 4;

											screen.levelMenu.levelCount++;
											changes.addElement(new Integer(screen.level + 1));
											changes.addElement(nextEntry);
											screen.levelMenu.levels.addElement(nextEntry);

											int row = (screen.level + 1 - 1) / screen.levelMenu.columns;
											int column = (screen.level + 1 - 1) % screen.levelMenu.columns;

											if (screen.level + 1 < 10) {
												screen.levelMenu.levelButtons[row][column] = new StringBuffer("0")
														.append(screen.level + 1).toString();
											} else {
												screen.levelMenu.levelButtons[row][column] = new StringBuffer()
														.append(screen.level + 1).toString();
											}
										}

									}

									screen.levelMenu.saveScores(changes);
								}

							}

							break;
						case 1:
						case 2:
							// Clearing runs stage.update before the board. Falling ends when the
							// board's first offset reaches 0, which returns to clearing with the
							// tick and scroll counters reset.
							if (stage.state == stage.GAMELOOP_CLEARING) {
								stage.update();
							}

							stage.board.update();
							if (stage.board.offsets[0][0] == 0 && stage.state == stage.GAMELOOP_FALLING) {
								stage.state = stage.GAMELOOP_CLEARING;
								stage.elapsedTicks = 0;
								stage.scrollOffset = 0;
							}
							break;

						case 5:
							// Waits baseDuration frames, then calls tickCountdown on every later
							// frame.
							if (stage.elapsedTicks > stage.baseDuration) {
								stage.tickCountdown();
							} else {
								stage.elapsedTicks++;
							}

							break;
						}

						// Each saved amount moves one unit per frame toward its fill amount.
						// Example: going from 3 to 7 takes 4 frames. savedAmounts must be at least
						// as long as fillAmounts.
						for (int i = 0; i < stage.fillAmounts.length; i++) {
							if (stage.savedAmounts[i] < stage.fillAmounts[i]) {
								stage.savedAmounts[i]++;
							} else if (stage.savedAmounts[i] > stage.fillAmounts[i]) {
								stage.savedAmounts[i]--;
							}
						}

					} else {
						// No wheel update runs while its exit dialog is open.
						if (stage.subScreen != null) {
							ElementWheel wheel;

							if (!(wheel = stage.subScreen).showingExit) {
								// Until the wheel is solved, counter rises once every baseDuration
								// frames. Example: baseDuration 20 at 50 ms per frame gives about
								// one step per second, and timeUp is set when counter reaches
								// countLimit.
								if (!wheel.solved) {
									wheel.stepCount++;
									if (wheel.stepCount % GameMID.canvas.stage.baseDuration == 0) {
										wheel.counter++;
										wheel.stepCount = 0;

										if (wheel.counter >= wheel.countLimit) {
											wheel.timeUp = true;
										}
									}
								}

								wheel.arrowStep++;
								if (wheel.arrowStep > 4) {
									wheel.arrowStep = 0;
								}

								// After fusionFrames ticks, the lock panel shows and the level
								// entry is saved from layout row 4. One value gives {v,0} and two
								// values give {v0,v1}. The next level is then unlocked with {4,0}.
								// Clearing win makes this save happen once.
								if (wheel.win) {
									wheel.tick++;

									if (wheel.tick >= wheel.fusionFrames) {
										wheel.showingLock = true;

										Vector changes = new Vector();
										changes.addElement(new Integer(wheel.owner.level));

										int[] scoreEntry;
										if (wheel.owner.levelMenu.levelData[4].length == 1) {
											(scoreEntry = (int[]) wheel.owner.levelMenu.levels
													.elementAt(wheel.owner.level - 1))[0] = wheel.owner.levelMenu.levelData[4][0];

											scoreEntry[1] = 0;

											changes.addElement(scoreEntry);
										} else {
											(scoreEntry = (int[]) wheel.owner.levelMenu.levels
													.elementAt(wheel.owner.level - 1))[0] = wheel.owner.levelMenu.levelData[4][0];

											scoreEntry[1] = wheel.owner.levelMenu.levelData[4][1];

											changes.addElement(scoreEntry);
										}

										if (wheel.owner.level >= wheel.owner.levelMenu.levelCount
												&& wheel.owner.level < wheel.owner.levelMenu.maxLevels) {
											wheel.owner.levelMenu.levelCount++;
											changes.addElement(new Integer(wheel.owner.level + 1));

											int[] nextEntry;
											(nextEntry = new int[2])[0] = 4;

											wheel.slotStates = nextEntry;

											changes.addElement(wheel.slotStates);

											wheel.owner.levelMenu.levels.addElement(wheel.slotStates);

											int row = (wheel.owner.level + 1 - 1) / wheel.owner.levelMenu.columns;
											int column = (wheel.owner.level + 1 - 1) % wheel.owner.levelMenu.columns;

											if (wheel.owner.level + 1 < 10) {
												wheel.owner.levelMenu.levelButtons[row][column] = new StringBuffer("0")
														.append(wheel.owner.level + 1).toString();
											} else {
												wheel.owner.levelMenu.levelButtons[row][column] = new StringBuffer()
														.append(wheel.owner.level + 1).toString();
											}
										}

										wheel.owner.levelMenu.saveScores(changes);

										wheel.win = false;
									}

								}

								// Every slot moves toward the wheel centre by its remaining
								// distance divided by the remaining steps. Example: 90 px with 3
								// steps moves 30, then 60/2, then 30/1, ending exactly on the
								// centre. step is shared with the title and placement phases,
								// which reset it to 0 when they finish.
								if (wheel.transitioning) {
									for (int i = 0; i < wheel.slotX.length; i++) {
										wheel.slotX[i] += (wheel.baseX + (wheel.size >> 1)
												- wheel.slotX[i]) / (wheel.gatherSteps - wheel.step);

										wheel.slotY[i] += (wheel.baseY + (wheel.size >> 1)
												- wheel.slotY[i]) / (wheel.gatherSteps - wheel.step);
									}

									wheel.step++;

									if (wheel.step >= wheel.gatherSteps) {
										wheel.transitioning = false;
										wheel.win = true;
										wheel.tick = 0;
										wheel.step = 0;
									}
								}

								// The title shows for baseDuration+1 frames, then gathering
								// begins. Because the gathering check comes earlier in the loop,
								// it first moves slots on the following frame.
								if (wheel.showingTitle) {
									wheel.step++;

									if (wheel.step > GameMID.canvas.stage.baseDuration) {
										wheel.transitioning = true;
										wheel.showingTitle = false;
										wheel.step = 0;
									}
								}

								// pointerReleased sets step to placeSteps, so the first increment
								// here reaches placeSteps+1 and the slot snaps to its position at
								// once. The wheel counts as solved only when every slotFrames
								// value equals 3.
								if (wheel.placed) {
									wheel.step++;

									if (wheel.step >= wheel.placeSteps + 1) {
										wheel.slotX[wheel.selectedIdx] = wheel.positions[wheel.selectedIdx << 1];
										wheel.slotY[wheel.selectedIdx] = wheel.positions[(wheel.selectedIdx << 1) | 1];
										wheel.slotFrames[wheel.selectedIdx] = wheel.stateOf(wheel.selectedIdx,
												wheel.selectedElement);

										boolean allSettled = true;

										for (int i = 0; i < wheel.slotFrames.length; i++) {
											if (wheel.slotFrames[i] != 3) {
												allSettled = false;
											}
										}

										wheel.showingTitle = allSettled;

										wheel.solved = allSettled;

										wheel.placed = false;
										wheel.step = 0;
									}

									// The gradual glide runs only when step was left below
									// placeSteps. It uses the same remaining-distance over
									// remaining-steps rule as gathering.
									if (wheel.placed && wheel.placeSteps - wheel.step > 0) {
										wheel.slotX[wheel.selectedIdx] += (wheel.positions[wheel.selectedIdx << 1]
												- wheel.slotX[wheel.selectedIdx]) / (wheel.placeSteps - wheel.step);

										wheel.slotY[wheel.selectedIdx] += (wheel.positions[(wheel.selectedIdx << 1) | 1]
												- wheel.slotY[wheel.selectedIdx]) / (wheel.placeSteps - wheel.step);

									}

								}

							}

						}
					}
				}
			} else if (canvas.state != 10 && canvas.state == 0) {
				// Only the menu uses the polled key states.
				gameManager.update(keyStates);
			}

			// The clip and black fill use the portrait ScreenSize values, and the clip is also
			// reset after the loading bar leaves it narrowed.
			g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

			switch (this.state) {
			case 0:
				gameManager.paintBackground(g);
				gameManager.paint(g);
				break;
			case 1:
				this.stage.paint(g);
				break;
			case 12:
			case 13: {
				// Loading screen: state 12 loads one resource step per frame, state 13 waits a few frames
				if (canvas.transitionType == 10) {
					if (canvas.transitionFrame == 0) {
						canvas.stage.music = null;
						canvas.stage = null;
					} else {
						gameManager.board.handleCommand(canvas.transitionFrame);
					}
				} else if (canvas.transitionFrame == 0) {
					gameManager.unloadImages(4);
					gameManager.unloadImages(9);

					LevelMenu menu = gameManager.board;

					System.out.println("\u6e05\u7a7abarrier\u7684res");

					menu.digits = null;
					menu.tiles = null;
					menu.backImage = null;
				} else if (canvas.transitionType == 2) {
					if (canvas.stage.board != null) {
						canvas.stage.board = null;
					}

					ElementWheel wheel = canvas.stage.subScreen;

					switch (canvas.transitionFrame) {
					case 1:
						wheel.owner.loadResources();
						break;
					case 2:
						wheel.bg = ImageLoader.loadImage("/gameBackGround20.png");
						break;
					case 3:
						wheel.cellImage = ImageLoader.loadImage("/elementframe.png");
						wheel.cellWidth = wheel.cellImage.getWidth();
						wheel.cellHeight = wheel.cellImage.getHeight() >> 2;
						wheel.arrowImage = ImageLoader.loadImage("/arrow20.png");
						break;
					case 4:
						wheel.pointerImage = ImageLoader.loadImage("/choose20.png");
						wheel.pointerWidth = wheel.pointerImage.getWidth();
						wheel.pointerHeight = wheel.pointerImage.getHeight() >> 1;
						break;
					case 5:
						wheel.fusionImage = ImageLoader.loadImage("/fusionEffectImg20.png");
						break;
					case 6:
						wheel.unlockText = ImageLoader.loadImage("/lighningEffect20.png");
						break;
					case 7:
						if (wheel.owner.titleImage == null) {
							wheel.owner.titleImage = ImageLoader.loadImage("/gameword.png");
						}
						break;
					case 8:
						wheel.selector = ImageLoader.loadImage("/selectbackground20.png");
						wheel.slotWidth = wheel.selector.getWidth() / wheel.numVisibleSelectors;
						wheel.slotHeight = wheel.selector.getHeight();
						break;
					case 9:
						// Slot contents are drawn at random, and every slot frame starts at 0.
						wheel.slotStates = ElementWheel.randomIndices(wheel.slotCount, wheel.elementCount);

						for (int i = 0; i < wheel.slotStates.length; i++) {
							System.out.println(new StringBuffer("\u968f\u673a\u5230\u7684\u6570\u636e\u662f:")
									.append(wheel.slotStates[i]).toString());
						}

						wheel.slotFrames = new int[wheel.slotCount];
					}
				} else if (canvas.transitionType == 1 || canvas.transitionType == 3) {
					if (canvas.stage.subScreen != null) {
						canvas.stage.subScreen = null;
					}
					AlchemyStoneScreen screen = canvas.stage;

					switch (canvas.transitionFrame) {
					case 1:
						screen.loadResources();
						break;

					case 2:
						screen.backgroundImage = ImageLoader.loadImage("/gameBackGround.png");
						break;

					case 3:
						screen.board.loadImages(1);
						break;

					case 4:
						screen.board.loadImages(2);
						break;
					case 5:
						screen.panelImage = ImageLoader.loadImage("/totalbackground.png");
						break;

					case 6:
						screen.resultImage = ImageLoader.loadImage("/totalLeftRight.png");
						screen.countIcon = ImageLoader.loadImage("/total_level.png");
						screen.countDigits = ImageLoader.loadImage("/total_levelno.png");
						break;

					case 7:
						screen.scoreDigits = ImageLoader.loadImage("/scoreNo.png");
						// The score digit strip is cut into 11 equal columns.
						screen.digitWidth = screen.scoreDigits.getWidth() / 11;
						screen.digitHeight = screen.scoreDigits.getHeight();
						break;

					case 8:
						screen.titleImage = ImageLoader.loadImage("/gameword.png");
						break;

					case 9:
						screen.scoreIcon = ImageLoader.loadImage("/level.png");
						screen.digitsImage = ImageLoader.loadImage("/levelno.png");
						screen.markImage = ImageLoader.loadImage("/elementup.png");
						break;

					case 10:
						screen.loadStage("next");
					}
				}

				// State 12 covers frames 0 to 10, which is 11 frames, and leaves transitionFrame
				// at 11 so the bar stays full. State 13 then lasts 6 frames. Example: on exit to
				// play, cursorIndex 2 sets volume 50.
				if (canvas.state == 12) {
					canvas.transitionFrame++;
					if (canvas.transitionFrame > 10) {
						canvas.state = 13;
					}
				} else {
					canvas.transitionTick++;
					if (canvas.transitionTick > 5) {
						if (canvas.transitionType == 10) {
							canvas.state = 0;
							gameManager.state = 7;
						} else {
							canvas.state = 1;
							if (gameManager.cursorIndex != 0) {
								canvas.stage.music.setVolume(gameManager.cursorIndex * 25);
							}
						}

						canvas.transitionTick = 0;
						canvas.transitionFrame = 0;
					}
				}

				// The bar starts at one fifth of the width and spans three fifths. Example: width
				// 240 gives barX 48 and barWidth 144, and at frame 5 with a piece width of 7 that
				// is 144/10*5/7 = 10 segments. The first segment shows the left cap, the middle
				// ones a slice after the cap, and the last one the image region beginning at cap
				// plus piece.
				if (canvas.loadingBackground != null) {
					g.drawImage(canvas.loadingBackground, 0, 0, 0);
					g.drawImage(canvas.loadingWordImage,
							ScreenSize.screenWidth - canvas.loadingWordImage.getWidth() >> 1,
							(ScreenSize.screenHeight << 1) / 5, 0);
					int barX = ScreenSize.screenWidth / 5;
					int barY = (ScreenSize.screenHeight << 1) / 5 - canvas.loadingWordImage.getHeight() - 5
							- canvas.loadingImage.getHeight();
					int barWidth = barX * 3;
					int segments = barWidth / 10 * canvas.transitionFrame / GameConfig.loadingPieceWidth;

					for (int i = 0; i < segments; i++) {
						if (i == 0) {
							g.setClip(barX, barY, GameConfig.loadingCapWidth, canvas.loadingImage.getHeight());
							g.drawImage(canvas.loadingImage, barX, barY, 0);
							barX += GameConfig.loadingCapWidth;
						} else if (i == segments - 1) {
							g.setClip(barX, barY, GameConfig.loadingCapWidth, canvas.loadingImage.getHeight());
							g.drawImage(canvas.loadingImage, barX - GameConfig.loadingCapWidth - GameConfig.loadingPieceWidth,
									barY, 0);
						} else {
							g.setClip(barX, barY, GameConfig.loadingPieceWidth, canvas.loadingImage.getHeight());
							g.drawImage(canvas.loadingImage, barX - GameConfig.loadingCapWidth, barY, 0);
							barX += GameConfig.loadingPieceWidth;
						}
					}

					break;
				}

				// With no loading background loaded, the images are reloaded and nothing is drawn
				// on this frame.
				canvas.loadLoadingImages();
				break;
			}
			}

			flushGraphics();

			this.frameEndTime = System.currentTimeMillis();
			try {
				// Sleeps only for the rest of the 50 ms budget. Example: an 18 ms frame sleeps 32
				// ms, and a frame over 50 ms does not sleep.
				if (this.frameEndTime - this.frameStartTime < 50L) {
					Thread.sleep(50L - (this.frameEndTime - this.frameStartTime));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restores the full portrait clip on any Graphics object passed in.
	 */
	public static void clipToScreen(Graphics graphics) {
		graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}

	/**
	 * Keys are ignored in loading states 12 and 13.
	 */
	protected final void keyPressed(int keyCode) {
		if (this.warningShown)
			return;

		switch (this.state) {
		case 0:
			gameManager.keyPressed(keyCode);
			break;
		case 1:
		case 10:
			stage.onKeyPressed(keyCode);
			break;
		}
	}

	/**
	 * In the wheel, a drag starts only after a recorded press and while the pointer is above the
	 * selector strip minus 10 px. A press on the strip takes the currently selected element's
	 * image. During play, positions inside the half-open board area go to the board.
	 */
	protected final void pointerDragged(int x, int y) {
		if (this.warningShown)
			return;

		switch (this.state) {
		case 0:
			gameManager.pointerDragged(x, y);
			return;
		case 1:
			AlchemyStoneScreen stage = this.stage;

			if (stage.state == stage.GAMELOOP_FUSION_ANIM) {
				if (!stage.subScreen.showingExit) {
					ElementWheel wheel = stage.subScreen;

					if (GameMID.canvas.pressX != -1 && y <= wheel.selectorY - 10) {
						GameMID.canvas.dragging = true;
						if (wheel.tempImage == null) {
							wheel.tempImage = wheel.elementImages[wheel.selectedElement];
						}
					}

					return;
				}
			} else if (stage.state == stage.GAMELOOP_PLAYING && x >= stage.areaX
					&& x < stage.areaX + stage.areaWidth && y >= stage.areaY
					&& y < stage.areaY + stage.areaHeight) {
				stage.board.pointerPressed(x, y);
			}
			break;
		}
	}

	/**
	 * The order of checks matters. The exit dialog comes first, then the sound key (-6), then the
	 * exit key (-7), which works only after time-up or lock. After that come slot pickup in the
	 * upper area, rotation from the left and right margins, and column choice below the strip.
	 */
	protected final void pointerPressed(int x, int y) {
		if (this.warningShown)
			return;

		switch (this.state) {
		case 0:
			gameManager.pointerPressed(x, y);
			return;

		case 1:
			AlchemyStoneScreen stage = this.stage;

			if (stage.state == stage.GAMELOOP_FUSION_ANIM) {
				if (stage.subScreen.showingExit) {
					stage.onPointerPressed(x, y);
					return;
				}

				ElementWheel wheel = stage.subScreen;

				if (gameManager.isSoundHit(x, y)) {
					wheel.handleKey(-6);
					break;
				}
				if ((wheel.timeUp || wheel.showingLock) && gameManager.isExitHit(x, y)) {
					wheel.handleKey(-7);
					break;
				}

				if (!wheel.timeUp && !wheel.showingLock) {
					int frameHeight = wheel.widget.getHeight();
					// The upper area ends at the bottom edge of the vertically centred widget
					// image.
					if (y < (ScreenSize.screenHeight - frameHeight >> 1) + frameHeight) {
						for (int i = 0; i < wheel.slotX.length; i++) {
							if (ImageLoader.rectHit(x, y,
									wheel.positions[i * 2] - (wheel.cellWidth >> 1),
									wheel.positions[i * 2 + 1] - (wheel.cellHeight >> 1), wheel.cellWidth,
									wheel.cellHeight) && wheel.slotImages[i] != null) {
								wheel.selectedIdx = i;
								wheel.tempImage = wheel.slotImages[i];
								GameMID.canvas.pressX = x;
								GameMID.canvas.pressY = y;
								// Picking up a slot moves its image into tempImage, empties the
								// slot, and resets its frame to 0.
								wheel.slotFrames[i] = 0;
								wheel.slotImages[i] = null;
								GameMID.canvas.dragging = true;
							}
						}
						break;
					}

					int width = wheel.selector.getWidth();
					if (x < wheel.selectorX) {
						wheel.handleKey(-3);
						break;
					}
					if (x > wheel.selectorX + width) {
						wheel.handleKey(-4);
						break;
					}

					if (y > wheel.selectorY) {
						GameMID.canvas.pressX = x;
						GameMID.canvas.pressY = y;

						// Example: selectorX 20, slotWidth 40 and x 105 give column 2. With
						// selectorColumn 1, element 5 of 6 becomes 6, which wraps to 0.
						int column = (x - wheel.selectorX) / wheel.slotWidth;

						wheel.selectedElement += column - wheel.selectorColumn;

						if (wheel.selectedElement > wheel.elementImages.length - 1) {
							wheel.selectedElement -= wheel.elementImages.length;
						} else if (wheel.selectedElement < 0) {
							wheel.selectedElement += wheel.elementImages.length;
						}

						wheel.selectorColumn = column;
					}
				}
				break;
			} else if (stage.state == stage.GAMELOOP_PAUSED) {
				stage.onPointerPressed(x, y);
				return;
			} else if (stage.state == stage.GAMELOOP_GAMEOVER) {
				if (gameManager.isSoundHit(x, y)) {
					stage.onKeyPressed(-6);

					return;
				}

				if (gameManager.isExitHit(x, y)) {
					stage.onKeyPressed(-7);
				}

				break;
			} else if (stage.state == stage.GAMELOOP_SCORE) {
				// Key anchors are offset from the centred panel. Each hit box is twice the key
				// size and starts half a key left of and above the anchor.
				int rightKeyX = (ScreenSize.screenWidth - stage.panelImage.getWidth() >> 1) + GameConfig.panelRightKeyX;
				int keyY = (ScreenSize.screenHeight - stage.panelImage.getHeight() >> 1) + GameConfig.panelKeyY;
				int leftKeyX = (ScreenSize.screenWidth - stage.panelImage.getWidth() >> 1) + GameConfig.panelLeftKeyX;
				int keyWidth = stage.resultImage.getWidth() >> 1;
				int keyHeight = stage.resultImage.getHeight();

				if (ImageLoader.rectHit(x, y, leftKeyX - (keyWidth >> 1), keyY - (keyHeight >> 1), keyWidth << 1,
						keyHeight << 1)) {
					stage.onKeyPressed(-6);

					return;
				}

				if (ImageLoader.rectHit(x, y, rightKeyX - (keyWidth >> 1), keyY - (keyHeight >> 1), keyWidth << 1,
						keyHeight << 1)) {
					stage.onKeyPressed(-7);

					return;
				}

				if (stage.bonusScore != 0 || stage.timeScore != 0) {
					return;
				} else {
					break;
				}
			} else if (stage.state == stage.GAMELOOP_PLAYING) {
				if (gameManager.isSoundHit(x, y)) {
					stage.onKeyPressed(-6);
					return;
				}
				// Bounds here are inclusive, and a press inside the area is forwarded to the
				// board's pointerReleased.
				if (x >= stage.areaX && x <= stage.areaX + stage.areaWidth && y >= stage.areaY
						&& y <= stage.areaY + stage.areaHeight) {
					stage.board.pointerReleased(x, y);
				}
			}
			break;
		}
	}

	/**
	 * A drop onto a cell places the held image and sets placed and moves. If the drag started from
	 * a slot and the target is occupied, the occupant moves into the origin slot. Dropping back on
	 * the origin slot breaks out of the loop, and the image is restored below.
	 */
	protected final void pointerReleased(int x, int y) {
		if (this.warningShown)
			return;

		switch (this.state) {
		case 0:
			gameManager.pointerReleased(x, y);
			break;
		case 1:
			AlchemyStoneScreen stage = this.stage;

			if (stage.state == stage.GAMELOOP_FUSION_ANIM && !stage.subScreen.showingExit) {
				ElementWheel wheel = stage.subScreen;

				if (GameMID.canvas.pressX != -1) {
					int slot;
					if (GameMID.canvas.dragging) {
						for (slot = 0; slot < wheel.slotX.length; slot++) {
							if (ImageLoader.rectHit(x, y,
									wheel.positions[slot * 2] - (wheel.cellWidth >> 1),
									wheel.positions[slot * 2 + 1] - (wheel.cellHeight >> 1), wheel.cellWidth,
									wheel.cellHeight)) {
								if (GameMID.canvas.pressY < wheel.selectorY - 10 && wheel.selectedIdx == slot
										&& wheel.tempImage != null) {
									break;
								}

								if (GameMID.canvas.pressY < wheel.selectorY - 10 && wheel.slotImages[slot] != null) {
									wheel.slotImages[wheel.selectedIdx] = wheel.slotImages[slot];
									wheel.slotFrames[wheel.selectedIdx] = wheel.stateOf(wheel.selectedIdx,
											wheel.indexOf(wheel.slotImages[slot]));
								}

								wheel.selectedIdx = slot;
								wheel.slotImages[wheel.selectedIdx] = wheel.tempImage;
								wheel.placed = true;
								wheel.slotFrames[wheel.selectedIdx] = 0;
								wheel.moves++;
								// Setting step to placeSteps makes the next frame snap the slot
								// into place. The early return skips the reset at the end of the
								// method, so the press fields are cleared here.
								wheel.step = wheel.placeSteps;

								wheel.tempImage = null;
								dragging = false;
								pressX = -1;
								pressY = -1;

								return;
							}
						}

						// A drop outside every cell returns an image taken from a slot to that
						// slot. An image taken from the strip is discarded.
						if (GameMID.canvas.pressY < wheel.selectorY - 10 && wheel.tempImage != null) {
							wheel.slotImages[wheel.selectedIdx] = wheel.tempImage;
							wheel.slotFrames[wheel.selectedIdx] = wheel.stateOf(wheel.selectedIdx,
									wheel.indexOf(wheel.slotImages[wheel.selectedIdx]));
						}

						wheel.tempImage = null;
						break;
					}
					// A swipe longer than half a slot rotates the strip by distance/cellWidth + 1
					// elements. Example: cellWidth 30, slotWidth 40 and a 50 px left swipe rotate
					// by 2, with rotationStep -80.
					if (GameMID.canvas.pressX - x > wheel.slotWidth >> 1) {
						slot = (GameMID.canvas.pressX - x) / wheel.cellWidth + 1;

						wheel.selectedElement += slot;
						if (wheel.selectedElement > wheel.elementImages.length - 1) {
							wheel.selectedElement -= wheel.elementImages.length;
						}

						wheel.rotationStep = -wheel.slotWidth * slot;
						break;
					}
					if (x - GameMID.canvas.pressX > wheel.slotWidth >> 1) {
						slot = (x - GameMID.canvas.pressX) / wheel.cellWidth + 1;

						wheel.selectedElement -= slot;
						if (wheel.selectedElement < 0) {
							wheel.selectedElement += wheel.elementImages.length;
						}

						wheel.rotationStep = wheel.slotWidth * slot;
						break;
					}
				}
			}
			break;
		}

		// Every path except a completed drop ends with no press in progress.
		dragging = false;
		pressX = -1;
		pressY = -1;
	}

	/**
	 * Resumes what hideNotify paused. Because hideNotify stores PAUSED as the mode for a game in
	 * play, that game stays paused on return. Clearing, falling and victory resume, and their
	 * volume is restored as savedLevel*25.
	 */
	protected final void showNotify() {
		AlchemyStoneScreen stage;
		if (this.state == 1) {
			if ((stage = this.stage) != null) {
				if (stage.state == stage.GAMELOOP_PAUSED) {
					stage.state = stage.mode;
					if (stage.state == stage.GAMELOOP_CLEARING || stage.state == stage.GAMELOOP_FALLING
							|| stage.state == stage.GAMELOOP_VICTORY) {
						if (gameManager.savedLevel != 0) {
							this.stage.music.setVolume(gameManager.savedLevel * 25);
						}
					}

					gameManager.cursorIndex = gameManager.savedLevel;
				} else if (stage.state == stage.GAMELOOP_FUSION_ANIM && stage.subScreen != null
						&& stage.subScreen.showingExit) {
					if (gameManager.savedLevel != 0) {
						this.stage.music.setVolume(gameManager.savedLevel * 25);
					}

					gameManager.cursorIndex = gameManager.savedLevel;
				} else {
					if (gameManager.savedLevel != 0) {
						this.stage.music.setVolume(gameManager.savedLevel * 25);
					}

					gameManager.cursorIndex = gameManager.savedLevel;
				}
			}
		} else if ((this.state == 13 || this.state == 12) && this.stage != null
				&& this.stage.state == this.stage.GAMELOOP_PAUSED) {
			if (gameManager.savedLevel != 0) {
				if (this.stage.music != null) {
					this.stage.music.setVolume(gameManager.savedLevel * 25);
				}

				gameManager.cursorIndex = gameManager.savedLevel;
			}
			this.stage.state = this.stage.mode;
		}
		super.showNotify();
	}

	/**
	 * Saves the running state in mode and then pauses. A game in play saves PAUSED as its mode. In
	 * the wheel, the exit dialog opens instead. A non-zero volume level moves to savedLevel and
	 * the music is muted.
	 */
	protected final void hideNotify() {
		AlchemyStoneScreen stage;
		if (this.state == 1) {
			if ((stage = this.stage) != null) {
				if (stage.state == stage.GAMELOOP_PLAYING || stage.state == stage.GAMELOOP_CLEARING
						|| stage.state == stage.GAMELOOP_FALLING || stage.state == stage.GAMELOOP_VICTORY) {
					stage.mode = stage.state;
					if (stage.state == stage.GAMELOOP_PLAYING) {
						stage.mode = stage.GAMELOOP_PAUSED;
					}

					stage.state = stage.GAMELOOP_PAUSED;

					gameManager.setAnimation(7);

					this.stage.pauseStart = System.currentTimeMillis();
				} else if (stage.state == stage.GAMELOOP_FUSION_ANIM && stage.subScreen != null
						&& !stage.subScreen.timeUp && !stage.subScreen.showingLock
						&& !stage.subScreen.showingExit) {
					stage.subScreen.showingExit = true;

					gameManager.setAnimation(7);
				}

				if (gameManager.cursorIndex != 0) {
					gameManager.savedLevel = gameManager.cursorIndex;
					gameManager.cursorIndex = 0;
					this.stage.music.setVolume(0);
				} else {
					gameManager.savedLevel = 0;
				}
			}
		} else if ((this.state == 13 || this.state == 12) && gameManager.cursorIndex != 0 && this.stage != null) {
			gameManager.savedLevel = gameManager.cursorIndex;
			gameManager.cursorIndex = 0;
			if (this.stage.music != null) {
				this.stage.music.setVolume(0);
			}

			this.stage.mode = this.stage.state;
			this.stage.state = this.stage.GAMELOOP_PAUSED;
		}
		super.hideNotify();
	}

	/**
	 * Loads only the images still missing. The constructor calls it, and so does the loading
	 * screen whenever the background is null.
	 */
	private void loadLoadingImages() {
		if (this.loadingBackground == null) {
			this.loadingBackground = ImageLoader.loadImage("/loadingback.png");
		}

		if (this.loadingImage == null) {
			this.loadingImage = ImageLoader.loadImage("/loading.png");
		}

		if (this.loadingWordImage == null) {
			this.loadingWordImage = ImageLoader.loadImage("/loadingword.png");
		}
	}
}
