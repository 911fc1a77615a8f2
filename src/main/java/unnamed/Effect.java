package unnamed;

/**
 * A byte stream over an array, for save data and snapshots. {@code length} is the cursor: the
 * bytes written so far, or read so far. Multi-byte values are big-endian.
 */
public final class Effect {
	public byte[] buffer;
	public int length;

	public void setBuffer(byte[] data) {
		buffer = data;
		length = 0;
	}

	public void release() {
		buffer = null;
		length = 0;
	}

	public byte readByte() {
		// Reading past the array throws ArrayIndexOutOfBoundsException.
		return buffer[length++];
	}

	public short readShort() {
		return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF);
	}

	public int readInt() {
		// The mask keeps the low half's sign from spreading: bytes 00 01 FF FF give 0x0001FFFF,
		// not -1.
		return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF;
	}

	public byte[] readBytes(int count, byte[] dst) {
		System.arraycopy(buffer, length, dst, 0, count);
		length += count;
		return dst;
	}

	public void writeByte(byte v) {
		buffer[length++] = v;
	}

	public void writeShort(short v) {
		writeByte((byte) (v >> 8));
		writeByte((byte) v);
	}

	public void writeInt(int v) {
		// Each half keeps 16 bits: 0x12345678 is written as 12 34 56 78.
		writeShort((short) (v >> 16));
		writeShort((short) v);
	}

	public void writeBytes(byte[] src, int count) {
		System.arraycopy(src, 0, buffer, length, count);
		length += count;
	}
}
