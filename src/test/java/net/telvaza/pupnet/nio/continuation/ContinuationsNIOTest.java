/*
 * Tests ContinuationsNIO's socket helpers inside virtual threads driven by Loopback.tickUntilDone.
 * readPacket rebuilds a length-prefixed packet that arrives in three pieces and refuses a too-long
 * length. read and connect time out, and connect fails when nothing listens. Five connects that
 * time out leave the process's open file descriptor count unchanged.
 */
package net.telvaza.pupnet.nio.continuation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.management.UnixOperatingSystemMXBean;

import net.indiespot.continuations.VirtualThread;
import net.telvaza.pupnet.CompactIO;
import net.telvaza.pupnet.nio.continuations.test.Loopback;

class ContinuationsNIOTest {

	/**
	 * Sends bytes from up to, but not including, to, with a 5000 ms timeout.
	 */
	private static void write(SocketChannel channel, byte[] data, int from, int to) throws Exception {
		ContinuationsNIO.write(channel, ByteBuffer.wrap(data, from, to - from), 5000);
	}

	@Test
	void readPacketWaitsForAPacketThatArrivesInPieces() throws Throwable {
		ServerSocketChannel ssc = Loopback.bind(0);
		// 202 bytes: the length 200 is above 127, so its unsigned-int prefix takes two bytes,
		// followed by the 200 payload bytes.
		ByteBuffer packet = ByteBuffer.allocate(202);
		CompactIO.writeUnsignedInt(200, packet);
		for (int i = 0; i < 200; i++) {
			packet.put((byte) i);
		}
		byte[] wire = packet.array();

		Loopback.tickUntilDone(() -> {
			try {
				SocketChannel server = ContinuationsNIO.accept(ssc);
				server.configureBlocking(false);
				byte[] payload = ContinuationsNIO.readPacket(server, 5000);
				// The payload is the wire bytes after the two-byte prefix.
				assertArrayEquals(Arrays.copyOfRange(wire, 2, 202), payload);

				// Nothing more is sent on this connection, so an 8-byte read gives up after 100
				// ms.
				assertThrows(SocketTimeoutException.class, () -> ContinuationsNIO.read(server, ByteBuffer.allocate(8), 100));

				// A second connection on the same listener; its bytes arrive on other.
				SocketChannel client = ContinuationsNIO.connect(ssc.getLocalAddress(), 5000);
				SocketChannel other = ContinuationsNIO.accept(ssc);
				other.configureBlocking(false);
				ByteBuffer tooLong = ByteBuffer.allocate(4);
				// 5000 also needs two bytes, and readPacket refuses it with the length named in
				// the message.
				CompactIO.writeUnsignedInt(5000, tooLong);
				write(client, tooLong.array(), 0, tooLong.position());
				assertEquals("invalid request packet length: 5000",
						assertThrows(IOException.class, () -> ContinuationsNIO.readPacket(other, 5000)).getMessage());
			} catch (Exception exc) {
				throw new AssertionError(exc);
			}
		}, () -> {
			try {
				SocketChannel client = ContinuationsNIO.connect(ssc.getLocalAddress(), 5000);
				// The first piece is one byte, only half of the length prefix, so readPacket must
				// wait for the rest of the prefix as well as for the payload.
				write(client, wire, 0, 1);
				VirtualThread.sleep(30);
				write(client, wire, 1, 102);
				VirtualThread.sleep(30);
				write(client, wire, 102, 202);
			} catch (Exception exc) {
				throw new AssertionError(exc);
			}
		});
	}

	@Test
	void connectWhereNothingListensFails() throws Throwable {
		ServerSocketChannel ssc = Loopback.bind(0);
		// The address is taken first and the listener closed, so nothing listens at that port.
		SocketAddress nobody = ssc.getLocalAddress();
		ssc.close();
		Loopback.tickUntilDone(() -> assertThrows(IOException.class, () -> ContinuationsNIO.connect(nobody, 5000)));
	}

	@Test
	void connectThatTimesOutClosesItsChannel() throws Throwable {
		// a listener that never accepts, with a full backlog: further connects are not answered
		ServerSocketChannel ssc = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0), 1);
		List<Socket> backlog = new ArrayList<>();
		// Up to three plain sockets are connected against a backlog of 1. The loop stops at the
		// first connect that times out, and every socket stays open in the list to keep the
		// backlog full.
		for (int i = 0; i < 3; i++) {
			Socket socket = new Socket();
			backlog.add(socket);
			try {
				socket.connect(ssc.getLocalAddress(), 300);
			} catch (SocketTimeoutException full) {
				break;
			}
		}
		// The open descriptor count comes from the Unix variant of the operating-system bean, so
		// the cast ties this test to Unix hosts.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Counted before the five timed-out connects and again afterwards. Equal counts mean each
		// failed connect released its channel.
		long open = os.getOpenFileDescriptorCount();
		Loopback.tickUntilDone(() -> {
			for (int i = 0; i < 5; i++) {
				assertThrows(SocketTimeoutException.class, () -> ContinuationsNIO.connect(ssc.getLocalAddress(), 100));
			}
		});
		assertEquals(open, os.getOpenFileDescriptorCount());
	}
}
