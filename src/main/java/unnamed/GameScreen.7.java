package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameScreen implements GameConstants, TextConstants, KeyConstants {
    private static boolean isActive = false;
    private static int tickCount;
    private static int tickLimit;
    private static boolean isPaused = false;
    private static Image backgroundImage;
    private static boolean needsRepaint;
    static int firstIndex;
    static int colIndex;
    private static boolean isLoading;
    private static int loadState;
    private static int menuState = 0;
    private static int menuTimer = 0;
    private static int menuIndex = 0;
    private static int scrollX;
    private static int scrollY;
    static Actor[] actors = null;
    static int actorCount = 0;
    static int firstActor = 0;
    private static Model messageText = new Model();
    private static short[] messageLines = new short[150];
    private static short[] titleLines = new short[6];
    public static final short[] OPTION_TEXT_IDS = {277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292,
            293, 294, 295, 296, 297, 298};
    private static boolean[] optionEnabled = {true, true, true, false, true, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false};
    private static short[] optionHintIds = {299, 300, 301, 302, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1};
    private static Model helpText = new Model();
    private static short[] helpLines = new short[150];
    private static Model scratchText = new Model();
    public static final short[] ITEM_TEXT_IDS = {227, 228, 230, 229, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 272, 273,
            275, 276};
    public static final int[] MODE_IDS = {0, 1, 4};
    private static boolean confirmPending;
    private static int[][] submenuDefs = {{278, 300, 1, 1, 13, 1, 10, 1, 7, 1, 12, 1, 5}, {279, 301, 2, 1, 12, 1, 6},
            {280, 302, 3, 1, 11, 1, 7, 1, 8, 1, 9}};
    private static int resultStage;
    private static int lastPage = 0;
    private static int currentPage = 0;
    private static short[] sortOrder = new short[200];
    private static int[] sortKeys = new int[200];
    private static int loadProgress = 0;
    private static int loadTotal = 0;
    private static int menuDepth;
    private static int menuSelection;
    private static boolean dialogOpen;
    private static int[] menuStack = new int[4];
    private static int[] menuCursor = new int[4];
    private static Model measureText = new Model("");
    static int[] tileRect = new int[4];
    // Cosine of 0..90 degrees in 16.16 fixed point
    private static int[] cosTable = new int[91];
    /**
     * Only row 4 is read here. Its entries are ratios scaled by 10000 and are compared against
     * absY/absX.
     */
    private static int[][] tangentTable = {null, null, {10000}, null, {4142, 10000, 24142}, null,
            {2679, 5773, 10000, 17320, 37320}};
    private static int[][] boltCoords;
    private static byte[][] boltLinks;
    private static int bufferIndex = -1;
    private static int[] pointsX;
    private static int[] pointsY;
    private static int[] controlX;
    private static int[] controlY;
    private static byte[] activeLinks;
    private static int[] deltaX;
    private static int[] deltaY;
    private static int[] deltaControlX;
    private static int[] deltaControlY;
    private static byte[] nextLinks;
    private static int pointCount;
    private static int controlJitter;
    private static int minSegmentLength;
    private static long randomSeed;
    private static int[] hitRect;
    public static int hitActor;
    private static int textParam;
    public static Object canvas;
    private static Object labelFont;
    static MapLayer[] layers;
    private static short[] levelTextIds;
    private static int currentLevel;
    private static int lastLevel;
    private static int savedProgress;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] collisionMap;
    private static int mapColumns;
    public static int gameState;
    private static int playMode;
    private static int playTime;
    private static int totalItems;
    public static int collectedItems;
    public static int bonusCount;
    private static MenuLoader menuLoader;

    private static void drawResults(Graphics graphics) {
        // Stages below 4 show the intro instead.
        if (resultStage < 4) {
            drawResultsIntro(graphics);
            return;
        }
        MapLayer frameLayer = layers[2];
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        fillRect(graphics, -1610612736, 0, 40, Screen.width, Screen.height - 80);
        frameLayer.drawFrame(4, Screen.width >> 1, 40, 0);
        frameLayer.drawFrame(4, Screen.width >> 1, Screen.height - 40, 0);
        // The page marker is drawn only while not on the last page.
        if (currentPage != lastPage) {
            layers[2].drawFrame(2, Screen.width >> 1, Screen.height - 40 + 10, 0);
        }
        ObjectLoader.setFont(labelFont);
        // Level texts come in groups of nine; this reads the sixth text of the current level.
        ObjectLoader.loadText(levelTextIds[currentLevel * 9 + 5], messageText);
        ObjectLoader.setFont(labelFont);
        ObjectLoader.wrapText(messageText, messageLines, Screen.width);
        ObjectLoader.drawWrappedText(messageText, messageLines, 1, messageLines[0], Screen.width >> 1, 8, 1);
        drawLabel(305, Screen.width >> 1, 43, 1);
        ObjectLoader.setFont(canvas);
        // Play time as [hh:][mm:]ss
        StringBuffer buffer = new StringBuffer();
        // playTime is in milliseconds. Zero hours and zero minutes are left out. Example: 3 725
        // 000 ms gives 01:02:05.
        int hours;
        if ((hours = playTime / 3600000) != 0) {
            if (hours < 10) {
                buffer.append("0").append(hours).append(":");
            } else {
                buffer.append(hours).append(":");
            }
        }
        int minutes;
        if ((minutes = (playTime - hours * 3600000) / 60000) != 0) {
            if (minutes < 10) {
                buffer.append("0").append(minutes).append(":");
            } else {
                buffer.append(minutes).append(":");
            }
        }
        int seconds;
        if ((seconds = (playTime - hours * 3600000 - minutes * 60000) / 1000) < 10) {
            buffer.append("0").append(seconds);
        } else {
            buffer.append(seconds);
        }
        int lineY = drawLineEntry(74, 192, new Model(buffer.toString()), 0);
        int percent = 0;
        // With no items the percentage is 0 rather than a division by zero; it is then clamped to
        // 0..100.
        if (totalItems > 0) {
            percent = collectedItems * 100 / totalItems;
        }
        if (percent >= 100) {
            percent = 100;
        } else if (percent <= 0) {
            percent = 0;
        }
        drawLineEntry(lineY, 306, new Model(String.valueOf(percent)), 1);
        drawFooter(graphics, 10, -1);
    }

    private static void drawLoading(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        int barY = Screen.height - 10;
        int barWidth = Screen.width - 4 - 1;
        ObjectLoader.setFont(labelFont);
        fillRect(graphics, -1610612736, 2, barY - ObjectLoader.getFontHeight(), Screen.width, ObjectLoader.getFontHeight());
        drawLabel(186, 2, barY - ObjectLoader.getFontHeight(), 4);
        graphics.setColor(-1);
        graphics.drawRect(2, barY, barWidth, 7);
        graphics.setColor(-5592406);
        // loadTotal must be non-zero. The fill grows to barWidth - 4, which leaves a 2-pixel gap
        // inside the outline on each side.
        graphics.fillRect(4, barY + 2, (barWidth - 4) * loadProgress / loadTotal, 4);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
    }

    // Quicksort of sortOrder[low..high] by the keys in sortKeys
    private static void sortRange(int low, int high) {
        // Lomuto partition. The first element's key is the pivot, and it is swapped to high before
        // the scan. Keys equal to the pivot go to the left part. sortOrder values index sortKeys,
        // and both arrays hold 200 entries.
        int store;
        // Only the left part recurses; this loop then continues with the right part. When the
        // pivot key is the largest in the range, as in descending input or a run of equal keys,
        // the recursion goes one level deeper per element.
        for (; high > low; low = store + 1) {
            int pivot = sortKeys[sortOrder[low]];
            short swap = sortOrder[low];
            sortOrder[low] = sortOrder[high];
            sortOrder[high] = swap;
            store = low;
            for (int index = low; index < high; index++) {
                if (sortKeys[sortOrder[index]] <= pivot) {
                    short temp = sortOrder[store];
                    sortOrder[store] = sortOrder[index];
                    sortOrder[index] = temp;
                    store++;
                }
            }
            short temp = sortOrder[store];
            sortOrder[store] = sortOrder[high];
            sortOrder[high] = temp;
            sortRange(low, store - 1);
        }
    }

    private static void handleMenuCommand(int command) {
        switch (command) {
            case 165:
                playMode = 0;
                // With no last level and no saved progress, play starts directly at level 0;
                // otherwise screen 8 is shown.
                if (lastLevel < 0 && savedProgress <= 0) {
                    resetView();
                    resetDefaults();
                    loadLevel(0);
                    startLevel(0);
                    return;
                }
                setScreen(8);
                return;
            case 167:
                setScreen(16);
                return;
            case 168:
                setScreen(20);
                return;
            case 169:
                {
                    String version;
                    try {
                        version = SDKMIDlet.a("MIDlet-Version").trim();
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("Initwrap:").append(e).toString());
                        e.printStackTrace();
                        // If the version lookup fails, an empty version is shown instead.
                        version = "";
                    }
                    showMessage(ObjectLoader.loadText(195, null).withParam(version), Layout.messageStyle, Layout.messageAnchor);
                    setScreen(24);
                    return;
                }
            case 170:
                {
                    resetView();
                    ObjectLoader.setMode(7);
                    menuLoader.load("mnu");
                    setScreen(19);
                    return;
                }
            case 171:
                setScreen(9);
                return;
            case 172:
                playMode = 0;
                resetView();
                resetDefaults();
                continueLevel(lastLevel);
                return;
            case 178:
                // Back first closes an open dialog; only when no dialog is open does it leave the
                // submenu.
                if (dialogOpen) {
                    dialogOpen = false;
                    return;
                }
                menuDepth--;
                menuSelection = 0;
                return;
            case 205:
                // menuStack and menuCursor hold 4 slots, so submenus nest at most three deep. The
                // cursor starts on entry 1 when there is no last level.
                menuStack[++menuDepth] = 1;
                menuCursor[menuDepth] = lastLevel == -1 ? 1 : 0;
                return;
            case 207:
                menuStack[++menuDepth] = 2;
                menuCursor[menuDepth] = 0;
                return;
            case 208:
                menuStack[++menuDepth] = 3;
                menuCursor[menuDepth] = 0;
                return;
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
                {
                    playMode = 1;
                    resetGame();
                    resetDefaults();
                    // Commands 209..213 map to levels 0..4.
                    int level = command - 209;
                    loadLevel(level);
                    startLevel(level);
                    return;
                }
            case 327:
                // The dialog opens only when confirmSelection rejects the entry under the cursor.
                if (!dialogOpen && !confirmSelection(menuCursor[menuDepth])) {
                    dialogOpen = true;
                }
                break;
            default:
                break;
        }
    }

    // Widest of the given texts, at least 208
    private static int maxTextWidth(short[] textIds) {
        int maxWidth = 208;
        // Negative ids, such as the -1 entries in optionHintIds, are skipped. Id 3 is measured
        // with textParam filled in.
        for (int index = 0; index < textIds.length; index++) {
            short textId;
            if ((textId = textIds[index]) >= 0) {
                int width;
                if (textId == 3) {
                    width = ObjectLoader.textWidth(ObjectLoader.loadTextWithParam(textParam, 3, measureText));
                } else {
                    width = ObjectLoader.textWidth(ObjectLoader.loadText(textId, measureText));
                }
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }
        }
        return maxWidth;
    }

    static void fillRect(Graphics graphics, int color, int x, int y, int width, int height) {
        if (width > Screen.width) {
            width = Screen.width;
        }
        // Only the low 24 bits are used. The -1610612736 that callers pass has none of them set,
        // so it fills black.
        graphics.setColor(color & 0xffffff);
        graphics.fillRect(x, y, width, height);
    }

    public static int[] makeRect(int[] rect, int x, int y, int width, int height) {
        // The layout is left, top, right, bottom.
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;
        return rect;
    }

    public static void unionRect(int[] result, int[] first, int[] second) {
        result[0] = Math.min(first[0], second[0]);
        result[1] = Math.min(first[1], second[1]);
        result[2] = Math.max(first[2], second[2]);
        result[3] = Math.max(first[3], second[3]);
    }

    public static boolean isOffScreen(int[] rect) {
        // Returns true unless the rect reaches at least 10 pixels into the view on every side.
        // Rects are in world coordinates, shifted by firstIndex and colIndex.
        if (rect[2] - firstIndex >= 10 && rect[0] - firstIndex <= 0 + Screen.clipWidth - 10 && rect[3] - colIndex >= 10 && rect[1] - colIndex <= 0 + Screen.clipHeight - 10) {
            return false;
        }
        return true;
    }

    public static boolean rectsIntersect(int[] first, int[] second) {
        // Edges are inclusive, so rects that only touch count as intersecting.
        if (first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1]) {
            return true;
        }
        return false;
    }

    // Zeroes the array by copying doubling blocks
    private static void clearBytes(byte[] data) {
        int length;
        // An empty array is left untouched. Each pass copies the zeroed prefix onto the next
        // block, doubling it: for length 10, the copies are 1, 2, 4 and then the last 2 bytes.
        if ((length = data.length) > 0) {
            data[0] = 0;
        }
        for (int filled = 1; filled < length; filled += filled) {
            System.arraycopy(data, 0, data, filled, length - filled < filled ? length - filled : filled);
        }
    }

    private static Image createPatchedImage(byte[] data, byte[] patch) {
        Image image = null;
        // The patch is written into data itself from offset 41, so the caller's array changes.
        // Returns null if image creation throws.
        System.arraycopy(patch, 0, data, 41, patch.length);
        try {
            image = ObjectLoader.createImage(data, data.length);
        } catch (Exception e) {}
        return image;
    }

    // Angle in degrees whose cosine is the given 16.16 value
    private static int acosLookup(long cosine) {
        // cosTable decreases with its index. Inputs at or beyond either end clamp to 0 or 90
        // degrees.
        if (cosine >= 65536L) {
            return 0;
        }
        if (cosine <= 0L) {
            return 90;
        }
        int low = 1;
        int high = cosTable.length - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            if (cosTable[mid - 1] > cosine && cosTable[mid + 1] < cosine) {
                return mid;
            }
            if (cosTable[mid] > cosine) {
                high = mid - 1;
                continue;
            }
            low = mid + 1;
        }
        return -1;
    }

    public static int cos(int angle) {
        int normalized;
        // Java's % keeps the sign, so negative angles are shifted up by 360. A negative multiple
        // of 360 lands on 360, which the last branch reads as cosTable[0]. Example: cos(-30) reads
        // cosTable[30].
        if (angle < 0) {
            normalized = angle % 360 + 360;
        } else {
            normalized = angle % 360;
        }
        if (normalized <= 90) {
            return cosTable[normalized];
        }
        if (normalized <= 180) {
            return -cosTable[180 - normalized];
        }
        if (normalized <= 270) {
            return -cosTable[normalized - 180];
        }
        return cosTable[360 - normalized];
    }

    public static int sin(int angle) {
        int normalized;
        if (angle < 0) {
            normalized = angle % 360 + 360;
        } else {
            normalized = angle % 360;
        }
        if (normalized <= 90) {
            // Folds into the cosine table through sin(a) = cos(90 - a).
            return cosTable[90 - normalized];
        }
        if (normalized <= 180) {
            return cosTable[normalized - 90];
        }
        if (normalized <= 270) {
            return -cosTable[270 - normalized];
        }
        return -cosTable[normalized - 270];
    }

    /**
     * Returns degrees in 0..359, measured from +y toward +x: (0, 1) gives 0, (1, 0) gives 90, (0,
     * -1) gives 180 and (-1, 0) gives 270. dy divided by the length is used as the cosine.
     */
    public static int angleOf(long dx, long dy) {
        int angle;
        if (dx == 0L) {
            if (dy >= 0L) {
                angle = 0;
            } else {
                angle = 180;
            }
        } else {
            long squared;
            long length;
            if ((squared = dy * dy + dx * dx) != 0L) {
                // Integer square root by Newton's method
                long estimate;
                long lastChange = estimate = squared + 1L >> 1;
                while (true) {
                    long next;
                    long change;
                    // Stops at the first step whose change no longer shrinks, and keeps the
                    // estimate from before that step.
                    if ((change = Math.abs((next = estimate + squared / estimate >> 1) - estimate)) >= lastChange) {
                        length = estimate;
                        break;
                    }
                    lastChange = change;
                    estimate = next;
                }
            } else {
                length = 0L;
            }
            long divisor = length;
            if (dx > 0L) {
                if (dy >= 0L) {
                    angle = acosLookup(Math.abs((dy << 16) / divisor));
                } else {
                    angle = 180 - acosLookup(Math.abs((dy << 16) / divisor));
                }
            } else if (dy >= 0L) {
                angle = -acosLookup(Math.abs((dy << 16) / divisor));
            } else {
                angle = acosLookup(Math.abs((dy << 16) / divisor)) - 180;
            }
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    public static int sqrt(int value) {
        if (value == 0) {
            return 0;
        }
        int estimate;
        int next;
        int change;
        // This is the same Newton iteration; zero returns early because it would divide by zero.
        // Example: 10 runs 5, 3, 3 and gives 3; 16 runs 8, 5, 4 and gives 4.
        for (long lastChange = estimate = value + 1 >> 1; (change = Math.abs((next = estimate + value / estimate >> 1) - estimate)) < lastChange; lastChange = change, estimate = next) {}
        return estimate;
    }

    // One of eight directions for the vector (dx, dy)
    public static int direction8(int dx, int dy) {
        // Screen y grows downward, so dy is negated to make "up" positive. Sectors 0..15 are
        // half-steps running counterclockwise from +x. The return merges neighbouring sectors, so
        // 0 is right, 2 up, 4 left and 6 down, and sector 15 wraps to 0. Example: (10, -10) first
        // passes the 10000 entry at index 1, giving sector 1 and direction 1. (0, 0) gives 0.
        int upward = -dy;
        int horizontal = dx;
        int[] tangents = tangentTable[4];
        int sector;
        if (horizontal >= 0 && upward >= 0 || horizontal <= 0 && upward <= 0) {
            int base = horizontal >= 0 && upward >= 0 ? 0 : 8;
            int absX = Math.abs(horizontal);
            int absY = Math.abs(upward);
            int index = 0;
            while (true) {
                if (index >= tangents.length) {
                    sector = base + index;
                    break;
                }
                if (tangents[index] * absX >= absY * 10000) {
                    sector = base + index;
                    break;
                }
                index++;
            }
        } else {
            int base = horizontal <= 0 && upward >= 0 ? 4 : 12;
            int absX = Math.abs(horizontal);
            int absY = Math.abs(upward);
            int index = tangents.length - 1;
            while (true) {
                if (index < 0) {
                    sector = base + tangents.length - 1 - index;
                    break;
                }
                if (tangents[index] * absX <= absY * 10000) {
                    sector = base + tangents.length - 1 - index;
                    break;
                }
                index--;
            }
        }
        return (sector + 1) % 16 >> 1;
    }

    // Distance approximation without a square root
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int smaller;
        if (dx < dy) {
            smaller = dx;
            dx = dy;
        } else {
            smaller = dy;
        }
        // This is 246/256 of the larger value plus 102/256 of the smaller. Example: (3, 4) gives
        // (984 + 306) >> 8 = 5. The intermediate sum overflows int once the inputs reach a few
        // million.
        return (dx << 8) + (dx << 3) - (dx << 4) - (dx << 1) + (smaller << 7) - (smaller << 5) + (smaller << 3) - (smaller << 1) >> 8;
    }

    // Draws a jagged line by displacing midpoints until segments are short enough
    private static void drawLightning(Graphics graphics, int x1, int y1, int x2, int y2, int minSize, int size, int color) {
        // Coordinates are in 1/64 pixel and are drawn relative to firstIndex and colIndex.
        // Recursion draws the first half; the loop then draws the second half from the end back to
        // the displaced midpoint. With drawSpark's size 64 and minimum 16, the sizes 64, 32 and 16
        // split and 8 draws, so each line has 8 segments.
        while (true) {
            if (size < minSize) {
                graphics.setColor(color);
                graphics.drawLine((x1 >> 6) - firstIndex, (y1 >> 6) - colIndex, (x2 >> 6) - firstIndex, (y2 >> 6) - colIndex);
                return;
            }
            int midX = x2 + x1 >> 1;
            int midY = y2 + y1 >> 1;
            // randomRange(0, 12) - 6 gives -6..5, so the midpoint moves by up to 6 * size on each
            // axis.
            int offsetX = midX + (randomRange(0, 12) - 6) * size;
            int offsetY = midY + (randomRange(0, 12) - 6) * size;
            drawLightning(graphics, x1, y1, offsetX, offsetY, minSize, size >> 1, color);
            int endX = x2;
            int endY = y2;
            size >>= 1;
            y2 = offsetY;
            x2 = offsetX;
            y1 = endY;
            x1 = endX;
        }
    }

    public static void drawSpark(Graphics graphics, int x, int y) {
        // Half-extents are 2..7 pixels, shifted by 6 because x and y are in 1/64 pixel. The two
        // lines cross as an X.
        int halfWidth = randomRange(2, 8);
        int halfHeight = randomRange(2, 8);
        drawLightning(graphics, x - (halfWidth << 6), y - (halfHeight << 6), x + (halfWidth << 6), y + (halfHeight << 6), 16, 64, 16777215);
        drawLightning(graphics, x - (halfWidth << 6), y + (halfHeight << 6), x + (halfWidth << 6), y - (halfHeight << 6), 16, 64, 16777215);
    }

    /**
     * Allocates two buffers of four coordinate arrays each, plus one link array per buffer, with
     * 64 points per buffer. Links are byte indices and -1 ends a chain.
     */
    static void initBolts() {
        boltCoords = new int[8][];
        for (int index = 0; index < 8; index++) {
            boltCoords[index] = new int[64];
        }
        boltLinks = new byte[2][];
        for (int index = 0; index < 2; index++) {
            boltLinks[index] = new byte[64];
        }
        bufferIndex = 0;
        selectBoltBuffers();
        activeLinks[0] = -1;
        nextLinks[0] = -1;
    }

    // Points at the current and the previous frame's bolt buffers
    private static void selectBoltBuffers() {
        // bufferIndex << 2 picks this buffer's four coordinate arrays. The delta arrays and
        // nextLinks belong to the other buffer, which holds the points from the previous drawBolt
        // call.
        int current = bufferIndex;
        activeLinks = boltLinks[current];
        int coordIndex = current << 2;
        pointsX = boltCoords[coordIndex++];
        pointsY = boltCoords[coordIndex++];
        controlX = boltCoords[coordIndex++];
        controlY = boltCoords[coordIndex];
        int previous = 1 - bufferIndex;
        nextLinks = boltLinks[previous];
        int previousIndex = previous << 2;
        deltaX = boltCoords[previousIndex++];
        deltaY = boltCoords[previousIndex++];
        deltaControlX = boltCoords[previousIndex++];
        deltaControlY = boltCoords[previousIndex];
    }

    static void drawBolt(Graphics graphics, int x1, int y1, int x2, int y2, int color, int glowColor) {
        if (bufferIndex < 0) {
            initBolts();
        }
        // Coordinates are in 1/64 pixel. Splitting stops at 512 units (8 pixels) of Manhattan
        // length, and control points stray up to 256 units (4 pixels).
        controlJitter = 256;
        minSegmentLength = 512;
        pointsX[0] = x1;
        pointsY[0] = y1;
        controlX[0] = x1;
        controlY[0] = y1;
        activeLinks[0] = 1;
        pointsX[1] = x2;
        pointsY[1] = y2;
        controlX[1] = x2;
        controlY[1] = y2;
        activeLinks[1] = -1;
        pointCount = 2;
        // Starts from the two-point chain 0 -> 1. The first midpoint may move up to 1024 units,
        // and this limit halves at each level.
        subdivideBolt(0, 1, 1024);
        // Average with the previous frame to smooth the flicker
        byte previous = 0;
        byte nextCurrent;
        byte nextPrevious;
        // Walks both chains in step and stops at the end of the shorter one; points past that end
        // are not averaged.
        for (byte current = 0; activeLinks[current] >= 0 && nextLinks[previous] >= 0; current = nextCurrent, previous = nextPrevious) {
            nextCurrent = activeLinks[current];
            nextPrevious = nextLinks[previous];
            pointsX[current] = pointsX[current] + deltaX[previous] >> 1;
            pointsY[current] = pointsY[current] + deltaY[previous] >> 1;
            controlX[current] = controlX[current] + deltaControlX[previous] >> 1;
            controlY[current] = controlY[current] + deltaControlY[previous] >> 1;
        }
        byte next;
        // Each link is drawn twice. The main colour runs from the point to the next control point,
        // and the glow colour from the control point to the next point.
        for (byte point = 0; activeLinks[point] >= 0; point = next) {
            next = activeLinks[point];
            graphics.setColor(color);
            graphics.drawLine((pointsX[point] >> 6) - firstIndex, (pointsY[point] >> 6) - colIndex, (controlX[next] >> 6) - firstIndex, (controlY[next] >> 6) - colIndex);
            graphics.setColor(glowColor);
            graphics.drawLine((controlX[point] >> 6) - firstIndex, (controlY[point] >> 6) - colIndex, (pointsX[next] >> 6) - firstIndex, (pointsY[next] >> 6) - colIndex);
        }
        // The swap must come after drawing, so this frame's points become the previous frame for
        // the next call.
        bufferIndex = 1 - bufferIndex;
        selectBoltBuffers();
    }

    private static void subdivideBolt(int from, int to, int jitter) {
        // Inserts a jittered midpoint between from and to, recurses on the first half and loops on
        // the second. It stops at 64 points even if segments are still long, because the arrays
        // and byte links hold no more.
        while (pointCount < 64) {
            int fromX = pointsX[from];
            int fromY = pointsY[from];
            int toX = pointsX[to];
            int toY = pointsY[to];
            if (Math.abs(toX - fromX) + Math.abs(toY - fromY) <= minSegmentLength) {
                return;
            }
            int midX = (fromX + toX >> 1) + randomRange(-jitter, jitter);
            int midY = (fromY + toY >> 1) + randomRange(-jitter, jitter);
            int midControlX = midX + randomRange(-controlJitter, controlJitter);
            int midControlY = midY + randomRange(-controlJitter, controlJitter);
            int newPoint = pointCount++;
            pointsX[newPoint] = midX;
            pointsY[newPoint] = midY;
            controlX[newPoint] = midControlX;
            controlY[newPoint] = midControlY;
            activeLinks[from] = (byte) newPoint;
            activeLinks[newPoint] = (byte) to;
            jitter >>= 1;
            subdivideBolt(from, newPoint, jitter);
            from = newPoint;
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandom() {
        // Uses the same multiplier and increment as java.util.Random. The state stays within 48
        // bits, and the top 32 bits are returned, so the result can be negative.
        return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16);
    }

    public static final int randomInt(int bound) {
        return Math.abs(nextRandom()) % bound;
    }

    public static final int randomBit() {
        return nextRandom() % 2;
    }

    public static int randomRange(int min, int max) {
        // The result lies in min..max-1. max must exceed min.
        return min + Math.abs(nextRandom()) % (max - min);
    }

    public static boolean isBlocked(int x, int y) {
        // Walls are tested first, so when a wall and an actor overlap, hitRect and hitActor
        // describe the wall.
        if (isWallAt(x, y)) {
            return true;
        }
        if (actorAt(x, y, 0)) {
            return true;
        }
        return false;
    }

    public static boolean isWallAt(int x, int y) {
        // Cells are 8 pixels wide. Division truncates toward zero, so x in -7..-1 falls in column
        // 0. The bounds checks run before collisionMap is read, and any point outside the map
        // counts as a wall.
        int column = x / 8;
        int row = y / 8;
        int cell = mapColumns * row + column;
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && collisionMap[cell] == 0) {
            return false;
        }
        // On a wall, hitRect becomes the shared tileRect covering the 8x8 cell, and hitActor -1
        // tells callers that no actor was hit.
        makeRect(hitRect = tileRect, column << 3, row << 3, 8, 8);
        hitActor = -1;
        return true;
    }

    public static boolean actorAt(int x, int y, int mode) {
        // The first match from firstActor wins, and actors with flag 0x80 are skipped. Bounds are
        // half-open: right and bottom are excluded. hitRect then refers to the array returned by
        // getBounds.
        for (int index = firstActor; index < actorCount; index++) {
            int[] bounds;
            if ((actors[index].flags & 0x80) == 0 && canCollide(actors[index], mode) && (bounds = actors[index].getBounds()) != null && x >= bounds[0] && x < bounds[2]
                    && y >= bounds[1] && y < bounds[3]) {
                hitRect = bounds;
                hitActor = index;
                return true;
            }
        }
        return false;
    }
}
