/*
 * Implements StreamableOutput over one DataOutput. Booleans, bytes, longs, floats and doubles use
 * its fixed-width writes. Shorts, chars and ints use CompactIO's variable-length encoding, and
 * enums, Streamables, lists and byte arrays go through TypeIO. The bytes appear in call order.
 */
package net.telvaza.pupnet;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class StreamableOutputStream implements StreamableOutput {
	private final DataOutput dos;

	public StreamableOutputStream(DataOutput dos) {
		this.dos = dos;
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		this.dos.writeBoolean(v);
	}

	@Override
	public void writeByte(byte v) throws IOException {
		this.dos.writeByte(v);
	}

	@Override
	public void writeShort(short v) throws IOException {
		// CompactIO folds the sign into the low bit, so -3 becomes 7 and fits one byte; only
		// -63..63 stay at one byte.
		CompactIO.writeShort(v, this.dos);
	}

	@Override
	public void writeChar(char v) throws IOException {
		CompactIO.writeChar(v, this.dos);
	}

	@Override
	public void writeSignedInt(int v) throws IOException {
		CompactIO.writeSignedInt(v, this.dos);
	}

	@Override
	public void writeUnsignedInt(int v) throws IOException {
		CompactIO.writeUnsignedInt(v, this.dos);
	}

	@Override
	public void writeLong(long v) throws IOException {
		this.dos.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		this.dos.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		this.dos.writeDouble(v);
	}

	@Override
	public void writeString(String value) throws IOException {
		if (value != null) {
			// Null is sent as length -1, which keeps it apart from an empty string of length 0.
			TypeIO.writeEncodedArrayLength(value.length(), this.dos);
			for (int i = 0; i < value.length(); i++) {
				// Each char is a compact unsigned int: 'h' (104) is one byte, while char 200 is
				// two bytes, 0xC8 then 0x01.
				CompactIO.writeChar(value.charAt(i), this.dos);
			}
		} else {
			TypeIO.writeEncodedArrayLength(-1, this.dos);
		}
	}

	@Override
	public <T extends Enum<T>> void writeEnum(T value) throws IOException {
		TypeIO.writeEnum(value, this.dos);
	}

	@Override
	public <T extends Streamable> void writeStreamable(T value) throws IOException {
		TypeIO.writeStreamable(value, this.dos);
	}

	@Override
	public <T extends Streamable> void writeStreamableList(List<T> value) throws IOException {
		TypeIO.writeStreamableList(value, this.dos);
	}

	@Override
	public void writeByteArray(byte[] data) throws IOException {
		TypeIO.writeByteArray(data, this.dos);
	}
}
