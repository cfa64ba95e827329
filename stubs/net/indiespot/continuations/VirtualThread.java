// Stand-in for net.indiespot.continuations, which no registry serves: only what this project calls.
// See VirtualProcessor for how the turn is handed between the platform threads.
package net.indiespot.continuations;

import java.util.concurrent.Semaphore;

import de.matthiasmann.continuations.SuspendExecution;

public class VirtualThread {

	private static final ThreadLocal<VirtualThread> CURRENT = new ThreadLocal<>();

	private final VirtualProcessor processor;
	private final VirtualRunnable runnable;
	final Semaphore turn = new Semaphore(0);
	long wakeTime;
	volatile boolean ended;

	public VirtualThread(VirtualRunnable runnable) {
		this.processor = VirtualProcessor.CURRENT.get();
		this.runnable = runnable;
	}

	public static VirtualThread currentThread() {
		return CURRENT.get();
	}

	public VirtualProcessor getProcessor() {
		return processor;
	}

	public void start() {
		wakeTime = processor.getCurrentTime();
		processor.threads.add(this);
		Thread carrier = new Thread(this::carry, "VirtualThread");
		carrier.setDaemon(true);
		carrier.start();
	}

	private void carry() {
		CURRENT.set(this);
		VirtualProcessor.CURRENT.set(processor);
		turn.acquireUninterruptibly();
		try {
			runnable.run();
		} catch (Throwable uncaught) {
			if (processor.handler != null) {
				processor.handler.uncaughtException(this, uncaught);
			} else {
				uncaught.printStackTrace();
			}
		} finally {
			ended = true;
			processor.turnBack.release();
		}
	}

	/** Suspends the calling virtual thread until a tick at or after the current time plus millis. */
	public static void sleep(long millis) throws SuspendExecution {
		VirtualThread self = currentThread();
		self.wakeTime = self.processor.getCurrentTime() + millis;
		self.processor.turnBack.release();
		self.turn.acquireUninterruptibly();
	}
}
