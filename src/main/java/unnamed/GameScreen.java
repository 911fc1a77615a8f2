package unnamed;

import java.util.Random;

public final class GameScreen implements Updatable, Drawable, EventConstants
{
	private static boolean paused = false;
	private static int frameDelta;
	private static GameScreen instance;
	static int dragState;
	private static int loadStep;
	private static int mapWidth;
	private static int mapHeight;
	private static int cacheCount;
	private static int holdTimer;
	private static long lastTime;
	static long frameTime = 0L;
	private static int savedState;
	private static int nextState;
	private static int state;
	private static int stateStep;
	private static int pendingAction;
	private static boolean paused2 = false;
	private static Controller controller;
	private static Surface renderer;
	private static boolean frameReady;
	private static final String[] saveKeys = { "HPDH_OPTIONS", "HPDH_SAVE" };
	/**
	 * One column more than needed to cover the view width in 32-pixel tiles, so a partly scrolled
	 * view is still covered. For example, a view width of 240 gives (240 + 31) / 32 + 1 = 9
	 * columns.
	 */
	private static int gridCols = (Screen.viewWidth + 32 - 1) / 32 + 1;
	private static int gridRows = (Screen.viewHeight + 32 - 1) / 32 + 1;
	/**
	 * Starts one full grid span in from the origin (columns times 32). With 9 columns this is 288.
	 */
	private static int cameraX = GameScreen.gridCols << 5;
	private static int cameraY = GameScreen.gridRows << 5;
	static int firstIndex;
	static int lastIndex;
	private static int colIndex;
	private static int rowIndex;
	private static int offsetX;
	private static boolean gameComplete;
	private static int mapTileX;
	private static int mapTileY;
	private static int mapBaseX;
	private static int mapBaseY;
	private static int cameraMode = 0;
	private static int spriteCount;
	private static int frameCount;
	private static int hudAlpha;
	private static int hpDamage;
	private static int hitCount = 0;
	private static int comboCount = 0;
	private static int cursorX = 0;
	private static int cursorY = 0;
	private static Actor activeSprite;
	private static int dragX;
	private static int dragY;
	private static int dragOffsetX;
	private static int dragOffsetY;
	private static int angle;
	static Actor[] sprites = null;
	static int spriteCount2 = 0;
	static int blinkTick = 0;
	private static int deadCount = 0;
	private static int pendingHits = 0;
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
	static int activeModes;
	private static int lockedIndex = -1;
	private static int lastKey;
	private static Model textBuffer = new Model();
	private static short[] glyphWidths = new short[150];
	private static short[] itemSlots = new short[6];

	public static final short[] itemIds = { 277, 278, 279, 280, 281, 282, 283,
			284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296,
			297, 298 };

	private static boolean[] enabledActions = { true, true, true, false, true,
			false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };

	private static short[] iconAltIds = { 299, 300, 301, 302, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	static byte[] byteBuffer = new byte[22];
	private static int pendingOffset = Integer.MIN_VALUE;
	private static int chunksPerPage;
	private static int chunkIndex;
	private static int chunkCount;
	private static int selectedSlot;
	private static int infoPage;
	private static int infoPageOffset;
	private static int listChunkCount;
	private static Model infoBuffer = new Model();
	private static short[] indexBuffer = new short[150];
	private static int detailSlot;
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
	private static boolean music = false;
	private static int musicTrack = 0;
	private static Model musicEvent = null;
	private static int soundTimer = -25;
	private static int textOffset = 0;
	private static int textScroll = 0;
	private static int selectedSlot2 = 14;
	private static int textLength;
	private static Model soundPattern = null;
	private static Model soundBuffer = new Model();
	private static boolean musicOn = true;
	private static int musicEvent2 = -1;
	private static int musicTimer = 0;
	private static int musicState = -1;
	private static int menuState = 0;
	private static int menuOffset = -36;
	private static int stepLimit = 29;
	private static int rowHeight = 0;
	private static int borderHeight = 0;
	private static int fadeStep = 8;

	public static final short[] menuIds = { 227, 228, 230, 229, 231, 232, 233,
			234, 235, 236, 237, 238, 239, 240, 272, 273, 275, 276 };

	public static final short[] slotAlt = { 241, 242, 244, 243, 245, 246, 247,
			248, 249, 250, 251, 252, 253, 254, -1, -1, -1, -1 };

	public static int[] levelParams = null;

	public static final int[] levelIds = { 0, 1, 4 };

	public static int counter = 0;
	public static int counter2;
	private static boolean cursorHidden = false;
	private static int cursorColumn;
	private static short[] keyCodes = { 173, 167, 168, 183 };
	private static int activeTab;
	private static int lastSlot;
	private static int cursorIndex;
	private static int cursorLimit;
	private static int[] enabledIndices;
	private static int mappedCount;
	private static boolean[] selectedFlags;
	private static int selectedCount;
	private static int drawX;
	private static int drawY;
	private static int lastCursor;
	private static int listCount;
	private static int listSize;
	private static int scrollPos1 = 0;
	private static int scrollDelta = 0;
	private static int scrollPos2 = 0;
	private static int holdSteps = 0;
	private static int holdIndex = -1;
	private static int holdLimit = 0;
	private static int holdTicks = 0;
	private static int arrowDir = -1;
	private static boolean arrowInverted;
	private static boolean invertActive;
	private static boolean animating;
	private static int sidePanelLevel;
	private static int[] itemOrder;
	private static int phaseTick;
	private static int cycleIndex;
	private static int cursorPhase;
	private static int cursorLock = 0;

	private static int[][] hudLayout = {
			{ 278, 300, 1, 1, 13, 1, 10, 1, 7, 1, 12, 1, 5 },
			{ 279, 301, 2, 1, 12, 1, 6 },
			{ 280, 302, 3, 1, 11, 1, 7, 1, 8, 1, 9 } };

	private static byte[][] iconOffsets = { { -1, -1 }, { 15, 1 },
			{ 15, 1, 7, -3, 10, -2, 12, -2 },
			{ 15, 1, 16, -1, 7, -3, 10, -2, 12, -2 },
			{ 16, -1, 7, -3, 10, -2, 12, -2 },
			{ 14, 1, 16, -1, 7, -3, 10, -2, 12, -2 } };

	private static int fadeMode;
	private static int fadeTarget;
	private static int fadeState;
	private static boolean fading = false;
	private static int dragX2 = 0;
	private static int dragY3 = 0;
	private static short[] sortIndex = new short[200];
	private static int[] sortKey = new int[200];
	private static short[] hiddenIdx = new short[200];
	private static int hudTimer = 0;
	private static int loadTotal = 0;
	public static int comboCount2 = 0;
	private static short[] typeIcons = { 187, 205, 207, 208 };
	private static short[] typeWidths = { 4, 5, 4, 3, 4, 3, 2, 3 };
	private static short[] cursorFrames = { 189, 171, 189, 178, 189, 178, 327, 178 };
	private static short[][] actionTable = { { 205, 170, 167, 168, 169, 171 },
			{ 172, 165, 207, 208 }, { 209, 210, 211, 212, 213 },
			{ 309, 310, 311, 312, 313, 314, 315, 316, 317 } };
	private static int hpBarWidth;
	private static int scrollOffset;
	private static int pageCount;
	private static boolean isLastPage;
	private static int[] hpArray = new int[4];
	private static int[] menuItemIndex = new int[4];
	private static Model emptyText = new Model("");
	static int[] cursorState = new int[4];
	private static int[] angleTable = new int[91];
	static Random random = new Random();

	/**
	 * The rows are indexed by count; only rows 2, 4 and 6 hold values, and each row is in
	 * ascending order.
	 */
	private static int[][] levelThresholds = { null, null, { 10000 }, null,
			{ 4142, 10000, 24142 }, null, { 2679, 5773, 10000, 17320, 37320 } };

	private static int[][] lineBuffers;
	private static byte[][] byteRows;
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
	private static int maxOffset;
	private static int minLength;
	private static long randomSeed;
	public static int questCount;
	public static int stageCount;
	private static int[] hitRect;
	public static int gameScore;
	private static int itemCount;
	private static int blinkPhase;
	private static Model messagePath;
	public static Object currentGraphics;
	private static Object savedGraphics;
	private static Object offscreenImage;
	private static Object offscreenGraphics;
	private static int animOffset;
	private static short[] spriteDefs;
	private static short[] itemTable;
	private static byte[] paletteMap;
	static MapLayer[] spriteSheets;
	private static int stepCount;
	private static int pauseTicks;
	private static short[] buttonMap;
	private static int[] scoreTable;
	private static short[][] levelRanges;
	private static int buttonIndex;
	private static int dialogIndex;
	private static int dialogCount;
	private static byte[][] tileData;
	private static int lastSprite;
	private static int currentLevel;
	private static int detailId;
	private static int combatId;
	private static int bossId;
	private static int nextLevelId;
	private static short[] mapCells;
	private static byte[] levelBytes;
	private static int levelCols;
	private static int levelRows;
	private static int levelCellCount;
	private static int levelWidthPx;
	private static int levelHeightPx;
	private static byte[] collisionGrid;
	private static int collisionCols;
	private static int collisionRows;
	private static int startPalette;
	public static Renderer network;
	private static int clickCount;
	public static int cursorX2;
	private static int progress;
	private static int velX;
	private static int velY;
	private static int accelX;
	private static int accelY;
	private static int weapon;
	private static byte[] stateBuffer;
	private static byte[][] cacheData;
	private static byte[] cacheFlags;
	private static short nextSpriteId;
	private static byte[] saveBuffer;
	private static byte[] tileBuffer;
	private static int neighborCount;
	private static short fillValue;
	private static short[] tableData;
	public static int foundKey;
	private static int foundIndex;
	public static int scrollY3;
	public static int cameraY2;
	private static int viewRange;
	private static short[] spriteOrder;
	private static byte[] tileBuffer2;
	private static int hitSprite;
	public static short[] route;
	public static int hitCount2;
	private static int cameraMode2;
	static int modeTimer;
	private static int aiState;
	static int detailIndex;
	static boolean autoScroll;
	static boolean debugFlag2;
	private static short[] mapData;
	private static int[] colorTable;
	private static int[] slotTargets;
	private static int[] slotStates;
	private static int[] slotTypes;
	private static int[][] slotScripts;
	private static int[] slotTimers;
	private static int combatPhase;
	private static int combatTarget;
	private static int combatStep;
	private static int tickCount;
	private static byte byteValue;
	private static MenuLoader resources;
	private static int[] fallbackTiles;
	private static long lastKey2;
	private static int cursorHold;
	private static short[] rowOffsets;
	private static int selectedItem;
	private static int pageIndex;
	private static int firstVisible;
	private static int lastVisible;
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
	private static int holdCounter;
	private static int dragStartX;
	private static int dragStartY;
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
	private static Overlay currentScreen;

	static
	{
		// twelve points on a circle of radius 11
		byte[] circleX = { 11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9 };
		byte[] circleY = { 0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4 };
		randomSeed = 0L;
		blinkPhase = -1;
		animOffset = 0;
		spriteDefs = new short[] { 80, 80, 16, 80, 80, 112, 80, 80, 80, 80, 80,
				80, 112, 112, 80, 80, 80, 80, 80, 80, 112, 80, 80, 80, 80, 80,
				80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 112, 80, 80, 80,
				80, 80, 112, 1648, 1648, 1648, 1648, 1648 };
		// Read as pairs, where the second value of each pair runs 0 to 48, one for each entry of
		// spriteSheets.
		itemTable = new short[] { 44, 0, 50, 1, 46, 2, 48, 3, 52, 4, 54, 5, 56,
				6, 58, 7, 60, 8, 62, 9, 66, 10, 68, 11, 70, 12, 72, 13, 74, 14,
				76, 15, 78, 16, 80, 17, 82, 18, 86, 19, 88, 20, 90, 21, 92, 22,
				96, 23, 64, 24, 100, 25, 102, 26, 104, 27, 106, 28, 110, 29,
				114, 30, 116, 31, 98, 32, 112, 33, 118, 34, 108, 35, 6, 36,
				120, 37, 122, 38, 84, 39, 94, 40, 124, 41, 126, 42, 128, 43,
				130, 44, 132, 45, 134, 46, 136, 47, 138, 48 };
		paletteMap = new byte[] { 44, 45, 46, 47, 48 };
		spriteSheets = new MapLayer[49];
		buttonMap = new short[] { -1, 34, 35, 0, 2101, 159, 4, 0, 1, -1, 36,
				37, 0, 2401, 160, 43, 0, 2, -1, 38, 39, 0, 2601, 161, 76, 0, 3,
				-1, 40, 41, 1, 2701, 162, 109, 0, 4, -1, 42, 43, 0, 2801, 163,
				125, 0, 5 };
		scoreTable = new int[] { 246625, 253927, 262143, 262143, 262143 };
		// Half-open ranges [start, end) passed to network.free when a level is torn down. Row 0 is
		// always freed, and rows 1 to 5 are chosen by buttonIndex + 1. The ranges follow one
		// another without gaps, for example 140 to 155, then 156 to 183.
		levelRanges = new short[][] { { 140, 156 }, { 156, 184 },
				{ 184, 205 }, { 205, 216 }, { 216, 220 }, { 220, 231 } };
		buttonIndex = -1;
		dialogIndex = -1;
		dialogCount = 0;
		tileData = new byte[][] { { 0, 8, 21, 1, 9, 22, 2, 10, 23, 3, 11, 24 },
				{ 0, 14, 27, 1, 13, 26, 2, 12, 25 },
				{ 0, 15, 28, 1, 16, 29 }, { 0, 17, 30, 1, 18, 31 },
				{ 0, 19, 32, 1, 20, 33 } };
		lastSprite = Integer.MIN_VALUE;
		currentLevel = Integer.MIN_VALUE;
		startPalette = -1;
		stateBuffer = new byte[1280];
		cacheData = new byte[10][];
		cacheFlags = new byte[10];
		saveBuffer = new byte[512];
		tileBuffer = new byte[60];
		neighborCount = 0;
		fillValue = 0;
		tableData = new short[80];
		foundKey = Integer.MIN_VALUE;
		foundIndex = Integer.MIN_VALUE;
		scrollY3 = Integer.MIN_VALUE;
		cameraY2 = Integer.MIN_VALUE;
		viewRange = 1024;
		spriteOrder = null;
		tileBuffer2 = null;
		hitSprite = 0;
		hitCount2 = 0;
		cameraMode2 = 0;
		modeTimer = 0;
		aiState = 0;
		detailIndex = 0;
		autoScroll = false;
		debugFlag2 = false;
		colorTable = null;
		slotTargets = null;
		slotStates = null;
		slotTypes = null;
		slotScripts = null;
		slotTimers = null;
		combatPhase = 0;
		tickCount = 0;
		byteValue = 2;
		resources = MenuLoader.getInstance();
		fallbackTiles = new int[] { -1, -1, -1, 231, 232, -1, -1, -1, -1, 233,
				-1, -1, -1 };
		lastKey2 = -1L;
		rowOffsets = new short[] { 191, 190, 194, 193, 359, 360, 180 };
		selectedItem = -1;
		pageIndex = 0;
		firstVisible = 0;
		lastVisible = 0;
		cursorPath = new Model();
		listWidths = null;
		rowHeight2 = 0;
		totalItems = 0;
		visibleItems = 0;
		listFlags = Screen.width - 30;
		// Both are derived from the screen height. For a height of 320, the list starts 64 pixels
		// down and is 192 pixels tall.
		topOffset = Screen.height * 20 / 100;
		listHeight = Screen.height * 60 / 100;
		bonus = 0;
		menuActive = true;
		enabledFlags = 0;
		disabledFlags = 0;
		activeEvents = 0;
		previousTargetSprite = null;
		effectSprite = null;
		bossPath = null;
		int[] offsets = { 0, -42, 21, -21, 0, 10, -21, -21 };
		jumpAllowed = false;
		paused3 = true;
		String[] codes = { "1379", "9731", "9931", "9933", "9937", "7731",
				"7733", "7713", "7719", "7737" };
		String[] labels = { "WIGGENWELD +1", "REVIVE +1", "GOD MODE",
				"END CHAPTER" };
		currentScreen = null;
	}

	public GameScreen()
	{
		// This is set before changeState, so code reached from there can already use instance.
		// Value 0 falls to the default branch, which only records the state.
		instance = this;
		changeState(0);
	}

	public static void startGame()
	{
		if (paused)
		{
			paused = false;
			// The timer restarts here so that the first frameDelta after resuming does not include
			// the time spent paused.
			lastTime = Clock.now();
			// Key presses are dropped for 5 ticks after resuming, so a key still down from before
			// the pause does not act at once.
			resetInput(5);
			if (isGameActive()) setFrame(3, true);
		}
	}

	/**
	 * These are the states in which resuming also calls setFrame(3, true); any other state resumes
	 * without it.
	 */
	private static boolean isGameActive()
	{
		if (state != 7 && state != 16 && state != 17 && state != 18
				&& state != 24 && state != 20 && state != 8 && state != 9)
		{
			return false;
		}
		return true;
	}

	public static void pauseGame()
	{
		paused = true;
		setupState();
		if (state == 13)
		{
			if (state == 13)
			{
				changeAnimation(12);
				changeAnimation(2);
			}
			if (player.actions[2] == 11)
			{
				player.setAction(7);
				changeAnimation(0);
			}
			jumpAllowed = false;
			setModeFlag(3);
		}
		// This waits longer than startGame (10 ticks rather than 5) and also clears all held and
		// pressed bits, so no key counts as held across the pause.
		resetInput(10);
	}

	/**
	 * Tests whether any of the given key bits is currently held.
	 */
	private static boolean hasFlagH(int i1)
	{
		if ((dragState & i1) != 0) return true;
		return false;
	}

	/**
	 * Tests whether any of the given key bits was pressed in the current tick.
	 */
	static boolean hasFlagA(int i1)
	{
		if ((loadStep & i1) != 0) return true;
		return false;
	}

	/**
	 * Tests whether any of the given key bits was pressed in the current tick, using the second
	 * copy of the pressed bits.
	 */
	private static boolean hasFlagI(int i1)
	{
		if ((mapWidth & i1) != 0) return true;
		return false;
	}

	/**
	 * Clears all key state and ignores queued input for the given number of ticks.
	 */
	private static void resetInput(int i1)
	{
		// While holdTimer is above zero, queueInput drops every press. Releases are still queued,
		// so a key lifted during this time does not stay held.
		holdTimer = i1;
		dragState = 0;
		loadStep = 0;
		mapWidth = 0;
		mapHeight = 0;
		cacheCount = 0;
	}

	/**
	 * Queues key bits to be pressed on the next tick; while state 19 is active they go to the
	 * current overlay screen instead.
	 */
	public static void queueInput(int i1)
	{
		// Presses that arrive while input is blocked are lost, not deferred.
		if (holdTimer > 0) return;
		if (state == 19)
		{
			// In state 19 a press is never added to the queued bits, so the hasFlag tests do not
			// see it. currentScreen must be set before entering state 19.
			currentScreen.keyPressed(i1);
			return;
		}
		mapHeight |= i1;
	}

	/**
	 * Queues key bits to be released on the next tick.
	 */
	public static void queueRelease(int i1)
	{
		// This has no holdTimer or state check, so a release is always recorded even when its
		// press was dropped or sent to the overlay.
		cacheCount |= i1;
	}

	public static void tick()
	{
		// frameTime counts every call, including paused ones; frameDelta and input are only
		// updated when not paused.
		frameTime += 1L;
		Thread.yield();
		if (paused) return;
		long now;
		// The difference is cast to int, so the gap between two calls must fit in an int.
		frameDelta = (int) ((now = Clock.now()) - lastTime);
		lastTime = now;
		if (holdTimer > 0) holdTimer--;
		int prevHeld = dragState;
		// held = (held minus released) plus queued; pressed = held now but not before
		mapWidth = loadStep = (dragState = (dragState &= ~cacheCount) | mapHeight)
				& ~prevHeld;
		// A key that is both queued and released in the same tick is held for this tick. Its
		// release bit is kept here, so the release clears it on the next tick. This way a very
		// short tap still shows as pressed for one tick. Release bits for keys not pressed again
		// this tick have now been applied and are dropped.
		cacheCount &= mapHeight;
		// Queued presses are used only once.
		mapHeight = 0;
		// frameReady stays false while runFrame is running.
		frameReady = false;
		// runFrame always runs at least once. If paused2 stays set, the loop keeps running frames
		// within this one tick and the next tick does not start.
		do
			runFrame();
		while (paused2);
		frameReady = true;
	}

	private static void changeState(int i1)
	{
		// The case bodies run before state is updated, so they see the state being left. Case 23
		// relies on this for its state != 6 test.
		switch (i1)
		{
		case 1:
			{
				MapLayer layer = spriteSheets[0];
				layer.load("/logo.png");
				pendingAction = 8000;
				render();
				MapLayer.setSurface(renderer);
				layer.draw(0, Screen.width / 2, Screen.height / 2, 0);
				break;
			}
		case 2:
			{
				// This frees the sheet that state 1 loaded before sheet 1 takes over the screen.
				spriteSheets[0].release();
				MapLayer layer = spriteSheets[1];
				layer.load("/wb.png");
				layer.flags |= 0x1000;
				pendingAction = 3000;
				render();
				MapLayer.setSurface(renderer);
				layer.draw(0, Screen.width / 2, Screen.height / 2, 0);
				break;
			}
		case 3:
			MapLayer.setSurface(renderer);
			spriteSheets[36].draw(0, 0, 0, 0);
			spriteSheets[43].drawFrame(blinkPhase >= 0 ? blinkPhase : 0,
					EventConstants.PROGRESS_X, 25, 1);
			pendingAction = 3000;
			break;
		case 5:
			// Sheet 1 is released and replaced by a fresh MapLayer built from spriteDefs[1],
			// dropping the image that state 2 loaded.
			spriteSheets[1].release();
			spriteSheets[1] = new MapLayer(spriteDefs[1]);
			render();
			setSpriteState(0);
			hudTimer = 0;
			loadTotal = stepCount + 4;
			break;
		case 11:
			render();
			hudTimer = 0;
			loadTotal = 100;
			break;
		case 20:
			buildLabel();
			break;
		case 22:
			initList(-1, 363);
			pendingAction = 6000;
			break;
		case 23:
			// Coming from state 6, the level data is kept; from any other state, everything is
			// freed before the loading screen is drawn.
			if (state != 6)
			{
				short[] common = levelRanges[0];
				for (int k = common[0]; k < common[1]; k++)
					network.free(k);
				// buttonIndex must lie in -1 to 4 to index levelRanges. At its initial value of
				// -1, row 0 is freed a second time.
				short[] level = levelRanges[buttonIndex + 1];
				for (int k = level[0]; k < level[1]; k++)
					network.free(k);
				// Every free call comes before flush, reset and compact.
				network.flush();
				network.reset();
				network.compact();
				clearTiles();
				releaseSprites();
				clearCache();
				mapData = null;
				clearLayers();
				// activeSprites and activeCount are cleared together, so the count never refers to
				// a dropped array.
				activeSprites = null;
				activeCount = 0;
				// This follows the release of all references above, so the collection can reclaim
				// them before the next level loads.
				System.gc();
			}
			hudTimer = 0;
			setSpriteState(1);
			loadTotal = 0;
			loadTotal = stepCount;
			spriteSheets[36].setMode(6);
			spriteSheets[43].setMode(128);
			render();
			MapLayer.setSurface(renderer);
			spriteSheets[36].draw(0, 0, 0, 0);
			spriteSheets[43].drawFrame(blinkPhase >= 0 ? blinkPhase : 0,
					EventConstants.PROGRESS_X, 25, 1);
			setFrame(3, true);
			break;
		default:
			break;
		}
		// Every case, including unknown values, ends here: the state is recorded and any pending
		// nextState is cancelled with -1.
		state = i1;
		nextState = -1;
	}
}
