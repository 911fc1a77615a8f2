package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the packed resources. Resource id n is the file /res/n in the jar (made from
 * src/main/resources/res/n).
 */
public final class DataLoader {
	private DataLoader() {
	}

	/** The path of resource {@code id}. */
	static String path(int id) {
		return "/res/" + id;
	}

	/** The whole resource, or null when it does not exist. */
	public static byte[] load(int id) {
		InputStream in = ResourceUtil.open(path(id));
		return in == null ? null : readAll(in);
	}

	/** All bytes of {@code in} (null when it cannot be read); closes the stream. */
	static byte[] readAll(InputStream in) {
		try {
			byte[] data = new byte[1024];
			int length = 0;
			// The buffer doubles as soon as it is full, so the space asked for is never 0 and the
			// loop runs until the stream reports its end (-1).
			for (int n; (n = in.read(data, length, data.length - length)) > 0;) {
				length += n;
				if (length == data.length) {
					byte[] bigger = new byte[data.length * 2];
					System.arraycopy(data, 0, bigger, 0, length);
					data = bigger;
				}
			}
			// Trimmed so the result length is exactly the resource size.
			byte[] out = new byte[length];
			System.arraycopy(data, 0, out, 0, length);
			return out;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
