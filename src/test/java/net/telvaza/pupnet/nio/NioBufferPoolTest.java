/*
 * Tests NioBufferPool. Twenty 512-byte buffers taken without release must not share memory, and a
 * released buffer is the one handed out next for its size.
 */
package net.telvaza.pupnet.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class NioBufferPoolTest {

	@Test
	void moreThanEightBuffersOfOneSizeAreDistinctAndReleasedOnesComeBack() {
		ByteBuffer[] buffers = new ByteBuffer[20];
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = NioBufferPool.aquire(512);
			assertEquals(512, buffers[i].remaining());
			// The absolute put leaves the position alone and marks each buffer with its index, so
			// a buffer sharing memory with a later one would show that later index.
			buffers[i].put(0, (byte) i);
		}
		for (int i = 0; i < buffers.length; i++) {
			assertEquals(i, buffers[i].get(0), "buffer " + i + " shares memory with a later one");
		}
		NioBufferPool.release(buffers[3]);
		// assertSame requires the very same instance back, not just an equal buffer.
		assertSame(buffers[3], NioBufferPool.aquire(512));
	}
}
