package game.alchemistStone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ElementWheel {
	Image bg;
	Image widget;

	private Image[] widgetCorner;
	Image items;
	Image modeItems;

	Image selector, pointer, text, unlockText;

	private Image[] selectedIcons;
	Image[] highlightedIcons;
	int iw = 45, iHeight = 37;
	int cIconWidth = 69;
	int cIconHeight = 75;
	int size;
	int baseX, baseY;

	int countLimit = 1000;
	int selectedIdx = 0;
	Image[] checker;
	int[] slotFrames;
	int[] states;

	private int mode = 1;

	int[] positions;
	int[] selectedX;
	int[] selectedY;
	int tick = 0;

	int step = 0;
	int slotsPerStone = 15;
	int numElements = 10;
	int numSlotsPerStone = 12;
	int slotsFilled = 0;
	int selectedIdx_c = 0;
	int numVisibleSelectors = 5;
	int tempImgWidth, tempImgHeight;
	int rotationStep = 0;
	private int direction = GameConfig.fillStep;
	boolean slot_mode = false;
	boolean initalize = true;
	boolean lose = true;
	boolean win = false;
	boolean lock = false;
	boolean finalize = false;
	boolean checker_show = false;
	boolean exit_mode = false;
	int moves = 0;
	int slotCount;
	int count;
	AlchemyStoneScreen screen;
	int frame = 0;
	int counter = 0;
	int rotation_mode = 0;
	int selectorX, selectorY;
	Image tempImg;

	public ElementWheel(AlchemyStoneScreen game) {
		screen = game;
		slotCount = game.levelMenu.levelData[1][0];
		count = game.levelMenu.levelData[3].length;
		countLimit = game.levelMenu.levelData[2][0];
		size = GameConfig.titleY;
		widget = ImageLoader
				.loadImage("/backElement21.png");
		widgetCorner = new Image[4];
		widgetCorner[0] = ImageLoader.loadImage("/backElement22.png");
		widgetCorner[1] = Image.createImage(widgetCorner[0], 0, 0,
				widgetCorner[0].getWidth(), widgetCorner[0].getHeight(),
				Sprite.TRANS_MIRROR);
		widgetCorner[2] = Image
				.createImage(widgetCorner[0], 0, 0,
						widgetCorner[0].getWidth(), widgetCorner[0]
								.getHeight(), Sprite.TRANS_MIRROR_ROT180);
		widgetCorner[3] = Image
				.createImage(widgetCorner[0], 0, 0,
						widgetCorner[0].getWidth(), widgetCorner[0]
								.getHeight(), Sprite.TRANS_ROT180);

		highlightedIcons = new Image[count];

		Image elementSheet = ImageLoader
				.loadImage("/elements.png");
		for (int i = 0; i < highlightedIcons.length; i++) {
			int groupN = (game.levelMenu.levelData[3][i] - 1) % 5;
			int groupM = (game.levelMenu.levelData[3][i] - 1) / 5;
			highlightedIcons[i] = Image.createImage(elementSheet, groupN
					* GemBoard.elementWidth, groupM * GemBoard.elementHeight,
					GemBoard.elementWidth, GemBoard.elementHeight, 0);
		}

		if (game.levelMenu.levelData[4][0] != 100) {
			selectedIcons = new Image[game.levelMenu.levelData[4].length];
			for (int i = 0; i < selectedIcons.length; i++) {
				int groupN = (game.levelMenu.levelData[4][i] - 1) % 5;
				int groupM = (game.levelMenu.levelData[4][i] - 1) / 5;
				selectedIcons[i] = Image.createImage(elementSheet, groupN
						* GemBoard.elementWidth, groupM * GemBoard.elementHeight,
						GemBoard.elementWidth, GemBoard.elementHeight, 0);
			}
		} else {
			selectedIcons = new Image[1];
			selectedIcons[0] = ImageLoader
					.loadImage("/unlocked.png");
		}

		selectedX = new int[slotCount];
		selectedY = new int[slotCount];
		checker = new Image[slotCount];

		baseX = (ScreenSize.screenWidth >> 1) - (size >> 1);
		baseY = (ScreenSize.screenHeight >> 1) - (size >> 1);
		positions = layoutPositions(baseX + (size >> 1), baseY + (size >> 1), size >> 1, slotCount);
	}

	final void reset() {
		states = randomIndices(slotCount, highlightedIcons.length);
		for (int i = 0; i < checker.length; i++) {
			checker[i] = null;
			slotFrames[i] = 0;

			selectedX[i] = 0;
			selectedY[i] = 0;

		}
		frame = 0;
		counter = 0;
		rotation_mode = 0;
		tick = 0;
		win = false;
		lose = false;
		slot_mode = false;
		initalize = false;
		finalize = false;
		checker_show = false;
		exit_mode = false;
		lock = false;
		moves = 0;
	}

	final void paint(Graphics g) {
		g.drawImage(bg, 0, 0, 0);

		int lh = widget.getHeight();
		int lFace = (ScreenSize.screenWidth - widget.getWidth()) >> 1;

		int x = (ScreenSize.screenHeight - widget.getHeight()) >> 1;
		screen.drawTimer(g, 0, 0, ScreenSize.screenWidth, x, countLimit,
				counter);
		g.drawImage(widget, lFace, x, 0);

		// win mode
		if (win) {
			drawCorners(g, x + (lh - (widgetCorner[0].getHeight() << 1)) / 2);

			int lText = text.getWidth();
			int lTextH = text.getHeight() / 6;
			g.setClip((ScreenSize.screenWidth - lText) >> 1, x
					+ ((widget.getHeight() - lTextH) >> 1), lText, lTextH);
			g.drawImage(text, (ScreenSize.screenWidth - lText) >> 1, (x
					+ ((widget.getHeight() - lTextH) >> 1) - lTextH
					* (tick % 6)), 0);
			AlchemistCanvas.clipToScreen(g);
		}

		// lock mode
		if (lock) {
			drawCorners(g, x + (lh - (widgetCorner[0].getHeight() << 1)) / 2);

			if (screen.levelMenu.levelData[4][0] != 100) {
				g.drawImage(unlockText,
						(ScreenSize.screenWidth - unlockText.getWidth()) >> 1, x
								+ ((widget.getHeight() - unlockText.getHeight()) >> 1),
						0);

				int len = selectedIcons.length * selectedIcons[0].getWidth();
				int plxIcon = (ScreenSize.screenWidth - len) >> 1;
				int lIcon = x
						+ ((widget.getHeight() - selectedIcons[0].getHeight()) >> 1);
				for (int i = 0; i < selectedIcons.length; i++) {
					g.drawImage(selectedIcons[i], plxIcon + i
							* selectedIcons[i].getWidth(), lIcon, 0);
				}
			} else {
				g.drawImage(selectedIcons[0], (ScreenSize.screenWidth - selectedIcons[0]
						.getWidth()) >> 1, x
						+ ((widget.getHeight() - selectedIcons[0].getHeight()) >> 1), 0);
			}
			AlchemistCanvas.clipToScreen(g);
		}

		for (int i = 0; i < selectedX.length; i++) {
			if (!win && !lock) {
				int x1 = positions[i << 1];
				int y1 = positions[(i << 1) + 1];
				int dy = slotFrames[i];

				g.setClip(x1 - (cIconWidth >> 1), y1 - (cIconHeight >> 1),
						cIconWidth, cIconHeight);
				g.drawImage(items, x1 - (cIconWidth >> 1), y1
						- (cIconHeight >> 1) - cIconHeight * dy, 0);
				AlchemistCanvas.clipToScreen(g);

				if (selectedIdx == i && tick == 0) {
					if (mode == 0) {
						drawArrows(g, 0, 0,
								0,
								0,
								positions[i << 1],
								positions[(i << 1) + 1] - (cIconHeight >> 2),
								positions[i << 1],
								positions[(i << 1) + 1] + (cIconHeight >> 2),
								rotation_mode);
					} else {
						drawArrows(g, 0, 0,
								0,
								0,
								positions[i << 1],
								positions[(i << 1) + 1] - (cIconHeight >> 2),
								positions[i << 1],
								positions[(i << 1) + 1] + (cIconHeight >> 2), 0);
					}
				}
			}
		}

		for (int i = 0; i < checker.length; i++) {
			if (checker[i] != null && !win && !lock) {
				g.drawImage(checker[i], selectedX[i]
						- (checker[i].getWidth() / 2), selectedY[i]
						- (checker[i].getHeight() / 2), 0);
			}
		}

		if (!lock && !initalize && !lose) {
			if (!win) {
				int x1 = x + lh;

				int x2 = (ScreenSize.screenWidth - selector.getWidth()) >> 1;
				int y2 = (x1 + ((ScreenSize.screenHeight - x1 - selector
						.getHeight()) >> 1));
				selectorX = x2;
				selectorY = y2;
				g.drawImage(selector, x2, y2, 0);
				if (mode == 1) {
					drawArrows(g, x2,
							y2 + selector.getHeight() / 2,
							x2 + selector.getWidth(),
							y2 + selector.getHeight() / 2, 0, 0, 0, 0,
							rotation_mode);
				} else {
					drawArrows(g, x2, y2
							+ selector.getHeight() / 2, x2
							+ selector.getWidth(), y2
							+ selector.getHeight() / 2, 0, 0, 0, 0, 0);
				}
				g.setClip(x2 + slotsFilled * tempImgWidth
						- (iw - tempImgWidth >> 1), y2, iw, tempImgHeight);
				if (slot_mode) {
					g.drawImage(pointer, x2 + slotsFilled * tempImgWidth
							- (iw - tempImgWidth >> 1), (y2
							- (iHeight - tempImgHeight >> 1) - iHeight), 0);
				} else {
					g.drawImage(pointer, x2 + slotsFilled * tempImgWidth
							- (iw - tempImgWidth >> 1), y2
							- (iHeight - tempImgHeight >> 1), 0);
				}
				g.setClip(x2, y2, selector.getWidth(), selector.getHeight());
				for (int i = 0; i < numVisibleSelectors + 1; i++) {
					int index = (selectedIdx_c - slotsFilled) + i;
					if (index > highlightedIcons.length - 1) {
						index -= highlightedIcons.length;
					} else if (index < 0) {
						index += highlightedIcons.length;
					}
					g.drawImage(
							highlightedIcons[index],
							x2
									+ i
									* tempImgWidth
									+ (tempImgWidth - highlightedIcons[index]
											.getWidth() >> 1) - rotationStep,
							y2
									+ (tempImgHeight - highlightedIcons[index]
											.getHeight() >> 1), 0);
				}
				// the element just left of the visible row, shown while scrolling
				int index2 = (selectedIdx_c - slotsFilled) - 1;
				if (index2 > highlightedIcons.length - 1) {
					index2 -= highlightedIcons.length;
				} else if (index2 < 0) {
					index2 += highlightedIcons.length;
				}
				g.drawImage(
						highlightedIcons[index2],
						x2
								- tempImgWidth
								+ (tempImgWidth - highlightedIcons[index2]
										.getWidth() >> 1) - rotationStep,
						y2
								+ (tempImgHeight - highlightedIcons[index2]
										.getHeight() >> 1), 0);
				AlchemistCanvas.clipToScreen(g);
				if (rotationStep > 0) {
					rotationStep -= direction;
					if (rotationStep < 0) {
						rotationStep = 0;
					}
				} else if (rotationStep < 0) {
					rotationStep += direction;
					if (rotationStep > 0) {
						rotationStep = 0;
					}
				}
			}
		}

		if (lock) {
			screen.drawTitle(g, baseY, 2);
			AlchemistCanvas.gameManager.drawSoftKeys(g, 1, 0);
			AlchemistCanvas.gameManager.drawSoftKeys(g, 0, 1);
		}
		if (initalize)
			screen.drawTitle(g, 0, 0);
		if (finalize) {
			screen.drawTitle(g, 0, 1);
			AlchemistCanvas.gameManager.drawSoftKeys(g, 1, 0);
			AlchemistCanvas.gameManager.drawSoftKeys(g, 0, 1);
		}
		if (!finalize && !lock) {
			AlchemistCanvas.gameManager.drawAnimation(g);
		}
	}

	private void drawCorners(Graphics g, int lCorner) {
		int plXCorner = (ScreenSize.screenWidth - (widgetCorner[0]
				.getWidth() << 1)) >> 1;

		g.drawImage(widgetCorner[0], plXCorner, lCorner, 0);
		g.drawImage(widgetCorner[1], plXCorner + widgetCorner[0].getWidth(),
				lCorner, 0);
		g.drawImage(widgetCorner[2], plXCorner, lCorner
				+ widgetCorner[0].getHeight(), 0);
		g.drawImage(widgetCorner[3], plXCorner + widgetCorner[0].getWidth(),
				lCorner + widgetCorner[0].getHeight(), 0);
	}

	private void drawArrows(Graphics g, int x, int y, int x1, int y1, int x2, int y2,
			int x3, int y3, int step) {
		int lImg = GameConfig.menuX;
		int hImg = GameConfig.menuY;
		if (x != 0) {
			int plx = x - lImg;
			g.setClip(plx - step, y - (hImg >> 1), lImg, hImg);
			g.drawImage(modeItems, plx - step, y - (hImg >> 1), 0);
		}
		if (x1 != 0) {
			g.setClip(x1 + step, y1 - (hImg >> 1), lImg, hImg);
			g.drawImage(modeItems, x1 - lImg + step, y1 - (hImg >> 1), 0);
		}
		if (y2 != 0) {
			int ply = y2 - hImg;
			g.setClip(x2 - (hImg >> 1), ply - step, hImg, lImg);
			g.drawImage(modeItems, (x2 - (hImg >> 1)) - (lImg << 1) - hImg, ply
					- step, 0);
		}
		if (y3 != 0) {
			g.setClip(x3 - (hImg >> 1), y3 + GameConfig.menuRows - step, hImg, lImg);
			g.drawImage(modeItems, (x3 - (hImg >> 1)) - (lImg << 1), y3
					+ GameConfig.menuRows - step, 0);
		}
		AlchemistCanvas.clipToScreen(g);
	}

	// fixed layouts for 1 to 5 slots around (cx, cy), offsets scaled by r percent
	private int[] layoutPositions(int cx, int cy, int r, int n) {
		int[] points = new int[n << 1];
		switch (n) {
		case 1:
			points[0] = cx;
			points[1] = cy;
			break;
		case 2:
			points[0] = cx - 100;
			points[1] = cy;
			points[2] = cx + 100;
			points[3] = cy;
			break;
		case 3:
			points[0] = cx - 86;
			points[1] = cy - 50;
			points[2] = cx + 86;
			points[3] = cy - 50;
			points[4] = cx;
			points[5] = cy + 100;
			break;
		case 4:
			points[0] = cx - 70;
			points[1] = cy - 70;
			points[2] = cx + 70;
			points[3] = cy - 70;
			points[4] = cx - 70;
			points[5] = cy + 70;
			points[6] = cx + 70;
			points[7] = cy + 70;
			break;
		case 5:
			points[0] = cx - 85;
			points[1] = cy - 40;
			points[2] = cx;
			points[3] = cy - 100;
			points[4] = cx + 85;
			points[5] = cy - 40;
			points[6] = cx + 55;
			points[7] = cy + 80;
			points[8] = cx - 55;
			points[9] = cy + 80;
			break;
		}
		int[] points2 = points;
		int cnt = points.length >> 1;
		for (int i = 0; i < cnt; ++i) {
			points2[i << 1] = cx + ((points2[i << 1] - cx) * r) / 100;
			points2[(i << 1) + 1] = cy + ((points2[(i << 1) + 1] - cy) * r)
					/ 100;
		}
		return points2;
	}

	// picks n distinct random indices below m; null when n >= m
	public static int[] randomIndices(int n, int m) {
		if (n >= m) {
			return null;
		}
		int[] arr = new int[n];
		int[] mark = new int[m];
		for (int i = 0; i < mark.length; i++) {
			mark[i] = 0;
		}
		for (int i = 1; i < mark.length; i++) {
			int idx;
			for (idx = ImageLoader.randomInt(0, m - 1); mark[idx] != 0; idx = ImageLoader
					.randomInt(0, m - 1)) {
			}
			arr[i - 1] = idx;
			if (i >= arr.length) {
				return arr;
			}
			mark[idx] = i;
		}
		return arr;
	}

	final int stateOf(int n, int cell) {
		if (states[n] == cell) {
			return 3;
		}
		for (int i = 0; i < states.length; i++) {
			if (states[i] == cell) {
				return 2;
			}
		}
		return 1;
	}

	final void handleKey(int key_code) {
		if (!finalize && !lock && !exit_mode) {
			if (slot_mode || lose || win) {
				return;
			}
			switch (key_code) {
			case -6:
				if (AlchemistCanvas.gameManager.animState == 4) {
					AlchemistCanvas.gameManager.setAnimation(8);
				} else if (AlchemistCanvas.gameManager.animState == 5) {
					AlchemistCanvas.gameManager.setAnimation(6);
				} else {
					exit_mode = true;
					AlchemistCanvas.gameManager.setAnimation(7);
					screen.music.setVolume(0);
				}
				break;
			case -5: /* center/FIRE key */
			case 53:
				if (mode == 1) {
					checker[selectedIdx] = highlightedIcons[selectedIdx_c];
					selectedX[selectedIdx] = selectorX + slotsFilled * tempImgWidth + (tempImgWidth - highlightedIcons[selectedIdx_c].getWidth() >> 1);
					selectedY[selectedIdx] = selectorY + ((tempImgHeight - highlightedIcons[selectedIdx_c].getHeight()) >> 1);

					slot_mode = true;
					slotFrames[selectedIdx] = 0;
					moves++;
				}
				break;
			case -4:
			case 54:
				if (mode == 1) {
					selectedIdx_c++;
					if (selectedIdx_c > highlightedIcons.length - 1) {
						selectedIdx_c = 0;
					}
					if (slotsFilled < numVisibleSelectors - 1) {
						slotsFilled++;
					} else {
						rotationStep = -tempImgWidth;
					}
				} else {
					selectedIdx++;
					if (selectedIdx > checker.length - 1) {
						selectedIdx = 0;
					}
				}
				break;
			case -3:
			case 52:
				if (mode == 1) {
					selectedIdx_c--;
					if (selectedIdx_c < 0) {
						selectedIdx_c = highlightedIcons.length - 1;
					}
					if (slotsFilled > 0) {
						slotsFilled--;
					} else {
						rotationStep = tempImgWidth;
					}
				} else {
					selectedIdx--;
					if (selectedIdx < 0) {
						selectedIdx = checker.length - 1;
					}
				}
				break;
			case -2:
			case 56:
				selectedIdx++;
				if (selectedIdx > checker.length - 1) {
					selectedIdx = 0;
				}
				break;
			case -1:
			case 50:
				selectedIdx--;
				if (selectedIdx < 0) {
					selectedIdx = checker.length - 1;
				}
				break;
			}
		} else {
			switch (key_code) {
			case -6:
				screen.resetState();
				break;
			case -7:
				if (exit_mode) {
					exit_mode = false;
				} else if (lock) {
					if (screen.board == null) {
						if (screen.level == screen.levelMenu.maxLevels) {
							// last level cleared: handled like the left soft key
							screen.resetState();
						} else {
							screen.level = (byte) (screen.level + 1);
							screen.levelMenu.levelData = LevelMenu.levelLayout(screen.level);
							GemBoard.elementKinds = (byte) screen.levelMenu.levelData[3].length;
							GameMID.canvas.transitionType = screen.levelMenu.levelData[0][0];
							GameMID.canvas.state = 12;
							screen.onCommand("next");
							System.out.println("加载呀...............");
							screen.levelText = String.valueOf(screen.level);
						}
					}
				} else if (finalize) {
					reset();
				}
				break;
			}
		}
	}

	public final int indexOf(Image obj) {
		for (int i = 0; i < highlightedIcons.length; i++) {
			if (obj.equals(highlightedIcons[i])) {
				return i;
			}
		}
		return -1;
	}

}
