package net.telvaza.pupnet.nio.continuations.test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import craterstudio.func.Callback;

import de.matthiasmann.continuations.SuspendExecution;

import net.indiespot.continuations.VirtualProcessor;
import net.indiespot.continuations.VirtualRunnable;
import net.indiespot.continuations.VirtualThread;
import net.indiespot.continuations.VirtualUncaughtExceptionHandler;
import net.telvaza.pupnet.nio.NioBufferPool;
import net.telvaza.pupnet.nio.continuation.AsyncChannelCloser;
import net.telvaza.pupnet.nio.continuation.ContinuationsNIO;

import riven.classpath.Text;

public class ContiTestHttpServer {

	public static void main( String[] argv ) throws IOException {

		final ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.configureBlocking( false );
		ssc.bind( new InetSocketAddress( "127.0.0.1", 8282 ), 50 );

		System.out.println( "listening: " + ssc );

		VirtualProcessor processor = new VirtualProcessor();

		// create some junk data
		byte[] data = new byte[3 * 1024];
		for ( int i = 0; i < data.length; i++ ) {
			// Every 80th byte is a space; the others are letters A to Z.
			if ( i % 80 == 79 )
				data[i] = ' ';
			else
				data[i] = (byte) (65 + Math.random() * 26);
		}

		// create the http response
		final ByteBuffer response = NioBufferPool.aquire( 4096 );
		response.clear();
		response.put( Text.ascii( "HTTP/1.0 200 OK\r\n" ) );
		response.put( Text.ascii( "Content-Type: text/html\r\n" ) );
		response.put( Text.ascii( "Content-Length: " + data.length + "\r\n" ) );
		response.put( Text.ascii( "Connection: close\r\n" ) );
		response.put( Text.ascii( "\r\n" ) );
		response.put( data );
		// Headers take 85 bytes, so with the 3072-byte body the limit ends at 3157, within the
		// 4096-byte buffer.
		response.flip();

		new VirtualThread( new VirtualRunnable() {

			@Override
			public void run() throws SuspendExecution {
				try {
					ContinuationsNIO.listen( ssc, new Callback<SocketChannel>() {

						@Override
						public void callback( final SocketChannel sc ) {

							new VirtualThread( new VirtualRunnable() {

								@Override
								public void run() throws SuspendExecution {
									ByteBuffer bb = NioBufferPool.aquire( 1024 );
									try {
										for ( int i = 0;; i++ ) {

											int got = ContinuationsNIO.read( sc, bb, 5000 );

											if ( got == -1 )
												break;

											final int p = bb.position();
											// The end of the headers is seen only when CRLF CRLF
											// are the last four bytes read so far.
											if ( p >= 4 && bb.get( p - 4 ) == '\r' && bb.get( p - 3 ) == '\n' && bb.get( p - 2 ) == '\r' && bb.get( p - 1 ) == '\n' ) {
												// slice gives each connection its own position over
												// the shared bytes, so interleaved writes never move
												// response itself.
												ContinuationsNIO.write( sc, response.slice(), 5000 );

												break;
											}
											// A request longer than the buffer keeps only its last 3 bytes,
											// which may begin the CRLF CRLF.
											if ( !bb.hasRemaining() ) {
												// Example: with p at 1024 the position goes to 1021,
												// and compact moves those 3 bytes to the front,
												// leaving position 3.
												bb.position( p - 3 );
												bb.compact();
											}
										}
									}
									catch ( IOException exc ) {
										exc.printStackTrace();
									}
									finally {
										// Runs on every exit path: the buffer goes back to its
										// pool and the channel is closed off this thread.
										NioBufferPool.release( bb );
										AsyncChannelCloser.close( sc );
									}
								}
							} ).start();
						}
					} );
				}
				catch ( IOException exc ) {
					exc.printStackTrace();
				}
			}
		} ).start();

		processor.setUncaughtExceptionHandler( new VirtualUncaughtExceptionHandler() {

			@Override
			public void uncaughtException( VirtualThread thread, Throwable uncaught ) {
				uncaught.printStackTrace();
				// Any uncaught exception in a virtual thread ends the process with status 0.
				System.exit( 0 );
			}
		} );

		long lastSecond = now();
		int runsLastSecond = 0;

		do {
			runsLastSecond += processor.tick( now() );

			if ( now() > lastSecond + 1000 ) {
				System.out.println( "VirtualProcessor: " + runsLastSecond + " runs / sec" );
				runsLastSecond = 0;
				// Advancing by 1000 rather than resetting to now keeps each report on a fixed
				// one-second grid.
				lastSecond += 1000;
			}

			try {
				Thread.sleep( 1 );
			}
			catch ( InterruptedException e ) {
			}
		}
		while ( processor.hasPendingTasks() );

	}

	static long now() {
		return System.nanoTime() / (1000 * 1000);
	}

}
