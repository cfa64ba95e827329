/*
 * Closes socket channels on a ThreadPool built with 32 workers, so the caller never waits on the
 * close; a failing close only prints its stack trace.
 */
package net.telvaza.pupnet.nio.continuation;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import riven.classpath.ThreadPool;

public class AsyncChannelCloser {

	private static final ThreadPool pool = new ThreadPool( 32 );

	public static void close( final SocketChannel channel ) {
		pool.execute( new Runnable() {

			@Override
			public void run() {
				try {
					channel.close();
				}
				catch ( IOException exc ) {
					exc.printStackTrace();
				}
			}
		} );
	}
}
