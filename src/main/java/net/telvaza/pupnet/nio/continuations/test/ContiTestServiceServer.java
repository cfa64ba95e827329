package net.telvaza.pupnet.nio.continuations.test;

import de.matthiasmann.continuations.SuspendExecution;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import craterstudio.func.Callback;
import net.indiespot.continuations.VirtualProcessor;
import net.indiespot.continuations.VirtualRunnable;
import net.indiespot.continuations.VirtualThread;
import net.indiespot.continuations.VirtualUncaughtExceptionHandler;
import net.telvaza.pupnet.nio.continuation.AsyncChannelCloser;
import net.telvaza.pupnet.nio.continuation.ContinuationsNIO;

public class ContiTestServiceServer {
	public static void main(String[] args) throws IOException {
		final ServerSocketChannel ssc = ServerSocketChannel.open();
		// Non-blocking mode makes accept return at once, so the one OS thread that ticks every
		// virtual thread is not held up.
		ssc.configureBlocking(false);
		// Backlog of 50 pending connections, which matters because every proxy call opens its own
		// connection.
		ssc.bind(new InetSocketAddress("127.0.0.1", 8282), 50);

		System.out.println("listening: " + ssc);

		ContiTestService service = new ContiTestServiceImpl();
		final ContinuationsPacketHandler handler = ContinuationProxyBuilder.loadHandler(ContiTestService.class, service);

		VirtualProcessor processor = new VirtualProcessor();

		new VirtualThread(new VirtualRunnable() {
			public void run() throws SuspendExecution {
				try {
					ContinuationsNIO.listen(ssc, new Callback<SocketChannel>() {
						@Override
						public void callback(final SocketChannel sc) {
							// Per-connection virtual threads keep one slow client from stalling
							// the listener. Each handles exactly one request and reply, matching
							// the proxy's one call per connection.
							VirtualThread vt = new VirtualThread(new VirtualRunnable() {
								public void run() throws SuspendExecution {
									try {
										byte[] request = ContinuationsNIO.readPacket(sc, 5000);
										byte[] response = handler.handlePacket(request);
										ContinuationsNIO.writePacket(sc, response, 5000);
									} catch (IOException exc) {
										exc.printStackTrace();
									} finally {
										// Closing in finally covers read or write timeouts and
										// handler output alike.
										AsyncChannelCloser.close(sc);
									}
								}
							});
							vt.start();
						}
					});
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}).start();

		new VirtualThread(new VirtualRunnable() {
			public void run() throws SuspendExecution {
				SocketAddress remote = new InetSocketAddress("127.0.0.1", 8282);

				final ContiTestService proxy = ContinuationProxyBuilder.loadProxyInstance(ContiTestService.class, remote);

				// The listener thread was started first, and this pause gives it ticks to begin
				// accepting before the first connect.
				VirtualThread.sleep(10);

				try {
					for (int i = 0; i < 8; i++) {
						proxy.ping(-1);
						
						long t0 = System.nanoTime();
						proxy.poke();
						long t1 = System.nanoTime();
						proxy.random();
						long t2 = System.nanoTime();
						proxy.sum(17, 18);
						long t3 = System.nanoTime();

						System.out.println(((t1 - t0) / 1_000_000) + "ms");
						System.out.println(((t2 - t1) / 1_000_000) + "ms");
						System.out.println(((t3 - t2) / 1_000_000) + "ms");
					}

					// The IllegalStateException from oops is not an IOException, so it escapes run
					// and reaches the uncaught handler below, ending the process.
					proxy.oops(13, 14);
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}).start();

		// The handler is installed before the first tick, so it already covers both virtual
		// threads started above.
		processor.setUncaughtExceptionHandler(new VirtualUncaughtExceptionHandler() {
			public void uncaughtException(VirtualThread thread, Throwable uncaught) {
				uncaught.printStackTrace();
				// Exits with status 0 even though it was reached through an exception.
				System.exit(0);
			}
		});

		long lastSecond = now();
		int runsLastSecond = 0;
		do {
			runsLastSecond += processor.tick(now());
			if (now() > lastSecond + 1000) {
				runsLastSecond = 0;
				lastSecond += 1000;
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException exc) {
			}
		} while (processor.hasPendingTasks());
	}
	/**
	 * Milliseconds from nanoTime, used as the processor's clock.
	 */
	static long now() {
		return System.nanoTime() / 1_000_000;
	}
}
