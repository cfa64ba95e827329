/*
 * Decodes one request packet into a method index plus arguments, calls the matching method on the
 * backing service, and encodes the reply into a byte array. A reply starts with marker 0x12
 * followed by any return value, or with 0x13 followed by the exception's class name and message
 * when the call or decoding throws. The index numbers and argument encodings must stay in step
 * with those the proxy writes.
 */
package net.telvaza.pupnet.nio.continuations.test;

import de.matthiasmann.continuations.SuspendExecution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.telvaza.pupnet.CompactIO;
import net.telvaza.pupnet.TypeIO;

public class ContiTestService$Handler implements ContinuationsPacketHandler {

	/**
	 * Service instance that receives every decoded call.
	 */
	private final ContiTestService backing;

	public ContiTestService$Handler(ContiTestService backing) {
		this.backing = backing;
	}
	
	/* (non-Javadoc)
	 * @see net.telvaza.pupnet.nio.continuations.test.ContinuationsPacketHandler#handlePacket(byte[])
	 */
	@Override
	public byte[] handlePacket(byte[] req) throws IOException, SuspendExecution {
		ByteArrayInputStream data = new ByteArrayInputStream(req);
		DataInputStream dis = new DataInputStream(data);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Index 1 is poke, 2 ping, 3 sum, 4 oops and 5 random, which differs from the
			// interface's declaration order. Any other value ends up as a 0x13 reply.
			switch (CompactIO.readUnsignedInt(dis)) {
				case 1: {
					backing.poke();
					// The 0x12 marker is written only after the call returns, so a throwing call
					// leaves the buffer empty and the 0x13 reply starts at byte zero.
					CompactIO.writeUnsignedInt(0x12, dos); //remote invocation
					break;
				}
				case 2: {
					long arg1 = dis.readLong();
					long result = backing.ping(arg1);
					CompactIO.writeUnsignedInt(0x12, dos); //remote invocation
					// The long goes out as 8 raw bytes, not in the compact format, matching the
					// proxy's readLong.
					dos.writeLong(result);
					break;
				}
				case 3: {
					int arg1 = CompactIO.readUnsignedInt(dis);
					int arg2 = CompactIO.readUnsignedInt(dis);
					int result = backing.sum(arg1, arg2);
					CompactIO.writeUnsignedInt(0x12, dos); //remote invocation
					CompactIO.writeUnsignedInt(result, dos);
					break;
				}
				case 4: {
					int arg1 = CompactIO.readUnsignedInt(dis);
					int arg2 = CompactIO.readUnsignedInt(dis);
					backing.oops(arg1, arg2);
					CompactIO.writeUnsignedInt(0x12, dos); //remote invocation
					break;
				}
				case 5: {
					int result = backing.random();
					CompactIO.writeUnsignedInt(0x12, dos); //remote invocation
					CompactIO.writeUnsignedInt(result, dos);
					break;
				}
				default:
					throw new IllegalStateException("undefined method index");
			}
		} catch (Exception exc) {
			CompactIO.writeUnsignedInt(0x13, dos); //remote throwable
			// Only the type name and message cross the wire, and the proxy turns them back into an
			// IllegalStateException.
			TypeIO.writeValue(String.class, exc.getClass().getName(), dos);
			TypeIO.writeValue(String.class, exc.getMessage(), dos);
		}
		return baos.toByteArray();
	}
}
