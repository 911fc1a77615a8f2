package unnamed;

/** The millisecond clock the frame timing reads. */
public final class Clock {
	private Clock() {
	}

	public static long now() {
		// Wall-clock time: it jumps when the device clock is changed.
		return System.currentTimeMillis();
	}
}
