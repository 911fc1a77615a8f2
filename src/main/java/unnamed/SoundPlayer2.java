package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the sound effects and music through javax.microedition.media, one sound at a time: a new
 * play replaces the sound that is playing. The sounds are resources 231 to 234 (GameScreen maps
 * its sound 3, the menu music, to 231, sound 4 to 232 and sound 9 to 233; 234 stands in for the
 * vibration). A resource starting with "MThd" is played as audio/midi, any other as audio/x-wav.
 * GameScreen decides whether sound is on; this class plays what it is asked to. No error of the
 * media system leaves this class.
 */
public final class SoundPlayer2 implements PlayerListener {
	private static final int FIRST_ID = 231;
	private static final int EFFECT_ID = 234;

	private static SoundPlayer2 instance;
	private static Display display;

	/** Resource id - FIRST_ID to its bytes (null when missing). */
	private byte[][] sounds = new byte[EFFECT_ID - FIRST_ID + 1][];
	/** The sound playing now, or null. */
	private volatile Player player;
	/** The resource id the player plays while it has not ended, else -1. */
	private volatile int playingId = -1;
	/** The player loops forever. */
	private volatile boolean looping;
	private int loopCount = 1;
	/** 1 while GameScreen restarts the interrupted music, else 0. */
	private int mode;
	/** wasInterrupted() said true and no play or stop has come since. */
	private boolean reported;
	/** The device ended the looping sound, and nothing has played or stopped since. */
	private volatile boolean interrupted;
	/** The sound that stands in for the vibration, on a player of its own. */
	private Player effect;

	private SoundPlayer2() {
	}

	public static synchronized SoundPlayer2 getInstance() {
		if (instance == null) {
			instance = new SoundPlayer2();
		}
		return instance;
	}

	/** The display that vibrates for playEffect; without one playEffect plays sound 234. */
	public static void setDisplay(Display d) {
		display = d;
	}

	/** Loads the sounds through provider.loadBytes(id). */
	public void init(Drawable2 provider) {
		// The sounds are filled into a fresh table and swapped in at once, so bytes() never sees a
		// half-loaded one. A failed load leaves its slot null, and playing that id then does
		// nothing.
		byte[][] data = new byte[EFFECT_ID - FIRST_ID + 1][];
		for (int i = 0; i < data.length; i++) {
			try {
				data[i] = provider.loadBytes(FIRST_ID + i);
			} catch (Throwable e) {
			}
		}
		sounds = data;
	}

	/**
	 * Mode 1 brackets GameScreen's restart of the music after wasInterrupted(): a play in mode 1
	 * always starts a fresh player. If the restart did not come by setMode(0) (GameScreen drops a
	 * play that comes within 1.5 s of the one before), the interruption is reported again.
	 */
	public synchronized void setMode(int mode) {
		// reported is set only by a wasInterrupted() that returned true; reaching mode 0 with it
		// still set means no play or stop followed, so the interruption is raised again.
		if (mode == 0 && reported) {
			reported = false;
			interrupted = true;
		}
		this.mode = mode;
	}

	/** Stops the sound that is playing. */
	public synchronized void stop() {
		interrupted = false;
		reported = false;
		Player p = player;
		player = null;
		playingId = -1;
		close(p);
	}

	/** How often the next play plays its sound: -1 for ever, else at least 1. */
	public synchronized void setLoopCount(int count) {
		loopCount = count;
	}

	/**
	 * Plays resource soundId in place of the sound playing now. A looping sound that is already
	 * looping goes on unless in mode 1.
	 */
	public synchronized void play(int soundId) {
		boolean loop = loopCount < 0;
		reported = false;
		// Asking again for the sound that is already looping keeps it going instead of restarting
		// it from the beginning.
		if (mode == 0 && loop && looping && playingId == soundId && player != null) {
			return;
		}
		// stop() also clears interrupted and reported, so a new play drops any interruption still
		// pending.
		stop();
		byte[] data = bytes(soundId);
		if (data == null) {
			return;
		}
		looping = loop;
		// Set before start so that an end posted while the player starts is already counted
		// against this id.
		playingId = soundId;
		if (start(data, loopCount, true) == null) {
			playingId = -1;
		}
	}

	/** Vibrates for value ms, or plays sound 234 where no display can vibrate. */
	public static void playEffect(int value) {
		Display d = display;
		try {
			if (d != null && d.vibrate(value)) {
				return;
			}
		} catch (Throwable e) {
		}
		// Runs when there is no display, when vibrate returns false, and when vibrate throws.
		getInstance().playStandIn();
	}

	/**
	 * True once after the device ended the looping sound (not stop() or another play); setMode(0)
	 * reports it again when the restart did not come.
	 */
	public synchronized boolean wasInterrupted() {
		boolean b = interrupted;
		interrupted = false;
		reported |= b;
		return b;
	}

	/** Notes the end of the sound playing now; the end of a looping one is an interruption. */
	public void playerUpdate(Player p, String event, Object data) {
		if (p != player) {
			return;
		}
		boolean ended = STOPPED.equals(event) || DEVICE_UNAVAILABLE.equals(event) || ERROR.equals(event)
				|| CLOSED.equals(event);
		if (END_OF_MEDIA.equals(event)) {
			// A looping player posts END_OF_MEDIA at every turn and stays STARTED.
			try {
				ended = p.getState() != Player.STARTED;
			} catch (Throwable e) {
				ended = true;
			}
		}
		if (ended && playingId >= 0) {
			playingId = -1;
			// An ERROR end of a looping sound is not reported, so it is not restarted as an
			// interruption.
			if (looping && !ERROR.equals(event)) {
				interrupted = true;
			}
		}
	}

	private synchronized void playStandIn() {
		close(effect);
		effect = null;
		byte[] data = bytes(EFFECT_ID);
		if (data != null) {
			effect = start(data, 1, false);
		}
	}

	private byte[] bytes(int id) {
		byte[][] s = sounds;
		// Any id outside 231 to 234 gives null, so play and playStandIn do nothing for it.
		return id >= FIRST_ID && id - FIRST_ID < s.length ? s[id - FIRST_ID] : null;
	}

	/**
	 * A started player for data, or null when the media system fails. The main one becomes
	 * player before it starts, so that playerUpdate knows its events.
	 */
	private Player start(byte[] data, int count, boolean main) {
		Player p = null;
		try {
			// The length check keeps a resource shorter than 4 bytes from indexing out of range;
			// it plays as wav.
			boolean midi = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd';
			p = Manager.createPlayer(new ByteArrayInputStream(data), midi ? "audio/midi" : "audio/x-wav");
			if (p == null) {
				return null;
			}
			if (main) {
				player = p;
			}
			p.addPlayerListener(this);
			p.realize();
			p.prefetch();
			// 1 is a Player's default count. A count of 0 makes setLoopCount throw, and start then
			// returns null.
			if (count != 1) {
				p.setLoopCount(count);
			}
			p.start();
			return p;
		} catch (Throwable e) {
			if (main) {
				player = null;
			}
			close(p);
			return null;
		}
	}

	/**
	 * Stop and close are tried separately, so a player whose stop fails is still closed.
	 */
	private static void close(Player p) {
		if (p != null) {
			try {
				p.stop();
			} catch (Throwable e) {
			}
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
	}
}
