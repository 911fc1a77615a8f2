package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The text and font engine: strings by id and language, word wrap, bitmap-font drawing.
 *
 * Texts: "/hdr" lists the language codes, one a line; "/text/<code>.txt" holds the texts of
 * that language as "id<TAB>text" lines. All ids share one table per language, so the bank that
 * setBank selects never hides a text. In a text '|' breaks the line.
 *
 * Fonts: resource 2 is a PNG strip of glyphs, resource 1 its metrics (line height, first char,
 * glyph count, then one advance width a glyph; glyph n starts at the sum of the widths before it).
 *
 * Anchors are the lcdui Graphics anchors: 1 HCENTER, 4 LEFT, 8 RIGHT (left when no horizontal
 * bit is set); 2 VCENTER, 16 TOP, 32 BOTTOM, 64 BASELINE (top when no vertical bit is set). For
 * several lines the vertical bits place the whole block and the horizontal bits each line.
 */
public final class ObjectLoader {
	private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32, BASELINE = 64;
	/** Rows between the top of a line and the baseline (the font's cap line is at row 2). */
	private static final int ASCENT = 9;

	/** A bitmap font: the glyph strip and where each glyph sits in it. */
	private static final class Font {
		final Image image;
		final int height, first, count;
		final int[] x, width;

		Font(Image image, byte[] metrics) {
			this.image = image;
			// Metrics must hold 3 + count bytes; a shorter array throws
			// ArrayIndexOutOfBoundsException here.
			height = metrics[0] & 0xFF;
			first = metrics[1] & 0xFF;
			count = metrics[2] & 0xFF;
			x = new int[count];
			width = new int[count];
			// Widths 5, 3, 6 put the glyphs at x 0, 5, 8.
			for (int i = 0, left = 0; i < count; i++) {
				x[i] = left;
				width[i] = metrics[3 + i] & 0xFF;
				left += width[i];
			}
		}

		Font(Image image, Font metrics) {
			this.image = image;
			height = metrics.height;
			first = metrics.first;
			count = metrics.count;
			// The arrays are shared, so every colour strip must lay its glyphs out like the
			// registered one.
			x = metrics.x;
			width = metrics.width;
		}

		/** The glyph index of {@code c}; chars the font lacks show as '?'. */
		int glyph(char c) {
			int i = c - first;
			// The font must itself hold '?', or the fallback index is out of range for its tables.
			return i >= 0 && i < count ? i : '?' - first;
		}
	}

	private static Graphics graphics;
	private static Font font;
	private static Font registered;
	private static String[] languages = { "en" };
	private static String[][] tables = new String[1][];
	private static int language;
	private static int bank;

	private ObjectLoader() {
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	public static void setFont(Object f) {
		if (f != null) {
			font = (Font) f;
		}
	}

	/** Selects the text bank (6 common, 1-5 a chapter, 7 More Games); all banks share one table. */
	public static void setBank(int b) {
		bank = b;
	}

	public static void setLanguage(int lang) {
		if (lang >= 0 && lang < languages.length) {
			language = lang;
		}
	}

	public static Model loadText(int id, Model dst) {
		return loadText(language, id, dst);
	}

	/** Text {@code id} of {@code lang} into {@code dst} (a new Model when null); "" when unknown. */
	public static Model loadText(int lang, int id, Model dst) {
		String[] table = table(lang);
		String s = id >= 0 && id < table.length && table[id] != null ? table[id] : "";
		if (dst == null) {
			return new Model(s);
		}
		// dst keeps its flags; only its text is replaced.
		dst.set(s);
		return dst;
	}

	public static void drawText(Model text, int x, int y, int anchor) {
		// Lines are counted first so the vertical anchor can place the whole block.
		int lines = 1;
		for (int i = 0; i < text.count; i++) {
			if (text.chars[i] == '|') {
				lines++;
			}
		}
		y = top(y, lines, anchor);
		int start = 0;
		for (int i = 0; i <= text.count; i++) {
			// The i == count pass draws the last line: "a|" gives two lines, the second empty.
			if (i == text.count || text.chars[i] == '|') {
				drawLine(text.chars, start, i, x, y, anchor);
				y += font.height;
				start = i + 1;
			}
		}
	}

	/** The width of the widest line. */
	public static int textWidth(Model text) {
		int widest = 0;
		int start = 0;
		for (int i = 0; i <= text.count; i++) {
			if (i == text.count || text.chars[i] == '|') {
				widest = Math.max(widest, width(text.chars, start, i));
				start = i + 1;
			}
		}
		return widest;
	}

	public static int getFontHeight() {
		return font != null ? font.height : 12;
	}

	/**
	 * Breaks {@code text} into lines no wider than {@code width}: at '|', else after the last space
	 * that fits, else inside a word. Fills {@code lines} (a new array when null): [0] the line
	 * count, then for line k (from 1) its start at [2k-1] and its end at [2k]. Lines that do not fit
	 * into a given array are dropped.
	 */
	public static short[] wrapText(Model text, short[] lines, int width) {
		char[] chars = text.chars;
		int count = text.count;
		short[] found = new short[1 + 2 * 8];
		int n = 0;
		int start = 0;
		// an empty text has no lines
		while (count > 0) {
			int w = 0;
			int end = start;
			int next = -1;
			int lastSpace = -1;
			for (; end < count && chars[end] != '|'; end++) {
				int cw = font.width[font.glyph(chars[end])];
				// end > start makes a line take at least one char, so a glyph wider than width
				// still moves on.
				if (w + cw > width && end > start) {
					// Breaking on a non-space goes back to the last space after the line's first
					// char; breaking on a space ends the line there.
					if (chars[end] != ' ' && lastSpace > start) {
						end = lastSpace;
					}
					next = end;
					break;
				}
				if (chars[end] == ' ') {
					lastSpace = end;
				}
				w += cw;
			}
			boolean wrapped = next >= 0;
			if (wrapped) {
				// a wrapped line: the spaces at the break (and a '|' right after them) go
				while (next < count && chars[next] == ' ') {
					next++;
				}
				if (next < count && chars[next] == '|') {
					next++;
				}
			} else {
				// Not wrapped: next skips the '|', or is count + 1 at the end of the text, which
				// stops the loop.
				next = end + 1;
			}
			while (end > start && chars[end - 1] == ' ') {
				end--;
			}
			if (2 * n + 3 > found.length) {
				short[] bigger = new short[found.length * 2];
				System.arraycopy(found, 0, bigger, 0, found.length);
				found = bigger;
			}
			found[2 * n + 1] = (short) start;
			found[2 * n + 2] = (short) end;
			n++;
			// After a wrap that used up the rest (spaces and a '|') no empty line follows; an
			// unwrapped "a|" still gets an empty second line.
			if (next > count || wrapped && next == count) {
				break;
			}
			start = next;
		}
		if (lines == null) {
			lines = new short[1 + 2 * n];
		}
		// Lines past the given array's room are dropped: a 5-slot array keeps 2 lines.
		n = Math.min(n, (lines.length - 1) / 2);
		lines[0] = (short) n;
		System.arraycopy(found, 1, lines, 1, 2 * n);
		return lines;
	}

	/** Draws {@code count} lines of a wrapped text from line {@code first} (the first line is 1). */
	public static void drawLines(Model text, short[] lines, int first, int count, int x, int y, int anchor) {
		if (first < 1) {
			count += first - 1;
			first = 1;
		}
		count = Math.min(count, lines[0] - first + 1);
		if (count <= 0) {
			return;
		}
		// Placed by the drawn lines only, not by the whole text.
		y = top(y, count, anchor);
		for (int k = first; k < first + count; k++) {
			drawLine(text.chars, lines[2 * k - 1], lines[2 * k], x, y, anchor);
			y += font.height;
		}
	}

	public static Image createBuffer(int width, int height) {
		return Image.createImage(width, height);
	}

	public static Image createImage(byte[] data, int length) {
		return Image.createImage(data, 0, length);
	}

	/** The normal font: the glyph image with the metrics of resource 1. */
	public static Object createFont(Image glyphs, byte[] metrics) {
		return new Font(glyphs, metrics);
	}

	/** Another colour of the registered font: its metrics over {@code glyphs}. */
	public static Object deriveFont(Image glyphs) {
		return glyphs == null ? registered : new Font(glyphs, registered);
	}

	public static void register(Object f) {
		registered = (Font) f;
		if (font == null) {
			font = registered;
		}
	}

	/** Reads the language codes of "/hdr" (one a line) and returns how many there are (at least 1). */
	public static int readLanguages(InputStream in) {
		String list = in != null ? read(in) : null;
		String[] found = new String[8];
		int n = 0;
		if (list != null) {
			int start = 0;
			for (int i = 0; i <= list.length(); i++) {
				if (i == list.length() || list.charAt(i) == '\n') {
					String code = list.substring(start, i).trim();
					// Blank lines are skipped and at most 8 codes kept; trim also drops a '\r'.
					if (code.length() > 0 && n < found.length) {
						found[n++] = code;
					}
					start = i + 1;
				}
			}
		}
		// With no codes found the old list and tables stay.
		if (n > 0) {
			languages = new String[n];
			System.arraycopy(found, 0, languages, 0, n);
			// A new list drops every loaded table; each is read again on first use.
			tables = new String[n][];
		}
		return languages.length;
	}

	/**
	 * Applies the stored language and returns it; with none stored (negative or unknown) returns
	 * -1 - row, the language list row to suggest (here row 0).
	 */
	public static int restoreLanguage(int lang) {
		if (lang < 0 || lang >= languages.length) {
			return -1;
		}
		setLanguage(lang);
		return lang;
	}

	/** The texts of {@code lang} by id, read from its text file on first use. */
	private static String[] table(int lang) {
		if (lang < 0 || lang >= languages.length) {
			// An unknown language reads language 0.
			lang = 0;
		}
		if (tables[lang] == null) {
			// 400 slots to start; an id past them grows the table to id + 100.
			String[] table = new String[400];
			InputStream in = ResourceUtil.open("/text/" + languages[lang] + ".txt");
			String file = in != null ? read(in) : null;
			int start = 0;
			for (int i = 0; file != null && i <= file.length(); i++) {
				if (i == file.length() || file.charAt(i) == '\n') {
					String line = file.substring(start, i);
					start = i + 1;
					if (line.endsWith("\r")) {
						line = line.substring(0, line.length() - 1);
					}
					int tab = line.indexOf('\t');
					if (line.startsWith("#") || tab < 0) {
						continue;
					}
					int id;
					try {
						id = Integer.parseInt(line.substring(0, tab).trim());
					} catch (NumberFormatException e) {
						continue;
					}
					if (id < 0) {
						continue;
					}
					if (id >= table.length) {
						String[] bigger = new String[id + 100];
						System.arraycopy(table, 0, bigger, 0, table.length);
						table = bigger;
					}
					// The text is everything after the first tab; a later line with the same id
					// wins.
					table[id] = line.substring(tab + 1);
				}
			}
			// Stored even when the file is missing or unreadable, so it is not looked for again.
			tables[lang] = table;
		}
		return tables[lang];
	}

	/** A whole UTF-8 stream as a String (null when it cannot be read); closes the stream. */
	private static String read(InputStream in) {
		byte[] data = DataLoader.readAll(in);
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}

	/** The top of a block of {@code lines} lines placed at y by the vertical anchor bits. */
	private static int top(int y, int lines, int anchor) {
		int h = lines * font.height;
		if ((anchor & BOTTOM) != 0) {
			// BOTTOM is tested before VCENTER and BASELINE, so it wins when several are set.
			return y - h;
		}
		if ((anchor & VCENTER) != 0) {
			// VCENTER example: 3 lines of 12 rows start 18 above y.
			return y - (h >> 1);
		}
		if ((anchor & BASELINE) != 0) {
			// BASELINE uses the first line's baseline only, whatever the line count.
			return y - ASCENT;
		}
		return y;
	}

	private static int width(char[] chars, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += font.width[font.glyph(chars[i])];
		}
		return w;
	}

	/** Draws chars [start, end) as one line whose top is y, placed at x by the horizontal bits. */
	private static void drawLine(char[] chars, int start, int end, int x, int y, int anchor) {
		if ((anchor & HCENTER) != 0) {
			// HCENTER wins over RIGHT when both are set.
			x -= width(chars, start, end) >> 1;
		} else if ((anchor & RIGHT) != 0) {
			x -= width(chars, start, end);
		}
		for (int i = start; i < end; i++) {
			int g = font.glyph(chars[i]);
			if (chars[i] != ' ') {
				graphics.drawRegion(font.image, font.x[g], 0, font.width[g], font.height, Sprite.TRANS_NONE,
						x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += font.width[g];
		}
	}
}
