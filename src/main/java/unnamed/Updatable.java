package unnamed;

/** The script host: the interpreter calls back into the game for commands and values. */
public interface Updatable {
	/** Runs script command {@code command}, reading its operands from {@code in}. */
	void executeCommand(int command, Renderer in);

	/** The game value a script condition asks for. */
	int queryValue(int key);
}
