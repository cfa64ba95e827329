/*
 * Runs the service demo two ways and judges each by its printed output. ContiTestServiceServer
 * runs as a separate JVM on the current class path. ContiTestServiceClient runs in this JVM
 * against a handler served from Loopback on port 8282. Both must print eight lines that match
 * poke, twenty-four that match a count followed by ms, and the remote oops text.
 */
package net.telvaza.pupnet.nio.continuations.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import net.indiespot.continuations.VirtualProcessor;
import net.indiespot.continuations.VirtualThread;
import riven.classpath.HighLevel;

class ContiTestServiceProgramsTest {

	/**
	 * The text of the remote failure as the programs print it.
	 */
	private static final String OOPS = "java.lang.IllegalStateException: remote java.lang.IllegalStateException: oops!";

	private static long count(String text, String regex) {
		// String.matches needs the whole line to match, so only lines that are exactly poke, or
		// only digits followed by ms, are counted.
		return text.lines().filter(line -> line.matches(regex)).count();
	}

	@Test
	void serverRunsItsOwnClientAndExitsAfterTheOops() throws Exception {
		// The child uses the java launcher of the running JVM.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				ContiTestServiceServer.class.getName()).redirectErrorStream(true).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "server still running");
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// The printed output is the failure message, so a wrong exit code comes with its log.
		assertEquals(0, process.exitValue(), printed);
		assertEquals(8, count(printed, "poke"), printed);
		assertEquals(24, count(printed, "\\d+ms"), printed);
		assertTrue(printed.contains(OOPS), printed);
	}

	@Test
	void clientMakesItsCallsAndEnds() throws Exception {
		// The listener is bound before the server thread or the client starts.
		ServerSocketChannel ssc = Loopback.bind(8282);
		ContinuationsPacketHandler handler = ContinuationProxyBuilder.loadHandler(ContiTestService.class, new ContiTestServiceImpl());
		Thread server = new Thread(() -> {
			VirtualProcessor processor = new VirtualProcessor();
			new VirtualThread(Loopback.serve(ssc, handler)).start();
			// The thread ticks the VirtualProcessor with millisecond time and sleeps 1 ms between
			// ticks. It stops once ssc is closed in the finally below.
			while (ssc.isOpen()) {
				processor.tick(System.nanoTime() / 1_000_000);
				HighLevel.sleep(1);
			}
		});
		server.setDaemon(true);
		server.start();

		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both streams go into one buffer, so the counts include error output; the finally
		// restores them.
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			ContiTestServiceClient.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
			ssc.close();
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		assertEquals(24, count(text, "\\d+ms"), text);
		assertEquals(8, count(text, "poke"), text);
		assertTrue(text.contains(OOPS), text);
	}
}
