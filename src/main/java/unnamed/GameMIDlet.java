package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;

/** Starts the game: shows the full-screen canvas, which creates GameScreen and runs its frames. */
public final class GameMIDlet extends SDKMIDlet {
	private MainCanvas canvas;

	protected void startApp() {
		// startApp also runs on every resume, so the canvas and its thread are made only once.
		if (canvas == null) {
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			SoundPlayer2.setDisplay(Display.getDisplay(this));
			canvas.start();
		} else {
			GameScreen.resumeGame();
		}
	}

	protected void pauseApp() {
		GameScreen.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
	}
}
