/*
 * Maps one request payload to one response payload and may suspend the calling continuation.
 */
package net.telvaza.pupnet.nio.continuations.test;

import de.matthiasmann.continuations.SuspendExecution;

import java.io.IOException;

public interface ContinuationsPacketHandler {
	public byte[] handlePacket(byte[] payload) throws IOException, SuspendExecution;
}
