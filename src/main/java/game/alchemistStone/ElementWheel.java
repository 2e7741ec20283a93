/*
 * Runs one element-matching round. The player scrolls a row of element icons and places the chosen
 * one into the selected slot of a wheel, and stateOf grades a guess against the targets that reset
 * picks. The constructor cuts element and icon images from a sheet using the owner's level data
 * and lays the slots out around the screen centre. reset must run before stateOf, because only
 * reset fills slotStates. handleKey changes selection, scroll and overlay flags, and paint reads
 * them every frame while easing the scroll offset back to zero. The overlay flags (win, lock,
 * time-up, exit prompt) decide both what paint draws and which keys handleKey honours.
 */
package game.alchemistStone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ElementWheel {
	Image bg;
	Image widget;

	/**
	 * Four quadrants of the win/lock decoration. The constructor builds them from one corner image
	 * plus its mirrored and rotated copies, and drawCorners tiles them 2x2.
	 */
	private Image[] widgetCorner;
	Image cellImage;
	Image arrowImage;

	Image selector, pointerImage, fusionImage, unlockText;

	private Image[] selectedIcons;
	Image[] elementImages;
	/**
	 * Pixel size of one pointer frame. pointerImage stacks two frames vertically, and paint shows
	 * the lower one while placed is true.
	 */
	int pointerWidth = 45, pointerHeight = 37;
	/**
	 * Size of one cell frame. cellImage is a vertical strip of these, and slotFrames picks the
	 * frame for each slot.
	 */
	int cellWidth = 69;
	int cellHeight = 75;
	int size;
	int baseX, baseY;

	/**
	 * Limit passed to the owner's timer together with counter; the constructor overwrites it from
	 * level data.
	 */
	int countLimit = 1000;
	int selectedIdx = 0;
	Image[] slotImages;
	/**
	 * Frame index into cellImage for each slot.
	 */
	int[] slotFrames;
	/**
	 * Element index that each slot must hold, distinct per slot, filled by reset.
	 */
	int[] slotStates;

	/**
	 * 1 means left/right scroll the element row; 0 means they cycle the selected slot. It also
	 * decides which arrows animate.
	 */
	private int mode = 1;

	/**
	 * Packed x,y centre pairs: slot i sits at [2i] and [2i+1].
	 */
	int[] positions;
	int[] slotX;
	int[] slotY;
	int tick = 0;

	int step = 0;
	int gatherSteps = 15;
	int placeSteps = 10;
	int fusionFrames = 12;
	/**
	 * Pointer column within the visible row, from 0 to numVisibleSelectors-1; the element under it
	 * is selectedElement.
	 */
	int selectorColumn = 0;
	int selectedElement = 0;
	int numVisibleSelectors = 5;
	int slotWidth, slotHeight;
	/**
	 * Pixel offset of the element row during a scroll. handleKey sets it to a nonzero value, and
	 * paint moves it toward zero by scrollSpeed each frame.
	 */
	int rotationStep = 0;
	private int scrollSpeed = GameConfig.wheelScrollStep;
	/**
	 * Set when an element is placed; handleKey ignores input while it stays true.
	 */
	boolean placed = false;
	boolean showingTitle = true;
	boolean solved = true;
	boolean win = false;
	boolean showingLock = false;
	boolean timeUp = false;
	boolean transitioning = false;
	boolean showingExit = false;
	int moves = 0;
	int slotCount;
	int elementCount;
	AlchemyStoneScreen owner;
	int stepCount = 0;
	int counter = 0;
	int arrowStep = 0;
	int selectorX, selectorY;
	Image tempImage;

	/**
	 * Reads slot count, element ids and timer limit from level data rows 1, 3 and 2. Ids in rows 3
	 * and 4 are 1-based positions in a five-column sheet.
	 */
	public ElementWheel(AlchemyStoneScreen game) {
		owner = game;
		slotCount = game.levelMenu.levelData[1][0];
		elementCount = game.levelMenu.levelData[3].length;
		countLimit = game.levelMenu.levelData[2][0];
		size = GameConfig.wheelSize;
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

		elementImages = new Image[elementCount];

		Image elementSheet = ImageLoader
				.loadImage("/elements.png");
		for (int i = 0; i < elementImages.length; i++) {
			// Example: id 7 gives column 1, row 1, so the crop starts one element width across and
			// one element height down.
			int groupN = (game.levelMenu.levelData[3][i] - 1) % 5;
			int groupM = (game.levelMenu.levelData[3][i] - 1) / 5;
			elementImages[i] = Image.createImage(elementSheet, groupN
					* GemBoard.elementWidth, groupM * GemBoard.elementHeight,
					GemBoard.elementWidth, GemBoard.elementHeight, 0);
		}

		// A value of 100 in row 4 marks a level without unlock icons, and then only the unlocked
		// image is shown.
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

		slotX = new int[slotCount];
		slotY = new int[slotCount];
		slotImages = new Image[slotCount];

		// Top-left of the size-by-size square centred on screen. layoutPositions gets the square's
		// centre and uses its half size as the scale percent, e.g. size 120 makes a layout offset
		// of 100 become 60 pixels.
		baseX = (ScreenSize.screenWidth >> 1) - (size >> 1);
		baseY = (ScreenSize.screenHeight >> 1) - (size >> 1);
		positions = layoutPositions(baseX + (size >> 1), baseY + (size >> 1), size >> 1, slotCount);
	}

	/**
	 * Picks fresh distinct targets and clears placement, counters and every overlay flag.
	 * randomIndices returns null when slotCount is not below the element count, which leaves
	 * slotStates null.
	 */
	final void reset() {
		slotStates = randomIndices(slotCount, elementImages.length);
		for (int i = 0; i < slotImages.length; i++) {
			slotImages[i] = null;
			slotFrames[i] = 0;

			slotX[i] = 0;
			slotY[i] = 0;

		}
		stepCount = 0;
		counter = 0;
		arrowStep = 0;
		tick = 0;
		win = false;
		solved = false;
		placed = false;
		showingTitle = false;
		timeUp = false;
		transitioning = false;
		showingExit = false;
		showingLock = false;
		moves = 0;
	}

	/**
	 * Draw order sets the layering: background, timer band, frame, overlays, slots, placed icons,
	 * selector row, then titles, soft keys and the shared animation on top.
	 */
	final void paint(Graphics g) {
		g.drawImage(bg, 0, 0, 0);

		int frameHeight = widget.getHeight();
		int frameX = (ScreenSize.screenWidth - widget.getWidth()) >> 1;

		int frameY = (ScreenSize.screenHeight - widget.getHeight()) >> 1;
		// The timer fills the full-width band between the screen top and the frame top.
		owner.drawTimer(g, 0, 0, ScreenSize.screenWidth, frameY, countLimit,
				counter);
		g.drawImage(widget, frameX, frameY, 0);

		// win mode
		if (win) {
			// The corner block, two corner heights tall, is centred vertically inside the frame.
			drawCorners(g, frameY + (frameHeight - (widgetCorner[0].getHeight() << 1)) / 2);

			// fusionImage holds six frames stacked vertically. The clip shows one frame, and
			// tick%6 shifts the image up to select it, e.g. tick 8 shows frame 2, offset by two
			// frame heights.
			int lText = fusionImage.getWidth();
			int lTextH = fusionImage.getHeight() / 6;
			g.setClip((ScreenSize.screenWidth - lText) >> 1, frameY
					+ ((widget.getHeight() - lTextH) >> 1), lText, lTextH);
			g.drawImage(fusionImage, (ScreenSize.screenWidth - lText) >> 1, (frameY
					+ ((widget.getHeight() - lTextH) >> 1) - lTextH
					* (tick % 6)), 0);
			AlchemistCanvas.clipToScreen(g);
		}

		// lock mode
		if (showingLock) {
			drawCorners(g, frameY + (frameHeight - (widgetCorner[0].getHeight() << 1)) / 2);

			if (owner.levelMenu.levelData[4][0] != 100) {
				g.drawImage(unlockText,
						(ScreenSize.screenWidth - unlockText.getWidth()) >> 1, frameY
								+ ((widget.getHeight() - unlockText.getHeight()) >> 1),
						0);

				// Icons form one row centred horizontally, each placed one image width after the
				// last.
				int len = selectedIcons.length * selectedIcons[0].getWidth();
				int plxIcon = (ScreenSize.screenWidth - len) >> 1;
				int lIcon = frameY
						+ ((widget.getHeight() - selectedIcons[0].getHeight()) >> 1);
				for (int i = 0; i < selectedIcons.length; i++) {
					g.drawImage(selectedIcons[i], plxIcon + i
							* selectedIcons[i].getWidth(), lIcon, 0);
				}
			} else {
				g.drawImage(selectedIcons[0], (ScreenSize.screenWidth - selectedIcons[0]
						.getWidth()) >> 1, frameY
						+ ((widget.getHeight() - selectedIcons[0].getHeight()) >> 1), 0);
			}
			AlchemistCanvas.clipToScreen(g);
		}

		for (int i = 0; i < slotX.length; i++) {
			// Slots are hidden behind the win and lock overlays.
			if (!win && !showingLock) {
				int x1 = positions[i << 1];
				int y1 = positions[(i << 1) + 1];
				int dy = slotFrames[i];

				g.setClip(x1 - (cellWidth >> 1), y1 - (cellHeight >> 1),
						cellWidth, cellHeight);
				// Shifting the strip up by cellHeight*dy brings frame dy into the clipped cell.
				g.drawImage(cellImage, x1 - (cellWidth >> 1), y1
						- (cellHeight >> 1) - cellHeight * dy, 0);
				AlchemistCanvas.clipToScreen(g);

				// The selected slot gets arrows a quarter cell above and below its centre, only
				// while tick is 0; they move with arrowStep only in slot mode.
				if (selectedIdx == i && tick == 0) {
					if (mode == 0) {
						drawArrows(g, 0, 0,
								0,
								0,
								positions[i << 1],
								positions[(i << 1) + 1] - (cellHeight >> 2),
								positions[i << 1],
								positions[(i << 1) + 1] + (cellHeight >> 2),
								arrowStep);
					} else {
						drawArrows(g, 0, 0,
								0,
								0,
								positions[i << 1],
								positions[(i << 1) + 1] - (cellHeight >> 2),
								positions[i << 1],
								positions[(i << 1) + 1] + (cellHeight >> 2), 0);
					}
				}
			}
		}

		for (int i = 0; i < slotImages.length; i++) {
			// slotX/slotY are treated as centres here, so the icon is offset by half its size.
			if (slotImages[i] != null && !win && !showingLock) {
				g.drawImage(slotImages[i], slotX[i]
						- (slotImages[i].getWidth() / 2), slotY[i]
						- (slotImages[i].getHeight() / 2), 0);
			}
		}

		// The selector row appears only while no title, lock screen or solved state is showing.
		if (!showingLock && !showingTitle && !solved) {
			if (!win) {
				int frameBottom = frameY + frameHeight;

				int x2 = (ScreenSize.screenWidth - selector.getWidth()) >> 1;
				// The selector is centred in the band below the frame, and its position is kept
				// for placements in handleKey.
				int y2 = (frameBottom + ((ScreenSize.screenHeight - frameBottom - selector
						.getHeight()) >> 1));
				selectorX = x2;
				selectorY = y2;
				g.drawImage(selector, x2, y2, 0);
				// Horizontal arrows at the row's edges animate only in element mode.
				if (mode == 1) {
					drawArrows(g, x2,
							y2 + selector.getHeight() / 2,
							x2 + selector.getWidth(),
							y2 + selector.getHeight() / 2, 0, 0, 0, 0,
							arrowStep);
				} else {
					drawArrows(g, x2, y2
							+ selector.getHeight() / 2, x2
							+ selector.getWidth(), y2
							+ selector.getHeight() / 2, 0, 0, 0, 0, 0);
				}
				// The clip is one pointer wide and centred on the selected column. While placed,
				// the image is drawn pointerHeight higher, which reveals its second frame.
				g.setClip(x2 + selectorColumn * slotWidth
						- (pointerWidth - slotWidth >> 1), y2, pointerWidth, slotHeight);
				if (placed) {
					g.drawImage(pointerImage, x2 + selectorColumn * slotWidth
							- (pointerWidth - slotWidth >> 1), (y2
							- (pointerHeight - slotHeight >> 1) - pointerHeight), 0);
				} else {
					g.drawImage(pointerImage, x2 + selectorColumn * slotWidth
							- (pointerWidth - slotWidth >> 1), y2
							- (pointerHeight - slotHeight >> 1), 0);
				}
				g.setClip(x2, y2, selector.getWidth(), selector.getHeight());
				// One icon beyond the visible count, plus one to the left of the row, fills the
				// gap while the row slides by rotationStep.
				for (int i = 0; i < numVisibleSelectors + 1; i++) {
					// A single wrap covers starting offsets from minus one length up to under two
					// lengths. Example: with 8 elements, selectedElement 1 and selectorColumn 3,
					// start -2 becomes 6, and i 5 gives 3.
					int index = (selectedElement - selectorColumn) + i;
					if (index > elementImages.length - 1) {
						index -= elementImages.length;
					} else if (index < 0) {
						index += elementImages.length;
					}
					g.drawImage(
							elementImages[index],
							x2
									+ i
									* slotWidth
									+ (slotWidth - elementImages[index]
											.getWidth() >> 1) - rotationStep,
							y2
									+ (slotHeight - elementImages[index]
											.getHeight() >> 1), 0);
				}
				// the element just left of the visible row, shown while scrolling
				int index2 = (selectedElement - selectorColumn) - 1;
				if (index2 > elementImages.length - 1) {
					index2 -= elementImages.length;
				} else if (index2 < 0) {
					index2 += elementImages.length;
				}
				g.drawImage(
						elementImages[index2],
						x2
								- slotWidth
								+ (slotWidth - elementImages[index2]
										.getWidth() >> 1) - rotationStep,
						y2
								+ (slotHeight - elementImages[index2]
										.getHeight() >> 1), 0);
				AlchemistCanvas.clipToScreen(g);
				// Eases the scroll back by scrollSpeed per frame and clamps it so it never
				// overshoots zero; e.g. with slotWidth 40 and speed 8 it settles in five frames.
				if (rotationStep > 0) {
					rotationStep -= scrollSpeed;
					if (rotationStep < 0) {
						rotationStep = 0;
					}
				} else if (rotationStep < 0) {
					rotationStep += scrollSpeed;
					if (rotationStep > 0) {
						rotationStep = 0;
					}
				}
			}
		}

		// Titles and soft keys go last so they sit above the board.
		if (showingLock) {
			owner.drawTitle(g, baseY, 2);
			AlchemistCanvas.gameManager.drawSoftKeys(g, 1, 0);
			AlchemistCanvas.gameManager.drawSoftKeys(g, 0, 1);
		}
		if (showingTitle)
			owner.drawTitle(g, 0, 0);
		if (timeUp) {
			owner.drawTitle(g, 0, 1);
			AlchemistCanvas.gameManager.drawSoftKeys(g, 1, 0);
			AlchemistCanvas.gameManager.drawSoftKeys(g, 0, 1);
		}
		if (!timeUp && !showingLock) {
			AlchemistCanvas.gameManager.drawAnimation(g);
		}
	}

	/**
	 * lCorner is the top of the 2x2 block, which is centred horizontally and two corner widths
	 * wide.
	 */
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

	/**
	 * Each of the four arrows is drawn only when its key coordinate is nonzero: x for left, x1 for
	 * right, y2 for up, y3 for down, so zero cannot serve as a real position. arrowImage holds
	 * frames side by side; each clip shows one frame, and the image is offset so that frame lands
	 * inside it.
	 */
	private void drawArrows(Graphics g, int x, int y, int x1, int y1, int x2, int y2,
			int x3, int y3, int step) {
		int lImg = GameConfig.arrowWidth;
		int hImg = GameConfig.arrowHeight;
		if (x != 0) {
			int plx = x - lImg;
			// The left arrow moves left by step, and the right arrow, drawn one frame further
			// along the sheet, moves right by step.
			g.setClip(plx - step, y - (hImg >> 1), lImg, hImg);
			g.drawImage(arrowImage, plx - step, y - (hImg >> 1), 0);
		}
		if (x1 != 0) {
			g.setClip(x1 + step, y1 - (hImg >> 1), lImg, hImg);
			g.drawImage(arrowImage, x1 - lImg + step, y1 - (hImg >> 1), 0);
		}
		if (y2 != 0) {
			int ply = y2 - hImg;
			// Vertical frames are clipped hImg wide and lImg tall. Up uses the frame at 2*lImg +
			// hImg and down the one at 2*lImg, and both shift up by step.
			g.setClip(x2 - (hImg >> 1), ply - step, hImg, lImg);
			g.drawImage(arrowImage, (x2 - (hImg >> 1)) - (lImg << 1) - hImg, ply
					- step, 0);
		}
		if (y3 != 0) {
			g.setClip(x3 - (hImg >> 1), y3 + GameConfig.arrowGap - step, hImg, lImg);
			g.drawImage(arrowImage, (x3 - (hImg >> 1)) - (lImg << 1), y3
					+ GameConfig.arrowGap - step, 0);
		}
		AlchemistCanvas.clipToScreen(g);
	}

	// fixed layouts for 1 to 5 slots around (cx, cy), offsets scaled by r percent
	private int[] layoutPositions(int cx, int cy, int r, int n) {
		// Offsets are written for a radius of 100 and scaled by r afterwards. For n outside 1 to
		// 5, every coordinate stays zero before scaling.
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
			// points2 is the same array, rescaled in place, and integer division truncates toward
			// zero. Example: r 60 turns cx-100 into cx-60 and cx-86 into cx-51.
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
		// Rejection sampling: an entry in mark is nonzero once its index has been taken.
		int[] mark = new int[m];
		for (int i = 0; i < mark.length; i++) {
			mark[i] = 0;
		}
		// i starts at 1 so a stored mark is never zero. The loop returns when i reaches n, which
		// comes before the loop ends because n is below m. Example: n 2, m 5: a first pick of 3
		// fills arr[0] and is marked; picks then repeat until they are not 3, e.g. 0 fills arr[1]
		// and the result is {3, 0}.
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

	/**
	 * Grades a cell guess for slot n: 3 when it is that slot's target, 2 when it is another slot's
	 * target, 1 when no slot wants it. Example: with targets {4, 1}, stateOf(0, 4) is 3,
	 * stateOf(0, 1) is 2 and stateOf(0, 2) is 1.
	 */
	final int stateOf(int n, int cell) {
		if (slotStates[n] == cell) {
			return 3;
		}
		for (int i = 0; i < slotStates.length; i++) {
			if (slotStates[i] == cell) {
				return 2;
			}
		}
		return 1;
	}

	/**
	 * Negative codes are handset keys (soft keys, arrows, fire), and 50 to 56 are the MIDP digit
	 * codes for 2, 4, 5, 6 and 8, so the keypad mirrors the arrows. While any overlay is up, only
	 * the two soft keys are honoured.
	 */
	final void handleKey(int keyCode) {
		if (!timeUp && !showingLock && !showingExit) {
			// Input stays frozen after a placement until placed is cleared, and also once the
			// round is solved or won.
			if (placed || solved || win) {
				return;
			}
			switch (keyCode) {
			// Left soft key: animation states 4 and 5 switch to 8 and 6; otherwise it opens the
			// exit prompt and mutes the music.
			case -6:
				if (AlchemistCanvas.gameManager.animState == 4) {
					AlchemistCanvas.gameManager.setAnimation(8);
				} else if (AlchemistCanvas.gameManager.animState == 5) {
					AlchemistCanvas.gameManager.setAnimation(6);
				} else {
					showingExit = true;
					AlchemistCanvas.gameManager.setAnimation(7);
					owner.music.setVolume(0);
				}
				break;
			case -5: /* center/FIRE key */
			case 53:
				if (mode == 1) {
					slotImages[selectedIdx] = elementImages[selectedElement];
					// Records where the icon sits under the selector column; paint later draws it
					// from these coordinates.
					slotX[selectedIdx] = selectorX + selectorColumn * slotWidth + (slotWidth - elementImages[selectedElement].getWidth() >> 1);
					slotY[selectedIdx] = selectorY + ((slotHeight - elementImages[selectedElement].getHeight()) >> 1);

					placed = true;
					slotFrames[selectedIdx] = 0;
					moves++;
				}
				break;
			case -4:
			case 54:
				if (mode == 1) {
					selectedElement++;
					if (selectedElement > elementImages.length - 1) {
						selectedElement = 0;
					}
					// The pointer walks right until the last visible column, then stays put and
					// the row scrolls instead. A negative rotationStep draws the row one slot to
					// the right, and paint slides it back left.
					if (selectorColumn < numVisibleSelectors - 1) {
						selectorColumn++;
					} else {
						rotationStep = -slotWidth;
					}
				} else {
					selectedIdx++;
					if (selectedIdx > slotImages.length - 1) {
						selectedIdx = 0;
					}
				}
				break;
			case -3:
			case 52:
				if (mode == 1) {
					selectedElement--;
					if (selectedElement < 0) {
						selectedElement = elementImages.length - 1;
					}
					if (selectorColumn > 0) {
						selectorColumn--;
					} else {
						// At the first column the row scrolls instead: a positive rotationStep
						// starts it one slot to the left.
						rotationStep = slotWidth;
					}
				} else {
					selectedIdx--;
					if (selectedIdx < 0) {
						selectedIdx = slotImages.length - 1;
					}
				}
				break;
			case -2:
			case 56:
				// The up/down keys cycle the selected slot in either mode; down moves forward and
				// wraps to 0.
				selectedIdx++;
				if (selectedIdx > slotImages.length - 1) {
					selectedIdx = 0;
				}
				break;
			case -1:
			case 50:
				selectedIdx--;
				if (selectedIdx < 0) {
					selectedIdx = slotImages.length - 1;
				}
				break;
			}
		} else {
			switch (keyCode) {
			case -6:
				// While an overlay is up, the left soft key always resets the owner.
				owner.resetState();
				break;
			case -7:
				if (showingExit) {
					showingExit = false;
				} else if (showingLock) {
					// On the lock screen, the right soft key advances only when the owner has no
					// board, and the last level resets instead.
					if (owner.board == null) {
						if (owner.level == owner.levelMenu.maxLevels) {
							// last level cleared: handled like the left soft key
							owner.resetState();
						} else {
							owner.level = (byte) (owner.level + 1);
							owner.levelMenu.levelData = LevelMenu.levelLayout(owner.level);
							// GemBoard's element count must follow the new layout before the
							// canvas switches to state 12.
							GemBoard.elementKinds = (byte) owner.levelMenu.levelData[3].length;
							GameMID.canvas.transitionType = owner.levelMenu.levelData[0][0];
							GameMID.canvas.state = 12;
							owner.onCommand("next");
							System.out.println("加载呀...............");
							owner.levelText = String.valueOf(owner.level);
						}
					}
				} else if (timeUp) {
					// On time-up, the right soft key starts a new round in place.
					reset();
				}
				break;
			}
		}
	}

	/**
	 * Returns the position of an image in elementImages by equals, or -1. obj must be non-null,
	 * since equals is called on it.
	 */
	public final int indexOf(Image obj) {
		for (int i = 0; i < elementImages.length; i++) {
			if (obj.equals(elementImages[i])) {
				return i;
			}
		}
		return -1;
	}

}
