/*
 * Stand-in for the vendor's "More Games" cross-promotion overlay (its SDK is not available). It
 * keeps only what the game calls: it is available when the /moregames resource exists, opens
 * with load(), shows a plain panel naming its source, and closes on a soft key, fire or back.
 */
package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class MenuLoader {
	private final int width, height;
	private boolean available;
	private boolean open;

	public MenuLoader(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setSource(InputStream in) {
		available = in != null;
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
		g.setColor(0xFFFFFF);
		g.drawString("More Games", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
	}

	/** Takes the game's key bits; soft keys (32, 64), fire (16) and back close the overlay. */
	public void keyPressed(int keys) {
		if ((keys & (16 | 32 | 64 | 8912960)) != 0) {
			open = false;
		}
	}
}
