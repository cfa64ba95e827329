/*
 * Local implementation that the handler calls on the server side. Each method does a small
 * computation or always throws, to exercise both reply kinds.
 */
package net.telvaza.pupnet.nio.continuations.test;

import de.matthiasmann.continuations.SuspendExecution;

import java.io.IOException;

public class ContiTestServiceImpl implements ContiTestService {

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#poke()
	 */
	@Override
	public void poke() throws SuspendExecution, IOException {
		System.out.println("poke");
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#ping(long)
	 */
	@Override
	public long ping(long was) throws SuspendExecution, IOException {
		// Echoes the argument unchanged.
		return was;
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#random()
	 */
	@Override
	public int random() throws SuspendExecution, IOException {
		// Math.random is in [0, 1), so the result lies from 0 to Integer.MAX_VALUE - 1 and is
		// never negative.
		return (int) (Math.random() * Integer.MAX_VALUE);
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#sum(int, int)
	 */
	@Override
	public int sum(int a, int b) throws SuspendExecution, IOException {
		// Overflow wraps, so sum(Integer.MAX_VALUE, 1) gives Integer.MIN_VALUE.
		return a + b;
	}

	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContiTestService#oops(int, int)
	 */
	@Override
	public void oops(int a, int b) throws SuspendExecution, IOException {
		// Always throws, which the handler turns into a 0x13 reply carrying "oops!".
		throw new IllegalStateException("oops!");
	}

}
