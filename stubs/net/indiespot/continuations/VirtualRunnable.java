// Stand-in for net.indiespot.continuations, which no registry serves: only what this project calls.
package net.indiespot.continuations;

import de.matthiasmann.continuations.SuspendExecution;

public interface VirtualRunnable {
	void run() throws SuspendExecution;
}
