// Stand-in for net.indiespot.continuations, which no registry serves: only what this project calls.
package net.indiespot.continuations;

public interface VirtualUncaughtExceptionHandler {
	void uncaughtException(VirtualThread thread, Throwable uncaught);
}
