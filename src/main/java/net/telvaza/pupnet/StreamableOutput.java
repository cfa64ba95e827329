/*
 * Sink of typed values that Streamable.write calls. Each method appends one value, so the reading
 * side must ask for the same kinds of values in the same sequence to decode them.
 */
package net.telvaza.pupnet;

import java.io.IOException;
import java.util.List;

public interface StreamableOutput {
	void writeBoolean(boolean v) throws IOException;

	void writeByte(byte v) throws IOException;

	void writeShort(short v) throws IOException;

	void writeChar(char v) throws IOException;

	void writeSignedInt(int v) throws IOException;

	void writeUnsignedInt(int v) throws IOException;

	void writeLong(long v) throws IOException;

	void writeFloat(float v) throws IOException;

	void writeDouble(double v) throws IOException;

	void writeString(String value) throws IOException;

	<T extends Enum<T>> void writeEnum(T value) throws IOException;

	<T extends Streamable> void writeStreamable(T value) throws IOException;

	<T extends Streamable> void writeStreamableList(List<T> value) throws IOException;

	void writeByteArray(byte[] v) throws IOException;
}
