package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Updatable, Drawable, Drawable2 {
    private static boolean paused = false;
    private static GameScreen instance;
    private static long lastTime;
    static long frameTime = 0L;
    private static boolean paused2 = false;
    private static Image background;
    private static Graphics renderer;
    private static final String[] saveKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
    /**
     * One column more than the view needs when rounded up, so a view that is not aligned to the
     * 32-pixel grid is still fully covered. For example, a view 240 wide gives (240 + 31) / 32 + 1
     * = 9 columns.
     */
    private static int gridCols = (Screen.mapViewWidth + 32 - 1) / 32 + 1;
    private static int gridRows = (Screen.mapViewHeight + 32 - 1) / 32 + 1;
    /**
     * The pixel size of the wrapping tile buffer: 9 columns give 288.
     */
    private static int cameraX = gridCols << 5;
    private static int cameraY = gridRows << 5;
    static int firstIndex;
    static int colIndex;
    private static int lastDx;
    private static int lastDy;
    private static int stillCount;
    private static boolean loaded;
    private static int mapTileX;
    private static int mapTileY;
    private static int mapBaseX;
    private static int mapBaseY;
    private static int cameraMode = 0;
    private static int cameraX2;
    private static int animTick2;
    private static int hitCount = 0;
    private static int cursorX = 0;
    private static int comboCount = 0;
    private static int focusY = 0;
    private static Actor activeSprite;
    private static int dragOffsetX;
    private static int animStepA;
    private static int animStepB;
    private static int scrollX;
    private static int scrollY2;
    static Actor[] sprites = null;
    static int spriteCount2 = 0;
    static int blinkTick = 0;
    private static int deadCount = 0;
    private static int nextId = 0;
    private static Actor[] spritePool;
    private static int poolCount;
    private static Actor[] activeSprites = null;
    private static int activeCount = 0;
    static Actor player;
    static Actor target;
    static Actor companion;
    static Actor hoverSprite;
    private static int playerX;
    private static int playerY;
    private static int playerFrame;
    private static int[] commandArgs = new int[4];
    static byte[] byteBuffer = new byte[22];
    private static int stepLimit = 29;
    public static int[] levelParams = null;
    public static int counter2;
    private static int[][] hudLayout = {{278, 300, 1, 1, 13, 1, 10, 1, 7, 1, 12, 1, 5}, {279, 301, 2, 1, 12, 1, 6},
            {280, 302, 3, 1, 11, 1, 7, 1, 8, 1, 9}};
    public static int comboCount2 = 0;
    public static int stageCount;
    public static int gameScore;
    private static int cursorTick;
    private static Object backgroundImage;
    static MapLayer[] spriteSheets;
    private static int buttonIndex;
    private static int dialogIndex;
    private static int dialogCount;
    private static byte[][] tileData;
    private static int lastLevel;
    private static int currentLevel;
    private static short[] mapCells;
    private static byte[] levelBytes;
    private static int levelCols;
    private static int levelRows;
    private static int startPalette;
    public static int cursorX2;
    private static byte[][] cacheData;
    private static byte[] cacheFlags;
    private static byte[] saveBuffer;
    public static int foundKey;
    private static int foundIndex;
    public static int scrollY3;
    public static int cameraY2;
    private static int cameraMode2;
    static int aiState;
    private static byte byteValue;
    private static boolean menuActive;
    private static int enabledFlags;
    private static int disabledFlags;
    static int activeEvents;
    private static int elapsed;
    private static int remaining;
    public static int coins;
    private static short cheatCode;
    public static int focusMask;

    /**
     * readGame reads these fields back in this exact order, so the two must change together. The
     * trailing cache block is present only when cameraMode2 is not 1, on both sides.
     */
    private static void writeGame(Effect out) {
        out.writeByte((byte) tileData[buttonIndex][currentLevel * 3]);
        out.writeInt(disabledFlags);
        out.writeInt(enabledFlags);
        out.writeInt(activeEvents);
        saveState(out, true);
        serializeGroup(out, true);
        serializeSlots(out, true);
        out.writeInt(foundKey);
        out.writeBytes(byteBuffer, byteBuffer.length);
        out.writeInt(counter2);
        for (int i = 0; i < 3; i++) {
            out.writeInt(levelParams[i]);
        }
        out.writeInt(player.savedState);
        out.writeInt(player.x);
        out.writeInt(player.y);
        out.writeByte(player.attributes[0]);
        out.writeBytes(cacheFlags, cacheFlags.length);
        if (cameraMode2 != 1) {
            for (int i = 0; i < 10; i++) {
                if (cacheData[i] == null) {
                    out.writeShort((short) 0);
                } else {
                    byte[] data = cacheData[i];
                    out.writeShort((short) data.length);
                    out.writeBytes(data, data.length);
                }
            }
        }
    }

    /**
     * levelParams must already hold at least three entries. The player's position goes to playerX
     * and playerY, not to the player actor.
     */
    private static void readGame(Effect in) {
        lastLevel = in.readByte();
        disabledFlags = in.readInt();
        enabledFlags = in.readInt();
        activeEvents = in.readInt();
        saveState(in, false);
        serializeGroup(in, false);
        serializeSlots(in, false);
        findTile(in.readInt());
        in.readBytes(byteBuffer.length, byteBuffer);
        counter2 = in.readInt();
        for (int i = 0; i < 3; i++) {
            levelParams[i] = in.readInt();
        }
        if (player == null) {
            player = obtainSprite(0);
        }
        player.restoreState(in.readInt());
        playerX = in.readInt();
        playerY = in.readInt();
        playerFrame = in.readByte();
        // Always reads 10 flag bytes, so cacheFlags must stay 10 bytes long for writeGame to
        // match.
        cacheFlags = in.readBytes(10, new byte[10]);
        if (cameraMode2 != 1) {
            for (int i = 0; i < 10; i++) {
                short length;
                // A zero length marks an empty cache slot. Any other value is the byte count that
                // follows.
                if ((length = in.readShort()) == 0) {
                    cacheData[i] = null;
                } else {
                    cacheData[i] = in.readBytes(length, new byte[length]);
                }
            }
        }
    }

    private static void resetSession() {
        dialogIndex = -1;
        dialogCount = 0;
        lastLevel = Integer.MIN_VALUE;
        focusMask = 0;
        resetDefaults();
    }

    private static void resetDefaults() {
        disabledFlags = 0;
        enabledFlags = 0;
        activeEvents = 0;
        elapsed = 0;
        remaining = 0;
        coins = 0;
        cheatCode = 0;
        // Integer.MIN_VALUE serves as the unset marker for these fields.
        foundKey = Integer.MIN_VALUE;
        foundIndex = Integer.MIN_VALUE;
        scrollY3 = Integer.MIN_VALUE;
        cameraY2 = Integer.MIN_VALUE;
        clearBytes(byteBuffer);
        counter2 = 0;
        levelParams = null;
        playerX = playerY = playerFrame = 0;
        stepLimit = 29;
        clearBytes(cacheFlags);
        for (int i = 0; i < 10; i++) {
            cacheData[i] = null;
        }
    }

    /**
     * Clears the saved-game markers and writes the options before deleting the game store, so the
     * options store no longer refers to a save. Any failure is ignored.
     */
    private static void deleteSaveStore() {
        try {
            dialogIndex = -1;
            lastLevel = -1;
            accessStore(0, true);
            RecordStore.deleteRecordStore(saveKeys[1]);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Store 0 holds the options, store 1 the saved game; records start with format version 2.
    private static void accessStore(int index, boolean write) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(saveKeys[index], true))
                    .enumerateRecords(null, null, false);
            if (write) {
                Effect out;
                (out = new Effect()).setBuffer(new byte[8192]);
                out.writeByte((byte) 2);
                int storeIndex = index;
                Effect sink = out;
                if (storeIndex == 0) {
                    sink.writeByte((byte) cursorTick);
                    sink.writeByte(byteValue);
                    sink.writeByte((byte) dialogIndex);
                    sink.writeShort((short) dialogCount);
                    sink.writeInt(focusMask);
                    sink.writeByte((byte) (menuActive ? 1 : 0));
                } else {
                    writeGame(sink);
                    // Records which button and level the saved game belongs to.
                    dialogIndex = buttonIndex;
                    lastLevel = currentLevel;
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), out.buffer, 0, out.size);
                } else {
                    store.addRecord(out.buffer, 0, out.size);
                }
                out.release();
                System.gc();
            } else if (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                Effect in;
                (in = new Effect()).setBuffer(store.getRecord(recordId));
                if (in.readByte() == 2) {
                    int storeIndex = index;
                    Effect source = in;
                    if (storeIndex == 0) {
                        cursorTick = source.readByte();
                        byteValue = source.readByte();
                        dialogIndex = source.readByte();
                        dialogCount = source.readShort();
                        focusMask = source.readInt();
                        menuActive = source.readByte() == 1;
                    } else {
                        readGame(source);
                    }
                }
                in.release();
                System.gc();
            }
            enumeration.destroy();
        } catch (Exception e) {
            if (!write) {
                resetSession();
            }
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Keeps an in-memory snapshot in saveBuffer using the same layout as a record body, without
     * the version byte.
     */
    private static void persistGame(boolean write) {
        if (write) {
            Effect out;
            (out = new Effect()).setBuffer(saveBuffer);
            writeGame(out);
            out.release();
            System.gc();
            return;
        }
        Effect in;
        (in = new Effect()).setBuffer(saveBuffer);
        readGame(in);
        System.gc();
    }

    // Scrolls the wrapping tile buffer to follow the camera, redrawing only the strips that came into view.
    private static void clearSprites() {
        // The X pass runs first, then the Y pass, and the Y strips are drawn with the mapBaseX and
        // mapTileX just updated. If either axis moved a whole buffer width or more, loaded is set
        // true and both passes give way to the full redraw at the end.
        if (!loaded) {
            int dx;
            // dx is how far the view's left edge sits from the buffer's first map column, in
            // pixels. When it is negative, (31 - dx) / 32 rounds the gap up to whole columns. For
            // example, dx = -40 gives 71 / 32 = 2 columns.
            if ((dx = firstIndex - (mapTileX << 5)) < 0) {
                int cols;
                if ((cols = (31 - dx) / 32) >= gridCols) {
                    loaded = true;
                } else {
                    // mapBaseX is the buffer column that holds map column mapTileX, so the buffer
                    // wraps around at that column. When it goes below zero, the new columns are
                    // split between the start and the end of the buffer.
                    mapBaseX -= cols;
                    mapTileX -= cols;
                    if (mapBaseX < 0) {
                        int part;
                        if ((part = cols + mapBaseX) != 0) {
                            addSprite(0, part, mapTileX - mapBaseX);
                        }
                        addSprite(mapBaseX += gridCols, cols - part, mapTileX);
                    } else {
                        addSprite(mapBaseX, cols, mapTileX);
                    }
                }
            } else if (dx > cameraX - Screen.mapViewWidth) {
                int cols;
                if ((cols = (dx - (cameraX - Screen.mapViewWidth) + 31) / 32) >= gridCols) {
                    loaded = true;
                } else {
                    int part;
                    // A part of zero or more means the new columns run past the buffer's last
                    // column. They fill up to the end of the buffer, and the remaining part wraps
                    // to column 0.
                    if ((part = mapBaseX + cols - gridCols) >= 0) {
                        addSprite(mapBaseX, gridCols - mapBaseX, mapTileX + gridCols);
                        if (part != 0) {
                            addSprite(0, part, mapTileX + gridCols + gridCols - mapBaseX);
                        }
                        mapBaseX = part;
                    } else {
                        addSprite(mapBaseX, cols, mapTileX + gridCols);
                        mapBaseX += cols;
                    }
                    mapTileX += cols;
                }
            }
        }
        if (!loaded) {
            int dy;
            // The same wrap logic as the X pass, applied to rows with mapBaseY and mapTileY.
            if ((dy = colIndex - (mapTileY << 5)) < 0) {
                int rows;
                if ((rows = (31 - dy) / 32) >= gridRows) {
                    loaded = true;
                } else {
                    mapBaseY -= rows;
                    mapTileY -= rows;
                    if (mapBaseY < 0) {
                        int part;
                        if ((part = rows + mapBaseY) != 0) {
                            drawColumnStrip(0, part, mapTileY - mapBaseY);
                        }
                        drawColumnStrip(mapBaseY += gridRows, rows - part, mapTileY);
                    } else {
                        drawColumnStrip(mapBaseY, rows, mapTileY);
                    }
                }
            } else if (dy > cameraY - Screen.mapViewHeight) {
                int rows;
                if ((rows = (dy - (cameraY - Screen.mapViewHeight) + 31) / 32) >= gridRows) {
                    loaded = true;
                } else {
                    int part;
                    if ((part = mapBaseY + rows - gridRows) >= 0) {
                        drawColumnStrip(mapBaseY, gridRows - mapBaseY, mapTileY + gridRows);
                        if (part != 0) {
                            drawColumnStrip(0, part, mapTileY + gridRows + gridRows - mapBaseY);
                        }
                        mapBaseY = part;
                    } else {
                        drawColumnStrip(mapBaseY, rows, mapTileY + gridRows);
                        mapBaseY += rows;
                    }
                    mapTileY += rows;
                }
            }
        }
        if (loaded) {
            loaded = false;
            // On a full redraw the first column and row are clamped so the buffer never reads past
            // the map's right or bottom edge. The wrap origin then goes back to 0,0.
            if ((mapTileX = firstIndex / 32) > levelCols - gridCols) {
                mapTileX = levelCols - gridCols;
            }
            if ((mapTileY = colIndex / 32) > levelRows - gridRows) {
                mapTileY = levelRows - gridRows;
            }
            mapBaseX = 0;
            mapBaseY = 0;
            drawTileBlock(0, 0, gridCols, gridRows, mapTileX, mapTileY);
        }
    }

    /**
     * Redraws y buffer columns, starting at buffer column x, with map columns starting at w. When
     * mapBaseY > 0, buffer rows 0..mapBaseY-1 hold the lower map rows, so the strip is drawn in
     * two pieces.
     */
    private static void addSprite(int x, int y, int w) {
        if (mapBaseY > 0) {
            drawTileBlock(x, 0, y, mapBaseY, w, mapTileY + gridRows - mapBaseY);
            drawTileBlock(x, mapBaseY, y, gridRows - mapBaseY, w, mapTileY);
            return;
        }
        drawTileBlock(x, 0, y, gridRows, w, mapTileY);
    }

    /**
     * Redraws y buffer rows, starting at buffer row x, with map rows starting at h. The pieces are
     * split at mapBaseX, the same way addSprite splits at mapBaseY.
     */
    private static void drawColumnStrip(int x, int y, int h) {
        if (mapBaseX > 0) {
            drawTileBlock(0, x, mapBaseX, y, mapTileX + gridCols - mapBaseX, h);
            drawTileBlock(mapBaseX, x, gridCols - mapBaseX, y, mapTileX, h);
            return;
        }
        drawTileBlock(0, x, gridCols, y, mapTileX, h);
    }

    /**
     * The arguments are in tiles: a buffer block at tx,ty of size tw by th, filled from map cell
     * mx,my. The clip keeps both the tiles and the actors painted afterwards inside the block.
     */
    private static void drawTileBlock(int tx, int ty, int tw, int th, int mx, int my) {
        int px = tx << 5;
        int py = ty << 5;
        int pw = tw << 5;
        int ph = th << 5;
        int dx = mx << 5;
        int dy = my << 5;
        renderer.setClip(px, py, pw, ph);
        MapLayer.bind(renderer);
        if (tw == 1) {
            int end = py + ph;
            int cell = mx + my * levelCols;
            int yy = py;
            while (yy < end) {
                drawTile(cell, px, yy);
                yy += 32;
                cell += levelCols;
            }
        } else if (th == 1) {
            int end = px + pw;
            int cell = mx + my * levelCols;
            int xx = px;
            while (xx < end) {
                drawTile(cell, xx, py);
                xx += 32;
                cell++;
            }
        } else {
            int endX = px + pw;
            int endY = py + ph;
            int cell = mx + my * levelCols;
            int yy = py;
            while (yy < endY) {
                int c = cell;
                int xx = px;
                while (xx < endX) {
                    drawTile(c, xx, yy);
                    xx += 32;
                    c++;
                }
                yy += 32;
                cell += levelCols;
            }
        }
        // Background actors overlapping the redrawn block are painted into the buffer too.
        int rx = dy, ry = dx, rw = ph, rh = pw, ox = py, oy = px;
        // firstIndex and colIndex are switched for the duration of the paint so that actors land
        // at buffer coordinates. They are restored afterwards because they are the live camera
        // position.
        int savedX = firstIndex, savedY = colIndex;
        firstIndex = ry - oy;
        colIndex = rx - ox;
        for (int k = 0; k < spriteCount2; k++) {
            Actor sprite;
            if ((sprite = sprites[k]).layer == 0 && sprite.kind == 3) {
                int[] bounds = sprite.getBounds();
                // ry and rx hold the block's map-pixel x and y. bounds is compared as left, top,
                // right, bottom in map pixels, with touching edges counted as overlap.
                if (ry + rh >= bounds[0] && ry <= bounds[2] && rx + rw >= bounds[1] && rx <= bounds[3]) {
                    sprite.paint(renderer);
                }
            }
        }
        firstIndex = savedX;
        colIndex = savedY;
    }

    private static void drawTile(int cell, int x, int y) {
        int offset;
        // Each cell takes two bytes, a tile number and a flags byte. Cells outside levelBytes are
        // skipped and draw nothing.
        if ((offset = cell << 1) >= 0 && offset < levelBytes.length) {
            int tile;
            // Tile 0xFF draws nothing, so whatever the buffer held there stays. A negative
            // mapCells entry paints a black square instead.
            if ((tile = levelBytes[offset] & 0xFF) != 0xFF) {
                short index;
                if ((index = mapCells[tile]) >= 0) {
                    // Flag bits select the tile's flip/rotation, which shifts its anchor corner.
                    int flags = levelBytes[offset + 1] & 0xFF;
                    if ((flags & 4) != 0) {
                        if ((flags & 1) != 0) {
                            y += 32;
                        }
                        if ((flags & 2) == 0) {
                            x += 32;
                        }
                    } else {
                        if ((flags & 1) != 0) {
                            x += 32;
                        }
                        if ((flags & 2) != 0) {
                            y += 32;
                        }
                    }
                    spriteSheets[startPalette].drawFrame(index, x, y, flags);
                    return;
                }
                renderer.setColor(0);
                renderer.fillRect(x, y, 32, 32);
            }
            return;
        }
    }

    /**
     * With clamp set, the camera moves at most 32 pixels per axis per call.
     */
    private static void setCameraTarget(int x, int y, boolean clamp) {
        if (clamp) {
            if (x > firstIndex + 32) {
                x = firstIndex + 32;
            }
            if (x < firstIndex - 32) {
                x = firstIndex - 32;
            }
            if (y > colIndex + 32) {
                y = colIndex + 32;
            }
            if (y < colIndex - 32) {
                y = colIndex - 32;
            }
        }
        firstIndex = x;
        colIndex = y;
    }

    /**
     * Keeps the wanted scroll within 0..cameraX2 and 0..animTick2, and stores it in hitCount and
     * cursorX, which the camera modes ease toward.
     */
    private static void clampScroll(int x, int y) {
        int sx = x;
        if (x < 0) {
            sx = 0;
        }
        if (sx > cameraX2) {
            sx = cameraX2;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > animTick2) {
            y = animTick2;
        }
        scrollX = sx;
        scrollY2 = y;
        hitCount = scrollX;
        cursorX = scrollY2;
    }

    /**
     * Snaps the camera to the player, leading in the facing direction, and then leaves the
     * player-following mode to take over: 5 while aiState is 1, otherwise 0.
     */
    private static void centerOnPlayer(boolean followPlayer) {
        if (followPlayer) {
            byte facing = player.attributes[0];
            comboCount = player.x;
            focusY = player.y - 32;
            clampScroll(comboCount + Actor.offsetX[facing] * Layout.lookAheadX - Screen.cameraViewWidth / 2,
                    focusY + Actor.offsetY[facing] * Layout.lookAheadY - Screen.cameraViewHeight / 2);
            firstIndex = hitCount;
            colIndex = cursorX;
        }
        if (aiState == 1) {
            cameraMode = 5;
            return;
        }
        cameraMode = 0;
    }

    /**
     * Only sets the goal; mode 1 then eases toward it. focusCamera also jumps there at once.
     */
    private static void snapCameraTo(int x, int y) {
        comboCount = 0;
        focusY = 0;
        clampScroll(x - Screen.cameraViewWidth / 2, y - Screen.cameraViewHeight / 2);
        cameraMode = 1;
    }

    private static void focusCamera(int x, int y) {
        comboCount = 0;
        focusY = 0;
        clampScroll(x - Screen.cameraViewWidth / 2, y - Screen.cameraViewHeight / 2);
        firstIndex = hitCount;
        colIndex = cursorX;
        cameraMode = 2;
    }

    private static void followSprite(Actor sprite, int offsetX, int offsetY) {
        activeSprite = sprite;
        dragOffsetX = offsetX;
        animStepA = offsetY;
        cameraMode = 3;
    }

    private static void applyCameraMode() {
        switch (cameraMode) {
            case 0:
                if (player != null) {
                    byte facing = player.attributes[0];
                    comboCount = player.x;
                    focusY = player.y - 32;
                    clampScroll(comboCount + Actor.offsetX[facing] * Layout.lookAheadX - Screen.cameraViewWidth / 2,
                            focusY + Actor.offsetY[facing] * Layout.lookAheadY - Screen.cameraViewHeight / 2);
                    // The wanted step is a quarter of the distance to the clamped target.
                    // stillCount then ramps that step up over ten frames. For example, dx = 40
                    // with stillCount 3 moves 12 pixels. setCameraTarget caps every step at 32
                    // pixels per axis.
                    int dx = (3 * firstIndex + hitCount >> 2) - firstIndex;
                    int dy = (3 * colIndex + cursorX >> 2) - colIndex;
                    // A sudden jump in the wanted movement restarts the ease-in.
                    if (Math.abs(lastDx) << 1 < Math.abs(dx) || Math.abs(lastDy) << 1 < Math.abs(dy)) {
                        stillCount = 0;
                    }
                    if (stillCount < 10) {
                        stillCount++;
                    }
                    int nx, ny;
                    if (stillCount >= 10) {
                        nx = firstIndex + dx;
                        ny = colIndex + dy;
                    } else {
                        nx = firstIndex + dx * stillCount / 10;
                        ny = colIndex + dy * stillCount / 10;
                    }
                    lastDx = dx;
                    lastDy = dy;
                    setCameraTarget(nx, ny, true);
                    return;
                }
                break;
            case 1:
                comboCount = 0;
                focusY = 0;
                // Eases one eighth of the remaining distance per call. For example, from 0 toward
                // 80 the camera moves to 10, then to 18.
                setCameraTarget(7 * firstIndex + hitCount >> 3, 7 * colIndex + cursorX >> 3, true);
                return;
            case 2:
                comboCount = 0;
                focusY = 0;
                setCameraTarget(firstIndex + hitCount >> 1, colIndex + cursorX >> 1, true);
                return;
            case 3:
                // activeSprite must be set by followSprite before this mode runs.
                comboCount = activeSprite.x;
                focusY = activeSprite.y - 32;
                clampScroll(comboCount + dragOffsetX - Screen.cameraViewWidth / 2,
                        focusY + animStepA - Screen.cameraViewHeight / 2);
                setCameraTarget(3 * firstIndex + hitCount >> 2, 3 * colIndex + cursorX >> 2, true);
                return;
            case 4:
                if (animStepB == 0) {
                    firstIndex = hitCount;
                    colIndex = cursorX;
                    cameraMode = 2;
                    return;
                }
                comboCount = 0;
                focusY = 0;
                // Each call covers 1/animStepB of the remaining distance, so the call made with
                // animStepB 1 lands exactly on the target. The next call, with animStepB 0, then
                // hands over to mode 2. This mode is not clamped to 32 pixels.
                setCameraTarget(((animStepB - 1) * firstIndex + hitCount) / animStepB,
                        ((animStepB - 1) * colIndex + cursorX) / animStepB, false);
                animStepB--;
                return;
            case 5:
                if (player != null) {
                    // With a target in view, the camera centres between the player and the target.
                    // When the player is higher, the top of the player's current frame is used, so
                    // the whole figure stays in view. An animationIndex of 0 or less falls back to
                    // frame 4.
                    if (aiState == 1 && target != null && target.isVisible()) {
                        comboCount = player.x + target.x >> 1;
                        focusY = player.y + target.y >> 1;
                        MapLayer sheet = spriteSheets[player.sheetIndex];
                        int frame;
                        if ((frame = player.animationIndex) <= 0) {
                            frame = 4;
                        }
                        short index = sheet.animationFrames[frame];
                        sheet.computeBounds(sheet.frameIndices[index] & 0xFF, player.x, player.y, player.orientation);
                        int[] bounds = MapLayer.bounds;
                        if (player.y < target.y) {
                            focusY = bounds[1] + target.y >> 1;
                        }
                    } else {
                        comboCount = player.x;
                        focusY = player.y;
                    }
                    clampScroll(comboCount - Screen.cameraViewWidth / 2, focusY - Screen.focusViewHeight / 2);
                    setCameraTarget(3 * firstIndex + hitCount >> 2, 3 * colIndex + cursorX >> 2, true);
                    return;
                }
                break;
            case 6:
                comboCount = player.x;
                focusY = player.y - 35;
                clampScroll(comboCount - Screen.cameraViewWidth / 2, focusY - Screen.cameraViewHeight / 2);
                setCameraTarget(7 * firstIndex + hitCount >> 3, 7 * colIndex + cursorX >> 3, true);
                break;
        }
    }

    /**
     * All 200 actors are created up front; obtainSprite only hands them out afterwards.
     */
    private static void initSprites() {
        sprites = new Actor[200];
        spriteCount2 = 0;
        blinkTick = 0;
        deadCount = 0;
        poolCount = 0;
        spritePool = new Actor[200];
        for (int i = 0; i < 200; i++) {
            spritePool[i] = new Actor(Integer.MIN_VALUE);
        }
    }

    private static void clearLayers() {
        sprites = null;
        player = null;
        target = null;
        companion = null;
        hoverSprite = null;
        spriteCount2 = 0;
        blinkTick = 0;
        deadCount = 0;
        spritePool = null;
        poolCount = 0;
    }

    private static boolean isActiveSprite(Actor sprite) {
        if (player != null && player == sprite) {
            return true;
        }
        for (int i = 0; i < activeCount; i++) {
            if (activeSprites[i] != null && activeSprites[i] == sprite) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands out pool actors in order. poolCount is the number currently in use.
     */
    static Actor obtainSprite(int type) {
        Actor sprite;
        (sprite = poolCount >= 200 ? null : spritePool[poolCount++]).reset(type);
        return sprite;
    }

    /**
     * Returns the slot used, or -1 when all 200 slots are taken. nextId is kept above every
     * registered id, so createSpriteId never reuses a live one.
     */
    static int registerSprite(Actor sprite) {
        if (spriteCount2 >= 200) {
            return -1;
        }
        int slot = spriteCount2;
        sprites[slot] = sprite;
        spriteCount2++;
        if (nextId <= sprite.id) {
            nextId = sprite.id + 1;
        }
        return slot;
    }

    static void removeSprite(Actor sprite) {
        for (int i = 0; i < spriteCount2; i++) {
            if (sprites[i].linkedActor != null && sprites[i].linkedActor == sprite) {
                sprites[i].linkedActor = null;
            }
            if (sprites[i] == sprite) {
                if (target == sprites[i]) {
                    sprites[i].setTargeted(false);
                    target = null;
                }
                // The last actor is moved into the freed slot, so the order of sprites is not
                // preserved.
                sprites[i] = null;
                spriteCount2--;
                sprites[i] = sprites[spriteCount2];
                sprites[spriteCount2] = null;
                // Actors still referenced elsewhere are not returned to the pool.
                if (!isActiveSprite(sprite)) {
                    Actor removed = sprite;
                    for (int j = 0; j < poolCount; j++) {
                        if (spritePool[j] == removed) {
                            poolCount--;
                            // The freed actor is swapped to just past the used part of the pool,
                            // so it is the next one handed out.
                            Actor swap = spritePool[j];
                            spritePool[j] = spritePool[poolCount];
                            spritePool[poolCount] = swap;
                            removed.scriptData = null;
                            removed.attributes = null;
                            removed.pathData = null;
                            break;
                        }
                    }
                }
            }
        }
    }

    public static Actor findSpriteById(int id) {
        // 16000 is the player's id. The search runs newest first.
        if (id == 16000) {
            return player;
        }
        if (id < 0) {
            return null;
        }
        for (int i = spriteCount2 - 1; i >= 0; i--) {
            if (sprites[i].id == id) {
                return sprites[i];
            }
        }
        return null;
    }

    static int createSpriteId(int type) {
        int id = nextId;
        Actor sprite;
        (sprite = obtainSprite(type)).id = id;
        sprite.status = 0;
        if (registerSprite(sprite) >= 0) {
            return id;
        }
        return -1;
    }

    private static boolean allSpritesIdle() {
        // Actors below index blinkTick are not checked.
        for (int i = blinkTick; i < spriteCount2; i++) {
            Actor sprite;
            if (sprites[i] != null && (sprite = sprites[i]).isActive() && !sprite.isFinished()) {
                return false;
            }
        }
        return true;
    }

    private static void clearTiles() {
        for (int i = 0; i < activeCount; i++) {
            if (activeSprites[i] != null) {
                removeSprite(activeSprites[i]);
            }
        }
    }

    private static void renderFrame(Graphics g, int x, int y, int w) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        // Integer.MIN_VALUE for x skips the text line, and -1 skips either corner icon.
        if (x != Integer.MIN_VALUE) {
            TextRenderer.setFont(backgroundImage);
            drawHudLine(x, Strings.textX, 18, 1);
        }
        drawSprite(g, y, w);
    }

    private static void drawSprite(Graphics g, int x, int y) {
        MapLayer layer = spriteSheets[14];
        MapLayer.bind(g);
        int dx = 0;
        if (y != -1) {
            // The right icon is drawn 12 pixels in from the right edge, and both icons sit 12
            // pixels above the bottom.
            dx = Screen.screenWidth - 12;
        }
        if (x != -1) {
            layer.drawFrame(x, 0, Screen.screenHeight - 12, 0);
        }
        if (y != -1) {
            layer.drawFrame(y, dx, Screen.screenHeight - 12, 0);
        }
    }

}
