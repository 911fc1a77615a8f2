package unnamed;

/**
 * Screen and layout constants, all derived from the canvas size by setSize (240 x 320 until the
 * canvas reports its own).
 */
public final class Screen {
	public static int width, height;
	public static int viewWidth, viewHeight;
	public static int cameraViewWidth, cameraViewHeight, focusViewHeight;
	public static int lookAheadX = 16, lookAheadY = 16;
	/** Journal panel: top edge and list bottom; the wrap width of its objective text. */
	public static int top, bottom, panelTextWidth;
	/** The 22-pixel soft-key bar and the hover labels in it. */
	public static int softKeyTop, labelX, labelY, extraX, extraY;
	/** Top of the 70-pixel dialog band at the bottom. */
	public static int lowerY;
	public static int hudBottom, textX, iconY;
	/** Wrap widths of result lines, scroll texts, info and detail dialog texts. */
	public static int lineWidth, textWidth, listHeight, detailHeight;
	/** The scroll box of help and about. */
	public static int textHeight, boxTop, boxHeight;
	/** The key bits held and pressed this frame, as scripts query them. */
	public static int activeKeys, pressedKeys;

	static {
		setSize(240, 320);
	}

	private Screen() {
	}

	public static void setSize(int w, int h) {
		width = w;
		height = h;
		viewWidth = cameraViewWidth = w;
		viewHeight = cameraViewHeight = focusViewHeight = hudBottom = h;
		top = 20;
		bottom = h - 50;
		panelTextWidth = w - 36;
		softKeyTop = h - 22;
		labelX = extraX = textX = w / 2;
		labelY = h - 6;
		extraY = h - 30;
		lowerY = h - 70;
		iconY = h - 44;
		lineWidth = textWidth = listHeight = detailHeight = w - 20;
		boxTop = 40;
		boxHeight = h - 80;
		textHeight = boxHeight;
	}
}
