/*
 * Generates Java source for a client proxy and a server-side packet handler from an interface, and
 * compiles proxy source in memory with Janino. Both generators walk interf.getMethods() and number
 * methods from 1, so a call travels as that index followed by its arguments. The handler answers
 * with a status code, 0x12 then the result, or 0x13 then the exception's class name and message.
 * The read and write helpers turn each supported primitive into a CompactIO or stream call, and
 * the generated code depends on the local names dis, dos and buffer that they emit.
 */
package net.telvaza.pupnet.nio.continuations.test;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import net.telvaza.pupnet.nio.continuation.AsyncChannelCloser;

import org.codehaus.janino.SimpleCompiler;

public class ContinuationProxyBuilder {
	public static void main(String[] args) throws IOException {
		// Prints each i for which i^(i-1) equals i|(i-1), which holds exactly when i and i-1 share
		// no set bit: 0 and the powers of two from 1 to 4096. Negatives fail because i and i-1
		// share the sign bit.
		for(int i=-100; i<6500;i++) {
			if((i^(i-1)) == (i|(i-1)))
				System.out.println(i);
		}
	}
	
	/**
	 * interf is not consulted; the result is always a ContiTestService$Handler, so service must be
	 * a ContiTestService or the cast throws ClassCastException.
	 */
	public static <T> ContinuationsPacketHandler loadHandler(Class<T> interf, T service) {
		return new ContiTestService$Handler((ContiTestService) service);
	}
	
	private static final Map<Class<?>, Class<?>> interfToProxy = new HashMap<Class<?>, Class<?>>();

	private static final boolean COMPILED_BY_JANINO = false;

	/**
	 * interf is not consulted; this always builds a ContiTestService$Proxy for remote, and the
	 * unchecked cast to T is not checked here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T loadProxyInstance(Class<T> interf, SocketAddress remote) {
		return (T) new ContiTestService$Proxy(remote);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Class<T> loadProxyClass(Class<T> interf) {
		try {
			// For a top-level interface a.b.Svc this gives a.b.Svc$Proxy, the binary name of the
			// class writeProxy declares.
			String className = interf.getName() + "$Proxy";
			String code = writeProxy(interf);
			return (Class<T>) compile(code, className);
		} catch(Exception exc) {
			// Generation failures (UnsupportedOperationException for an unsupported type), compile
			// errors and load errors all surface as IllegalStateException.
			throw new IllegalStateException(exc);
		}
	}
	
	private static Class<?> compile(String code, String className) throws Exception {
		// cook compiles the whole source string; the compiler's class loader then defines the
		// resulting classes by name.
		SimpleCompiler compiler = new SimpleCompiler();
		compiler.cook(code);
		return compiler.getClassLoader().loadClass(className);
	}
	
	
	/**
	 * Builds the server side: the generated handlePacket decodes the method index and arguments
	 * from the payload, calls the backing object, and returns the encoded reply.
	 */
	public static String writeHandler(Class<?> interf) {
		StringBuilder out = new StringBuilder();
		out.append("package ").append(interf.getPackage().getName()).append(";\n");
		out.append("\n");
		out.append("import java.io.IOException;\n");
		out.append("import java.io.DataInputStream;\n");
		out.append("import java.io.DataOutputStream;\n");
		out.append("import java.io.ByteArrayInputStream;\n");
		out.append("import java.io.ByteArrayOutputStream;\n");
		out.append("import net.telvaza.pupnet.TypeIO;\n");
		out.append("import net.telvaza.pupnet.CompactIO;\n");
		out.append("import de.matthiasmann.continuations.SuspendExecution;\n");
		out.append("import net.indiespot.continuations.VirtualThread;\n");
		out.append("import ").append(interf.getName()).append(";\n");
		out.append("import ").append(ContinuationsPacketHandler.class.getName()).append(";\n");
		out.append("\n");
		out.append("public class ").append(interf.getSimpleName()).append("$Handler implements ").append(ContinuationsPacketHandler.class.getSimpleName()).append(" { \n");
		out.append("\tprivate final ").append(interf.getSimpleName()).append(" backing;\n");
		out.append("\tpublic ").append(interf.getSimpleName()).append("$Handler(").append(interf.getSimpleName()).append(" backing) {\n");
		out.append("\t\tthis.backing = backing;\n");
		out.append("\t}\n");
		out.append("\n");
		out.append("\t@Override\n");
		out.append("\tpublic byte[] handlePacket(byte[] payload) throws IOException, SuspendExecution {\n");
		out.append("\t\tByteArrayInputStream bais = new ByteArrayInputStream(payload);\n");
		out.append("\t\tDataInputStream dis = new DataInputStream(bais);\n");
		out.append("\t\t\n");
		out.append("\t\tByteArrayOutputStream baos = new ByteArrayOutputStream();\n");
		out.append("\t\tDataOutputStream dos = new DataOutputStream(baos);\n");
		out.append("\t\t\n");
		out.append("\t\ttry {\n");
		// The method index read here must be the 1-based position written by the proxy; both
		// generators iterate getMethods() and must see the same order.
		out.append("\t\t\tswitch (CompactIO.readUnsignedInt(dis)) {\n");
		int methodIndex = 0;
		for(Method method : interf.getMethods()) {
			// The third method becomes case 0x3, matching the 0x3 the proxy writes for it.
			out.append("\t\t\t\tcase 0x").append(Integer.toHexString(++methodIndex)).append(": {\n");
			int paramCounter = 0;
			for(Class<?> param : method.getParameterTypes()) {
				// Arguments are read in declaration order into arg1, arg2 and so on; a
				// non-primitive parameter makes readType throw while generating.
				out.append("\t\t\t\t\t").append(param.getSimpleName())
				   .append(" arg").append(++paramCounter)
				   .append(" = ").append(readType(param))
				   .append(";\n");
			}
			out.append("\t\t\t\t\t");
			// A void method gets no result variable, and nothing is written after the status code.
			if(method.getReturnType() != void.class)
				out.append(method.getReturnType().getSimpleName()).append(" result = ");
			out.append("backing.").append(method.getName()).append("(");
			paramCounter = 0;
			for(Class<?> param : method.getParameterTypes()) {
				out.append("arg").append(++paramCounter).append(", ");
			}
			// Trims the trailing ", " only when at least one argument was appended, so a
			// no-argument call stays "backing.m()".
			if(paramCounter > 0) out.setLength(out.length()-2); //remove last ", '
			out.append(");\n");
			out.append("\t\t\t\t\tCompactIO.writeUnsignedInt(0x12, dos);\n"); //success!
			if(method.getReturnType() != void.class)
				out.append("\t\t\t\t\t").append(writeTypeIntoDataOutput(method.getReturnType(), "result", "dos")).append(";\n");
			out.append("\t\t\t\t\tbreak;\n");
			out.append("\t\t\t\t}\n");
			out.append("\t\t\t\t\n");
		}
		// An index with no matching case throws, which the catch below turns into a 0x13 reply
		// rather than an escaping exception.
		out.append("\t\t\t\tdefault: {\n");
		out.append("\t\t\t\t\tthrow new IllegalStateException(\"undefined method index\");\n");
		out.append("\t\t\t\t}\n");
		out.append("\t\t\t}\n");
		// Any Exception raised while decoding or inside the backing call is encoded as status
		// 0x13, class name and message, so the caller receives a reply instead of a dropped
		// request.
		out.append("\t\t} catch(Exception exc) {\n");
		out.append("\t\t\tCompactIO.writeUnsignedInt(0x13, dos);\n"); //remote exception!
		out.append("\t\t\tTypeIO.writeValue(String.class, exc.getClass().getName(), dos);\n");
		out.append("\t\t\tTypeIO.writeValue(String.class, exc.getMessage(), dos);\n");
		out.append("\t\t}\n");
		out.append("\t\treturn baos.toByteArray();\n");
		out.append("\t}\n");
		out.append("}\n");
		return out.toString();
	}
	
	/**
	 * Builds the client side: each generated method encodes its index and arguments, opens a
	 * connection, sends the packet, and decodes the reply.
	 */
	public static String writeProxy(Class<?> interf) {
		StringBuilder out = new StringBuilder();
		out.append("package ").append(interf.getPackage().getName()).append(";\n");
		out.append("\n");
		out.append("import java.io.IOException;\n");
		out.append("import java.io.DataInputStream;\n");
		out.append("import java.io.DataOutputStream;\n");
		out.append("import java.io.ByteArrayInputStream;\n");
		out.append("import java.io.ByteArrayOutputStream;\n");
		out.append("import java.io.IOException;\n");
		out.append("import java.net.SocketAddress;\n");
		out.append("import java.nio.ByteBuffer;\n");
		out.append("import java.nio.channels.SocketChannel;\n");
		out.append("import net.telvaza.pupnet.TypeIO;\n");
		out.append("import net.telvaza.pupnet.CompactIO;\n");
		out.append("import net.telvaza.pupnet.nio.NioBufferPool;\n");
		out.append("import net.telvaza.pupnet.nio.continuation.ContinuationsNIO;\n");
		out.append("import net.telvaza.pupnet.nio.continuation.AsyncChannelCloser;\n");
		out.append("import de.matthiasmann.continuations.SuspendExecution;\n");
		out.append("import net.indiespot.continuations.VirtualThread;\n");
		out.append("import ").append(interf.getName()).append(";\n");
		out.append("\n");
		out.append("public class ").append(interf.getSimpleName()).append("$Proxy implements ").append(interf.getSimpleName()).append(" { \n");
		out.append("\tprivate final SocketAddress remote;\n");
		// Last measured round-trip time in milliseconds; starts at 0, so the first call does not
		// sleep.
		out.append("\tprivate int latency = 0;\n");
		out.append("\t\n");
		out.append("\tpublic ").append(interf.getSimpleName()).append("$Proxy(SocketAddress remote) {\n");
		out.append("\t\tthis.remote = remote;\n");
		out.append("\t}\n");
		out.append("\t\n");
		out.append("\tprivate DataInputStream requestResponse(SocketChannel channel, ByteBuffer out) throws IOException, SuspendExecution {\n");
		out.append("\t\tContinuationsNIO.writePacket(channel, out, 5000);\n");
		out.append("\t\tlong pre = System.currentTimeMillis();\n");
		// The task sleeps for three quarters of the previous round trip before reading; with
		// latency 200 it sleeps 150 ms.
		out.append("\t\tVirtualThread.sleep(latency *3/4);\n");
		out.append("\t\tbyte[] response = ContinuationsNIO.readPacket(channel, 5000);\n");
		// The stored value spans write start to read end, so it includes the sleep above.
		out.append("\t\tlatency = (int)(System.currentTimeMillis() - pre);\n");
		out.append("\t\treturn new DataInputStream(new ByteArrayInputStream(response));\n");
		out.append("\t}\n");
		out.append("\t\n");
		// Consumes the status code; on 0x13 reads the two strings the handler wrote and throws,
		// and otherwise leaves dis positioned at the result.
		out.append("\tprivate static void checkRemoteException(DataInputStream dis) throws IOException {\n");
		out.append("\t\tif (CompactIO.readUnsignedInt(dis) == 0x13) {\n");
		out.append("\t\t\tString type = (String)TypeIO.readValue(String.class, dis);\n");
		out.append("\t\t\tString msg  = (String)TypeIO.readValue(String.class, dis);\n");
		out.append("\t\t\tthrow new IllegalStateException(\"remote \" + type + \": \" + msg);\n");
		out.append("\t\t}\n");
		out.append("\t}\n");
		out.append("\t\n");
		//methods are identified by their 1-based index
		int methodCounter = 0;
		for(Method method : interf.getMethods()) {
			methodCounter++;
			
			out.append("\t@Override\n");
			// Clears ABSTRACT so an interface method such as "public abstract" is declared
			// "public" in the concrete proxy.
			out.append("\t").append(Modifier.toString(method.getModifiers() & ~Modifier.ABSTRACT));
			out.append(" ").append(method.getReturnType().getSimpleName());
			out.append(" ").append(method.getName()).append("(");
			int paramCounter = 0;
			int pre = out.length();
			for(Class<?> param : method.getParameterTypes()) {
				out.append(param.getSimpleName()).append(" arg").append(++paramCounter).append(", ");
			}
			// Compares against the length before the parameter list, so the trailing ", " is cut
			// only when parameters were written.
			if(out.length() != pre) out.setLength(out.length()-2); //remove last ", '
			out.append(")");
			out.append(" throws SuspendExecution, IOException {\n");
			// Request encoding is limited to this 4 KiB pooled buffer, which the outer finally
			// returns to the pool.
			out.append("\t\tByteBuffer buffer = NioBufferPool.aquire(4*1024);\n");
			out.append("\t\ttry {\n");
			out.append("\t\t\tCompactIO.writeUnsignedInt(0x").append(Integer.toHexString(methodCounter)).append(", buffer);\n");
			paramCounter = 0;
			for(Class<?> param : method.getParameterTypes()) {
				out.append("\t\t\t").append(writeTypeIntoBuffer(param, "arg" + (++paramCounter), "buffer")).append(";\n");
			}
			// Flips from writing to reading so writePacket sends exactly the bytes encoded above.
			out.append("\t\t\tbuffer.flip();\n");
			out.append("\t\t\t\n");
			// A new connection is opened for each call, with a 5000 ms timeout, and closed in the
			// inner finally.
			out.append("\t\t\tSocketChannel sc = ContinuationsNIO.connect(this.remote, 5000);\n");
			out.append("\t\t\ttry {\n");
			out.append("\t\t\t\tDataInputStream dis = requestResponse(sc, buffer);\n");
			out.append("\t\t\t\tcheckRemoteException(dis);\n");
			out.append("\t\t\t\t\n");
			// For void methods readType yields "", producing "return ;", which is legal in a void
			// method.
			out.append("\t\t\t\treturn ").append(readType(method.getReturnType())).append(";\n");
			out.append("\t\t\t} finally {\n");
			out.append("\t\t\t\t").append(AsyncChannelCloser.class.getSimpleName()).append(".close(sc);\n");
			out.append("\t\t\t}\n");
			out.append("\t\t} finally { \n");
			out.append("\t\t\tNioBufferPool.release(buffer);\n");
			out.append("\t\t}\n");
			out.append("\t}\n");
			out.append("\n");
		}
		out.append("}\n");
		return out.toString();
	}
	
	/**
	 * @param type
	 * @return an expression that reads the data as a typed value
	 */
	private static String readType(Class<?> type) {
		// Emits an expression over the local dis; the handler and the proxy both declare a
		// DataInputStream named dis for it.
		if(type == void.class) return "";
		if(type == byte.class) return "(byte)dis.readByte()";
		if(type == short.class) return "(short)CompactIO.readSignedInt(dis)";
		if(type == char.class) return "(char)CompactIO.readUnsignedInt(dis)";
		if(type == int.class) return "CompactIO.readUnsignedInt(dis)";
		if(type == long.class) return "dis.readLong()";
		if(type == float.class) return "dis.readFloat()";
		if(type == double.class) return "dis.readDouble()";
		
		throw new UnsupportedOperationException("type: " + type);
	}
	
	/**
	 * @param type
	 * @return a statement that writes the given variable into the given write buffer
	 */
	private static String writeTypeIntoBuffer(Class<?> type, String argName, String intoVar) {
		// Only int, long, float and double can be encoded into the request buffer; int goes
		// through CompactIO.
		if(type == void.class) return "";
		if(type == int.class) return "CompactIO.writeUnsignedInt(" + argName + ", " + intoVar + ")";
		if(type == long.class) return intoVar + ".putLong(" + argName + ")";
		if(type == float.class) return intoVar + ".putFloat(" + argName + ")";
		if(type == double.class) return intoVar + ".putDouble(" + argName + ")";
		
		throw new UnsupportedOperationException("type: " + type);
	}

	/**
	 * @param type
	 * @return a statement that writes the given variable into the given DataOutput
	 */
	private static String writeTypeIntoDataOutput(Class<?> type, String argName, String intoVar) {
		// Handles the same four types as writeTypeIntoBuffer, writing to a DataOutput for the
		// handler's reply.
		if(type == void.class) return "";
		if(type == int.class) return "CompactIO.writeUnsignedInt(" + argName + ", " + intoVar + ")";
		if(type == long.class) return intoVar + ".writeLong(" + argName + ")";
		if(type == float.class) return intoVar + ".writeFloat(" + argName + ")";
		if(type == double.class) return intoVar + ".writeDouble(" + argName + ")";
		
		throw new UnsupportedOperationException("type: " + type);
	}
}
