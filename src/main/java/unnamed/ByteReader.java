package unnamed;

/**
 * Reads a packed resource (see DataLoader) byte by byte. Multi-byte values are big-endian.
 */
public final class ByteReader {
	private final byte[] data;
	private int position;

	public ByteReader(int id) {
		byte[] bytes = loadBytes(id);
		// A missing resource becomes an empty array, so available() is 0 and read() returns -1
		// from the start.
		data = bytes == null ? new byte[0] : bytes;
	}

	public static byte[] loadBytes(int id) {
		return DataLoader.load(id);
	}

	/** The next byte, signed; -1 past the end as well, so callers check available() first. */
	public int read() {
		return position < data.length ? data[position++] : -1;
	}

	public short readShort() {
		// Past the end both reads give -1, so the result is -1.
		return (short) ((read() & 0xFF) << 8 | read() & 0xFF);
	}

	public int available() {
		return data.length - position;
	}

	public void close() {
		position = data.length;
	}
}
