/*
 * Stand-in for the vendor's "More Games" cross-promotion overlay (its SDK is not available). It
 * keeps only what the game calls: it is available when the /moregames resource exists, opens
 * with load(), shows the lines of /moregames (plain UTF-8 text, the first line is the title) on
 * a plain panel, and closes on a soft key, fire or back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuLoader {
	/** Key bits that close the overlay: fire, both soft keys, clear and back. */
	private static final int CLOSE_KEYS = 16 | 32 | 64 | 524288 | 8388608;

	private final int width, height;
	private String[] lines = new String[0];
	private boolean available;
	private boolean open;

	public MenuLoader(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Reads the /moregames lines; a null stream leaves the overlay unavailable. */
	public void setSource(InputStream in) {
		available = in != null;
		if (in == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			String text = new String(bytes.toByteArray(), "UTF-8");
			Vector v = new Vector();
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				if (line.length() > 0) {
					v.addElement(line);
				}
				start = end + 1;
			}
			lines = new String[v.size()];
			v.copyInto(lines);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public void setFonts(Object[] fonts) {
	}

	public boolean isAvailable() {
		return available;
	}

	/** Opens the overlay; {@code bank} names the text bank the vendor overlay reads its labels from. */
	public void load(String bank) {
		open = available;
	}

	public boolean hasNext() {
		return open;
	}

	public void next() {
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		Font font = Font.getDefaultFont();
		g.setFont(font);
		int y = height / 4;
		for (int i = 0; i < lines.length; i++) {
			g.setColor(i == 0 ? 0xFFCC00 : 0xFFFFFF);
			g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight() + (i == 0 ? 8 : 2);
		}
	}

	/** Takes the game's key bits; soft keys, fire, clear and back close the overlay. */
	public void keyPressed(int keys) {
		if ((keys & CLOSE_KEYS) != 0) {
			open = false;
		}
	}
}
