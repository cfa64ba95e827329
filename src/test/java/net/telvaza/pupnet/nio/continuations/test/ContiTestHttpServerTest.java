/*
 * Starts ContiTestHttpServer on port 8282 in a daemon thread, so it does not keep the JVM alive.
 * The test holds ten idle connections open, then checks that a short and a long GET each get a 200
 * response with a 3072-character body.
 */
package net.telvaza.pupnet.nio.continuations.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContiTestHttpServerTest {

	@Test
	void answersShortAndLongGetsWithStatus200AndTheTextWhileOtherClientsWait() throws Exception {
		Thread server = new Thread(() -> {
			try {
				ContiTestHttpServer.main(new String[0]);
			} catch (IOException exc) {
				throw new RuntimeException(exc);
			}
		});
		server.setDaemon(true);
		server.start();

		List<Socket> waiting = new ArrayList<>();
		// Connects are retried 50 ms apart while the server is not yet listening. Only successful
		// connects are kept, and the test fails once attempts reach 100.
		for (int i = 0; waiting.size() < 10; i++) {
			try {
				waiting.add(new Socket("127.0.0.1", 8282));
			} catch (IOException notYetListening) {
				assertTrue(i < 100, "server does not listen");
				Thread.sleep(50);
			}
		}
		// The pause lets the server take up the ten idle connections before the requests are sent.
		Thread.sleep(200);

		// the second request is longer than the server's 1024-byte buffer
		for (String request : new String[] { "GET / HTTP/1.0\r\n\r\n", "GET / HTTP/1.0\r\nX-Long: " + "a".repeat(2000) + "\r\n\r\n" }) {
			try (Socket socket = new Socket("127.0.0.1", 8282)) {
				socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
				// readAllBytes returns only when the server closes the connection, so each
				// response must end it.
				String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
				assertTrue(response.startsWith("HTTP/1.0 200 OK\r\n"), response);
				// Counts the body, which follows the first blank line.
				assertEquals(3072, response.substring(response.indexOf("\r\n\r\n") + 4).length());
			}
		}
		for (Socket socket : waiting) {
			socket.close();
		}
	}
}
