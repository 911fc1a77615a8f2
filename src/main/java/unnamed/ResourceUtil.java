package unnamed;

import java.io.InputStream;

/** Opens jar resources and reads blocks out of a resource stream. */
public final class ResourceUtil {
	private ResourceUtil() {
	}

	/** The resource at {@code path}, or null. */
	public static InputStream open(String path) {
		return ResourceUtil.class.getResourceAsStream(path);
	}

	/** Reads {@code length} bytes from {@code in} into {@code dst} (a new array when null). */
	public static byte[] readFully(ByteReader in, int length, byte[] dst) {
		if (dst == null) {
			dst = new byte[length];
		}
		// Reads exactly length bytes whatever dst's size; a dst shorter than length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < length; i++) {
			dst[i] = (byte) in.read();
		}
		return dst;
	}
}
