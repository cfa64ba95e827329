/*
 * Declares the five remote-callable operations, each able to throw SuspendExecution so the proxy
 * can suspend its calling virtual thread during network I/O.
 */
package net.telvaza.pupnet.nio.continuations.test;

import de.matthiasmann.continuations.SuspendExecution;

import java.io.IOException;

public interface ContiTestService {

	void poke() throws SuspendExecution, IOException;

	long ping(long arg1) throws SuspendExecution, IOException;

	int random() throws SuspendExecution, IOException;

	int sum(int arg1, int arg2) throws SuspendExecution, IOException;

	void oops(int arg1, int arg2) throws SuspendExecution, IOException;
}
