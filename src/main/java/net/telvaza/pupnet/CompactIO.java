package net.telvaza.pupnet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A compact I/O implementation for signed and unsigned ints using variable length bytes.
 */
public class CompactIO {

	// --- Compact Ints ---

	/**
	 * Writes a signed int, with automatic length detection.
	 * - Only use with an value close to 0!
	 * - Works fine with negative values
	 * @param value the value
	 * @param dos the DataOutput to write to
	 * @throws IOException on failure
	 */
	public static void writeSignedInt(int value, DataOutput dos) throws IOException {
		// Bits 31 and 30 must match, i.e. the value lies in -2^30..2^30-1. This is checked only
		// with assertions enabled.
		assert ((value >> 31) & 1) == ((value >> 30) & 1) : "cannot compact extremely low/high values";
		int sign = (value >> 31) & 1;
		// (value >> 31) | 1 is -1 for negatives and 1 otherwise, so this takes the magnitude
		// before doubling it. Example: -3 becomes 6, then 7 with the sign bit; 3 becomes 6.
		value = (value * ((value >> 31) | 1)) << 1; // make even, drop sign
		value |= sign; // set sign to lsb
		writeUnsignedInt(value, dos);
	}

	/**
	 * Reads a signed int, with automatic length detection.
	 * - Only use with an value close to 0!
	 * - Works fine with negative values
	 * @param dis the DataInput to read from
	 * @return the value read
	 * @throws IOException on failure
	 */
	public static int readSignedInt(DataInput dis) throws IOException {
		int value = readUnsignedInt(dis);
		// ((value & 1) << 31) >> 31 is -1 when the low bit is set, giving a factor of -1 or 1.
		// Example: 7 decodes to 3 * -1 = -3.
		value = (value >> 1) * ((((value & 1) << 31) >> 31) | 1); // halve and restore sign
		return value;
	}

	/**
	 * Writes a signed int, with automatic length detection.
	 * - Only use with an value close to 0!
	 * - Works fine with negative values
	 * @param value the value
	 * @param bb the ByteBuffer to write to
	 * @throws IOException on failure
	 */
	public static void writeSignedInt(int value, ByteBuffer bb) throws IOException {
		// Same mapping as the DataOutput variant; both must stay in step with readSignedInt.
		assert ((value >> 31) & 1) == ((value >> 30) & 1) : "cannot compact extremely low/high values";
		int sign = (value >> 31) & 1;
		value = (value * ((value >> 31) | 1)) << 1; // make even, drop sign
		value |= sign; // set sign to lsb
		writeUnsignedInt(value, bb);
	}

	/**
	 * Writes an unsigned int, with automatic length detection.
	 * - Only use with a value close to 0!
	 * @param value the value
	 * @param bb the ByteBuffer to write to
	 * @throws IOException on failure
	 */
	public static void writeUnsignedInt(int value, ByteBuffer bb) throws IOException {
		assert value >= 0 : "value must be positive: " + value;
		// Groups of 7 bits, lowest group first. 0x80 is set while value is over 127, meaning more
		// bytes follow: signum(127 - value) is -1 only then, and >>> 31 turns that into 1.
		// Example: 300 gives 0xAC, 0x02. Zero still writes one byte.
		do {
			bb.put((byte) (((value & 0x7f) | (((Integer.signum(127 - value) >>> 31) << 7)))));
		} while ((value >>= 7) > 0);
	}

	/**
	 * Reads a unsigned int, with automatic length detection.
	 * - Only use with a value close to 0!
	 * @param bb the ByteBuffer to read from
	 * @return the value read
	 * @throws IOException on failure
	 */
	public static int readUnsignedInt(ByteBuffer bb) throws IOException {
		int value = 0, next;
		// The shift starts at -7 so the first group lands at bit 0. Reading stops at the first
		// byte below 128; an exhausted buffer throws BufferUnderflowException.
		int shift = -7;
		do {
			value |= ((next = (bb.get() & 0xFF)) & 0x7f) << (shift += 7);
		} while (next >= 128);
		return value;
	}

	/**
	 * Reads a signed int, with automatic length detection.
	 * - Only use with an value close to 0!
	 * - Works fine with negative values
	 * @param bb the ByteBuffer to read from
	 * @return the value read
	 * @throws IOException on failure
	 */
	public static int readSignedInt(ByteBuffer bb) throws IOException {
		int value = readUnsignedInt(bb);
		value = (value >> 1) * ((((value & 1) << 31) >> 31) | 1); // halve and restore sign
		return value;
	}

	/**
	 * Writes an unsigned int, with automatic length detection.
	 * - Only use with a value close to 0!
	 * @param value the value
	 * @param dos the DataOutput to write to
	 * @throws IOException on failure
	 */
	public static void writeUnsignedInt(int value, DataOutput dos) throws IOException {
		assert value >= 0 : "value must be positive: " + value;
		// Same encoding as the ByteBuffer variant; Integer.MAX_VALUE takes five bytes.
		do {
			dos.writeByte((value & 0x7f) | (((Integer.signum(127 - value) >>> 31) << 7)));
		} while ((value >>= 7) > 0);
	}

	/**
	 * Reads a unsigned int, with automatic length detection.
	 * - Only use with a value close to 0!
	 * @param dis the DataInput to read from
	 * @return the value read
	 * @throws IOException on failure
	 */
	public static int readUnsignedInt(DataInput dis) throws IOException {
		int value = 0, next;
		int shift = -7;
		do {
			// readUnsignedByte throws EOFException if the input ends partway through a value.
			value |= ((next = dis.readUnsignedByte()) & 0x7f) << (shift += 7);
		} while (next >= 128);
		return value;
	}

	// --- Compact version of short ---

	/**
	 * Writes a short, with automatic length detection.
	 * - Only use with an value close to 0!
	 * - Works fine with negative values
	 * @param value the value
	 * @param dos the DataOutput to write to
	 * @throws IOException on failure
	 */
	public static void writeShort(short value, DataOutput dos) throws IOException {
		writeSignedInt(value, dos);
	}

	/**
	 * Reads a short, with automatic length detection.
	 * - Only use with an value close to 0!
	 * - Works fine with negative values
	 * @param dis the DataInput to read from
	 * @return the value read
	 * @throws IOException on failure
	 */
	public static short readShort(DataInput dis) throws IOException {
		int value = readSignedInt(dis);
		// The range is checked only with assertions enabled; otherwise the cast keeps the low 16
		// bits.
		assert value == (short) value : "short value out of range: " + value;
		return (short) value;
	}

	// --- Compact version of char ---

	public static void writeChar(char value, DataOutput dos) throws IOException {
		// A char is 0..65535, so it uses the unsigned form: one byte below 128, at most three
		// bytes.
		writeUnsignedInt(value, dos);
	}

	public static char readChar(DataInput dis) throws IOException {
		int value = readUnsignedInt(dis);
		assert value == (char) value : "char value out of range: " + value;
		return (char) value;
	}

	// --- Main method for unit testing ---

	public static void main(String[] args) throws IOException {
		// test compact short
		for (int i = Short.MIN_VALUE; i <= Short.MAX_VALUE; i++) {
			// write
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        writeShort((short) i, dos);
	        // The encoded size is kept only for the mismatch message.
	        int size = baos.size();

	        // read
	        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	        DataInputStream dis = new DataInputStream(bais);
	        short decoded = readShort(dis);

	        // print difference
	        if (i != decoded) {
	        	System.out.println("compact short: " + i + " -> " + decoded + " (" + size + "B)");
	        	return;
	        }
		}

		// test compact signed int
		int minInt = -2097162;
		int maxInt = 2097162;
		for (int i = minInt; i <= maxInt; i++) {
			// write
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        writeSignedInt(i, dos);
	        int size = baos.size();

	        // read
	        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	        DataInputStream dis = new DataInputStream(bais);
	        int decoded = readSignedInt(dis);

	        // print difference
	        if (i != decoded) {
	        	System.out.println("compact int: " + i + " -> " + decoded + " (" + size + "B)");
	        	return;
	        }
		}

		// test compact unsigned int
		for (int i = 0; i <= maxInt; i++) {
			// write
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        writeUnsignedInt(i, dos);
	        int size = baos.size();

	        // read
	        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	        DataInputStream dis = new DataInputStream(bais);
	        int decoded = readUnsignedInt(dis);

	        // print difference
	        if (i != decoded) {
	        	System.out.println("compact pos. int: " + i + " -> " + decoded + " (" + size + "B)");
	        	return;
	        }
		}

		// test compact unsigned int (edge cases)
		for (int value : new int[] { Integer.MAX_VALUE - 2, Integer.MAX_VALUE - 1, Integer.MAX_VALUE }) {
			// write
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        // These values need all five bytes, so the highest groups get a round trip too.
	        writeUnsignedInt(value, dos);
	        int size = baos.size();

	        // read
	        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	        DataInputStream dis = new DataInputStream(bais);
	        int decoded = readUnsignedInt(dis);

	        // print difference
	        if (value != decoded) {
	        	System.out.println("compact pos. int: " + value + " -> " + decoded + " (" + size + "B)");
	        	return;
	        }
		}

		// Reached only when no round trip differed, since each loop returns at its first mismatch.
		System.out.println("Done.");
	}

}
