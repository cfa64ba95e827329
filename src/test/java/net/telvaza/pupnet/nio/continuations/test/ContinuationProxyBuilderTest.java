/*
 * Checks that the Java source the builder writes for ContiTestService compiles with Janino into a
 * proxy that implements the service and a handler that implements ContinuationsPacketHandler. It
 * also checks that an interface with a boolean parameter is refused, and that main prints zero and
 * then the powers of two up to 4096. The compiled helper defines only the named class, in a loader
 * of its own, so the test inspects freshly compiled bytecode and not the class of the same name
 * already on the class path.
 */
package net.telvaza.pupnet.nio.continuations.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.SocketAddress;

import org.codehaus.janino.SimpleCompiler;
import org.junit.jupiter.api.Test;

class ContinuationProxyBuilderTest {

	/**
	 * Its boolean parameter is the case the tests expect writeProxy to refuse with
	 * UnsupportedOperationException and loadProxyClass with IllegalStateException.
	 */
	interface WithBoolean {
		void flag(boolean on);
	}

	/** The class that the compiler wrote, not the one of the same name on the class path. */
	private static Class<?> compiled(String source, String name) throws Exception {
		SimpleCompiler compiler = new SimpleCompiler();
		compiler.cook(source);
		// Keys are binary class names such as "...ContiTestService$Proxy"; a name the compiler did
		// not produce gives null here and a NullPointerException at code.length.
		byte[] code = compiler.getBytecodes().get(name);
		// The loader's parent is the test's own loader, so types the compiled class refers to
		// resolve to the same Class objects the asserts use, which isAssignableFrom needs;
		// defineClass is protected, hence the define method on the anonymous subclass.
		return new ClassLoader(ContinuationProxyBuilderTest.class.getClassLoader()) {
			Class<?> define() {
				return defineClass(name, code, 0, code.length);
			}
		}.define();
	}

	@Test
	void writtenProxyAndHandlerCompileWithJanino() throws Exception {
		String name = ContiTestService.class.getName();
		Class<?> proxy = compiled(ContinuationProxyBuilder.writeProxy(ContiTestService.class), name + "$Proxy");
		Class<?> handler = compiled(ContinuationProxyBuilder.writeHandler(ContiTestService.class), name + "$Handler");
		assertTrue(ContiTestService.class.isAssignableFrom(proxy));
		assertTrue(ContinuationsPacketHandler.class.isAssignableFrom(handler));
		assertTrue(proxy != ContiTestService$Proxy.class && handler != ContiTestService$Handler.class);

		Class<ContiTestService> proxyClass = ContinuationProxyBuilder.loadProxyClass(ContiTestService.class);
		assertTrue(ContiTestService.class.isAssignableFrom(proxyClass));
		// Throws NoSuchMethodException, failing the test, unless the loaded proxy has a public
		// constructor taking a SocketAddress.
		proxyClass.getConstructor(SocketAddress.class);
	}

	@Test
	void unsupportedParameterTypesAreRefused() {
		assertThrows(UnsupportedOperationException.class, () -> ContinuationProxyBuilder.writeProxy(WithBoolean.class));
		assertThrows(IllegalStateException.class, () -> ContinuationProxyBuilder.loadProxyClass(WithBoolean.class));
	}

	@Test
	void mainPrintsZeroAndThePowersOfTwo() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ContinuationProxyBuilder.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The expected text is "0\n1\n2\n4\n" up to "4096\n", 14 lines in all.
		StringBuilder expected = new StringBuilder("0\n");
		for (int i = 1; i <= 4096; i *= 2) {
			expected.append(i).append('\n');
		}
		// Carriage returns are dropped so that Windows line separators also match.
		assertEquals(expected.toString(), printed.toString().replace("\r", ""));
	}
}
