/*
 * Tests the chunked streams. ChunkedOutputStream frames data as chunks, each led by one length
 * byte, and ends them with a zero byte. ChunkedInputStream reads the data back, and it refuses a
 * stream that is cut short or closed before being read to the end. Writing after close is refused
 * too.
 */
package net.telvaza.pupnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ChunkedStreamTest {

	/**
	 * close is called before the bytes are taken, because the terminating empty chunk must be on
	 * the wire.
	 */
	private static byte[] chunked(byte[] data) throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		ChunkedOutputStream out = new ChunkedOutputStream(wire);
		out.write(data, 0, data.length);
		out.close();
		return wire.toByteArray();
	}

	@Test
	void dataGoesInChunksOfAtMost255BytesEndedByAnEmptyChunk() throws IOException {
		for (int length : new int[] { 0, 255, 256 }) {
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) (i * 7);
			}
			byte[] wire = chunked(data);
			// The length is data plus one header per started 255-byte chunk, plus the terminator.
			// For 256 bytes that is 256 + 510 / 255 + 1 = 259. For 255 bytes it is 257, and for 0
			// bytes it is 1.
			assertEquals(length + (length + 254) / 255 + 1, wire.length);
			assertEquals(0, wire[wire.length - 1]);
			if (length == 256) {
				assertEquals((byte) 255, wire[0]);
				// Index 256 follows the first header at 0 and its 255 data bytes at 1 to 255, so
				// it is the second chunk's header, announcing 1 byte.
				assertEquals(1, wire[256]);
			}

			InputStream in = new ChunkedInputStream(new ByteArrayInputStream(wire));
			byte[] back = in.readAllBytes();
			in.close();
			assertArrayEquals(data, back);
		}
	}

	@Test
	void brokenStreamsAreRefused() throws IOException {
		InputStream unfinished = new ChunkedInputStream(new ByteArrayInputStream(chunked(new byte[10])));
		// Only one of the ten bytes is read, so close finds the stream unfinished.
		unfinished.read();
		assertEquals("chunked stream must be fully read!", assertThrows(IOException.class, unfinished::close).getMessage());

		// The header announces 10 bytes but only 3 follow, so the read hits end of stream inside a
		// chunk.
		byte[] cut = new byte[] { 10, 1, 2, 3 };
		InputStream in = new ChunkedInputStream(new ByteArrayInputStream(cut));
		assertEquals("chunk protocol corrupted", assertThrows(EOFException.class, () -> in.read(new byte[10], 0, 10)).getMessage());

		ChunkedOutputStream out = new ChunkedOutputStream(new ByteArrayOutputStream());
		out.close();
		// After close, the output refuses further writes with an EOFException.
		assertThrows(EOFException.class, () -> out.write(new byte[1], 0, 1));
	}
}
