package unnamed;

/**
 * A growable text buffer, the form every string of the game takes. In the text, '|' breaks the
 * line. {@code flags} travel with the text into copies made from it.
 */
public final class Model {
	char[] chars;
	int count;
	int flags;

	public Model() {
		this(16, 0);
	}

	public Model(String s) {
		this(s.length(), 0);
		append(s);
	}

	public Model(int capacity, int flags) {
		chars = new char[Math.max(capacity, 1)];
		this.flags = flags;
	}

	private void ensure(int extra) {
		if (count + extra > chars.length) {
			// Grows to double or to what is needed: 16 chars holding 10, appending 30, gives 40.
			char[] bigger = new char[Math.max(chars.length * 2, count + extra)];
			System.arraycopy(chars, 0, bigger, 0, count);
			chars = bigger;
		}
	}

	public Model append(Model text) {
		ensure(text.count);
		// Appending a buffer to itself doubles it: ensure runs first, so text.chars already names
		// the grown array.
		System.arraycopy(text.chars, 0, chars, count, text.count);
		count += text.count;
		return this;
	}

	public Model append(String s) {
		ensure(s.length());
		s.getChars(0, s.length(), chars, count);
		count += s.length();
		return this;
	}

	public Model append(int n) {
		return append(String.valueOf(n));
	}

	/** Appends {@code text} in place and returns this buffer. */
	public Model concat(Model text) {
		// Unlike String.concat, this changes this buffer.
		return append(text);
	}

	public int length() {
		return count;
	}

	public int getFlags() {
		return flags;
	}

	/** A copy with the first "%s" replaced by {@code value} (appended when there is none). */
	public Model withParam(String value) {
		String s = toString();
		int at = s.indexOf("%s");
		Model out = new Model(count + value.length(), flags);
		if (at < 0) {
			return out.append(s).append(value);
		}
		// Only the first "%s" is replaced; one inside value stays as it is.
		return out.append(s.substring(0, at)).append(value).append(s.substring(at + 2));
	}

	/** Replaces the content with {@code s}. */
	void set(String s) {
		count = 0;
		append(s);
	}

	public String toString() {
		return new String(chars, 0, count);
	}
}
