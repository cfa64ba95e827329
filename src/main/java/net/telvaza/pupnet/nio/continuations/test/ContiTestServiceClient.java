package net.telvaza.pupnet.nio.continuations.test;

import de.matthiasmann.continuations.SuspendExecution;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.indiespot.continuations.VirtualProcessor;
import net.indiespot.continuations.VirtualRunnable;
import net.indiespot.continuations.VirtualThread;

public class ContiTestServiceClient {
	public static void main(String[] args) throws IOException {
		SocketAddress remote = new InetSocketAddress("127.0.0.1", 8282);

		final ContiTestService proxy = ContinuationProxyBuilder.loadProxyInstance(ContiTestService.class, remote);

		VirtualProcessor processor = new VirtualProcessor();

		new VirtualThread(new VirtualRunnable() {
			public void run() throws SuspendExecution {
				try {
					for (int i = 0; i < 8; i++) {
						// ping falls outside the t0 to t3 window, so its time is never printed.
						proxy.ping(-1);
						
						long t0 = System.nanoTime();
						proxy.poke();
						long t1 = System.nanoTime();
						proxy.random();
						long t2 = System.nanoTime();
						proxy.sum(17, 18);
						long t3 = System.nanoTime();

						// Integer division truncates to whole milliseconds, so 2,900,000 ns prints
						// as 2ms.
						System.out.println(((t1 - t0) / 1_000_000) + "ms");
						System.out.println(((t2 - t1) / 1_000_000) + "ms");
						System.out.println(((t3 - t2) / 1_000_000) + "ms");
					}

					// The remote throw returns as an IllegalStateException, which this IOException
					// catch does not handle, so it leaves run.
					proxy.oops(13, 14);
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}).start();

		long lastSecond = now();
		int runsLastSecond = 0;
		do {
			// tick receives the current time in milliseconds from now().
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
	 * Milliseconds derived from nanoTime, so differences are unaffected by wall-clock changes.
	 */
	static long now() {
		return System.nanoTime() / 1_000_000;
	}
}
