package net.telvaza.pupnet;

import java.io.IOException;
import java.util.List;

/**
 * The read half of StreamableOutput: each read must match the write of the same kind, in the same
 * order, on the sending side.
 */
public interface StreamableInput {
	boolean readBoolean() throws IOException;

	byte readByte() throws IOException;

	short readShort() throws IOException;

	char readChar() throws IOException;

	/**
	 * The signed and unsigned forms are separate encodings; a value must be read back in the form
	 * it was written.
	 */
	int readSignedInt() throws IOException;

	int readUnsignedInt() throws IOException;

	long readLong() throws IOException;

	float readFloat() throws IOException;

	double readDouble() throws IOException;

	String readString() throws IOException;

	<T extends Enum<T>> T readEnum() throws IOException;

	<T extends Streamable> T readStreamable() throws IOException;

	<T extends Streamable> List<T> readStreamableList() throws IOException;

	byte[] readByteArray() throws IOException;
}
