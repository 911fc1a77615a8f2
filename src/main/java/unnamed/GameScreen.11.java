package unnamed;

public final class GameScreen implements Updatable, Paintable, Drawable2 {
	private static boolean paused = false;
	private static int frameDelta;
	static int dragState;
	private static long lastTime;
	private static int state;
	private static int maxRows;
	private static int pendingAction;
	private static boolean paused2 = false;
	private static ImageAsset background;
	private static final String[] saveKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
	/**
	 * This is a ceiling division by the 32 px tile, plus one spare tile. A width of 240 gives (240
	 * + 31) / 32 + 1 = 9.
	 */
	private static int gridCols = (ScreenInfo.baseWidth + 32 - 1) / 32 + 1;
	private static int gridRows = (ScreenInfo.baseHeight + 32 - 1) / 32 + 1;
	/**
	 * The shift by 5 multiplies by the 32 px tile size, so 9 tiles give 288.
	 */
	private static int cameraX = GameScreen.gridCols << 5;
	private static int cameraY = GameScreen.gridRows << 5;
	static int animTick2;
	static int cursorX;
	private static int comboCount;
	private static int animStepA = 0;
	private static int animStepB = 0;
	private static int animStepC;
	private static int animStepD;
	static Actor[] sprites = null;
	static int blinkTick = 0;
	static Actor player;
	static int activeModes;
	private static boolean soundOn = false;
	private static boolean musicOn = true;
	private static boolean cursorHidden = false;
	private static int drawY;
	private static int[][] hudLayout = {{278, 300, 1, 1, 13, 1, 10, 1, 7, 1, 12, 1, 5}, {279, 301, 2, 1, 12, 1, 6},
			{280, 302, 3, 1, 11, 1, 7, 1, 8, 1, 9}};
	private static byte[][] iconOffsets = {{-1, -1}, {15, 1}, {15, 1, 7, -3, 10, -2, 12, -2},
			{15, 1, 16, -1, 7, -3, 10, -2, 12, -2}, {16, -1, 7, -3, 10, -2, 12, -2},
			{14, 1, 16, -1, 7, -3, 10, -2, 12, -2}};
	static int[] cursorState = new int[4];
	private static int[][] levelThresholds = {null, null, {10000}, null, {4142, 10000, 24142}, null,
			{2679, 5773, 10000, 17320, 37320}};
	private static byte[][] byteRows;
	private static int cursorTick;
	public static Object canvas;
	private static Object highlightColor;
	private static Object backgroundImage;
	private static Object dataHolder;
	static MapLayer[] spriteSheets;
	private static int dialogIndex;
	static int aiState;
	static boolean autoScroll;
	private static byte byteValue;
	private static int cursorHold;
	private static short[] rowOffsets;
	private static int selectedItem;
	private static int pageIndex;
	private static int firstVisible;
	private static int pageCount;
	private static Model cursorPath;
	private static short[] listWidths;
	private static int rowHeight2;
	private static int totalItems;
	private static int visibleItems;
	private static int listFlags;
	private static int topOffset;
	private static int listHeight;
	public static int bonus;
	private static boolean menuActive;
	private static int enabledFlags;
	private static int disabledFlags;
	static int activeEvents;
	private static Actor previousTargetSprite;
	private static Actor effectSprite;
	private static Model bossPath;
	static int bonus2;
	private static int blinkCounter;
	private static int scrollOffset2;
	private static boolean jumpAllowed;
	private static Model hudPath;
	private static short[] scrollWidths;
	private static int scrollTop;
	private static int scrollTotal;
	private static int scrollVisible;
	private static boolean paused3;
	private static int elapsed;
	private static int remaining;
	public static int coins;
	private static short cheatCode;
	public static int focusMask;
	private static int newMask;
	private static int idleTicks;
	private static SoundPlayer currentScreen;

	private static void handleKeys() {
		if (keyPressed(513)) {
			// Adding 4 before the modulo keeps the result in 0..3, because Java's % keeps the sign
			// of the left operand. For example, from 0 this gives (0 - 1 + 4) % 4 = 3.
			cursorHold = (cursorHold - 1 + 4) % 4;
			// Entry 3 is only drawn when dialogIndex != -1 and state != 14 (see paintItems), so
			// otherwise the cursor steps once more to skip it. Moving up from 0 then lands on 2.
			if (cursorHold == 3 && (dialogIndex == -1 || state == 14)) {
				cursorHold = (cursorHold - 1 + 4) % 4;
			}
			resetInput(0);
		} else if (keyPressed(32770)) {
			cursorHold = (cursorHold + 1 + 4) % 4;
			if (cursorHold == 3 && (dialogIndex == -1 || state == 14)) {
				cursorHold = (cursorHold + 1 + 4) % 4;
			}
			resetInput(0);
		} else if (keyReleased(4144)) {
			resetInput(0);
			switch (cursorHold) {
				case 0:
					setCursorEnabled(!hasCursor());
					if (cursorHidden) {
						setSoundOn(9);
					} else {
						playCue(3, true);
					}
					break;
				case 1:
					if (!hasData()) {
						byteValue = (byte) (byteValue | 2);
					} else {
						byteValue = (byte) (byteValue & ~2);
					}

					setMusicOn(100);
					break;
				case 2:
					menuActive = !menuActive;
					break;
				case 3:
					changeState(18);
					break;
			}
		}
	}

	private static void paintMenu(Painter g) {
		clearScreen(g);
		if (ScreenInfo.height > ScreenInfo.baseHeight) {
			g.setColor(0);
			g.fillRect(0, ScreenInfo.baseHeight, ScreenInfo.width, ScreenInfo.height - ScreenInfo.baseHeight);
		}

		ObjectLoader.setFont(canvas);
		int width = maxTextWidth(rowOffsets);
		int height = 56;
		if (dialogIndex != -1 && state != 14) {
			// This is one extra 14 px row for entry 3, under the same condition paintItems uses to
			// draw it.
			height += 14;
		}

		spriteSheets[36].drawFrame(0, 0, 0, 0);
		spriteSheets[43].drawAnimated(cursorTick >= 0 ? cursorTick : 0, Drawable2.TITLE_X, 25, 1);
		MapLayer sheet = spriteSheets[2];
		int centerX = width >> 1;
		fillTranslucent(g, -436207616, 0, 95, width, 12);
		fillTranslucent(g, -1442840576, 0, 107, width, height);
		sheet.drawFrame(4, ScreenInfo.width >> 1, 95, 1);
		sheet.drawFrame(4, ScreenInfo.width >> 1, 107, 1);
		sheet.drawFrame(4, ScreenInfo.width >> 1, 107 + height, 1);
		ObjectLoader.setFont(backgroundImage);
		drawHudIcon(167, centerX, 97, 1);
		paintItems(g, centerX, 95);
	}

	private static void paintItems(Painter g, int x, int y) {
		y += 7;
		ObjectLoader.setFont(canvas);
		y += 14;
		g.setColor(14407);
		// The highlight bar covers the row at cursorHold (rows are 14 px apart), starts 1 px above
		// the text and spans the full width, since x is the centre.
		g.fillRect(x - (ScreenInfo.width >> 1), y + 14 * cursorHold - 1, ScreenInfo.width, 14);
		ObjectLoader.setFont(cursorHold == 0 ? highlightColor : canvas);
		drawHudIcon(hasCursor() ? 191 : 190, x, y, 1);
		y += 14;
		ObjectLoader.setFont(cursorHold == 1 ? highlightColor : canvas);
		drawHudIcon(hasData() ? 194 : 193, x, y, 1);
		y += 14;
		ObjectLoader.setFont(cursorHold == 2 ? highlightColor : canvas);
		drawHudIcon(menuActive ? 359 : 360, x, y, 1);
		if (dialogIndex != -1 && state != 14) {
			y += 14;
			ObjectLoader.setFont(cursorHold == 3 ? highlightColor : canvas);
			drawHudIcon(180, x, y, 1);
		}

		drawSprite(g, 4, 3);
	}

	private static void buildLabel() {
		int width = ObjectLoader.getText(361, null).length()
			+ ObjectLoader.getText(362, null).length()
			+ ObjectLoader.getText(217, null).length() + 4;
		// The capacity is the three text lengths plus 4 for the two "||" separators.
		Model label = new Model(width, 0);
		label.append(ObjectLoader.getText(361, null));
		label.appendText("||");
		label.append(ObjectLoader.getText(362, null));
		label.appendText("||");
		label.append(ObjectLoader.getText(217, null));
		initScroll(label, Layout.textWidth, Layout.textHeight);
	}

	private static void animateSprite(Painter g) {
		renderFrame(g, 168, -1, 3);
		paintScrollArrows(Layout.boxTop, Layout.boxHeight);
		paintScroll(ScreenInfo.width >> 1, Layout.boxTop, Layout.boxHeight, Layout.textHeight);
	}

	private static void initList(int selected, int icon) {
		selectedItem = selected;
		ObjectLoader.loadText(icon, cursorPath);
		ObjectLoader.setFont(canvas);
		rowHeight2 = ObjectLoader.getLineHeight();
		listWidths = ObjectLoader.wrapText(cursorPath, null, listFlags);
		// Element 0 of the wrapped widths holds the line count, so text lines are numbered from 1.
		totalItems = listWidths[0];
		visibleItems = listHeight / rowHeight2;
		pageIndex = 0;
		firstVisible = 1;
		// pageCount is the zero-based index of the last page, not the number of pages. With 25
		// lines and 10 per page: 25 / 10 - 1 = 1, and the remainder 5 raises it to 2, so pages are
		// 0..2. listHeight must hold at least one line, or visibleItems is 0 and this divides by
		// zero.
		pageCount = totalItems / visibleItems - 1;
		if (totalItems % visibleItems != 0) {
			pageCount++;
		}

		if (firstVisible + (visibleItems - 1) > totalItems) {
			visibleItems = totalItems % visibleItems;
		}

	}

	private static void scrollGrid() {
		if (keyRepeated(2052)) {
			if (--pageIndex < 0) {
				pageIndex = 0;
			}

			visibleItems = listHeight / rowHeight2;
			// firstVisible is 1-based. With 10 lines per page, page 2 starts at line 21.
			firstVisible = pageIndex * visibleItems + 1;
			// The last page shows only the leftover lines. With 25 lines, page 2 starts at 21 and
			// shows 25 % 10 = 5 lines.
			if (firstVisible + (visibleItems - 1) > totalItems) {
				visibleItems = totalItems % visibleItems;
			}
		}

		if (keyRepeated(8200)) {
			if (++pageIndex > pageCount) {
				pageIndex = pageCount;
			}

			visibleItems = listHeight / rowHeight2;
			firstVisible = pageIndex * visibleItems + 1;
			if (firstVisible + (visibleItems - 1) > totalItems) {
				visibleItems = totalItems % visibleItems;
			}
		}

	}

	private static void drawOverlay(Painter g) {
		try {
			MapLayer.bindGraphics(g);
			int offsetY = topOffset;
			spriteSheets[2].drawFrame(4, ScreenInfo.width >> 1, offsetY, 0);
			spriteSheets[2].drawFrame(4, ScreenInfo.width >> 1, ScreenInfo.height - offsetY + (rowHeight2 >> 1), 0);
			if (selectedItem != -1) {
				ObjectLoader.setFont(backgroundImage);
				drawIconSet(selectedItem, ScreenInfo.width >> 1, 16, ScreenInfo.width, 1);
			}

			ObjectLoader.setFont(canvas);
			// a single short page is centred vertically
			if (pageCount == 0 && visibleItems <= listHeight / rowHeight2 >> 1) {
				// The half-page test above parses as (listHeight / rowHeight2) >> 1. The block
				// starts above the screen centre by half its line count in rows.
				drawY = (ScreenInfo.height >> 1) - rowHeight2 * (visibleItems >> 1);
			} else {
				drawY = offsetY + rowHeight2;
			}

			ObjectLoader.drawLines(cursorPath, listWidths, firstVisible, visibleItems, ScreenInfo.width >> 1, drawY - 8, 1);
			offsetY -= 12;
			int k;
			int selectedX;
			if (pageCount > 0) {
				for (k = 0; k <= pageCount; ++k) {
					// Page dots are 14 px apart and centred. With pageCount 2 on a 240 px screen
					// they sit at x = 106, 120 and 134.
					selectedX = (ScreenInfo.width >> 1) - (pageCount * 14 >> 1) + k * 14;
					spriteSheets[2].drawFrameTransformed(3, 0, selectedX, ScreenInfo.height - offsetY + 4, 0);
				}

				k = (ScreenInfo.width >> 1) - (pageCount * 14 >> 1) + 14 * pageIndex;
				spriteSheets[2].drawFrameTransformed(2, 0, k, ScreenInfo.height - offsetY + 4, 0);
			}

			if (pageCount > 0) {
				if (pageIndex != 0) {
					// The arrows sit 12 px outside the first and last dot. Frames 12 and 11 are
					// used while more pages lie that way, and 18 and 17 at the ends.
					spriteSheets[2].drawFrame(12, (ScreenInfo.width >> 1) - (pageCount * 14 >> 1) - 12, ScreenInfo.height - offsetY + 4, 0);
				} else {
					spriteSheets[2].drawFrame(18, (ScreenInfo.width >> 1) - (pageCount * 14 >> 1) - 12, ScreenInfo.height - offsetY + 4, 0);
				}

				if (pageIndex != pageCount) {
					spriteSheets[2].drawFrame(11, (ScreenInfo.width >> 1) - (pageCount * 14 >> 1) + 12 + 14 * pageCount, ScreenInfo.height - offsetY + 4, 0);
				} else {
					spriteSheets[2].drawFrame(17, (ScreenInfo.width >> 1) - (pageCount * 14 >> 1) + 12 + 14 * pageCount, ScreenInfo.height - offsetY + 4, 0);
				}
			}

			drawSprite(g, 11, -1);
		} catch (Exception e) {
			// A failure while drawing the overlay is printed and swallowed, so it ends this
			// overlay but does not propagate out of the paint call.
			System.out.println(new StringBuffer().append("ex:").append(e).toString());
			e.printStackTrace();
		}

	}

	private static void addFlag(int flag) {
		bonus |= flag;
	}

	public static boolean isFlagSet(int flag) {
		// True only while the menu option is on and the flag is enabled, not active and not
		// disabled.
		return menuActive & (enabledFlags & ~activeEvents & ~disabledFlags & flag) != 0;
	}

	public static void markDisabled(int flag) {
		disabledFlags |= flag;
	}

	public static void activate(int flags, int item, int param) {
		// New events start only while none is active, the menu option is on, and the flags are
		// enabled and not yet disabled.
		if (!autoScroll && menuActive && (disabledFlags & flags) == 0 && (enabledFlags & flags) != 0 && activeEvents == 0) {
			new Model();
			Model info = null;
			if (item != -1) {
				if (item == 337) {
					info = ObjectLoader.getText(item, null).concat(ObjectLoader.getText(368, null));
				} else if (item == 329) {
					info = ObjectLoader.getText(item, null).concat(ObjectLoader.getText(364, null));
				} else if (item == 331) {
					info = ObjectLoader.getText(item, null).concat(ObjectLoader.getText(366, null));
				} else if (item != 332 && item != 334) {
					if (item != 341 && item != 342) {
						if (item == 330) {
							info = ObjectLoader.getText(item, null).concat(ObjectLoader.getText(369, null));
						}
					} else {
						info = ObjectLoader.getText(item, null).concat(ObjectLoader.getText(365, null));
					}
				} else {
					info = ObjectLoader.getText(item, null).concat(ObjectLoader.getText(367, null));
				}

				if (info == null) {
					info = ObjectLoader.getText(item, null);
				}
			}

			int bits = flags;
			if ((activeEvents & flags) != 0) {
				bits = flags & ~(activeEvents & flags);
			}

			if (bits != 0) {
				blinkCounter = 0;
				scrollOffset2 = 0;
				jumpAllowed = true;
				bonus2 = 1;
				bonus = 0;
				activeEvents |= bits;
				// Events in this mask keep their text in bossPath for later. Any other event with
				// text shows it at once and is then disabled, so its hint appears only once.
				if ((bits & 3228014) != 0) {
					bossPath = info;
				} else if (info != null) {
					Model shown = info;
					showMessage(info, 1, Integer.MIN_VALUE);
					dragState = 0;
					disableFlag(bits);
				}

				// Event 16384 places an effect sprite 34 px above the sprite found by param. If no
				// such sprite exists, the event is released again straight away.
				switch (bits) {
					case 16384: {
						previousTargetSprite = findSpriteById(param);
						if (previousTargetSprite != null) {
							effectSprite = obtainSprite(5);
							effectSprite.state = 2;
							effectSprite.setAnimation(20);
							effectSprite.x = previousTargetSprite.x;
							effectSprite.y = previousTargetSprite.y;
							if (bits == 16384) {
								effectSprite.y -= 34;
							} else {
								effectSprite.y -= 68;
							}

							effectSprite.depth = 2;
							registerSprite(effectSprite);
							break;
						}

						releaseFlag(bits);
					}
				}
			}
		}

	}

	/**
	 * This only acts on flags that are currently active. They are released and moved from enabled
	 * to disabled, so activate refuses them from then on.
	 */
	private static void disableFlag(int flags) {
		if ((activeEvents & flags) == 0) {
		} else {
			releaseFlag(flags);
			enabledFlags &= ~flags;
			disabledFlags |= flags;
		}
	}

	/**
	 * Releasing removes any effect sprite and resets bonus. It does nothing when none of the flags
	 * is active.
	 */
	private static void releaseFlag(int flags) {
		if ((activeEvents & flags) == 0) {
			return;
		}

		activeEvents &= ~flags;
		if (effectSprite != null) {
			removeSprite(effectSprite);
			effectSprite = null;
		}

		bonus = 0;
	}

	private static void initScroll(Model list, int width, int rows) {
		hudPath = list;
		scrollWidths = ObjectLoader.wrapText(list, null, width);
		scrollTotal = scrollWidths[0];
		ObjectLoader.setFont(canvas);
		// lines that fit into the area, at most the wrapped line count
		scrollVisible = rows / ObjectLoader.getLineHeight();
		scrollVisible = scrollVisible > scrollTotal ? scrollTotal : scrollVisible;
		scrollTop = 1;
	}

	private static void handleScroll() {
		if (keyPressed(513)) {
			resetInput(0);
			// Paging up never goes above line 1.
			if (scrollTop > scrollVisible) {
				scrollTop -= scrollVisible;
			} else {
				scrollTop = 1;
			}
		}

		if (keyPressed(32770)) {
			resetInput(0);
			// This pages down unless that would pass the end. Otherwise it clamps so the last page
			// ends on the final line. For example, with 12 lines, 5 visible and top 6: 6 + 10 - 1
			// = 15 >= 12, so top becomes 8 and lines 8..12 are shown.
			if (scrollTop + 2 * scrollVisible - 1 < scrollTotal) {
				scrollTop += scrollVisible;
			} else {
				scrollTop = scrollTotal - scrollVisible + 1;
			}
		}

	}

	private static void paintScroll(int x, int y, int h, int rowH) {
		if (hudPath != null) {
			ObjectLoader.setFont(canvas);
			// text block centred vertically in the box
			ObjectLoader.drawLines(hudPath, scrollWidths, scrollTop, scrollVisible, x, y + (h - rowH >> 1), 1);
		}

	}

	private static void paintScrollArrows(int y, int h) {
		MapLayer layer = spriteSheets[2];
		if (scrollTop > 1) {
			layer.drawFrame(0, ScreenInfo.width >> 1, y + 2, 0);
		}

		// The down arrow shows only while lines remain below the last visible one.
		if (scrollTop + scrollVisible - 1 < scrollTotal) {
			layer.drawFrame(2, ScreenInfo.width >> 1, y + h - 2, 0);
		}
	}

	private static void paintList(Painter g) {
		clearScreen(g);
		drawOverlay(g);
	}

	private static void accumulateTime() {
		if (paused3) {
			elapsed += frameDelta;
		}

	}

	/**
	 * Reading and writing must keep the same order and widths: three ints and then a short, 14
	 * bytes in all.
	 */
	private static void saveState(Effect out, boolean save) {
		if (save) {
			out.writeInt(elapsed);
			out.writeInt(remaining);
			out.writeInt(coins);
			out.writeShort(cheatCode);
		} else {
			elapsed = out.readInt();
			remaining = out.readInt();
			coins = out.readInt();
			cheatCode = out.readShort();
		}

	}

	/**
	 * Only the first set of a bit records it in newMask and resets idleTicks; repeated calls
	 * change nothing. bit should be 0..31, since Java masks int shift counts to 5 bits.
	 */
	static void setFlag(short bit) {
		if ((focusMask & 1 << bit) == 0) {
			focusMask |= 1 << bit;
			newMask |= 1 << bit;
			idleTicks = 0;
		}
	}

	private static void showMoreGames() {
		currentScreen = new MenuLoader(ScreenInfo.width, ScreenInfo.height);
		currentScreen.setSource(ResourceStore.open("/moregames"));
		Object[] items = new Object[5];
		items[0] = canvas;
		items[2] = highlightColor;
		items[3] = canvas;
		items[4] = highlightColor;
		items[1] = canvas;
		currentScreen.setFonts(items);
	}
}
