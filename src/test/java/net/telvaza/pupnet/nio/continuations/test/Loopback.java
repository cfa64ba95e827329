/*
 * Test helpers that bind a non-blocking loopback server socket, answer one RPC packet on each
 * accepted connection, and tick a VirtualProcessor from the calling plain thread until a main
 * virtual runnable ends. A VirtualThread joins the processor found in the creating thread's
 * CURRENT thread-local. tickUntilDone therefore creates its processor before any thread, and each
 * connection thread created inside serve joins the processor of the virtual thread that creates
 * it.
 */
package net.telvaza.pupnet.nio.continuations.test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import net.indiespot.continuations.VirtualProcessor;
import net.indiespot.continuations.VirtualRunnable;
import net.indiespot.continuations.VirtualThread;
import net.telvaza.pupnet.nio.continuation.AsyncChannelCloser;
import net.telvaza.pupnet.nio.continuation.ContinuationsNIO;

/** Runs virtual threads on a processor ticked as the programs tick it, and serves RPC as they do. */
public class Loopback {

	public static ServerSocketChannel bind(int port) throws IOException {
		ServerSocketChannel ssc = ServerSocketChannel.open();
		// Non-blocking, so accept returns null instead of waiting when no connection is pending.
		ssc.configureBlocking(false);
		// The backlog is 50 pending connections, and only the loopback interface is bound.
		ssc.bind(new InetSocketAddress("127.0.0.1", port), 50);
		return ssc;
	}

	/** Answers one request packet on each connection, like ContiTestServiceServer's listener. */
	public static VirtualRunnable serve(ServerSocketChannel ssc, ContinuationsPacketHandler handler) {
		return () -> {
			try {
				// Each accepted channel gets its own virtual thread, created on the listening
				// virtual thread and so on the same processor.
				ContinuationsNIO.listen(ssc, sc -> new VirtualThread(() -> {
					try {
						ContinuationsNIO.writePacket(sc, handler.handlePacket(ContinuationsNIO.readPacket(sc, 5000)), 5000);
					} catch (IOException exc) {
						// VirtualRunnable.run may throw only SuspendExecution, so I/O failures are
						// wrapped and reach the processor's uncaught-exception handler.
						throw new UncheckedIOException(exc);
					} finally {
						// The channel is closed whether the reply was written or the exchange
						// failed.
						AsyncChannelCloser.close(sc);
					}
				}).start());
			} catch (IOException exc) {
				throw new UncheckedIOException(exc);
			}
		};
	}

	/** Ticks until main has ended, then throws the first failure of any of the virtual threads. */
	public static void tickUntilDone(VirtualRunnable main, VirtualRunnable... others) throws Throwable {
		VirtualProcessor processor = new VirtualProcessor();
		// One-element arrays, because lambdas can capture only effectively final locals; the
		// virtual threads write them and this thread reads them.
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		processor.setUncaughtExceptionHandler((thread, uncaught) -> {
			// Only the first failure is kept, so it is the one rethrown.
			if (failure[0] == null) {
				failure[0] = uncaught;
			}
		});
		// Started before main, so each tick runs them ahead of main in the processor's list.
		for (VirtualRunnable other : others) {
			new VirtualThread(other).start();
		}
		new VirtualThread(() -> {
			try {
				main.run();
			} finally {
				// Set in finally, so a failing main still ends the loop and its exception is
				// reported through the handler.
				done[0] = true;
			}
		}).start();
		long giveUp = System.nanoTime() + 30_000_000_000L;
		while (!done[0] && System.nanoTime() < giveUp) {
			// tick takes milliseconds, so a VirtualThread.sleep(millis) wakes on the first tick
			// after about that much real time.
			processor.tick(System.nanoTime() / 1_000_000);
			Thread.sleep(1);
		}
		// Checked before the timeout, so a failed thread is reported with its own exception even
		// if main never ended.
		if (failure[0] != null) {
			throw failure[0];
		}
		if (!done[0]) {
			throw new AssertionError("virtual threads still running");
		}
	}
}
