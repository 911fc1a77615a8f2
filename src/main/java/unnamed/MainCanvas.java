package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: runs the frame loop on its own thread (GameScreen.tick, then a repaint)
 * and turns key codes into the key bits GameScreen tests: 1 up, 2 down, 4 left, 8 right, 16 fire,
 * 32 left soft key, 64 right soft key, 128 << n digit n, 131072 '*', 262144 '#', 524288 clear and
 * 8388608 back.
 */
public final class MainCanvas extends Canvas implements Runnable {
	/** Milliseconds per frame. */
	private static final int FRAME = 50;
	private volatile Thread thread;

	public MainCanvas() {
		setFullScreenMode(true);
	}

	void start() {
		thread = new Thread(this);
		thread.start();
	}

	void stop() {
		thread = null;
	}

	public void run() {
		Screen.setSize(getWidth(), getHeight());
		new GameScreen();
		// stop() nulls thread and a later start() replaces it, so the old loop ends after its
		// current frame.
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			GameScreen.tick();
			repaint();
			serviceRepaints();
			// Work time comes off the 50 ms frame: 30 ms of tick and paint leaves a 20 ms sleep;
			// an overrun still sleeps 1 ms.
			long left = FRAME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 0 ? left : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		GameScreen.paint(g);
	}

	int bits(int keyCode) {
		// KEY_NUM0 to KEY_NUM9 are consecutive, so digit 3 gives 128 << 3 = 1024.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 128 << (keyCode - KEY_NUM0);
		}
		switch (keyCode) {
		case KEY_STAR:
			return 131072;
		case KEY_POUND:
			return 262144;
		case -6:
			return 32;
		case -7:
			return 64;
		case -8:
			return 524288;
		case -11:
		case 27:
			return 8388608;
		}
		int action;
		// getGameAction throws for a code that is not a key; such keys give no bits.
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		GameScreen.queueInput(bits(keyCode));
	}

	protected void keyReleased(int keyCode) {
		GameScreen.queueRelease(bits(keyCode));
	}
}
