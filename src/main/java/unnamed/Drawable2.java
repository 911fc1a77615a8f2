package unnamed;

/** Hands resource bytes to the players that load them (the sound player) and holds the layout constant of the title art. */
public interface Drawable2 {
	/** X of the centred title and logo frames. */
	int LOGO_X = Screen.width / 2;

	/**
	 * Gives the bytes of resource id to the player that loads them.
	 */
	byte[] loadBytes(int id);
}
