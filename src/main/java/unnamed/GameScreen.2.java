package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * A single static state machine. runFrame advances the current state once per call, and render
 * draws the frame.
 */
public final class GameScreen implements Updatable, Drawable, Drawable2 {

    private static boolean   started         = false;
    private static int       frameDelta;
    private static GameScreen instance;
    static int               dragState;
    private static int       loadStep;
    private static int       mapWidth;
    private static int       mapHeight;
    private static int       holdTimer;
    private static long      lastTime;
    static long              frameTime       = 0L;
    private static int       routeCount;
    private static int       nextState;
    private static int       state;
    private static int       maxRows;
    private static int       pendingAction;
    private static boolean   repaintPending  = false;
    private static OffscreenImage    background;
    private static OffscreenGraphics renderer;
    private static final String[] saveKeys   = {"HPDH_OPTIONS", "HPDH_SAVE"};
    /**
     * Whole 32-pixel tiles covering the buffer plus one spare tile. A 240-pixel buffer gives (240
     * + 31) / 32 + 1 = 9 columns.
     */
    private static int       gridCols        = (ScreenInfo.bufferWidth + 32 - 1) / 32 + 1;
    private static int       gridRows        = (ScreenInfo.bufferHeight + 32 - 1) / 32 + 1;
    /**
     * The offscreen buffer size in pixels, created in case 0. For example, 9 columns give 288
     * pixels.
     */
    private static int       cameraX         = gridCols << 5;
    private static int       cameraY         = gridRows << 5;
    static int               firstIndex;
    static int               colIndex;
    private static boolean   loaded;
    private static int       cameraX2;
    private static int       animTick2;
    private static int       cursorX         = 0;
    private static int       comboCount      = 0;
    private static int       focusY          = 0;
    private static int       animStepA;
    static Actor[]  sprites         = null;
    static int      spriteCount2          = 0;
    static int      blinkTick             = 0;
    private static int              deadCount       = 0;
    private static Actor[]  activeSprites   = null;
    private static int              activeCount     = 0;
    static Actor    player;
    static Actor    target;
    static Actor    companion;
    static Actor    hoverSprite;
    private static int       playerX;
    private static int       playerY;
    private static int       playerFrame;
    /**
     * Entry 0 is the sprite id the player spawns at. Entries 1 and 2 place type 9 sprites.
     */
    private static int[]     commandArgs     = new int[4];
    static int            activeModes;
    /**
     * This is an index into the active item list, and -1 means none is locked.
     */
    private static int              lockedIndex     = -1;
    static byte[]   byteBuffer                = new byte[22];
    private static Model     extraBuffer     = new Model();
    private static boolean   musicOn         = true;
    private static int              activeItem      = -1;
    private static int       borderHeight    = 0;
    private static int              dragY2          = 0;
    public static int     counter         = 0;
    public static int     counter2;
    private static boolean[] selectedFlags;
    private static boolean   editing;
    private static int              fadeMode;
    private static int              fadeTarget;
    private static int       fadeState;
    private static int              hudTimer        = 0;
    private static int       loadTotal       = 0;
    public static int     comboCount2     = 0;
    /**
     * Two codes per menu, indexed as (menu << 1) + choice.
     */
    private static short[] cursorFrames      = new short[]
                                             { 189, 171, 189, 178, 189, 178, 327, 178 };
    /**
     * There are four menus, chosen by hpArray[stackTop]. Each entry is a command code for
     * handleCommand, and menuItemIndex[stackTop] picks the row.
     */
    private static short[][] actionTable     = new short[][]
                                             { { 205, 170, 167, 168, 169, 171 }, { 172, 165, 207, 208 },
            { 209, 210, 211, 212, 213 },
            { 309, 310, 311, 312, 313, 314, 315, 316, 317 } };
    private static int       stackTop;
    private static int              scrollOffset;
    private static int       blinkPhase;
    private static boolean   isLastPage;
    private static int[]     hpArray          = new int[4];
    private static int[]     menuItemIndex    = new int[4];
    /**
     * Filled in case 0 from resource 0, with one entry for each index from 0 to 90.
     */
    private static int[] angleTable           = new int[91];
    private static int[][]   levelThresholds  = { null, null, { 10000 }, null, { 4142, 10000, 24142 }, null,
            { 2679, 5773, 10000, 17320, 37320 } };
    public static int     stageCount;
    public static int     gameScore;
    private static int       itemCount;
    private static int       cursorTick;
    private static Model     messagePath;
    public static Object  canvas;
    private static Object    highlightColor;
    private static Object    backgroundImage;
    private static Object    dataHolder;
    private static int       animOffset;
    private static short[] spriteDefs;
    private static byte[]    paletteMap;
    static MapLayer[] spriteSheets;
    private static int       stepCount;
    private static short[] buttonMap;
    private static int       buttonIndex;
    private static int       dialogIndex;
    private static int       dialogCount;
    private static int               currentLevel;
    private static int               nextLevelId;
    private static int               levelDataStart;
    private static int              spriteDataStart;
    private static int       paletteSize;
    private static short[] mapCells;
    private static byte[]    levelBytes;
    private static int       levelCols;
    private static int        levelRows;
    private static int        levelCellCount;
    private static int        levelWidthPx;
    private static int        levelHeightPx;
    private static byte[]    collisionGrid;
    private static int       collisionCols;
    private static int       collisionRows;
    private static int              startPalette;
    public static Renderer network;
    private static int              progress;
    private static byte[][] cacheData;
    private static byte[]    cacheFlags;
    private static short          nextSpriteId;
    private static int              cameraMode2     = 0;
    static int              aiState;
    private static int              modeTimer;
    static int              pauseTimer;
    static boolean               debugFlag2;
    private static short[] mapData;
    private static int[]     slotTargets;
    private static int[]     slotStates;
    private static int[]     slotTypes;
    private static int[][]   slotScripts;
    private static int[]     slotTimers;
    private static int              combatPhase     = 0;
    private static int       combatTarget;
    private static int              tickCount       = 0;
    private static byte      byteValue        = 0;
    private static SoundPlayer2 resources;
    private static int              cursorHold      = 0;
    public static int     selection       = 0;
    static int              pendingFlags;
    private static Actor previousTargetSprite;
    private static Actor effectSprite;
    private static Model     bossPath;
    static int              subState;
    private static int              blinkCounter;
    private static int              holdCounter     = 0;
    private static int              dragStartX;
    private static int              dragStartY;
    private static int              newMask;
    private static int              idleTicks;
    private static MenuLoader menuLoader;

    /**
     * Synchronized so frame updates never run concurrently. The increments happen before the
     * switch, so states see this frame's counts.
     */
    private static synchronized void runFrame() {
        // Any exception abandons the rest of this frame silently. The next frame starts again at
        // the top with the same state.
        try {
            repaintPending = false;
            routeCount++;
            // case 11 reads nextState after this increment as its step index. Because it grows
            // once per call, each loading step runs on its own frame.
            nextState++;
            if (needsRefresh()) {
                resources.setMode(1);
                refreshSection(3, true);
                resources.setMode(0);
            }
            switch (state) {
            case 0:
                background = ObjectLoader.createBuffer(cameraX, cameraY);
                renderer = background.getGraphics();
                for (int idx = 0; idx < 49; idx++) {
                    spriteSheets[idx] = new MapLayer(
                            spriteDefs[idx]);
                }
                byte[] table = ByteReader.loadBytes(0);
                int off = 0;
                // little-endian 32-bit values
                for (int idx = 0; idx < angleTable.length; idx++) {
                    angleTable[idx] = ((table[off] & 0xFF) | ((table[off + 1] & 0xFF) << 8)
                            | ((table[off + 2] & 0xFF) << 16) | ((table[off + 3] & 0xFF) << 24));
                    off += 4;
                }
                itemCount = ObjectLoader.readCount(ResourceUtil.open("/hdr"));
                messagePath = new Model("");
                byte[] bytesA = ByteReader.loadBytes(2);
                byte[] bytesB = ByteReader.loadBytes(1);
                // backgroundImage and canvas hold the same object, and so do dataHolder and
                // highlightColor.
                backgroundImage = canvas = ObjectLoader.combine(ObjectLoader.createFromBytes(bytesA, bytesA.length), bytesB);
                ObjectLoader.register(canvas);
                dataHolder = highlightColor = ObjectLoader.build(combineBytes(bytesA, ByteReader.loadBytes(3)));
                showMoreGames();

                // An exception skips the remaining layer loads and setParameter, and start-up
                // continues without them.
                try {
                    ByteReader first = new ByteReader(4);
                    spriteSheets[0].load(first);
                    first.close();
                    ByteReader second = new ByteReader(5);
                    spriteSheets[1].load(second);
                    second.close();
                    spriteSheets[14].setParameter(74);
                } catch (Exception ignored) {
                }
                byteValue = (byte) (byteValue | 0x2);
                accessStore(0, false);
                cursorTick = ObjectLoader.persistGame(cursorTick);
                try {
                    // This blocks the frame thread for one second.
                    Thread.sleep(1000L);
                } catch (Exception ignored) {
                }
                if (cursorTick < 0) {
                    // A negative return encodes the value v as -1 - v, so -1 restores 0 and -3
                    // restores 2. A stored value sends start-up to the selection screen in state
                    // 4.
                    cursorTick = -1 - cursorTick;
                    changeState(4);
                    return;
                }
                changeState(1);
                return;
            case 1:
                // Counts down by elapsed frame time. Reaching zero or below moves to the next
                // state.
                pendingAction -= frameDelta;
                if (pendingAction <= 0) {
                    changeState(2);
                }
                return;
            case 2:
                pendingAction -= frameDelta;
                if (pendingAction <= 0) {
                    changeState(5);
                }
                return;
            case 3:
                pendingAction -= frameDelta;
                if (hasFlagI(4112) || pendingAction <= 0) {
                    changeState(6);
                }
                return;
            case 4:
            case 17:
                if (hasFlagH(4144)) {
                    cursorTick = animOffset;
                    resetInput(0);
                    switch (state) {
                    case 4:
                        changeState(1);
                        break;
                    case 17:
                        initSession();
                        changeState(16);
                        break;
                    default:
                        break;
                    }
                } else if (hasFlagI(33283)) {
                    // The bits of 513 are a subset of 33283. Those bits step backward and the
                    // remaining bits step forward.
                    int dir = hasFlagI(513) ? -1 : 1;
                    // Adding itemCount keeps the sum non-negative when stepping back from 0. For
                    // example, 3 items at offset 0 with dir -1 gives (0 - 1 + 3) % 3 = 2. An
                    // itemCount of 0 throws here, and the outer catch drops the rest of the frame.
                    animOffset = (animOffset + dir + itemCount) % itemCount;
                    resetInput(0);
                } else if (hasFlagI(8912960)) {
                    resetInput(0);
                    switch (state) {
                    case 17:
                        changeState(16);
                        break;
                    default:
                        break;
                    }
                }
                return;
            case 5:
                try {
                    System.gc();
                    Thread.sleep(30L);
                    // Loading runs one step per frame, keyed on hudTimer. Step 0 starts the
                    // session, 1 initialises resources, 2 does nothing, 3 builds the network
                    // object, 4 to loadTotal-1 load chunks, and loadTotal finishes.
                    if (hudTimer == 0) {
                        initSession();
                    } else if (hudTimer == 1) {
                        resources.init(instance);
                    } else if (hudTimer != 2) {
                        if (hudTimer == 3) {
                            network = new Renderer();
                            network.init(Settings.current);
                            network.stop();
                            network.reset();
                            network.sync();
                        } else if (hudTimer < loadTotal) {
                            loadNextChunk();
                        } else if (hudTimer == loadTotal) {
                            accessStore(0, true);
                            changeState(3);
                        }
                    }
                    // This increment is inside the try, so a step that throws is retried on the
                    // next frame instead of being skipped.
                    hudTimer++;
                } catch (Exception ignored) {
                }
                System.gc();
                return;
            case 6:
                if (hasFlagI(8912992)) {
                    // Sound is enabled only when the choice includes bit 32.
                    setSoundEnabled(hasFlagI(32));
                    resetInput(0);
                    changeState(23);
                }
                return;
            case 7:
                if (hasFlagH(4112)) {
                    if (isLastPage) {
                        return;
                    }
                    resetInput(0);
                    handleCommand(actionTable[hpArray[stackTop]][menuItemIndex[stackTop]]);
                } else if (hasFlagI(33283)) {
                    if (isLastPage) {
                        return;
                    }
                    if (hpArray[stackTop] == 2 && dialogCount <= 1) {
                        return;
                    }
                    int dir = hasFlagI(513) ? -1 : 1;
                    int length = actionTable[hpArray[stackTop]].length;
                    // When wrapping upward from row 0 of a list longer than 5, this shows the last
                    // page and sets the index to length, so the modulo below lands on length - 1.
                    if (length > 5 && menuItemIndex[stackTop] == 0 && dir < 0) {
                        scrollOffset = length - 5;
                        menuItemIndex[stackTop] = length;
                    }
                    menuItemIndex[stackTop] = (menuItemIndex[stackTop] + dir + length) % length;
                    short code = actionTable[hpArray[stackTop]][menuItemIndex[stackTop]];
                    // skip entries that are not available right now
                    while (code < 0
                            || (code == 170 && !menuLoader.isAvailable())
                            || (code == 172 && dialogIndex == -1)
                            || (code == 207 && dialogCount <= 0)
                            || (hpArray[stackTop] == 2 && isBlockedIndex(code - 209))) {
                        // At least one entry of the current list must pass these checks, or this
                        // loop does not end.
                        menuItemIndex[stackTop] = (menuItemIndex[stackTop] + dir + length) % length;
                        code = actionTable[hpArray[stackTop]][menuItemIndex[stackTop]];
                    }
                    if (menuItemIndex[stackTop] >= length && dir < 0) {
                        scrollOffset = menuItemIndex[stackTop] + 1 - 5;
                    } else if (menuItemIndex[stackTop] >= 5 && dir > 0) {
                        scrollOffset = menuItemIndex[stackTop] + 1 - 5;
                    } else if (menuItemIndex[stackTop] < scrollOffset) {
                        scrollOffset = menuItemIndex[stackTop];
                    }
                    resetInput(0);
                } else if (hasFlagI(8912992)) {
                    // The bits of 8912960 are 8912992 without 32. So 32 alone picks the first
                    // cursorFrames entry of the pair and any other bit picks the second.
                    int idx2 = (hasFlagI(8912960) ? 1 : 0);
                    // cursorFrames holds two codes per menu at (menu << 1) + choice. For example,
                    // menu 3 with the second choice reads cursorFrames[7] = 178. A code of 189
                    // means "run the highlighted row", other positive codes run directly, and 0 or
                    // below does nothing.
                    short code = cursorFrames[(hpArray[stackTop] << 1) + idx2];
                    resetInput(0);
                    if (code == 189) {
                        handleCommand(actionTable[hpArray[stackTop]][menuItemIndex[stackTop]]);
                    } else if (code > 0) {
                        handleCommand(code);
                    }
                }
                blinkPhase = (blinkPhase + 1) % 3;
                resetInput(0);
                return;
            case 8:
                // The bits of 4144 are a subset of 8917104. Those bits restart the session, and
                // the others return to the menu.
                if (hasFlagA(8917104)) {
                    if (hasFlagA(4144)) {
                        setupState();
                        resetSession();
                        resetLayout();
                        resetInput2(0);
                        setCameraFlags(0);
                        return;
                    }
                    changeState(7);
                    resetInput(0);
                }
                return;
            case 9:
                if (hasFlagI(4144)) {
                    changeState(22);
                } else if (hasFlagI(8912960)) {
                    changeState(7);
                    resetInput(0);
                }
                return;
            case 22:
                // Clamping keeps pendingAction at 0 instead of letting it go negative.
                pendingAction = Math.max(pendingAction - frameDelta, 0);
                if (pendingAction == 0 || hasFlagI(4144)) {
                    network.stop();
                    network.reset();
                    network.sync();
                    SDKMIDlet.a();
                    resetInput(0);
                }
                updateHud();
                return;
            case 23:
                if (menuLoader == null) {
                    showMoreGames();
                }
                try {
                    loadNextChunk();
                    // If loadNextChunk throws, this increment is skipped, so the chunk is retried
                    // on the next frame.
                    hudTimer++;
                } catch (Exception ex) {
                    System.out.println("UpdateMenuLoading");
                    ex.printStackTrace();
                }
                if (hudTimer >= loadTotal) {
                    hudTimer = loadTotal;
                    changeState(7);
                    // Integer.MIN_VALUE marks that no level is loaded. case 11 then skips saving
                    // the previous level.
                    currentLevel = Integer.MIN_VALUE;
                    // maxRows is the state that case 11 fades into once a level is loaded. The
                    // value 13 also selects the in-game setup path and the use of cached level
                    // data.
                    maxRows = 7;
                    scrollOffset = 0;
                    editing = false;
                }
                return;
            case 10:
                if (hasFlagI(32)) {
                    resetInput(0);
                    resources.stop();
                    // buttonMap rows hold 9 shorts, and column 3 is the zone to open. For example,
                    // buttonIndex 2 reads element 21.
                    openZone(buttonMap[buttonIndex * 9 + 3], false);
                }
                updateHud();
                return;
            case 11:
                try {
                    if (nextState == 0) {
                        if (currentLevel != Integer.MIN_VALUE) {
                            clearTiles();
                            saveState(true);
                        }
                        currentLevel = nextLevelId;
                        releaseSprites();
                        hudTimer = 5;
                    } else if (nextState == 1) {
                        // The level header holds a palette index byte, a palette count and that
                        // many int16 entries, then column and row counts. Both counts are unsigned
                        // bytes, so each is at most 255.
                        int start = levelDataStart;
                        try {
                            ByteReader reader = new ByteReader(start);
                            startPalette = paletteMap[reader.read()];
                            paletteSize = reader.read() & 0xFF;
                            mapCells = new short[paletteSize];
                            for (int idx = 0; idx < paletteSize; idx++) {
                                mapCells[idx] = reader.readInt16();
                            }
                            levelCols = reader.read() & 0xFF;
                            levelRows = reader.read() & 0xFF;
                            levelCellCount = levelCols * levelRows;
                            // Tiles are 32 pixels, so 20 columns give a level 640 pixels wide.
                            levelWidthPx = levelCols << 5;
                            levelHeightPx = levelRows << 5;
                            // This is the largest scroll offset. It is negative when the level is
                            // smaller than the visible area.
                            cameraX2 = levelWidthPx - ScreenInfo.visibleWidth;
                            animTick2 = levelHeightPx - ScreenInfo.visibleHeight;
                            // The cell data takes two bytes per tile.
                            levelBytes = ResourceUtil.readFully(reader,
                                    levelCellCount << 1,
                                    new byte[levelCellCount << 1]);
                            // The collision grid has four cells per tile in each direction, so
                            // each cell is 8 pixels. A 20 by 15 level gives an 80 by 60 grid of
                            // 4800 bytes.
                            collisionCols = levelCols << 2;
                            collisionRows = levelRows << 2;
                            collisionGrid = new byte[collisionCols * collisionRows];
                            fillPattern(collisionGrid);
                            reader.close();
                        } catch (Exception ignored) {
                        }
                        // This runs even when parsing failed, so loading carries on with whatever
                        // was read.
                        hudTimer = 10;
                    } else if (nextState == 2) {
                        int spriteStart = spriteDataStart;
                        try {
                            boolean playerSet = false;
                            ByteReader reader = new ByteReader(spriteStart);
                            Effect packet = new Effect();
                            // Cached state is used only on the in-game path and only when this
                            // level has a saved packet.
                            boolean useCache = (maxRows == 13) && (cacheData[currentLevel] != null);
                            if (useCache) {
                                packet.setData(cacheData[currentLevel]);
                            }
                            // Serials restart for every load, so saved sprites get 1, 2, 3 and so
                            // on in the order they appear in the level data.
                            nextSpriteId = 0;
                            while (reader.available() > 0) {
                                int kind = reader.read() & 0xFF;
                                Actor spr;
                                switch (kind) {
                                case 1: {
                                    // blocked rectangle in pixels, rounded to the 8-pixel collision grid
                                    short sxA = reader.readInt16();
                                    short syA = reader.readInt16();
                                    byte fill = (byte) (1 + reader.read());
                                    short sw = reader.readInt16();
                                    short sh = reader.readInt16();
                                    short sy = syA;
                                    int yEnd = sy + sh;
                                    short sx = sxA;
                                    int xEnd = sx + sw;
                                    int x0 = sx % 8 > 4 ? sx / 8 + 1 : sx / 8;
                                    int x1c = xEnd % 8 > 4 ? xEnd / 8 + 1 : xEnd / 8;
                                    int y0 = sy % 8 > 4 ? sy / 8 + 1 : sy / 8;
                                    int y1c = yEnd % 8 > 4 ? yEnd / 8 + 1 : yEnd / 8;
                                    if (x0 < 0) {
                                        x0 = 0;
                                    }
                                    if (x1c < 0) {
                                        x1c = 0;
                                    }
                                    if (x0 > collisionCols) {
                                        x0 = collisionCols;
                                    }
                                    if (x1c > collisionCols) {
                                        x1c = collisionCols;
                                    }
                                    if (y0 < 0) {
                                        y0 = 0;
                                    }
                                    if (y1c < 0) {
                                        y1c = 0;
                                    }
                                    if (y0 > collisionRows) {
                                        y0 = collisionRows;
                                    }
                                    if (y1c > collisionRows) {
                                        y1c = collisionRows;
                                    }
                                    // The clamps keep every index inside collisionGrid. An empty
                                    // or inverted rectangle writes nothing, because the inner loop
                                    // never runs.
                                    int idx0 = y0 * collisionCols + x0;
                                    // After writing the cells x0 to x1c-1 of a row, this skip
                                    // lands idx0 back on column x0 of the next row. For example,
                                    // with 80 columns, x0 = 2 and x1c = 5, idx0 goes 2 to 5 and
                                    // then 5 + 77 = 82, which is row 1, column 2.
                                    int rowSkip = (collisionCols + x0) - x1c;
                                    for (; y0 < y1c; y0++) {
                                        for (int cx = x0; cx < x1c; idx0++) {
                                            collisionGrid[idx0] = fill;
                                            cx++;
                                        }
                                        idx0 += rowSkip;
                                    }
                                    break;
                                }
                                case 50: {
                                    short px = reader.readInt16();
                                    int py = reader.readInt16();
                                    int mode = reader.read();
                                    int count = reader.read();
                                    int[] values = null;
                                    int v;
                                    if (count > 0) {
                                        values = new int[count];
                                        for (v = 0; v < count; v++) {
                                            values[v] = reader.readInt16();
                                        }
                                    }
                                    // A positive px is looked up in mapData. Integer.MIN_VALUE
                                    // means no entry was found, and py is then kept as read.
                                    if (px > 0) {
                                        if ((v = mapData == null
                                                ? Integer.MIN_VALUE
                                                : findEntry(0, mapData.length, 5, px)) != Integer.MIN_VALUE) {
                                            py = v;
                                        }
                                    }
                                    // Mode 0 is skipped when restoring a level whose cacheFlags
                                    // entry is set. Mode 1 is always queued and other modes are
                                    // dropped.
                                    if (mode == 0) {
                                        if (!useCache || (cacheFlags[currentLevel] == 0)) {
                                            network.queue(py, values, count);
                                        }
                                    } else if (mode == 1) {
                                        network.queue(py, values, count);
                                    }
                                    break;
                                }
                                // These records are read and discarded so the stream stays
                                // aligned. Record 101 takes 12 bytes and record 102 takes 14.
                                case 101:
                                    reader.readInt16();
                                    reader.readInt16();
                                    reader.readInt16();
                                    reader.readInt16();
                                    reader.readInt16();
                                    reader.readInt16();
                                    break;
                                case 102:
                                    reader.readInt16();
                                    reader.readInt16();
                                    reader.readInt16();
                                    reader.readInt16();
                                    reader.readInt16();
                                    reader.read();
                                    reader.read();
                                    reader.read();
                                    reader.read();
                                    break;
                                default:
                                    spr = obtainSprite(kind).load(reader);
                                    registerSprite(spr);
                                    if (spr.isSaved()) {
                                        spr.serial = (short) (++nextSpriteId);
                                        if (useCache) {
                                            spr.restore(packet);
                                        }
                                    }
                                    // This records the index of the first qualifying sprite. 0
                                    // means unset, so a qualifying sprite at index 0 is not kept
                                    // and a later one can overwrite it.
                                    if ((blinkTick == 0) && (kind != 3) && (kind != 7)
                                            && (kind != 50) && (kind != 52)
                                            && (kind != 14) && (kind != 53)) {
                                        blinkTick = spriteCount2 - 1;
                                    }
                                    // deadCount is where the per-frame update loop in case 13
                                    // begins. Sprites registered before it get no update() call.
                                    if ((deadCount == 0) && (kind != 3) && (kind != 50)
                                            && (kind != 14) && (kind != 53)) {
                                        deadCount = spriteCount2 - 1;
                                    }
                                    break;
                                case 0:
                                    spr = obtainSprite(0);
                                    spr = spr.load(reader);
                                    // Only the first player record is used while player is null.
                                    // Later records are loaded and dropped, and the player is not
                                    // registered here.
                                    if (player == null) {
                                        playerSet = true;
                                        player = spr;
                                        playerX = spr.x;
                                        playerY = player.y;
                                        playerFrame = player.values[0];
                                    }
                                    break;
                                }
                            }
                            reader.close();
                            System.gc();
                            // A player must exist by this point. Otherwise this throws, the rest
                            // of the step is skipped and loaded stays false.
                            player.setup(0);
                            if (useCache) {
                                // The cache packet ends with a count and then a kind byte plus
                                // data for each extra sprite. These are added after the level's
                                // own sprites.
                                short count = packet.readInt16();
                                for (int idx2 = 0; idx2 < count; idx2++) {
                                    registerSprite(obtainSprite(packet.readInt8()).load(packet));
                                }
                                packet.clear();
                            }
                            if (!playerSet) {
                                Actor found;
                                // A positive commandArgs[0] names the sprite to spawn at. It is
                                // cleared to -1 even when no such sprite is found.
                                if (commandArgs[0] > 0) {
                                    if ((found = findSpriteById(commandArgs[0])) != null) {
                                        playerX = found.x;
                                        playerY = found.y;
                                        playerFrame = found.values[0];
                                        player.placeAt(playerX, playerY, playerFrame);
                                    }
                                    commandArgs[0] = -1;
                                } else {
                                    player.placeAt(playerX, playerY, playerFrame);
                                }
                            } else {
                                player.placeAt(playerX, playerY, playerFrame);
                            }
                            // Carried-over sprites are registered again. Type 9 is placed on the
                            // sprite named by commandArgs[1] or commandArgs[2], chosen by
                            // values[2], and falls back to the player.
                            for (int idx3 = 0; idx3 < activeCount; idx3++) {
                                if (activeSprites[idx3] != null) {
                                    Actor actor = activeSprites[idx3];
                                    if (actor.type == 9) {
                                        int st = (actor.values[2] == 0) ? 1 : 2;
                                        Actor other = findSpriteById(commandArgs[st]);
                                        if (other != null) {
                                            actor.moveTo(other.x, other.y);
                                            actor.setDirection(other.values[0]);
                                        } else {
                                            actor.moveTo(player.x, player.y);
                                        }
                                    }
                                    registerSprite(actor);
                                }
                            }
                            activeSprites = null;
                            activeCount = 0;
                            loaded = true;
                        } catch (Exception ignored) {
                        }
                        signalStage(2);
                        hudTimer = 15;
                    } else if (nextState < (3 + stepCount)) {
                        loadNextChunk();
                        // Progress runs from 15 to 95 across the chunk steps. For example, with
                        // stepCount 4 at nextState 5 the value is 15 + 80 * 2 / 4 = 55. With
                        // stepCount 0 this branch is never taken, so there is no division by zero.
                        hudTimer = 15 + (80 * (nextState - 3)) / stepCount;
                    } else if (nextState == (3 + stepCount)) {
                        for (int idx = 0; idx < spriteCount2; idx++) {
                            sprites[idx].init();
                        }
                        selection = 0;
                        releaseFlag(-1);
                        // Only the in-game path registers the player, the companion (201) and the
                        // hover sprite (202).
                        if (maxRows == 13) {
                            registerSprite(player);
                            registerSprite(companion = obtainSprite(201));
                            hoverSprite = obtainSprite(202);
                            registerSprite(hoverSprite);
                            centerOnPlayer(true);
                            borderHeight = 0;
                            dragY2 = 0;
                            changeAnimation(9);
                            if (currentLevel != Integer.MIN_VALUE) {
                                saveState(false);
                            }
                            if (cameraMode2 == 0) {
                                accessStore(1, true);
                            } else {
                                doRefresh(true);
                            }
                            accessStore(0, true);
                            network.update();
                            clearTarget();
                            computeRoute();
                        } else {
                            focusCamera(ScreenInfo.screenWidth / 2, ScreenInfo.screenHeight / 2);
                        }
                        hudTimer = 100;
                        debugFlag2 = false;
                    } else if (nextState == (4 + stepCount)) {
                        // This is one frame after setup. The fade targets the state saved in
                        // maxRows.
                        startFade(false, maxRows);
                    }
                } catch (Exception ignored) {
                }
                return;
            case 12:
                player.placeAt(playerX, playerY, playerFrame);
                startFade(false, 13);
                return;
            case 13:
                blinkCounter++;
                flagLoop:
                for (int bit = 0; bit < 23; bit++) {
                    int mask = 1 << bit;
                    if (isFlagSet(mask)) {
                        switch (mask) {
                        case 2:
                            // target is non-null here, so previousTargetSprite is never null on
                            // this path. The 16384 step relies on it being set before it pans the
                            // camera.
                            if (target != null && target.type == 2) {
                                activate(2, 329, 0);
                                previousTargetSprite = target;
                                if (previousTargetSprite == null) {
                                    releaseFlag(mask);
                                    break flagLoop;
                                }
                                effectSprite = obtainSprite(5);
                                effectSprite.drawMode = 2;
                                effectSprite.setAnimation(9);
                                effectSprite.x = previousTargetSprite.x;
                                effectSprite.y = previousTargetSprite.y;
                                effectSprite.drawLayer = 2;
                                registerSprite(effectSprite);
                            }
                            break;
                        case 4:
                            if (player.state == 6 && player.attributes[2] == 11) {
                                activate(4, 330, 0);
                            }
                            break;
                        case 32:
                            if (aiState == 1 && player.values[2] <= 62) {
                                activate(32, 332, 0);
                            }
                            break;
                        case 64:
                            if (aiState == 0 && player.values[2] <= 62 && activeItem == 0) {
                                activate(64, 334, 0);
                            }
                            break;
                        case 256:
                            if (aiState == 1 && player.values[2] <= 62 && byteBuffer[2] > 0) {
                                activate(256, 335, 0);
                            }
                            break;
                        case 2048:
                            if (aiState == 1 && target != null && target.type == 12) {
                                activate(2048, 337, 0);
                            }
                            break;
                        case 4096:
                            if (activeItem == 2) {
                                activate(4096, 338, 0);
                            }
                            break;
                        case 65536:
                            if (aiState == 0) {
                                activate(65536, 341, 0);
                            }
                            break;
                        default:
                            break;
                        }
                    } else if ((pendingFlags & mask) != 0) {
                        switch (mask) {
                        case 2:
                            if (hasFlagH(4112) && target == previousTargetSprite) {
                                disableFlag(2);
                            }
                            continue;
                        case 4:
                            if (player.state == 6 && player.attributes[2] == 11) {
                                if (bossPath != null) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    lockedIndex = 0;
                                    dragState = 0;
                                    bossPath = null;
                                }
                                if (target != null && progress == target.props[3]) {
                                    disableFlag(4);
                                }
                            }
                            continue;
                        case 8:
                            switch (subState) {
                            case 1:
                                if (bossPath != null) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    subState = 8;
                                    addFlag(197116);
                                    holdCounter = 0;
                                }
                                continue;
                            case 8:
                                if (target == null) {
                                    releaseFlag(mask);
                                } else if (player.state == 6) {
                                    disableFlag(mask);
                                }
                                if (hasFlagH(4112)) {
                                    // The hold count stops at 10 and resets once 4112 is released.
                                    if (holdCounter < 10) {
                                        holdCounter++;
                                    }
                                    continue;
                                }
                                holdCounter = 0;
                                continue;
                            default:
                                continue;
                            }
                        case 32:
                            switch (subState) {
                            case 1:
                                if (bossPath != null) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    subState = 2;
                                    addFlag(198140);
                                }
                                continue;
                            case 2:
                                if (player.isFinished()) {
                                    Model picked = ObjectLoader.getString(333, bossPath);
                                    bossPath = picked;
                                    openMenu(picked, 1, Integer.MIN_VALUE);
                                    disableFlag(32);
                                    continue;
                                }
                                if (aiState == 1 && activeItem == 4) {
                                    // -131073 is every bit except 131072, so any other input shows
                                    // the message again.
                                    if (hasFlagA(-131073)) {
                                        openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    }
                                    continue;
                                }
                                releaseFlag(32);
                                continue;
                            default:
                                continue;
                            }
                        case 64:
                            switch (subState) {
                            case 1:
                                if (bossPath != null) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    subState = 2;
                                    addFlag(198140);
                                }
                                continue;
                            case 2:
                                if (activeItem != 0) {
                                    releaseFlag(64);
                                } else if (hasFlagA(131072)) {
                                    disableFlag(64);
                                } else if (hasFlagA(-131073)) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                }
                                continue;
                            default:
                                continue;
                            }
                        case 256:
                            if (bossPath != null) {
                                openMenu(bossPath, 1, Integer.MIN_VALUE);
                                bossPath = null;
                            }
                            disableFlag(256);
                            continue;
                        case 2048:
                            switch (subState) {
                            case 1:
                                if (bossPath != null) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    subState = 8;
                                    addFlag(1048574);
                                    effectSprite = obtainSprite(5);
                                    effectSprite.drawMode = 2;
                                    effectSprite.setAnimation(8);
                                    effectSprite.x = player.x;
                                    effectSprite.y = player.y;
                                    effectSprite.drawLayer = 2;
                                    registerSprite(effectSprite);
                                }
                                continue;
                            case 8:
                                if (hasFlagA(128)) {
                                    blinkCounter = 0;
                                    removeSprite(effectSprite);
                                    subState = 9;
                                    musicOn = true;
                                }
                                continue;
                            case 9:
                                if (blinkCounter >= 10) {
                                    disableFlag(mask);
                                }
                                continue;
                            default:
                                continue;
                            }
                        case 4096:
                            switch (subState) {
                            case 1:
                                if (bossPath != null) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    subState = 2;
                                    addFlag(198140);
                                }
                                continue;
                            case 2:
                                if (aiState != 3 && aiState != 4) {
                                    if (activeItem != 2) {
                                        releaseFlag(4096);
                                        continue;
                                    }
                                    if (hasFlagA(-131073)) {
                                        openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    }
                                    continue;
                                }
                                subState = 3;
                                continue;
                            case 3:
                                if (hasFlagA(43535)) {
                                    disableFlag(4096);
                                }
                                continue;
                            default:
                                continue;
                            }
                        case 16384:
                            switch (subState) {
                            case 1:
                                if (bossPath != null) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    bossPath = null;
                                    addFlag(2097150);
                                }
                                if ((activeModes & 2) == 0) {
                                    subState = 5;
                                    dragStartX = firstIndex;
                                    dragStartY = colIndex;
                                    snapCameraTo(previousTargetSprite.x, previousTargetSprite.y);
                                }
                                continue;
                            case 5:
                                // The camera counts as settled once firstIndex and colIndex stay
                                // unchanged between two frames.
                                if (firstIndex == dragStartX && colIndex == dragStartY) {
                                    subState = 10;
                                    blinkCounter = 0;
                                }
                                dragStartX = firstIndex;
                                dragStartY = colIndex;
                                continue;
                            case 10:
                                // blinkCounter rises once per frame, so this waits about 6 frames
                                // before the camera returns to the player.
                                if (blinkCounter >= 6) {
                                    followSprite(player, 0, 0);
                                    disableFlag(mask);
                                }
                                continue;
                            default:
                                continue;
                            }
                        // After its own switch, 65536 falls into the shared switch in the same
                        // pass. If case 1 has just set subState to 2, the shared case 2 checks
                        // input 32 on this frame.
                        case 65536:
                            switch (subState) {
                            case 1:
                                if (bossPath != null) {
                                    openMenu(bossPath, 1, Integer.MIN_VALUE);
                                    subState = 2;
                                    addFlag(197118);
                                }
                                break;
                            case 2:
                                if (hasFlagA(32)) {
                                    disableFlag(mask);
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        // These two bits are handled only by the shared steps below.
                        case 1048576:
                        case 2097152:
                            break;
                        default:
                            continue;
                        }
                        // shared sub-state steps, also reached after the 65536 case
                        switch (subState) {
                        case 1:
                            if (bossPath != null) {
                                openMenu(bossPath, 1, Integer.MIN_VALUE);
                                subState = 2;
                                addFlag(2097150);
                            }
                            break;
                        case 2:
                            if (hasFlagA(32)) {
                                subState = 7;
                            }
                            break;
                        case 7:
                            if ((activeModes & 0x10) == 0) {
                                disableFlag(mask);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                // This is reset before the sprite updates, so the check below sees only this
                // frame's count against the stored value in byteBuffer[3].
                comboCount2 = 0;
                for (int idx = deadCount; idx < spriteCount2; idx++) {
                    sprites[idx].update();
                }
                if (comboCount2 > 0 && byteBuffer[3] < comboCount2) {
                    openTransition(206, 1, 181, 1, 2);
                }
                network.update();
                applyCameraMode();
                clearSprites();
                processInput();
                switch (aiState) {
                case 0:
                    if (isUnlocked(0) && player.values[2] <= 31
                            && player.values[5] == 0 && byteBuffer[1] > 0) {
                        queueMenuItem(0, 1, 3);
                    } else {
                        queueMenuItem(0, 2, 3);
                        if (isUnlocked(2) && byteBuffer[0] > 0) {
                            queueMenuItem(2, 1, 2);
                        }
                    }
                    break;
                case 2:
                case 1:
                    if (isUnlocked(0) && player.values[2] <= 31
                            && player.values[5] == 0 && byteBuffer[1] > 0) {
                        queueMenuItem(0, 1, 3);
                    } else if (!player.isFinished() && isUnlocked(4)) {
                        if ((player.attributes[10] & 0x100) != 0) {
                            queueMenuItem(4, 1, 2);
                        }
                    }
                    // Turns are taken only after pauseTimer reaches 10.
                    if (aiState == 2 && pauseTimer >= 10) {
                        if (modeTimer == 1) {
                            finishTurn();
                        } else {
                            handleBossTurn(0);
                        }
                    }
                    break;
                case 4:
                    if (pauseTimer >= 10) {
                        if (modeTimer == 1) {
                            finishTurn();
                        } else {
                            handleBossTurn(modeTimer);
                        }
                    }
                    break;
                default:
                    break;
                }
                pauseTimer++;
                // There are two script slots, and only slots in state 1 are checked. Scripts are
                // groups of four ints, and only groups starting with 4 are conditions. Once every
                // condition holds, a 10-frame timer runs, and moveSprite fires when it reaches 0.
                for (int slot = 0; slot < 2; slot++) {
                    if (slotTargets[slot] != -1) {
                        if (slotStates[slot] == 1) {
                            int targetId = slotTargets[slot];
                            int typeId = slotTypes[slot];
                            int stateId = slotStates[slot];
                            int[] script = slotScripts[slot];
                            int st = stateId;
                            int tp = typeId;
                            int tg = targetId;
                            if (st == 1) {
                                int ok = 1;
                                switch (tp) {
                                case 1:
                                    // While the timer is running, the conditions are not checked
                                    // again.
                                    if (slotTimers[slot] > 0) {
                                        slotTimers[slot]--;
                                        if (slotTimers[slot] <= 0) {
                                            moveSprite(slot, tg, 2);
                                        }
                                    } else {
                                        for (int k = 0; k < script.length; k += 4) {
                                            if (script[k] == 4) {
                                                int need = script[k + 2];
                                                if (script[k + 3] < need) {
                                                    ok = 0;
                                                    break;
                                                }
                                            }
                                        }
                                        if (ok != 0) {
                                            slotTimers[slot] = 10;
                                        }
                                    }
                                    break;
                                case 4:
                                    if (slotTimers[slot] > 0) {
                                        slotTimers[slot]--;
                                        if (slotTimers[slot] <= 0) {
                                            moveSprite(slot, tg, 2);
                                        }
                                    } else {
                                        for (int k = 0; k < script.length; k += 4) {
                                            if (script[k] == 4 && script[k + 3] != 1) {
                                                ok = 0;
                                                break;
                                            }
                                        }
                                        if (ok != 0) {
                                            slotTimers[slot] = 10;
                                        }
                                    }
                                    break;
                                case 13:
                                    if (slotTimers[slot] > 0) {
                                        slotTimers[slot]--;
                                        if (slotTimers[slot] <= 0) {
                                            moveSprite(slot, tg, 2);
                                        }
                                    } else {
                                        for (int k = 0; k < script.length; k += 4) {
                                            if (script[k] == 4 && script[k + 3] != 1) {
                                                ok = 0;
                                                break;
                                            }
                                        }
                                        if (ok != 0) {
                                            slotTimers[slot] = 10;
                                        }
                                    }
                                    break;
                                case 7:
                                    if (slotTimers[slot] > 0) {
                                        slotTimers[slot]--;
                                        if (slotTimers[slot] <= 0) {
                                            moveSprite(slot, tg, 2);
                                        }
                                    } else {
                                        for (int k = 0; k < script.length; k += 4) {
                                            if (script[k] == 4) {
                                                int need = script[k + 1];
                                                int limit = script[k + 2];
                                                // This adds one on every frame that combatPhase
                                                // stays 2 and the target matches, not once per
                                                // event.
                                                if (combatPhase == 2 && need == combatTarget) {
                                                    script[k + 3]++;
                                                }
                                                if (script[k + 3] < limit) {
                                                    ok = 0;
                                                    break;
                                                }
                                            }
                                        }
                                        if (ok != 0) {
                                            slotTimers[slot] = 10;
                                        }
                                    }
                                    break;
                                case 17:
                                    if (slotTimers[slot] > 0) {
                                        slotTimers[slot]--;
                                        if (slotTimers[slot] <= 0) {
                                            moveSprite(slot, tg, 2);
                                        }
                                    } else {
                                        for (int k = 0; k < script.length; k += 4) {
                                            if (script[k] == 4) {
                                                int need = script[k + 2];
                                                if (script[k + 3] < need) {
                                                    ok = 0;
                                                    break;
                                                }
                                            }
                                        }
                                        if (ok != 0) {
                                            slotTimers[slot] = 10;
                                        }
                                    }
                                    break;
                                case 18:
                                    if (slotTimers[slot] > 0) {
                                        slotTimers[slot]--;
                                        if (slotTimers[slot] <= 0) {
                                            moveSprite(slot, tg, 2);
                                        }
                                    } else {
                                        for (int k = 0; k < script.length; k += 4) {
                                            if (script[k] == 4) {
                                                int need = script[k + 1];
                                                int limit = script[k + 2];
                                                // script[k + 1] indexes byteBuffer, so it must be 0
                                                // to 21.
                                                if (byteBuffer[need] < limit) {
                                                    ok = 0;
                                                    break;
                                                }
                                            }
                                        }
                                        if (ok != 0) {
                                            slotTimers[slot] = 10;
                                        }
                                    }
                                    break;
                                case 16:
                                    // Type 16 has no delay and moves as soon as every named sprite
                                    // has props[6] equal to props[9]. The sprite must exist, or
                                    // this throws and the rest of the frame is dropped.
                                    for (int k = 0; k < script.length; k += 4) {
                                        if (script[k] == 4) {
                                            Actor actor = findSpriteById(script[k + 1]);
                                            if (actor.props[6] != actor.props[9]) {
                                                ok = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (ok != 0) {
                                        moveSprite(slot, tg, 2);
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                }
                tickCount++;
                idleTicks++;
                if (newMask != 0) {
                    for (int bitIdx = 0; bitIdx < 9; bitIdx++) {
                        // Bits 0 to 4 show at once. Bits 5 to 8 wait until more than 10 frames
                        // have passed since the last message. At most one message is shown per
                        // frame.
                        if ((idleTicks > 10 || bitIdx <= 4) && (newMask & (1 << bitIdx)) != 0) {
                            Model line = new Model(200, 0);
                            if (bitIdx != Integer.MIN_VALUE) {
                                Model label = ObjectLoader.getString(bitIdx + 309, null);
                                line.appendText(label);
                                line.append(" : ");
                                line.appendText(ObjectLoader.getString(bitIdx + 318, label));
                                beginLoad(line, 1, 328, 0, true);
                            }
                            // The bit is cleared so each message is shown only once.
                            newMask &= ~(1 << bitIdx);
                            idleTicks = 0;
                            break;
                        }
                    }
                }
                accumulateTime();
                return;
            case 14:
                applyCameraMode();
                clearSprites();
                processInput();
                accumulateTime();
                return;
            case 16:
                // States 16 and 19 leave the switch and run the shared tail below. The other
                // states return before it.
                break;
            case 18:
                if (hasFlagI(8912992)) {
                    // Input 32 confirms the delete. Any other bit of 8912992 backs out without
                    // deleting.
                    if (hasFlagI(32)) {
                        resetSession();
                        deleteSaveStore();
                        cursorHold = 0;
                    }
                    resetInput(0);
                    changeState(16);
                }
                return;
            case 19:
                if (menuLoader.hasNext()) {
                    menuLoader.next();
                    break;
                }
                changeState(7);
                break;
            case 20:
                if (hasFlagI(8912960)) {
                    resetInput(0);
                    changeState(7);
                }
                handleScroll();
                return;
            case 24:
                if (hasFlagI(8912960)) {
                    resetInput(0);
                    changeState(7);
                    return;
                }
                handleScroll();
                return;
            case 25:
                return;
            case 26:
                applyCameraMode();
                clearSprites();
                accumulateTime();
                if (fadeState == 1) {
                    fadeMode++;
                    // The fade-out runs for 5 steps. fadeState stays 1 when the target is 13.
                    if (fadeMode > 4) {
                        if (fadeTarget != 13) {
                            fadeState = 0;
                        }
                        changeState(fadeTarget);
                    }
                    return;
                }
                if (fadeState == 2) {
                    // The fade-in counts fadeMode down to 0. Arriving in state 13 also sets mode
                    // flag 2.
                    if (--fadeMode <= 0) {
                        fadeState = 0;
                        if (fadeTarget == 13) {
                            setModeFlag(2);
                        }
                        changeState(fadeTarget);
                    }
                }
                return;
            default:
                return;
            }
            // Shared tail for states 16 and 19: back input saves and returns to the menu.
            if (hasFlagI(8912960)) {
                accessStore(0, true);
                resetInput(0);
                cursorHold = 0;
                changeState(7);
            }
            tickMenu();
            resetInput(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The clip is reset to the full screen first, so the clear reaches every pixel whatever clip
     * was left by earlier drawing.
     */
    private static void render() {
        renderer.setClip(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
        renderer.setColor(0);
        renderer.fillRect(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
    }
}
