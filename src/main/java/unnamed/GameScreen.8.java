package unnamed;

public final class GameScreen implements Updatable, Drawable, Drawable2 {
	private static boolean paused = false;
	private static int frameDelta;
	private static int loadStep;
	private static int state;
	private static boolean paused2 = false;
	static int animTick;
	private static int animTick2;
	private static int cursorX = 0;
	private static int comboCount = 0;
	private static int animStepA;
	private static int animStepB;
	static Actor[] sprites = null;
	static int spriteCount2 = 0;
	static int blinkTick = 0;
	static Actor player;
	static Actor target;
	static Actor companion;
	static Actor hoverSprite;
	static int activeModes;
	static byte[] flagBytes = new byte[22];
	private static int stepLimit = 29;
	public static final short[] resourceIds =
	{
		241, 242, 244, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, -1, -1, -1, -1
	};
	public static int[] levelParams = null;
	public static final int[] levelIds = { 0, 1, 4 };
	public static int counter = 0;
	public static int counter2;
	
	private static boolean allReady;
	private static boolean hasSidePanel;
	private static int[][] hudLayout =
	{
		{ 278, 300, 1, 1, 13, 1, 10, 1, 7, 1, 12, 1, 5 },
		{ 279, 301, 2, 1, 12, 1, 6 },
		{ 280, 302, 3, 1, 11, 1, 7, 1, 8, 1, 9 },
	};
	private static byte[][] iconOffsets =
	{
		{ -1, -1 },
		{ 15, 1 },
		{ 15, 1, 7, -3, 10, -2, 12, -2 },
		{ 15, 1, 16, -1, 7, -3, 10, -2, 12, -2 },
		{ 16, -1, 7, -3, 10, -2, 12, -2 },
		{ 14, 1, 16, -1, 7, -3, 10, -2, 12, -2 }
	};
	private static short[][] actionTable =
	{
		{ 205, 170, 167, 168, 169, 171 },
		{ 172, 165, 207, 208 },
		{ 209, 210, 211, 212, 213 },
		{ 309, 310, 311, 312, 313, 314, 315, 316, 317 }
	};
	// Scratch rectangle
	static int[] cursorState = new int[4];
	
	public static int questCount;
	public static int stageCount;
	private static int[] hitRect;
	public static int gameScore;
	private static int itemCount;
	private static int cursorTick;
	private static Model messagePath;
	public static Object canvas;
	private static Object backgroundImage;
	private static int animOffset;
	private static short[] spriteOrder;
	static MapLayer[] spriteSheets;
	
	private static int stepCount;
	private static int loadIndex;
	private static short[] buttonMap;
	private static int[] optionTable;
	private static short[][] levelRanges;
	private static int buttonIndex;
	
	private static int dialogCount;
	private static byte[][] tileData;
	private static int zoneIndex;
	private static int currentLevel;
	private static int levelWidthPx;
	private static int levelHeightPx;
	private static byte[] collisionGrid;
	private static int collisionCols;
	private static int collisionRows;
	
	private static int startPalette;
	public static Renderer network;
	public static int cursorX2;
	private static int neighborCount;
	private static short nodeCount;
	private static short[] tableData;
	public static int foundKey;
	private static int cameraMode2;
	static int aiState;
	private static int modeTimer;
	private static short[] mapData;
	private static int[] slotLevels;
	private static int[] slotTargets;
	private static int[] slotStates;
	private static int[] slotTypes;
	private static int[][] slotScripts;
	private static int[] slotTimers;
	static int subState;
	
	public static boolean hitSpriteAt(int x, int y) {
		// The scan only covers indices from blinkTick up to spriteCount2. Sprites with flag 0x80
		// are skipped, as are sprites with none of the 0x4e000 bits.
		for (int idx = blinkTick; idx < spriteCount2; idx++) {
			if ((sprites[idx].flags & 0x80) != 0 || (sprites[idx].flags & 0x4e000) == 0) {
				continue;
			}
			int[] bounds;
			if (sprites[idx].kind == 31 || sprites[idx].kind == 32) {
				bounds = sprites[idx].getHitBounds();
			} else if (sprites[idx].kind == 12) {
				// Kind 12 gets a 12x12 box centred on its position, written into the shared
				// cursorState.
				bounds = makeRect(cursorState, sprites[idx].x - 6, sprites[idx].y - 6, 12, 12);
			} else {
				bounds = sprites[idx].getBounds();
			}
			// The hit margin is 6 pixels horizontally and 12 vertically around the box.
			if (bounds == null || x < bounds[0] - 6 || x >= bounds[2] + 6 || y < bounds[1] - 12 || y >= bounds[3] + 12) {
				continue;
			}
			hitRect = bounds;
			gameScore = idx;
			return true;
		}
		return false;
	}
	
	public static boolean isRectBlocked(int x1, int y1, int x2, int y2) {
		// Tiles are tested before sprites. On a tile hit, gameScore is -1 and hitRect is the
		// tile's pixel rectangle.
		if (hasTileCollision(x1, y1, x2, y2, 3))
			return true;
		if (hitsSpriteRect(x1, y1, x2, y2))
			return true;
		return false;
	}
	
	public static boolean hasTileCollision(int x1, int y1, int x2, int y2, int mask) {
		// x2 and y2 are exclusive. Example: x1=5, x2=17 covers tiles 0 to 2 (tileX2=3). The
		// clamping means an area wholly off the grid tests no tiles.
		int tileX1 = x1 / 8;
		int tileX2 = (x2 - 1) / 8 + 1;
		int tileY1 = y1 / 8;
		int tileY2 = (y2 - 1) / 8 + 1;
		if (tileX1 < 0)
			tileX1 = 0;
		if (tileX2 < 0)
			tileX2 = 0;
		if (tileX1 > collisionCols)
			tileX1 = collisionCols;
		if (tileX2 > collisionCols)
			tileX2 = collisionCols;
		if (tileY1 < 0)
			tileY1 = 0;
		if (tileY2 < 0)
			tileY2 = 0;
		if (tileY1 > collisionRows)
			tileY1 = collisionRows;
		if (tileY2 > collisionRows)
			tileY2 = collisionRows;
		int index = tileY1 * collisionCols + tileX1;
		// rowSkip moves the index from just past one row's span to the first column of the next
		// row.
		int rowSkip = collisionCols + tileX1 - tileX2;
		while (tileY1 < tileY2) {
			int col = tileX1;
			while (col < tileX2) {
				if ((collisionGrid[index] & mask) != 0) {
					// hitRect is set to the shared cursorState array, so it is overwritten by the
					// next makeRect on that array.
					makeRect(hitRect = cursorState, col << 3, tileY1 << 3, 8, 8);
					gameScore = -1;
					return true;
				}
				col++;
				index++;
			}
			tileY1++;
			index += rowSkip;
		}
		return false;
	}
	
	public static boolean hitsSpriteRect(int x1, int y1, int x2, int y2) {
		for (int idx = blinkTick; idx < spriteCount2; idx++) {
			int[] bounds;
			if (!matchesFilter(sprites[idx], 0) || (bounds = sprites[idx].getBounds()) == null) {
				continue;
			}
			if (x2 > bounds[0] && x1 < bounds[2] && y2 > bounds[1] && y1 < bounds[3]) {
				hitRect = bounds;
				gameScore = idx;
				return true;
			}
		}
		return false;
	}
	
	// Returns -1 when the move is free, otherwise the blocker's sprite index (-1 for tiles)
	public static int resolveMove(int fromX, int fromY, int toX, int toY) {
		// Positions carry 6 fractional bits, so >> 6 gives pixels. Subtraction binds before the
		// shift. Example: toX=1000 gives a box from 744>>6=11 to 1256>>6=19, 8 pixels wide.
		int fromTx = fromX >> 6;
		int fromTy = fromY >> 6;
		int toTx = toX >> 6;
		int toTy = toY >> 6;
		// Target bounds
		int toMinX = toX - 256 >> 6;
		int toMinY = toY - 256 >> 6;
		int toMaxX = toX + 256 >> 6;
		int toMaxY = toY + 256 >> 6;
		// Original bounds
		int fromMinX = fromX - 256 >> 6;
		int fromMinY = fromY - 256 >> 6;
		int fromMaxX = fromX + 256 >> 6;
		int fromMaxY = fromY + 256 >> 6;
		// Test bounds
		if (!isRectBlocked(toMinX, toMinY, toMaxX, toMaxY)) {
			// Free
			questCount = toX;
			stageCount = toY;
			return -1;
		}
		// The blocker index is saved here because every later isRectBlocked call overwrites
		// gameScore and hitRect.
		int prevSprite = gameScore;
		// Blocked: fall back to origin
		questCount = fromX;
		stageCount = fromY;
		// Slide
		if (fromTx == toTx) {
			// The same pixel column means a purely vertical move. The blocker's edges are copied
			// before the side probes replace hitRect.
			int hitA = hitRect[0];
			int hitB = hitRect[2];
			if (fromMaxX - 16 < hitA && !isRectBlocked(fromMinX - 2, fromMinY, fromMaxX - 2, fromMaxY) && !isRectBlocked(hitA - 1 - 8, toMinY, hitA - 1, toMaxY)) {
				// This nudges 2 pixels sideways and stores the result back in 1/64 units, e.g.
				// fromTx=50 gives 48<<6=3072.
				questCount = fromTx - 2 << 6;
				return prevSprite;
			}
			if (fromMinX + 16 > hitB && !isRectBlocked(fromMinX + 2, fromMinY, fromMaxX + 2, fromMaxY) && !isRectBlocked(hitB + 1, toMinY, hitA + 1 + 8, toMaxY)) {
				questCount = fromTx + 2 << 6;
				return prevSprite;
			}
		} else if (fromTy == toTy) {
			int hitA = hitRect[1];
			int hitB = hitRect[3];
			if (fromMaxY - 16 < hitA && !isRectBlocked(fromMinX, fromMinY - 2, fromMaxX, fromMaxY - 2) && !isRectBlocked(toMinX, hitA - 1 - 8, toMaxX, hitA - 1)) {
				stageCount = fromTy - 2 << 6;
				return prevSprite;
			}
			if (fromMinY + 16 > hitB && !isRectBlocked(fromMinX, fromMinY + 2, fromMaxX, fromMaxY + 2) && !isRectBlocked(toMinX, hitA + 1, toMaxX, hitA + 1 + 8)) {
				stageCount = fromTy + 2 << 6;
				return prevSprite;
			}
		} else if (!isRectBlocked(fromMinX, toMinY, fromMaxX, toMaxY)) {
			// For a diagonal move, the code first tries keeping the old x with the new y, then the
			// new x with the old y. If both are blocked, the position stays at the origin.
			stageCount = toY;
			return prevSprite;
		} else if (!isRectBlocked(toMinX, fromMinY, toMaxX, fromMaxY)) {
			questCount = toX;
			return prevSprite;
		}
		return prevSprite;
	}
	
	public static boolean isLineBlocked(int x1, int y1, int x2, int y2, int mask) {
		if (traceLine(x1, y1, x2, y2, 1))
			return true;
		if (traceSprites(x1, y1, x2, y2, mask))
			return true;
		return false;
	}
	
	private static boolean checkRange(int x1, int y1, int x2, int y2) {
		if (traceLine(x1, y1, x2, y2, 3))
			return true;
		if (traceSprites(x1, y1, x2, y2, 7))
			return true;
		return false;
	}
	
	/**
	 * Walks the 8-pixel tiles along the segment and returns true on the first tile whose collision
	 * byte shares a bit with mask. An end point outside the level also counts as blocked.
	 */
	public static boolean traceLine(int x1, int y1, int x2, int y2, int mask) {
		if (x1 < 0 || x1 >= levelWidthPx || x2 < 0 || x2 >= levelWidthPx || y1 < 0 || y1 >= levelHeightPx || y2 < 0 || y2 >= levelHeightPx) {
			return true; // Stop if out of bounds
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		int subX = x1 % 8;
		int subY = y1 % 8;
		int rowTiles;
		int index = (rowTiles = levelWidthPx / 8) * (y1 / 8) + x1 / 8;
		int tileStepX = 1;
		int tileStepY = rowTiles;
		if (dx < 0) {
			tileStepX = -1;
			dx = -dx;
			subX = 7 - subX;
		}
		if (dy < 0) {
			tileStepY = -rowTiles;
			dy = -dy;
			subY = 7 - subY;
		}
		// The error term is kept in eighths of a tile and doubled, which keeps it in integers. It
		// starts from the start point's offset inside its tile, mirrored when the step is
		// negative.
		int error = subY * dx - subX * dy << 1;
		int stepsLeft;
		int incErr;
		int incErrWrap;
		int minorStep;
		// After this branch, dy holds the longer axis length. minorStep is the index step along
		// the longer axis, and tileStepX is the step along the shorter one.
		if (dx > dy) {
			stepsLeft = dx + subX;
			incErr = dy << 3 << 1;
			incErrWrap = dx << 3 << 1;
			dy = dx;
			minorStep = tileStepX;
			tileStepX = tileStepY;
		} else {
			error = -error;
			stepsLeft = dy + subY;
			incErr = dx << 3 << 1;
			incErrWrap = dy << 3 << 1;
			minorStep = tileStepY;
		}
		int threshold = incErrWrap - dy;
		// stepsLeft counts pixels along the longer axis from the start tile's edge, and each pass
		// moves one tile. Example: dx=20 with subX=3 gives 23, so tiles are tested at 23 and 15,
		// and the walk stops at 7.
		for (; stepsLeft >= 8; stepsLeft -= 8) {
			if ((collisionGrid[index] & mask) != 0) {
				return true;
			}
			if ((error += incErr) >= threshold) {
				error -= incErrWrap;
				index += tileStepX;
				// The side tile entered by a shorter-axis step is tested only when the remaining
				// error is at least dy.
				if (Math.abs(error) >= dy && (collisionGrid[index] & mask) != 0) {
					return true;
				}
			}
			index += minorStep;
		}
		return false;
	}
	
	public static boolean traceSprites(int x1, int y1, int x2, int y2, int mask) {
		int dy = y2 - y1;
		int dx = x1 - x2;
		// The segment is treated as the line dy*x + dx*y + cross = 0, where dx is x1 - x2 rather
		// than x2 - x1. A point on the line gives 0, and the two sides give opposite signs.
		int cross = -y1 * dx - x1 * dy;
		int minX = x1;
		int maxX = x2;
		if (x1 > x2) {
			minX = x2;
			maxX = x1;
		}
		int minY = y1;
		int maxY = y2;
		if (y1 > y2) {
			minY = y2;
			maxY = y1;
		}
		hitRect = null;
		gameScore = -1;
		for (int idx = blinkTick; idx < spriteCount2; idx++) {
			Actor sprite;
			if ((sprite = sprites[idx]) == null || !matchesFilter(sprite, mask)) {
				continue;
			}
			int[] bounds;
			if (mask == 2 || mask == 3 || mask == 4 || mask == 5) {
				bounds = sprite.getCollisionBounds();
			} else {
				bounds = sprite.getBounds();
			}
			if (bounds == null) {
				continue;
			}
			int bx0 = bounds[0];
			int by0 = bounds[1];
			int bx1 = bounds[2];
			int by1 = bounds[3];
			if (bx0 > maxX || bx1 < minX || by0 > maxY || by1 < minY) {
				continue;
			}
			// ra, rb, rc and rd are the line function at corners (bx0,by0), (bx1,by0), (bx1,by1)
			// and (bx0,by1). qa and qb are its value at x = bx0 and x = bx1 before the y term is
			// added. These are int products of coordinates.
			int pa = bx0 * dy;
			int pb = by0 * dx;
			int pc = bx1 * dy;
			int pd = by1 * dx;
			int qa = cross + pa;
			int qb = qa + pc - pa;
			int ra = qa + pb;
			int rb = qb + pb;
			int rc = qb + pd;
			int rd = qa + pd;
			int best = Integer.MAX_VALUE;
			// Opposite signs at an edge's two corners mean the line crosses that edge. When dy is
			// 0, ra and rb are equal, so the division below is never reached. The same holds for
			// dx with rb/rc and ra/rd.
			if ((ra ^ rb) < 0)
				best = Math.min(Integer.MAX_VALUE, Math.abs((pb + cross) / dy - x1) + Math.abs(by0 - y1));
			if ((rc ^ rd) < 0)
				best = Math.min(best, Math.abs((pd + cross) / dy - x1) + Math.abs(by1 - y1));
			if ((rb ^ rc) < 0)
				best = Math.min(best, Math.abs(bx1 - x1) + Math.abs(qb / dx - y1));
			if ((ra ^ rd) < 0)
				best = Math.min(best, Math.abs(bx0 - x1) + Math.abs(qa / dx - y1));
			// Any crossing marks a hit, and best is not compared between sprites. The last crossed
			// sprite in index order ends up in hitRect and gameScore. A zero-length segment never
			// crosses.
			if (best < Integer.MAX_VALUE) {
				hitRect = bounds;
				gameScore = idx;
			}
		}
		if (hitRect != null)
			return true;
		return false;
	}
	
	/**
	 * An unknown mode, or a mode whose kind does not match, yields false. Mode 0 accepts every
	 * sprite.
	 */
	private static boolean matchesFilter(Actor sprite, int mode) {
		boolean result = false;
		boolean ok;
		switch (mode) {
			case 0: {
				ok = true;
				break;
			}
			case 1: {
				if (sprite.kind == 2)
					result = sprite.params[1] == 3 && sprite.state == 0;
				return result;
			}
			case 2: {
				return sprite.kind == 2;
			}
			case 3: {
				return (
					((
					((
					((
					((
					(
					sprite.kind == 12 ? true : false) || sprite.kind == 0 ? true : false) || sprite.kind == 33 ? true : false) || sprite.kind == 31 ? true : false) || sprite.kind == 32 ? true : false) || sprite.kind == 40 ? true : false)
				|| sprite.kind == 9 ? true : false)
				|| (sprite.kind == 2 && sprite.params[1] == 3 && sprite.state == 0) ? true : false)));
			}
			case 4: {
				return sprite.kind == 2;
			}
			case 5: {
				return (
					(
					((((sprite.kind == 12 ? true : false) || sprite.kind == 0 ? true : false) || sprite.kind == 9 ? true : false)
					|| (sprite.kind == 2 && sprite.params[1] == 3 && sprite.state == 0) ? true : false)));
			}
			case 6: {
				return (
					(
					(
					((sprite.kind == 40 ? true : false) || (sprite.kind == 2 && sprite.params[3] == 0) ? true : false)
					|| (sprite.kind == 2 && sprite.params[1] == 3 && sprite.state == 0) ? true : false)));
			}
			case 7: {
				if (sprite.kind == 2) {
					// Mode 7 reads Actor.itemIds indexed by params[5] and state, so both must be
					// within that table.
					ok = (counter2 & Actor.itemIds[sprite.params[5]][sprite.state] & 0x1000) == 0 && sprite.params[1] != 3;
					break;
				}
				return result;
			}
			default: {
				return result;
			}
		}
		result = ok;
		return result;
	}
	
	private static void refreshHud() {
		ObjectLoader.setCursor(cursorTick);
		ObjectLoader.setMode(6);
	}
	
	private static void drawHudText(int id, int x, int y, int z) {
		ObjectLoader.drawAt(ObjectLoader.lookupId(id, messagePath), x, y, z);
	}
	
	private static void showText(Model text, int x, int y) {
		ObjectLoader.drawMessage(text, x, y, 3);
	}
	
	private static int createIcon(int id, int x, int y, int w, int h) {
		short[] icon = ObjectLoader.createBuffer(ObjectLoader.lookupId(id, messagePath), null, w);
		ObjectLoader.fillBuffer(ObjectLoader.lookupId(id, messagePath), icon, 1, icon[0], x, y, h);
		return icon[0];
	}
	
	private static void drawItemList(Graphics graphics, int x, int y) {
		y += 7;
		ObjectLoader.setSurface(canvas);
		y += 14;
		for (int row = 0; row < itemCount; row++) {
			ObjectLoader.setCell(row, 0, messagePath);
			// The selected row gets a 14 pixel band across the view and is drawn on the background
			// surface.
			if (row == animOffset) {
				graphics.setColor(14407);
				graphics.fillRect(x - (Screen.viewWidth >> 1), y - 1, Screen.viewWidth, 14);
				ObjectLoader.setSurface(backgroundImage);
				ObjectLoader.drawMessage(messagePath, x, y, 1);
				ObjectLoader.setSurface(canvas);
			} else {
				ObjectLoader.drawMessage(messagePath, x, y, 1);
			}
			y += 14;
		}
		int slot = -1;
		if (state == 17)
			slot = 3;
		drawSprite(graphics, 4, slot);
	}
	
	private static void setSpriteState(int mode) {
		loadIndex = 0;
		stepCount = 0;
		for (int index = 0; index < 49; index++) {
			MapLayer layer;
			if ((layer = spriteSheets[index]) != null)
				layer.flags &= ~0x800; // Clear required flag
		}
		spriteSheets[2].flags |= 0x800; // Always required
		spriteSheets[14].flags |= 0x800; // Always required
		if (mode == 0) {
			spriteSheets[36].flags |= 0x800;
			spriteSheets[43].flags |= 0x800;
		} else if (mode == 1) {
			spriteSheets[36].flags |= 0x800;
			spriteSheets[43].flags |= 0x800;
			spriteSheets[1].flags |= 0x800;
			spriteSheets[0].flags |= 0x800;
			spriteSheets[12].flags |= 0x800;
		} else if (mode == 2) {
			spriteSheets[0].flags |= 0x800;
			spriteSheets[11].flags |= 0x800;
			spriteSheets[3].flags |= 0x800;
			spriteSheets[1].flags |= 0x800;
			spriteSheets[8].flags |= 0x800;
			spriteSheets[12].flags |= 0x800;
			spriteSheets[10].flags |= 0x800;
			spriteSheets[6].flags |= 0x800;
			if (sprites != null) {
				for (int index = 0; index < spriteCount2; index++) {
					sprites[index].resetState();
				}
			}
			if (startPalette >= 0) {
				spriteSheets[startPalette].flags |= 0x800;
			}
		}
		// spriteOrder holds pairs of a load argument and a sheet index. A sheet not required but
		// loaded (0x1000) is released. A required sheet not yet loaded adds one to stepCount.
		for (int index = 0; index < spriteOrder.length; index += 2) {
			MapLayer layer;
			if (((layer = spriteSheets[spriteOrder[index + 1]]).flags & 0x800) == 0) {
				if ((layer.flags & 0x1000) != 0) {
					layer.unload();
					System.gc();
					try {
						Thread.sleep(20L);
					} catch (Exception e1) {
					}
				}
			} else if ((layer.flags & 0x1000) == 0)
				stepCount++;
		}
	}
	
	private static void loadNext() throws InterruptedException {
		if (Runtime.getRuntime().freeMemory() / 1024L < 70L) {
			System.gc();
			Thread.sleep(100L);
		}
		while (loadIndex < spriteOrder.length) {
			MapLayer layer;
			// Each call loads at most one sheet, then breaks, so loading can be spread across
			// frames.
			if (((layer = spriteSheets[spriteOrder[loadIndex + 1]]).flags & 0x800) == 0 || (layer.flags & 0x1000) != 0) {
				loadIndex += 2;
				continue;
			}
			// An OutOfMemoryError is retried indefinitely with the partial load released and a 3
			// second wait between tries.
			int done = 0;
			while (done == 0) {
				try {
					System.gc();
					Thread.sleep(10L);
					layer.load(spriteOrder[loadIndex]);
					done = 1;
				} catch (OutOfMemoryError e1) {
					layer.unload();
					Thread.sleep(20L);
					System.gc();
					System.gc();
					Thread.sleep(3000L);
				}
			}
			loadIndex += 2;
			break;
		}
		System.gc();
	}
	
	private static boolean isBitClear(int bit) {
		if ((dialogCount & 1 << bit) == 0)
			return true;
		return false;
	}
	
	private static boolean isFocusClear(int bit) {
		if ((focusMask & 1 << bit) == 0)
			return true;
		return false;
	}
	
	private static int loadLevel(int button) {
		resetSlots();
		activeModes = 0;
		player = null;
		target = null;
		companion = null;
		hoverSprite = null;
		aiState = 0;
		modeTimer = 0;
		currentLevel = Integer.MIN_VALUE;
		counter2 = optionTable[button];
		foundKey = Integer.MIN_VALUE;
		stepLimit = 29;
		buttonIndex = button;
		if (levelParams == null) {
			levelParams = new int[3];
			counter = 0;
			int[] params;
			int length;
			if ((length = (params = levelParams).length) > 0)
				params[0] = -1;
			// This fills levelParams with -1 by doubling copies: 1, then 2 elements, clipped at
			// the length.
			for (int step = 1; step < length; step += step) {
				System.arraycopy(params, 0, params, step, length - step < step ? length - step : step);
			}
		}
		if (cameraMode2 == 1 || buttonIndex == 0) {
			for (int i = 0; i < levelIds.length; i++) {
				if ((counter2 & 1 << levelIds[i]) != 0)
					levelParams[i] = levelIds[i];
				else
					levelParams[i] = -1;
			}
		}
		try {
			// Each button has 9 shorts in buttonMap. Offsets 1, 2, 4, 5, 6 and 8 are read here and
			// in startLevel, with -1 meaning absent.
			int base = buttonIndex * 9;
			short[] range;
			for (int i2 = (range = levelRanges[buttonIndex + 1])[0]; i2 < range[1]; i2++) {
				loadSprite(i2);
			}
			short first;
			if ((first = buttonMap[base + 1]) != -1) {
				ByteReader reader;
				int count = (reader = new ByteReader(first)).size();
				neighborCount = 0;
				nodeCount = 0;
				// Each record is 7 bytes (short, byte, short, short) and fills 4 shorts of
				// tableData.
				for (int i2 = 0; i2 < count; i2 += 7) {
					short firstValue = reader.readShort();
					int read = reader.read();
					short second = reader.readShort();
					short third = reader.readShort();
					short secondCopy = second;
					int i3 = read;
					short firstCopy = firstValue;
					int i4 = nodeCount << 2;
					tableData[i4] = (short) firstCopy;
					tableData[i4 + 1] = (short) tileData[buttonIndex][i3 * 3];
					tableData[i4 + 2] = (short) secondCopy;
					tableData[i4 + 3] = (short) third;
					nodeCount++;
				}
				reader.close();
			}
			if (buttonMap[base + 2] != -1) {
				short second = buttonMap[base + 2];
				ByteReader reader;
				mapData = new short[(reader = new ByteReader(second)).size() >> 1];
				for (int i2 = 0; i2 < mapData.length; i2++) {
					mapData[i2] = reader.readShort();
				}
				reader.close();
				slotLevels = new int[2];
				slotTargets = new int[2];
				slotStates = new int[2];
				slotTypes = new int[2];
				slotScripts = new int[2][];
				slotTimers = new int[2];
			}
			short font;
			if ((font = buttonMap[base + 8]) != -1) {
				ObjectLoader.setFont(font);
			}
			short palette;
			if ((palette = buttonMap[base + 4]) > 0) {
				sendCommand4(palette, 0, 0);
				network.flush();
			}
			System.gc();
			// Returns the buttonMap base, or -1 if any step threw.
			return base;
		} catch (Exception e1) {
			return -1;
		}
	}
	
	private static void startLevel(int button) {
		currentScreen = null;
		resetMenuState();
		initSprites();
		paused3 = true;
		elapsed = 0;
		remaining = 0;
		coins = 0;
		cheatCode = 0;
		int base = loadLevel(button);
		initList(buttonMap[base + 5], buttonMap[base + 6]);
		changeState(10);
	}
	
	private static void restartLevel(int button) {
		currentScreen = null;
		foundKey = Integer.MIN_VALUE;
		resetMenuState();
		initSprites();
		loadLevel(button);
		if (cameraMode2 == 0)
			accessStore(1, false);
		else
			persistGame(false);
		openZone(zoneIndex, false);
	}
	
	private static short cheatCode;
	public static int coins;
	private static int remaining;
	private static int elapsed;
	public static int focusMask;
	private static MenuLoader currentScreen;
	private static boolean paused3 = false;
}
