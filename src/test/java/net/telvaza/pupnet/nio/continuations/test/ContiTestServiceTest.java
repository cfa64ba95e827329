/*
 * Tests the generated proxy and handler for ContiTestService. Calls on the proxy travel over a
 * loopback socket to the handler that Loopback serves, and an exception thrown on the serving side
 * returns as an IllegalStateException whose message starts with remote. A second test passes raw
 * request bytes straight to ContiTestService$Handler to see how an unknown method index and a
 * short argument list are answered.
 */
package net.telvaza.pupnet.nio.continuations.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.nio.channels.ServerSocketChannel;

import org.junit.jupiter.api.Test;

import net.telvaza.pupnet.CompactIO;
import net.telvaza.pupnet.TypeIO;

class ContiTestServiceTest {

	@Test
	void proxyCallsTheServiceThroughTheHandlerOverLoopback() throws Throwable {
		ServerSocketChannel ssc = Loopback.bind(0);
		ContiTestService proxy = ContinuationProxyBuilder.loadProxyInstance(ContiTestService.class, ssc.getLocalAddress());
		ContinuationsPacketHandler handler = ContinuationProxyBuilder.loadHandler(ContiTestService.class, new ContiTestServiceImpl());

		Loopback.tickUntilDone(() -> {
			try {
				// ping echoes its argument, sum adds, random is non-negative, and poke returns
				// nothing.
				assertEquals(-1, proxy.ping(-1));
				assertEquals(35, proxy.sum(17, 18));
				assertTrue(proxy.random() >= 0);
				proxy.poke();
			} catch (Exception exc) {
				throw new AssertionError(exc);
			}
			assertEquals("remote java.lang.IllegalStateException: oops!",
					assertThrows(IllegalStateException.class, () -> proxy.oops(13, 14)).getMessage());
		}, Loopback.serve(ssc, handler));
	}

	/**
	 * Encodes each int as a compact unsigned int and hands the bytes to a new handler. Each reply
	 * checked here starts with the unsigned int 0x13, then holds two strings: the failure's class
	 * name and its message.
	 */
	private static String[] answer(int... request) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int value : request) {
			CompactIO.writeUnsignedInt(value, new DataOutputStream(baos));
		}
		byte[] reply = new ContiTestService$Handler(new ContiTestServiceImpl()).handlePacket(baos.toByteArray());
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(reply));
		assertEquals(0x13, CompactIO.readUnsignedInt(dis));
		return new String[] { TypeIO.readValue(String.class, dis), TypeIO.readValue(String.class, dis) };
	}

	@Test
	void handlerAnswersBadRequestsAsRemoteFailures() throws Exception {
		// 9 is an index the handler does not define.
		String[] unknown = answer(9);
		assertEquals("java.lang.IllegalStateException", unknown[0]);
		assertEquals("undefined method index", unknown[1]);

		// A request for index 3 that ends after one value is reported as an EOFException.
		assertEquals("java.io.EOFException", answer(3, 17)[0]);
	}
}
