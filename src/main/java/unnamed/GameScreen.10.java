package unnamed;

import java.util.Random;

public final class GameScreen implements Updatable, Drawable, Drawable2 {
    private static boolean paused = false;
    static int dragState;
    private static int cacheCount;
    private static int holdTimer;
    private static int routeCount;
    private static boolean paused2 = false;
    private static final String[] saveKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int firstIndex;
    static int colIndex;
    private static boolean loaded;
    private static int cursorX = 0;
    private static int comboCount = 0;
    private static int animStepA, animStepB;
    static Actor[] sprites = null;
    static int spriteCount2 = 0;
    static int blinkTick = 0;
    private static int deadCount = 0;
    private static Actor[] activeSprites = null;
    static Actor player, target, companion;
    public static final short[] itemIds = {
        277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287,
        288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298
    };
    private static short[] iconAltIds = {
        299, 300, 301, 302, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    private static short[] indexBuffer = new short[150];
    private static boolean soundOn = false;
    private static Model currentPath = null;
    public static final short[] menuIds = {227, 228, 230, 229, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 272, 273, 275, 276};
    static Random random = new Random(); 
    static MapLayer[] spriteSheets;
    private static int buttonIndex;
    private static byte[][] tileData;
    private static int currentLevel;
    private static int clickCount;
    public static int cursorX2;
    private static int progress;
    private static int velX, velY, accelX, accelY;
    private static int weapon;
    private static byte[][] cacheData;
    private static byte[] cacheFlags;
    private static byte[] neighbors;
    private static int neighborCount;
    private static short nodeCount;
    private static short[] tableData;
    public static int foundKey;
    private static int foundIndex;
    public static int scrollY3;
    public static int cameraY2;
    public static short[] route;
    private static boolean jumpAllowed;
    private static int remaining;
    
    /**
     * A state machine on clickCount. State 0 shows a popup, state 1 pulls the target to the
     * player's anchor, and state 2 collects it. Every state requires a type-19 target; without
     * one, it recentres on the player and sets action 7.
     */
    public static void updateTargeting() {
        switch (clickCount) {
            case 0:

                if (target == null || target.type != 19) {
                    centerOnPlayer(false);
                    player.setAction(7);
                    break;
                }
                Actor obj = obtainSprite(13);

                if (target.type == 19) {
                    obj.showPopup(player.x, player.y - 26, 10, 237);

                    // data[0] indexes itemIds, so it must be 0..21 here.
                    obj.setPopupIcon(itemIds[target.data[0]], 1, target.data[3]);
                } else {
                    obj.showPopup(player.x, player.y - 26, 10, 237);
                }
                registerSprite(obj);

                clickCount = 1;
                break;
            case 1:

                if (target == null || target.type != 19) {
                    centerOnPlayer(false);
                    player.setAction(7);
                    break;
                }
                int plIndex = spriteSheets[player.sheet].frameIndex(player.animation, player.frame);
                int[] coords = spriteSheets[player.sheet].anchor(plIndex, player.x, player.y);

                int dx = coords[0] - target.x;
                int dy = coords[1] - target.y;

                if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                    clickCount = 2;

                    setSoundOn(9);
                    break;
                }

                // step size shrinks with the distance to the player
                int const28 = 40960 / (isqrt((dx * dx + dy * dy) << 6) << 3);

                // The step is about 10 units along the line to the anchor, whatever the distance.
                // For dx=30, dy=40: isqrt(160000)=400, 400<<3=3200, 40960/3200=12, so the target
                // moves by (360>>6, 480>>6) = (5, 7). The check above guarantees a distance of at
                // least 10, so the divisor is never zero.
                target.x += (dx * const28) >> 6;
                target.y += (dy * const28) >> 6;
                break;
            case 2:
                if (target != null && target.type == 19) {
                    byte itemData[];

                    // A negative data[0] leaves the counter and the target untouched.
                    if ((itemData = target.data)[0] >= 0) {
                        adjustCounter(itemData[0], itemData[3]);
                        removeSprite(target);
                    }
                    centerOnPlayer(false);
                    player.setAction(7);
                } else {
                    centerOnPlayer(false);
                    player.setAction(7);
                }
        }
    }
    
    public static void startMove() {
        clickCount = 0;
        followSprite(target, 0, 0);

        setSoundOn(7);        
    }

    /**
     * A type-2 target with values[5] >= 0 gets -449 and 64,64,64,0; otherwise it gets 0,0,0,64.
     * clickCount is set to 3 before the target is dropped.
     */
    public static void finishMove() {
        if (target == null) {
            return;
        }

        if (target.values == null) {
            return;
        }

        if (target.type != 2) {
            return;
        }

        int targetValues[];

        if ((targetValues = target.values)[5] >= 0) {
            targetValues[5] = -449;
            targetValues[6] = 64;
            targetValues[7] = 64;
            targetValues[8] = 64;
            targetValues[9] = 0;
        } else {
            targetValues[6] = 0;
            targetValues[7] = 0;
            targetValues[8] = 0;
            targetValues[9] = 64;
        }
        clickCount = 3;

        target.setActive(false);

        target = null;
        centerOnPlayer(false);
        player.setAction(7);
    }

    public static void updateMove() {
        int[] values = null;
        short[] attributes = null;
        byte data[] = null;

        // A missing target, or one of another type, forces state 3. This ensures the null arrays
        // are never indexed by the cases below.
        if (target == null || target.type != 2) {
            values = null;
            attributes = null;
            data = null;
            clickCount = 3;
        } else {
            values = target.values;
            attributes = target.attributes;
            data = target.data;
        }

        switch (clickCount) {
            case 0:
                target.prepare();

                values[6] = 64;
                values[7] = 64;
                values[8] = 64;
                values[9] = 0;

                data[6] = 3;
                data[7] = 0;
                data[8] = 32;

                values = player.values;
                int x = target.x;
                int y = target.y;

                values[4] = x;
                values[5] = y;

                Actor obj = obtainSprite(13);
                obj.showPopup(player.x, player.y - 26, 10, 239);
                registerSprite(obj);
                clickCount = 1;
                break;
            case 1:

                int dx = 0;
                int dy = 0;

                if (player.turnTowards(target.x, target.y)) {
                    int frame = player.frame;
                    player.setAnimation(12 + player.data[0]);
                    player.frame = frame;
                }

                if (target.status != 1) {
                    values[9] = 256;
                    clickCount = 3;
                }

                dx = values[3];
                dy = values[4];

                int dz = values[5];

                // attributes[1] must be nonzero. For attributes[1]=64: 64 + 4096/64 = 128 per
                // tick, so a held direction reaches the ±1024 limit in 8 ticks.
                int const1 = 64 + (1024 << 2) / attributes[1];

                if ((dragState & 0x0804) != 0) {
                    dx = Math.max(-1024, dx - const1);
                }

                if ((dragState & 0x2008) != 0) {
                    dx = Math.min(1024, dx + const1);
                }

                if ((dragState & 0x0201) != 0) {
                    dy = Math.max(-1024, dy - const1);
                }

                if ((dragState & 0x8002) != 0) {
                    dy = Math.min(1024, dy + const1);
                }

                // Reaching the limit on either axis ends the move, writing the same 0,0,0,64
                // pattern that finishMove uses.
                if (Math.abs(dx) >= 1024 || Math.abs(dy) >= 1024) {
                    values[6] = 0;
                    values[7] = 0;
                    values[8] = 0;
                    values[9] = 64;

                    clickCount = 3;
                }

                if (hasFlagI(0x1010)) {
                    dz = -449;

                    clickCount = 2;
                }

                values[3] = dx;
                values[4] = dy;
                values[5] = dz;

                // The target's values are written above, before the player's array is reused here.
                values = player.values;

                int const72 = 250;
                // Fades from 250 towards 0 as the larger offset grows. For an offset of 512: 250 -
                // 131072/1024 = 122. The result is clamped at 0.
                int val = Math.max(0, const72 - ((256 * Math.max(Math.abs(dx), Math.abs(dy))) / 1024));

                // Packs 0xFF in the top byte and val in the two lower bytes.
                values[3] = (0xFF << 16) | (val << 8) | (val);
                break;
            case 2:
                // Waits while values[2]>>6 is positive, then falls through into case 3 to share
                // its cleanup.
                if (((values != null) ? values[2] >> 6 : 0) > 0) {
                    return;
                }
            case 3:
                centerOnPlayer(false);
                player.setAction(7);
                break;
        }
    }

    /**
     * cursorX2 counts 7 ticks in state 1 of nextStage before tracking starts.
     */
    public static void resetBattle() {
        progress = 0;
        cursorX2 = 7;
        accelY = accelX = 0;

        clickCount = 0;

        GameScreen.setModeFlag(0);

        setSoundOn(6);
    }

    public static void nextStage() {
        if (target == null || target.type != 2) {
            clickCount = 4;

            GameScreen.setSoundOn(8);
        }

        int playerValues[] = player.values;

        int dx = target.x - firstIndex;
        int dy = target.y - colIndex;

        int offX = 0;
        int offY = 0;

        // Keeps the drawn target at least 24 pixels inside the viewport. For example, dx=10 gives
        // offX=14. drawTargetRing repeats this calculation, and the two must stay in step.
        if (dx < 24) {
            offX = 24 - dx;
        } else if (dx > Viewport.viewWidth - 24) {
            offX = (Viewport.viewWidth - 24) - dx;
        }

        if (dy < 24) {
            offY = 24 - dy;
        } else if (dy > Viewport.viewHeight - 24) {
            offY = (Viewport.viewHeight - 24) - dy;
        }

        switch (clickCount) {
            case 0:

                clickCount = 1;

                Actor obj = obtainSprite(13);
                obj.showPopup(player.x, player.y - 26, 10, 238);
                registerSprite(obj);

                playerValues[4] += offX;
                playerValues[5] += offY;
                break;
            case 1:
                if (--cursorX2 == 0) {
                    clickCount = 2;
                }
                break;
            case 2:

                if (cursorX2 == 0) {
                    // Every 25 ticks a new random drift velocity is chosen. For attributes[4]=80:
                    // (20 + 0..79) / 25 gives 0..3 per axis, with a random sign.
                    cursorX2 = 25;

                    int MAX_RAND = 20;
                    int MIN_RAND = 0;

                    if (GameScreen.randomBelow(100) <= 100) {
                        MAX_RAND = target.attributes[4];
                        MIN_RAND = 20;
                    }
                    velX = (MIN_RAND + GameScreen.randomBelow(MAX_RAND)) / 25;
                    velY = (MIN_RAND + GameScreen.randomBelow(MAX_RAND)) / 25;

                    int tempX = GameScreen.randomBelow(2);
                    int tempY = GameScreen.randomBelow(2);

                    if (tempX == 0) {
                        velX = -velX;
                    }

                    if (tempY == 0) {
                        velY = -velY;
                    }
                }
                cursorX2--;

                // Reversing direction first halves the opposite acceleration. Each axis is clamped
                // to -4..4 and decays by halving when no direction is held.
                if ((dragState & 0x0804) != 0) {
                    if (accelX > 0) {
                        accelX /= 2;
                    }

                    if (--accelX < -4) {
                        accelX = -4;
                    }

                } else if ((dragState & 0x2008) != 0) {
                    if (accelX < 0) {
                        accelX /= 2;
                    }

                    if (++accelX > 4) {
                        accelX = 4;
                    }
                } else {
                    accelX /= 2;
                }

                if ((dragState & 0x0201) != 0) {
                    if (accelY > 0) {
                        accelY /= 2;
                    }

                    if (--accelY < -4) {
                        accelY = -4;
                    }
                } else if ((dragState & 0x8002) != 0) {
                    if (accelY < 0) {
                        accelY /= 2;
                    }

                    if (++accelY > 4) {
                        accelY = 4;
                    }
                } else {
                    accelY /= 2;
                }

                dx = (playerValues[4] += velX + accelX) - target.x - offX;
                dy = (playerValues[5] += velY + accelY) - target.y - offY;

                // 400 is 20 squared. Inside that radius progress rises every tick; outside it,
                // progress falls only on even countdown values.
                if (dx * dx + dy * dy < 400) {
                    progress++;
                } else if (cursorX2 % 2 == 0) {
                    progress--;
                }

                // Success comes at attributes[3], failure at 0.
                if (progress == target.attributes[3]) {
                    clickCount = 3;
                    break;
                } else if (progress == 0) {
                    clickCount = 4;

                    setSoundOn(8);
                }
                break;
            case 3:
                target.setStatus(5);

                setSoundOn(5);

                target.setEnabled(false);
            // Falls through so success and failure share the same cleanup.
            case 4:
                player.setAction(7);

                changeAnimation(0);

                // jumpAllowed is consumed once: the mode flag is set and the flag cleared.
                if (jumpAllowed) {
                    GameScreen.setModeFlag(2);

                    jumpAllowed = false;
                }
                break;
        }
    }

    /**
     * Renders the progress ring around the target and the player's aim marker.
     * @param g Painter object
     */
    static void drawTargetRing(Painter g) {
        if (target == null || target.type != 2) {
            return;
        }

        // attributes[3] must be nonzero. For progress 5 of 20 the sweep is 90 degrees.
        int sweep = 360 * progress / target.attributes[3];

        int dx = target.x - firstIndex;
        int dy = target.y - colIndex;
        int offX = 0;
        int offY = 0;

        if (dx < 24) {
            offX = 24 - dx;
        }
        if (dx > Viewport.viewWidth - 24) {
            offX = Viewport.viewWidth - 24 - dx;
        }
        if (dy < 24) {
            offY = 24 - dy;
        } else if (dy > Viewport.viewHeight - 24) {
            offY = Viewport.viewHeight - 24 - dy;
        }

        dx += offX;
        dy += offY;

        g.setColor(0x00FF00);

        for (int radius = 20; radius < 24; ++radius) {
            int start = 0;
            // The arc is drawn in pieces of at most 90 degrees. Four radii, 20..23, make a ring 4
            // pixels thick.
            for (int left = sweep; left > 0; left -= 90) {
                g.drawArc(dx - radius, dy - radius, radius << 1, radius << 1, start, Math.min(90, left));
                start += 90;
            }
        }

        int playerValues[] = player.values;

        MapLayer staticFile = spriteSheets[34];

        staticFile.draw(0, dx, dy, 0);

        g.setColor(0xFFFFFF);

        // Five parallel 13-pixel diagonals, offset by -2..2, form a thick stroke at the aim point
        // in screen coordinates.
        for (int offset = -2; offset <= 2; ++offset) {
            g.drawLine(playerValues[4] - firstIndex + offset, playerValues[5] - colIndex + offset, playerValues[4] - firstIndex + offset + 13, playerValues[5] - colIndex + offset + 13);
        }
    }

    /**
     * Weapon flags not listed leave data[7] at 0.
     */
    public static void setWeapon(int i) {

        weapon = i;  

        player.data[7] = 0;

        switch (i) {
            case 0x0002:
                player.data[7] = 8;
                break;
            case 0x0001:
                player.data[7] = 1;
                break;
            case 0x0004:
                player.data[7] = 4;
                break;
            case 0x0008:
                player.data[7] = 20;
                break;
            case 0x00080:
                player.data[7] = 4;
                break;
            case 0x0010:
                player.data[7] = 12;
                break;
        }
    }

    public static void playAttackEffect() {
        Actor obj = obtainSprite(11);

        int index = spriteSheets[player.sheet].frameIndex(player.animation, player.frame);

        int coords[] = spriteSheets[player.sheet].anchor(index, player.x, player.y);

        int x = coords[0];
        int y = coords[1] + 29;

        int posY = 29;
        int ANIM_ID = 13;

        switch (weapon) {
            case 0x0002:
                ANIM_ID = 1;
                break;
            case 0x0001:
                ANIM_ID = 2;
                break;
            case 0x0004:
                ANIM_ID = 25;
                break;
            case 0x0008:
                ANIM_ID = 17;
                break;
            case 0x0080:
                ANIM_ID = 23;
                break;
            case 0x0010:
                ANIM_ID = 14;
                break;
            case 0x0020:
                ANIM_ID = 12;
                break;
            case 0x0040:
                ANIM_ID = 13;
                break;
            case 0x0200:
                ANIM_ID = 30;
                break;
            case 0x2000:
                ANIM_ID = 16;
                break;
        }

        // For target types 31 and 32, the projectile's end height is 0 instead of 29.
        if (target != null && (target.type == 31 || target.type == 32)) {
            posY = 0;
        }

        int[] playerValues = player.values;

        obj.initProjectile(ANIM_ID, x, y, 29, playerValues[4], playerValues[5], posY, 16000);

        registerSprite(obj);

        remaining++;

        if (target != null && target.type == 12) {
            target.attachProjectile(obj);
        }

        // The weapon's lowest set bit must be below 18 to index menuIds.
        int attackNum = menuIds[lowestSetBit(weapon)];

        if (attackNum != -1) {
            obj = obtainSprite(13);

            // px carries the y coordinate and py the x coordinate. showPopup receives them in x, y
            // order.
            int px = player.y - 26;
            int py = player.x;

            // no room above the player: show the popup beside it instead
            if ((px - (colIndex) - 22) < 0) {
                px = player.y;

                // The popup is placed on the side of the player nearer the screen centre.
                if (py - (firstIndex) > (Viewport.fullWidth >> 1)) {
                    py -= 29;
                } else {
                    py += 29;
                }
            }

            obj.showPopup(py, px, 10, attackNum);
            registerSprite(obj);
        }
    }

    /**
     * Both cache arrays must hold at least 10 entries.
     */
    private static void clearCache() {
        for (int i = 0; i < 10; ++i) {
            cacheData[i] = null;
            cacheFlags[i] = 0x00;
        }
        System.gc();
    }

    /**
     * tableData holds 4-short records: key, goal node, x, y. When no record has the key, foundKey
     * and foundIndex stay MIN_VALUE.
     */
    private static void findTile(int i) {
        foundKey = foundIndex = Integer.MIN_VALUE;

        int length = nodeCount * 4;

        for (int idx = 0; idx < length; idx += 4) {
            if (tableData[idx] == i) {
                foundKey = i;
                foundIndex = idx;

                break;
            }
        }
        // Must run before computeRoute, which returns early while both aim coordinates are already
        // set.
        clearTarget();

        computeRoute();
    }

    private static void clearTarget() {
        scrollY3 = cameraY2 = Integer.MIN_VALUE;

        route = null;
    }

    /**
     * Does nothing once an aim point exists. It needs a level and a found record.
     */
    private static void computeRoute() {
        if (scrollY3 != Integer.MIN_VALUE && cameraY2 != Integer.MIN_VALUE) {
            return;
        }
        if (currentLevel == Integer.MIN_VALUE) {
            return;
        }
        scrollY3 = cameraY2 = Integer.MIN_VALUE;

        if (foundIndex < 0 || sprites == null) {
            return;
        }

        // tileData[buttonIndex] stores 3 bytes per level, and the first of them is the start node.
        byte startNode = tileData[buttonIndex][currentLevel * 3];

        short goalNode = tableData[foundIndex + 1];

        if (startNode != goalNode) {
            byte origin = startNode;

            // breadth-first search over the node graph, remembering each node's predecessor
            int[] q = new int[100];
            
            int qHead = 0;
            int qTail = 0;

            // Node ids index prev directly, so every id in neighbors and tableData must be 0..127.
            // Each node is queued at most once, after which prev is no longer MIN_VALUE.
            int[] prev = new int[128];

            for (int idx = 0; idx < 128; ++idx) {
                prev[idx] = Integer.MIN_VALUE;
            }

            q[qTail++] = origin;

            boolean found = false;

            while (found == false && qHead < qTail) {
                int node = q[qHead++];

                int entry = -1;

                // neighbors holds 5-byte records: a node id followed by up to four neighbour ids,
                // with -1 marking an empty slot.
                for (int pos = 0, end = neighborCount; pos < end; pos += 5) {
                    if (neighbors[pos] == node) {
                        entry = pos;
                        break;
                    }
                }
                if (entry != -1) {
                    int first = (entry + 1);
                    for (int slot = 0; slot < 4; slot++) {
                        byte next;
                        if ((next = neighbors[first + slot]) == -1) {
                            continue;
                        }

                        if (prev[next] == Integer.MIN_VALUE) {
                            q[qTail++] = next;
                            prev[next] = node;

                            if (next == goalNode) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            // walk back from the goal to find the first step after the origin
            int i = goalNode;
            int p = Integer.MIN_VALUE;

            // Walks predecessors from the goal until the parent is the origin. If the goal was
            // never reached, the chain breaks and p stays MIN_VALUE.
            while (true) {
                int parent = prev[i];

                if (parent == Integer.MIN_VALUE) {
                    p = Integer.MIN_VALUE;
                    break;
                }

                if (parent == origin) {
                    p = i;
                    break;
                }
                i = parent;
            }
            int firstStep = p;

            // The first step is a node id. The aim point becomes the centre of the type-7 actor
            // whose attributes[4] is 2011 and whose values[0] holds that id.
            if (firstStep != Integer.MIN_VALUE) {
                for (int idx = deadCount; idx < spriteCount2; idx++) {
                    Actor actor;

                    if ((actor = sprites[idx]).type != 7) {
                        continue;
                    }

                    if (actor.attributes[4] != 2011) {
                        continue;
                    }

                    if (actor.values[0] == firstStep) {
                        scrollY3 = actor.x + (actor.attributes[1] >> 1);
                        cameraY2 = actor.y + (actor.attributes[2] >> 1);

                        break;
                    }
                }
            }
        } else {
            // Start and goal are the same node, so aim straight at the coordinates stored in the
            // table record.
            scrollY3 = tableData[foundIndex + 2];
            cameraY2 = tableData[foundIndex + 3];
        }
        route = null;

        route = findPath(player.x, player.y, scrollY3, cameraY2);
    }

    /**
     * Scans pairs from the end and returns the index of the last pair that fails checkRange, or -1
     * if none does. For an odd length, the final element is ignored.
     */
    public static int findFreeSlot(short[] array, int a, int b) {
        int offset = -1;

        for (int i = array.length - 2; i >= 0; i -= 2) {
            if (!GameScreen.checkRange(a, b, array[i + 1], array[i])) {
                offset = i;
                break;
            }
        }
        return offset;
    }

    /**
     * The result is addTail followed by array[start..]. start must be at most array.length; when
     * it equals the length, the result is a copy of addTail.
     */
    public static short[] appendTail(short[] array, short[] addTail, int start) {
        short[] newArray = new short[addTail.length + array.length - start];

        //copy addTail to the front of the new array
        System.arraycopy(addTail, 0, newArray, 0, addTail.length);

        //append the elements of array from start onwards after it
        for (int i = addTail.length; i < newArray.length; i++) {
            newArray[i] = array[start + (i - addTail.length)];
        }

        return newArray;
    }
}
