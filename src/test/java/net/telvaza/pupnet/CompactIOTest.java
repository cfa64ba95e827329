/*
 * Tests CompactIO's variable-length encodings, writing and reading through both
 * DataOutput/DataInput streams and ByteBuffers. Unsigned ints take one byte for each started group
 * of seven bits. Signed ints keep the sign in the lowest bit of the first byte. Shorts and chars
 * round-trip at their extremes. CompactIO.main must print nothing but Done.
 */
package net.telvaza.pupnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class CompactIOTest {

	@Test
	void mainRoundTripsEveryValueAndPrintsDone() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so later tests print
		// normally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CompactIO.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Done.", printed.toString().trim());
	}

	@Test
	void unsignedIntsTakeOneByteForEachSevenBits() throws Exception {
		// Each pair is a value and its byte count. The count steps up at 2^7, 2^14 and 2^21, and
		// Integer.MAX_VALUE, with 31 bits, needs 5 bytes.
		int[][] lengths = { { 0, 1 }, { 127, 1 }, { 128, 2 }, { 16383, 2 }, { 16384, 3 }, { 2097151, 3 }, { 2097152, 4 },
				{ Integer.MAX_VALUE, 5 } };
		for (int[] valueAndLength : lengths) {
			int value = valueAndLength[0];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			CompactIO.writeUnsignedInt(value, new DataOutputStream(baos));
			assertEquals(valueAndLength[1], baos.size(), "bytes for " + value);
			assertEquals(value, CompactIO.readUnsignedInt(new DataInputStream(new ByteArrayInputStream(baos.toByteArray()))));

			// Eight bytes are more than the five the widest value needs.
			ByteBuffer bb = ByteBuffer.allocate(8);
			CompactIO.writeUnsignedInt(value, bb);
			assertEquals(valueAndLength[1], bb.position());
			// flip sets the limit to the bytes written and the position back to 0 before reading.
			bb.flip();
			assertEquals(value, CompactIO.readUnsignedInt(bb));
		}
	}

	@Test
	void signedIntsKeepTheSignInTheLowestBit() throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(32);
		for (int value : new int[] { -3, 3, -64, 64, -2097162 }) {
			CompactIO.writeSignedInt(value, bb);
		}
		bb.flip();
		// The first two encodings are single bytes. -3 becomes 7 and 3 becomes 6: the magnitude is
		// shifted up one place and the sign sits in bit 0.
		assertEquals(7, bb.get(0));
		assertEquals(6, bb.get(1));
		// Values are read back from the same buffer in write order, so each read must take exactly
		// its own bytes.
		for (int value : new int[] { -3, 3, -64, 64, -2097162 }) {
			assertEquals(value, CompactIO.readSignedInt(bb));
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		CompactIO.writeShort(Short.MIN_VALUE, dos);
		CompactIO.writeChar(Character.MAX_VALUE, dos);
		CompactIO.writeChar('a', dos);
		// The bound allows at most three bytes each for the extreme short and char, and one byte
		// for 'a', which is below 128.
		assertTrue(baos.size() <= 3 + 3 + 1);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
		assertEquals(Short.MIN_VALUE, CompactIO.readShort(dis));
		assertEquals(Character.MAX_VALUE, CompactIO.readChar(dis));
		assertEquals('a', CompactIO.readChar(dis));
	}
}
