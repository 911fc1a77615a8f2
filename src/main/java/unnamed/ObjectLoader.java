package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The text and font engine: strings by id and language, word wrap, bitmap-font drawing. */
public final class ObjectLoader {

	public static void setGraphics(Graphics g) {}

	public static void setFont(Object font) {}

	public static void setMode(int bank) {}

	public static void setCursor(int language) {}

	public static Model loadText(int id, Model dst) { return null; }

	public static Model loadText(int language, int id, Model dst) { return null; }

	public static void drawText(Model text, int x, int y, int anchor) {}

	public static int textWidth(Model text) { return 0; }

	public static int getFontHeight() { return 0; }

	public static short[] wrapText(Model text, short[] lines, int width) { return null; }

	public static void drawLines(Model text, short[] lines, int first, int count, int x, int y, int anchor) {}

	public static Image createBuffer(int width, int height) { return null; }

	public static Image createImage(byte[] data, int length) { return null; }

	public static Object combine(Image glyphs, byte[] metrics) { return null; }

	public static Object build(Image glyphs) { return null; }

	public static void register(Object font) {}

	public static int readCount(java.io.InputStream in) { return 0; }

	public static int persistGame(int language) { return 0; }

}
