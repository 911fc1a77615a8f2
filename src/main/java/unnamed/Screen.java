package unnamed;

/**
 * Screen and layout constants, all derived from the canvas size by setSize (240 x 320 until the
 * canvas reports its own).
 */
public final class Screen {
	public static int width, height;
	public static int viewWidth, viewHeight;
	public static int cameraViewWidth, cameraViewHeight, focusViewHeight;
	/**
	 * setSize never touches these, so they stay 16 at every canvas size.
	 */
	public static int lookAheadX = 16, lookAheadY = 16;
	/** Journal panel: top edge and list bottom; the wrap width of its objective text. */
	public static int panelTop, panelBottom, panelTextWidth;
	/** The 22-pixel soft-key bar and the hover labels in it. */
	public static int softKeyTop, labelX, labelY, extraX, extraY;
	/** Top of the 70-pixel dialog band at the bottom. */
	public static int lowerY;
	public static int hudBottom, textX, iconY;
	/** Wrap widths of result lines, scroll texts, info and detail dialog texts. */
	public static int lineWidth, textWidth, infoTextWidth, detailTextWidth;
	/** The scroll box of help and about. */
	public static int textHeight, boxTop, boxHeight;

	static {
		// Every field has a value before any canvas exists; a later setSize recomputes them all
		// except the look-ahead.
		setSize(240, 320);
	}

	private Screen() {
	}

	public static void setSize(int w, int h) {
		width = w;
		height = h;
		viewWidth = cameraViewWidth = w;
		// The play view ends above the 22-pixel soft-key bar, so the map never paints over the bar.
		viewHeight = cameraViewHeight = focusViewHeight = h - 22;
		hudBottom = h;
		panelTop = 20;
		panelBottom = h - 50;
		panelTextWidth = w - 36;
		softKeyTop = h - 22;
		labelX = extraX = textX = w / 2;
		// The hover name (drawn lifted by a line height less 2) and the spell under it both fit
		// in the soft-key bar: the name's bottom at h - 11, the spell's at h - 1.
		labelY = h - 1;
		extraY = h - 1;
		lowerY = h - 70;
		iconY = h - 44;
		lineWidth = textWidth = infoTextWidth = detailTextWidth = w - 20;
		boxTop = 40;
		// At 240 x 320 the box runs from 40 to 280, its text gets 216 pixels, and the dialog band
		// starts at 250.
		boxHeight = h - 80;
		// The text is centred in the box with a 12-pixel band above and below it for the page
		// arrows, which are drawn 2 pixels inside the box.
		textHeight = boxHeight - 24;
	}
}
