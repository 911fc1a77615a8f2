package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Updatable, Drawable, Drawable2
{
	private static boolean paused = false;
	private static int frameDelta;
	private static GameScreen instance;
	static int heldKeys;
	private static int pressedKeys;
	private static int pressedKeysCopy;
	private static int queuedPresses;
	private static int queuedReleases;
	private static int inputBlockTicks;
	private static long lastTime;
	static long frameTime = 0L;
	private static int frameCounter;
	private static int stateFrame;
	private static int state;
	private static int postLoadState;
	private static int stateTimer;
	private static boolean repeatFrame = false;
	private static Image background;
	private static Graphics bufferGraphics;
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
	 * The width of the off-screen tile buffer in pixels (columns times 32). With 9 columns this is
	 * 288.
	 */
	private static int bufferWidth = GameScreen.gridCols << 5;
	private static int bufferHeight = GameScreen.gridRows << 5;
	static int viewX;
	static int viewY;
	private static int lastStepX;
	private static int lastStepY;
	private static int easeInCount;
	private static boolean fullRedraw;
	private static int mapTileX;
	private static int mapTileY;
	private static int mapBaseX;
	private static int mapBaseY;
	private static int cameraMode = 0;
	private static int maxScrollX;
	private static int maxScrollY;
	private static int hudAlpha;
	private static int hpDamage;
	private static int cameraGoalX = 0;
	private static int cameraGoalY = 0;
	private static int focusX = 0;
	private static int focusY = 0;
	private static Actor followedSprite;
	private static int followOffsetX;
	private static int followOffsetY;
	private static int panStepsLeft;
	private static int clampedScrollX;
	private static int clampedScrollY;
	static Actor[] sprites = null;
	static int spriteCount = 0;
	static int firstScanIndex = 0;
	private static int firstUpdateIndex = 0;
	private static int nextId = 0;
	private static Actor[] spritePool;
	private static int poolCount;
	private static Actor[] carriedSprites = null;
	private static int carriedCount = 0;
	static Actor player;
	static Actor target;
	static Actor guideSprite;
	static Actor hoverSprite;
	private static int playerX;
	private static int playerY;
	private static int playerFacing;
	static int[] arrivalIds = new int[4];
	static int activeModes;
	private static int modeAfterDialog = -1;
	private static int returnState;
	private static Model textBuffer = new Model();
	private static short[] textLines = new short[150];
	private static short[] objectiveSlots = new short[6];

	public static final short[] itemIds = { 277, 278, 279, 280, 281, 282, 283,
			284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296,
			297, 298 };

	private static boolean[] usableItems = { true, true, true, false, true,
			false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };

	private static short[] itemInfoIds = { 299, 300, 301, 302, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	static byte[] itemCounts = new byte[22];
	private static int speakerNameId = Integer.MIN_VALUE;
	private static int linesPerChunk;
	private static int chunkIndex;
	private static int chunkCount;
	private static int infoSpeaker;
	private static int infoLinesPerPage;
	private static int infoPageOffset;
	private static int infoPageCount;
	private static Model infoBuffer = new Model();
	private static short[] infoLineRanges = new short[150];
	private static int detailSpeaker;
	private static int detailLinesPerPage;
	private static int detailPageOffset;
	private static int detailPageCount;
	private static Model detailBuffer = new Model();
	private static short[] detailLineRanges = new short[150];
	private static int dialogKind;
	private static int dialogMode;
	private static int dialogAnswer;
	private static int confirmMask;
	private static int cancelMask;
	private static boolean dialogBackdrop = false;
	private static int dialogCode = 0;
	private static Model bannerText = null;
	private static int bannerY = -25;
	private static int bannerTicks = 0;
	private static int animPhase = 0;
	private static int hoverSpell = 14;
	private static int hoverSpellMask;
	private static Model hoverText = null;
	private static Model hoverSpellName = new Model();
	private static boolean hudBarDirty = true;
	private static int activeItem = -1;
	private static int iconPriority = 0;
	private static int queuedItem = -1;
	private static int menuState = 0;
	private static int menuOffset = -36;
	private static int enabledItemMask = 29;
	private static int letterboxHeight = 0;
	private static int letterboxTarget = 0;
	private static int letterboxStep = 8;

	public static final short[] spellNameIds = { 227, 228, 230, 229, 231, 232, 233,
			234, 235, 236, 237, 238, 239, 240, 272, 273, 275, 276 };

	public static final short[] spellDescIds = { 241, 242, 244, 243, 245, 246, 247,
			248, 249, 250, 251, 252, 253, 254, -1, -1, -1, -1 };

	public static int[] equippedSpells = null;

	public static final int[] defaultSpells = { 0, 1, 4 };

	public static int equippedIndex = 0;
	public static int chapterSpellMask;
	private static boolean inPauseMenu = false;
	private static int pauseMenuRow;
	private static short[] pauseMenuIds = { 173, 167, 168, 183 };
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
	private static int firstVisibleRow;
	private static int visibleRowCount;
	private static int listSize;
	private static int scrollPos1 = 0;
	private static int scrollDelta = 0;
	private static int scrollPos2 = 0;
	private static int descPage = 0;
	private static int descFirstLine = -1;
	private static int descLastPage = 0;
	private static int descThumbHeight = 0;
	private static int arrowDir = -1;
	private static boolean canBrew;
	private static boolean brewPanelShown;
	private static boolean descOpen;
	private static int brewCountdown;
	private static int[] itemOrder;
	private static int rowStep;
	private static int brewAnimFrame;
	private static int newMarkerFrame;
	private static int newTabMask = 0;

	private static int[][] recipes = {
			{ 278, 300, 1, 1, 13, 1, 10, 1, 7, 1, 12, 1, 5 },
			{ 279, 301, 2, 1, 12, 1, 6 },
			{ 280, 302, 3, 1, 11, 1, 7, 1, 8, 1, 9 } };

	private static byte[][] startItemChanges = { { -1, -1 }, { 15, 1 },
			{ 15, 1, 7, -3, 10, -2, 12, -2 },
			{ 15, 1, 16, -1, 7, -3, 10, -2, 12, -2 },
			{ 16, -1, 7, -3, 10, -2, 12, -2 },
			{ 14, 1, 16, -1, 7, -3, 10, -2, 12, -2 } };

	private static int fadeLevel;
	private static int fadeTarget;
	private static int fadeState;
	private static boolean fadeToBlack = false;
	private static int resultsLastEntry = 0;
	private static int resultsShownEntry = 0;
	private static short[] sortIndex = new short[200];
	private static int[] sortKey = new int[200];
	private static short[] overlayIndex = new short[200];
	private static int loadProgress = 0;
	private static int loadTotal = 0;
	public static int lethalBlows = 0;
	private static short[] menuTitles = { 187, 205, 207, 208 };
	private static short[] softKeyIcons = { 4, 5, 4, 3, 4, 3, 2, 3 };
	private static short[] softKeyCommands = { 189, 171, 189, 178, 189, 178, 327, 178 };
	private static short[][] menuEntries = { { 205, 170, 167, 168, 169, 171 },
			{ 172, 165, 207, 208 }, { 209, 210, 211, 212, 213 },
			{ 309, 310, 311, 312, 313, 314, 315, 316, 317 } };
	private static int stackTop;
	private static int scrollOffset;
	private static int arrowFrame;
	private static boolean detailsOpen;
	private static int[] menuStack = new int[4];
	private static int[] menuItemIndex = new int[4];
	private static Model measureBuffer = new Model("");
	static int[] sharedRect = new int[4];
	private static int[] angleTable = new int[91];
	static Random random = new Random();

	/**
	 * The rows are indexed by count; only rows 2, 4 and 6 hold values, and each row is in
	 * ascending order.
	 */
	private static int[][] tangentTable = { null, null, { 10000 }, null,
			{ 4142, 10000, 24142 }, null, { 2679, 5773, 10000, 17320, 37320 } };

	private static int[][] lineBuffers;
	private static byte[][] linkBuffers;
	private static int bufferIndex = -1;
	private static int[] pointsX;
	private static int[] pointsY;
	private static int[] controlX;
	private static int[] controlY;
	private static byte[] activeLinks;
	private static int[] prevPointsX;
	private static int[] prevPointsY;
	private static int[] prevControlX;
	private static int[] prevControlY;
	private static byte[] prevLinks;
	private static int pointCount;
	private static int maxOffset;
	private static int minLength;
	private static long randomSeed;
	public static int resolvedX;
	public static int resolvedY;
	private static int[] hitRect;
	public static int hitIndex;
	private static int languageCount;
	private static int languageIndex;
	private static Model hudTextBuffer;
	public static Object textFont;
	private static Object highlightFont;
	private static Object titleFont;
	private static Object selectedFont;
	private static int languageCursor;
	private static short[] spriteDefs;
	private static short[] sheetLoadOrder;
	private static byte[] tilesetSheets;
	static MapLayer[] spriteSheets;
	private static int stepCount;
	private static int loadIndex;
	private static short[] chapterTable;
	private static int[] chapterSpellMasks;
	private static short[][] levelRanges;
	private static int currentChapter;
	private static int savedChapter;
	private static int unlockedChapters;
	private static byte[][] chapterAreas;
	private static int savedArea;
	private static int currentLevel;
	private static int targetArea;
	private static int headerResId;
	private static int spriteResId;
	private static int mapCellCount;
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
	private static int tilesetSheet;
	public static Renderer interpreter;
	private static int spellPhase;
	public static int aimTimer;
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
	private static byte[] routeLinks;
	private static int neighborCount;
	private static short objectivePlaceCount;
	private static short[] objectivePlaces;
	public static int foundKey;
	private static int foundIndex;
	public static int aimX;
	public static int aimY;
	private static int pathQueueCapacity;
	private static short[] pathQueue;
	private static byte[] visitedCells;
	private static int pathQueueLength;
	public static short[] route;
	public static int hitCount2;
	private static int playMode;
	static int playerMode;
	private static int targetMode;
	static int modeFrames;
	static boolean cinematic;
	static boolean retrying;
	private static short[] objectiveTree;
	private static int[] slotOffsets;
	private static int[] slotTargets;
	private static int[] slotStates;
	private static int[] slotTypes;
	private static int[][] slotScripts;
	private static int[] slotTimers;
	private static int progressEvent;
	private static int progressSubject;
	private static int progressSpell;
	private static int tickCount;
	private static byte optionBits;
	private static SoundPlayer2 soundPlayer;
	private static int[] soundIds;
	private static long lastSoundTime;
	private static int optionRow;
	private static short[] optionTextIds;
	private static int pageTitleId;
	private static int pageIndex;
	private static int firstVisible;
	private static int lastPage;
	private static Model pageText;
	private static short[] pageLines;
	private static int pageLineHeight;
	private static int totalLines;
	private static int visibleLines;
	private static int pageWrapWidth;
	private static int topOffset;
	private static int listHeight;
	public static int bonus;
	private static boolean hintsOn;
	private static int enabledFlags;
	private static int disabledFlags;
	static int activeEvents;
	private static Actor hintTarget;
	private static Actor effectSprite;
	private static Model hintText;
	static int hintStep;
	private static int blinkCounter;
	private static int holdCounter;
	private static int prevCameraX;
	private static int prevCameraY;
	private static int hintAnimFrame;
	private static boolean jumpAllowed;
	private static Model scrollContent;
	private static short[] scrollLines;
	private static int scrollTop;
	private static int scrollTotal;
	private static int scrollVisible;
	private static boolean clockRunning;
	private static int elapsed;
	private static int spellsCast;
	public static int spellsHit;
	private static short cheatCode;
	public static int achievementBits;
	private static int newAchievementBits;
	private static int idleTicks;
	private static MenuLoader moreGames;

	static
	{
		randomSeed = 0L;
		languageIndex = -1;
		languageCursor = 0;
		spriteDefs = new short[] { 80, 80, 16, 80, 80, 112, 80, 80, 80, 80, 80,
				80, 112, 112, 80, 80, 80, 80, 80, 80, 112, 80, 80, 80, 80, 80,
				80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 112, 80, 80, 80,
				80, 80, 112, 1648, 1648, 1648, 1648, 1648 };
		// Read as pairs, where the second value of each pair runs 0 to 48, one for each entry of
		// spriteSheets.
		sheetLoadOrder = new short[] { 44, 0, 50, 1, 46, 2, 48, 3, 52, 4, 54, 5, 56,
				6, 58, 7, 60, 8, 62, 9, 66, 10, 68, 11, 70, 12, 72, 13, 74, 14,
				76, 15, 78, 16, 80, 17, 82, 18, 86, 19, 88, 20, 90, 21, 92, 22,
				96, 23, 64, 24, 100, 25, 102, 26, 104, 27, 106, 28, 110, 29,
				114, 30, 116, 31, 98, 32, 112, 33, 118, 34, 108, 35, 6, 36,
				120, 37, 122, 38, 84, 39, 94, 40, 124, 41, 126, 42, 128, 43,
				130, 44, 132, 45, 134, 46, 136, 47, 138, 48 };
		tilesetSheets = new byte[] { 44, 45, 46, 47, 48 };
		spriteSheets = new MapLayer[49];
		chapterTable = new short[] { -1, 34, 35, 0, 2101, 159, 4, 0, 1, -1, 36,
				37, 0, 2401, 160, 43, 0, 2, -1, 38, 39, 0, 2601, 161, 76, 0, 3,
				-1, 40, 41, 1, 2701, 162, 109, 0, 4, -1, 42, 43, 0, 2801, 163,
				125, 0, 5 };
		chapterSpellMasks = new int[] { 246625, 253927, 262143, 262143, 262143 };
		// Half-open ranges [start, end) passed to interpreter.free when a level is torn down. Row 0 is
		// always freed, and rows 1 to 5 are chosen by currentChapter + 1. The ranges follow one
		// another without gaps, for example 140 to 155, then 156 to 183.
		levelRanges = new short[][] { { 140, 156 }, { 156, 184 },
				{ 184, 205 }, { 205, 216 }, { 216, 220 }, { 220, 231 } };
		currentChapter = -1;
		savedChapter = -1;
		unlockedChapters = 0;
		chapterAreas = new byte[][] { { 0, 8, 21, 1, 9, 22, 2, 10, 23, 3, 11, 24 },
				{ 0, 14, 27, 1, 13, 26, 2, 12, 25 },
				{ 0, 15, 28, 1, 16, 29 }, { 0, 17, 30, 1, 18, 31 },
				{ 0, 19, 32, 1, 20, 33 } };
		savedArea = Integer.MIN_VALUE;
		currentLevel = Integer.MIN_VALUE;
		tilesetSheet = -1;
		stateBuffer = new byte[1280];
		cacheData = new byte[10][];
		cacheFlags = new byte[10];
		saveBuffer = new byte[512];
		routeLinks = new byte[60];
		neighborCount = 0;
		objectivePlaceCount = 0;
		objectivePlaces = new short[80];
		foundKey = Integer.MIN_VALUE;
		foundIndex = Integer.MIN_VALUE;
		aimX = Integer.MIN_VALUE;
		aimY = Integer.MIN_VALUE;
		pathQueueCapacity = 1024;
		pathQueue = null;
		visitedCells = null;
		pathQueueLength = 0;
		hitCount2 = 0;
		playMode = 0;
		playerMode = 0;
		targetMode = 0;
		modeFrames = 0;
		cinematic = false;
		retrying = false;
		slotOffsets = null;
		slotTargets = null;
		slotStates = null;
		slotTypes = null;
		slotScripts = null;
		slotTimers = null;
		progressEvent = 0;
		tickCount = 0;
		optionBits = 2;
		soundPlayer = SoundPlayer2.getInstance();
		soundIds = new int[] { -1, -1, -1, 231, 232, -1, -1, -1, -1, 233,
				-1, -1, -1 };
		lastSoundTime = -1L;
		optionTextIds = new short[] { 191, 190, 194, 193, 359, 360, 3, 180 };
		pageTitleId = -1;
		pageIndex = 0;
		firstVisible = 0;
		lastPage = 0;
		pageText = new Model();
		pageLines = null;
		pageLineHeight = 0;
		totalLines = 0;
		visibleLines = 0;
		pageWrapWidth = Screen.width - 30;
		// Both are derived from the screen height. For a height of 320, the list starts 64 pixels
		// down and is 192 pixels tall.
		topOffset = Screen.height * 20 / 100;
		listHeight = Screen.height * 60 / 100;
		bonus = 0;
		hintsOn = true;
		enabledFlags = 0;
		disabledFlags = 0;
		activeEvents = 0;
		hintTarget = null;
		effectSprite = null;
		hintText = null;
		jumpAllowed = false;
		clockRunning = true;
		String[] codes = { "1379", "9731", "9931", "9933", "9937", "7731",
				"7733", "7713", "7719", "7737" };
		String[] labels = { "WIGGENWELD +1", "REVIVE +1", "GOD MODE",
				"END CHAPTER" };
		moreGames = null;
	}

	public GameScreen()
	{
		// This is set before changeState, so code reached from there can already use instance.
		// Value 0 falls to the default branch, which only records the state.
		instance = this;
		changeState(0);
	}

	public static void resumeGame()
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
			if (isMenuScreen()) playSoundChannel(3, true);
		}
	}

	/**
	 * These are the states in which resuming also calls playSoundChannel(3, true); any other state resumes
	 * without it.
	 */
	private static boolean isMenuScreen()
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
		stopSound();
		if (state == 13)
		{
			if (state == 13)
			{
				clearModeFlag(12);
				clearModeFlag(2);
			}
			if (player.attrs[2] == Actor.AIM)
			{
				player.setAction(Actor.END);
				clearModeFlag(0);
			}
			jumpAllowed = false;
			setModeFlag(3);
		}
		// This waits longer than resumeGame (10 ticks rather than 5) and also clears all held and
		// pressed bits, so no key counts as held across the pause.
		resetInput(10);
	}

	/**
	 * Tests whether any of the given key bits is currently held.
	 */
	static boolean isKeyHeld(int keyMask)
	{
		if ((heldKeys & keyMask) != 0) return true;
		return false;
	}

	/**
	 * Tests whether any of the given key bits was pressed in the current tick.
	 */
	static boolean isKeyPressed(int keyMask)
	{
		if ((pressedKeys & keyMask) != 0) return true;
		return false;
	}

	/**
	 * Tests whether any of the given key bits was pressed in the current tick, using the second
	 * copy of the pressed bits.
	 */
	static boolean isKeyPressedCopy(int keyMask)
	{
		if ((pressedKeysCopy & keyMask) != 0) return true;
		return false;
	}

	/**
	 * Clears all key state and ignores queued input for the given number of ticks.
	 */
	private static void resetInput(int blockTicks)
	{
		// While inputBlockTicks is above zero, queueInput drops every press. Releases are still queued,
		// so a key lifted during this time does not stay held.
		inputBlockTicks = blockTicks;
		heldKeys = 0;
		pressedKeys = 0;
		pressedKeysCopy = 0;
		queuedPresses = 0;
		queuedReleases = 0;
	}

	/**
	 * Queues key bits to be pressed on the next tick; while state 19 is active they go to the
	 * current overlay screen instead.
	 */
	public static void queueInput(int keyMask)
	{
		// Presses that arrive while input is blocked are lost, not deferred.
		if (inputBlockTicks > 0) return;
		if (state == 19)
		{
			// In state 19 a press is never added to the queued bits, so the isKey tests do not
			// see it. moreGames must be set before entering state 19.
			moreGames.keyPressed(keyMask);
			return;
		}
		queuedPresses |= keyMask;
	}

	/**
	 * Queues key bits to be released on the next tick.
	 */
	public static void queueRelease(int keyMask)
	{
		// This has no inputBlockTicks or state check, so a release is always recorded even when its
		// press was dropped or sent to the overlay.
		queuedReleases |= keyMask;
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
		if (inputBlockTicks > 0) inputBlockTicks--;
		int prevHeld = heldKeys;
		// held = (held minus released) plus queued; pressed = held now but not before
		pressedKeysCopy = pressedKeys = (heldKeys = (heldKeys &= ~queuedReleases) | queuedPresses)
				& ~prevHeld;
		// A key that is both queued and released in the same tick is held for this tick. Its
		// release bit is kept here, so the release clears it on the next tick. This way a very
		// short tap still shows as pressed for one tick. Release bits for keys not pressed again
		// this tick have now been applied and are dropped.
		queuedReleases &= queuedPresses;
		// Queued presses are used only once.
		queuedPresses = 0;
		// frameReady stays false while runFrame is running.
		frameReady = false;
		// runFrame always runs at least once. If repeatFrame stays set, the loop keeps running frames
		// within this one tick and the next tick does not start.
		do
			runFrame();
		while (repeatFrame);
		frameReady = true;
	}

	private static void changeState(int toState)
	{
		// The case bodies run before state is updated, so they see the state being left. Case 23
		// relies on this for its state != 6 test.
		switch (toState)
		{
		case 1:
			{
				MapLayer layer = spriteSheets[0];
				layer.load("/logo.png");
				stateTimer = 8000;
				clearBackBuffer();
				MapLayer.setGraphics(bufferGraphics);
				layer.drawFrame(0, Screen.width / 2, Screen.height / 2, 0);
				break;
			}
		case 2:
			{
				// This frees the sheet that state 1 loaded before sheet 1 takes over the screen.
				spriteSheets[0].unload();
				MapLayer layer = spriteSheets[1];
				layer.load("/wb.png");
				layer.flags |= MapLayer.LOADED;
				stateTimer = 3000;
				clearBackBuffer();
				MapLayer.setGraphics(bufferGraphics);
				layer.drawFrame(0, Screen.width / 2, Screen.height / 2, 0);
				break;
			}
		case 3:
			MapLayer.setGraphics(bufferGraphics);
			spriteSheets[36].drawFrame(0, 0, 0, 0);
			spriteSheets[43].drawFirstFrame(languageIndex >= 0 ? languageIndex : 0,
					Drawable2.LOGO_X, 25, 1);
			stateTimer = 3000;
			break;
		case 5:
			// Sheet 1 is released and replaced by a fresh MapLayer built from spriteDefs[1],
			// dropping the image that state 2 loaded.
			spriteSheets[1].unload();
			spriteSheets[1] = new MapLayer(spriteDefs[1]);
			clearBackBuffer();
			markRequiredSheets(0);
			loadProgress = 0;
			loadTotal = stepCount + 4;
			break;
		case 11:
			clearBackBuffer();
			loadProgress = 0;
			loadTotal = 100;
			break;
		case 20:
			buildHelpText();
			break;
		case 22:
			initPagedText(-1, 363);
			stateTimer = 6000;
			break;
		case 23:
			// Coming from state 6, the level data is kept; from any other state, everything is
			// freed before the loading screen is drawn.
			if (state != 6)
			{
				short[] common = levelRanges[0];
				for (int k = common[0]; k < common[1]; k++)
					interpreter.free(k);
				// currentChapter must lie in -1 to 4 to index levelRanges. At its initial value of
				// -1, row 0 is freed a second time.
				short[] level = levelRanges[currentChapter + 1];
				for (int k = level[0]; k < level[1]; k++)
					interpreter.free(k);
				// Every free call comes before flush, reset and compact.
				interpreter.flush();
				interpreter.reset();
				interpreter.compact();
				unregisterCarriedSprites();
				releaseSpriteResources();
				clearCache();
				objectiveTree = null;
				freeSprites();
				// carriedSprites and carriedCount are cleared together, so the count never refers to
				// a dropped array.
				carriedSprites = null;
				carriedCount = 0;
				// This follows the release of all references above, so the collection can reclaim
				// them before the next level loads.
				System.gc();
			}
			loadProgress = 0;
			markRequiredSheets(1);
			loadTotal = 0;
			loadTotal = stepCount;
			spriteSheets[36].setMode(6);
			spriteSheets[43].setMode(128);
			clearBackBuffer();
			MapLayer.setGraphics(bufferGraphics);
			spriteSheets[36].drawFrame(0, 0, 0, 0);
			spriteSheets[43].drawFirstFrame(languageIndex >= 0 ? languageIndex : 0,
					Drawable2.LOGO_X, 25, 1);
			playSoundChannel(3, true);
			break;
		default:
			break;
		}
		// Every case, including unknown values, ends here: the state is recorded and any pending
		// stateFrame is cancelled with -1.
		state = toState;
		stateFrame = -1;
	}

    /**
     * Synchronized so frame updates never run concurrently. The increments happen before the
     * switch, so states see this frame's counts.
     */
    private static synchronized void runFrame() {
        // Any exception abandons the rest of this frame silently. The next frame starts again at
        // the top with the same state.
        try {
            repeatFrame = false;
            frameCounter++;
            // case 11 reads stateFrame after this increment as its step index. Because it grows
            // once per call, each loading step runs on its own frame.
            stateFrame++;
            if (wasSoundInterrupted()) {
                soundPlayer.setMode(1);
                playSoundChannel(3, true);
                soundPlayer.setMode(0);
            }
            switch (state) {
            case 0:
                background = ObjectLoader.createBuffer(bufferWidth, bufferHeight);
                bufferGraphics = background.getGraphics();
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
                languageCount = ObjectLoader.readLanguages(ResourceUtil.open("/hdr"));
                hudTextBuffer = new Model("");
                byte[] bytesA = ByteReader.loadBytes(2);
                byte[] bytesB = ByteReader.loadBytes(1);
                // titleFont and textFont hold the same object, and so do selectedFont and
                // highlightFont.
                titleFont = textFont = ObjectLoader.createFont(ObjectLoader.createImage(bytesA, bytesA.length), bytesB);
                ObjectLoader.register(textFont);
                selectedFont = highlightFont = ObjectLoader.deriveFont(createPatchedImage(bytesA, ByteReader.loadBytes(3)));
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
                optionBits = (byte) (optionBits | 0x2);
                accessStore(0, false);
                languageIndex = ObjectLoader.restoreLanguage(languageIndex);
                try {
                    // This blocks the frame thread for one second.
                    Thread.sleep(1000L);
                } catch (Exception ignored) {
                }
                if (languageIndex < 0) {
                    // A negative return encodes the value v as -1 - v, so -1 restores 0 and -3
                    // restores 2. A stored value sends start-up to the selection screen in state
                    // 4.
                    languageIndex = -1 - languageIndex;
                    changeState(4);
                    return;
                }
                changeState(1);
                return;
            case 1:
                // Counts down by elapsed frame time. Reaching zero or below moves to the next
                // state.
                stateTimer -= frameDelta;
                if (stateTimer <= 0) {
                    changeState(2);
                }
                return;
            case 2:
                stateTimer -= frameDelta;
                if (stateTimer <= 0) {
                    changeState(5);
                }
                return;
            case 3:
                stateTimer -= frameDelta;
                if (isKeyPressedCopy(Actor.KEY_FIRE) || stateTimer <= 0) {
                    changeState(6);
                }
                return;
            case 4:
            case 17:
                if (isKeyHeld(4144)) {
                    languageIndex = languageCursor;
                    resetInput(0);
                    switch (state) {
                    case 4:
                        changeState(1);
                        break;
                    case 17:
                        applyLanguage();
                        changeState(16);
                        break;
                    default:
                        break;
                    }
                } else if (isKeyPressedCopy(Actor.KEY_UP | Actor.KEY_DOWN)) {
                    // KEY_UP steps backward and KEY_DOWN steps forward.
                    int dir = isKeyPressedCopy(Actor.KEY_UP) ? -1 : 1;
                    // Adding languageCount keeps the sum non-negative when stepping back from 0. For
                    // example, 3 items at offset 0 with dir -1 gives (0 - 1 + 3) % 3 = 2. An
                    // languageCount of 0 throws here, and the outer catch drops the rest of the frame.
                    languageCursor = (languageCursor + dir + languageCount) % languageCount;
                    resetInput(0);
                } else if (isKeyPressedCopy(8912960)) {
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
                    // Loading runs one step per frame, keyed on loadProgress. Step 0 starts the
                    // session, 1 initialises resources, 2 does nothing, 3 builds the interpreter
                    // object, 4 to loadTotal-1 load chunks, and loadTotal finishes.
                    if (loadProgress == 0) {
                        applyLanguage();
                    } else if (loadProgress == 1) {
                        soundPlayer.init(instance);
                    } else if (loadProgress != 2) {
                        if (loadProgress == 3) {
                            interpreter = new Renderer();
                            interpreter.init(instance);
                            interpreter.stop();
                            interpreter.reset();
                            interpreter.sync();
                        } else if (loadProgress < loadTotal) {
                            loadNextSheet();
                        } else if (loadProgress == loadTotal) {
                            accessStore(0, true);
                            changeState(3);
                        }
                    }
                    // This increment is inside the try, so a step that throws is retried on the
                    // next frame instead of being skipped.
                    loadProgress++;
                } catch (Exception ignored) {
                }
                System.gc();
                return;
            case 6:
                if (isKeyPressedCopy(8912992)) {
                    // Sound is enabled only when the choice includes bit 32.
                    setSoundOn(isKeyPressedCopy(32));
                    resetInput(0);
                    changeState(23);
                }
                return;
            case 7:
                if (isKeyHeld(Actor.KEY_FIRE)) {
                    if (detailsOpen) {
                        return;
                    }
                    resetInput(0);
                    handleMenuCommand(menuEntries[menuStack[stackTop]][menuItemIndex[stackTop]]);
                } else if (isKeyPressedCopy(Actor.KEY_UP | Actor.KEY_DOWN)) {
                    if (detailsOpen) {
                        return;
                    }
                    if (menuStack[stackTop] == 2 && unlockedChapters <= 1) {
                        return;
                    }
                    int dir = isKeyPressedCopy(Actor.KEY_UP) ? -1 : 1;
                    int length = menuEntries[menuStack[stackTop]].length;
                    // When wrapping upward from row 0 of a list longer than 5, this shows the last
                    // page and sets the index to length, so the modulo below lands on length - 1.
                    if (length > 5 && menuItemIndex[stackTop] == 0 && dir < 0) {
                        scrollOffset = length - 5;
                        menuItemIndex[stackTop] = length;
                    }
                    menuItemIndex[stackTop] = (menuItemIndex[stackTop] + dir + length) % length;
                    short code = menuEntries[menuStack[stackTop]][menuItemIndex[stackTop]];
                    // skip entries that are not available right now
                    while (code < 0
                            || (code == 170 && !moreGames.isAvailable())
                            || (code == 172 && savedChapter == -1)
                            || (code == 207 && unlockedChapters <= 0)
                            || (menuStack[stackTop] == 2 && isChapterLocked(code - 209))) {
                        // At least one entry of the current list must pass these checks, or this
                        // loop does not end.
                        menuItemIndex[stackTop] = (menuItemIndex[stackTop] + dir + length) % length;
                        code = menuEntries[menuStack[stackTop]][menuItemIndex[stackTop]];
                    }
                    if (menuItemIndex[stackTop] >= length && dir < 0) {
                        scrollOffset = menuItemIndex[stackTop] + 1 - 5;
                    } else if (menuItemIndex[stackTop] >= 5 && dir > 0) {
                        scrollOffset = menuItemIndex[stackTop] + 1 - 5;
                    } else if (menuItemIndex[stackTop] < scrollOffset) {
                        scrollOffset = menuItemIndex[stackTop];
                    }
                    resetInput(0);
                } else if (isKeyPressedCopy(8912992)) {
                    // The bits of 8912960 are 8912992 without 32. So 32 alone picks the first
                    // softKeyCommands entry of the pair and any other bit picks the second.
                    int menuChoice = (isKeyPressedCopy(8912960) ? 1 : 0);
                    // softKeyCommands holds two codes per menu at (menu << 1) + choice. For example,
                    // menu 3 with the second choice reads softKeyCommands[7] = 178. A code of 189
                    // means "run the highlighted row", other positive codes run directly, and 0 or
                    // below does nothing.
                    short code = softKeyCommands[(menuStack[stackTop] << 1) + menuChoice];
                    resetInput(0);
                    if (code == 189) {
                        handleMenuCommand(menuEntries[menuStack[stackTop]][menuItemIndex[stackTop]]);
                    } else if (code > 0) {
                        handleMenuCommand(code);
                    }
                }
                arrowFrame = (arrowFrame + 1) % 3;
                resetInput(0);
                return;
            case 8:
                // The bits of 4144 are a subset of 8917104. Those bits restart the session, and
                // the others return to the menu.
                if (isKeyPressed(8917104)) {
                    if (isKeyPressed(4144)) {
                        stopSound();
                        resetSession();
                        resetDefaults();
                        loadChapter(0);
                        startChapter(0);
                        return;
                    }
                    changeState(7);
                    resetInput(0);
                }
                return;
            case 9:
                if (isKeyPressedCopy(4144)) {
                    changeState(22);
                } else if (isKeyPressedCopy(8912960)) {
                    changeState(7);
                    resetInput(0);
                }
                return;
            case 22:
                // Clamping keeps stateTimer at 0 instead of letting it go negative.
                stateTimer = Math.max(stateTimer - frameDelta, 0);
                if (stateTimer == 0 || isKeyPressedCopy(4144)) {
                    interpreter.stop();
                    interpreter.reset();
                    interpreter.sync();
                    SDKMIDlet.a();
                    resetInput(0);
                }
                handlePageKeys();
                return;
            case 23:
                if (moreGames == null) {
                    showMoreGames();
                }
                try {
                    loadNextSheet();
                    // If loadNextChunk throws, this increment is skipped, so the chunk is retried
                    // on the next frame.
                    loadProgress++;
                } catch (Exception ex) {
                    System.out.println("UpdateMenuLoading");
                    ex.printStackTrace();
                }
                if (loadProgress >= loadTotal) {
                    loadProgress = loadTotal;
                    changeState(7);
                    // Integer.MIN_VALUE marks that no level is loaded. case 11 then skips saving
                    // the previous level.
                    currentLevel = Integer.MIN_VALUE;
                    // postLoadState is the state that case 11 fades into once a level is loaded. The
                    // value 13 also selects the in-game setup path and the use of cached level
                    // data.
                    postLoadState = 7;
                    scrollOffset = 0;
                    descOpen = false;
                }
                return;
            case 10:
                if (isKeyPressedCopy(32)) {
                    resetInput(0);
                    soundPlayer.stop();
                    // chapterTable rows hold 9 shorts, and column 3 is the zone to open. For example,
                    // currentChapter 2 reads element 21.
                    enterArea(chapterTable[currentChapter * 9 + 3], false);
                }
                handlePageKeys();
                return;
            case 11:
                try {
                    if (stateFrame == 0) {
                        if (currentLevel != Integer.MIN_VALUE) {
                            unregisterCarriedSprites();
                            saveCurrentState(true);
                        }
                        currentLevel = targetArea;
                        releaseSpriteResources();
                        loadProgress = 5;
                    } else if (stateFrame == 1) {
                        // The level header holds a palette index byte, a palette count and that
                        // many int16 entries, then column and row counts. Both counts are unsigned
                        // bytes, so each is at most 255.
                        try {
                            ByteReader reader = new ByteReader(headerResId);
                            tilesetSheet = tilesetSheets[reader.read()];
                            mapCellCount = reader.read() & 0xFF;
                            mapCells = new short[mapCellCount];
                            for (int idx = 0; idx < mapCellCount; idx++) {
                                mapCells[idx] = reader.readShort();
                            }
                            levelCols = reader.read() & 0xFF;
                            levelRows = reader.read() & 0xFF;
                            levelCellCount = levelCols * levelRows;
                            // Tiles are 32 pixels, so 20 columns give a level 640 pixels wide.
                            levelWidthPx = levelCols << 5;
                            levelHeightPx = levelRows << 5;
                            // This is the largest scroll offset. It is negative when the level is
                            // smaller than the visible area.
                            maxScrollX = levelWidthPx - Screen.cameraViewWidth;
                            maxScrollY = levelHeightPx - Screen.cameraViewHeight;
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
                            clearBytes(collisionGrid);
                            reader.close();
                        } catch (Exception ignored) {
                        }
                        // This runs even when parsing failed, so loading carries on with whatever
                        // was read.
                        loadProgress = 10;
                    } else if (stateFrame == 2) {
                        try {
                            boolean playerSet = false;
                            ByteReader reader = new ByteReader(spriteResId);
                            Effect packet = new Effect();
                            // Cached state is used only on the in-game path and only when this
                            // level has a saved packet.
                            boolean useCache = (postLoadState == 13) && (cacheData[currentLevel] != null);
                            if (useCache) {
                                packet.setBuffer(cacheData[currentLevel]);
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
                                    short sx = reader.readShort();
                                    short sy = reader.readShort();
                                    byte fill = (byte) (1 + reader.read());
                                    short sw = reader.readShort();
                                    short sh = reader.readShort();
                                    int yEnd = sy + sh;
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
                                    int cellIndex = y0 * collisionCols + x0;
                                    // After writing the cells x0 to x1c-1 of a row, this skip
                                    // lands cellIndex back on column x0 of the next row. For example,
                                    // with 80 columns, x0 = 2 and x1c = 5, cellIndex goes 2 to 5 and
                                    // then 5 + 77 = 82, which is row 1, column 2.
                                    int rowSkip = (collisionCols + x0) - x1c;
                                    for (; y0 < y1c; y0++) {
                                        for (int cx = x0; cx < x1c; cellIndex++) {
                                            collisionGrid[cellIndex] = fill;
                                            cx++;
                                        }
                                        cellIndex += rowSkip;
                                    }
                                    break;
                                }
                                case 50: {
                                    short px = reader.readShort();
                                    int py = reader.readShort();
                                    int mode = reader.read();
                                    int count = reader.read();
                                    int[] values = null;
                                    int v;
                                    if (count > 0) {
                                        values = new int[count];
                                        for (v = 0; v < count; v++) {
                                            values[v] = reader.readShort();
                                        }
                                    }
                                    // A positive px is looked up in objectiveTree. Integer.MIN_VALUE
                                    // means no entry was found, and py is then kept as read.
                                    if (px > 0) {
                                        if ((v = objectiveTree == null
                                                ? Integer.MIN_VALUE
                                                : findNodeValue(0, objectiveTree.length, 5, px)) != Integer.MIN_VALUE) {
                                            py = v;
                                        }
                                    }
                                    // Mode 0 is skipped when restoring a level whose cacheFlags
                                    // entry is set. Mode 1 is always queued and other modes are
                                    // dropped. Queued, not called: the script starts at the
                                    // interpreter.update() at the end of loading, once every actor of
                                    // the area is registered.
                                    if (mode == 0) {
                                        if (!useCache || (cacheFlags[currentLevel] == 0)) {
                                            interpreter.queue(py, values, count);
                                        }
                                    } else if (mode == 1) {
                                        interpreter.queue(py, values, count);
                                    }
                                    break;
                                }
                                // These records are read and discarded so the stream stays
                                // aligned. Record 101 takes 12 bytes and record 102 takes 14.
                                case 101:
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    break;
                                case 102:
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.read();
                                    reader.read();
                                    reader.read();
                                    reader.read();
                                    break;
                                default:
                                    spr = obtainSprite(kind).load(reader);
                                    registerSprite(spr);
                                    if (spr.isPersistent()) {
                                        spr.serial = ++nextSpriteId;
                                        if (useCache) {
                                            spr.restore(packet);
                                        }
                                    }
                                    // This records the index of the first qualifying sprite. 0
                                    // means unset, so a qualifying sprite at index 0 is not kept
                                    // and a later one can overwrite it.
                                    if ((firstScanIndex == 0) && (kind != 3) && (kind != 7)
                                            && (kind != 50) && (kind != 52)
                                            && (kind != 14) && (kind != 53)) {
                                        firstScanIndex = spriteCount - 1;
                                    }
                                    // firstUpdateIndex is where the per-frame update loop in case 13
                                    // begins. Sprites registered before it get no update() call.
                                    if ((firstUpdateIndex == 0) && (kind != 3) && (kind != 50)
                                            && (kind != 14) && (kind != 53)) {
                                        firstUpdateIndex = spriteCount - 1;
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
                                        playerFacing = player.byteVars[0];
                                    }
                                    break;
                                }
                            }
                            reader.close();
                            System.gc();
                            // A player must exist by this point. Otherwise this throws, the rest
                            // of the step is skipped and fullRedraw stays false.
                            player.setup(0);
                            if (useCache) {
                                // The cache packet ends with a count and then a kind byte plus
                                // data for each extra sprite. These are added after the level's
                                // own sprites.
                                short count = packet.readShort();
                                for (int menuChoice = 0; menuChoice < count; menuChoice++) {
                                    registerSprite(obtainSprite(packet.readByte()).load(packet));
                                }
                                packet.release();
                            }
                            if (!playerSet) {
                                Actor found;
                                // A positive arrivalIds[0] names the sprite to spawn at. It is
                                // cleared to -1 even when no such sprite is found.
                                if (arrivalIds[0] > 0) {
                                    if ((found = findSpriteById(arrivalIds[0])) != null) {
                                        playerX = found.x;
                                        playerY = found.y;
                                        playerFacing = found.byteVars[0];
                                        player.placeAt(playerX, playerY, playerFacing);
                                    }
                                    arrivalIds[0] = -1;
                                } else {
                                    player.placeAt(playerX, playerY, playerFacing);
                                }
                            } else {
                                player.placeAt(playerX, playerY, playerFacing);
                            }
                            // Carried-over sprites are registered again. Type 9 is placed on the
                            // sprite named by arrivalIds[1] or arrivalIds[2], chosen by
                            // values[2], and falls back to the player.
                            for (int i = 0; i < carriedCount; i++) {
                                if (carriedSprites[i] != null) {
                                    Actor actor = carriedSprites[i];
                                    if (actor.type == 9) {
                                        Actor other = findSpriteById(arrivalIds[(actor.byteVars[2] == 0) ? 1 : 2]);
                                        if (other != null) {
                                            actor.moveTo(other.x, other.y);
                                            actor.setDirection(other.byteVars[0]);
                                        } else {
                                            actor.moveTo(player.x, player.y);
                                        }
                                    }
                                    registerSprite(actor);
                                }
                            }
                            carriedSprites = null;
                            carriedCount = 0;
                            fullRedraw = true;
                        } catch (Exception ignored) {
                        }
                        markRequiredSheets(2);
                        loadProgress = 15;
                    } else if (stateFrame < (3 + stepCount)) {
                        loadNextSheet();
                        // Progress runs from 15 to 95 across the chunk steps. For example, with
                        // stepCount 4 at stateFrame 5 the value is 15 + 80 * 2 / 4 = 55. With
                        // stepCount 0 this branch is never taken, so there is no division by zero.
                        loadProgress = 15 + (80 * (stateFrame - 3)) / stepCount;
                    } else if (stateFrame == (3 + stepCount)) {
                        for (int idx = 0; idx < spriteCount; idx++) {
                            sprites[idx].init();
                        }
                        bonus = 0;
                        releaseHint(-1);
                        // Only the in-game path registers the player, the companion (201) and the
                        // hover sprite (202).
                        if (postLoadState == 13) {
                            registerSprite(player);
                            registerSprite(guideSprite = obtainSprite(201));
                            hoverSprite = obtainSprite(202);
                            registerSprite(hoverSprite);
                            centerOnPlayer(true);
                            letterboxHeight = 0;
                            letterboxTarget = 0;
                            clearModeFlag(9);
                            if (currentLevel != Integer.MIN_VALUE) {
                                saveCurrentState(false);
                            }
                            if (playMode == 0) {
                                accessStore(1, true);
                            } else {
                                accessMemorySave(true);
                            }
                            accessStore(0, true);
                            interpreter.update();
                            clearRoute();
                            computeRoute();
                        } else {
                            focusCamera(Screen.width / 2, Screen.height / 2);
                        }
                        loadProgress = 100;
                        retrying = false;
                    } else if (stateFrame == (4 + stepCount)) {
                        // This is one frame after setup. The fade targets the state saved in
                        // postLoadState.
                        startFade(false, postLoadState);
                    }
                } catch (Exception ignored) {
                }
                return;
            case 12:
                player.placeAt(playerX, playerY, playerFacing);
                startFade(false, 13);
                return;
            case 13:
                blinkCounter++;
                flagLoop:
                for (int bit = 0; bit < 23; bit++) {
                    int mask = 1 << bit;
                    if (canStartHint(mask)) {
                        switch (mask) {
                        case 2:
                            // target is non-null here, so hintTarget is never null on
                            // this path. The 16384 step relies on it being set before it pans the
                            // camera.
                            if (target != null && target.type == 2) {
                                startHint(2, 329, 0);
                                hintTarget = target;
                                if (hintTarget == null) {
                                    releaseHint(mask);
                                    break flagLoop;
                                }
                                effectSprite = obtainSprite(5);
                                effectSprite.drawMode = 2;
                                effectSprite.setAnim(9);
                                effectSprite.x = hintTarget.x;
                                effectSprite.y = hintTarget.y;
                                effectSprite.drawLayer = 2;
                                registerSprite(effectSprite);
                            }
                            break;
                        case 4:
                            if (player.action == Actor.SPELL && player.attrs[2] == Actor.AIM) {
                                startHint(4, 330, 0);
                            }
                            break;
                        case 32:
                            if (playerMode == 1 && player.byteVars[2] <= 62) {
                                startHint(32, 332, 0);
                            }
                            break;
                        case 64:
                            if (playerMode == 0 && player.byteVars[2] <= 62 && activeItem == 0) {
                                startHint(64, 334, 0);
                            }
                            break;
                        case 256:
                            if (playerMode == 1 && player.byteVars[2] <= 62 && itemCounts[2] > 0) {
                                startHint(256, 335, 0);
                            }
                            break;
                        case 2048:
                            if (playerMode == 1 && target != null && target.type == 12) {
                                startHint(2048, 337, 0);
                            }
                            break;
                        case 4096:
                            if (activeItem == 2) {
                                startHint(4096, 338, 0);
                            }
                            break;
                        case 65536:
                            if (playerMode == 0) {
                                startHint(65536, 341, 0);
                            }
                            break;
                        default:
                            break;
                        }
                    } else if ((activeEvents & mask) != 0) {
                        switch (mask) {
                        case 2:
                            if (isKeyHeld(Actor.KEY_FIRE) && target == hintTarget) {
                                endHint(2);
                            }
                            continue;
                        case 4:
                            if (player.action == Actor.SPELL && player.attrs[2] == Actor.AIM) {
                                if (hintText != null) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    modeAfterDialog = 0;
                                    heldKeys = 0;
                                    hintText = null;
                                }
                                if (target != null && progress == target.recordParams[3]) {
                                    endHint(4);
                                }
                            }
                            continue;
                        case 8:
                            switch (hintStep) {
                            case 1:
                                if (hintText != null) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    hintStep = 8;
                                    addFlag(197116);
                                    holdCounter = 0;
                                }
                                continue;
                            case 8:
                                if (target == null) {
                                    releaseHint(mask);
                                } else if (player.action == Actor.SPELL) {
                                    endHint(mask);
                                }
                                if (isKeyHeld(Actor.KEY_FIRE)) {
                                    // The hold count stops at 10 and resets once KEY_FIRE is released.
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
                            switch (hintStep) {
                            case 1:
                                if (hintText != null) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    hintStep = 2;
                                    addFlag(198140);
                                }
                                continue;
                            case 2:
                                if (player.isFinished()) {
                                    Model picked = ObjectLoader.loadText(333, hintText);
                                    hintText = picked;
                                    openMessageText(picked, 1, Integer.MIN_VALUE);
                                    endHint(32);
                                    continue;
                                }
                                if (playerMode == 1 && activeItem == 4) {
                                    // -131073 is every bit except 131072, so any other input shows
                                    // the message again.
                                    if (isKeyPressed(-131073)) {
                                        openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    }
                                    continue;
                                }
                                releaseHint(32);
                                continue;
                            default:
                                continue;
                            }
                        case 64:
                            switch (hintStep) {
                            case 1:
                                if (hintText != null) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    hintStep = 2;
                                    addFlag(198140);
                                }
                                continue;
                            case 2:
                                if (activeItem != 0) {
                                    releaseHint(64);
                                } else if (isKeyPressed(131072)) {
                                    endHint(64);
                                } else if (isKeyPressed(-131073)) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                }
                                continue;
                            default:
                                continue;
                            }
                        case 256:
                            if (hintText != null) {
                                openMessageText(hintText, 1, Integer.MIN_VALUE);
                                hintText = null;
                            }
                            endHint(256);
                            continue;
                        case 2048:
                            switch (hintStep) {
                            case 1:
                                if (hintText != null) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    hintStep = 8;
                                    addFlag(1048574);
                                    effectSprite = obtainSprite(5);
                                    effectSprite.drawMode = 2;
                                    effectSprite.setAnim(8);
                                    effectSprite.x = player.x;
                                    effectSprite.y = player.y;
                                    effectSprite.drawLayer = 2;
                                    registerSprite(effectSprite);
                                }
                                continue;
                            case 8:
                                if (isKeyPressed(128)) {
                                    blinkCounter = 0;
                                    removeSprite(effectSprite);
                                    hintStep = 9;
                                    hudBarDirty = true;
                                }
                                continue;
                            case 9:
                                if (blinkCounter >= 10) {
                                    endHint(mask);
                                }
                                continue;
                            default:
                                continue;
                            }
                        case 4096:
                            switch (hintStep) {
                            case 1:
                                if (hintText != null) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    hintStep = 2;
                                    addFlag(198140);
                                }
                                continue;
                            case 2:
                                if (playerMode != 3 && playerMode != 4) {
                                    if (activeItem != 2) {
                                        releaseHint(4096);
                                        continue;
                                    }
                                    if (isKeyPressed(-131073)) {
                                        openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    }
                                    continue;
                                }
                                hintStep = 3;
                                continue;
                            case 3:
                                if (isKeyPressed(Actor.KEY_UP | Actor.KEY_DOWN | Actor.KEY_LEFT | Actor.KEY_RIGHT)) {
                                    endHint(4096);
                                }
                                continue;
                            default:
                                continue;
                            }
                        case 16384:
                            switch (hintStep) {
                            case 1:
                                if (hintText != null) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    hintText = null;
                                    addFlag(2097150);
                                }
                                if ((activeModes & 2) == 0) {
                                    hintStep = 5;
                                    prevCameraX = viewX;
                                    prevCameraY = viewY;
                                    panCameraTo(hintTarget.x, hintTarget.y);
                                }
                                continue;
                            case 5:
                                // The camera counts as settled once viewX and viewY stay
                                // unchanged between two frames.
                                if (viewX == prevCameraX && viewY == prevCameraY) {
                                    hintStep = 10;
                                    blinkCounter = 0;
                                }
                                prevCameraX = viewX;
                                prevCameraY = viewY;
                                continue;
                            case 10:
                                // blinkCounter rises once per frame, so this waits about 6 frames
                                // before the camera returns to the player.
                                if (blinkCounter >= 6) {
                                    followSprite(player, 0, 0);
                                    endHint(mask);
                                }
                                continue;
                            default:
                                continue;
                            }
                        // After its own switch, 65536 falls into the shared switch in the same
                        // pass. If case 1 has just set hintStep to 2, the shared case 2 checks
                        // input 32 on this frame.
                        case 65536:
                            switch (hintStep) {
                            case 1:
                                if (hintText != null) {
                                    openMessageText(hintText, 1, Integer.MIN_VALUE);
                                    hintStep = 2;
                                    addFlag(197118);
                                }
                                break;
                            case 2:
                                if (isKeyPressed(32)) {
                                    endHint(mask);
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
                        switch (hintStep) {
                        case 1:
                            if (hintText != null) {
                                openMessageText(hintText, 1, Integer.MIN_VALUE);
                                hintStep = 2;
                                addFlag(2097150);
                            }
                            break;
                        case 2:
                            if (isKeyPressed(32)) {
                                hintStep = 7;
                            }
                            break;
                        case 7:
                            if ((activeModes & 0x10) == 0) {
                                endHint(mask);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                // This is reset before the sprite updates, so the check below sees only this
                // frame's count against the stored value in itemCounts[3].
                lethalBlows = 0;
                for (int idx = firstUpdateIndex; idx < spriteCount; idx++) {
                    sprites[idx].update();
                }
                if (lethalBlows > 0 && itemCounts[3] < lethalBlows) {
                    openDialogWithCode(206, 1, 181, 1, 2);
                }
                interpreter.update();
                applyCameraMode();
                scrollTileBuffer();
                processInput();
                switch (playerMode) {
                case 0:
                    if (isItemEnabled(0) && player.byteVars[2] <= 31
                            && player.byteVars[5] == 0 && itemCounts[1] > 0) {
                        queueMenuItem(0, 1, 3);
                    } else {
                        queueMenuItem(0, 2, 3);
                        if (isItemEnabled(2) && itemCounts[0] > 0) {
                            queueMenuItem(2, 1, 2);
                        }
                    }
                    break;
                case 2:
                case 1:
                    if (isItemEnabled(0) && player.byteVars[2] <= 31
                            && player.byteVars[5] == 0 && itemCounts[1] > 0) {
                        queueMenuItem(0, 1, 3);
                    } else if (!player.isFinished() && isItemEnabled(4)) {
                        if ((player.attrs[10] & 0x100) != 0) {
                            queueMenuItem(4, 1, 2);
                        }
                    }
                    // Turns are taken only after modeFrames reaches 10.
                    if (playerMode == 2 && modeFrames >= 10) {
                        if (targetMode == 1) {
                            enterCombatMode();
                        } else {
                            switchPlayerMode(0);
                        }
                    }
                    break;
                case 4:
                    if (modeFrames >= 10) {
                        if (targetMode == 1) {
                            enterCombatMode();
                        } else {
                            switchPlayerMode(targetMode);
                        }
                    }
                    break;
                default:
                    break;
                }
                modeFrames++;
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
                            if (stateId == 1) {
                                int ok = 1;
                                switch (typeId) {
                                case 1:
                                    // While the timer is running, the conditions are not checked
                                    // again.
                                    if (slotTimers[slot] > 0) {
                                        slotTimers[slot]--;
                                        if (slotTimers[slot] <= 0) {
                                            setObjectiveState(slot, targetId, 2);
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
                                            setObjectiveState(slot, targetId, 2);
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
                                            setObjectiveState(slot, targetId, 2);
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
                                            setObjectiveState(slot, targetId, 2);
                                        }
                                    } else {
                                        for (int k = 0; k < script.length; k += 4) {
                                            if (script[k] == 4) {
                                                int need = script[k + 1];
                                                int limit = script[k + 2];
                                                // This adds one on every frame that progressEvent
                                                // stays 2 and the target matches, not once per
                                                // event.
                                                if (progressEvent == 2 && need == progressSubject) {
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
                                            setObjectiveState(slot, targetId, 2);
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
                                            setObjectiveState(slot, targetId, 2);
                                        }
                                    } else {
                                        for (int k = 0; k < script.length; k += 4) {
                                            if (script[k] == 4) {
                                                int need = script[k + 1];
                                                int limit = script[k + 2];
                                                // script[k + 1] indexes itemCounts, so it must be 0
                                                // to 21.
                                                if (itemCounts[need] < limit) {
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
                                    // has recordParams[6] equal to recordParams[9]. The sprite must exist, or
                                    // this throws and the rest of the frame is dropped.
                                    for (int k = 0; k < script.length; k += 4) {
                                        if (script[k] == 4) {
                                            Actor actor = findSpriteById(script[k + 1]);
                                            if (actor.recordParams[6] != actor.recordParams[9]) {
                                                ok = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (ok != 0) {
                                        setObjectiveState(slot, targetId, 2);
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
                if (newAchievementBits != 0) {
                    for (int bitIdx = 0; bitIdx < 9; bitIdx++) {
                        // Bits 0 to 4 show at once. Bits 5 to 8 wait until more than 10 frames
                        // have passed since the last message. At most one message is shown per
                        // frame.
                        if ((idleTicks > 10 || bitIdx <= 4) && (newAchievementBits & (1 << bitIdx)) != 0) {
                            Model line = new Model(200, 0);
                            if (bitIdx != Integer.MIN_VALUE) {
                                Model label = ObjectLoader.loadText(bitIdx + 309, null);
                                line.append(label);
                                line.append(" : ");
                                line.append(ObjectLoader.loadText(bitIdx + 318, label));
                                openDialog(line, 1, 328, 0, true);
                            }
                            // The bit is cleared so each message is shown only once.
                            newAchievementBits &= ~(1 << bitIdx);
                            idleTicks = 0;
                            break;
                        }
                    }
                }
                accumulateTime();
                return;
            case 14:
                applyCameraMode();
                scrollTileBuffer();
                processInput();
                accumulateTime();
                return;
            case 16:
                // States 16 and 19 leave the switch and run the shared tail below. The other
                // states return before it.
                break;
            case 18:
                if (isKeyPressedCopy(8912992)) {
                    // Input 32 confirms the delete. Any other bit of 8912992 backs out without
                    // deleting.
                    if (isKeyPressedCopy(32)) {
                        resetSession();
                        deleteSaveStore();
                        optionRow = 0;
                    }
                    resetInput(0);
                    changeState(16);
                }
                return;
            case 19:
                if (moreGames.hasNext()) {
                    moreGames.next();
                    break;
                }
                changeState(7);
                break;
            case 20:
                if (isKeyPressedCopy(8912960)) {
                    resetInput(0);
                    changeState(7);
                }
                handleScroll();
                return;
            case 24:
                if (isKeyPressedCopy(8912960)) {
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
                scrollTileBuffer();
                accumulateTime();
                if (fadeState == 1) {
                    fadeLevel++;
                    // The fade-out runs for 5 steps. fadeState stays 1 when the target is 13.
                    if (fadeLevel > 4) {
                        if (fadeTarget != 13) {
                            fadeState = 0;
                        }
                        changeState(fadeTarget);
                    }
                    return;
                }
                if (fadeState == 2) {
                    // The fade-in counts fadeLevel down to 0. Arriving in state 13 also sets mode
                    // flag 2.
                    if (--fadeLevel <= 0) {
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
            if (isKeyPressedCopy(8912960)) {
                accessStore(0, true);
                resetInput(0);
                optionRow = 0;
                changeState(7);
            }
            handleOptionKeys();
            resetInput(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The clip is reset to the full screen first, so the clear reaches every pixel whatever clip
     * was left by earlier drawing.
     */
    private static void clearBackBuffer() {
        bufferGraphics.setClip(0, 0, Screen.width, Screen.height);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, Screen.width, Screen.height);
    }
    public static void paint(Graphics g)
    {
        // paint draws only when frameReady is set, and clears it before drawing. Repeated calls
        // within one frame therefore draw nothing, and a frame that fails partway is not retried.
        if(!frameReady)
            return;
        frameReady = false;
        // ObjectLoader and MapLayer draw through the graphics set here, since their draw calls
        // below take no graphics argument. The graphics must be set before any case runs.
        ObjectLoader.setGraphics(g);
        MapLayer.setGraphics(g);
        try
        {
            switch(state)
            {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                return;

            case 1:
            case 2:
            case 3:
                g.drawImage(background, 0, 0, 0);
                return;

            case 4:
            case 17:
                // States 4 and 17 both load hudTextBuffer. Only 17 adds the logo and framed panel.
                ObjectLoader.setFont(titleFont);
                ObjectLoader.loadText(languageCursor, 0, hudTextBuffer);
                if(state == 17)
                {
                    clearScreen(g);
                    // On screens taller than clipHeight, the strip below it is blacked out so
                    // nothing from earlier frames remains there.
                    if(Screen.height > Screen.viewHeight)
                    {
                        g.setColor(0);
                        g.fillRect(0, Screen.viewHeight, Screen.width, Screen.height - Screen.viewHeight);
                    }
                    ObjectLoader.setFont(textFont);
                    // One 14 px row per item plus one row of padding; 3 items give 56 px.
                    int rowsHeight = 14 * (languageCount + 1);
                    spriteSheets[36].drawFrame(0, 0, 0, 0);
                    // A negative languageIndex is drawn as frame 0.
                    spriteSheets[43].drawFirstFrame(languageIndex >= 0 ? languageIndex : 0, Drawable2.LOGO_X, 25, 1);
                    MapLayer layer = spriteSheets[2];
                    int centerX = Screen.width >> 1;
                    // The 12 px header band starts at y 95 and the body at y 107. Frame 4 marks
                    // the top, the header's lower edge, and the body's bottom at 107 + rowsHeight.
                    fillRect(g, 0xe6000000, 0, 95, Screen.width, 12);
                    fillRect(g, 0xaa000000, 0, 107, Screen.width, rowsHeight);
                    layer.drawFrame(4, Screen.width >> 1, 95, 1);
                    layer.drawFrame(4, Screen.width >> 1, 107, 1);
                    layer.drawFrame(4, Screen.width >> 1, rowsHeight + 107, 1);
                    ObjectLoader.setFont(titleFont);
                    ObjectLoader.drawText(hudTextBuffer, centerX, 97, Graphics.HCENTER);
                    drawLanguageList(g, centerX, 95);
                    return;
                }
                clearScreen(g);
                ObjectLoader.drawText(hudTextBuffer, Screen.width >> 1, 50, Graphics.HCENTER);
                drawLanguageList(g, Screen.width >> 1, 50);
                return;

            case 5:
            case 23:
                if(loadProgress > 0)
                    drawLoading(g);
                return;

            case 6:
                clearScreen(g);
                ObjectLoader.setFont(titleFont);
                drawHudText(182, Screen.width / 2, Screen.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                drawSoftKeys(g, 4, 5);
                return;

            case 7:
            {
                clearScreen(g);
                if(spriteSheets[36] != null)
                    spriteSheets[36].drawFrame(0, 0, 0, 0);
                if(spriteSheets[43] != null)
                    spriteSheets[43].drawFirstFrame(languageIndex >= 0 ? languageIndex : 0, Drawable2.LOGO_X, 25, 1);
                ObjectLoader.setFont(textFont);
                short entries[] = menuEntries[menuStack[stackTop]];
                int menuWidth = maxTextWidth(entries);
                ObjectLoader.setFont(titleFont);
                int textX = menuWidth >> 1;
                int rowY = 95;
                MapLayer layer = spriteSheets[2];
                int first = scrollOffset;
                // At most five entries from scrollOffset are shown; 9 entries with scrollOffset 6
                // give 3. If scrollOffset is past the end, the result is negative and no row is
                // drawn.
                int visible = Math.min(entries.length - first, 5);
                int shown = visible;
                // count only the entries that are currently available
                for(int n = 0; n < visible; n++)
                {
                    short id;
                    // This test must stay the exact opposite of the one in the drawing loop.
                    // Otherwise the box height stops matching the number of rows drawn. Negative
                    // ids and the conditional ids 170, 172 and 207 take no row.
                    if((id = entries[n + first]) < 0 || id == 170 && !moreGames.isAvailable() || id == 172 && savedChapter == -1 || id == 207 && unlockedChapters <= 0)
                        shown--;
                }
                // The extra row covers the padding, so 4 shown entries give a 70 px box starting
                // at y 107.
                int boxHeight = (shown + 1) * 14;
                fillRect(g, 0xe6000000, 0, 95, menuWidth, 12);
                fillRect(g, 0xaa000000, 0, 107, menuWidth, boxHeight);
                layer.drawFrame(4, Screen.width >> 1, 95, 1);
                layer.drawFrame(4, Screen.width >> 1, 107, 1);
                layer.drawFrame(4, Screen.width >> 1, boxHeight + 107, 1);
                drawHudText(menuTitles[menuStack[stackTop]], textX, 97, Graphics.HCENTER);
                // The first row lands at y 119 (95 + 18 + 6). The arrow placement below assumes
                // this value.
                rowY += 18;
                ObjectLoader.setFont(textFont);
                int selected = menuItemIndex[stackTop];
                rowY += 6;
                // This condition must match the one for the down arrow after the rows, so that
                // both arrows appear together.
                if(entries.length > 5 && (menuStack[stackTop] != 2 || unlockedChapters > 1))
                {
                    MapLayer arrows = spriteSheets[2];
                    MapLayer.setGraphics(g);
                    int arrowHeight = arrows.getFrameHeight(6);
                    // The up arrow is placed above the first row by one arrow frame height plus an
                    // eighth of the font height.
                    layer.drawAnimation(0, arrowFrame, Screen.width >> 1, 119 - (ObjectLoader.getFontHeight() >> 3) - arrowHeight, 1);
                }
                for(int n = 0; n < visible; n++)
                {
                    int index = n + first;
                    short id;
                    if((id = entries[index]) >= 0 && (id != 170 || moreGames.isAvailable()) && (id != 172 || savedChapter != -1) && (id != 207 || unlockedChapters > 0))
                    {
                        // achievementBits holds one bit per entry of list type 3. Its nine entries stay
                        // well within the 32 bits.
                        if(menuStack[stackTop] == 3)
                        {
                            MapLayer.setGraphics(g);
                            if(index == selected)
                            {
                                ObjectLoader.setFont(selectedFont);
                                g.setColor(14407);
                                g.fillRect(0, rowY - 1, Screen.width, 14);
                                if((achievementBits & 1 << index) != 0)
                                    layer.drawFrame(44, 38, rowY + 4, 0);
                                else
                                    layer.drawFrame(43, 38, rowY + 4, 0);
                                textX = 20;
                                drawScrollingText(g, ObjectLoader.loadText(id, textBuffer), 50, rowY, 20, Screen.width - 8, selectedFont, Graphics.LEFT);
                                ObjectLoader.setFont(textFont);
                            } else
                            {
                                if((achievementBits & 1 << index) != 0)
                                    layer.drawFrame(44, 38, rowY + 4, 0);
                                else
                                    layer.drawFrame(43, 38, rowY + 4, 0);
                                textX = 20;
                                drawHudText(id, 50, rowY, Graphics.LEFT);
                            }
                        } else
                        if(index == selected)
                        {
                            ObjectLoader.setFont(selectedFont);
                            g.setColor(14407);
                            // The highlight bar is a full screen width wide and centred on textX.
                            g.fillRect(textX - (Screen.width >> 1), rowY - 1, Screen.width, 14);
                            drawScrollingText(g, ObjectLoader.loadText(id, textBuffer), textX, rowY, 7, Screen.width - 7, selectedFont, Graphics.HCENTER);
                        } else
                        {
                            if(id == 170)
                                ObjectLoader.setFont(highlightFont);
                            else
                                ObjectLoader.setFont(textFont);
                            drawHudText(id, textX, rowY, Graphics.HCENTER);
                            // Ids in list type 2 start at 209, so id - 209 is the chapter 0..4,
                            // locked while its bit in unlockedChapters is clear. It is dimmed with a
                            // half-transparent image: fillRect drops the alpha and blacked it out.
                            if(menuStack[stackTop] == 2 && isChapterLocked(id - 209))
                                g.drawImage(dimRow(), 0, rowY - (ObjectLoader.getFontHeight() >> 3), 0);
                        }
                        rowY += 14;
                    }
                }

                if(entries.length > 5 && (menuStack[stackTop] != 2 || unlockedChapters > 1))
                {
                    MapLayer.setGraphics(g);
                    layer.drawAnimation(1, arrowFrame, Screen.width >> 1, rowY - (ObjectLoader.getFontHeight() >> 3), 1);
                }
                // softKeyIcons holds the left and right soft-key icons of each list type; type 1
                // gives 4 (select) and 3 (back).
                short leftKey = softKeyIcons[menuStack[stackTop] << 1];
                short backKey = softKeyIcons[(menuStack[stackTop] << 1) + 1];
                if(menuStack[stackTop] == 3 && isAchievementLocked(menuItemIndex[stackTop]) || detailsOpen)
                    drawSoftKeys(g, -1, 3);
                else
                    drawSoftKeys(g, leftKey, backKey);
                if(detailsOpen)
                {
                    int panelHeight = boxHeight;
                    int wrapWidth = Screen.width - 14;
                    drawX = Screen.width >> 1;
                    drawY = 95;
                    g.setColor(0);
                    g.fillRect(0, drawY + 18 - 6, Screen.width, panelHeight);
                    MapLayer frames = spriteSheets[2];
                    frames.drawFrame(4, Screen.width >> 1, drawY + 18 - 6, 1);
                    frames.drawFrame(4, Screen.width >> 1, drawY + 18 - 6 + panelHeight, 1);
                    ObjectLoader.setFont(titleFont);
                    int titleHeight = ObjectLoader.getFontHeight();
                    drawY += titleHeight + 7;
                    drawHudText(menuEntries[menuStack[stackTop]][menuItemIndex[stackTop]], 7, drawY, Graphics.LEFT);
                    ObjectLoader.setFont(textFont);
                    int lineHeight = ObjectLoader.getFontHeight();
                    drawY += lineHeight + 7;
                    // Each detail text sits at string id 318 plus the selected index, so index 2
                    // reads id 320.
                    ObjectLoader.loadText(318 + menuItemIndex[stackTop], textBuffer);
                    // After wrapping, textLines[0] holds the line count and lines are numbered
                    // from 1. The count and the lines are read that way here and in the message
                    // overlay.
                    ObjectLoader.wrapText(textBuffer, textLines, wrapWidth - 28);
                    ObjectLoader.drawLines(textBuffer, textLines, 1, textLines[0], 14, drawY, 0);
                    drawSoftKeys(g, -1, 3);
                }
                return;
            }

            case 8:
                clearScreen(g);
                ObjectLoader.setFont(textFont);
                drawWrappedText(166, Screen.width / 2, Screen.height / 2, Screen.width - 4, Graphics.VCENTER | Graphics.HCENTER);
                drawSoftKeys(g, 4, 5);
                return;

            case 9:
            {
                clearScreen(g);
                spriteSheets[36].drawFrame(0, 0, 0, 0);
                spriteSheets[43].drawFirstFrame(languageIndex >= 0 ? languageIndex : 0, Drawable2.LOGO_X, 25, 1);
                ObjectLoader.setFont(textFont);
                fillRect(g, 0xaa000000, 0, 95, Screen.width, 28);
                MapLayer layer = spriteSheets[2];
                layer.drawFrame(4, Screen.width >> 1, 95, 1);
                layer.drawFrame(4, Screen.width >> 1, 123, 1);
                drawHudText(177, Screen.width >> 1, 109, Graphics.VCENTER | Graphics.HCENTER);
                drawSoftKeys(g, 4, 5);
                return;
            }

            case 10:
                paintPagedText(g);
                return;

            case 11:
                drawLoading(g);
                return;

            case 13:
            case 14:
            case 26:
                if(!fullRedraw)
                {
                    g.setClip(0, 0, Screen.width, Screen.viewHeight);
                    // Subtraction binds tighter than the shift, so this is viewX - (mapTileX
                    // - mapBaseX) * 32. For viewX 100 and a tile offset of 2 it gives 36,
                    // placing the image origin at x = -36.
                    int scrollX = viewX - (mapTileX - mapBaseX << 5);
                    int scrollY = viewY - (mapTileY - mapBaseY << 5);
                    int originX = 0 - scrollX;
                    int originY = 0 - scrollY;
                    // the map image wraps, so it is drawn in up to four clipped pieces
                    int restWidth;
                    // bufferWidth and bufferHeight (gridCols*32 and gridRows*32) serve as the image's width
                    // and height, and the image repeats past them. With clipWidth 176, bufferWidth 256
                    // and originX -100, the first copy fills 0..156 and a second copy at x=156
                    // fills the remaining 20 px. When restWidth or restHeight is 0 or less, one
                    // copy covers that axis.
                    if((restWidth = 0 + Screen.viewWidth - bufferWidth - originX) > 0)
                    {
                        int leftWidth = bufferWidth + originX;
                        int rightX = originX + bufferWidth;
                        int restHeight;
                        if((restHeight = 0 + Screen.viewHeight - bufferHeight - originY) > 0)
                        {
                            int topHeight = bufferHeight + originY;
                            int bottomY = originY + bufferHeight;
                            // setClip replaces the clip rather than intersecting it, so each piece
                            // gets exactly its own rectangle.
                            g.setClip(0, 0, leftWidth, topHeight);
                            g.drawImage(background, originX, originY, 0);
                            g.setClip(0, bottomY, leftWidth, restHeight);
                            g.drawImage(background, originX, bottomY, 0);
                            g.setClip(rightX, 0, restWidth, Screen.viewHeight);
                            g.drawImage(background, rightX, originY, 0);
                            g.setClip(rightX, bottomY, restWidth, restHeight);
                            g.drawImage(background, rightX, bottomY, 0);
                        } else
                        {
                            g.setClip(0, 0, leftWidth, Screen.viewHeight);
                            g.drawImage(background, originX, originY, 0);
                            g.setClip(rightX, 0, restWidth, Screen.viewHeight);
                            g.drawImage(background, rightX, originY, 0);
                        }
                    } else
                    {
                        int restHeight;
                        if((restHeight = 0 + Screen.viewHeight - bufferHeight - originY) > 0)
                        {
                            int topHeight = bufferHeight + originY;
                            int bottomY = originY + bufferHeight;
                            g.setClip(0, 0, Screen.viewWidth, topHeight);
                            g.drawImage(background, originX, originY, 0);
                            g.setClip(0, bottomY, Screen.viewWidth, restHeight);
                            g.drawImage(background, originX, bottomY, 0);
                        } else
                        {
                            g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
                            g.drawImage(background, originX, originY, 0);
                        }
                    }
                    // Actors are clipped to the play area above the soft-key bar; the full screen
                    // is restored only after the player highlight.
                    g.setClip(0, 0, Screen.width, Screen.viewHeight);

                    // sortIndex, sortKey and overlayIndex each hold 200 entries, so spriteCount must
                    // stay at 200 or below. Past that, the index exception ends this frame through
                    // the catch below.
                    int sortedCount = 0;
                    int overlayCount = 0;
                    for(short n = 0; n < spriteCount; n++)
                    {
                        Actor actor = sprites[n];
                        int mode;
                        // Mode 0 actors are drawn at once, in array order, when their bounds
                        // overlap the view. Mode 1 actors are collected for depth sorting. Mode 2
                        // actors are kept for the overlay passes.
                        if((mode = actor.drawMode) == 0)
                        {
                            if(actor.type != 3)
                            {
                                // Mode 0 reads bounds without a null check, unlike mode 1 below,
                                // so these actors must return a bounds array.
                                int bounds[] = actor.getBounds();
                                if(viewX + Screen.width >= bounds[0] && viewX <= bounds[2] && viewY + Screen.height >= bounds[1] && viewY <= bounds[3])
                                    actor.draw(g);
                            }
                        } else
                        if(mode == 1)
                        {
                            int bounds[] = actor.getBounds();
                            // Type 0 actors in mode 1 are always sorted and drawn, even off
                            // screen. Other mode 1 actors need non-null bounds that overlap the
                            // view.
                            if(actor.type == 0 || bounds != null && viewX + Screen.width >= bounds[0] && viewX <= bounds[2] && viewY + Screen.height >= bounds[1] && viewY <= bounds[3])
                            {
                                // sort key: y in the high half, x in the low half
                                sortKey[n] = (actor.y & 0xffff) << 16 | actor.x & 0xffff;
                                // The key is written at the actor's own index n, while sortIndex
                                // collects those n values, so the two arrays are indexed
                                // differently. For x=40, y=300 the key is 0x012C0028, so ordering
                                // by key means ordering by y and then by x. x is cut to 16 bits,
                                // and a y of 32768 or more makes the key compare as negative.
                                sortIndex[sortedCount++] = n;
                            }
                        } else
                        if(mode == 2)
                            overlayIndex[overlayCount++] = n;
                    }

                    // The range is inclusive; with no sorted actors the call receives (0, -1).
                    sortRange(0, sortedCount - 1);
                    boolean playerShown = false;
                    for(int n = 0; n < sortedCount; n++)
                    {
                        Actor actor = sprites[sortIndex[n]];
                        actor.draw(g);
                        // The highlight at the end is drawn only when the player was in the sorted
                        // pass.
                        if(actor.equals(player))
                            playerShown = true;
                    }

                    for(int n = 0; n < overlayCount; n++)
                    {
                        Actor actor = sprites[overlayIndex[n]];
                        if(actor.type != 13)
                            actor.draw(g);
                    }
                    // Layer order is fixed: sorted actors, then mode 2 actors except type 13, then
                    // the front parts of type 12 actors without flag 0x10, then type 13 actors,
                    // then the player highlight. Moving a pass changes what covers what.
                    if(playerMode == 1 || playerMode == 2)
                    {
                        for(int n = 0; n < sortedCount; n++)
                        {
                            Actor actor = sprites[sortIndex[n]];
                            if(actor.type == 12 && (actor.flags & 0x10) == 0)
                                actor.drawFront(g);
                        }

                    }

                    for(int n = 0; n < overlayCount; n++)
                    {
                        Actor actor = sprites[overlayIndex[n]];
                        if(actor.type == 13)
                            actor.draw(g);
                    }

                    if(playerShown && !cinematic)
                        player.drawHighlight(g);
                    // The event markers and overlays below may draw over the soft-key bar, so the
                    // clip is widened to the whole screen first.
                    g.setClip(0, 0, Screen.width, Screen.height);
                    if(activeEvents != 0)
                    {
                        MapLayer layer = spriteSheets[2];
                        // Each of the low 23 bits of activeEvents is tested, and the bit's value
                        // is the switch key. Bits without a case do nothing here.
                        for(int bit = 0; bit < 23; bit++)
                        {
                            int event = 1 << bit;
                            if((activeEvents & event) == 0)
                                continue;
                            switch(event)
                            {
                            case 4:
                                if(player.action == Actor.SPELL && player.attrs[2] == Actor.AIM)
                                {
                                    int sector;
                                    // Adding 4 of 8 sectors turns the direction by half a turn,
                                    // and half rounds the sector down to an even one. An odd
                                    // sector also marks the next sector as second. For angleSector
                                    // 1: sector 5, half 4, dir (5-2)&3 = 3; second 6 gives dir
                                    // (5-3)&3 = 2. Each marker is placed 30 px from the target
                                    // along dirX/dirY.
                                    int half = (sector = (direction8(player.attrs[4] - target.x, player.attrs[5] - target.y) + 4) % 8) / 2 << 1;
                                    int second = -1;
                                    if((sector & 1) != 0)
                                        second = (sector + 1) % 8;
                                    g.setColor(0xffffff);
                                    int dir;
                                    layer.drawFrame(dir = 5 - (half >> 1) & 3, target.x - viewX + Actor.dirX[dir] * 30, target.y - viewY + Actor.dirY[dir] * 30, 0);
                                    if(second != -1)
                                    {
                                        int secondDir;
                                        layer.drawFrame(secondDir = 5 - (second >> 1) & 3, target.x - viewX + Actor.dirX[secondDir] * 30, target.y - viewY + Actor.dirY[secondDir] * 30, 0);
                                    }
                                }
                                break;

                            case 8:
                            {
                                int frame;
                                if(!inPauseMenu && isKeyHeld(Actor.KEY_FIRE))
                                    frame = 24;
                                else
                                    frame = 23;
                                int px = player.x - viewX;
                                int py = player.y - viewY;
                                layer.drawFrame(frame, px, py, 0);
                                g.setColor(0);
                                g.fillRect(px - 8, py + 4, 19, 5);
                                g.setColor(0xff0000);
                                // Multiplying before dividing keeps precision: holdCounter 10
                                // fills all 17 px inside the 19 px black frame, and 5 fills 8 px.
                                g.fillRect(px - 7, py + 5, 17 * holdCounter / 10, 3);
                                break;
                            }

                            case 32:
                            case 64:
                            case 4096:
                                if(hintStep == 2 && state == 13)
                                {
                                    // hintAnimFrame cycles 0..5 and is shared by every event
                                    // animation and the soft-key bar animation. Each drawing
                                    // advances it, so two active events in one frame step it
                                    // twice.
                                    spriteSheets[2].drawAnimation(4, hintAnimFrame, 14, Screen.hudBottom - 45, 0);
                                    if(++hintAnimFrame >= 6)
                                        hintAnimFrame = 0;
                                }
                                break;

                            case 65536:
                            case 1048576:
                            case 2097152:
                                if(hintStep == 7)
                                {
                                    int column;
                                    if(event == 1048576)
                                        column = 3;
                                    else
                                    if(event == 65536)
                                        column = 0;
                                    else
                                        column = 1;
                                    // The columns give x = 21, 53 or 117, matching the tab
                                    // positions 16 + tab*32 (plus 5) used by overlay 4.
                                    spriteSheets[2].drawAnimation(4, hintAnimFrame, 16 + (column << 5) + 5, Screen.panelTop, 0);
                                    if(++hintAnimFrame >= 6)
                                        hintAnimFrame = 0;
                                }
                                break;

                            default:
                                break;
                            }
                        }
                    }

                    if(state != 7 && state != 16 && state != 17)
                    {
                        // activeModes must never have bit 31 set. The loop shifts modes
                        // arithmetically, so a negative value would stay at -1 and the loop would
                        // never end. modeIndex is the bit position under test; for activeModes
                        // 0b101 only overlays 0 and 2 run, in that order.
                        int modes = activeModes;
                        int modeIndex = 0;
                        // Bit 1 blanks the soft-key bar before any overlay draws over it.
                        if((activeModes & 2) != 0)
                        {
                            g.setColor(0);
                            g.fillRect(0, Screen.softKeyTop, Screen.width, 22);
                        }
                        // each set bit of activeModes enables one overlay
                        for(; modes != 0; modes >>= 1)
                        {
                            if((modes & 1) != 0)
                                switch(modeIndex)
                                {
                                case 0:
                                {
                                    drawTargetRing(g);
                                    int frameIndex = spriteSheets[player.sheet].frameIndex(player.animation, player.frameOffset);
                                    int rect[] = spriteSheets[player.sheet].anchor(frameIndex, player.x, player.y);
                                    // The endpoints go to drawSegments multiplied by 64, so x 10
                                    // is passed as 640.
                                    int x1 = rect[0] << 6;
                                    int y1 = rect[1] << 6;
                                    int x2 = player.attrs[4] << 6;
                                    int y2 = player.attrs[5] << 6;
                                    int segments = player.attrs[3];
                                    drawBolt(g, x1, y1, x2, y2, segments, segments);
                                    break;
                                }

                                case 1:
                                {
                                    MapLayer layer = spriteSheets[2];
                                    if(dialogBackdrop)
                                        fillRect(g, 0xff000000, 0, 0, Screen.width, Screen.height);
                                    if(dialogKind == 1)
                                    {
                                        fillRect(g, 0xa0000000, 0, 62, Screen.width, 70);
                                        layer.drawFrame(4, Screen.width >> 1, 132, 0);
                                        layer.drawFrame(4, Screen.width >> 1, 62, 0);
                                        int titleHeight = 0;
                                        int titleLines = 0;
                                        // Integer.MIN_VALUE in speakerNameId means no title line.
                                        if(speakerNameId != Integer.MIN_VALUE)
                                        {
                                            ObjectLoader.setFont(titleFont);
                                            titleHeight = ObjectLoader.getFontHeight();
                                            titleLines = drawWrappedText(speakerNameId, Screen.width >> 1, 65, Screen.width, Graphics.HCENTER);
                                            layer.drawFrame(4, Screen.width >> 1, 67 + ObjectLoader.getFontHeight() * titleLines, 0);
                                        }
                                        ObjectLoader.setFont(textFont);
                                        short lineCount = textLines[0];
                                        // Lines are paged linesPerChunk at a time. With 7 lines, 3
                                        // per page and chunkIndex 2, one line is shown, starting
                                        // at line 1 + 2*3 = 7.
                                        int shown = Math.min(linesPerChunk, lineCount - chunkIndex * linesPerChunk);
                                        int textX = Screen.width >> 1;
                                        // Subtraction binds tighter than the shift, so the whole
                                        // remaining height is halved to centre the text. Title
                                        // height 10, one title line and three 12 px lines give 62
                                        // + 10 + (62-10-36)/2 = 80.
                                        int textY = 62 + titleHeight * titleLines + (62 - titleHeight - shown * ObjectLoader.getFontHeight() >> 1);
                                        ObjectLoader.drawLines(textBuffer, textLines, 1 + chunkIndex * linesPerChunk, shown, textX, textY, Graphics.HCENTER);
                                        ObjectLoader.setFont(textFont);
                                        // Only the last page in dialogMode 1 offers soft keys 4 and
                                        // 5; every other page shows 10 and none.
                                        if(dialogMode == 1 && chunkIndex >= chunkCount - 1)
                                        {
                                            drawSoftKeys(g, 4, 5);
                                            break;
                                        }
                                        drawSoftKeys(g, 10, -1);
                                        break;
                                    }
                                    // Both 70 px panels get a 0x50 dimming layer from dialogKind.
                                    // When the layer is drawn before the text, only the background
                                    // darkens. When it is drawn after, the text darkens too.
                                    // dialogKind 0 dims behind the top text and over the bottom
                                    // text; dialogKind 2 does the reverse.
                                    fillRect(g, 0x90000000, 0, 0, Screen.width, 70);
                                    if(dialogKind == 0)
                                        fillRect(g, 0x50000000, 0, 0, Screen.width, 70);
                                    short infoCount;
                                    if((infoCount = infoLineRanges[0]) > 0)
                                    {
                                        // infoLineRanges[0] is the line count and pages hold infoLinesPerPage
                                        // lines. When the count is 0, the panel stays empty.
                                        int shown = Math.min(infoLinesPerPage, infoCount - infoPageOffset * infoLinesPerPage);
                                        ObjectLoader.setFont(titleFont);
                                        int titleHeight = ObjectLoader.getFontHeight();
                                        ObjectLoader.setFont(textFont);
                                        int textY = titleHeight + (70 - titleHeight - shown * ObjectLoader.getFontHeight() >> 1) - 4;
                                        ObjectLoader.drawLines(infoBuffer, infoLineRanges, 1 + infoPageOffset * infoLinesPerPage, shown, 2, textY, Graphics.LEFT);
                                    }
                                    if(dialogKind == 2)
                                        fillRect(g, 0x50000000, 0, 0, Screen.width, 70);
                                    layer.drawFrame(4, Screen.width >> 1, 70, 0);
                                    ObjectLoader.setFont(titleFont);
                                    // toNameTextId below 0 means no name. infoLines then stays 1, so
                                    // the divider sits one font height down.
                                    int infoId = toNameTextId(infoSpeaker);
                                    int infoLines = 1;
                                    if(infoId >= 0)
                                        infoLines = drawWrappedText(infoId, Screen.width - 4, 2, Screen.width - 5, Graphics.RIGHT);
                                    layer.drawFrame(4, Screen.width, 0 + ObjectLoader.getFontHeight() * infoLines + 1, 0);
                                    fillRect(g, 0x90000000, 0, Screen.lowerY, Screen.width, 70);
                                    if(dialogKind == 2)
                                        fillRect(g, 0x50000000, 0, Screen.lowerY, Screen.width, 70);
                                    short detailCount;
                                    if((detailCount = detailLineRanges[0]) > 0)
                                    {
                                        int shown = Math.min(detailLinesPerPage, detailCount - detailPageOffset * detailLinesPerPage);
                                        ObjectLoader.setFont(titleFont);
                                        int titleHeight = ObjectLoader.getFontHeight();
                                        ObjectLoader.setFont(textFont);
                                        int textY = Screen.lowerY + titleHeight + (70 - titleHeight - shown * ObjectLoader.getFontHeight() >> 1) - 4;
                                        ObjectLoader.drawLines(detailBuffer, detailLineRanges, 1 + detailPageOffset * detailLinesPerPage, shown, 2, textY, Graphics.LEFT);
                                    }
                                    if(dialogKind == 0)
                                        fillRect(g, 0x50000000, 0, Screen.lowerY, Screen.width, 70);
                                    layer.drawFrame(4, Screen.width >> 1, Screen.lowerY, 0);
                                    ObjectLoader.setFont(titleFont);
                                    int detailId = toNameTextId(detailSpeaker);
                                    int detailLines = 1;
                                    if(detailId >= 0)
                                        detailLines = drawWrappedText(detailId, 2, Screen.lowerY + 2, Screen.width - 5, Graphics.LEFT);
                                    layer.drawFrame(4, 0, Screen.lowerY + ObjectLoader.getFontHeight() * detailLines + 1, 0);
                                    drawSoftKeys(g, 10, -1);
                                    break;
                                }

                                case 2:
                                {
                                    MapLayer layer = spriteSheets[2];
                                    if(letterboxHeight == 0 && hudBarDirty)
                                    {
                                        g.setColor(0);
                                        g.fillRect(0, Screen.softKeyTop, Screen.width, 22);
                                        int barY = Screen.softKeyTop;
                                        g.setColor(0);
                                        g.fillRect(0, barY, Screen.width, 22);
                                        MapLayer.setGraphics(g);
                                        layer.drawFrame(4, Screen.width >> 1, barY, 0);
                                        if(!cinematic)
                                            drawSoftKeys(g, 0, 1);
                                        // While event 0x800 is active and hintStep is 9, the hover
                                        // text shows only on odd blinkCounter values, which makes
                                        // it blink.
                                        if(hoverText != null && ((activeEvents & 0x800) == 0 || hintStep != 9 || blinkCounter % 2 > 0))
                                        {
                                            ObjectLoader.setFont(textFont);
                                            // lift is taken from textFont before switching
                                            // fonts, so the label rises by the smaller line's
                                            // height less 2.
                                            int lift = ObjectLoader.getFontHeight() - 2;
                                            ObjectLoader.setFont(titleFont);
                                            ObjectLoader.drawText(hoverText, Screen.labelX, Screen.labelY - lift, Graphics.BOTTOM | Graphics.HCENTER);
                                            if(hoverSpellMask != 0)
                                            {
                                                ObjectLoader.setFont(textFont);
                                                ObjectLoader.drawText(hoverSpellName, Screen.extraX, Screen.extraY, Graphics.BOTTOM | Graphics.HCENTER);
                                            }
                                        }
                                        // 0x310000 is the same group of bits (65536, 1048576,
                                        // 2097152) that the event switch handles for hintStep 7.
                                        if((activeEvents & 0x310000) != 0 && hintStep == 2)
                                        {
                                            spriteSheets[2].drawAnimation(7, hintAnimFrame, 14, Screen.height - 14, 0);
                                            if(++hintAnimFrame >= 6)
                                                hintAnimFrame = 0;
                                        }
                                        // Once no events remain, the bar is drawn this frame and
                                        // then hudBarDirty is cleared, so later frames skip it until
                                        // hudBarDirty is set again.
                                        if(activeEvents == 0)
                                            hudBarDirty = false;
                                    }
                                    drawMenuIcon(g);
                                    break;
                                }

                                case 3:
                                {
                                    clearWithTitle(g, 185, 4, 3);
                                    int rowY = 60;
                                    for(int n = 0; n < pauseMenuIds.length; n++)
                                    {
                                        if(pauseMenuRow == n)
                                        {
                                            g.setColor(14407);
                                            g.fillRect(0, rowY - 1, Screen.width, 14);
                                        }
                                        ObjectLoader.setFont(pauseMenuRow == n ? highlightFont : textFont);
                                        drawHudText(pauseMenuIds[n], Screen.textX, rowY, Graphics.HCENTER);
                                        rowY += 14;
                                    }

                                    break;
                                }

                                case 4:
                                {
                                    fillRect(g, 0x22000000, 0, 0, Screen.width, Screen.height);
                                    MapLayer tabs = spriteSheets[12];
                                    MapLayer.setGraphics(g);
                                    // Frame 5 is drawn under the active tab frame as the tab
                                    // strip. Tabs are 32 px apart from x 16.
                                    tabs.drawFrame(5, 4, Screen.panelTop + 21, 0);
                                    tabs.drawFrame(activeTab, 4, Screen.panelTop + 21, 0);
                                    // A set bit in newTabMask animates that tab, raised by 10 px
                                    // when it is the active tab.
                                    for(int tab = 0; tab < 4; tab++)
                                        if((newTabMask & 1 << tab) != 0)
                                        {
                                            if(tab == activeTab)
                                                tabs.drawAnimation(1, newMarkerFrame, 16 + (tab << 5), Screen.panelTop - 10, 0);
                                            else
                                                tabs.drawAnimation(1, newMarkerFrame, 16 + (tab << 5), Screen.panelTop, 0);
                                        }

                                    switch(activeTab)
                                    {
                                    case 0:
                                        ObjectLoader.setFont(titleFont);
                                        drawX = Screen.width >> 1;
                                        drawY = Screen.panelTop + 21;
                                        drawY += 3;
                                        drawHudText(196 + activeTab, drawX, drawY, Graphics.HCENTER);
                                        drawY += 24;
                                        ObjectLoader.setFont(titleFont);
                                        rowStep = 20;
                                        // A slot value of -1 means empty. The second text is
                                        // appended only when slot 2 holds an id.
                                        if(objectiveSlots[0] == 1 && objectiveSlots[1] != -1)
                                        {
                                            drawHudText(204, 10, drawY, Graphics.LEFT);
                                            ObjectLoader.setFont(highlightFont);
                                            drawY += rowStep;
                                            ObjectLoader.loadText(objectiveSlots[1], textBuffer);
                                            if(objectiveSlots[2] != -1)
                                                textBuffer.concat(ObjectLoader.loadText(objectiveSlots[2], new Model()));
                                            ObjectLoader.wrapText(textBuffer, textLines, Screen.panelTextWidth);
                                            ObjectLoader.drawLines(textBuffer, textLines, 1, textLines[0], 18, drawY, 0);
                                        }
                                        drawSoftKeys(g, -1, 3);
                                        break;

                                    case 1:
                                    {
                                        ObjectLoader.setFont(titleFont);
                                        int rowWidth = Screen.width - 8;
                                        drawX = Screen.width >> 1;
                                        drawY = Screen.panelTop + 21;
                                        drawY += 3;
                                        drawHudText(196 + activeTab, drawX, drawY, Graphics.HCENTER);
                                        int arrowX = rowWidth - 9;
                                        int arrowY = drawY + 12 + 3;
                                        int arrowBottom = Screen.panelBottom;
                                        drawY += 24;
                                        ObjectLoader.setFont(highlightFont);
                                        rowStep = 20;
                                        // Rows are 24 px apart, so 120 px of free height gives 5
                                        // rows, capped at the list size. firstVisibleRow + visibleRowCount
                                        // must not pass the end of itemOrder.
                                        visibleRowCount = (Screen.panelBottom - drawY) / 24;
                                        if(visibleRowCount >= listSize)
                                            visibleRowCount = listSize;
                                        if(cursorIndex < listSize)
                                        {
                                            for(int row = firstVisibleRow; row < firstVisibleRow + visibleRowCount; row++)
                                            {
                                                ObjectLoader.loadText(itemIds[itemOrder[row]], textBuffer);
                                                int capacity = textBuffer.length();
                                                // The 10 extra characters cover the count and "X "
                                                // placed before the name.
                                                Model label = new Model(capacity + 10, 0);
                                                label.append(itemCounts[itemOrder[row]]);
                                                label.append("X ");
                                                label.append(textBuffer);
                                                if(row == cursorIndex)
                                                {
                                                    g.setColor(1846318);
                                                    g.fillRect(7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    g.setColor(0);
                                                    g.drawRect(7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    drawScrollingText(g, label, 14, drawY - 2 + 1, 14, rowWidth - 8 - 10, titleFont, Graphics.LEFT);
                                                } else
                                                {
                                                    fillRect(g, 0x33000000, 7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    ObjectLoader.setFont(highlightFont);
                                                    // The clip is saved and restored so the 12 px cut
                                                    // applied to an unselected label does not affect
                                                    // later drawing.
                                                    int clip[] = new int[4];
                                                    clip[0] = g.getClipX();
                                                    clip[1] = g.getClipY();
                                                    clip[2] = g.getClipWidth();
                                                    clip[3] = g.getClipHeight();
                                                    g.setClip(14, drawY, rowWidth - 14, 12);
                                                    ObjectLoader.drawText(label, 14, drawY - 2 + 1, Graphics.LEFT);
                                                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                }
                                                drawY += 24;
                                            }

                                        }
                                        if(visibleRowCount < cursorLimit && !descOpen)
                                            drawArrows(g, arrowX, arrowY, arrowBottom);
                                        ObjectLoader.setFont(titleFont);
                                        if(!descOpen && canUseItem(itemOrder[cursorIndex]))
                                            showText(ObjectLoader.loadText(216, null).concat(ObjectLoader.loadText(364, null)), drawX, Screen.panelBottom + 4);
                                        if(descOpen)
                                        {
                                            drawPanel(g);
                                            break;
                                        }
                                        // -1 in itemInfoIds means no alternative; only the first
                                        // four items have one, and they get soft keys 2 and 3.
                                        if(itemInfoIds[itemOrder[cursorIndex]] != -1)
                                        {
                                            drawSoftKeys(g, 2, 3);
                                            break;
                                        }
                                        drawSoftKeys(g, -1, 3);
                                        break;
                                    }

                                    case 2:
                                    {
                                        ObjectLoader.setFont(titleFont);
                                        int rowWidth = Screen.width - 8;
                                        drawX = Screen.width >> 1;
                                        drawY = Screen.panelTop + 21;
                                        drawY += 3;
                                        drawHudText(196 + activeTab, drawX, drawY, Graphics.HCENTER);
                                        drawY += 24;
                                        ObjectLoader.setFont(textFont);
                                        rowStep = 20;
                                        ObjectLoader.setFont(highlightFont);
                                        rowStep = 20;
                                        // recipes has three rows, so cursorLimit must stay at 3
                                        // or below for the rows read here.
                                        visibleRowCount = (Screen.panelBottom - drawY) / 24;
                                        if(visibleRowCount >= cursorLimit)
                                            visibleRowCount = cursorLimit;
                                        if(cursorIndex < cursorLimit)
                                        {
                                            for(int row = firstVisibleRow; row < firstVisibleRow + visibleRowCount; row++)
                                            {
                                                ObjectLoader.loadText(recipes[row][0], textBuffer);
                                                Model label = new Model(textBuffer.length(), 0);
                                                label.append(textBuffer);
                                                if(row == cursorIndex)
                                                {
                                                    g.setColor(1846318);
                                                    g.fillRect(7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    g.setColor(0);
                                                    g.drawRect(7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    drawScrollingText(g, label, 14, drawY - 2 + 1, 14, rowWidth - 8 - 10, titleFont, Graphics.LEFT);
                                                } else
                                                {
                                                    fillRect(g, 0x33000000, 7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    ObjectLoader.setFont(highlightFont);
                                                    ObjectLoader.drawText(label, 14, drawY - 2 + 1, Graphics.LEFT);
                                                }
                                                drawY += 24;
                                            }

                                        }
                                        boolean showKeys = true;
                                        if(brewPanelShown)
                                        {
                                            MapLayer panel = spriteSheets[12];
                                            MapLayer.setGraphics(g);
                                            int panelOffset = panel.getFrameHeight(15);
                                            int barWidth = Screen.width - 56 - 4;
                                            g.setColor(1846318);
                                            g.fillRect(7, (Screen.height >> 1) - 50, rowWidth - 8, 100);
                                            g.setColor(0);
                                            g.drawRect(7, (Screen.height >> 1) - 50, rowWidth - 8, 100);
                                            panel.drawAnimation(0, brewAnimFrame, Screen.width >> 1, (Screen.height >> 1) - 12, 0);
                                            // Each level above 7 takes away barWidth/29 px,
                                            // rounded down per level. With a 176 px screen,
                                            // barWidth is 116, so each level removes 4 px: level 8
                                            // leaves 112 and level 36 leaves 0.
                                            int fill = barWidth - barWidth / 29 * (brewCountdown - 7);
                                            if(brewCountdown > 7)
                                            {
                                                drawHudText(218, Screen.width >> 1, (Screen.height >> 1) - 25 + panelOffset + 12, Graphics.HCENTER);
                                                drawHudText(recipes[cursorIndex][0], Screen.width >> 1, (Screen.height >> 1) - 25 + panelOffset + 24, Graphics.HCENTER);
                                                g.setColor(0);
                                                g.fillRect(28, (Screen.height >> 1) + panelOffset + 12, Screen.width - 56, 7);
                                                g.setColor(0xff00);
                                                g.fillRect(30, (Screen.height >> 1) + panelOffset + 12 + 2, fill, 3);
                                                showKeys = false;
                                            } else
                                            {
                                                // Up to level 7 the font alternates between odd and
                                                // even levels, so the name flashes instead of
                                                // showing a bar.
                                                if(brewCountdown % 2 == 0)
                                                    ObjectLoader.setFont(titleFont);
                                                else
                                                    ObjectLoader.setFont(selectedFont);
                                                drawHudText(recipes[cursorIndex][0], Screen.width >> 1, (Screen.height >> 1) - 25 + panelOffset + 12, Graphics.HCENTER);
                                                drawHudText(219, Screen.width >> 1, (Screen.height >> 1) - 25 + panelOffset + 24, Graphics.HCENTER);
                                            }
                                        }
                                        ObjectLoader.setFont(titleFont);
                                        // The panel only hands out its soft keys when no side
                                        // panel is showing and the level has reached 0. Otherwise
                                        // the edit panel or the plain keys are used.
                                        if(brewCountdown <= 0 && !brewPanelShown)
                                        {
                                            if(descOpen)
                                            {
                                                drawPanel(g);
                                                break;
                                            }
                                            if(canBrew)
                                                showText(ObjectLoader.loadText(215, null).concat(ObjectLoader.loadText(364, null)), drawX, Screen.panelBottom + 4);
                                            else
                                                drawHudText(214, drawX, Screen.panelBottom + 4, Graphics.VCENTER | Graphics.HCENTER);
                                            drawSoftKeys(g, 2, 3);
                                            break;
                                        }
                                        if(descOpen)
                                        {
                                            drawPanel(g);
                                            break;
                                        }
                                        if(showKeys)
                                            drawSoftKeys(g, -1, 3);
                                        break;
                                    }

                                    case 3:
                                    {
                                        ObjectLoader.setFont(titleFont);
                                        int rowWidth = Screen.width - 8;
                                        drawX = Screen.width >> 1;
                                        drawY = Screen.panelTop + 21;
                                        drawY += 3;
                                        drawHudText(196 + activeTab, drawX, drawY, Graphics.HCENTER);
                                        drawY += 8;
                                        int arrowX = rowWidth - 9;
                                        int arrowY = drawY + 12 + 3;
                                        int arrowBottom = Screen.panelBottom;
                                        drawY += 30;
                                        MapLayer icons = spriteSheets[12];
                                        MapLayer.setGraphics(g);
                                        ObjectLoader.setFont(titleFont);
                                        fillRect(g, -1425931774, 7, drawY - 4, rowWidth - 8, rowStep - 4);
                                        drawHudText(255, 12, drawY - 2, Graphics.LEFT);
                                        drawX += 24;
                                        int marked = 0;
                                        for(int n = 0; n < 3; n++)
                                            icons.drawFrame(30, drawX + n * 13, drawY - 1, 0);

                                        for(int n = 0; n < 5; n++)
                                        {
                                            if(selectedFlags[n])
                                            {
                                                // Marks are grouped by row: row 0 uses frame 25,
                                                // rows 1-2 use 26, rows 3-4 use 27. The list icons
                                                // below use the same grouping.
                                                if(n <= 0)
                                                    icons.drawFrame(25, drawX + marked * 13, drawY - 1, 0);
                                                else
                                                if(n > 0 && n < 3)
                                                    icons.drawFrame(26, drawX + marked * 13, drawY - 1, 0);
                                                else
                                                if(n >= 3 && n < 5)
                                                    icons.drawFrame(27, drawX + marked * 13, drawY - 1, 0);
                                                marked++;
                                            }
                                            // At most three marks are drawn, one over each of the
                                            // three empty slot frames above.
                                            if(marked >= 3)
                                                break;
                                        }

                                        drawY += 24;
                                        ObjectLoader.setFont(highlightFont);
                                        rowStep = 20;
                                        visibleRowCount = (Screen.panelBottom - drawY) / 24;
                                        drawX = 38;
                                        if(visibleRowCount >= cursorLimit)
                                            visibleRowCount = cursorLimit;
                                        if(cursorIndex < cursorLimit)
                                        {
                                            for(int row = firstVisibleRow; row < firstVisibleRow + visibleRowCount; row++)
                                            {
                                                ObjectLoader.loadText(spellNameIds[row], textBuffer);
                                                Model label = new Model(textBuffer.length(), 0);
                                                label.append(textBuffer);
                                                // The divider goes under row 4, splitting the first
                                                // five rows, which can be selected, from the rest.
                                                if(row == 4)
                                                {
                                                    g.setColor(9342606);
                                                    g.drawLine(10, drawY + 16, Screen.width - 16, drawY + 16);
                                                }
                                                if(row == cursorIndex)
                                                {
                                                    g.setColor(1846318);
                                                    g.fillRect(7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    g.setColor(0);
                                                    g.drawRect(7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    drawScrollingText(g, label, drawX, drawY - 2 + 1, drawX, rowWidth - 34, titleFont, Graphics.LEFT);
                                                } else
                                                {
                                                    fillRect(g, 0x33000000, 7, drawY - 4, rowWidth - 8, rowStep - 4);
                                                    ObjectLoader.setFont(highlightFont);
                                                    int clip[] = new int[4];
                                                    clip[0] = g.getClipX();
                                                    clip[1] = g.getClipY();
                                                    clip[2] = g.getClipWidth();
                                                    clip[3] = g.getClipHeight();
                                                    g.setClip(drawX, drawY, rowWidth - 10 - 48, 12);
                                                    ObjectLoader.drawText(label, drawX, drawY - 2 + 1, Graphics.LEFT);
                                                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                }
                                                // Flagged rows 0-4 show their group frame, flagged
                                                // rows from 5 on show frame 29, and unflagged rows
                                                // show frame 28.
                                                if(row < 5 && isChapterSpell(row))
                                                {
                                                    if(row <= 0)
                                                        icons.drawFrame(25, 22, drawY - 1, 0);
                                                    else
                                                    if(row > 0 && row < 3)
                                                        icons.drawFrame(26, 22, drawY - 1, 0);
                                                    else
                                                    if(row >= 3 && row < 5)
                                                        icons.drawFrame(27, 22, drawY - 1, 0);
                                                } else
                                                if(row >= 5 && isChapterSpell(row))
                                                    icons.drawFrame(29, 22, drawY - 1, 0);
                                                else
                                                if(!isChapterSpell(row))
                                                    icons.drawFrame(28, 22, drawY - 1, 0);
                                                if(row < 5)
                                                {
                                                    if(isChapterSpell(row))
                                                        icons.drawFrame(31, arrowX - 4, drawY - 1, 0);
                                                    // Rows at or past the end of enabledIndices skip the
                                                    // hasSkill test and are offered whenever fewer than
                                                    // three are chosen.
                                                    if(row < mappedCount && !selectedFlags[row])
                                                        if(selectedCount != 3 && (row >= enabledIndices.length || hasSkill(enabledIndices[row])))
                                                        {
                                                            if(isChapterSpell(row))
                                                                icons.drawFrame(30, arrowX - 4, drawY - 1, 0);
                                                            else
                                                                icons.drawFrame(24, arrowX - 4, drawY - 1, 0);
                                                        } else
                                                        {
                                                            icons.drawFrame(24, arrowX - 4, drawY - 1, 0);
                                                        }
                                                }
                                                drawY += 24;
                                            }

                                        }
                                        if(visibleRowCount < cursorLimit)
                                            drawArrows(g, arrowX, arrowY + 24 + 6, arrowBottom);
                                        ObjectLoader.setFont(titleFont);
                                        // The prompt appears only where a toggle keeps between one
                                        // and three choices. With one chosen, only an unchosen row
                                        // can be added. With two, any row can change. With three,
                                        // only a chosen row can be removed.
                                        if(!descOpen && cursorIndex < 5 && isChapterSpell(cursorIndex) && (selectedCount == 1 && !selectedFlags[cursorIndex] || selectedCount == 2 || selectedCount == 3 && selectedFlags[cursorIndex]))
                                            showText(ObjectLoader.loadText(256, null).concat(ObjectLoader.loadText(364, null)), Screen.width >> 1, Screen.panelBottom + 4);
                                        if(descOpen && isChapterSpell(cursorIndex))
                                        {
                                            drawPanel(g);
                                            break;
                                        }
                                        if(isChapterSpell(cursorIndex))
                                        {
                                            drawSoftKeys(g, 2, 3);
                                            break;
                                        }
                                        drawSoftKeys(g, -1, 3);
                                        break;
                                    }

                                    default:
                                        break;
                                    }
                                    break;
                                }

                                case 5:
                                    paintHelp(g);
                                    break;

                                case 6:
                                    clearWithTitle(g, 167, -1, 3);
                                    paintOptionRows(g, Screen.width >> 1, 50);
                                    break;

                                case 7:
                                    clearWithTitle(g, Integer.MIN_VALUE, 10, Integer.MIN_VALUE);
                                    drawHudText(184, Screen.width >> 1, Screen.height >> 1, Graphics.HCENTER);
                                    break;

                                case 8:
                                    clearWithTitle(g, 183, 4, 5);
                                    drawHudText(177, Screen.width >> 1, Screen.height >> 1, Graphics.HCENTER);
                                    break;

                                case 9:
                                    // letterboxHeight draws black bands of equal height at the top
                                    // and bottom.
                                    if(letterboxHeight > 0)
                                    {
                                        g.setColor(0);
                                        g.fillRect(0, 0, Screen.width, letterboxHeight);
                                        g.fillRect(0, Screen.height - letterboxHeight, Screen.width, letterboxHeight);
                                    }
                                    break;

                                case 10:
                                    drawResults(g);
                                    break;

                                case 11:
                                    clearScreen(g);
                                    drawPagedText(g);
                                    break;

                                case 12:
                                    drawBanner(g);
                                    break;

                                default:
                                    break;
                                }
                            modeIndex++;
                        }

                    }
                }
                drawFadeBars(g);
                return;

            case 16:
                paintOptions(g);
                return;

            case 18:
            {
                clearScreen(g);
                int centerX = Screen.width >> 1;
                ObjectLoader.setFont(titleFont);
                drawHudText(180, centerX, 20, Graphics.HCENTER);
                ObjectLoader.setFont(textFont);
                drawHudText(177, Screen.width / 2, Screen.height / 2, Graphics.VCENTER | Graphics.HCENTER);
                drawSoftKeys(g, 4, 5);
                return;
            }

            case 19:
                moreGames.paint(g);
                return;

            case 20:
                clearScreen(g);
                spriteSheets[36].drawFrame(0, 0, 0, 0);
                paintHelp(g);
                return;

            case 22:
                clearScreen(g);
                drawPagedText(g);
                break;

            case 24:
                clearScreen(g);
                spriteSheets[36].drawFrame(0, 0, 0, 0);
                clearWithTitle(g, 169, -1, 3);
                paintScrollArrows(Screen.boxTop, Screen.boxHeight);
                paintScroll(Screen.width >> 1, Screen.boxTop, Screen.boxHeight, Screen.textHeight);
                return;

            case 25:
                return;

            default:
                break;
            }
            return;
        }
        catch(Exception ignored)
        {
            // Any exception, including an index past the 200-entry actor buffers, abandons the
            // rest of this frame. frameReady is already cleared, so nothing is redrawn until a new
            // frame sets it.
            return;
        }
    }

    /**
     * readGame reads these fields back in this exact order, so the two must change together. The
     * trailing cache block is present only when playMode is not 1, on both sides.
     */
    private static void writeGame(Effect out) {
        out.writeByte(chapterAreas[currentChapter][currentLevel * 3]);
        out.writeInt(disabledFlags);
        out.writeInt(enabledFlags);
        out.writeInt(activeEvents);
        serializeStats(out, true);
        serializeSlotState(out, true);
        serializeSlots(out, true);
        out.writeInt(foundKey);
        out.writeBytes(itemCounts, itemCounts.length);
        out.writeInt(chapterSpellMask);
        for (int i = 0; i < 3; i++) {
            out.writeInt(equippedSpells[i]);
        }
        out.writeInt(player.knownSpells);
        out.writeInt(player.x);
        out.writeInt(player.y);
        out.writeByte(player.byteVars[0]);
        out.writeBytes(cacheFlags, cacheFlags.length);
        if (playMode != 1) {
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
     * equippedSpells must already hold at least three entries. The player's position goes to playerX
     * and playerY, not to the player actor.
     */
    private static void readGame(Effect in) {
        savedArea = in.readByte();
        disabledFlags = in.readInt();
        enabledFlags = in.readInt();
        activeEvents = in.readInt();
        serializeStats(in, false);
        serializeSlotState(in, false);
        serializeSlots(in, false);
        setGuideObjective(in.readInt());
        in.readBytes(itemCounts.length, itemCounts);
        chapterSpellMask = in.readInt();
        for (int i = 0; i < 3; i++) {
            equippedSpells[i] = in.readInt();
        }
        if (player == null) {
            player = obtainSprite(0);
        }
        player.restoreState(in.readInt());
        playerX = in.readInt();
        playerY = in.readInt();
        playerFacing = in.readByte();
        // Always reads 10 flag bytes, so cacheFlags must stay 10 bytes long for writeGame to
        // match.
        cacheFlags = in.readBytes(10, new byte[10]);
        if (playMode != 1) {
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
        savedChapter = -1;
        unlockedChapters = 0;
        savedArea = Integer.MIN_VALUE;
        achievementBits = 0;
        resetDefaults();
    }

    private static void resetDefaults() {
        disabledFlags = 0;
        enabledFlags = 0;
        activeEvents = 0;
        elapsed = 0;
        spellsCast = 0;
        spellsHit = 0;
        cheatCode = 0;
        // Integer.MIN_VALUE serves as the unset marker for these fields.
        foundKey = Integer.MIN_VALUE;
        foundIndex = Integer.MIN_VALUE;
        aimX = Integer.MIN_VALUE;
        aimY = Integer.MIN_VALUE;
        clearBytes(itemCounts);
        chapterSpellMask = 0;
        equippedSpells = null;
        playerX = playerY = playerFacing = 0;
        enabledItemMask = 29;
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
            savedChapter = -1;
            savedArea = -1;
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
                if (index == 0) {
                    out.writeByte((byte) languageIndex);
                    out.writeByte(optionBits);
                    out.writeByte((byte) savedChapter);
                    out.writeShort((short) unlockedChapters);
                    out.writeInt(achievementBits);
                    out.writeByte((byte) (hintsOn ? 1 : 0));
                } else {
                    writeGame(out);
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), out.buffer, 0, out.length);
                } else {
                    store.addRecord(out.buffer, 0, out.length);
                }
                if (index == 1) {
                    // Records which button and level the saved game belongs to, once it is written.
                    savedChapter = currentChapter;
                    savedArea = currentLevel;
                }
                out.release();
                System.gc();
            } else if (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                Effect in;
                (in = new Effect()).setBuffer(store.getRecord(recordId));
                if (in.readByte() == 2) {
                    if (index == 0) {
                        languageIndex = in.readByte();
                        optionBits = in.readByte();
                        savedChapter = in.readByte();
                        unlockedChapters = in.readShort();
                        achievementBits = in.readInt();
                        hintsOn = in.readByte() == 1;
                    } else {
                        readGame(in);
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
    private static void accessMemorySave(boolean write) {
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
    private static void scrollTileBuffer() {
        // The X pass runs first, then the Y pass, and the Y strips are drawn with the mapBaseX and
        // mapTileX just updated. If either axis moved a whole buffer width or more, fullRedraw is set
        // true and both passes give way to the full redraw at the end.
        if (!fullRedraw) {
            int dx;
            // dx is how far the view's left edge sits from the buffer's first map column, in
            // pixels. When it is negative, (31 - dx) / 32 rounds the gap up to whole columns. For
            // example, dx = -40 gives 71 / 32 = 2 columns.
            if ((dx = viewX - (mapTileX << 5)) < 0) {
                int cols;
                if ((cols = (31 - dx) / 32) >= gridCols) {
                    fullRedraw = true;
                } else {
                    // mapBaseX is the buffer column that holds map column mapTileX, so the buffer
                    // wraps around at that column. When it goes below zero, the new columns are
                    // split between the start and the end of the buffer.
                    mapBaseX -= cols;
                    mapTileX -= cols;
                    if (mapBaseX < 0) {
                        int part;
                        if ((part = cols + mapBaseX) != 0) {
                            redrawColumns(0, part, mapTileX - mapBaseX);
                        }
                        redrawColumns(mapBaseX += gridCols, cols - part, mapTileX);
                    } else {
                        redrawColumns(mapBaseX, cols, mapTileX);
                    }
                }
            } else if (dx > bufferWidth - Screen.viewWidth) {
                int cols;
                if ((cols = (dx - (bufferWidth - Screen.viewWidth) + 31) / 32) >= gridCols) {
                    fullRedraw = true;
                } else {
                    int part;
                    // A part of zero or more means the new columns run past the buffer's last
                    // column. They fill up to the end of the buffer, and the remaining part wraps
                    // to column 0.
                    if ((part = mapBaseX + cols - gridCols) >= 0) {
                        redrawColumns(mapBaseX, gridCols - mapBaseX, mapTileX + gridCols);
                        if (part != 0) {
                            redrawColumns(0, part, mapTileX + gridCols + gridCols - mapBaseX);
                        }
                        mapBaseX = part;
                    } else {
                        redrawColumns(mapBaseX, cols, mapTileX + gridCols);
                        mapBaseX += cols;
                    }
                    mapTileX += cols;
                }
            }
        }
        if (!fullRedraw) {
            int dy;
            // The same wrap logic as the X pass, applied to rows with mapBaseY and mapTileY.
            if ((dy = viewY - (mapTileY << 5)) < 0) {
                int rows;
                if ((rows = (31 - dy) / 32) >= gridRows) {
                    fullRedraw = true;
                } else {
                    mapBaseY -= rows;
                    mapTileY -= rows;
                    if (mapBaseY < 0) {
                        int part;
                        if ((part = rows + mapBaseY) != 0) {
                            redrawRows(0, part, mapTileY - mapBaseY);
                        }
                        redrawRows(mapBaseY += gridRows, rows - part, mapTileY);
                    } else {
                        redrawRows(mapBaseY, rows, mapTileY);
                    }
                }
            } else if (dy > bufferHeight - Screen.viewHeight) {
                int rows;
                if ((rows = (dy - (bufferHeight - Screen.viewHeight) + 31) / 32) >= gridRows) {
                    fullRedraw = true;
                } else {
                    int part;
                    if ((part = mapBaseY + rows - gridRows) >= 0) {
                        redrawRows(mapBaseY, gridRows - mapBaseY, mapTileY + gridRows);
                        if (part != 0) {
                            redrawRows(0, part, mapTileY + gridRows + gridRows - mapBaseY);
                        }
                        mapBaseY = part;
                    } else {
                        redrawRows(mapBaseY, rows, mapTileY + gridRows);
                        mapBaseY += rows;
                    }
                    mapTileY += rows;
                }
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            // On a full redraw the first column and row are clamped so the buffer never reads past
            // the map's right or bottom edge. The wrap origin then goes back to 0,0.
            if ((mapTileX = viewX / 32) > levelCols - gridCols) {
                mapTileX = levelCols - gridCols;
            }
            if ((mapTileY = viewY / 32) > levelRows - gridRows) {
                mapTileY = levelRows - gridRows;
            }
            mapBaseX = 0;
            mapBaseY = 0;
            drawTileBlock(0, 0, gridCols, gridRows, mapTileX, mapTileY);
        }
    }

    /**
     * Redraws colCount buffer columns from firstCol, with map columns starting at mapCol. When
     * mapBaseY > 0, buffer rows 0..mapBaseY-1 hold the lower map rows, so the strip is drawn in
     * two pieces.
     */
    private static void redrawColumns(int firstCol, int colCount, int mapCol) {
        if (mapBaseY > 0) {
            drawTileBlock(firstCol, 0, colCount, mapBaseY, mapCol, mapTileY + gridRows - mapBaseY);
            drawTileBlock(firstCol, mapBaseY, colCount, gridRows - mapBaseY, mapCol, mapTileY);
            return;
        }
        drawTileBlock(firstCol, 0, colCount, gridRows, mapCol, mapTileY);
    }

    /**
     * Redraws rowCount buffer rows from firstRow, with map rows starting at mapRow. The pieces are
     * split at mapBaseX, the same way redrawColumns splits at mapBaseY.
     */
    private static void redrawRows(int firstRow, int rowCount, int mapRow) {
        if (mapBaseX > 0) {
            drawTileBlock(0, firstRow, mapBaseX, rowCount, mapTileX + gridCols - mapBaseX, mapRow);
            drawTileBlock(mapBaseX, firstRow, gridCols - mapBaseX, rowCount, mapTileX, mapRow);
            return;
        }
        drawTileBlock(0, firstRow, gridCols, rowCount, mapTileX, mapRow);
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
        bufferGraphics.setClip(px, py, pw, ph);
        MapLayer.setGraphics(bufferGraphics);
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
        int blockMapY = dy, blockMapX = dx, blockHeight = ph, blockWidth = pw, bufferY = py, bufferX = px;
        // viewX and viewY are switched for the duration of the paint so that actors land
        // at buffer coordinates. They are restored afterwards because they are the live camera
        // position.
        int savedX = viewX, savedY = viewY;
        viewX = blockMapX - bufferX;
        viewY = blockMapY - bufferY;
        for (int k = 0; k < spriteCount; k++) {
            Actor sprite;
            if ((sprite = sprites[k]).drawMode == 0 && sprite.type == 3) {
                int[] bounds = sprite.getBounds();
                // ry and rx hold the block's map-pixel x and y. bounds is compared as left, top,
                // right, bottom in map pixels, with touching edges counted as overlap.
                if (blockMapX + blockWidth >= bounds[0] && blockMapX <= bounds[2] && blockMapY + blockHeight >= bounds[1] && blockMapY <= bounds[3]) {
                    sprite.draw(bufferGraphics);
                }
            }
        }
        viewX = savedX;
        viewY = savedY;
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
                    spriteSheets[tilesetSheet].drawFrame(index, x, y, flags);
                    return;
                }
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(x, y, 32, 32);
            }
            return;
        }
    }

    /**
     * With clamp set, the camera moves at most 32 pixels per axis per call.
     */
    private static void moveCamera(int x, int y, boolean clamp) {
        if (clamp) {
            if (x > viewX + 32) {
                x = viewX + 32;
            }
            if (x < viewX - 32) {
                x = viewX - 32;
            }
            if (y > viewY + 32) {
                y = viewY + 32;
            }
            if (y < viewY - 32) {
                y = viewY - 32;
            }
        }
        viewX = x;
        viewY = y;
    }

    /**
     * Keeps the wanted scroll within 0..maxScrollX and 0..maxScrollY, and stores it in cameraGoalX and
     * cameraGoalY, which the camera modes ease toward.
     */
    private static void clampScroll(int x, int y) {
        int sx = x;
        if (x < 0) {
            sx = 0;
        }
        if (sx > maxScrollX) {
            sx = maxScrollX;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > maxScrollY) {
            y = maxScrollY;
        }
        clampedScrollX = sx;
        clampedScrollY = y;
        cameraGoalX = clampedScrollX;
        cameraGoalY = clampedScrollY;
    }

    /**
     * Snaps the camera to the player, leading in the facing direction, and then leaves the
     * player-following mode to take over: 5 while playerMode is 1, otherwise 0.
     */
    private static void centerOnPlayer(boolean snapNow) {
        if (snapNow) {
            byte facing = player.byteVars[0];
            focusX = player.x;
            focusY = player.y - 32;
            clampScroll(focusX + Actor.dirX[facing] * Screen.lookAheadX - Screen.cameraViewWidth / 2,
                    focusY + Actor.dirY[facing] * Screen.lookAheadY - Screen.cameraViewHeight / 2);
            viewX = cameraGoalX;
            viewY = cameraGoalY;
        }
        if (playerMode == 1) {
            cameraMode = 5;
            return;
        }
        cameraMode = 0;
    }

    /**
     * Only sets the goal; mode 1 then eases toward it. focusCamera also jumps there at once.
     */
    private static void panCameraTo(int x, int y) {
        focusX = 0;
        focusY = 0;
        clampScroll(x - Screen.cameraViewWidth / 2, y - Screen.cameraViewHeight / 2);
        cameraMode = 1;
    }

    private static void focusCamera(int x, int y) {
        focusX = 0;
        focusY = 0;
        clampScroll(x - Screen.cameraViewWidth / 2, y - Screen.cameraViewHeight / 2);
        viewX = cameraGoalX;
        viewY = cameraGoalY;
        cameraMode = 2;
    }

    private static void followSprite(Actor sprite, int offsetX, int offsetY) {
        followedSprite = sprite;
        followOffsetX = offsetX;
        followOffsetY = offsetY;
        cameraMode = 3;
    }

    private static void applyCameraMode() {
        switch (cameraMode) {
            case 0:
                if (player != null) {
                    byte facing = player.byteVars[0];
                    focusX = player.x;
                    focusY = player.y - 32;
                    clampScroll(focusX + Actor.dirX[facing] * Screen.lookAheadX - Screen.cameraViewWidth / 2,
                            focusY + Actor.dirY[facing] * Screen.lookAheadY - Screen.cameraViewHeight / 2);
                    // The wanted step is a quarter of the distance to the clamped target.
                    // easeInCount then ramps that step up over ten frames. For example, dx = 40
                    // with easeInCount 3 moves 12 pixels. moveCamera caps every step at 32
                    // pixels per axis.
                    int dx = (3 * viewX + cameraGoalX >> 2) - viewX;
                    int dy = (3 * viewY + cameraGoalY >> 2) - viewY;
                    // A sudden jump in the wanted movement restarts the ease-in.
                    if (Math.abs(lastStepX) << 1 < Math.abs(dx) || Math.abs(lastStepY) << 1 < Math.abs(dy)) {
                        easeInCount = 0;
                    }
                    if (easeInCount < 10) {
                        easeInCount++;
                    }
                    int nx, ny;
                    if (easeInCount >= 10) {
                        nx = viewX + dx;
                        ny = viewY + dy;
                    } else {
                        nx = viewX + dx * easeInCount / 10;
                        ny = viewY + dy * easeInCount / 10;
                    }
                    lastStepX = dx;
                    lastStepY = dy;
                    moveCamera(nx, ny, true);
                    return;
                }
                break;
            case 1:
                focusX = 0;
                focusY = 0;
                // Eases one eighth of the remaining distance per call. For example, from 0 toward
                // 80 the camera moves to 10, then to 18.
                moveCamera(7 * viewX + cameraGoalX >> 3, 7 * viewY + cameraGoalY >> 3, true);
                return;
            case 2:
                focusX = 0;
                focusY = 0;
                moveCamera(viewX + cameraGoalX >> 1, viewY + cameraGoalY >> 1, true);
                return;
            case 3:
                // followedSprite must be set by followSprite before this mode runs.
                focusX = followedSprite.x;
                focusY = followedSprite.y - 32;
                clampScroll(focusX + followOffsetX - Screen.cameraViewWidth / 2,
                        focusY + followOffsetY - Screen.cameraViewHeight / 2);
                moveCamera(3 * viewX + cameraGoalX >> 2, 3 * viewY + cameraGoalY >> 2, true);
                return;
            case 4:
                if (panStepsLeft == 0) {
                    viewX = cameraGoalX;
                    viewY = cameraGoalY;
                    cameraMode = 2;
                    return;
                }
                focusX = 0;
                focusY = 0;
                // Each call covers 1/panStepsLeft of the remaining distance, so the call made with
                // panStepsLeft 1 lands exactly on the target. The next call, with panStepsLeft 0, then
                // hands over to mode 2. This mode is not clamped to 32 pixels.
                moveCamera(((panStepsLeft - 1) * viewX + cameraGoalX) / panStepsLeft,
                        ((panStepsLeft - 1) * viewY + cameraGoalY) / panStepsLeft, false);
                panStepsLeft--;
                return;
            case 5:
                if (player != null) {
                    // With a target in view, the camera centres between the player and the target.
                    // When the player is higher, the top of the player's current frame is used, so
                    // the whole figure stays in view. An animationIndex of 0 or less falls back to
                    // frame 4.
                    if (playerMode == 1 && target != null && target.isVisible()) {
                        focusX = player.x + target.x >> 1;
                        focusY = player.y + target.y >> 1;
                        MapLayer sheet = spriteSheets[player.sheet];
                        int frame;
                        if ((frame = player.animation) <= 0) {
                            frame = 4;
                        }
                        short index = sheet.animationFrames[frame];
                        sheet.computeBounds(sheet.frameIndices[index] & 0xFF, player.x, player.y, player.orientation);
                        int[] bounds = MapLayer.bounds;
                        if (player.y < target.y) {
                            focusY = bounds[1] + target.y >> 1;
                        }
                    } else {
                        focusX = player.x;
                        focusY = player.y;
                    }
                    clampScroll(focusX - Screen.cameraViewWidth / 2, focusY - Screen.focusViewHeight / 2);
                    moveCamera(3 * viewX + cameraGoalX >> 2, 3 * viewY + cameraGoalY >> 2, true);
                    return;
                }
                break;
            case 6:
                focusX = player.x;
                focusY = player.y - 35;
                clampScroll(focusX - Screen.cameraViewWidth / 2, focusY - Screen.cameraViewHeight / 2);
                moveCamera(7 * viewX + cameraGoalX >> 3, 7 * viewY + cameraGoalY >> 3, true);
                break;
        }
    }

    /**
     * All 200 actors are created up front; obtainSprite only hands them out afterwards.
     */
    private static void initSprites() {
        sprites = new Actor[200];
        spriteCount = 0;
        firstScanIndex = 0;
        firstUpdateIndex = 0;
        poolCount = 0;
        spritePool = new Actor[200];
        for (int i = 0; i < 200; i++) {
            spritePool[i] = new Actor(Integer.MIN_VALUE);
        }
    }

    private static void freeSprites() {
        sprites = null;
        player = null;
        target = null;
        guideSprite = null;
        hoverSprite = null;
        spriteCount = 0;
        firstScanIndex = 0;
        firstUpdateIndex = 0;
        spritePool = null;
        poolCount = 0;
    }

    private static boolean isCarriedSprite(Actor sprite) {
        if (player != null && player == sprite) {
            return true;
        }
        for (int i = 0; i < carriedCount; i++) {
            if (carriedSprites[i] != null && carriedSprites[i] == sprite) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands out pool actors in order. poolCount is the number currently in use. Returns null when
     * all 200 are in use.
     */
    static Actor obtainSprite(int type) {
        Actor sprite;
        if ((sprite = poolCount >= 200 ? null : spritePool[poolCount++]) != null) {
            sprite.reset(type);
        }
        return sprite;
    }

    /**
     * Returns the slot used, or -1 when all 200 slots are taken. nextId is kept above every
     * registered id, so createSpriteId never reuses a live one.
     */
    static int registerSprite(Actor sprite) {
        if (spriteCount >= 200) {
            return -1;
        }
        int slot = spriteCount;
        sprites[slot] = sprite;
        spriteCount++;
        if (nextId <= sprite.id) {
            nextId = sprite.id + 1;
        }
        return slot;
    }

    static void removeSprite(Actor sprite) {
        for (int i = 0; i < spriteCount; i++) {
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
                spriteCount--;
                sprites[i] = sprites[spriteCount];
                sprites[spriteCount] = null;
                // The moved actor is checked in the next pass, for a link to the removed one.
                i--;
                // Actors still referenced elsewhere are not returned to the pool.
                if (!isCarriedSprite(sprite)) {
                    for (int j = 0; j < poolCount; j++) {
                        if (spritePool[j] == sprite) {
                            poolCount--;
                            // The freed actor is swapped to just past the used part of the pool,
                            // so it is the next one handed out.
                            Actor swap = spritePool[j];
                            spritePool[j] = spritePool[poolCount];
                            spritePool[poolCount] = swap;
                            sprite.scriptData = null;
                            sprite.byteVars = null;
                            sprite.pathData = null;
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
        for (int i = spriteCount - 1; i >= 0; i--) {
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
        // Actors below index firstScanIndex are not checked.
        for (int i = firstScanIndex; i < spriteCount; i++) {
            Actor sprite;
            if (sprites[i] != null && (sprite = sprites[i]).isActive() && !sprite.isFinished()) {
                return false;
            }
        }
        return true;
    }

    private static void unregisterCarriedSprites() {
        for (int i = 0; i < carriedCount; i++) {
            if (carriedSprites[i] != null) {
                removeSprite(carriedSprites[i]);
            }
        }
    }

    private static void clearWithTitle(Graphics g, int titleId, int leftIcon, int rightIcon) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);
        // Integer.MIN_VALUE for x skips the text line, and -1 skips either corner icon.
        if (titleId != Integer.MIN_VALUE) {
            ObjectLoader.setFont(titleFont);
            drawHudText(titleId, Screen.textX, 18, Graphics.HCENTER);
        }
        drawSoftKeys(g, leftIcon, rightIcon);
    }

    private static void drawSoftKeys(Graphics g, int leftIcon, int rightIcon) {
        MapLayer layer = spriteSheets[14];
        MapLayer.setGraphics(g);
        int rightIconX = 0;
        if (rightIcon != -1) {
            // The right icon is drawn 12 pixels in from the right edge, and both icons sit 12
            // pixels above the bottom.
            rightIconX = Screen.width - 12;
        }
        if (leftIcon != -1) {
            layer.drawFrame(leftIcon, 0, Screen.height - 12, 0);
        }
        if (rightIcon != -1) {
            layer.drawFrame(rightIcon, rightIconX, Screen.height - 12, 0);
        }
    }

    // Modes in the 0xdfa mask switch to state 14; clearing the last of them restores the previous state.
    private static void setModeFlag(int flag) {
        // Flag -1 leaves the mask at 0. No mode is added, but hudBarDirty, returnState and modeAfterDialog are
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
        hudBarDirty = true;
        // In state 14 the saved return state is kept. A further mode from 0xdfa is refused there
        // without its bit being set.
        if (state == 14) {
            if ((mask & 0xdfa) != 0) {
                return;
            }
        } else if (state == 11) {
            // State 11 returns to 13, not to 11, when the overlay modes close.
            returnState = 13;
        } else {
            returnState = state;
        }
        activeModes |= mask;
        // 0xdfa covers bits 1, 3 to 8, 10 and 11. Modes 0, 2, 9 and 12 run without leaving the
        // current state.
        if ((mask & 0xdfa) != 0) {
            changeState(14);
        }
        if (flag == 3) {
            pauseMenuRow = 0;
        }
        // Opening mode 4 always starts on tab 0, with the cursor, scroll window and side panel
        // reset.
        if (flag == 4) {
            activeTab = 0;
            lastSlot = 0;
            cursorIndex = 0;
            cursorLimit = 0;
            firstVisibleRow = 0;
            listSize = 0;
            canBrew = false;
            brewPanelShown = false;
            brewCountdown = 0;
            rowStep = 0;
            initJournalTab();
        }
        modeAfterDialog = 2;
    }

    /**
     * Clears one mode bit, and does nothing if that bit was not set.
     */
    static void clearModeFlag(int flag) {
        int mask = 1 << flag;
        if ((activeModes & mask) == 0) {
            return;
        }
        activeModes &= ~mask;
        // Mode 12 is put back to its hidden, idle start so the next banner slides in from -25.
        if (flag == 12) {
            bannerY = -25;
            animPhase = 0;
        }
        // The saved state returns only when the last mode from 0xdfa closes.
        if ((mask & 0xdfa) != 0 && (activeModes & 0xdfa) == 0) {
            changeState(returnState);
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
                            // dialogKind 1 is paged dialog text. Confirm steps through the chunks
                            // and closes on the last one; cancel works only when dialogMode is 1.
                            if (dialogKind == 1) {
                                if (isKeyHeld(confirmMask)) {
                                    setDialogAnswer(1);
                                    heldKeys &= ~confirmMask;
                                    if (chunkIndex < chunkCount - 1) {
                                        chunkIndex++;
                                        break;
                                    }
                                    closeDialog();
                                    break;
                                }
                                // Cancel on the last chunk also closes the dialog, with dialogAnswer
                                // 0.
                                if (isKeyHeld(cancelMask) && dialogMode == 1) {
                                    setDialogAnswer(0);
                                    heldKeys &= ~cancelMask;
                                    if (chunkIndex >= chunkCount - 1) {
                                        closeDialog();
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
                            // dialogKind 0 pages the info list and any other value pages the
                            // detail list. The page is written back at the end.
                            if (dialogKind == 0) {
                                page = infoPageOffset;
                                pageCount = infoPageCount;
                            } else {
                                page = detailPageOffset;
                                pageCount = detailPageCount;
                            }
                            if (isKeyHeld(confirmMask)) {
                                resetInput(0);
                                setDialogAnswer(1);
                                if (page < pageCount - 1) {
                                    page++;
                                } else {
                                    closeDialog();
                                    // repeatFrame is set only when the last page of the info or detail
                                    // list is confirmed.
                                    repeatFrame = true;
                                }
                            } else if (isKeyHeld(cancelMask)) {
                                setDialogAnswer(0);
                                heldKeys &= ~cancelMask;
                                if (dialogMode == 1 && page >= pageCount - 1) {
                                    closeDialog();
                                } else if (page > 0) {
                                    page--;
                                }
                            }
                            if (dialogKind == 0) {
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
                        inPauseMenu = true;
                        if (isKeyPressedCopy(Actor.KEY_UP | Actor.KEY_DOWN)) {
                            // Adding the length keeps the sum non-negative before %, so with four
                            // entries, stepping left from column 0 wraps to 3.
                            pauseMenuRow = (pauseMenuRow + (isKeyPressedCopy(Actor.KEY_UP) ? -1 : 1) + pauseMenuIds.length) % pauseMenuIds.length;
                            break;
                        }
                        if (isKeyPressed(8912960)) {
                            clearModeFlag(3);
                            // returnState is 13 when the menu was opened from state 11 or 13, and mode
                            // 2 is reopened for it.
                            if (returnState == 13) {
                                setModeFlag(2);
                            }
                            inPauseMenu = false;
                            // A player whose attrs[2] is AIM is set to action END, and mode 0 is
                            // cleared when the menu closes.
                            if (player.attrs[2] == Actor.AIM) {
                                player.setAction(Actor.END);
                                clearModeFlag(0);
                            }
                            jumpAllowed = false;
                            break;
                        }
                        if (!isKeyPressed(32) && !isKeyHeld(Actor.KEY_FIRE)) {
                            break;
                        }
                        resetInput(0);
                        switch (pauseMenuIds[pauseMenuRow]) {
                            case 167:
                                clearModeFlag(3);
                                setModeFlag(6);
                                break;
                            case 168:
                                clearModeFlag(3);
                                setModeFlag(5);
                                buildHelpText();
                                break;
                            // Entry 173 closes the menu exactly as the back key does.
                            case 173:
                                clearModeFlag(3);
                                if (returnState == 13) {
                                    setModeFlag(2);
                                }
                                inPauseMenu = false;
                                if (player.attrs[2] == Actor.AIM) {
                                    player.setAction(Actor.END);
                                    clearModeFlag(0);
                                }
                                jumpAllowed = false;
                                break;
                            case 183:
                                clearModeFlag(3);
                                setModeFlag(8);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Tabs wrap through 0 to 3. Switching is blocked while the side panel is
                        // shown, and it resets the hold and edit state.
                        if (isKeyPressed(Actor.KEY_LEFT)) {
                            if (!brewPanelShown) {
                                clearNewTab(lastSlot);
                                resetInput(0);
                                if (activeTab > 0) {
                                    activeTab = lastSlot - 1;
                                } else if (activeTab == 0) {
                                    activeTab = 3;
                                }
                                lastSlot = activeTab;
                                initJournalTab();
                                descPage = 0;
                                descFirstLine = -1;
                                descLastPage = 0;
                                descOpen = false;
                            }
                        } else if (isKeyPressed(Actor.KEY_RIGHT) && !brewPanelShown) {
                            clearNewTab(lastSlot);
                            resetInput(0);
                            if (activeTab < 3) {
                                activeTab = lastSlot + 1;
                            } else if (activeTab == 3) {
                                activeTab = 0;
                            }
                            lastSlot = activeTab;
                            initJournalTab();
                            descPage = 0;
                            descFirstLine = -1;
                            descLastPage = 0;
                            descOpen = false;
                        }
                        switch (activeTab) {
                            case 0:
                                handleScroll();
                                if (!isKeyPressed(Actor.KEY_FIRE)) {
                                    if (isKeyPressed(Actor.KEY_DOWN)) {
                                        // The cursor is clamped to 0..cursorLimit - 1 rather than
                                        // wrapping.
                                        if (cursorIndex >= cursorLimit - 1) {
                                            cursorIndex = cursorLimit - 1;
                                            break;
                                        }
                                        cursorIndex++;
                                        break;
                                    }
                                    if (isKeyPressed(Actor.KEY_UP)) {
                                        if (cursorIndex > 0) {
                                            cursorIndex--;
                                            break;
                                        }
                                        cursorIndex = 0;
                                        break;
                                    }
                                    if (isKeyPressed(8912960)) {
                                        clearModeFlag(4);
                                        if (returnState == 13) {
                                            setModeFlag(2);
                                        }
                                        if (player.attrs[2] == Actor.AIM) {
                                            player.setAction(Actor.END);
                                            clearModeFlag(0);
                                        }
                                        jumpAllowed = false;
                                        newTabMask = 0;
                                    }
                                }
                                break;
                            case 1:
                                if (cursorLimit > 0) {
                                    if (isKeyPressed(Actor.KEY_FIRE)) {
                                        if (!descOpen && canUseItem(itemOrder[cursorIndex])) {
                                            applyItemEffect(itemOrder[cursorIndex]);
                                            // An item whose count drops to 0 or below triggers a
                                            // rebuild of the list.
                                            if (itemCounts[itemOrder[cursorIndex]] <= 0) {
                                                buildListIndices();
                                            }
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(Actor.KEY_DOWN)) {
                                        if (descOpen) {
                                            // While the description is open, the arrows move descPage within
                                            // 0..descLastPage instead of the cursor.
                                            if (++descPage > descLastPage) {
                                                descPage = descLastPage;
                                            }
                                            arrowDir = 1;
                                            break;
                                        }
                                        // firstVisibleRow is the first visible row and visibleRowCount the
                                        // number of visible rows. With visibleRowCount 4 and firstVisibleRow
                                        // 0, moving from 3 to 4 scrolls firstVisibleRow to 1.
                                        if (cursorIndex < cursorLimit - 1 && ++cursorIndex >= visibleRowCount && cursorIndex == firstVisibleRow + visibleRowCount) {
                                            firstVisibleRow++;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(Actor.KEY_UP)) {
                                        if (descOpen) {
                                            if (--descPage < 0) {
                                                descPage = 0;
                                            }
                                            arrowDir = 0;
                                            break;
                                        }
                                        // Moving above the first visible row scrolls the window up
                                        // by one.
                                        if (cursorIndex > 0 && --cursorIndex < firstVisibleRow) {
                                            firstVisibleRow--;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(8912960)) {
                                        if (descOpen) {
                                            descOpen = false;
                                        } else {
                                            clearModeFlag(4);
                                            if (returnState == 13) {
                                                setModeFlag(2);
                                            }
                                            if (player.attrs[2] == Actor.AIM) {
                                                player.setAction(Actor.END);
                                                clearModeFlag(0);
                                            }
                                            jumpAllowed = false;
                                        }
                                        descPage = 0;
                                        descFirstLine = -1;
                                        descLastPage = 0;
                                        descOpen = false;
                                        break;
                                    }
                                    // Only items whose itemInfoIds entry is not -1 can open
                                    // their description.
                                    if (isKeyPressed(32) && itemInfoIds[itemOrder[cursorIndex]] != -1) {
                                        descOpen = true;
                                    }
                                }
                                break;
                            case 2:
                                {
                                    // The cursor limit is the number of recipes rows, set again
                                    // every frame.
                                    cursorLimit = recipes.length;
                                    // brewAnimFrame runs 0 to 3, one step per frame.
                                    brewAnimFrame = ++brewAnimFrame % 4;
                                    boolean allFilled = true;
                                    // canBrew holds only if every (amount, counter) pair of the
                                    // highlighted row is covered by its counter.
                                    for (int idx = 3; idx < recipes[cursorIndex].length; idx += 2) {
                                        if (itemCounts[recipes[cursorIndex][idx + 1]] < recipes[cursorIndex][idx]) {
                                            allFilled = false;
                                        }
                                    }
                                    canBrew = allFilled;
                                    // The side panel counts down from 36 frames. Event 12 fires
                                    // once at zero, and back closes the panel only after that.
                                    if (brewCountdown > 0) {
                                        if (--brewCountdown == 0) {
                                            playSound(12);
                                        }
                                        brewPanelShown = true;
                                    }
                                    if (cursorLimit > 0) {
                                        if (isKeyPressed(Actor.KEY_FIRE)) {
                                            // Each required amount is spent, and one unit is added
                                            // to the counter at index 2 of the row.
                                            if (!descOpen && canBrew && !brewPanelShown) {
                                                brewCountdown = 36;
                                                for (int idx = 3; idx < recipes[cursorIndex].length; idx += 2) {
                                                    if (itemCounts[recipes[cursorIndex][idx + 1]] >= recipes[cursorIndex][idx]) {
                                                        adjustCounter(recipes[cursorIndex][idx + 1], -recipes[cursorIndex][idx]);
                                                    }
                                                }
                                                adjustCounter(recipes[cursorIndex][2], 1);
                                                notifyProgress(2, recipes[cursorIndex][2], -1);
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(Actor.KEY_DOWN)) {
                                            if (descOpen) {
                                                if (++descPage > descLastPage) {
                                                    descPage = descLastPage;
                                                }
                                                arrowDir = 1;
                                                break;
                                            }
                                            if (!brewPanelShown) {
                                                if (cursorIndex >= cursorLimit - 1) {
                                                    cursorIndex = cursorLimit - 1;
                                                    break;
                                                }
                                                cursorIndex++;
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(Actor.KEY_UP)) {
                                            if (descOpen) {
                                                if (--descPage < 0) {
                                                    descPage = 0;
                                                }
                                                arrowDir = 0;
                                                break;
                                            }
                                            if (!brewPanelShown) {
                                                if (cursorIndex > 0) {
                                                    cursorIndex--;
                                                    break;
                                                }
                                                cursorIndex = 0;
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(8912960)) {
                                            if (brewPanelShown) {
                                                if (brewCountdown == 0) {
                                                    brewPanelShown = false;
                                                }
                                            } else if (descOpen) {
                                                descOpen = false;
                                            } else {
                                                clearModeFlag(4);
                                                if (returnState == 13) {
                                                    setModeFlag(2);
                                                }
                                                if (player.attrs[2] == Actor.AIM) {
                                                    player.setAction(Actor.END);
                                                    clearModeFlag(0);
                                                }
                                                jumpAllowed = false;
                                                newTabMask = 0;
                                            }
                                            descPage = 0;
                                            descFirstLine = -1;
                                            descLastPage = 0;
                                            descOpen = false;
                                            break;
                                        }
                                        if (isKeyPressed(32) && !brewPanelShown) {
                                            descOpen = true;
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                if (cursorLimit > 0) {
                                    if (isKeyPressed(Actor.KEY_FIRE)) {
                                        // Only slots below 5 that pass isChapterSpell react. A change
                                        // also needs hasSkill on the mapped index.
                                        if (!descOpen && cursorIndex < 5 && isChapterSpell(cursorIndex)) {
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
                                            // cleared, so equippedIndex can follow it to its new
                                            // position.
                                            int prev = equippedSpells[equippedIndex];
                                            // equippedSpells is rebuilt as the selected indices in
                                            // ascending order, padded with -1. With length 3 and
                                            // selections 0, 2 and 4 it becomes {0, 2, 4}, and a
                                            // equippedIndex that pointed at 2 becomes 1.
                                            for (int slot = 0; slot < equippedSpells.length; slot++) {
                                                equippedSpells[slot] = -1;
                                            }
                                            int written = 0;
                                            for (int item = 0; item < selectedFlags.length; item++) {
                                                if (isChapterSpell(item) && selectedFlags[item]) {
                                                    equippedSpells[written] = item;
                                                    if (prev == equippedSpells[written]) {
                                                        equippedIndex = written;
                                                    }
                                                    written++;
                                                }
                                                if (written >= equippedSpells.length) {
                                                    break;
                                                }
                                            }
                                            // If the previous entry is no longer selected, equippedIndex
                                            // falls back to slot 0.
                                            if (equippedSpells[equippedIndex] == -1) {
                                                equippedIndex = 0;
                                            }
                                            // A target of type 12 is refreshed after the selection
                                            // changes.
                                            if (target != null && target.type == 12) {
                                                target.refresh(true);
                                            }
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(Actor.KEY_DOWN)) {
                                        if (descOpen) {
                                            if (++descPage > descLastPage) {
                                                descPage = descLastPage;
                                            }
                                            arrowDir = 1;
                                            break;
                                        }
                                        if (cursorIndex < cursorLimit - 1 && ++cursorIndex >= visibleRowCount && cursorIndex == firstVisibleRow + visibleRowCount) {
                                            firstVisibleRow++;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(Actor.KEY_UP)) {
                                        if (descOpen) {
                                            if (--descPage < 0) {
                                                descPage = 0;
                                            }
                                            arrowDir = 0;
                                            break;
                                        }
                                        if (cursorIndex > 0 && --cursorIndex < firstVisibleRow) {
                                            firstVisibleRow--;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed(8912960)) {
                                        if (descOpen) {
                                            descOpen = false;
                                        } else {
                                            clearModeFlag(4);
                                            if (returnState == 13) {
                                                setModeFlag(2);
                                            }
                                            if (player.attrs[2] == Actor.AIM) {
                                                player.setAction(Actor.END);
                                                clearModeFlag(0);
                                            }
                                            jumpAllowed = false;
                                            newTabMask = 0;
                                        }
                                        descPage = 0;
                                        descFirstLine = -1;
                                        descLastPage = 0;
                                        descOpen = false;
                                        break;
                                    }
                                    if (isKeyPressed(32) && isChapterSpell(cursorIndex)) {
                                        descOpen = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // newMarkerFrame cycles 0 to 5, once per frame while mode 4 is open.
                        newMarkerFrame = ++newMarkerFrame % 6;
                        break;
                    case 5:
                        // Back closes this mode and reopens mode 3.
                        if (isKeyPressedCopy(8912960)) {
                            resetInput(0);
                            clearModeFlag(5);
                            setModeFlag(3);
                        }
                        handleScroll();
                        break;
                    case 6:
                        if (isKeyPressedCopy(8912960)) {
                            // accessStore runs before the mode closes.
                            accessStore(0, true);
                            resetInput(0);
                            optionRow = 0;
                            clearModeFlag(6);
                            setModeFlag(3);
                        }
                        handleOptionKeys();
                        break;
                    case 7:
                        if (!isKeyPressedCopy(32) && !isKeyPressedCopy(8912960)) {
                            break;
                        }
                        resetInput(0);
                        optionRow = 0;
                        clearModeFlag(7);
                        // Key 32 returns to mode 3 and the back mask opens mode 4.
                        if (isKeyPressedCopy(32)) {
                            setModeFlag(3);
                        }
                        if (isKeyPressedCopy(8912960)) {
                            setModeFlag(4);
                        }
                        break;
                    case 8:
                        // Confirm enters state 23 with the stack holding one entry, 0, at index 0.
                        if (isKeyPressedCopy(32)) {
                            changeState(23);
                            inPauseMenu = false;
                            stackTop = -1;
                            menuStack[++stackTop] = 0;
                            break;
                        }
                        if (isKeyPressedCopy(8912960)) {
                            resetInput(0);
                            optionRow = 0;
                            clearModeFlag(8);
                            setModeFlag(3);
                        }
                        break;
                    case 9:
                        // The border grows by letterboxStep per frame, and the mode ends only on an
                        // exact match with letterboxTarget.
                        if (letterboxHeight != letterboxTarget) {
                            letterboxHeight += letterboxStep;
                            break;
                        }
                        clearModeFlag(9);
                        break;
                    case 10:
                        // Input is ignored until fadeLevel reaches 4.
                        if (fadeLevel < 4) {
                            fadeLevel++;
                            break;
                        }
                        if (isKeyHeld(4144)) {
                            clearModeFlag(10);
                            if (playMode == 0) {
                                // currentChapter 4 deletes the save and enters state 23 with entry 1
                                // at stack level 1.
                                if (currentChapter == 4) {
                                    deleteSaveStore();
                                    changeState(23);
                                    stackTop = 0;
                                    menuStack[++stackTop] = 1;
                                    menuItemIndex[stackTop] = 1;
                                    break;
                                }
                                // The old level's references are dropped before System.gc, so its
                                // data can be reclaimed before the next level loads.
                                clearCache();
                                objectiveTree = null;
                                freeSprites();
                                interpreter.clear();
                                short[] range;
                                // levelRanges[currentChapter + 1] is the [start, end) range of the
                                // scripts of the chapter just finished; they are freed.
                                for (int scriptId = (range = levelRanges[currentChapter + 1])[0]; scriptId < range[1]; scriptId++) {
                                    interpreter.free(scriptId);
                                }
                                levelBytes = null;
                                mapCells = null;
                                collisionGrid = null;
                                System.gc();
                                // The next chapter starts as a new one does: loaded, then its
                                // intro (state 10), which opens its start area. loadChapter alone
                                // would leave play running in the old area with no player.
                                startChapter(currentChapter + 1);
                                break;
                            }
                            // When playMode is not 0, state 23 opens with entry 2 at stack
                            // level 1 and menu item 0.
                            changeState(23);
                            stackTop = 0;
                            menuStack[++stackTop] = 2;
                            menuItemIndex[stackTop] = 0;
                        }
                        break;
                    case 11:
                        if (isKeyPressedCopy(32)) {
                            clearModeFlag(11);
                            startFade(false, 13);
                        }
                        handlePageKeys();
                        break;
                    case 12:
                        switch (animPhase) {
                            case 1:
                                // The banner slides in at 5 px per frame, so going from -25 to 0
                                // takes five frames.
                                if (bannerY < 0) {
                                    bannerY += 5;
                                    break;
                                }
                                bannerY = 0;
                                animPhase = 2;
                                bannerTicks = 0;
                                break;
                            case 2:
                                // It holds for 30 frames, because bannerTicks was reset when this
                                // phase began.
                                if (bannerTicks >= 30) {
                                    animPhase = 3;
                                }
                                break;
                            case 3:
                                if (bannerY > -25) {
                                    bannerY -= 5;
                                    break;
                                }
                                // After sliding out, the mode clears itself, which resets bannerY
                                // and animPhase again.
                                bannerY = -25;
                                animPhase = 0;
                                clearModeFlag(12);
                                break;
                            default:
                                break;
                        }
                        bannerTicks++;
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
        objectiveSlots[0] = 0;
        objectiveSlots[3] = 0;
    }

    /**
     * Reads and writes the same six shorts in the same order, so saved data must be read with the
     * same slot count.
     */
    private static void serializeSlots(Effect effect, boolean saving) {
        for (int i = 0; i < objectiveSlots.length; i++) {
            if (saving) {
                effect.writeShort(objectiveSlots[i]);
            } else {
                objectiveSlots[i] = effect.readShort();
            }
        }
    }

    static void adjustCounter(int index, int amount) {
        // The compound assignment narrows the sum to byte, and a negative result is raised to 0.
        itemCounts[index] += amount;
        if (itemCounts[index] < 0) {
            itemCounts[index] = 0;
        }
        // Only gains record progressEvent and progressSubject and send event 1.
        if (amount > 0) {
            progressEvent = 1;
            progressSubject = index;
            notifyProgress(1, index, -1);
            if (canStartHint(2097152)) {
                startHint(2097152, 343, 0);
            }
        }
    }

    /**
     * -1 and any code not listed map to Integer.MIN_VALUE.
     */
    private static int toNameTextId(int code) {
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

    private static void closeDialog() {
        // Mode 1 is closed before the mode in modeAfterDialog is reopened.
        clearModeFlag(1);
        setModeFlag(modeAfterDialog);
        // With dialogCode 2, an answer with dialogAnswer 1 enters the level at currentChapter, and any
        // other answer goes to state 23.
        if (dialogMode == 1) {
            switch (dialogCode) {
                case 2:
                    if (dialogAnswer == 1) {
                        stopSound();
                        retrying = true;
                        resumeFromSave(currentChapter);
                        return;
                    }
                    changeState(23);
                    break;
                default:
                    break;
            }
        }
    }

    static void openMessage(int id, int speakerId) {
        openMessageText(ObjectLoader.loadText(id, null), 1, speakerId);
    }

    /**
     * dialogCode is stored first because closeDialog reads it when the dialog closes.
     */
    static void openDialogWithCode(int id, int kind, int speakerId, int mode, int code) {
        dialogCode = code;
        openDialog(ObjectLoader.loadText(id, null), kind, speakerId, mode, false);
    }

    static void openMessageText(Model text, int kind, int speakerId) {
        openDialog(text, 1, speakerId, 0, false);
    }

    private static void openDialog(Model text, int kind, int speakerId, int mode, boolean withBackdrop) {
        resetInput(0);
        dialogBackdrop = withBackdrop;
        // Mode 2 is closed before mode 1 opens.
        clearModeFlag(2);
        setModeFlag(1);
        dialogMode = mode;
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
            speakerNameId = speakerId;
            int width = Screen.textWidth;
            int space = 70;
            // With an offset, the text area loses one line of the titleFont font plus 5 px.
            if (speakerNameId != Integer.MIN_VALUE) {
                ObjectLoader.setFont(titleFont);
                space = 70 - (ObjectLoader.getFontHeight() + 5);
            }
            // lineHeight is read after textFont is selected, so the page math uses that surface.
            ObjectLoader.setFont(textFont);
            int lineH = ObjectLoader.getFontHeight();
            textBuffer = text;
            ObjectLoader.wrapText(text, textLines, width);
            short total;
            // Element 0 of the layout buffer is read as the line count, and one line of space is
            // held back. Space 70 with line height 12 gives (70 - 12) / 12 = 4 lines per page, and
            // 10 lines make (10 + 3) / 4 = 3 chunks. Empty text leaves 0 lines per page and 0
            // chunks, as in the lists below.
            linesPerChunk = Math.min(total = textLines[0], (space - lineH) / lineH);
            chunkCount = total > 0 ? (total + linesPerChunk - 1) / linesPerChunk : 0;
            chunkIndex = 0;
            dialogKind = 1;
            return;
        }
        int top;
        short[] buffer;
        // Kind 0 fills the info buffers and any other kind fills the detail buffers.
        if (kind == 0) {
            top = Screen.infoTextWidth - 4;
            infoBuffer = text;
            buffer = infoLineRanges;
        } else {
            top = Screen.detailTextWidth - 4;
            detailBuffer = text;
            buffer = detailLineRanges;
        }
        ObjectLoader.setFont(textFont);
        int lineH = ObjectLoader.getFontHeight();
        ObjectLoader.wrapText(text, buffer, top);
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
            infoLinesPerPage = perPage;
            infoPageOffset = 0;
            infoPageCount = chunks;
        } else if (kind == 2) {
            detailLinesPerPage = perPage;
            detailPageOffset = 0;
            detailPageCount = chunks;
        }
        // dialogKind selects the branch that processInput uses for mode 1.
        dialogKind = kind;
    }

	private static void setDialogAnswer(int value){
		// The value is ignored unless dialogMode is 1.
		if(dialogMode==1){
			dialogAnswer=value;
		}
	}
	private static void showProgress(int id, int current, int total) {
		Model label=new Model(50, 0);
		Model text=new Model();
		ObjectLoader.loadText(id, text);
		// This produces a label of the form "name 3 / 10".
		label.append(text);
		label.append(" ");
		label.append(current);
		label.append(" / ");
		label.append(total);
		setModeFlag(12);
		bannerText=label;
		animPhase=1;
	}

	private static void drawBanner(Graphics g) {
		if(animPhase!=0){
			int len=ObjectLoader.textWidth(bannerText)+8;

			// The box is centered and 8 pixels wider than the text. Its height is 25+bannerY,
			// which is zero at the initial bannerY of -25.
			fillRect(g, -1610612736,((Screen.width -len)>>1),0,len,25+bannerY);
			g.setColor(0);
			g.drawRect(((Screen.width -len)>>1),0,len,25+bannerY);


			ObjectLoader.drawText(bannerText, (Screen.width >> 1), 5+bannerY+ObjectLoader.getFontHeight(),Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
	private static void selectFirstHoverSpell(){
		// cycles through the 18 slots until one is set in the mask
		for(int i=0;;i=(i+1)%18){
			if((hoverSpellMask&1<<i)!=0){
				hoverSpell=i;
				ObjectLoader.loadText(spellNameIds[hoverSpell], hoverSpellName);
				break;
			}
		}
	}
	static void setHoverTextId(int textId, int spellMask) {
		// With flags 0 no text is loaded, so hoverText stays null and no slot is selected.
		if(spellMask==0){
			textId=-1;	
		}
		hoverText=null;
		hoverSpellMask=spellMask;
		hudBarDirty=true;
		if(textId!=-1){
			ObjectLoader.loadText(textId, hoverText=new Model());
			if(hoverSpellMask!=0){
				selectFirstHoverSpell();
			}

		}
	}
	static void setHoverText(Model text, int spellMask){
		hoverText=null;
		hoverSpellMask=spellMask;
		hudBarDirty=true;
		if(text!=null){
			hoverText=text;
			if(hoverSpellMask!=0){
				selectFirstHoverSpell();
			}

		}
	}
	private static void updateInput() {
		if(!cinematic){
			if(isKeyPressed(8912960))
			{

				clearModeFlag(12);
				clearModeFlag(2);
				setModeFlag(3);
			}
			else if(isKeyPressed(32)){
				clearModeFlag(12);
				clearModeFlag(2);
				setModeFlag(4);
			}
			else if(hoverText!=null && hoverSpellMask!=0 && (player.flags&0x100)==0){
				if(isKeyPressedCopy(Actor.KEY_FIRE)){
					if(target != null && target.type!=12 && (player.action!=Actor.CAST && player.action!=Actor.SPELL
							&& player.action!=4 && player.action!=5 && player.action!=Actor.END))
					{

						player.castOnTarget(hoverSpell);
					}
				}
				if(isKeyPressed(128)){
					if(target!=null && target.type==12){
						// The search starts after the current entry and wraps around. If every
						// entry is -1, it stops back at equippedIndex, and the check below skips the
						// update.
						for(int i=1;i<=equippedSpells.length;++i){
							if(equippedSpells[(equippedIndex+i)%equippedSpells.length]!=-1){
								equippedIndex=(equippedIndex+i)%equippedSpells.length;
								break;
							}
						}
						if(equippedSpells[equippedIndex]!=-1){
							setHoverText(target.getLabel(), 1<<equippedSpells[equippedIndex]);
						}
						hudBarDirty=true;
					}
				}
			}
			// Icons slide in 12 pixels per tick from -36 to 0, so entry takes three ticks before
			// state 2. Key 131072 triggers state 3, which fires the action once and returns to 2
			// on the next tick. State 4 slides the icon out and then starts any queued item.
			switch(menuState){
			case 1:
				if(menuOffset<0){
					menuOffset+=12;
				}else{
					menuOffset=0;	
					setMenuState(2);
				}
				if(isKeyPressedCopy(131072)){
					setMenuState(3);
				}

				break;
			case 2:
				if(isKeyPressedCopy(131072)){
					setMenuState(3);
				}
				break;
			case 3:
				// An icon fired while still sliding in goes on sliding in.
				setMenuState(menuOffset<0 ? 1 : 2);
				break;
			case 4:
				if(menuOffset>-36){
					menuOffset-=12;
					break;
				}
				menuOffset=-36;

				setMenuState(0);

				if(queuedItem!=-1){
					setMenuState(1);
					activeItem=queuedItem;
					queuedItem=-1;
				}
				break;
			default:
			}
		}
	}
	private static void resetMenuState() {
		activeItem=-1;
		iconPriority =0;
		queuedItem=-1;
		menuState=0;
		// -36 is the hidden position of the icon, the same point the slide-out stops at.
		menuOffset=-36;	
	}
	private static boolean isItemEnabled(int index){
		if((enabledItemMask&1<<index)!=0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Action 1 requests an item's icon, and any other action releases it. A request is ignored
	 * unless the item's bit is set in enabledItemMask. When the menu is idle the icon shows at once.
	 * Otherwise it replaces the current icon only if its priority is at least iconPriority, by
	 * sliding the current icon out and queueing the new one.
	 */
	private static void queueMenuItem(int item, int action, int priority){
		if(action==1){
			if((enabledItemMask&1<<item)==0){
				return;
			}
			if(menuState==0){
				setMenuState(1);
				activeItem=item;
				queuedItem=-1;
				iconPriority =priority;
				return;
			}
			if(activeItem!=item && queuedItem!=item && iconPriority <=priority){
				setMenuState(4);
				queuedItem=item;
				iconPriority =priority;
				return;
			}
		}
		else{
			if(activeItem==item && menuState!=0){
				iconPriority =0;
				setMenuState(4);
			}
			if(queuedItem==item){
				queuedItem=-1;
			}
		}
	}
	private static void setMenuState(int newState) {
		menuState = newState;
		// Actions run only on entering state 3. Items 0 and 3 then release themselves, which
		// slides their icon out.
		if(newState == 3){
			switch(activeItem){
				case 0:
					markDisabled(64);
					applyItemEffect(1);
					queueMenuItem(0, 2, 3);
					break;
				case 2:
					markDisabled(4096);
					requestPlayerMode(3);
					break;
				case 3:
					requestPlayerMode(0);
					queueMenuItem(3, 2, 3);
					break;
				case 4:
					if(!player.isBusy()){
						player.activate();
					}
					break;
				default:
				break;
			}
		}
	}
	private static void drawMenuIcon(Graphics g){
		int index;
		index=Integer.MIN_VALUE;
		switch(menuState){
		case 1:
		case 2:
		case 4:
			// Each item owns two frames: the even one while shown, and the odd one in the tick its
			// action fires. Integer.MIN_VALUE means no icon is drawn.
			index=0+(activeItem<<1);break;
		case 3:
			index=0+(activeItem<<1)+1;break;
		default:
		}
        if(index!=Integer.MIN_VALUE){
        	MapLayer.setGraphics(g);
        	spriteSheets[10].drawFrame(index, menuOffset, Screen.iconY, 0);
        }		
		
	}
	private static boolean isChapterSpell(int bit){
		if((chapterSpellMask&1<<bit)!=0){
			return true;
		}else{
			return false;
		}
	}
	private static boolean hasSkill(int bit){
		if((player.attrs[10]&1<<bit)!=0){
			return true;
		}else{
			return false;
		}
	}
	static int lowestSetBit(int mask){
		for(int i=0;i<18;++i){
			if((mask&1<<i)!=0){
				return i;
			}
		}
		// Integer.MIN_VALUE means none of bits 0 to 17 is set.
		return Integer.MIN_VALUE;
	}
	static int indexToMask(int index){
		// Index 18 or above yields Integer.MIN_VALUE instead of a mask.
		if(index<18){
			return 1<<index;
		}else{
			return Integer.MIN_VALUE;
		}	
	}

	private static void clearNewTab(int tab){
		newTabMask&=~(1<<tab);		
	}
	private static void drawScrollingText(Graphics g, Model text, int posX, int posY, int clipX, int clipW, Object font, int anchor){
		ObjectLoader.setFont(font);
		scrollDelta=-ObjectLoader.textWidth(text);
		if(ObjectLoader.textWidth(text)<clipW){
			ObjectLoader.drawText(text, posX, posY, anchor);
		}else{
			// two copies of the text scroll left, each restarting behind the other
			if(scrollPos1==0){
				scrollPos2=scrollPos1-scrollDelta+40;
			}
			if(scrollPos1>scrollDelta){
				--scrollPos1;
				--scrollPos1;
			}else{
				scrollPos1=scrollPos2-scrollDelta+40;
			}
			if(scrollPos2>scrollDelta){
				--scrollPos2;
				--scrollPos2;
			}else{
				scrollPos2=scrollPos1-scrollDelta+40;
			}
			int[] clip=new int[4];
			clip[0]=g.getClipX();
			clip[1]=g.getClipY();
			clip[2]=g.getClipWidth();
			clip[3]=g.getClipHeight();
			g.setClip(clipX,0,clipW-clipX,Screen.height);
			ObjectLoader.drawText(text, clipX+scrollPos1, posY, Graphics.LEFT);
			ObjectLoader.drawText(text, clipX+scrollPos2, posY, Graphics.LEFT);
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
		
	}

	private static void drawPanel(Graphics g) {
		int id=-1;
		int altId=-1;
		switch(activeTab){
			case 0:
				id=-1;
				altId=-1;
				break;
			case 1:
				id=itemIds[itemOrder[cursorIndex]];
				altId=itemInfoIds[itemOrder[cursorIndex]];
				break;
			case 2:
				id=recipes[cursorIndex][0];
				altId=recipes[cursorIndex][1];
				break;
			case 3:
				id=spellNameIds[cursorIndex];
				altId=spellDescIds[cursorIndex];
				break;
		}
		ObjectLoader.setFont(titleFont);
		int w=Screen.width -8;
		drawX=Screen.width>>1;
		drawY=21+Screen.panelTop+4;
		drawY+=24;
		int y=drawY;
		int h=(Screen.height>>1)+(Screen.height>>4);
		g.setColor(0x001C2C2E);
		g.fillRect(7,drawY-4,w-8,h);
		g.setColor(0);
		g.drawRect(7,drawY-4,w-8,h);
		ObjectLoader.setFont(textFont);
		rowStep=16;
		if(id!=-1){
			drawY+=4;
			drawScrollingText(g,ObjectLoader.loadText(id, textBuffer),10,drawY,10,w-8-10,textFont,Graphics.LEFT);
			ObjectLoader.setFont(highlightFont);
		}
		drawY+=rowStep;
		if(altId!=-1){
			ObjectLoader.loadText(altId, textBuffer);
			Model model;
			if(activeTab==2){
				model=new Model(300+textBuffer.length(),textBuffer.getFlags());
			}else{
				model=new Model(textBuffer.length(),textBuffer.getFlags());
			}
			model.append(textBuffer);
			if(activeTab==2){
				// From element 3 on, each row holds pairs of (count, index into itemIds). The
				// inner i1++ consumes the second entry of each pair. The model was sized 300
				// characters larger to make room for these lines.
				for(int i=3;i<recipes[cursorIndex].length;i++){
					model.append("|  ");
					model.append(recipes[cursorIndex][i]);
					model.append("X ");
					i++;
					ObjectLoader.loadText(itemIds[recipes[cursorIndex][i]], textBuffer);
					model.append(textBuffer);
				}
			}
			short[] bufferArray;
			bufferArray=ObjectLoader.wrapText(model, null, w-32);
			int shownLines;
			// Element 0 of the wrapped array is the line count, at 12 pixels per line. If the text
			// is too tall, it is paged at h/12-1 lines per page, and descFirstLine is the 1-based
			// first line of page descPage. For example, with h=180 and 30 lines there are 14
			// lines per page and descLastPage is 2. The last page starts at line 29 and shows 30%14=2
			// lines.
			if(bufferArray[0]*12 > h){
				shownLines=h/12-1;
				descLastPage=bufferArray[0]/shownLines;
				descFirstLine=descPage*shownLines+1;
				if(descPage==descLastPage){
					shownLines=bufferArray[0]%shownLines;
				}
			}else{
				shownLines=bufferArray[0];
				descFirstLine=descPage*shownLines+1;
			}
			ObjectLoader.drawLines(model, bufferArray, descFirstLine, shownLines, 18, drawY, 0);
			drawY+=12*bufferArray[0];
			if(descLastPage>0){
				g.fillRect(w-8,y+8,8,h-24);
				descThumbHeight=(h-24)/(descLastPage+1);
				g.setColor(0x001C2C2E);
				g.fillRect(w-7,y+9+(descThumbHeight*descPage),6,descThumbHeight-2);
				int bottom=y+h-16;
				if(arrowDir!=-1){
					g.setColor(0);
					if(arrowDir==0){
						int arrowY=y+h-16;
						g.drawLine(w-8,arrowY+2,w,arrowY+2);
						g.drawLine((w+w-8)/2, arrowY+11, w-8, arrowY+2);
						g.drawLine((w+w-8)/2, arrowY+11, w, arrowY+2);
						arrowDir=-1;
					}else if(arrowDir==1){
						g.drawLine((w+w-8)/2, y-2, w-8, y+8-3);
						g.drawLine(w-8, y+8-3, w, y+8-3);
						g.drawLine((w+w-8)/2, y-2, w, y+8-3);
						arrowDir=-1;
					}
				}else{
					g.setColor(0);
					g.fillTriangle((w+w-8)/2, y-2, w, y+8-3, w-8, y+8-3);
					g.fillTriangle(w-8, bottom+2, (w+w-8)/2, bottom+11, w, bottom+2);
				}
			}
		}
		drawSoftKeys(g,-1,3);
	}
	private static void drawArrows(Graphics g, int x, int y, int y2){
		if(visibleRowCount<cursorLimit){
			MapLayer layer=spriteSheets[12];
			MapLayer.setGraphics(g);
			// The up and down arrows appear only when the list is longer than what is shown, and
			// only when the cursor can still move that way.
			if(cursorIndex>0){
				layer.drawFrame(13, x, y, 0);
			}
			if(cursorIndex<cursorLimit-1){
				layer.drawFrame(14, x, y2, 0);
			}
		}	
	}
	private static void initJournalTab(){
		clearNewTab(lastSlot);
		switch(activeTab){
			case 0:{
				int textCapacity =20;
				Model m=null;
				int size;
				for(int i=0;i<2;++i){
					int index;
					index = i* 3;
					// objectiveSlots is read as two groups of three. A group counts when its first
					// entry is 1 and its second, a text id, is not -1.
					if(objectiveSlots[index]==1 && objectiveSlots[index +1]!=-1){
						size = textCapacity + ObjectLoader.loadText(204, null).length();
						textCapacity =size;
						m=ObjectLoader.loadText(objectiveSlots[index +1], null);
						textCapacity +=m.length();
					}
				}
				Model scrollText = null;
				if(m != null){
					scrollText = new Model(textCapacity,m.getFlags());
				}
				// This pass repeats the condition of the sizing pass above, so scrollText is never
				// null when append is reached.
				for(int i=0;i<2;++i){
					int index;
					index=i*3;
					if(objectiveSlots[index]==1 && objectiveSlots[index+1]!=-1){
						scrollText.append(ObjectLoader.loadText(204, null));
						scrollText.append("||");
						scrollText.append(ObjectLoader.loadText(objectiveSlots[index+1], null));
						scrollText.append("|||");
						}
				}
				if(scrollText!=null){
					initScroll(scrollText,Screen.width-16,Screen.viewHeight-45-24);
				}
			}
			break;
			case 1:
				cursorIndex=0;
				firstVisibleRow=0;
				buildListIndices();
				break;
			case 2:
				cursorIndex=0;
				firstVisibleRow=0;
				cursorLimit=recipes.length;
				break;
			case 3:
				cursorIndex=0;
				firstVisibleRow=0;
				mappedCount=5;
				int skillCount=0;
				for(int i=0;i<14;++i){
					if(isChapterSpell(i)){
						++skillCount;
					}
				}
				int index=0;
				int[] unlocked=new int[14];
				for(int i=0;i<14;++i){
					if(isChapterSpell(i)){
						unlocked[index]=i;
						++index;
					}
				}
				enabledIndices=new int[skillCount];
				for(int i=0;i<skillCount;++i){
					enabledIndices[i]=unlocked[i];
				}
				selectedFlags=new boolean[5];
				cursorLimit =14;
				
				//check against level params
				selectedCount=0;
				for(int i=0;i<selectedFlags.length;++i){
					selectedFlags[i]=false;
				}
				// Each equippedSpells entry is a slot index below 5, or -1 for unused. If no entry
				// names an unlocked slot, slot 0 is forced into the first entry, so at least one
				// is always selected.
				for(int i=0;i<equippedSpells.length;++i){
					if(isChapterSpell(equippedSpells[i]) && equippedSpells[i]!=-1){
						selectedFlags[equippedSpells[i]]=true;
						++selectedCount;
					}	
				}
				if(selectedCount==0){
					equippedSpells[0]=0;
					selectedCount=1;
					selectedFlags[equippedSpells[0]]=true;
				}
				break;
		}
	}
	private static void applyItemEffect(int slot){
		boolean useCount=false;
		boolean removeItem=false;
		switch(slot){
			case 0:
				requestPlayerMode(3);
				removeItem=true;
				break;
			case 1:
				player.byteVars[3]=125;
				player.byteVars[5]=1;
				useCount=true;
				removeItem=true;
				break;
			case 2:
				markDisabled(256);
				player.attrs[11]=300;
				useCount=true;
				removeItem=true;
				break;
			case 4:
				if(player.byteVars[5]==1){
					player.byteVars[3]+=10;
				}else{
					player.byteVars[3]=(byte)(player.byteVars[2]+10);
				}
				// capped at 125, read as unsigned
				if((player.byteVars[3]&0xff)>125){
					player.byteVars[3]=125;
					removeItem=true;
				}
				player.byteVars[5]=1;
				adjustCounter(slot, -1);
				useCount=false;
				break;
			default:
				break;
		}
		if(useCount){
			// Only items 1 and 2 spend a count here and spawn a rising effect sprite. Item 4
			// spends its count above and shows no effect.
			adjustCounter(slot, -1);
			Actor affect=obtainSprite(13);
			affect.showPopup(player.x,player.y-26, 10, itemIds[slot]);
			affect.setMotion(-1,2,1);
			registerSprite(affect);
		}
		if(removeItem){
			// Finishing an item only changes the player's animation and input while state is 14.
			if(state==14){
				clearModeFlag(4);
				if(returnState==13){
					setModeFlag(2);
				}
				if(player.attrs[2]==Actor.AIM){
					player.setAction(Actor.END);
					clearModeFlag(0);
				}
				jumpAllowed=false;
				resetInput(0);
			}
		}
	}
	private static boolean canUseItem(int item){
		switch(item){
			case 0:
			if(playerMode!=0 || player.isBusy()){
				return false;
			}
			break;
			case 1:
			if(player.byteVars[2]==125){
				return false;
			}
			else if(player.byteVars[5]==1 && player.byteVars[3]>player.byteVars[2]){
				return false;
			}
			break;
			case 2:
			if(player.hasEffect()){
				return false;
			}
			break;
			case 4:
			if((player.byteVars[2]>=125 || player.byteVars[3]>=125)){
				return false;
			}
			break;
			default:
				break;
		}
		// Besides the per-item checks above, an item must also be enabled in usableItems.
		if(usableItems[item]){
			return true;
		}else{
			return false;
		}
	}
	
	private static void buildListIndices(){
		int count;
		count=0;
		int[] index;
		index=new int[22];
		// Only items with a count above 0 are listed. cursorLimit follows the list length.
		for(int i=0;i<22;++i){
			if(itemCounts[i]>0 && itemIds[i]!=-1){
				index[count]=i;
				++count;
			}
		}
		listSize=count;
		cursorLimit=count;
		itemOrder=null;
		itemOrder=new int[listSize];
		for(int i=0;i<listSize;++i){
			itemOrder[i]=index[i];
		}
	}
	private static void initItemCounts(int chapter){
		clearBytes(itemCounts);
		itemCounts[1]=1;
		itemCounts[2]=1;
		itemCounts[3]=2;
		itemCounts[16]=1;
		itemCounts[21]=1;
		itemCounts[0]=1;
		itemCounts[7]=3;
		itemCounts[10]=2;
		itemCounts[12]=2;
		itemCounts[20]=1;
		// pairs of (slot, change); -1 marks no change
		byte[] changes=startItemChanges[chapter];
		for(int i=0;i<changes.length;i+=2){
			if(changes[i]!=-1){
				itemCounts[changes[i]]+=changes[i+1];
			}
		}
	}
	private static void startFade(boolean fadeIn, int targetState){
		fadeTarget=targetState;
		fadeToBlack=true;
		if(fadeIn){
			fadeLevel=0;
			clearModeFlag(2);
			fadeState=1;
		}else{
			fadeLevel=4;
			fullRedraw=true;
			fadeState=2;
		}
		changeState(26);
	}
	private static void drawFadeBars(Graphics g){
		if(fadeState!=0){
			// Division comes first, so each bar grows by an eighth of the height per fadeLevel
			// step. With a height of 320, fadeLevel 4 gives two 160-pixel bars that cover the whole
			// screen.
			int bar=Screen.height/2/4*fadeLevel;
			g.setColor(fadeToBlack?-16777216:-1);
			g.fillRect(0,0,Screen.width,bar);
			g.fillRect(0,Screen.height-bar,Screen.width,bar);	
		}
	}
	private static int drawLineEntry(int y, int nameId, Model value, int entryIndex){
		// resultsLastEntry keeps the largest value ever passed, including negative ones. A negative value
		// draws nothing.
		if(resultsLastEntry<entryIndex){
			resultsLastEntry=entryIndex;	
		}
		if(entryIndex<0){
			return y;
		}
		ObjectLoader.loadText(nameId, textBuffer);
		ObjectLoader.wrapText(textBuffer,textLines, Screen.lineWidth);
		int textHeight=textLines[0]*ObjectLoader.getFontHeight();
		// An entry that would reach into the bottom 40 pixels is skipped, and y is returned
		// unchanged.
		if(y+textHeight+11>Screen.height-40){
			return y;
		}
		ObjectLoader.drawLines(textBuffer,textLines, 1 ,textLines[0],11,y,Graphics.LEFT);
		ObjectLoader.drawText(value, Screen.width-20, y+((textHeight-ObjectLoader.getFontHeight())>>1), Graphics.RIGHT);
		resultsShownEntry=entryIndex;
		y+=textHeight;
		y+=11;
		return y;
	}

    private static void drawResults(Graphics graphics) {
        // Stages below 4 show the intro instead.
        if (fadeLevel < 4) {
            drawResultsIntro(graphics);
            return;
        }
        MapLayer frameLayer = spriteSheets[2];
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        fillRect(graphics, -1610612736, 0, 40, Screen.width, Screen.height - 80);
        frameLayer.drawFrame(4, Screen.width >> 1, 40, 0);
        frameLayer.drawFrame(4, Screen.width >> 1, Screen.height - 40, 0);
        // The page marker is drawn only while not on the last page.
        if (resultsShownEntry != resultsLastEntry) {
            spriteSheets[2].drawFrame(2, Screen.width >> 1, Screen.height - 40 + 10, 0);
        }
        ObjectLoader.setFont(titleFont);
        // Level texts come in groups of nine; this reads the sixth text of the current level.
        ObjectLoader.loadText(chapterTable[currentChapter * 9 + 5], textBuffer);
        ObjectLoader.setFont(titleFont);
        ObjectLoader.wrapText(textBuffer, textLines, Screen.width);
        ObjectLoader.drawLines(textBuffer, textLines, 1, textLines[0], Screen.width >> 1, 8, Graphics.HCENTER);
        drawHudText(305, Screen.width >> 1, 43, Graphics.HCENTER);
        ObjectLoader.setFont(textFont);
        // Play time as [hh:][mm:]ss
        StringBuffer buffer = new StringBuffer();
        // playTime is in milliseconds. Zero hours and zero minutes are left out. Example: 3 725
        // 000 ms gives 01:02:05.
        int hours;
        if ((hours = elapsed / 3600000) != 0) {
            if (hours < 10) {
                buffer.append("0").append(hours).append(":");
            } else {
                buffer.append(hours).append(":");
            }
        }
        int minutes;
        if ((minutes = (elapsed - hours * 3600000) / 60000) != 0) {
            if (minutes < 10) {
                buffer.append("0").append(minutes).append(":");
            } else {
                buffer.append(minutes).append(":");
            }
        }
        int seconds;
        if ((seconds = (elapsed - hours * 3600000 - minutes * 60000) / 1000) < 10) {
            buffer.append("0").append(seconds);
        } else {
            buffer.append(seconds);
        }
        int lineY = drawLineEntry(74, 192, new Model(buffer.toString()), 0);
        int percent = 0;
        // The share of the spells cast (spellsCast) that hit (spellsHit). With no spell cast the
        // percentage is 0 rather than a division by zero; it is then clamped to 0..100.
        if (spellsCast > 0) {
            percent = spellsHit * 100 / spellsCast;
        }
        if (percent >= 100) {
            percent = 100;
        } else if (percent <= 0) {
            percent = 0;
        }
        drawLineEntry(lineY, 306, new Model(String.valueOf(percent)), 1);
        drawSoftKeys(graphics, 10, -1);
    }

    private static void drawLoading(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 0);
        int barY = Screen.height - 10;
        int barWidth = Screen.width - 4 - 1;
        ObjectLoader.setFont(titleFont);
        fillRect(graphics, -1610612736, 2, barY - ObjectLoader.getFontHeight(), Screen.width, ObjectLoader.getFontHeight());
        drawHudText(186, 2, barY - ObjectLoader.getFontHeight(), Graphics.LEFT);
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
            int pivot = sortKey[sortIndex[low]];
            short swap = sortIndex[low];
            sortIndex[low] = sortIndex[high];
            sortIndex[high] = swap;
            store = low;
            for (int index = low; index < high; index++) {
                if (sortKey[sortIndex[index]] <= pivot) {
                    short temp = sortIndex[store];
                    sortIndex[store] = sortIndex[index];
                    sortIndex[index] = temp;
                    store++;
                }
            }
            short temp = sortIndex[store];
            sortIndex[store] = sortIndex[high];
            sortIndex[high] = temp;
            sortRange(low, store - 1);
        }
    }

    private static void handleMenuCommand(int command) {
        switch (command) {
            case 165:
                playMode = 0;
                // With no last level and no saved progress, play starts directly at level 0;
                // otherwise screen 8 is shown.
                if (savedChapter < 0 && unlockedChapters <= 0) {
                    stopSound();
                    resetDefaults();
                    loadChapter(0);
                    startChapter(0);
                    return;
                }
                changeState(8);
                return;
            case 167:
                changeState(16);
                return;
            case 168:
                changeState(20);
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
                    initScroll(ObjectLoader.loadText(195, null).withParam(version), Screen.textWidth, Screen.textHeight);
                    changeState(24);
                    return;
                }
            case 170:
                {
                    stopSound();
                    ObjectLoader.setBank(7);
                    moreGames.load("mnu");
                    changeState(19);
                    return;
                }
            case 171:
                changeState(9);
                return;
            case 172:
                playMode = 0;
                stopSound();
                resetDefaults();
                resumeFromSave(savedChapter);
                return;
            case 178:
                // Back first closes an open dialog; only when no dialog is open does it leave the
                // submenu.
                if (detailsOpen) {
                    detailsOpen = false;
                    return;
                }
                stackTop--;
                scrollOffset = 0;
                return;
            case 205:
                // menuStack and menuItemIndex hold 4 slots, so submenus nest at most three deep. The
                // cursor starts on entry 1 when there is no last level.
                menuStack[++stackTop] = 1;
                menuItemIndex[stackTop] = savedChapter == -1 ? 1 : 0;
                return;
            case 207:
                menuStack[++stackTop] = 2;
                menuItemIndex[stackTop] = 0;
                return;
            case 208:
                menuStack[++stackTop] = 3;
                menuItemIndex[stackTop] = 0;
                return;
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
                {
                    playMode = 1;
                    // A replay stops the menu music like the other starts; it keeps the story's
                    // save marker, unlocked chapters and achievements, so resetSession is not
                    // called here (the area setup would write the cleared state to the options
                    // store).
                    stopSound();
                    resetDefaults();
                    // Commands 209..213 map to levels 0..4.
                    int level = command - 209;
                    loadChapter(level);
                    startChapter(level);
                    return;
                }
            case 327:
                // Details of the achievement under the cursor open only when it is unlocked (its
                // bit in achievementBits set); the paint shows title 309+i over text 318+i.
                if (!detailsOpen && !isAchievementLocked(menuItemIndex[stackTop])) {
                    detailsOpen = true;
                }
                break;
            default:
                break;
        }
    }

    // Widest of the given texts, at least the screen width (the menus are centred on half of it)
    private static int maxTextWidth(short[] textIds) {
        int maxWidth = Screen.width;
        // Negative ids, such as the -1 entries in optionHintIds, are skipped. Id 3 is measured
        // with textParam filled in.
        for (int index = 0; index < textIds.length; index++) {
            short textId;
            if ((textId = textIds[index]) >= 0) {
                int width;
                if (textId == 3) {
                    width = ObjectLoader.textWidth(ObjectLoader.loadText(languageIndex, 3, measureBuffer));
                } else {
                    width = ObjectLoader.textWidth(ObjectLoader.loadText(textId, measureBuffer));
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

    // A menu row (screen width x 14) of black at alpha 0x82, made once; drawn over a locked chapter.
    private static Image dimImage;

    private static Image dimRow() {
        if (dimImage == null) {
            int[] argb = new int[Screen.width * 14];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = 0x82000000;
            }
            dimImage = Image.createRGBImage(argb, Screen.width, 14, true);
        }
        return dimImage;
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
        // Rects are in world coordinates, shifted by viewX and viewY.
        if (rect[2] - viewX >= 10 && rect[0] - viewX <= 0 + Screen.viewWidth - 10 && rect[3] - viewY >= 10 && rect[1] - viewY <= 0 + Screen.viewHeight - 10) {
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
        int high = angleTable.length - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            if (angleTable[mid - 1] > cosine && angleTable[mid + 1] < cosine) {
                return mid;
            }
            if (angleTable[mid] > cosine) {
                low = mid + 1;
                continue;
            }
            high = mid - 1;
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
            return angleTable[normalized];
        }
        if (normalized <= 180) {
            return -angleTable[180 - normalized];
        }
        if (normalized <= 270) {
            return -angleTable[normalized - 180];
        }
        return angleTable[360 - normalized];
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
            return angleTable[90 - normalized];
        }
        if (normalized <= 180) {
            return angleTable[normalized - 90];
        }
        if (normalized <= 270) {
            return -angleTable[270 - normalized];
        }
        return -angleTable[normalized - 270];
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
        // Coordinates are in 1/64 pixel and are drawn relative to viewX and viewY.
        // Recursion draws the first half; the loop then draws the second half from the end back to
        // the displaced midpoint. With drawSpark's size 64 and minimum 16, the sizes 64, 32 and 16
        // split and 8 draws, so each line has 8 segments.
        while (true) {
            if (size < minSize) {
                graphics.setColor(color);
                graphics.drawLine((x1 >> 6) - viewX, (y1 >> 6) - viewY, (x2 >> 6) - viewX, (y2 >> 6) - viewY);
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
        lineBuffers = new int[8][];
        for (int index = 0; index < 8; index++) {
            lineBuffers[index] = new int[64];
        }
        linkBuffers = new byte[2][];
        for (int index = 0; index < 2; index++) {
            linkBuffers[index] = new byte[64];
        }
        bufferIndex = 0;
        selectBoltBuffers();
        activeLinks[0] = -1;
        prevLinks[0] = -1;
    }

    // Points at the current and the previous frame's bolt buffers
    private static void selectBoltBuffers() {
        // bufferIndex << 2 picks this buffer's four coordinate arrays. The delta arrays and
        // prevLinks belong to the other buffer, which holds the points from the previous drawBolt
        // call.
        int current = bufferIndex;
        activeLinks = linkBuffers[current];
        int coordIndex = current << 2;
        pointsX = lineBuffers[coordIndex++];
        pointsY = lineBuffers[coordIndex++];
        controlX = lineBuffers[coordIndex++];
        controlY = lineBuffers[coordIndex];
        int previous = 1 - bufferIndex;
        prevLinks = linkBuffers[previous];
        int previousIndex = previous << 2;
        prevPointsX = lineBuffers[previousIndex++];
        prevPointsY = lineBuffers[previousIndex++];
        prevControlX = lineBuffers[previousIndex++];
        prevControlY = lineBuffers[previousIndex];
    }

    static void drawBolt(Graphics graphics, int x1, int y1, int x2, int y2, int color, int glowColor) {
        if (bufferIndex < 0) {
            initBolts();
        }
        // Coordinates are in 1/64 pixel. Splitting stops at 512 units (8 pixels) of Manhattan
        // length, and control points stray up to 256 units (4 pixels).
        maxOffset = 256;
        minLength = 512;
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
        for (byte current = 0; activeLinks[current] >= 0 && prevLinks[previous] >= 0; current = nextCurrent, previous = nextPrevious) {
            nextCurrent = activeLinks[current];
            nextPrevious = prevLinks[previous];
            pointsX[current] = pointsX[current] + prevPointsX[previous] >> 1;
            pointsY[current] = pointsY[current] + prevPointsY[previous] >> 1;
            controlX[current] = controlX[current] + prevControlX[previous] >> 1;
            controlY[current] = controlY[current] + prevControlY[previous] >> 1;
        }
        byte next;
        // Each link is drawn twice. The main colour runs from the point to the next control point,
        // and the glow colour from the control point to the next point.
        for (byte point = 0; activeLinks[point] >= 0; point = next) {
            next = activeLinks[point];
            graphics.setColor(color);
            graphics.drawLine((pointsX[point] >> 6) - viewX, (pointsY[point] >> 6) - viewY, (controlX[next] >> 6) - viewX, (controlY[next] >> 6) - viewY);
            graphics.setColor(glowColor);
            graphics.drawLine((controlX[point] >> 6) - viewX, (controlY[point] >> 6) - viewY, (pointsX[next] >> 6) - viewX, (pointsY[next] >> 6) - viewY);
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
            if (Math.abs(toX - fromX) + Math.abs(toY - fromY) <= minLength) {
                return;
            }
            int midX = (fromX + toX >> 1) + randomRange(-jitter, jitter);
            int midY = (fromY + toY >> 1) + randomRange(-jitter, jitter);
            int midControlX = midX + randomRange(-maxOffset, maxOffset);
            int midControlY = midY + randomRange(-maxOffset, maxOffset);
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
        return Math.abs(nextRandom()) % 2;
    }

    public static int randomRange(int min, int max) {
        // The result lies in min..max-1. max must exceed min.
        return min + Math.abs(nextRandom()) % (max - min);
    }

    public static boolean isBlocked(int x, int y) {
        // Walls are tested first, so when a wall and an actor overlap, hitRect and hitIndex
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
        // 0. The bounds checks run before collisionGrid is read, and any point outside the map
        // counts as a wall.
        int column = x / 8;
        int row = y / 8;
        int cell = collisionCols * row + column;
        if (x >= 0 && y >= 0 && x < levelWidthPx && y < levelHeightPx && collisionGrid[cell] == 0) {
            return false;
        }
        // On a wall, hitRect becomes sharedRect, covering the 8x8 cell, and hitIndex -1
        // tells callers that no actor was hit.
        makeRect(hitRect = sharedRect, column << 3, row << 3, 8, 8);
        hitIndex = -1;
        return true;
    }

    public static boolean actorAt(int x, int y, int mode) {
        // The first match from firstScanIndex wins, and actors with flag 0x80 are skipped. Bounds are
        // half-open: right and bottom are excluded. hitRect then refers to the array returned by
        // getBounds.
        for (int index = firstScanIndex; index < spriteCount; index++) {
            int[] bounds;
            if ((sprites[index].flags & 0x80) == 0 && matchesFilter(sprites[index], mode) && (bounds = sprites[index].getBounds()) != null && x >= bounds[0] && x < bounds[2]
                    && y >= bounds[1] && y < bounds[3]) {
                hitRect = bounds;
                hitIndex = index;
                return true;
            }
        }
        return false;
    }
	
	public static boolean hitSpriteAt(int x, int y) {
		// The scan only covers indices from firstScanIndex up to spriteCount. Sprites with flag 0x80
		// are skipped, as are sprites with none of the 0x4e000 bits.
		for (int idx = firstScanIndex; idx < spriteCount; idx++) {
			if ((sprites[idx].flags & 0x80) != 0 || (sprites[idx].flags & 0x4e000) == 0) {
				continue;
			}
			int[] bounds;
			if (sprites[idx].type == 31 || sprites[idx].type == 32) {
				bounds = sprites[idx].getHitBounds();
			} else if (sprites[idx].type == 12) {
				// Kind 12 gets a 12x12 box centred on its position, written into the shared
				// sharedRect.
				bounds = makeRect(sharedRect, sprites[idx].x - 6, sprites[idx].y - 6, 12, 12);
			} else {
				bounds = sprites[idx].getBounds();
			}
			// The hit margin is 6 pixels horizontally and 12 vertically around the box.
			if (bounds == null || x < bounds[0] - 6 || x >= bounds[2] + 6 || y < bounds[1] - 12 || y >= bounds[3] + 12) {
				continue;
			}
			hitRect = bounds;
			hitIndex = idx;
			return true;
		}
		return false;
	}
	
	public static boolean isRectBlocked(int x1, int y1, int x2, int y2) {
		// Tiles are tested before sprites. On a tile hit, hitIndex is -1 and hitRect is the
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
					// hitRect is set to the shared sharedRect array, so it is overwritten by the
					// next makeRect on that array.
					makeRect(hitRect = sharedRect, col << 3, tileY1 << 3, 8, 8);
					hitIndex = -1;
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
		for (int idx = firstScanIndex; idx < spriteCount; idx++) {
			int[] bounds;
			if (!matchesFilter(sprites[idx], 0) || (bounds = sprites[idx].getBounds()) == null) {
				continue;
			}
			if (x2 > bounds[0] && x1 < bounds[2] && y2 > bounds[1] && y1 < bounds[3]) {
				hitRect = bounds;
				hitIndex = idx;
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
			resolvedX = toX;
			resolvedY = toY;
			return -1;
		}
		// The blocker index is saved here because every later isRectBlocked call overwrites
		// hitIndex and hitRect.
		int prevSprite = hitIndex;
		// Blocked: fall back to origin
		resolvedX = fromX;
		resolvedY = fromY;
		// Slide
		if (fromTx == toTx) {
			// The same pixel column means a purely vertical move. The blocker's edges are copied
			// before the side probes replace hitRect.
			int hitA = hitRect[0];
			int hitB = hitRect[2];
			if (fromMaxX - 16 < hitA && !isRectBlocked(fromMinX - 2, fromMinY, fromMaxX - 2, fromMaxY) && !isRectBlocked(hitA - 1 - 8, toMinY, hitA - 1, toMaxY)) {
				// This nudges 2 pixels sideways and stores the result back in 1/64 units, e.g.
				// fromTx=50 gives 48<<6=3072.
				resolvedX = fromTx - 2 << 6;
				return prevSprite;
			}
			// The probe right of the blocker spans hitB + 1 to hitB + 9, the mirror of the left one.
			if (fromMinX + 16 > hitB && !isRectBlocked(fromMinX + 2, fromMinY, fromMaxX + 2, fromMaxY) && !isRectBlocked(hitB + 1, toMinY, hitB + 1 + 8, toMaxY)) {
				resolvedX = fromTx + 2 << 6;
				return prevSprite;
			}
		} else if (fromTy == toTy) {
			int hitA = hitRect[1];
			int hitB = hitRect[3];
			if (fromMaxY - 16 < hitA && !isRectBlocked(fromMinX, fromMinY - 2, fromMaxX, fromMaxY - 2) && !isRectBlocked(toMinX, hitA - 1 - 8, toMaxX, hitA - 1)) {
				resolvedY = fromTy - 2 << 6;
				return prevSprite;
			}
			// The probe below the blocker spans hitB + 1 to hitB + 9, the mirror of the upper one.
			if (fromMinY + 16 > hitB && !isRectBlocked(fromMinX, fromMinY + 2, fromMaxX, fromMaxY + 2) && !isRectBlocked(toMinX, hitB + 1, toMaxX, hitB + 1 + 8)) {
				resolvedY = fromTy + 2 << 6;
				return prevSprite;
			}
		} else if (!isRectBlocked(fromMinX, toMinY, fromMaxX, toMaxY)) {
			// For a diagonal move, the code first tries keeping the old x with the new y, then the
			// new x with the old y. If both are blocked, the position stays at the origin.
			resolvedY = toY;
			return prevSprite;
		} else if (!isRectBlocked(toMinX, fromMinY, toMaxX, fromMaxY)) {
			resolvedX = toX;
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
	
	private static boolean isWalkBlocked(int x1, int y1, int x2, int y2) {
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
		hitIndex = -1;
		for (int idx = firstScanIndex; idx < spriteCount; idx++) {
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
			// sprite in index order ends up in hitRect and hitIndex. A zero-length segment never
			// crosses.
			if (best < Integer.MAX_VALUE) {
				hitRect = bounds;
				hitIndex = idx;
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
				if (sprite.type == 2)
					result = sprite.recordParams[1] == 3 && sprite.action == 0;
				return result;
			}
			case 2: {
				return sprite.type == 2;
			}
			case 3: {
				return sprite.type == 12 || sprite.type == 0 || sprite.type == 33 || sprite.type == 31
					|| sprite.type == 32 || sprite.type == 40 || sprite.type == 9
					|| (sprite.type == 2 && sprite.recordParams[1] == 3 && sprite.action == 0);
			}
			case 4: {
				return sprite.type == 2;
			}
			case 5: {
				return sprite.type == 12 || sprite.type == 0 || sprite.type == 9
					|| (sprite.type == 2 && sprite.recordParams[1] == 3 && sprite.action == 0);
			}
			case 6: {
				return sprite.type == 40 || (sprite.type == 2 && sprite.recordParams[3] == 0)
					|| (sprite.type == 2 && sprite.recordParams[1] == 3 && sprite.action == 0);
			}
			case 7: {
				if (sprite.type == 2) {
					// Mode 7 reads Actor.spellMasks indexed by recordParams[5] and action, so both must be
					// within that table.
					ok = (chapterSpellMask & Actor.spellMasks[sprite.recordParams[5]][sprite.action] & 0x1000) == 0 && sprite.recordParams[1] != 3;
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
	
	private static void applyLanguage() {
		ObjectLoader.setLanguage(languageIndex);
		ObjectLoader.setBank(6);
	}
	
	private static void drawHudText(int id, int x, int y, int anchor) {
		ObjectLoader.drawText(ObjectLoader.loadText(id, hudTextBuffer), x, y, anchor);
	}
	
	private static void showText(Model text, int x, int y) {
		ObjectLoader.drawText(text, x, y, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	private static int drawWrappedText(int id, int x, int y, int width, int anchor) {
		short[] lines = ObjectLoader.wrapText(ObjectLoader.loadText(id, hudTextBuffer), null, width);
		ObjectLoader.drawLines(ObjectLoader.loadText(id, hudTextBuffer), lines, 1, lines[0], x, y, anchor);
		return lines[0];
	}
	
	private static void drawLanguageList(Graphics graphics, int x, int y) {
		y += 7;
		ObjectLoader.setFont(textFont);
		y += 14;
		for (int row = 0; row < languageCount; row++) {
			ObjectLoader.loadText(row, 0, hudTextBuffer);
			// The selected row gets a 14 pixel band across the view and is drawn on the background
			// surface.
			if (row == languageCursor) {
				graphics.setColor(14407);
				graphics.fillRect(x - (Screen.width >> 1), y - 1, Screen.width, 14);
				ObjectLoader.setFont(titleFont);
				ObjectLoader.drawText(hudTextBuffer, x, y, Graphics.HCENTER);
				ObjectLoader.setFont(textFont);
			} else {
				ObjectLoader.drawText(hudTextBuffer, x, y, Graphics.HCENTER);
			}
			y += 14;
		}
		int slot = -1;
		if (state == 17)
			slot = 3;
		drawSoftKeys(graphics, 4, slot);
	}
	
	private static void markRequiredSheets(int mode) {
		loadIndex = 0;
		stepCount = 0;
		for (int index = 0; index < 49; index++) {
			MapLayer layer;
			if ((layer = spriteSheets[index]) != null)
				layer.flags &= ~MapLayer.REQUIRED; // Clear required flag
		}
		spriteSheets[2].flags |= MapLayer.REQUIRED; // Always required
		spriteSheets[14].flags |= MapLayer.REQUIRED; // Always required
		if (mode == 0) {
			spriteSheets[36].flags |= MapLayer.REQUIRED;
			spriteSheets[43].flags |= MapLayer.REQUIRED;
		} else if (mode == 1) {
			spriteSheets[36].flags |= MapLayer.REQUIRED;
			spriteSheets[43].flags |= MapLayer.REQUIRED;
			spriteSheets[1].flags |= MapLayer.REQUIRED;
			spriteSheets[0].flags |= MapLayer.REQUIRED;
			spriteSheets[12].flags |= MapLayer.REQUIRED;
		} else if (mode == 2) {
			spriteSheets[0].flags |= MapLayer.REQUIRED;
			spriteSheets[11].flags |= MapLayer.REQUIRED;
			spriteSheets[3].flags |= MapLayer.REQUIRED;
			spriteSheets[1].flags |= MapLayer.REQUIRED;
			spriteSheets[8].flags |= MapLayer.REQUIRED;
			spriteSheets[12].flags |= MapLayer.REQUIRED;
			spriteSheets[10].flags |= MapLayer.REQUIRED;
			spriteSheets[6].flags |= MapLayer.REQUIRED;
			if (sprites != null) {
				for (int index = 0; index < spriteCount; index++) {
					sprites[index].markSheetRequired();
				}
			}
			if (tilesetSheet >= 0) {
				spriteSheets[tilesetSheet].flags |= MapLayer.REQUIRED;
			}
		}
		// sheetLoadOrder holds pairs of a load argument and a sheet index. A sheet not required but
		// loaded (LOADED) is released. A required sheet not yet loaded adds one to stepCount.
		for (int index = 0; index < sheetLoadOrder.length; index += 2) {
			MapLayer layer;
			if (((layer = spriteSheets[sheetLoadOrder[index + 1]]).flags & MapLayer.REQUIRED) == 0) {
				if ((layer.flags & MapLayer.LOADED) != 0) {
					layer.unload();
					System.gc();
					try {
						Thread.sleep(20L);
					} catch (Exception e1) {
					}
				}
			} else if ((layer.flags & MapLayer.LOADED) == 0)
				stepCount++;
		}
	}
	
	private static void loadNextSheet() throws InterruptedException {
		if (Runtime.getRuntime().freeMemory() / 1024L < 70L) {
			System.gc();
			Thread.sleep(100L);
		}
		while (loadIndex < sheetLoadOrder.length) {
			MapLayer layer;
			// Each call loads at most one sheet, then breaks, so loading can be spread across
			// frames.
			if (((layer = spriteSheets[sheetLoadOrder[loadIndex + 1]]).flags & MapLayer.REQUIRED) == 0 || (layer.flags & MapLayer.LOADED) != 0) {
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
					layer.load(sheetLoadOrder[loadIndex]);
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
	
	private static boolean isChapterLocked(int bit) {
		if ((unlockedChapters & 1 << bit) == 0)
			return true;
		return false;
	}
	
	private static boolean isAchievementLocked(int bit) {
		if ((achievementBits & 1 << bit) == 0)
			return true;
		return false;
	}
	
	private static int loadChapter(int chapter) {
		resetSlots();
		activeModes = 0;
		player = null;
		target = null;
		guideSprite = null;
		hoverSprite = null;
		playerMode = 0;
		targetMode = 0;
		currentLevel = Integer.MIN_VALUE;
		chapterSpellMask = chapterSpellMasks[chapter];
		foundKey = Integer.MIN_VALUE;
		enabledItemMask = 29;
		currentChapter = chapter;
		if (equippedSpells == null) {
			equippedSpells = new int[3];
			equippedIndex = 0;
			int[] params;
			int length;
			if ((length = (params = equippedSpells).length) > 0)
				params[0] = -1;
			// This fills equippedSpells with -1 by doubling copies: 1, then 2 elements, clipped at
			// the length.
			for (int step = 1; step < length; step += step) {
				System.arraycopy(params, 0, params, step, length - step < step ? length - step : step);
			}
		}
		if (playMode == 1 || currentChapter == 0) {
			initItemCounts(currentChapter);
			for (int i = 0; i < defaultSpells.length; i++) {
				if ((chapterSpellMask & 1 << defaultSpells[i]) != 0)
					equippedSpells[i] = defaultSpells[i];
				else
					equippedSpells[i] = -1;
			}
		}
		try {
			// Each button has 9 shorts in chapterTable. Offsets 1, 2, 4, 5, 6 and 8 are read here and
			// in startChapter, with -1 meaning absent.
			int base = currentChapter * 9;
			// No script of an earlier chapter or try goes on; the common scripts (levelRanges row
			// 0, freed with the rest when the menu loads) are taken in again before the chapter's.
			interpreter.clear();
			loadCommonScripts();
			short[] range;
			for (int i = (range = levelRanges[currentChapter + 1])[0]; i < range[1]; i++) {
				loadScriptResource(i);
			}
			short first;
			if ((first = chapterTable[base + 1]) != -1) {
				ByteReader reader;
				int count = (reader = new ByteReader(first)).available();
				neighborCount = 0;
				objectivePlaceCount = 0;
				// Each record is 7 bytes (short, byte, short, short) and fills 4 shorts of
				// objectivePlaces.
				for (int i = 0; i < count; i += 7) {
					short objectiveNode = reader.readShort();
					int area = reader.read();
					short placeX = reader.readShort();
					short placeY = reader.readShort();
					int recordBase = objectivePlaceCount << 2;
					objectivePlaces[recordBase] = objectiveNode;
					objectivePlaces[recordBase + 1] = chapterAreas[currentChapter][area * 3];
					objectivePlaces[recordBase + 2] = placeX;
					objectivePlaces[recordBase + 3] = placeY;
					objectivePlaceCount++;
				}
				reader.close();
			}
			if (chapterTable[base + 2] != -1) {
				ByteReader reader;
				objectiveTree = new short[(reader = new ByteReader(chapterTable[base + 2])).available() >> 1];
				for (int i = 0; i < objectiveTree.length; i++) {
					objectiveTree[i] = reader.readShort();
				}
				reader.close();
				slotOffsets = new int[2];
				slotTargets = new int[2];
				slotStates = new int[2];
				slotTypes = new int[2];
				slotScripts = new int[2][];
				slotTimers = new int[2];
				// -1 marks an empty slot everywhere the slots are read; left at 0, a fresh slot
				// would own node 0.
				slotTargets[0] = slotTargets[1] = -1;
			}
			short textBank;
			if ((textBank = chapterTable[base + 8]) != -1) {
				ObjectLoader.setBank(textBank);
			}
			short entryScript;
			if ((entryScript = chapterTable[base + 4]) > 0) {
				callScript(entryScript, 0, 0);
				interpreter.flush();
			}
			System.gc();
			// Returns the chapterTable base, or -1 if any step threw.
			return base;
		} catch (Exception e1) {
			return -1;
		}
	}
	
	private static void startChapter(int chapter) {
		moreGames = null;
		resetMenuState();
		initSprites();
		clockRunning = true;
		elapsed = 0;
		spellsCast = 0;
		spellsHit = 0;
		cheatCode = 0;
		int base = loadChapter(chapter);
		initPagedText(chapterTable[base + 5], chapterTable[base + 6]);
		changeState(10);
	}
	
	private static void resumeFromSave(int chapter) {
		moreGames = null;
		foundKey = Integer.MIN_VALUE;
		resetMenuState();
		initSprites();
		loadChapter(chapter);
		if (playMode == 0)
			accessStore(1, false);
		else
			accessMemorySave(false);
		enterArea(savedArea, false);
	}

   // Serializes the current area's actors into its saved state slot.
   private static void saveCurrentState(boolean markSaved) {
      int detachedCount = 0;
      // A copy of the first 200 slots is taken so that the reordering below is only used for
      // writing and is undone at the end; the live sprite order is left as it was.
      Actor[] originalOrder = new Actor[200];
      for (int index = 0; index < 200; index++) {
         originalOrder[index] = sprites[index];
      }
      // persistent actors go to their own slot; those without a slot are moved to the end
      for (int index = 0; index < spriteCount; index++) {
         Actor actor;
         if ((actor = sprites[index]) != null && actor.isPersistent()) {
            int slot;
            // serial is one-based, so 0 means the actor has no slot of its own. Such actors
            // are packed downward from slot 199, for example the first at 199 and the second at
            // 198.
            if ((slot = actor.serial - 1) < 0) {
               slot = 199 - detachedCount++;
            }
            if (slot != index) {
               sprites[index] = sprites[slot];
               sprites[slot] = actor;
               // Step back so the actor just swapped into this index is checked in turn, not
               // skipped.
               index--;
            }
         }
      }
      Effect writer;
      (writer = new Effect()).setBuffer(stateBuffer);
      if (markSaved) {
         cacheFlags[currentLevel] = 1;
      }
      // There is one entry per saved slot. A persistent actor writes its own data, and any other
      // slot writes a single -1 byte as a placeholder, so the positions line up when read back.
      for (int index = 0; index < nextSpriteId; index++) {
         Actor actor;
         if ((actor = sprites[index]) != null && actor.isPersistent()) {
            actor.writeTo(writer);
         } else {
            writer.writeByte((byte) -1);
         }
      }
      // Detached actors follow as a count and then a kind byte plus the actor's data each. The
      // kind must come first so a reader can tell what to build before reading the rest.
      writer.writeShort((short) detachedCount);
      for (int index = 200 - detachedCount; index < 200; index++) {
         writer.writeByte((byte) sprites[index].type);
         sprites[index].writeTo(writer);
      }
      // The area buffer is reallocated only when the size changes; otherwise it is overwritten in
      // place.
      if (cacheData[currentLevel] == null || cacheData[currentLevel].length != writer.length) {
         cacheData[currentLevel] = new byte[writer.length];
      }
      System.arraycopy(writer.buffer, 0, cacheData[currentLevel], 0, writer.length);
      writer.release();
      for (int index = 0; index < 200; index++) {
         sprites[index] = originalOrder[index];
      }
   }

   private static void releaseSpriteResources() {
      mapCells = null;
      levelBytes = null;
      collisionGrid = null;
      System.gc();

      // Actors that are not pooled are reset before being dropped. Pooled ones are only unlinked
      // from sprites, because the pool keeps them for reuse.
      for (int index = 0; index < spriteCount; index++) {
         if (sprites[index] != null) {
            if (!isCarriedSprite(sprites[index])) {
               sprites[index].release();
            }
            sprites[index] = null;
         }
      }

      System.gc();
      spriteCount = 0;
      firstScanIndex = 0;
      firstUpdateIndex = 0;
      poolCount = 0;

      // pooled actors are packed to the front of the pool
      for (int index = 0; index < 200; index++) {
         if (spritePool[index] != null && isCarriedSprite(spritePool[index])) {
            Actor sprite = null;
            if (spritePool[poolCount] != null) {
               sprite = spritePool[poolCount];
            }

            spritePool[poolCount] = spritePool[index];
            if (sprite != null) {
               spritePool[index] = sprite;
            }

            poolCount++;
         }
      }

      hudAlpha = 0;
      hpDamage = 0;
   }

   static void enterArea(int linkId, boolean withTransition) {
      byte[] links = chapterAreas[currentChapter];
      int offset = 0;

      // links are stored as triples: link id, header resource, sprite resource
      int area;
      while (true) {
         if (offset >= links.length) {
            area = Integer.MIN_VALUE;
            break;
         }

         if (links[offset] == linkId) {
            area = offset / 3;
            break;
         }

         offset += 3;
      }

      // targetArea is set even when nothing matched; Integer.MIN_VALUE then marks that there is no
      // target.
      targetArea = area;
      if (area == Integer.MIN_VALUE) {
         return;
      }
      byte[] regionData = chapterAreas[currentChapter];
      // Re-entering the current area skips the arrival point and the player reset.
      if (targetArea == currentLevel) {
         postLoadState = 13;
         startFade(true, 12);
         return;
      }
      int entry = targetArea * 3;
      // The resource ids are read as signed bytes, so they range from -128 to 127.
      byte headerRes = regionData[entry + 1];
      byte spriteRes = regionData[entry + 2];
      headerResId = headerRes;
      spriteResId = spriteRes;
      postLoadState = 13;
      // Form 3 survives an area change; every other form reverts to 0 with its timer cleared.
      if (playerMode != 3) {
         playerMode = 0;
         targetMode = 0;
      }

      if (player != null) {
         player.setAction(Actor.IDLE);
      }

      setHoverTextId(-1, 0);
      if (target != null) {
         target = null;
      }

      if (withTransition) {
         startFade(true, 11);
         return;
      }
      changeState(11);
   }

   private static void loadCommonScripts() {
      short[] range;
      // Resource ids run from range[0] inclusive to range[1] exclusive.
      for (int id = (range = levelRanges[0])[0]; id < range[1]; id++) {
         loadScriptResource(id);
      }
   }

   private static void loadScriptResource(int id) {
      interpreter.loadScript(DataLoader.load(id));
   }

   public static int callScript(int function, int argument) {
      int[] args;
      (args = new int[1])[0] = argument;
      interpreter.call(function, args, 1);
      // This always returns 0, whatever the script did.
      return 0;
   }

   public static int callScript(int function, int first, int second) {
      int[] args;
      (args = new int[4])[0] = first;
      args[1] = second;
      // The two-value form always passes four arguments, with the last two set to zero.
      args[2] = 0;
      args[3] = 0;
      interpreter.call(function, args, 4);
      return 0;
   }

   /**
    * Operands are read from the stream in a fixed order for each command. Every case must consume
    * exactly its own operands, even ones it ignores, or the reads after it go out of step.
    */
   public final void executeCommand(int command, Renderer in) {
      switch (command) {
      case 1: {
         int id = in.readInt();
         int x = in.readInt();
         int y = in.readInt();
         findSpriteById(id).setLocation(x, y);
         return;
      }
      case 2: {
         Actor actor;
         if ((actor = findSpriteById(in.readInt())) != null) {
            removeSprite(actor);
            return;
         }
         break;
      }
      case 3: {
         int id = in.readInt();
         int dx = in.readInt();
         int dy = in.readInt();
         int mode = in.readInt();
         Actor actor = findSpriteById(id);
         // Id 16000 stands for the player. For it, mode only switches the player on or off, and
         // the offsets are ignored.
         if (id == 16000) {
            if (mode == 0) {
               centerOnPlayer(false);
               return;
            }
            centerOnPlayer(true);
            return;
         }
         if (mode == 0) {
            followSprite(actor, dx, dy);
            return;
         }
         panCameraTo(actor.x + dx, actor.y + dy);
         return;
      }
      case 4: {
         int id = in.readInt();
         int mask = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.flags |= mask;
            return;
         }
         break;
      }
      case 5: {
         int id = in.readInt();
         int mask = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.flags &= ~mask;
            return;
         }
         break;
      }
      case 6:
         setAttribute(in.readInt(), in.readInt(), in.readInt());
         return;
      case 7: {
         Actor actor;
         // Writes 0 back when no actor has that id.
         in.writeInt((actor = findSpriteById(in.readInt())) != null ? actor.scriptValue : 0);
         return;
      }
      case 8:
         setAttribute(in.readInt(), 1, in.readInt());
         return;
      case 9: {
         int speakerId = in.readInt();
         int textId = in.readInt();
         int kind = in.readInt();
         int mode = in.readInt();
         // -1 from the script is turned into Integer.MIN_VALUE before placing the sprite.
         if (speakerId == -1) {
            speakerId = Integer.MIN_VALUE;
         }
         openDialogWithCode(textId, kind, speakerId, mode, 0);
         return;
      }
      case 10: {
         int slot = in.readInt();
         int textId = in.readInt();
         int extraTextId = in.readInt();
         // These two operands are read only to keep the stream aligned; their values are dropped.
         in.readInt();
         in.readInt();
         // markers holds three shorts per slot (a set flag, x and y), so with six entries only
         // slots 0 and 1 fit.
         int base = slot * 3;
         objectiveSlots[base] = 1;
         objectiveSlots[base + 1] = (short) textId;
         objectiveSlots[base + 2] = (short) extraTextId;
         return;
      }
      case 11: {
         int linkId = in.readInt();
         int first = in.readInt();
         int second = in.readInt();
         int third = in.readInt();
         if (allSpritesIdle()) {
            arrivalIds[0] = first;
            arrivalIds[1] = second;
            arrivalIds[2] = third;
            switchPlayerMode(1);
            player.setAction(Actor.IDLE);
            carriedCount = 0;
            // Holds the loaded actors that move with the player into the next area, up to five.
            carriedSprites = new Actor[5];
            // actors that follow the player into the next area
            for (int index = firstScanIndex; index < spriteCount; index++) {
               Actor actor;
               if (sprites[index] != null && (actor = sprites[index]).isFollowing()) {
                  switch (actor.type) {
                  case 9:
                     actor.scriptValue = 1;
                     actor.byteVars[0] = 0;
                     actor.updateFrame();
                     break;
                  default:
                     break;
                  }
                  // Cleared so the actor is treated as slotless and carries no attachment from the
                  // area it leaves.
                  actor.serial = 0;
                  actor.linkedActor = null;
                  carriedSprites[carriedCount] = actor;
                  carriedCount++;
               }
            }
            enterArea(linkId, true);
            return;
         }
         // The operands have already been read, so refusing the transfer here still leaves the
         // stream aligned.
         openMessage(304, 201);
         return;
      }
      case 12:
         adjustCounter(in.readInt(), in.readInt());
         return;
      case 13: {
         int id = in.readInt();
         int channel = in.readInt();
         if (channel == 0) {
            infoSpeaker = id;
            infoLineRanges[0] = 0;
         }
         if (channel == 2) {
            detailSpeaker = id;
            detailLineRanges[0] = 0;
         }
         // Setting the cursor to Integer.MIN_VALUE makes playback of the newly chosen channel
         // start over.
         dialogKind = Integer.MIN_VALUE;
         return;
      }
      case 14: {
         int x = in.readInt();
         int y = in.readInt();
         int textId = in.readInt();
         int duration = in.readInt();
         Actor actor;
         (actor = obtainSprite(13)).showPopup(x, y, duration, textId);
         registerSprite(actor);
         return;
      }
      case 15:
         player.addStatus(1 << in.readInt());
         return;
      case 16:
         player.removeStatus(1 << in.readInt());
         return;
      case 17:
         if (playMode == 0) {
            // Only the story (playMode 0) unlocks the next chapter, and the chapter's achievement
            // is set only the first time.
            unlockedChapters |= 1 << currentChapter;
            if ((achievementBits & 1 << currentChapter) == 0) {
               unlockAchievement((short) currentChapter);
            }
         }
         resultsLastEntry = 0;
         resultsShownEntry = 0;
         clockRunning = false;
         clearModeFlag(12);
         clearModeFlag(2);
         setModeFlag(10);
         resetInput(0);
         fadeLevel = 0;
         return;
      case 18: {
         int offset = neighborCount;
         routeLinks[offset] = (byte) in.readInt();
         offset++;
         int count = in.readInt();
         for (int index = 0; index < count; index++) {
            routeLinks[offset + index] = (byte) in.readInt();
         }
         // every record takes five bytes
         neighborCount += 5;
         return;
      }
      case 19:
         playSound(in.readInt());
         return;
      case 20:
         setObjectiveState(1, in.readInt(), in.readInt());
         return;
      case 21:
         setObjectiveState(0, in.readInt(), in.readInt());
         return;
      case 24: {
         int id = in.readInt();
         int x = in.readInt();
         int y = in.readInt();
         Actor actor;
         (actor = new Actor(19)).configure((short) id, (short) x, (short) y, (short) x, (short) y, -1);
         actor.activate();
         registerSprite(actor);
         return;
      }
      case 25:
         startHint(1 << in.readInt(), in.readInt(), in.readInt());
         return;
      case 26: {
         int bit = in.readInt();
         in.readInt();
         endHint(1 << bit);
         return;
      }
      case 27:
         startFade(true, 13);
         return;
      case 28:
         startFade(false, 13);
         return;
      case 29: {
         int id = in.readInt();
         int targetX = in.readInt();
         int targetY = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null && actor.type == 9) {
            actor.recordParams[0] = (short) targetX;
            actor.recordParams[1] = (short) targetY;
            actor.byteVars[0] = 0;
            actor.setMode(2);
            return;
         }
         break;
      }
      case 30:
         playSoundChannel(in.readInt(), in.readInt() > 0);
         return;
      case 31:
         stopSound();
         return;
      case 32: {
         int x = in.readInt();
         int y = in.readInt();
         if (in.readInt() == 0) {
            focusCamera(x, y);
            return;
         }
         panCameraTo(x, y);
         return;
      }
      case 33: {
         int textId = in.readInt();
         setModeFlag(11);
         startFade(false, 14);
         initPagedText(-1, textId);
         return;
      }
      case 34: {
         int id = in.readInt();
         int enabled;
         if ((enabled = in.readInt()) == 1 && !allSpritesIdle()) {
            openMessage(304, 201);
            return;
         }
         findSpriteById(id).setEnabled(enabled != 0);
         return;
      }
      case 35: {
         int id = in.readInt();
         int x = in.readInt();
         int y = in.readInt();
         findSpriteById(id).setPosition(x, y);
         return;
      }
      case 36: {
         int id = in.readInt();
         int value = in.readInt();
         findSpriteById(id).setSequence(value);
         return;
      }
      case 37: {
         int id = in.readInt();
         int value = in.readInt();
         findSpriteById(id).setFrameIndex(value);
         return;
      }
      case 38: {
         int id = in.readInt();
         int value = in.readInt();
         findSpriteById(id).setDepth(value);
         return;
      }
      case 40: {
         int id = in.readInt();
         int value = in.readInt();
         findSpriteById(id).setLinkedSpriteId(value);
         return;
      }
      case 41: {
         int firstId = in.readInt();
         int secondId = in.readInt();
         Actor first = findSpriteById(firstId);
         Actor second;
         int dx = (second = findSpriteById(secondId)).x - first.x;
         int dy = second.y - first.y;
         // squared distance between the two actors
         in.writeInt(dx * dx + dy * dy);
         return;
      }
      case 42: {
         int x = in.readInt();
         int y = in.readInt();
         int duration = in.readInt();
         focusX = 0;
         focusY = 0;
         // The camera is panned so the point ends up centred. For example, with a width of 240 and
         // x at 500, the view pans to 380.
         clampScroll(x - Screen.width / 2, y - Screen.height / 2);
         panStepsLeft = duration;
         cameraMode = 4;
         return;
      }
      case 43:
         player.setEquipped(in.readInt());
         return;
      case 44: {
         int firstId = in.readInt();
         int secondId = in.readInt();
         int linkId = in.readInt();
         Actor first = findSpriteById(firstId);
         Actor second = findSpriteById(secondId);
         findSpriteById(linkId).link(first, second);
         return;
      }
      case 45:
         requestPlayerMode(in.readInt());
         return;
      case 46: {
         int id = in.readInt();
         int direction = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            if (target != null) {
               target.setTargeted(false);
            }
            target = actor;
            player.faceTowards(target.x, target.y);
         }
         // The direction is applied even when no actor with that id exists. Any earlier focused
         // actor is deselected first.
         player.setDirection(direction);
         return;
      }
      case 48:
         unlockAchievement((short) in.readInt());
         return;
      case 49: {
         int bit = 1 << in.readInt();
         // Bits in blockedEventFlags can never be set by this command, though clearing them still
         // works.
         if ((disabledFlags & bit) == 0) {
            enabledFlags |= bit;
         }
         return;
      }
      case 50:
         enabledFlags &= ~(1 << in.readInt());
         return;
      case 51:
         if (in.readInt() > 0) {
            letterboxTarget = 32;
            letterboxStep = 8;
            setModeFlag(9);
            return;
         }
         letterboxTarget = 0;
         letterboxStep = -8;
         setModeFlag(9);
         return;
      case 52:
         if (in.readInt() > 0) {
            hudBarDirty = true;
            // hudBarDirty ends up true on both paths; only the cinematic flag and the scroll mode
            // differ.
            cinematic = true;
            cameraMode = 6;
            return;
         }
         hudBarDirty = true;
         cinematic = false;
         cameraMode = 0;
         return;
      case 53: {
         saveCurrentState(true);
         if (playMode == 0) {
            accessStore(1, true);
         } else {
            accessMemorySave(true);
         }
         Actor actor = obtainSprite(13);
         int x = viewX + Screen.width >> 1;
         int y = viewY + Screen.height >> 1;
         if (player != null) {
            x = player.x;
            // The effect is raised 26 units above the player's position when a player exists.
            y = player.y - 26;
         }
         actor.showPopup(x, y, 20, 184);
         registerSprite(actor);
         return;
      }
      case 54: {
         int id = in.readInt();
         int targetId = in.readInt();
         Actor actor = findSpriteById(id);
         Actor target = findSpriteById(targetId);
         if (actor != null && target != null) {
            if (actor.type == 9) {
               actor.setMode(1);
               actor.follow(target);
               return;
            }
            if (actor.type == 0) {
               actor.faceTowards(target.x, target.y);
               actor.setAction(Actor.IDLE);
               // Forms 1 and 2 use a separate animation set that starts at 36 instead of 4, each
               // offset by the actor's first int var.
               if (playerMode != 1 && playerMode != 2) {
                  actor.setAnim(Actor.ANIM_IDLE + actor.byteVars[0]);
                  return;
               }
               actor.setAnim(36 + actor.byteVars[0]);
               return;
            }
         }
         break;
      }
      case 56: {
         int id = in.readInt();
         int value = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.recordParams[15] = (short) value;
         }
         break;
      }
      default:
         break;
      }
   }

   public final int queryValue(int key) {
      int value = 0;
      switch (key) {
      case 1:
         // This reports 1 once busyTimer has run down to zero or below.
         value = fadeLevel <= 0 ? 1 : 0;
         break;
      // The key bits are GameScreen's own (tick fills them).
      case 2:
         // held
         value = heldKeys;
         break;
      case 3:
         // pressed in this tick
         value = pressedKeys;
         break;
      default:
         break;
      }
      return value;
   }

   private static void setAttribute(int id, int attribute, int value) {
      switch (attribute) {
      // Attribute 0 ignores id and always writes to the player.
      case 0:
         player.scriptValue = value;
         return;
      // Attribute 1 means something different for each actor kind. Kinds that are not listed below
      // store the value in data.
      case 1: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            if (actor.type == 0) {
               actor.setAction(value);
               return;
            }
            if (actor.type == 2) {
               actor.setLinkedSpriteId(value);
               return;
            }
            if (actor.type == 12) {
               actor.setVariant(value);
               return;
            }
            if (actor.type == 9) {
               actor.setMode(value);
               return;
            }
            if (actor.type == 31) {
               actor.setPhase(value);
               return;
            }
            actor.scriptValue = value;
            return;
         }
         break;
      }
      case 2: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.setLocation(value, actor.y);
            return;
         }
         break;
      }
      case 3: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.setLocation(actor.x, value);
            return;
         }
         break;
      }
      case 4: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            // For the player, the value is applied through placeAt at the current position rather
            // than through setElevation.
            if (id == 16000) {
               player.placeAt(player.x, player.y, value);
               return;
            }
            actor.setElevation(value);
            return;
         }
         break;
      }
      case 5: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.setAnim(value);
            return;
         }
         break;
      }
      case 6: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.speed = value;
            return;
         }
         break;
      }
      case 7: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.priority = value;
            return;
         }
         break;
      }
      // Attribute 8 is global and ignores id.
      case 8:
         dialogAnswer = value;
         break;
      default:
         break;
      }
   }

   public static void startPullSpell() {
      spellPhase = 0;
   }
    
    /**
     * A state machine on spellPhase. State 0 shows a popup, state 1 pulls the target to the
     * player's anchor, and state 2 collects it. Every state requires a type-19 target; without
     * one, it recentres on the player and sets action 7.
     */
    public static void updatePullSpell() {
        switch (spellPhase) {
            case 0:

                if (target == null || target.type != 19) {
                    centerOnPlayer(false);
                    player.setAction(Actor.END);
                    break;
                }
                Actor obj = obtainSprite(13);

                if (target.type == 19) {
                    obj.showPopup(player.x, player.y - 26, 10, 237);

                    // data[0] indexes itemIds, so it must be 0..21 here.
                    obj.setItemLabel(itemIds[target.byteVars[0]], 1, target.byteVars[3]);
                } else {
                    obj.showPopup(player.x, player.y - 26, 10, 237);
                }
                registerSprite(obj);

                spellPhase = 1;
                break;
            case 1:

                if (target == null || target.type != 19) {
                    centerOnPlayer(false);
                    player.setAction(Actor.END);
                    break;
                }
                int plIndex = spriteSheets[player.sheet].frameIndex(player.animation, player.frameOffset);
                int[] coords = spriteSheets[player.sheet].anchor(plIndex, player.x, player.y);

                int dx = coords[0] - target.x;
                int dy = coords[1] - target.y;

                if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                    spellPhase = 2;

                    playSound(9);
                    break;
                }

                // step size shrinks with the distance to the player
                int stepScale = 40960 / (sqrt((dx * dx + dy * dy) << 6) << 3);

                // The step is about 10 units along the line to the anchor, whatever the distance.
                // For dx=30, dy=40: isqrt(160000)=400, 400<<3=3200, 40960/3200=12, so the target
                // moves by (360>>6, 480>>6) = (5, 7). The check above guarantees a distance of at
                // least 10, so the divisor is never zero.
                target.x += (dx * stepScale) >> 6;
                target.y += (dy * stepScale) >> 6;
                break;
            case 2:
                if (target != null && target.type == 19) {
                    byte itemData[];

                    // A negative data[0] leaves the counter and the target untouched.
                    if ((itemData = target.byteVars)[0] >= 0) {
                        adjustCounter(itemData[0], itemData[3]);
                        removeSprite(target);
                    }
                    centerOnPlayer(false);
                    player.setAction(Actor.END);
                } else {
                    centerOnPlayer(false);
                    player.setAction(Actor.END);
                }
        }
    }
    
    public static void startMoveSpell() {
        spellPhase = 0;
        followSprite(target, 0, 0);

        playSound(7);        
    }

    /**
     * A type-2 target with values[5] >= 0 gets -449 and 64,64,64,0; otherwise it gets 0,0,0,64.
     * spellPhase is set to 3 before the target is dropped.
     */
    public static void finishMoveSpell() {
        if (target == null) {
            return;
        }

        if (target.attrs == null) {
            return;
        }

        if (target.type != 2) {
            return;
        }

        int targetValues[];

        if ((targetValues = target.attrs)[5] >= 0) {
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
        spellPhase = 3;

        target.setActive(false);

        target = null;
        centerOnPlayer(false);
        player.setAction(Actor.END);
    }

    public static void updateMoveSpell() {
        int[] values = null;
        short[] attributes = null;
        byte data[] = null;

        // A missing target, or one of another type, forces state 3. This ensures the null arrays
        // are never indexed by the cases below.
        if (target == null || target.type != 2) {
            values = null;
            attributes = null;
            data = null;
            spellPhase = 3;
        } else {
            values = target.attrs;
            attributes = target.recordParams;
            data = target.byteVars;
        }

        switch (spellPhase) {
            case 0:
                target.prepare();

                values[6] = 64;
                values[7] = 64;
                values[8] = 64;
                values[9] = 0;

                data[6] = 3;
                data[7] = 0;
                data[8] = 32;

                values = player.attrs;
                int x = target.x;
                int y = target.y;

                values[4] = x;
                values[5] = y;

                Actor obj = obtainSprite(13);
                obj.showPopup(player.x, player.y - 26, 10, 239);
                registerSprite(obj);
                spellPhase = 1;
                break;
            case 1:

                int dx = 0;
                int dy = 0;

                if (player.faceTowards(target.x, target.y)) {
                    int frame = player.frameOffset;
                    player.setAnim(Actor.ANIM_SPELL + player.byteVars[0]);
                    player.frameOffset = frame;
                }

                if (target.status != 1) {
                    values[9] = 256;
                    spellPhase = 3;
                }

                dx = values[3];
                dy = values[4];

                int dz = values[5];

                // attributes[1] must be nonzero. For attributes[1]=64: 64 + 4096/64 = 128 per
                // tick, so a held direction reaches the ±1024 limit in 8 ticks.
                int accel = 64 + (1024 << 2) / attributes[1];

                if ((heldKeys & Actor.KEY_LEFT) != 0) {
                    dx = Math.max(-1024, dx - accel);
                }

                if ((heldKeys & Actor.KEY_RIGHT) != 0) {
                    dx = Math.min(1024, dx + accel);
                }

                if ((heldKeys & Actor.KEY_UP) != 0) {
                    dy = Math.max(-1024, dy - accel);
                }

                if ((heldKeys & Actor.KEY_DOWN) != 0) {
                    dy = Math.min(1024, dy + accel);
                }

                // Reaching the limit on either axis ends the move, writing the same 0,0,0,64
                // pattern that finishMoveSpell uses.
                if (Math.abs(dx) >= 1024 || Math.abs(dy) >= 1024) {
                    values[6] = 0;
                    values[7] = 0;
                    values[8] = 0;
                    values[9] = 64;

                    spellPhase = 3;
                }

                if (isKeyPressedCopy(Actor.KEY_FIRE)) {
                    dz = -449;

                    spellPhase = 2;
                }

                values[3] = dx;
                values[4] = dy;
                values[5] = dz;

                // The target's values are written above, before the player's array is reused here.
                values = player.attrs;

                // Fades from 250 towards 0 as the larger offset grows. For an offset of 512: 250 -
                // 131072/1024 = 122. The result is clamped at 0.
                int shade = Math.max(0, 250 - ((256 * Math.max(Math.abs(dx), Math.abs(dy))) / 1024));

                // Packs 0xFF in the top byte and val in the two lower bytes.
                values[3] = (0xFF << 16) | (shade << 8) | (shade);
                break;
            case 2:
                // Waits while values[2]>>6 is positive, then falls through into case 3 to share
                // its cleanup.
                if (((values != null) ? values[2] >> 6 : 0) > 0) {
                    return;
                }
            case 3:
                centerOnPlayer(false);
                player.setAction(Actor.END);
                break;
        }
    }

    /**
     * aimTimer counts 7 ticks in state 1 of updateAimSpell before tracking starts.
     */
    public static void startAimSpell() {
        progress = 0;
        aimTimer = 7;
        accelY = accelX = 0;

        spellPhase = 0;

        GameScreen.setModeFlag(0);

        playSound(6);
    }

    public static void updateAimSpell() {
        if (target == null || target.type != 2) {
            spellPhase = 4;

            GameScreen.playSound(8);
            // With no target the spell ends here, with the same cleanup as case 4 below; going on
            // would read target.x and throw on every frame, leaving the player stuck in the spell.
            player.setAction(Actor.END);
            clearModeFlag(0);
            if (jumpAllowed) {
                GameScreen.setModeFlag(2);
                jumpAllowed = false;
            }
            return;
        }

        int playerValues[] = player.attrs;

        int dx = target.x - viewX;
        int dy = target.y - viewY;

        int offX = 0;
        int offY = 0;

        // Keeps the drawn target at least 24 pixels inside the viewport. For example, dx=10 gives
        // offX=14. drawTargetRing repeats this calculation, and the two must stay in step.
        if (dx < 24) {
            offX = 24 - dx;
        } else if (dx > Screen.viewWidth - 24) {
            offX = (Screen.viewWidth - 24) - dx;
        }

        if (dy < 24) {
            offY = 24 - dy;
        } else if (dy > Screen.viewHeight - 24) {
            offY = (Screen.viewHeight - 24) - dy;
        }

        switch (spellPhase) {
            case 0:

                spellPhase = 1;

                Actor obj = obtainSprite(13);
                obj.showPopup(player.x, player.y - 26, 10, 238);
                registerSprite(obj);

                playerValues[4] += offX;
                playerValues[5] += offY;
                break;
            case 1:
                if (--aimTimer == 0) {
                    spellPhase = 2;
                }
                break;
            case 2:

                if (aimTimer == 0) {
                    // Every 25 ticks a new random drift velocity is chosen. For attributes[4]=80:
                    // (20 + 0..79) / 25 gives 0..3 per axis, with a random sign.
                    aimTimer = 25;

                    int driftRange = 20;
                    int driftMin = 0;

                    if (GameScreen.randomInt(100) <= 100) {
                        driftRange = target.recordParams[4];
                        driftMin = 20;
                    }
                    velX = (driftMin + GameScreen.randomInt(driftRange)) / 25;
                    velY = (driftMin + GameScreen.randomInt(driftRange)) / 25;

                    if (GameScreen.randomInt(2) == 0) {
                        velX = -velX;
                    }

                    if (GameScreen.randomInt(2) == 0) {
                        velY = -velY;
                    }
                }
                aimTimer--;

                // Reversing direction first halves the opposite acceleration. Each axis is clamped
                // to -4..4 and decays by halving when no direction is held.
                if ((heldKeys & Actor.KEY_LEFT) != 0) {
                    if (accelX > 0) {
                        accelX /= 2;
                    }

                    if (--accelX < -4) {
                        accelX = -4;
                    }

                } else if ((heldKeys & Actor.KEY_RIGHT) != 0) {
                    if (accelX < 0) {
                        accelX /= 2;
                    }

                    if (++accelX > 4) {
                        accelX = 4;
                    }
                } else {
                    accelX /= 2;
                }

                if ((heldKeys & Actor.KEY_UP) != 0) {
                    if (accelY > 0) {
                        accelY /= 2;
                    }

                    if (--accelY < -4) {
                        accelY = -4;
                    }
                } else if ((heldKeys & Actor.KEY_DOWN) != 0) {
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
                } else if (aimTimer % 2 == 0) {
                    progress--;
                }

                // Success comes at attributes[3], failure at 0.
                if (progress == target.recordParams[3]) {
                    spellPhase = 3;
                    break;
                // A miss on an even tick can take progress from 0 to -1, where == 0 would never
                // hold and the spell would go on for ever; so at or below 0 it fails.
                } else if (progress <= 0) {
                    spellPhase = 4;

                    playSound(8);
                }
                break;
            case 3:
                target.setStatus(5);

                playSound(5);

                target.setEnabled(false);
            // Falls through so success and failure share the same cleanup.
            case 4:
                player.setAction(Actor.END);

                clearModeFlag(0);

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
    static void drawTargetRing(Graphics g) {
        if (target == null || target.type != 2) {
            return;
        }

        // attributes[3] must be nonzero. For progress 5 of 20 the sweep is 90 degrees.
        int sweep = 360 * progress / target.recordParams[3];

        int dx = target.x - viewX;
        int dy = target.y - viewY;
        int offX = 0;
        int offY = 0;

        if (dx < 24) {
            offX = 24 - dx;
        }
        if (dx > Screen.viewWidth - 24) {
            offX = Screen.viewWidth - 24 - dx;
        }
        if (dy < 24) {
            offY = 24 - dy;
        } else if (dy > Screen.viewHeight - 24) {
            offY = Screen.viewHeight - 24 - dy;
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

        int playerValues[] = player.attrs;

        spriteSheets[34].drawFrame(0, dx, dy, 0);

        g.setColor(0xFFFFFF);

        // Five parallel 13-pixel diagonals, offset by -2..2, form a thick stroke at the aim point
        // in screen coordinates.
        for (int offset = -2; offset <= 2; ++offset) {
            g.drawLine(playerValues[4] - viewX + offset, playerValues[5] - viewY + offset, playerValues[4] - viewX + offset + 13, playerValues[5] - viewY + offset + 13);
        }
    }

    /**
     * Weapon flags not listed leave data[7] at 0.
     */
    public static void setWeapon(int spellMask) {

        weapon = spellMask;  

        player.byteVars[7] = 0;

        switch (spellMask) {
            case 0x0002:
                player.byteVars[7] = 8;
                break;
            case 0x0001:
                player.byteVars[7] = 1;
                break;
            case 0x0004:
                player.byteVars[7] = 4;
                break;
            case 0x0008:
                player.byteVars[7] = 20;
                break;
            case 0x00080:
                player.byteVars[7] = 4;
                break;
            case 0x0010:
                player.byteVars[7] = 12;
                break;
        }
    }

    public static void playAttackEffect() {
        Actor obj = obtainSprite(11);

        int index = spriteSheets[player.sheet].frameIndex(player.animation, player.frameOffset);

        int coords[] = spriteSheets[player.sheet].anchor(index, player.x, player.y);

        int x = coords[0];
        int y = coords[1] + 29;

        int endHeight = 29;
        int projectileAnim = 13;

        switch (weapon) {
            case 0x0002:
                projectileAnim = 1;
                break;
            case 0x0001:
                projectileAnim = 2;
                break;
            case 0x0004:
                projectileAnim = 25;
                break;
            case 0x0008:
                projectileAnim = 17;
                break;
            case 0x0080:
                projectileAnim = 23;
                break;
            case 0x0010:
                projectileAnim = 14;
                break;
            case 0x0020:
                projectileAnim = 12;
                break;
            case 0x0040:
                projectileAnim = 13;
                break;
            case 0x0200:
                projectileAnim = 30;
                break;
            case 0x2000:
                projectileAnim = 16;
                break;
        }

        // For target types 31 and 32, the projectile's end height is 0 instead of 29.
        if (target != null && (target.type == 31 || target.type == 32)) {
            endHeight = 0;
        }

        int[] playerValues = player.attrs;

        obj.initProjectile(projectileAnim, x, y, 29, playerValues[4], playerValues[5], endHeight, 16000);

        registerSprite(obj);

        spellsCast++;

        if (target != null && target.type == 12) {
            target.attachProjectile(obj);
        }

        // The weapon's lowest set bit must be below 18 to index spellNameIds.
        int spellNameId = spellNameIds[lowestSetBit(weapon)];

        if (spellNameId != -1) {
            obj = obtainSprite(13);

            // px carries the y coordinate and py the x coordinate. showPopup receives them in x, y
            // order.
            int popupY = player.y - 26;
            int popupX = player.x;

            // no room above the player: show the popup beside it instead
            if ((popupY - (viewY) - 22) < 0) {
                popupY = player.y;

                // The popup is placed on the side of the player nearer the screen centre.
                if (popupX - (viewX) > (Screen.width >> 1)) {
                    popupX -= 29;
                } else {
                    popupX += 29;
                }
            }

            obj.showPopup(popupX, popupY, 10, spellNameId);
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
     * objectivePlaces holds 4-short records: key, goal node, x, y. When no record has the key, foundKey
     * and foundIndex stay MIN_VALUE.
     */
    private static void setGuideObjective(int nodeId) {
        foundKey = foundIndex = Integer.MIN_VALUE;

        int length = objectivePlaceCount * 4;

        for (int idx = 0; idx < length; idx += 4) {
            if (objectivePlaces[idx] == nodeId) {
                foundKey = nodeId;
                foundIndex = idx;

                break;
            }
        }
        // Must run before computeRoute, which returns early while both aim coordinates are already
        // set.
        clearRoute();

        computeRoute();
    }

    private static void clearRoute() {
        aimX = aimY = Integer.MIN_VALUE;

        route = null;
    }

    /**
     * Does nothing once an aim point exists. It needs a level and a found record.
     */
    private static void computeRoute() {
        if (aimX != Integer.MIN_VALUE && aimY != Integer.MIN_VALUE) {
            return;
        }
        if (currentLevel == Integer.MIN_VALUE) {
            return;
        }
        aimX = aimY = Integer.MIN_VALUE;

        if (foundIndex < 0 || sprites == null) {
            return;
        }

        // chapterAreas[currentChapter] stores 3 bytes per level, and the first of them is the start node.
        byte startNode = chapterAreas[currentChapter][currentLevel * 3];

        short goalNode = objectivePlaces[foundIndex + 1];

        if (startNode != goalNode) {
            byte origin = startNode;

            // breadth-first search over the node graph, remembering each node's predecessor
            int[] q = new int[100];
            
            int qHead = 0;
            int qTail = 0;

            // Node ids index prev directly, so every id in neighbors and objectivePlaces must be 0..127.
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
                    if (routeLinks[pos] == node) {
                        entry = pos;
                        break;
                    }
                }
                if (entry != -1) {
                    int first = (entry + 1);
                    for (int slot = 0; slot < 4; slot++) {
                        byte next;
                        if ((next = routeLinks[first + slot]) == -1) {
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
                for (int idx = firstUpdateIndex; idx < spriteCount; idx++) {
                    Actor actor;

                    if ((actor = sprites[idx]).type != 7) {
                        continue;
                    }

                    if (actor.recordParams[4] != 2011) {
                        continue;
                    }

                    if (actor.attrs[0] == firstStep) {
                        aimX = actor.x + (actor.recordParams[1] >> 1);
                        aimY = actor.y + (actor.recordParams[2] >> 1);

                        break;
                    }
                }
            }
        } else {
            // Start and goal are the same node, so aim straight at the coordinates stored in the
            // table record.
            aimX = objectivePlaces[foundIndex + 2];
            aimY = objectivePlaces[foundIndex + 3];
        }
        route = null;

        route = findPath(player.x, player.y, aimX, aimY);
    }

    /**
     * Scans pairs from the end and returns the index of the last pair that fails isWalkBlocked, or -1
     * if none does. For an odd length, the final element is ignored.
     */
    public static int lastVisibleWaypoint(short[] waypoints, int x, int y) {
        int offset = -1;

        for (int i = waypoints.length - 2; i >= 0; i -= 2) {
            if (!GameScreen.isWalkBlocked(x, y, waypoints[i + 1], waypoints[i])) {
                offset = i;
                break;
            }
        }
        return offset;
    }

    /**
     * The result is head followed by array[start..]. start must be at most array.length; when
     * it equals the length, the result is a copy of head.
     */
    public static short[] replaceHead(short[] array, short[] head, int start) {
        short[] newArray = new short[head.length + array.length - start];

        //copy head to the front of the new array
        System.arraycopy(head, 0, newArray, 0, head.length);

        //append the elements of array from start onwards after it
        for (int i = head.length; i < newArray.length; i++) {
            newArray[i] = array[start + (i - head.length)];
        }

        return newArray;
    }

	private static void handleOptionKeys() {
		if (isKeyPressed(Actor.KEY_UP)) {
			// Adding 5 before the modulo keeps the result in 0..4, because Java's % keeps the sign
			// of the left operand. For example, from 0 this gives (0 - 1 + 5) % 5 = 4.
			optionRow = (optionRow - 1 + 5) % 5;
			// Rows that paintOptionRows does not draw are stepped over (see isOptionShown).
			while (!isOptionShown(optionRow)) {
				optionRow = (optionRow - 1 + 5) % 5;
			}
			resetInput(0);
		} else if (isKeyPressed(Actor.KEY_DOWN)) {
			optionRow = (optionRow + 1) % 5;
			while (!isOptionShown(optionRow)) {
				optionRow = (optionRow + 1) % 5;
			}
			resetInput(0);
		} else if (isKeyHeld(4144)) {
			resetInput(0);
			switch (optionRow) {
				case 0:
					setSoundOn(!isSoundOn());
					if (inPauseMenu) {
						playSound(9);
					} else {
						playSoundChannel(3, true);
					}
					break;
				case 1:
					if (!isVibrationOn()) {
						optionBits = (byte) (optionBits | 2);
					} else {
						optionBits = (byte) (optionBits & ~2);
					}

					vibrateFor(100);
					break;
				case 2:
					hintsOn = !hintsOn;
					break;
				case 3:
					// The language list (state 17) opens on the language in use.
					languageCursor = languageIndex >= 0 ? languageIndex : 0;
					changeState(17);
					break;
				case 4:
					changeState(18);
					break;
			}
		}
	}

	/**
	 * Options rows 0-2 (sound, vibration, hints) always show; 3 (language) and 4 (delete save)
	 * only in the main menu's options (not in-game, state 14), and 4 only when a save exists.
	 */
	private static boolean isOptionShown(int row) {
		return row < 3 || state != 14 && (row == 3 || savedChapter != -1);
	}

	private static void paintOptions(Graphics g) {
		clearScreen(g);
		if (Screen.height > Screen.viewHeight) {
			g.setColor(0);
			g.fillRect(0, Screen.viewHeight, Screen.width, Screen.height - Screen.viewHeight);
		}

		ObjectLoader.setFont(textFont);
		int width = maxTextWidth(optionTextIds);
		int height = 56;
		// One extra 14 px row for each of entries 3 and 4 that paintOptionRows draws.
		if (isOptionShown(3)) {
			height += 14;
		}
		if (isOptionShown(4)) {
			height += 14;
		}

		spriteSheets[36].drawFrame(0, 0, 0, 0);
		spriteSheets[43].drawFirstFrame(languageIndex >= 0 ? languageIndex : 0, Drawable2.LOGO_X, 25, 1);
		MapLayer sheet = spriteSheets[2];
		int centerX = width >> 1;
		fillRect(g, -436207616, 0, 95, width, 12);
		fillRect(g, -1442840576, 0, 107, width, height);
		sheet.drawFrame(4, Screen.width >> 1, 95, 1);
		sheet.drawFrame(4, Screen.width >> 1, 107, 1);
		sheet.drawFrame(4, Screen.width >> 1, 107 + height, 1);
		ObjectLoader.setFont(titleFont);
		drawHudText(167, centerX, 97, Graphics.HCENTER);
		paintOptionRows(g, centerX, 95);
	}

	private static void paintOptionRows(Graphics g, int x, int y) {
		y += 7;
		ObjectLoader.setFont(textFont);
		y += 14;
		g.setColor(14407);
		// The highlight bar covers the row at optionRow (rows are 14 px apart), starts 1 px above
		// the text and spans the full width, since x is the centre.
		g.fillRect(x - (Screen.width >> 1), y + 14 * optionRow - 1, Screen.width, 14);
		ObjectLoader.setFont(optionRow == 0 ? highlightFont : textFont);
		drawHudText(isSoundOn() ? 191 : 190, x, y, Graphics.HCENTER);
		y += 14;
		ObjectLoader.setFont(optionRow == 1 ? highlightFont : textFont);
		drawHudText(isVibrationOn() ? 194 : 193, x, y, Graphics.HCENTER);
		y += 14;
		ObjectLoader.setFont(optionRow == 2 ? highlightFont : textFont);
		drawHudText(hintsOn ? 359 : 360, x, y, Graphics.HCENTER);
		if (isOptionShown(3)) {
			y += 14;
			ObjectLoader.setFont(optionRow == 3 ? highlightFont : textFont);
			drawHudText(3, x, y, Graphics.HCENTER);
		}
		if (isOptionShown(4)) {
			y += 14;
			ObjectLoader.setFont(optionRow == 4 ? highlightFont : textFont);
			drawHudText(180, x, y, Graphics.HCENTER);
		}

		drawSoftKeys(g, 4, 3);
	}

	private static void buildHelpText() {
		int width = ObjectLoader.loadText(361, null).length()
			+ ObjectLoader.loadText(362, null).length()
			+ ObjectLoader.loadText(217, null).length() + 4;
		// The capacity is the three text lengths plus 4 for the two "||" separators.
		Model label = new Model(width, 0);
		label.append(ObjectLoader.loadText(361, null));
		label.append("||");
		label.append(ObjectLoader.loadText(362, null));
		label.append("||");
		label.append(ObjectLoader.loadText(217, null));
		initScroll(label, Screen.textWidth, Screen.textHeight);
	}

	private static void paintHelp(Graphics g) {
		clearWithTitle(g, 168, -1, 3);
		paintScrollArrows(Screen.boxTop, Screen.boxHeight);
		paintScroll(Screen.width >> 1, Screen.boxTop, Screen.boxHeight, Screen.textHeight);
	}

	private static void initPagedText(int titleId, int textId) {
		pageTitleId = titleId;
		ObjectLoader.loadText(textId, pageText);
		ObjectLoader.setFont(textFont);
		pageLineHeight = ObjectLoader.getFontHeight();
		pageLines = ObjectLoader.wrapText(pageText, null, pageWrapWidth);
		// Element 0 of the wrapped widths holds the line count, so text lines are numbered from 1.
		totalLines = pageLines[0];
		visibleLines = listHeight / pageLineHeight;
		pageIndex = 0;
		firstVisible = 1;
		// lastPage is the zero-based index of the last page, not the number of pages. With 25
		// lines and 10 per page: 25 / 10 - 1 = 1, and the remainder 5 raises it to 2, so pages are
		// 0..2. listHeight must hold at least one line, or visibleLines is 0 and this divides by
		// zero.
		lastPage = totalLines / visibleLines - 1;
		if (totalLines % visibleLines != 0) {
			lastPage++;
		}

		if (firstVisible + (visibleLines - 1) > totalLines) {
			visibleLines = totalLines % visibleLines;
		}

	}

	private static void handlePageKeys() {
		if (isKeyPressedCopy(Actor.KEY_LEFT)) {
			if (--pageIndex < 0) {
				pageIndex = 0;
			}

			visibleLines = listHeight / pageLineHeight;
			// firstVisible is 1-based. With 10 lines per page, page 2 starts at line 21.
			firstVisible = pageIndex * visibleLines + 1;
			// The last page shows only the leftover lines. With 25 lines, page 2 starts at 21 and
			// shows 25 % 10 = 5 lines.
			if (firstVisible + (visibleLines - 1) > totalLines) {
				visibleLines = totalLines % visibleLines;
			}
		}

		if (isKeyPressedCopy(Actor.KEY_RIGHT)) {
			if (++pageIndex > lastPage) {
				pageIndex = lastPage;
			}

			visibleLines = listHeight / pageLineHeight;
			firstVisible = pageIndex * visibleLines + 1;
			if (firstVisible + (visibleLines - 1) > totalLines) {
				visibleLines = totalLines % visibleLines;
			}
		}

	}

	private static void drawPagedText(Graphics g) {
		try {
			MapLayer.setGraphics(g);
			int offsetY = topOffset;
			spriteSheets[2].drawFrame(4, Screen.width >> 1, offsetY, 0);
			spriteSheets[2].drawFrame(4, Screen.width >> 1, Screen.height - offsetY + (pageLineHeight >> 1), 0);
			if (pageTitleId != -1) {
				ObjectLoader.setFont(titleFont);
				drawWrappedText(pageTitleId, Screen.width >> 1, 16, Screen.width, Graphics.HCENTER);
			}

			ObjectLoader.setFont(textFont);
			// a single short page is centred vertically
			if (lastPage == 0 && visibleLines <= listHeight / pageLineHeight >> 1) {
				// The half-page test above parses as (listHeight / pageLineHeight) >> 1. The block
				// starts above the screen centre by half its line count in rows.
				drawY = (Screen.height >> 1) - pageLineHeight * (visibleLines >> 1);
			} else {
				drawY = offsetY + pageLineHeight;
			}

			ObjectLoader.drawLines(pageText, pageLines, firstVisible, visibleLines, Screen.width >> 1, drawY - 8, Graphics.HCENTER);
			offsetY -= 12;
			int k;
			int selectedX;
			if (lastPage > 0) {
				for (k = 0; k <= lastPage; ++k) {
					// Page dots are 14 px apart and centred. With lastPage 2 on a 240 px screen
					// they sit at x = 106, 120 and 134.
					selectedX = (Screen.width >> 1) - (lastPage * 14 >> 1) + k * 14;
					spriteSheets[2].drawAnimation(3, 0, selectedX, Screen.height - offsetY + 4, 0);
				}

				k = (Screen.width >> 1) - (lastPage * 14 >> 1) + 14 * pageIndex;
				spriteSheets[2].drawAnimation(2, 0, k, Screen.height - offsetY + 4, 0);
			}

			if (lastPage > 0) {
				if (pageIndex != 0) {
					// The arrows sit 12 px outside the first and last dot. Frames 12 and 11 are
					// used while more pages lie that way, and 18 and 17 at the ends.
					spriteSheets[2].drawFrame(12, (Screen.width >> 1) - (lastPage * 14 >> 1) - 12, Screen.height - offsetY + 4, 0);
				} else {
					spriteSheets[2].drawFrame(18, (Screen.width >> 1) - (lastPage * 14 >> 1) - 12, Screen.height - offsetY + 4, 0);
				}

				if (pageIndex != lastPage) {
					spriteSheets[2].drawFrame(11, (Screen.width >> 1) - (lastPage * 14 >> 1) + 12 + 14 * lastPage, Screen.height - offsetY + 4, 0);
				} else {
					spriteSheets[2].drawFrame(17, (Screen.width >> 1) - (lastPage * 14 >> 1) + 12 + 14 * lastPage, Screen.height - offsetY + 4, 0);
				}
			}

			drawSoftKeys(g, 11, -1);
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

	public static boolean canStartHint(int flag) {
		// True only while the menu option is on and the flag is enabled, not active and not
		// disabled.
		return hintsOn & (enabledFlags & ~activeEvents & ~disabledFlags & flag) != 0;
	}

	public static void markDisabled(int flag) {
		disabledFlags |= flag;
	}

	public static void startHint(int flags, int textId, int param) {
		// New events start only while none is active, the menu option is on, and the flags are
		// enabled and not yet disabled.
		if (!cinematic && hintsOn && (disabledFlags & flags) == 0 && (enabledFlags & flags) != 0 && activeEvents == 0) {
			new Model();
			Model info = null;
			if (textId != -1) {
				if (textId == 337) {
					info = ObjectLoader.loadText(textId, null).concat(ObjectLoader.loadText(368, null));
				} else if (textId == 329) {
					info = ObjectLoader.loadText(textId, null).concat(ObjectLoader.loadText(364, null));
				} else if (textId == 331) {
					info = ObjectLoader.loadText(textId, null).concat(ObjectLoader.loadText(366, null));
				} else if (textId != 332 && textId != 334) {
					if (textId != 341 && textId != 342) {
						if (textId == 330) {
							info = ObjectLoader.loadText(textId, null).concat(ObjectLoader.loadText(369, null));
						}
					} else {
						info = ObjectLoader.loadText(textId, null).concat(ObjectLoader.loadText(365, null));
					}
				} else {
					info = ObjectLoader.loadText(textId, null).concat(ObjectLoader.loadText(367, null));
				}

				if (info == null) {
					info = ObjectLoader.loadText(textId, null);
				}
			}

			int bits = flags;
			if ((activeEvents & flags) != 0) {
				bits = flags & ~(activeEvents & flags);
			}

			if (bits != 0) {
				blinkCounter = 0;
				hintAnimFrame = 0;
				jumpAllowed = true;
				hintStep = 1;
				bonus = 0;
				activeEvents |= bits;
				// Events in this mask keep their text in hintText for later. Any other event with
				// text shows it at once and is then disabled, so its hint appears only once.
				if ((bits & 3228014) != 0) {
					hintText = info;
				} else if (info != null) {
					openMessageText(info, 1, Integer.MIN_VALUE);
					heldKeys = 0;
					endHint(bits);
				}

				// Event 16384 places an effect sprite 34 px above the sprite found by param. If no
				// such sprite exists, the event is released again straight away.
				switch (bits) {
					case 16384: {
						hintTarget = findSpriteById(param);
						if (hintTarget != null) {
							effectSprite = obtainSprite(5);
							effectSprite.drawMode = 2;
							effectSprite.setAnim(20);
							effectSprite.x = hintTarget.x;
							effectSprite.y = hintTarget.y;
							if (bits == 16384) {
								effectSprite.y -= 34;
							} else {
								effectSprite.y -= 68;
							}

							effectSprite.drawLayer = 2;
							registerSprite(effectSprite);
							break;
						}

						releaseHint(bits);
					}
				}
			}
		}

	}

	/**
	 * This only acts on flags that are currently active. They are released and moved from enabled
	 * to disabled, so startHint refuses them from then on.
	 */
	private static void endHint(int flags) {
		if ((activeEvents & flags) == 0) {
		} else {
			releaseHint(flags);
			enabledFlags &= ~flags;
			disabledFlags |= flags;
		}
	}

	/**
	 * Releasing removes any effect sprite and resets bonus. It does nothing when none of the flags
	 * is active.
	 */
	private static void releaseHint(int flags) {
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

	private static void initScroll(Model text, int width, int height) {
		scrollContent = text;
		scrollLines = ObjectLoader.wrapText(text, null, width);
		scrollTotal = scrollLines[0];
		ObjectLoader.setFont(textFont);
		// lines that fit into the area, at most the wrapped line count
		scrollVisible = height / ObjectLoader.getFontHeight();
		scrollVisible = scrollVisible > scrollTotal ? scrollTotal : scrollVisible;
		scrollTop = 1;
	}

	private static void handleScroll() {
		if (isKeyPressed(Actor.KEY_UP)) {
			resetInput(0);
			// Paging up never goes above line 1.
			if (scrollTop > scrollVisible) {
				scrollTop -= scrollVisible;
			} else {
				scrollTop = 1;
			}
		}

		if (isKeyPressed(Actor.KEY_DOWN)) {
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
		if (scrollContent != null) {
			ObjectLoader.setFont(textFont);
			// text block centred vertically in the box
			ObjectLoader.drawLines(scrollContent, scrollLines, scrollTop, scrollVisible, x, y + (h - rowH >> 1), Graphics.HCENTER);
		}

	}

	private static void paintScrollArrows(int y, int h) {
		MapLayer layer = spriteSheets[2];
		if (scrollTop > 1) {
			layer.drawFrame(0, Screen.width >> 1, y + 2, 0);
		}

		// The down arrow shows only while lines remain below the last visible one.
		if (scrollTop + scrollVisible - 1 < scrollTotal) {
			layer.drawFrame(2, Screen.width >> 1, y + h - 2, 0);
		}
	}

	private static void paintPagedText(Graphics g) {
		clearScreen(g);
		drawPagedText(g);
	}

	private static void accumulateTime() {
		if (clockRunning) {
			elapsed += frameDelta;
		}

	}

	/**
	 * Reading and writing must keep the same order and widths: three ints and then a short, 14
	 * bytes in all.
	 */
	private static void serializeStats(Effect stream, boolean write) {
		if (write) {
			stream.writeInt(elapsed);
			stream.writeInt(spellsCast);
			stream.writeInt(spellsHit);
			stream.writeShort(cheatCode);
		} else {
			elapsed = stream.readInt();
			spellsCast = stream.readInt();
			spellsHit = stream.readInt();
			cheatCode = stream.readShort();
		}

	}

	/**
	 * Only the first set of a bit records it in newAchievementBits and resets idleTicks; repeated calls
	 * change nothing. bit should be 0..31, since Java masks int shift counts to 5 bits.
	 */
	static void unlockAchievement(short bit) {
		if ((achievementBits & 1 << bit) == 0) {
			achievementBits |= 1 << bit;
			newAchievementBits |= 1 << bit;
			idleTicks = 0;
		}
	}

	private static void showMoreGames() {
		moreGames = new MenuLoader(Screen.width, Screen.height);
		moreGames.setSource(ResourceUtil.open("/moregames"));
		Object[] items = new Object[5];
		items[0] = textFont;
		items[2] = highlightFont;
		items[3] = textFont;
		items[4] = highlightFont;
		items[1] = textFont;
		moreGames.setFonts(items);
	}
	
	/**
	 * Works on 16 px cells and returns (y, x) pixel pairs that always end with the target. On any
	 * failure it returns only the target pair, which gives a straight line.
	 */
	public static short[] findPath(final int startPixelX, final int startPixelY, final int targetPixelX, final int targetPixelY) {
		int pathCols = levelWidthPx / 16;
		int pathRows = levelHeightPx / 16;
		// Holds one bit per cell. For a 320x240 level that is 20x15 = 300 cells, so 300 >> 3 = 37,
		// plus 1 gives 38 bytes.
		visitedCells = new byte[(pathCols * pathRows >> 3) + 1];
		short[] result = null;
		boolean bFailed = false;
	
		if (!isWalkBlocked(startPixelX, startPixelY, targetPixelX, targetPixelY)) {
			bFailed = true;
		}
		
		if (pathQueue == null) {
			pathQueue = new short[pathQueueCapacity * 3];
		}
		
		if (!bFailed) {
			try {
				pathQueueLength = 0;
				int currentY = startPixelY / 16;
				int currentX = startPixelX / 16;
				int targetY = targetPixelY / 16;
				int targetX = targetPixelX / 16;
				int currentCost = 0;
				int pathIdx = 0;
				boolean bFound = false;
	
				outerLoop: while (currentY != targetY || currentX != targetX) {
					for (int dy = -1; dy <= 1; dy++) {
						int nextY = currentY + dy;
						if (nextY < pathRows && nextY >= 0) {
							for (int dx = -1; dx <= 1; dx++) {
								int nextX = currentX + dx;
								if (nextX < pathCols && nextX >= 0 && (dy != 0 || dx != 0)) {
									if (nextY == targetY && nextX == targetX) {
										bFound = true;
										break outerLoop;
									}
	
									if (nextY >= pathRows || nextX >= pathCols) {
										continue;
									}
	
									int visitIdx = (nextY * pathCols) + nextX;
									int bitMask = 1 << (visitIdx & 7);
									int byteIdx = visitIdx >> 3;
									if ((visitedCells[byteIdx] & bitMask) != 0) {
										visitedCells[byteIdx] |= (byte) bitMask;
										continue;
									}
	
									int cost = currentCost + 1;
									// This is the cell centre, so cell 3 gives 3 * 16 + 8 = 56.
									int pixelX = (nextX << 4) + 8;
									int pixelY = (nextY << 4) + 8;
									boolean usable;
									check: {
										if (nextY >= 0 && nextX >= 0 && pixelX <= levelWidthPx && pixelY <= levelHeightPx) {
											// each path cell covers 2x2 collision cells
											int cellRow = nextY << 1;
											int cellCol = nextX << 1;
											for (int row = cellRow; row < cellRow + 2; row++) {
												for (int col = cellCol; col < cellCol + 2; col++) {
													if (!(col >= 0 && row >= 0 && col << 3 < levelWidthPx && row << 3 < levelHeightPx
															&& collisionGrid[collisionCols * row + col] == 0)) {
														usable = false;
														break check;
													}
												}
											}
											// Skips the cell if the queue already holds it at the
											// same or a lower cost.
											for (int node = 0; node < pathQueueLength; node += 3) {
												if (pathQueue[node] == nextY && pathQueue[node + 1] == nextX && cost >= pathQueue[node + 2]) {
													usable = false;
													break check;
												}
											}
											usable = !actorAt(pixelX, pixelY, 7);
										} else {
											usable = false;
										}
									}
									if (!usable) {
										visitedCells[byteIdx] |= (byte) bitMask;
										continue;
									}
	
									pathQueue[pathQueueLength] = (short) nextY;
									pathQueue[pathQueueLength + 1] = (short) nextX;
									pathQueue[pathQueueLength + 2] = (short) cost;
									pathQueueLength += 3;
	
									// A full queue ends the search the same way as reaching the
									// target, so a path is still built from the cell being
									// expanded.
									if (pathQueueLength >= (pathQueueCapacity - 1) * 3) {
										System.out.println("Shortest path Stack Overflow");
										bFound = true;
										break outerLoop;
									}
	
									visitedCells[byteIdx] |= (byte) bitMask;
								}
							}
						}
					}
	
					// If the queue is used up without reaching the target, bFound stays false and
					// the fallback is used.
					if (bFound || pathIdx >= pathQueueLength) {
						break;
					}

					currentY = pathQueue[pathIdx];
					currentX = pathQueue[pathIdx + 1];
					currentCost = pathQueue[pathIdx + 2];
					pathIdx += 3;
				}
	
				visitedCells = null;
	
				if (bFound) {
					// Walks the queue backwards from the cell next to the target. It takes each
					// neighbour whose cost is no higher than the current one and fills the (y, x)
					// pairs from the end.
					short[] reversePath = new short[currentCost << 1];
					int writeIdx = currentCost - 1;
					for (int i = pathQueueLength - 3; i >= 0; i -= 3) {
						if (currentCost < pathQueue[i + 2] || (currentY - pathQueue[i]) > 1
								|| (currentY - pathQueue[i]) < -1 || (currentX - pathQueue[i + 1]) > 1
								|| (currentX - pathQueue[i + 1]) < -1) {
							continue;
						}
	
						currentY = pathQueue[i];
						currentX = pathQueue[i + 1];
						reversePath[writeIdx << 1] = (short) ((currentY << 4) + 8);
						reversePath[(writeIdx << 1) + 1] = (short) ((currentX << 4) + 8);
						writeIdx--;
						currentCost--;
					}
	
					// drop waypoints that can be skipped
					int optIdx = 0;
					int startX = startPixelX;
					int startY = startPixelY;
					short prevStartX = 0;
					short prevStartY = 0;
					// When the start cell touches the target, currentCost is 0 and this array is
					// empty, so the reads here throw and the catch returns the fallback.
					short prevEndX = reversePath[1];
					short prevEndY = reversePath[0];
	
					for (int i = 0; i < reversePath.length;) {
						// A -1 marks a slot that the copy loop below leaves out. It is written
						// before a kept point, which may go to this same slot.
						reversePath[i] = -1;
						reversePath[i + 1] = -1;
						// At i 0 the point before the first waypoint is the start itself, not a
						// waypoint (keeping it kept prevStart's (0,0)).
						if (i > 0 && isWalkBlocked(startX, startY, prevEndX, prevEndY)) {
							startX = prevStartX;
							startY = prevStartY;
							reversePath[optIdx + 1] = (short) startX;
							reversePath[optIdx] = (short) startY;
							optIdx += 2;
						}
	
						i += 2;
						if (i >= reversePath.length) {
							break;
						}
	
						prevStartX = prevEndX;
						prevStartY = prevEndY;
						prevEndX = reversePath[i + 1];
						prevEndY = reversePath[i];
					}
	
					// Adds one more pair so the target itself can go at the end.
					optIdx += 2;
					result = new short[optIdx];
					int outIdx = 0;
					for (int i = 0; i < reversePath.length; i += 2) {
						if (reversePath[i] != -1) {
							result[outIdx] = reversePath[i];
							result[outIdx + 1] = reversePath[i + 1];
							outIdx += 2;
						}
					}
					result[outIdx] = (short) targetPixelY;
					result[outIdx + 1] = (short) targetPixelX;
				} else {
					bFailed = true;
				}
			} catch (Exception e) {
				bFailed = true;
			}
		}
	
		if (bFailed) {
			result = new short[2];
			// fallback: direct straight line to goal
			result[1] = (short) targetPixelX;
			result[0] = (short) targetPixelY;
		}
	
		return result;
	}
	
	public static void requestPlayerMode(int mode) {
		// Only a change of mode reaches switchPlayerMode. Mode 3 maps to 4, mode 0 maps to 4 only while
		// playerMode is 3, and every other mode maps to 2.
		if (targetMode != mode) {
			targetMode = mode;
			if (mode == 3) {
				switchPlayerMode(4);
			} else if (mode == 0) {
				if (playerMode == 3) {
					switchPlayerMode(4);
				} else {
					switchPlayerMode(2);
				}
			} else {
				switchPlayerMode(2);
			}
		}
	}
	
	public static void switchPlayerMode(int mode) {
		// A move still in progress in state 0 or 2 is finished or cancelled before the state
		// changes.
		if ((playerMode == 0 || playerMode == 2) && (player.action == Actor.SPELL || player.action == Actor.CAST)) {
			int state = player.attrs[2];
			if (state == Actor.MOVE) {
				finishMoveSpell();
			} else if (state == Actor.AIM) {
				player.setAction(Actor.END);
				clearModeFlag(0);
				if (jumpAllowed) {
					setModeFlag(2);
					jumpAllowed = false;
				}
			}
		}
		
		modeFrames = 0;
	
		playerMode = mode;
		// Flag 0x0400 is set only in state 3 and cleared in states 0 to 2. Other modes set only
		// playerMode.
		switch (playerMode) {
		case 0:
			targetMode = playerMode;
			player.flags &= ~0x0400;
			queueMenuItem(3, 2, 3);
			break;
		case 1:
			targetMode = playerMode;
			queueMenuItem( 2, 2, 2);
			player.flags &= ~0x0400;
			break;
		case 2:
			queueMenuItem( 2, 2, 2);
			player.flags &= ~0x0400;
			player.resetMotion(true, false);
			break;
		case 3:
			targetMode = playerMode;
			player.flags |= 0x0400;
			queueMenuItem( 3, 1, 3);
			break;
		default:
			break;
		}
	}
	
	private static void enterCombatMode() {
		switchPlayerMode(1);
		cameraMode = 5;
	}
	
	public static void exitCombatMode() {
		requestPlayerMode(0);
		cameraMode = 0;
	}
	
	/**
	 * Recomputes a parent from its children, and only when the parent is in state 1 or 2. If any
	 * child is not in state 2 or 3 the parent becomes 1, otherwise it becomes 2. Returns false
	 * when nothing was recomputed.
	 */
	private static boolean refreshNode(int node) {
		short flag;
		if ((flag = objectiveTree[node + 4]) == 0) {
			return false;
		}
		
		int index = node + flag;
		
		if ((flag = objectiveTree[node + 1]) != 1 && flag != 2) {
			return false;
		}
		
		int res = 2;
		if ((flag = objectiveTree[index + 1]) != 2 && flag != 3) {
			res = 1;
			objectiveTree[node + 1] = (short) res;
			return true;
		}
	
		do {
			if (objectiveTree[index + 8] != 0) {
				index += objectiveTree[index + 8];
				if ((flag = objectiveTree[index + 1]) != 2 && flag != 3) {
					res = 1;
					objectiveTree[node + 1] = (short) res;
					return true;
				}
			} else {
				objectiveTree[node + 1] = (short) res;
				return true;
			}
		} while (true);
		
	}
	
	/**
	 * Looks through the siblings from start, and their subtrees, for the node whose id is
	 * nodeId, then moves it to newState. rangeEnd is the end of the enclosing range,
	 * used when there is no next sibling.
	 */
	private static boolean propagateState(int start, int nodeId, int newState, int rangeEnd) {
		for (;;) {
			if (nodeId == objectiveTree[start] && objectiveTree[start + 1] != newState) {
				objectiveTree[start + 1] = (short) newState;
				short child = objectiveTree[start + 4];
				short next = objectiveTree[start + 8];
				int siblingEnd = next == 0 ? rangeEnd : start + next;
				int transitionsEnd = child == 0 ? siblingEnd : start + child;
				int entryEnd;
				// Each transition entry is a state, then a size (0 means it runs to the end of the
				// region), then (command, a, b) triples. Only command 3 runs, and only for the new
				// state. An offset of 0 means the node has no transitions (as findNodeValue reads
				// it); the loop is skipped then, so the node's own header is not read as entries.
				for (int entry = objectiveTree[start + 3] == 0 ? transitionsEnd : start + objectiveTree[start + 3]; entry < transitionsEnd; entry = entryEnd) {
					short entrySize = objectiveTree[entry + 1];
					entryEnd = entrySize == 0 ? transitionsEnd : entry + entrySize;
					if (objectiveTree[entry] == newState) {
						for (int j = entry + 2; j < entryEnd; j += 3) {
							if (objectiveTree[j] == 3) {
								callScript(objectiveTree[j + 1], objectiveTree[j + 2]);
							}
						}
					}
				}
				refreshNode(start);
				return true;
			}
			
			short next = objectiveTree[start + 8];
			short child = objectiveTree[start + 4];
			if (child != 0 && propagateState(start + child, nodeId, newState, next == 0 ? rangeEnd : start + next)) {
				// When a child changed, the parent is recomputed so it reflects its children.
				return refreshNode(start);
			}
			if (next == 0) {
				return false;
			}
			start += next;
		}
	}
	
	/**
	 * Returns the value of the first command-4 entry matching type, taken from an active slot of
	 * type 1 or 18. Returns Integer.MIN_VALUE if none matches.
	 */
	public static int lookupValue(final int type) {
		int resultValue = Integer.MIN_VALUE;
	
		for (int i = 0; i < 2; ++i) {
			if (slotTargets[i] != -1 && slotStates[i] == 1 && resultValue == Integer.MIN_VALUE) {
				int slotType = slotTypes[i];
				int state = slotStates[i];
				int[] script = slotScripts[i];
				int value = Integer.MIN_VALUE;
				
				if (state == 1) {
					switch (slotType) {
					case 1:
					case 18:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int entryId = script[l + 1];
								int entryValue = script[l + 2];
								if (entryId == type) {
									value = entryValue;
									break;
								}
							}
						}
						break;
					default:
						break;
					}
				}
				resultValue = value;
			}
		}
		
		return resultValue;
	}
	
	public static void notifyProgress(int event, int subject, int spell) {
		// These fields are valid only during this call and are reset at its end.
		progressEvent = event;
		progressSpell = spell;
		progressSubject = subject;
		
		for (int i = 0; i < 2; ++i) {
			if (slotTargets[i] != -1 && slotStates[i] == 1) {
				int type = slotTypes[i];
				int state = slotStates[i];
				int[] script = slotScripts[i];
				
				if (state == 1) {
					boolean dirty = false;
					switch (type) {
					case 1:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								int threshold = script[l + 2];
								if (progressEvent == 1 && element == progressSubject) {
									++script[l + 3];
									if (script[l + 3] <= threshold) {
										// itemIds is indexed by the target, so progressSubject must
										// be in 0..21, the same range itemCounts covers.
										showProgress(itemIds[progressSubject], script[l + 3], threshold);
									}
								}
							}
						}
						break;
					case 4:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								if (progressEvent == 3 && element == progressSubject) {
									script[l + 3] = 1;
								}
							}
						}
						break;
					case 7:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								if (progressEvent == 2 && element == progressSubject) {
									++script[l + 3];
								}
							}
						}
						break;
					case 13: {
						int done = 0;
						int total = 0;
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								++total;
								int element = script[l + 1];
								if (progressEvent == 3 && element == progressSubject) {
									script[l + 3] = 1;
									dirty = true;
								}
								if (script[l + 3] == 1) {
									++done;
								}
							}
						}
						if (dirty) {
							showProgress(224, done, total);
						}
						break;
					}
					case 17:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								int threshold = script[l + 2];
								// The banner shows the entry that counted, and only that one (a check
								// of dirty here would show every later entry as well).
								if (progressEvent == 3 && element == progressSpell) {
									++script[l + 3];
									showProgress(223, script[l + 3], threshold);
								}
							}
						}
						break;
					case 18:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								int threshold = script[l + 2];
								if (progressEvent == 1 && element == progressSubject && itemCounts[element] <= threshold) {
									showProgress(itemIds[progressSubject], itemCounts[element], threshold);
								}
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
		progressEvent = 0;
		progressSpell = -1;
		progressSubject = -1;
	}
	
	private static void setObjectiveState(int slot, int nodeId, final int state) {
		// A target already held by slot 0 always goes to slot 0.
		if (nodeId == slotTargets[0]) {
			slot = 0;
		}
	
		switch (state) {
		case 1:
			if (slot == 0) {
				// Activating slot 0 clears both slots before it is relinked.
				resetSlots();
			}
	
			linkSlot(slot, 0, nodeId);
			slotTargets[slot] = nodeId;
			// The guide follows the main objective: its objective-table record (key = node id),
			// if it has one. Nothing else ever chose the guide's key but a loaded save.
			if (slot == 0) {
				setGuideObjective(nodeId);
			}
			int[] scripts = slotScripts[slot];
			if (scripts != null) {
				for (int i = 0; i < scripts.length; i += 4) {
					int command = scripts[i];
					int function = scripts[i + 1];
					int argument = scripts[i + 2];
					if (command == 6) {
						callScript(function, argument);
					}
				}
			}
			break;
			
		case 2:
			// Clearing slot 0 also clears slot 1.
			slotTargets[slot] = -1;
			if (slot == 0) {
				slotTargets[1] = -1;
				objectiveSlots[0] = 2;
			}
	
		default:
			break;
		}
	
		// Walks the whole tree so parent states update before the slot records the new state.
		propagateState(0, nodeId, state, objectiveTree.length);
		slotStates[slot] = state;
	}
	
	/**
	 * Copies the state, type and script triples of the node whose id is nodeId into
	 * slot arrays of 4 ints per entry, so 3 triples give 12 ints. It recurses into children only
	 * for nodes that do not match.
	 */
	private static void linkSlot(final int slot, int index, final int nodeId) {
		short size;
		while (true) {
			if (nodeId == objectiveTree[index]) {
				slotOffsets[slot] = index;
				slotStates[slot] = objectiveTree[index + 1];
				slotTypes[slot] = objectiveTree[index + 2];
		
				size = objectiveTree[index + 6];
				if (size > 0) {
					slotScripts[slot] = new int[size << 2];
					for (int i = 0; i < objectiveTree[index + 6]; i++) {
						slotScripts[slot][i << 2] 		= objectiveTree[index + objectiveTree[index + 5] + (i * 3)];
						slotScripts[slot][(i << 2) + 1] = objectiveTree[index + objectiveTree[index + 5] + (i * 3) + 1];
						slotScripts[slot][(i << 2) + 2] = objectiveTree[index + objectiveTree[index + 5] + (i * 3) + 2];
					}
				} else {
					slotScripts[slot] = null;
				}
			} else if ((size = objectiveTree[index + 4]) != 0) {
				linkSlot(slot, index + size, nodeId);
			}
			if ((size = objectiveTree[index + 8]) == 0) {
				return;
			}
			index += size;
		}
	}
	
	// Recursive function
	private static int findNodeValue(int index, int end, int command, int firstArg) {
		int nextIndex;
		for (; index < end; index = nextIndex) {
			short transitionsOffset = objectiveTree[index + 3];
			short childOffset = objectiveTree[index + 4];
			short next = objectiveTree[index + 8];
			nextIndex = next == 0 ? end : index + next;
	
			int val;
			if (childOffset != 0 && (val = findNodeValue(index + childOffset, nextIndex, command, firstArg)) != Integer.MIN_VALUE) {
				return val;
			}
	
			if (transitionsOffset != 0) {
				short nodeState = objectiveTree[index + 1];
				int transitionsEnd = childOffset == 0 ? nextIndex : index + childOffset;
				int entry = index + transitionsOffset;
				int nodeValue;
	
				searchLoop: while (true) {
					if (entry >= transitionsEnd) {
						nodeValue = Integer.MIN_VALUE;
						break;
					}
					short entrySize = objectiveTree[entry + 1];
					int innerEnd = entrySize == 0 ? transitionsEnd : entry + entrySize;
	
					if (objectiveTree[entry] == nodeState) {
						entry += 2;
						for (; entry < innerEnd; entry += 3) {
							if (objectiveTree[entry] == command && objectiveTree[entry + 1] == firstArg) {
								nodeValue = objectiveTree[entry + 2];
								break searchLoop;
							}
						}
					}
					entry = innerEnd;
				}
	
				if (nodeValue != Integer.MIN_VALUE) {
					return nodeValue;
				}
			}
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Only the state at +1 is stored, in tree order, so reading needs the same objectiveTree layout that
	 * was used for writing.
	 */
	private static void serializeNodes(final Effect stream, int index, int end, final boolean writeIt) {
		int nextIndex;
		for (; index < end; index = nextIndex) {
			if (writeIt) {
				stream.writeShort(objectiveTree[index + 1]);
			} else {
				objectiveTree[index + 1] = stream.readShort();
			}
			short child = objectiveTree[index + 4];
			short next = objectiveTree[index + 8];
			nextIndex = next == 0 ? end : index + next;
			if (child != 0) {
				serializeNodes(stream, index + child, nextIndex, writeIt);
			}
		}
	}
	
	/**
	 * For each slot the layout is target, state, counter count, then one counter per script entry.
	 * Writing and reading must keep this order.
	 */
	private static void serializeSlotState(final Effect stateStream, final boolean writeState) {
		serializeNodes(stateStream, 0, objectiveTree.length, writeState);
		if (writeState) {	// Writes data to stream
			for (int i = 0; i < 2; i++) {
				stateStream.writeShort((short) slotTargets[i]);
				stateStream.writeShort((short) slotStates[i]);
	
				if (slotTargets[i] != -1 && slotScripts[i] != null) {
					stateStream.writeShort((short) (slotScripts[i].length / 4));
	
					for (int j = 0; j < slotScripts[i].length; j += 4) {
						stateStream.writeShort((short) slotScripts[i][j + 3]);
					}
				} else {
					stateStream.writeShort((short) 0);
				}
			}
		} else {							// Reads data from stream
			for (int i = 0; i < 2; i++) {
				slotTargets[i] = stateStream.readShort();
				int slotState = stateStream.readShort();
	
				if (slotTargets[i] != -1) {
					// The scripts are rebuilt from objectiveTree before the saved state and counters are
					// restored over them.
					linkSlot(i, 0, slotTargets[i]);
				}
				slotStates[i] = slotState;
	
				int slotArraySize = stateStream.readShort();
				for (int j = 0, k = 0; j < slotArraySize; j++, k += 4) {
					slotScripts[i][k + 3] = stateStream.readShort();
				}
			}
		}
	}
	
	public static void drawPointer(final Graphics graphics, final int x, final int y) {
		MapLayer sprite = spriteSheets[12];
		MapLayer.setGraphics(graphics);
		// Converts world coordinates to screen coordinates, and frameTick cycles through the
		// animation frames.
		sprite.drawAnimation(1, tickCount % sprite.animationLength(1), x - viewX, y - viewY, 0);
	}
	
	public final byte[] loadBytes(int id) {
		return DataLoader.load(id);
	}
	
	public static void playSound(int soundIndex) {
		if (soundIndex >= 0 && soundIds[soundIndex] >= 0) {
			playSoundChannel(soundIndex, false);
		}
	}
	
	private static void playSoundChannel(int soundIndex, boolean loop) {
		if (soundIndex >= 0 && soundIds[soundIndex] >= 0) {
			if ((optionBits & 1) != 0) {
				// ignore requests that come too soon after the previous one
				if (Clock.now() - lastSoundTime < 1500L) {
					return;
				}
				
				lastSoundTime = Clock.now();
				
				soundPlayer.setLoopCount(loop ? -1 : 1);
				soundPlayer.play(soundIds[soundIndex]);
			}
		}
	}
	
	private static void stopSound() {
		if ((optionBits & 1) != 0) {
			soundPlayer.stop();
		}
	}
	
	public static void vibrateFor(int millis) {
		if ((optionBits & 2) != 0) {
			SoundPlayer2.playEffect(millis);
		}
	}
	
	private static boolean isSoundOn() {
		if ((optionBits & 1) == 0) {
			return false;
		}
		
		return true;
	}
	
	private static void setSoundOn(boolean bval) {
		if (bval) {
			optionBits |= 1;
		} else {
			optionBits = (byte) (optionBits & ~1);
			// Turning sounds off also stops the one currently playing.
			soundPlayer.stop();
		}
	}
	
	private static boolean isVibrationOn() {
		if ((optionBits & 2) == 0) {
			return false;
		}
		
		return true;
	}
	/**
	 * True once after the sound player lost the looping track that should still be playing (the
	 * device took the audio away while the game kept running), so runFrame starts it again.
	 */
	private static boolean wasSoundInterrupted() {
		return soundPlayer != null && soundPlayer.wasInterrupted();
	}

	/**
	 * The results screen opens over four frames (fadeLevel 0 to 3): the dark panel grows from the
	 * middle until it covers the band the results are drawn in.
	 */
	private static void drawResultsIntro(Graphics graphics) {
		int h = (Screen.height - 80) * fadeLevel / 4;
		graphics.setColor(0);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
		fillRect(graphics, -1610612736, 0, (Screen.height - h) >> 1, Screen.width, h);
	}
}
