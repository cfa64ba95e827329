/*
 * Hands out direct ByteBuffers whose capacity is a power of two, with one pool per size from 1 <<
 * 0 to 1 << 31. The static aquire and release pick a pool by bit width. Each pool reuses released
 * buffers last-in first-out and otherwise carves new ones from a shared direct block.
 */
package net.telvaza.pupnet.nio;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import riven.classpath.ListUtil;
import riven.classpath.math.EasyMath;

public class NioBufferPool {

	private static final NioBufferPool[] POOLS = new NioBufferPool[32];
	static {
		for ( int i = 0; i < POOLS.length; ++i )
			POOLS[i] = new NioBufferPool( 1 << i );
	}

	public static ByteBuffer aquire( int bytes ) {
		if ( !EasyMath.isPowerOfTwo( bytes ) )
			throw new IllegalStateException( "requested bytes not power-of-two" );

		return POOLS[index( bytes )].aquire();
	}

	public static void release( ByteBuffer buffer ) {
		final int bytes = buffer.capacity();

		if ( !EasyMath.isPowerOfTwo( bytes ) )
			throw new IllegalStateException( "buffer capacity not power-of-two" );

		POOLS[index( bytes )].releaseImpl( buffer );
	}

	/**
	 * Subtracts one from EasyMath's bit width, because the pool at index i was built with 1 << i
	 * bytes and this must line up with the static initializer.
	 */
	private static int index( int bytes ) {
		return EasyMath.widthInBits( bytes ) - 1;
	}

	private final ArrayList<ByteBuffer> pool = new ArrayList<ByteBuffer>();
	private final int bufferSize;

	private NioBufferPool( int bufferSize ) {
		this.bufferSize = bufferSize;
	}

	private ByteBuffer source;

	private ByteBuffer aquire() {
		ByteBuffer buffer;

		if ( this.pool.isEmpty() ) {
			if ( this.source == null || !this.source.hasRemaining() ) {
				// Example: bufferSize 4096 gives a 32768-byte block. After the eighth slice the
				// limit stays at capacity and hasRemaining turns false, so the next empty-pool
				// request allocates a new block.
				this.source = ByteBuffer.allocateDirect( this.bufferSize * 8 );
				System.out.println( this.getClass().getSimpleName() + ": new " + ((this.bufferSize + 1024 - 1) / 1024) + "K buffer" );
				this.source.limit( this.bufferSize );
			}
			buffer = this.source.slice();
			if ( this.source.hasRemaining() ) {
				this.source.position( this.source.limit() );
				this.source.limit( Math.min( this.source.position() + this.bufferSize, this.source.capacity() ) );
			}
		}
		else
			buffer = ListUtil.removeLast( this.pool );

		// clear sets position to zero and limit to capacity, so every caller gets an empty buffer
		// exactly bufferSize long.
		if ( buffer.clear().remaining() != this.bufferSize )
			throw new IllegalStateException();

		return buffer;
	}

	private void releaseImpl( ByteBuffer buffer ) {
		if ( buffer == null )
			throw new NullPointerException();

		// Nothing here stops the same buffer from being added twice, so each buffer must be
		// released once.
		this.pool.add( buffer );
	}

}
