/*
 * Frames packets as a CompactIO unsigned-int length followed by the payload, staged in 4096-byte
 * pooled buffers that are released in finally blocks. readPacket and writePacket build on read and
 * write. Like accept and connect, these poll a non-blocking channel and sleep the current virtual
 * thread by the matching table until progress or timeout. In connect, read and write the timeout
 * counts the sleeps requested, not elapsed time.
 */
package net.telvaza.pupnet.nio.continuation;

import craterstudio.func.Callback;

import de.matthiasmann.continuations.SuspendExecution;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import net.indiespot.continuations.VirtualProcessor;
import net.indiespot.continuations.VirtualThread;
import net.telvaza.pupnet.CompactIO;
import net.telvaza.pupnet.nio.NioBufferPool;

/**
 * Non-blocking socket I/O for virtual threads: each operation polls the
 * channel, sleeping with increasing back-off between attempts.
 */
public class ContinuationsNIO {

	// back-off sleeps (ms) between polls; the last value repeats
	private static int[] ACCEPT_SLEEPS = new int[] { 0, 5, 5, 5, 10, 10, 10, 15, 15, 15, 20, 20, 20, 25, 25, 25, 50 };
	private static int[] CONNECT_SLEEPS = new int[] { 0, 25, 50, 75, 100 };
	private static int[] READ_SLEEPS = new int[] { 0, 10, 25, 50, 75, 100, 150, 250, 400, 500 };
	private static int[] WRITE_SLEEPS = new int[] { 0, 50, 75, 100, 150, 250, 400, 500 };

	/**
	 * Never returns normally. Each accepted channel is made non-blocking and passed to the
	 * callback on this virtual thread, so a slow callback delays the next accept.
	 */
	public static void listen( ServerSocketChannel serverSocket, Callback<SocketChannel> callback ) throws SuspendExecution, IOException {
		while ( true ) {
			SocketChannel sc = accept( serverSocket );
			sc.configureBlocking( false );

			callback.callback( sc );
		}
	}

	/**
	 * Reads one packet; any bytes received after its payload are dropped along with the buffer.
	 */
	public static byte[] readPacket( final SocketChannel socket, int requestTimeout ) throws SuspendExecution, IOException {
		final ByteBuffer buffer = NioBufferPool.aquire( 4096 );

		// read request
		buffer.limit( 0 );
		try {
			VirtualProcessor proc = VirtualThread.currentThread().getProcessor();
			long expired = proc.getCurrentTime() + requestTimeout;

			while ( true ) {
				buffer.position( buffer.limit() );
				buffer.limit( buffer.capacity() );
				// Remaining time comes from the processor clock. Once the deadline has passed,
				// read gets zero or less and throws SocketTimeoutException at once.
				int got = read( socket, buffer, (int) (expired - proc.getCurrentTime()) );

				if ( got == -1 )
					throw new EOFException( "incomplete request packet" );

				// Views all bytes received so far, and the length is decoded from the start again
				// on every pass.
				buffer.limit( buffer.position() );
				buffer.position( 0 );
				
				int len;
				try {
					len = CompactIO.readUnsignedInt( buffer );
				}
				catch ( BufferUnderflowException exc ) {
					continue; // not enough bytes for length / variable int
				}

				// The payload must fit in the space left after the length prefix, so a whole
				// packet can never exceed 4096 bytes.
				if ( len < 0 || len > buffer.capacity() - buffer.position() )
					throw new IOException( "invalid request packet length: " + len );

				if ( len <= buffer.remaining() ) {
					byte[] payload = new byte[len];
					buffer.get( payload );
					return payload;
				}
			}
		}
		finally {
			NioBufferPool.release( buffer );
		}
	}

	/**
	 * Prefix and payload together must fit in 4096 bytes, or put throws BufferOverflowException.
	 */
	public static void writePacket( SocketChannel socket, byte[] payload, int responseTimeout ) throws SuspendExecution, IOException {
		final ByteBuffer buffer = NioBufferPool.aquire( 4096 );

		CompactIO.writeUnsignedInt( payload.length, buffer );

		buffer.put( payload );
		buffer.flip();

		try {
			write( socket, buffer, responseTimeout );
		}
		finally {
			NioBufferPool.release( buffer );
		}
	}

	/**
	 * Consumes payload: its position ends at its limit.
	 */
	public static void writePacket( SocketChannel socket, ByteBuffer payload, int responseTimeout ) throws SuspendExecution, IOException {
		final ByteBuffer buffer = NioBufferPool.aquire( 4096 );

		CompactIO.writeUnsignedInt( payload.remaining(), buffer );

		buffer.put( payload );
		buffer.flip();

		try {
			write( socket, buffer, responseTimeout );
		}
		finally {
			NioBufferPool.release( buffer );
		}
	}

	/**
	 * Has no timeout; from the seventeenth poll on, each poll waits 50 ms.
	 */
	static SocketChannel accept( ServerSocketChannel serverSocket ) throws SuspendExecution, IOException {
		for ( int sleepIndex = 0;; sleepIndex++ ) {
			int sleep = ACCEPT_SLEEPS[Math.min( sleepIndex, ACCEPT_SLEEPS.length - 1 )];
			if ( sleep > 0 )
				VirtualThread.sleep( sleep );

			SocketChannel sc = serverSocket.accept();
			if ( sc != null )
				return sc;
		}
	}

	public static SocketChannel connect( SocketAddress remote, int timeout ) throws SuspendExecution, IOException {

		final SocketChannel sc = SocketChannel.open();
		sc.configureBlocking( false );

		try {
			sc.connect( remote );

			// Example with timeout 120: sleeps of 0, 25, 50 and then 45 (capped from 75) bring
			// slept to 120, and the next pass throws. A timeout of 0 throws before finishConnect
			// is ever called.
			for ( int slept = 0, sleepIndex = 0;; sleepIndex++ ) {
				if ( slept >= timeout )
					throw new SocketTimeoutException( "connecting timeout to: " + remote );

				int sleep = CONNECT_SLEEPS[Math.min( sleepIndex, CONNECT_SLEEPS.length - 1 )];
				if ( sleep > 0 ) {
					sleep = Math.min( sleep, timeout - slept );
					VirtualThread.sleep( sleep );
				}

				slept += sleep;

				if ( !sc.isOpen() )
					throw new SocketException( "failed to connect to: " + remote );

				if ( sc.finishConnect() )
					return sc;
			}
		}
		catch ( IOException exc ) {
			// a failed connect closes its channel
			sc.close();
			throw exc;
		}
	}

	public static int read( final SocketChannel socket, final ByteBuffer bb, final int timeout ) throws SuspendExecution, IOException {
		if ( !bb.hasRemaining() )
			throw new IllegalStateException();

		for ( int slept = 0, sleepIndex = 0;; sleepIndex++ ) {
			if ( slept >= timeout )
				throw new SocketTimeoutException();

			int sleep = READ_SLEEPS[Math.min( sleepIndex, READ_SLEEPS.length - 1 )];
			if ( sleep > 0 ) {
				sleep = Math.min( sleep, timeout - slept );
				VirtualThread.sleep( sleep );
			}

			slept += sleep;

			// Returns the first non-zero result: a positive byte count, or -1 at end of stream.
			int got = socket.read( bb );
			if ( got != 0 )
				return got;
		}
	}

	public static void write( final SocketChannel socket, final ByteBuffer bb, final int timeout ) throws SuspendExecution, IOException {
		if ( !bb.hasRemaining() )
			throw new IllegalStateException();

		// Loops until bb is drained; the timeout covers the whole write and is not reset by
		// progress.
		for ( int sleepIndex = 0, slept = 0; bb.hasRemaining(); ) {
			if ( slept >= timeout )
				throw new SocketTimeoutException();

			int sleep = WRITE_SLEEPS[Math.min( sleepIndex, WRITE_SLEEPS.length - 1 )];
			if ( sleep > 0 ) {
				sleep = Math.min( sleep, timeout - slept );
				VirtualThread.sleep( sleep );
			}

			slept += sleep;

			int did = socket.write( bb );
			// After progress the index becomes 1 once incremented, so the next poll waits 50 ms
			// rather than 0.
			if ( did > 0 )
				sleepIndex = 0; // backoff from sleeping if we managed to write
			// something
			sleepIndex++;
		}
	}

	static long now() {
		return System.nanoTime() / (1000 * 1000);
	}
}
