// Stand-in for net.indiespot.continuations, which no registry serves: only what this project calls.
// Each virtual thread runs on a platform thread of its own that is handed the turn by tick() and
// hands it back when it sleeps or ends, so one runs at a time and only inside tick().
package net.indiespot.continuations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class VirtualProcessor {

	/** The processor made on a plain thread, or the one of the virtual thread running on it. */
	static final ThreadLocal<VirtualProcessor> CURRENT = new ThreadLocal<>();

	final List<VirtualThread> threads = new ArrayList<>();
	final Semaphore turnBack = new Semaphore(0);
	VirtualUncaughtExceptionHandler handler;
	private long currentTime;

	public VirtualProcessor() {
		CURRENT.set(this);
	}

	public void setUncaughtExceptionHandler(VirtualUncaughtExceptionHandler handler) {
		this.handler = handler;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public boolean hasPendingTasks() {
		return !threads.isEmpty();
	}

	/** Runs every started thread whose wake time has come until it sleeps or ends. */
	public int tick(long nowMillis) {
		currentTime = nowMillis;
		int runs = 0;
		for (VirtualThread thread : new ArrayList<>(threads)) {
			if (thread.wakeTime > nowMillis) {
				continue;
			}
			runs++;
			thread.turn.release();
			turnBack.acquireUninterruptibly();
			if (thread.ended) {
				threads.remove(thread);
			}
		}
		return runs;
	}
}
