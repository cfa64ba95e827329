package net.telvaza.pupnet;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;

/**
 * Adapts a DataInput, reading what StreamableOutputStream writes: shorts, chars and ints in the
 * variable length CompactIO forms, booleans, bytes, longs, floats and doubles at the fixed widths
 * of DataInput.
 */
public class StreamableInputStream implements StreamableInput {
	private final DataInput dis;

	public StreamableInputStream(DataInput dis) {
		this.dis = dis;
	}

	@Override
	public boolean readBoolean() throws IOException {
		return this.dis.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return this.dis.readByte();
	}

	@Override
	public short readShort() throws IOException {
		return CompactIO.readShort(this.dis);
	}

	@Override
	public char readChar() throws IOException {
		return CompactIO.readChar(this.dis);
	}

	@Override
	public int readSignedInt() throws IOException {
		return CompactIO.readSignedInt(this.dis);
	}

	@Override
	public int readUnsignedInt() throws IOException {
		return CompactIO.readUnsignedInt(this.dis);
	}

	@Override
	public long readLong() throws IOException {
		return this.dis.readLong();
	}

	@Override
	public float readFloat() throws IOException {
		return this.dis.readFloat();
	}

	@Override
	public double readDouble() throws IOException {
		return this.dis.readDouble();
	}

	@Override
	public String readString() throws IOException {
		// A length of -1 stands for null, else one compact char per UTF-16 unit follows.
		int length = TypeIO.readEncodedArrayLength(this.dis);
		if (length == -1) {
			return null;
		}
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = CompactIO.readChar(this.dis);
		}
		return new String(chars);
	}

	@Override
	public <T extends Enum<T>> T readEnum() throws IOException {
		return TypeIO.readEnum(this.dis);
	}

	@Override
	public <T extends Streamable> T readStreamable() throws IOException {
		return TypeIO.readStreamable(this.dis);
	}

	@Override
	public <T extends Streamable> List<T> readStreamableList() throws IOException {
		return TypeIO.readStreamableList(this.dis);
	}

	@Override
	public byte[] readByteArray() throws IOException {
		return TypeIO.readByteArray(this.dis);
	}
}
