/*
 * Client side of the service. Each call encodes the handler's method index and arguments into a
 * pooled buffer, opens a new connection, exchanges exactly one packet each way, checks the reply
 * marker and decodes any return value. The channel is closed and the buffer returned to the pool
 * in finally blocks, on success and on failure alike. Round-trip time is kept in the shared
 * latency field and tunes how long the next call waits before it reads.
 */
package net.telvaza.pupnet.nio.continuations.test;

import de.matthiasmann.continuations.SuspendExecution;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import net.indiespot.continuations.VirtualThread;
import net.telvaza.pupnet.CompactIO;
import net.telvaza.pupnet.TypeIO;
import net.telvaza.pupnet.nio.NioBufferPool;
import net.telvaza.pupnet.nio.continuation.AsyncChannelCloser;
import net.telvaza.pupnet.nio.continuation.ContinuationsNIO;

public class ContiTestService$Proxy implements ContiTestService {

	private final SocketAddress remote;
	/**
	 * Last measured round trip in milliseconds. It starts at 0, so the first call does not sleep
	 * before reading.
	 */
	private int latency = 0;

	public ContiTestService$Proxy(SocketAddress remote) {
		this.remote = remote;
	}

	/**
	 * Sends the flipped buffer, suspends for three quarters of the previous round trip, then reads
	 * the reply. For example, a latency of 40 gives a 30 ms sleep. Both I/O calls pass a timeout
	 * argument of 5000.
	 */
	private DataInputStream requestResponse(SocketChannel channel, ByteBuffer out) throws IOException, SuspendExecution {
		ContinuationsNIO.writePacket(channel, out, 5000);
		long pre = System.currentTimeMillis();
		VirtualThread.sleep((latency * 3) / 4);
		byte[] response = ContinuationsNIO.readPacket(channel, 5000);
		// The measured time includes the sleep above, so each call's wait depends on the one
		// before it.
		latency = (int) (System.currentTimeMillis() - pre);
		return new DataInputStream(new ByteArrayInputStream(response));
	}

	/**
	 * Always consumes the leading marker. On 0x13 it throws an IllegalStateException naming the
	 * remote type and message. Any other marker leaves the stream at the return value.
	 */
	private static void checkRemoteException(DataInputStream dis) throws IOException {
		if(CompactIO.readUnsignedInt(dis) == 0x13) { //remote throwable
			String type = TypeIO.readValue(String.class, dis);
			String msg = TypeIO.readValue(String.class, dis);
			throw new IllegalStateException("remote " + type + ": " + msg);
		}
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#poke()
	 */
	@Override
	public void poke() throws SuspendExecution, IOException {
		// 4096 bytes is far more than the largest request, which is one index plus two compact
		// ints.
		ByteBuffer buffer = NioBufferPool.aquire(4096);
		try {
			CompactIO.writeUnsignedInt(1, buffer);
			// Flip sets the limit to the bytes written and the position to 0, so only the request
			// is sent.
			buffer.flip();

			SocketChannel sc = ContinuationsNIO.connect(remote, 5000);
			try {
				DataInputStream dis = requestResponse(sc, buffer);
				checkRemoteException(dis);
			} finally {
				// Closing in finally releases the connection even when the remote exception check
				// throws.
				AsyncChannelCloser.close(sc);
			}
		} finally {
			// The buffer is released only after the channel work ends, because requestResponse
			// reads from it.
			NioBufferPool.release(buffer);
		}
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#ping(long)
	 */
	@Override
	public long ping(long arg1) throws SuspendExecution, IOException {
		ByteBuffer buffer = NioBufferPool.aquire(4096);
		try {
			CompactIO.writeUnsignedInt(2, buffer);
			// The long is written as 8 raw bytes, as the handler reads it with readLong.
			buffer.putLong(arg1);
			buffer.flip();

			SocketChannel sc = ContinuationsNIO.connect(remote, 5000);
			try {
				DataInputStream dis = requestResponse(sc, buffer);
				checkRemoteException(dis);
				return dis.readLong();
			} finally {
				AsyncChannelCloser.close(sc);
			}
		} finally {
			NioBufferPool.release(buffer);
		}
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#sum(int, int)
	 */
	@Override
	public int sum(int arg1, int arg2) throws SuspendExecution, IOException {
		ByteBuffer buffer = NioBufferPool.aquire(4096);
		try {
			// Index 3 is sum: two compact ints follow the index, and the result returns as a
			// compact int.
			CompactIO.writeUnsignedInt(3, buffer);
			CompactIO.writeUnsignedInt(arg1, buffer);
			CompactIO.writeUnsignedInt(arg2, buffer);
			buffer.flip();

			SocketChannel sc = ContinuationsNIO.connect(remote, 5000);
			try {
				DataInputStream dis = requestResponse(sc, buffer);
				checkRemoteException(dis);
				return CompactIO.readUnsignedInt(dis);
			} finally {
				AsyncChannelCloser.close(sc);
			}
		} finally {
			NioBufferPool.release(buffer);
		}
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#oops(int, int)
	 */
	@Override
	public void oops(int arg1, int arg2) throws SuspendExecution, IOException {
		ByteBuffer buffer = NioBufferPool.aquire(4096);
		try {
			// Index 4 is oops. No value is read back, so success means only a 0x12 marker.
			CompactIO.writeUnsignedInt(4, buffer);
			CompactIO.writeUnsignedInt(arg1, buffer);
			CompactIO.writeUnsignedInt(arg2, buffer);
			buffer.flip();

			SocketChannel sc = ContinuationsNIO.connect(remote, 5000);
			try {
				DataInputStream dis = requestResponse(sc, buffer);
				checkRemoteException(dis);
			} finally {
				AsyncChannelCloser.close(sc);
			}
		} finally {
			NioBufferPool.release(buffer);
		}
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#random()
	 */
	@Override
	public int random() throws SuspendExecution, IOException {
		ByteBuffer buffer = NioBufferPool.aquire(4096);
		try {
			CompactIO.writeUnsignedInt(5, buffer);
			buffer.flip();

			SocketChannel sc = ContinuationsNIO.connect(remote, 5000);
			try {
				DataInputStream dis = requestResponse(sc, buffer);
				checkRemoteException(dis);
				return CompactIO.readUnsignedInt(dis);
			} finally {
				AsyncChannelCloser.close(sc);
			}
		} finally {
			NioBufferPool.release(buffer);
		}
	}
}
