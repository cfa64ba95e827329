// Stand-in for de.matthiasmann.continuations.SuspendExecution, which no registry serves. Suspendable
// methods declare it; without bytecode instrumentation nothing ever throws it.
package de.matthiasmann.continuations;

public class SuspendExecution extends Exception {
	private static final long serialVersionUID = 1L;
}
