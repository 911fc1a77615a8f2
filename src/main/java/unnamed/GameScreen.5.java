package unnamed;

/**
 * All state is static. Each frame, processInput runs one handler for each mode bit set in
 * activeModes, on top of the current state.
 */
public final class GameScreen implements Updatable, Drawable, Drawable2 {
    private static boolean paused = false;
    static int dragState;
    private static int pendingAction;
    private static int state;
    private static int stateArgument;
    private static int stateTimer;
    private static boolean paused2 = false;
    private static Handler handler;
    /**
     * Tiles are 32 px. The count rounds up and adds one for a column that is only partly scrolled
     * in, so a width of 240 gives (240 + 31) / 32 + 1 = 9.
     */
    private static int tileColumns = (Screen.width + 32 - 1) / 32 + 1;
    /**
     * Rows use the same rounding: a height of 320 gives 10 + 1 = 11.
     */
    private static int tileRows = (Screen.height + 32 - 1) / 32 + 1;
    static int colIndex;
    private static boolean loaded;
    private static int animTick2;
    private static int cursorX = 0;
    private static int comboCount = 0;
    private static int menuOffset;
    static int globalCounter = 0;
    private static Actor[] activeSprites = null;
    static Actor player;
    static Actor target;
    static int activeModes;
    /**
     * -1 gives setModeFlag an empty mask. Every setModeFlag call sets this to 2, so
     * confirmSelection later reopens mode 2.
     */
    private static int lockedIndex = -1;
    private static int lastKey;
    private static Model textBuffer = new Model();
    private static short[] glyphWidths = new short[150];
    private static short[] itemSlots = new short[6];
    /**
     * An entry of -1 means the item at that index cannot enter editing in tab 1.
     */
    private static short[] iconAltIds = {299, 300, 301, 302, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1};
    static byte[] byteBuffer = new byte[22];
    /**
     * Integer.MIN_VALUE means no offset, and beginLoad then keeps the full 70 px text area.
     */
    private static int pendingOffset = Integer.MIN_VALUE;
    private static int chunksPerPage;
    private static int chunkIndex;
    private static int chunkCount;
    private static int infoPage;
    private static int infoPageOffset;
    private static int listChunkCount;
    private static Model infoBuffer = new Model();
    private static short[] indexBuffer = new short[150];
    private static int detailPage;
    private static int detailPageOffset;
    private static int otherChunkCount;
    private static Model detailBuffer = new Model();
    private static short[] detailGlyphs = new short[150];
    private static int lastCommand;
    private static int editMode;
    private static int editValue;
    private static int confirmMask;
    private static int cancelMask;
    private static boolean soundOn = false;
    private static int stateCode;
    /**
     * -25 is the hidden position of the banner run by mode 12. It slides to 0 in steps of 5.
     */
    private static int scrollY = -25;
    private static int animTick = 0;
    private static int animPhase = 0;
    private static boolean musicOn = true;
    private static int borderHeight = 0;
    private static int dragY2 = 0;
    /**
     * Mode 9 stops only when borderHeight equals dragY2 exactly, so their difference must be a
     * multiple of this step.
     */
    private static int fadeStep = 8;
    public static int[] levelParams = null;
    public static int counter = 0;
    public static int counter2;
    private static boolean cursorHidden = false;
    private static int cursorColumn;
    /**
     * These octal char escapes are 173, 167, 168 and 183, the values the mode 3 switch matches.
     */
    private static short[] keyCodes = {'\255', '\247', '\250', '\267'};
    private static int activeTab;
    private static int lastSlot;
    private static int cursorIndex;
    private static int cursorLimit;
    private static int[] enabledIndices;
    private static int mappedCount;
    private static boolean[] selectedFlags;
    private static int selectedCount;
    private static int lastCursor;
    private static int listCount;
    private static int listSize;
    private static int holdSteps = 0;
    private static int holdIndex = -1;
    private static int holdLimit = 0;
    private static int arrowDir = -1;
    private static boolean allReady;
    private static boolean hasSidePanel;
    private static boolean editing;
    private static int sidePanelLevel;
    private static int[] itemOrder;
    private static int phaseTick;
    private static int cycleIndex;
    private static int cursorPhase;
    private static int cursorLock = 0;
    /**
     * Each row holds two leading values, then the counter index it produces, then (amount, counter
     * index) pairs from index 3. Row lengths must stay odd so every pair is complete.
     */
    private static int[][] hudLayout = {
        {278, 300, 1, 1, 13, 1, 10, 1, 7, 1, 12, 1, 5},
        {279, 301, 2, 1, 12, 1, 6},
        {280, 302, 3, 1, 11, 1, 7, 1, 8, 1, 9}
    };
    private static int fadeMode;
    public static int comboCount2 = 0;
    private static int stackTop;
    /**
     * hpArray and menuItemIndex form a four-deep stack indexed by stackTop.
     */
    private static int[] hpArray = new int[4];
    private static int[] menuItemIndex = new int[4];
    /**
     * Only indices 2, 4 and 6 are filled, and row n holds n - 1 ascending values.
     */
    private static int[][] levelThresholds = {
        null, null, {10000}, null, {4142, 10000, 24142}, null, {2679, 5773, 10000, 17320, 37320}
    };
    public static int gameScore;
    public static Object canvas;
    private static Object backgroundImage;
    private static short[][] levelRanges;
    private static int buttonIndex;
    private static short[] mapCells;
    private static byte[] levelBytes;
    private static byte[] collisionGrid;
    public static Renderer network;
    public static  int cursorX2;
    public static int foundKey;
    private static int cameraMode2;
    static int aiState;
    static boolean debugFlag2;
    private static short[] mapData;
    private static int combatPhase;
    private static int combatTarget;
    private static int cursorHold;
    public static int bonus;
    static int bonus2;
    private static boolean jumpAllowed;
    public static int coins;

    // Modes in the 0xdfa mask switch to state 14; clearing the last of them restores the previous state.
    private static void setModeFlag(int flag) {
        // Flag -1 leaves the mask at 0. No mode is added, but musicOn, lastKey and lockedIndex are
        // still updated.
        int mask = 0;
        if (flag != -1) {
            mask = 1 << flag;
        }
        // Setting a mode that is already set is a no-op, so the saved return state is not
        // overwritten.
        if ((activeModes & mask) != 0) {
            return;
        }
        musicOn = true;
        // In state 14 the saved return state is kept. A further mode from 0xdfa is refused there
        // without its bit being set.
        if (state == 14) {
            if ((mask & 0xdfa) != 0) {
                return;
            }
        } else if (state == 11) {
            // State 11 returns to 13, not to 11, when the overlay modes close.
            lastKey = 13;
        } else {
            lastKey = state;
        }
        activeModes |= mask;
        // 0xdfa covers bits 1, 3 to 8, 10 and 11. Modes 0, 2, 9 and 12 run without leaving the
        // current state.
        if ((mask & 0xdfa) != 0) {
            changeState(14);
        }
        if (flag == 3) {
            cursorColumn = 0;
        }
        // Opening mode 4 always starts on tab 0, with the cursor, scroll window and side panel
        // reset.
        if (flag == 4) {
            activeTab = 0;
            lastSlot = 0;
            cursorIndex = 0;
            cursorLimit = 0;
            lastCursor = 0;
            listSize = 0;
            allReady = false;
            hasSidePanel = false;
            sidePanelLevel = 0;
            phaseTick = 0;
            initSubView();
        }
        lockedIndex = 2;
    }

    /**
     * Clears one mode bit, and does nothing if that bit was not set.
     */
    static void changeAnimation(int flag) {
        int mask = 1 << flag;
        if ((activeModes & mask) == 0) {
            return;
        }
        activeModes &= ~mask;
        // Mode 12 is put back to its hidden, idle start so the next banner slides in from -25.
        if (flag == 12) {
            scrollY = -25;
            animPhase = 0;
        }
        // The saved state returns only when the last mode from 0xdfa closes.
        if ((mask & 0xdfa) != 0 && (activeModes & 0xdfa) == 0) {
            changeState(lastKey);
        }
    }

    // Handles each active mode bit in activeModes, lowest bit first.
    private static void processInput() {
        // This pass works on a copy. A later mode closed by an earlier handler still runs once
        // here, and bits set during the pass run from the next call.
        int modes = activeModes;
        int bitIndex = 0;
        // With no mode set, state 13 still takes plain input.
        if (modes == 0 && state == 13) {
            updateInput();
            return;
        }
        for (; modes != 0; modes >>= 1) {
            if ((modes & 1) != 0) {
                switch (bitIndex) {
                    case 1:
                        {
                            // lastCommand 1 is paged dialog text. Confirm steps through the chunks
                            // and closes on the last one; cancel works only when editMode is 1.
                            if (lastCommand == 1) {
                                if (hasFlagH(confirmMask)) {
                                    setEditValue(1);
                                    dragState &= ~confirmMask;
                                    if (chunkIndex < chunkCount - 1) {
                                        chunkIndex++;
                                        break;
                                    }
                                    confirmSelection();
                                    break;
                                }
                                // Cancel on the last chunk also closes the dialog, with editValue
                                // 0.
                                if (hasFlagH(cancelMask) && editMode == 1) {
                                    setEditValue(0);
                                    dragState &= ~cancelMask;
                                    if (chunkIndex >= chunkCount - 1) {
                                        confirmSelection();
                                        break;
                                    }
                                    if (chunkIndex > 0) {
                                        chunkIndex--;
                                    }
                                }
                                break;
                            }
                            int page;
                            int pageCount;
                            // lastCommand 0 pages the info list and any other value pages the
                            // detail list. The page is written back at the end.
                            if (lastCommand == 0) {
                                page = infoPageOffset;
                                pageCount = listChunkCount;
                            } else {
                                page = detailPageOffset;
                                pageCount = otherChunkCount;
                            }
                            if (hasFlagH(confirmMask)) {
                                resetInput(0);
                                setEditValue(1);
                                if (page < pageCount - 1) {
                                    page++;
                                } else {
                                    confirmSelection();
                                    // paused2 is set only when the last page of the info or detail
                                    // list is confirmed.
                                    paused2 = true;
                                }
                            } else if (hasFlagH(cancelMask)) {
                                setEditValue(0);
                                dragState &= ~cancelMask;
                                if (editMode == 1 && chunkIndex >= chunkCount - 1) {
                                    confirmSelection();
                                } else if (chunkIndex > 0) {
                                    chunkIndex--;
                                }
                            }
                            if (lastCommand == 0) {
                                infoPageOffset = page;
                                break;
                            }
                            detailPageOffset = page;
                            break;
                        }
                    case 2:
                        updateInput();
                        break;
                    case 3:
                        cursorHidden = true;
                        if (hasFlagI(33283)) {
                            // Adding the length keeps the sum non-negative before %, so with four
                            // entries, stepping left from column 0 wraps to 3.
                            cursorColumn = (cursorColumn + (hasFlagI(513) ? -1 : 1) + keyCodes.length) % keyCodes.length;
                            break;
                        }
                        if (hasFlagA(8912960)) {
                            changeAnimation(3);
                            // lastKey is 13 when the menu was opened from state 11 or 13, and mode
                            // 2 is reopened for it.
                            if (lastKey == 13) {
                                setModeFlag(2);
                            }
                            cursorHidden = false;
                            // A player whose attrs[2] is 11 is set to animation 7, and mode 0 is
                            // cleared when the menu closes.
                            if (player.attrs[2] == 11) {
                                player.setAnimation(7);
                                changeAnimation(0);
                            }
                            jumpAllowed = false;
                            break;
                        }
                        if (!hasFlagA(32) && !hasFlagH(4112)) {
                            break;
                        }
                        resetInput(0);
                        switch (keyCodes[cursorColumn]) {
                            case 167:
                                changeAnimation(3);
                                setModeFlag(6);
                                break;
                            case 168:
                                changeAnimation(3);
                                setModeFlag(5);
                                buildLabel();
                                break;
                            // Entry 173 closes the menu exactly as the back key does.
                            case 173:
                                changeAnimation(3);
                                if (lastKey == 13) {
                                    setModeFlag(2);
                                }
                                cursorHidden = false;
                                if (player.attrs[2] == 11) {
                                    player.setAnimation(7);
                                    changeAnimation(0);
                                }
                                jumpAllowed = false;
                                break;
                            case 183:
                                changeAnimation(3);
                                setModeFlag(8);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Tabs wrap through 0 to 3. Switching is blocked while the side panel is
                        // shown, and it resets the hold and edit state.
                        if (hasFlagA(2052)) {
                            if (!hasSidePanel) {
                                clearPendingBit(lastSlot);
                                resetInput(0);
                                if (activeTab > 0) {
                                    activeTab = lastSlot - 1;
                                } else if (activeTab == 0) {
                                    activeTab = 3;
                                }
                                lastSlot = activeTab;
                                initSubView();
                                holdSteps = 0;
                                holdIndex = -1;
                                holdLimit = 0;
                                editing = false;
                            }
                        } else if (hasFlagA(8200) && !hasSidePanel) {
                            clearPendingBit(lastSlot);
                            resetInput(0);
                            if (activeTab < 3) {
                                activeTab = lastSlot + 1;
                            } else if (activeTab == 3) {
                                activeTab = 0;
                            }
                            lastSlot = activeTab;
                            initSubView();
                            holdSteps = 0;
                            holdIndex = -1;
                            holdLimit = 0;
                            editing = false;
                        }
                        switch (activeTab) {
                            case 0:
                                handleScroll();
                                if (!hasFlagA(4112)) {
                                    if (hasFlagA(32770)) {
                                        // The cursor is clamped to 0..cursorLimit - 1 rather than
                                        // wrapping.
                                        if (cursorIndex >= cursorLimit - 1) {
                                            cursorIndex = cursorLimit - 1;
                                            break;
                                        }
                                        cursorIndex++;
                                        break;
                                    }
                                    if (hasFlagA(513)) {
                                        if (cursorIndex > 0) {
                                            cursorIndex--;
                                            break;
                                        }
                                        cursorIndex = 0;
                                        break;
                                    }
                                    if (hasFlagA(8912960)) {
                                        changeAnimation(4);
                                        if (lastKey == 13) {
                                            setModeFlag(2);
                                        }
                                        if (player.attrs[2] == 11) {
                                            player.setAnimation(7);
                                            changeAnimation(0);
                                        }
                                        jumpAllowed = false;
                                        cursorLock = 0;
                                    }
                                }
                                break;
                            case 1:
                                if (cursorLimit > 0) {
                                    if (hasFlagA(4112)) {
                                        if (!editing && canUseItem(itemOrder[cursorIndex])) {
                                            applyItemEffect(itemOrder[cursorIndex]);
                                            // An item whose count drops to 0 or below triggers a
                                            // rebuild of the list.
                                            if (byteBuffer[itemOrder[cursorIndex]] <= 0) {
                                                buildListIndices();
                                            }
                                        }
                                        break;
                                    }
                                    if (hasFlagA(32770)) {
                                        if (editing) {
                                            // While editing, the arrows move holdSteps within
                                            // 0..holdLimit instead of the cursor.
                                            if (++holdSteps > holdLimit) {
                                                holdSteps = holdLimit;
                                            }
                                            arrowDir = 1;
                                            break;
                                        }
                                        // lastCursor is the first visible row and listCount the
                                        // number of visible rows. With listCount 4 and lastCursor
                                        // 0, moving from 3 to 4 scrolls lastCursor to 1.
                                        if (cursorIndex < cursorLimit - 1 && ++cursorIndex >= listCount && cursorIndex == lastCursor + listCount) {
                                            lastCursor++;
                                        }
                                        break;
                                    }
                                    if (hasFlagA(513)) {
                                        if (editing) {
                                            if (--holdSteps < 0) {
                                                holdSteps = 0;
                                            }
                                            arrowDir = 0;
                                            break;
                                        }
                                        // Moving above the first visible row scrolls the window up
                                        // by one.
                                        if (cursorIndex > 0 && --cursorIndex < lastCursor) {
                                            lastCursor--;
                                        }
                                        break;
                                    }
                                    if (hasFlagA(8912960)) {
                                        if (editing) {
                                            editing = false;
                                        } else {
                                            changeAnimation(4);
                                            if (lastKey == 13) {
                                                setModeFlag(2);
                                            }
                                            if (player.attrs[2] == 11) {
                                                player.setAnimation(7);
                                                changeAnimation(0);
                                            }
                                            jumpAllowed = false;
                                        }
                                        holdSteps = 0;
                                        holdIndex = -1;
                                        holdLimit = 0;
                                        editing = false;
                                        break;
                                    }
                                    // Only items whose iconAltIds entry is not -1 can enter
                                    // editing.
                                    if (hasFlagA(32) && iconAltIds[itemOrder[cursorIndex]] != -1) {
                                        editing = true;
                                    }
                                }
                                break;
                            case 2:
                                {
                                    // The cursor limit is the number of hudLayout rows, set again
                                    // every frame.
                                    cursorLimit = hudLayout.length;
                                    // cycleIndex runs 0 to 3, one step per frame.
                                    cycleIndex = ++cycleIndex % 4;
                                    boolean allFilled = true;
                                    // allReady holds only if every (amount, counter) pair of the
                                    // highlighted row is covered by its counter.
                                    for (int idx = 3; idx < hudLayout[cursorIndex].length; idx += 2) {
                                        if (byteBuffer[hudLayout[cursorIndex][idx + 1]] < hudLayout[cursorIndex][idx]) {
                                            allFilled = false;
                                        }
                                    }
                                    allReady = allFilled;
                                    // The side panel counts down from 36 frames. Event 12 fires
                                    // once at zero, and back closes the panel only after that.
                                    if (sidePanelLevel > 0) {
                                        if (--sidePanelLevel == 0) {
                                            queueEvent(12);
                                        }
                                        hasSidePanel = true;
                                    }
                                    if (cursorLimit > 0) {
                                        if (hasFlagA(4112)) {
                                            // Each required amount is spent, and one unit is added
                                            // to the counter at index 2 of the row.
                                            if (!editing && allReady && !hasSidePanel) {
                                                sidePanelLevel = 36;
                                                for (int idx = 3; idx < hudLayout[cursorIndex].length; idx += 2) {
                                                    if (byteBuffer[hudLayout[cursorIndex][idx + 1]] >= hudLayout[cursorIndex][idx]) {
                                                        adjustCounter(hudLayout[cursorIndex][idx + 1], -hudLayout[cursorIndex][idx]);
                                                    }
                                                }
                                                adjustCounter(hudLayout[cursorIndex][2], 1);
                                                sendEvent(2, hudLayout[cursorIndex][2], -1);
                                            }
                                            break;
                                        }
                                        if (hasFlagA(32770)) {
                                            if (editing) {
                                                if (++holdSteps > holdLimit) {
                                                    holdSteps = holdLimit;
                                                }
                                                arrowDir = 1;
                                                break;
                                            }
                                            if (!hasSidePanel) {
                                                if (cursorIndex >= cursorLimit - 1) {
                                                    cursorIndex = cursorLimit - 1;
                                                    break;
                                                }
                                                cursorIndex++;
                                            }
                                            break;
                                        }
                                        if (hasFlagA(513)) {
                                            if (editing) {
                                                if (--holdSteps < 0) {
                                                    holdSteps = 0;
                                                }
                                                arrowDir = 0;
                                                break;
                                            }
                                            if (!hasSidePanel) {
                                                if (cursorIndex > 0) {
                                                    cursorIndex--;
                                                    break;
                                                }
                                                cursorIndex = 0;
                                            }
                                            break;
                                        }
                                        if (hasFlagA(8912960)) {
                                            if (hasSidePanel) {
                                                if (sidePanelLevel == 0) {
                                                    hasSidePanel = false;
                                                }
                                            } else if (editing) {
                                                editing = false;
                                            } else {
                                                changeAnimation(4);
                                                if (lastKey == 13) {
                                                    setModeFlag(2);
                                                }
                                                if (player.attrs[2] == 11) {
                                                    player.setAnimation(7);
                                                    changeAnimation(0);
                                                }
                                                jumpAllowed = false;
                                                cursorLock = 0;
                                            }
                                            holdSteps = 0;
                                            holdIndex = -1;
                                            holdLimit = 0;
                                            editing = false;
                                            break;
                                        }
                                        if (hasFlagA(32) && !hasSidePanel) {
                                            editing = true;
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                if (cursorLimit > 0) {
                                    if (hasFlagA(4112)) {
                                        // Only slots below 5 that pass isFlagSet2 react. A change
                                        // also needs hasSkill on the mapped index.
                                        if (!editing && cursorIndex < 5 && isFlagSet2(cursorIndex)) {
                                            if (cursorIndex < mappedCount && selectedCount < 3 && cursorIndex < enabledIndices.length && hasSkill(enabledIndices[cursorIndex])) {
                                                // Between one and three slots stay selected. With
                                                // one selected it cannot be cleared, and at three a
                                                // selected slot is cleared instead of a new one
                                                // being added.
                                                if (selectedCount > 1) {
                                                    selectedFlags[cursorIndex] = !selectedFlags[cursorIndex];
                                                } else if (selectedCount <= 1 && !selectedFlags[cursorIndex]) {
                                                    selectedFlags[cursorIndex] = true;
                                                }
                                            }
                                            if (selectedCount == 3 && selectedFlags[cursorIndex]) {
                                                selectedFlags[cursorIndex] = false;
                                                selectedCount--;
                                            }
                                            // The count is rebuilt from the flags because the
                                            // branches above do not keep it exact.
                                            selectedCount = 0;
                                            for (int k = 0; k < selectedFlags.length; k++) {
                                                if (selectedFlags[k]) {
                                                    selectedCount++;
                                                }
                                            }
                                            // The active entry is read before the array is
                                            // cleared, so counter can follow it to its new
                                            // position.
                                            int prev = levelParams[counter];
                                            // levelParams is rebuilt as the selected indices in
                                            // ascending order, padded with -1. With length 3 and
                                            // selections 0, 2 and 4 it becomes {0, 2, 4}, and a
                                            // counter that pointed at 2 becomes 1.
                                            for (int slot = 0; slot < levelParams.length; slot++) {
                                                levelParams[slot] = -1;
                                            }
                                            int written = 0;
                                            for (int item = 0; item < selectedFlags.length; item++) {
                                                if (isFlagSet2(item) && selectedFlags[item]) {
                                                    levelParams[written] = item;
                                                    if (prev == levelParams[written]) {
                                                        counter = written;
                                                    }
                                                    written++;
                                                }
                                                if (written >= levelParams.length) {
                                                    break;
                                                }
                                            }
                                            // If the previous entry is no longer selected, counter
                                            // falls back to slot 0.
                                            if (levelParams[counter] == -1) {
                                                counter = 0;
                                            }
                                            // A target of type 12 is refreshed after the selection
                                            // changes.
                                            if (target != null && target.type == 12) {
                                                target.refresh(true);
                                            }
                                        }
                                        break;
                                    }
                                    if (hasFlagA(32770)) {
                                        if (editing) {
                                            if (++holdSteps > holdLimit) {
                                                holdSteps = holdLimit;
                                            }
                                            arrowDir = 1;
                                            break;
                                        }
                                        if (cursorIndex < cursorLimit - 1 && ++cursorIndex >= listCount && cursorIndex == lastCursor + listCount) {
                                            lastCursor++;
                                        }
                                        break;
                                    }
                                    if (hasFlagA(513)) {
                                        if (editing) {
                                            if (--holdSteps < 0) {
                                                holdSteps = 0;
                                            }
                                            arrowDir = 0;
                                            break;
                                        }
                                        if (cursorIndex > 0 && --cursorIndex < lastCursor) {
                                            lastCursor--;
                                        }
                                        break;
                                    }
                                    if (hasFlagA(8912960)) {
                                        if (editing) {
                                            editing = false;
                                        } else {
                                            changeAnimation(4);
                                            if (lastKey == 13) {
                                                setModeFlag(2);
                                            }
                                            if (player.attrs[2] == 11) {
                                                player.setAnimation(7);
                                                changeAnimation(0);
                                            }
                                            jumpAllowed = false;
                                            cursorLock = 0;
                                        }
                                        holdSteps = 0;
                                        holdIndex = -1;
                                        holdLimit = 0;
                                        editing = false;
                                        break;
                                    }
                                    if (hasFlagA(32) && isFlagSet2(cursorIndex)) {
                                        editing = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // cursorPhase cycles 0 to 5, once per frame while mode 4 is open.
                        cursorPhase = ++cursorPhase % 6;
                        break;
                    case 5:
                        // Back closes this mode and reopens mode 3.
                        if (hasFlagI(8912960)) {
                            resetInput(0);
                            changeAnimation(5);
                            setModeFlag(3);
                        }
                        handleScroll();
                        break;
                    case 6:
                        if (hasFlagI(8912960)) {
                            // accessStore runs before the mode closes.
                            accessStore(0, true);
                            resetInput(0);
                            cursorHold = 0;
                            changeAnimation(6);
                            setModeFlag(3);
                        }
                        handleKeys();
                        break;
                    case 7:
                        if (!hasFlagI(32) && !hasFlagI(8912960)) {
                            break;
                        }
                        resetInput(0);
                        cursorHold = 0;
                        changeAnimation(7);
                        // Key 32 returns to mode 3 and the back mask opens mode 4.
                        if (hasFlagI(32)) {
                            setModeFlag(3);
                        }
                        if (hasFlagI(8912960)) {
                            setModeFlag(4);
                        }
                        break;
                    case 8:
                        // Confirm enters state 23 with the stack holding one entry, 0, at index 0.
                        if (hasFlagI(32)) {
                            changeState(23);
                            cursorHidden = false;
                            stackTop = -1;
                            hpArray[++stackTop] = 0;
                            break;
                        }
                        if (hasFlagI(8912960)) {
                            resetInput(0);
                            cursorHold = 0;
                            changeAnimation(8);
                            setModeFlag(3);
                        }
                        break;
                    case 9:
                        // The border grows by fadeStep per frame, and the mode ends only on an
                        // exact match with dragY2.
                        if (borderHeight != dragY2) {
                            borderHeight += fadeStep;
                            break;
                        }
                        changeAnimation(9);
                        break;
                    case 10:
                        // Input is ignored until fadeMode reaches 4.
                        if (fadeMode < 4) {
                            fadeMode++;
                            break;
                        }
                        if (hasFlagH(4144)) {
                            changeAnimation(10);
                            if (cameraMode2 == 0) {
                                // buttonIndex 4 deletes the save and enters state 23 with entry 1
                                // at stack level 1.
                                if (buttonIndex == 4) {
                                    deleteSaveStore();
                                    changeState(23);
                                    stackTop = 0;
                                    hpArray[++stackTop] = 1;
                                    menuItemIndex[stackTop] = 1;
                                    break;
                                }
                                // The old level's references are dropped before System.gc, so its
                                // data can be reclaimed before the next level loads.
                                clearCache();
                                mapData = null;
                                clearLayers();
                                network.clear();
                                short[] range;
                                // levelRanges[n] holds a [start, end) tile range, and each tile in
                                // it is loaded into network for level n.
                                for (int tile = (range = levelRanges[buttonIndex + 1])[0]; tile < range[1]; tile++) {
                                    network.load(tile);
                                }
                                levelBytes = null;
                                mapCells = null;
                                collisionGrid = null;
                                System.gc();
                                loadLevel(buttonIndex + 1);
                                break;
                            }
                            // When cameraMode2 is not 0, state 23 opens with entry 2 at stack
                            // level 1 and menu item 0.
                            changeState(23);
                            stackTop = 0;
                            hpArray[++stackTop] = 2;
                            menuItemIndex[stackTop] = 0;
                        }
                        break;
                    case 11:
                        if (hasFlagI(32)) {
                            changeAnimation(11);
                            startFade(false, 13);
                        }
                        handleDialog();
                        break;
                    case 12:
                        switch (animPhase) {
                            case 1:
                                // The banner slides in at 5 px per frame, so going from -25 to 0
                                // takes five frames.
                                if (scrollY < 0) {
                                    scrollY += 5;
                                    break;
                                }
                                scrollY = 0;
                                animPhase = 2;
                                animTick = 0;
                                break;
                            case 2:
                                // It holds for 30 frames, because animTick was reset when this
                                // phase began.
                                if (animTick >= 30) {
                                    animPhase = 3;
                                }
                                break;
                            case 3:
                                if (scrollY > -25) {
                                    scrollY -= 5;
                                    break;
                                }
                                // After sliding out, the mode clears itself, which resets scrollY
                                // and animPhase again.
                                scrollY = -25;
                                animPhase = 0;
                                changeAnimation(12);
                                break;
                            default:
                                break;
                        }
                        animTick++;
                        break;
                    default:
                        break;
                }
            }
            bitIndex++;
        }
    }

    /**
     * Only slots 0 and 3 are cleared; the others keep their values.
     */
    private static void resetSlots() {
        itemSlots[0] = 0;
        itemSlots[3] = 0;
    }

    /**
     * Reads and writes the same six shorts in the same order, so saved data must be read with the
     * same slot count.
     */
    private static void serializeSlots(Effect effect, boolean saving) {
        for (int i = 0; i < itemSlots.length; i++) {
            if (saving) {
                effect.writeShort(itemSlots[i]);
            } else {
                itemSlots[i] = effect.readShort();
            }
        }
    }

    static void adjustCounter(int index, int amount) {
        // The compound assignment narrows the sum to byte, and a negative result is raised to 0.
        byteBuffer[index] += amount;
        if (byteBuffer[index] < 0) {
            byteBuffer[index] = 0;
        }
        // Only gains record combatPhase and combatTarget and send event 1.
        if (amount > 0) {
            combatPhase = 1;
            combatTarget = index;
            sendEvent(1, index, -1);
            if (isFlagSet(2097152)) {
                activate(2097152, 343, 0);
            }
        }
    }

    /**
     * -1 and any code not listed map to Integer.MIN_VALUE.
     */
    private static int toItemId(int code) {
        switch (code) {
            case -1:
                return Integer.MIN_VALUE;
            case 1:
                return 146;
            case 2:
                return 148;
            case 3:
                return 147;
            case 5:
                return 149;
            case 7:
                return 150;
            case 8:
                return 151;
            case 12:
                return 154;
            case 13:
                return 155;
            case 17:
                return 156;
            case 20:
                return 157;
            case 21:
                return 158;
            case 22:
                return 152;
            default:
                return Integer.MIN_VALUE;
        }
    }

    private static void confirmSelection() {
        // Mode 1 is closed before the mode in lockedIndex is reopened.
        changeAnimation(1);
        setModeFlag(lockedIndex);
        // With stateCode 2, an answer with editValue 1 enters the level at buttonIndex, and any
        // other answer goes to state 23.
        if (editMode == 1) {
            switch (stateCode) {
                case 2:
                    if (editValue == 1) {
                        setupState();
                        debugFlag2 = true;
                        enterLevel(buttonIndex);
                        return;
                    }
                    changeState(23);
                    break;
                default:
                    break;
            }
        }
    }

    static void openView(int id, int offset) {
        openMenu(ObjectLoader.loadModel(id, null), 1, offset);
    }

    /**
     * stateCode is stored first because confirmSelection reads it when the dialog closes.
     */
    static void openTransition(int id, int kind, int offset, int mode, int code) {
        stateCode = code;
        beginLoad(ObjectLoader.loadModel(id, null), kind, offset, mode, false);
    }

    static void openMenu(Model menu, int kind, int offset) {
        beginLoad(menu, 1, offset, 0, false);
    }

    private static void beginLoad(Model menu, int kind, int offset, int mode, boolean withSound) {
        resetInput(0);
        soundOn = withSound;
        // Mode 2 is closed before mode 1 opens.
        changeAnimation(2);
        setModeFlag(1);
        editMode = mode;
        // Modes other than 0 and 1 keep both masks from the previous call.
        switch (mode) {
            case 0:
                if (kind == 1) {
                    confirmMask = 32;
                    cancelMask = 2048;
                    break;
                }
                confirmMask = 4144;
                cancelMask = 2048;
                break;
            case 1:
                confirmMask = 32;
                cancelMask = 8912960;
                break;
            default:
                break;
        }
        if (kind == 1) {
            pendingOffset = offset;
            int width = Layout.textWidth;
            int space = 70;
            // With an offset, the text area loses one line of the backgroundImage font plus 5 px.
            if (pendingOffset != Integer.MIN_VALUE) {
                ObjectLoader.setSurface(backgroundImage);
                space = 70 - (ObjectLoader.lineHeight() + 5);
            }
            // lineHeight is read after canvas is selected, so the page math uses that surface.
            ObjectLoader.setSurface(canvas);
            int lineH = ObjectLoader.lineHeight();
            textBuffer = menu;
            ObjectLoader.layoutText(menu, glyphWidths, width);
            short total;
            // Element 0 of the layout buffer is read as the line count, and one line of space is
            // held back. Space 70 with line height 12 gives (70 - 12) / 12 = 4 lines per page, and
            // 10 lines make (10 + 3) / 4 = 3 chunks.
            chunksPerPage = Math.min(total = glyphWidths[0], (space - lineH) / lineH);
            chunkCount = (total + chunksPerPage - 1) / chunksPerPage;
            chunkIndex = 0;
            lastCommand = 1;
            return;
        }
        int top;
        short[] buffer;
        // Kind 0 fills the info buffers and any other kind fills the detail buffers.
        if (kind == 0) {
            top = Layout.listHeight - 4;
            infoBuffer = menu;
            buffer = indexBuffer;
        } else {
            top = Layout.detailHeight - 4;
            detailBuffer = menu;
            buffer = detailGlyphs;
        }
        ObjectLoader.setSurface(canvas);
        int lineH = ObjectLoader.lineHeight();
        ObjectLoader.layoutText(menu, buffer, top);
        short total = buffer[0];
        int perPage = 0;
        int chunks = 0;
        // Empty text leaves 0 lines per page and 0 chunks, which avoids dividing by zero.
        if (total > 0) {
            // The list box is 46 px, so line height 12 gives (46 - 12) / 12 = 2 lines per page.
            perPage = Math.min(total, (46 - lineH) / lineH);
            chunks = (total + perPage - 1) / perPage;
        }
        if (kind == 0) {
            infoPage = perPage;
            infoPageOffset = 0;
            listChunkCount = chunks;
        } else if (kind == 2) {
            detailPage = perPage;
            detailPageOffset = 0;
            otherChunkCount = chunks;
        }
        // lastCommand selects the branch that processInput uses for mode 1.
        lastCommand = kind;
    }
}
