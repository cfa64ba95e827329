/*
 * Tests TypeIO's wire encoding of Streamable objects, enums, strings, arrays and lists by round
 * trips through DataOutputStream and DataInputStream. Wire types are registered in StreamableTypes
 * first, here in a static initializer and, for Shape, inside its own test. An unregistered
 * Streamable is refused on write. AllKinds drives every StreamableInput and StreamableOutput
 * method in matching order. writeValue and readValue are checked across each group of types, and
 * overlong array lengths are refused both when writing and when reading.
 */
package net.telvaza.pupnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.junit.jupiter.api.Test;

class TypeIOTest {

	enum Colour {
		RED, GREEN
	}

	/** Abstract, and each constant has a class body of its own. */
	enum Shape {
		/**
		 * An enum constant with a class body is compiled as an anonymous subclass of Shape, so
		 * SQUARE.getClass() is not Shape.class.
		 */
		SQUARE {
			@Override
			int corners() {
				return 4;
			}
		},
		ROUND {
			@Override
			int corners() {
				return 0;
			}
		};

		/**
		 * The abstract method makes every constant supply a body.
		 */
		abstract int corners();
	}

	/** Writes one value of every StreamableOutput kind. */
	static class AllKinds implements Streamable {
		/**
		 * Slot order matches the read and write order: 0 is the boolean, 1 to 8 are the
		 * fixed-width and compact numbers, and 9 to 13 are the string, enum, streamable, list and
		 * byte array.
		 */
		Object[] values = new Object[14];

		@Override
		public void read(StreamableInput in) throws IOException {
			// Each read is in the same position as its write, and the type witness fixes which
			// enum readEnum yields.
			values = new Object[] { in.readBoolean(), in.readByte(), in.readShort(), in.readChar(), in.readSignedInt(),
					in.readUnsignedInt(), in.readLong(), in.readFloat(), in.readDouble(), in.readString(), in.<Colour>readEnum(),
					in.readStreamable(), in.readStreamableList(), in.readByteArray() };
		}

		@Override
		@SuppressWarnings("unchecked")
		public void write(StreamableOutput out) throws IOException {
			// Slot 0 records only whether values[0] was set, and slots 1 to 8 are written as
			// constants. A fresh AllKinds therefore reads back false there, and only slots 9 to 13
			// carry its nulls.
			out.writeBoolean(values[0] != null);
			out.writeByte((byte) -5);
			out.writeShort((short) -300);
			out.writeChar('\u20ac');
			out.writeSignedInt(-70000);
			out.writeUnsignedInt(70000);
			out.writeLong(Long.MIN_VALUE);
			out.writeFloat(1.5f);
			out.writeDouble(-2.25);
			// A fresh AllKinds passes null to each of these five writers, which covers their null
			// encodings.
			out.writeString((String) values[9]);
			out.writeEnum((Colour) values[10]);
			out.writeStreamable((Streamable) values[11]);
			out.writeStreamableList((List<Streamable>) values[12]);
			out.writeByteArray((byte[]) values[13]);
		}
	}

	/**
	 * Never registered, so writing it must fail.
	 */
	static class Unregistered extends DummyStreamable {
	}

	static {
		// The static initializer runs before any test in this class, so AllKinds and Colour are
		// registered before anything is written.
		StreamableTypes.register(AllKinds.class);
		StreamableTypes.registerEnum(Colour.class);
	}

	private static byte[] written(Streamable value) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TypeIO.writeStreamable(value, new DataOutputStream(baos));
		return baos.toByteArray();
	}

	private static DataInputStream in(byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	@Test
	void dummyStreamable2RoundTripsWithItsChildren() throws Exception {
		// children is reached by reflection, both to fill it and to read the decoded list back.
		Field children = DummyStreamable2.class.getDeclaredField("children");
		children.setAccessible(true);
		DummyStreamable2 family = new DummyStreamable2();
		// Arrays.asList is used because List.of rejects null elements. The null in the middle
		// checks that a null entry survives the list encoding.
		children.set(family, Arrays.asList(new DummyStreamable(), null, new DummyStreamable()));

		byte[] data = written(family);
		// Pins the first byte written for a DummyStreamable2 at 1.
		assertEquals(1, data[0]);
		DummyStreamable2 back = TypeIO.readStreamable(in(data));
		List<?> got = (List<?>) children.get(back);
		assertEquals(3, got.size());
		assertInstanceOf(DummyStreamable.class, got.get(0));
		assertNull(got.get(1));
	}

	@Test
	void everyStreamableKindRoundTripsAndNullsStayNull() throws IOException {
		AllKinds full = new AllKinds();
		full.values = new Object[] { true, (byte) -5, (short) -300, '\u20ac', -70000, 70000, Long.MIN_VALUE, 1.5f, -2.25,
				"h\u00e9llo", Colour.GREEN, new DummyStreamable(), List.of(new DummyStreamable2()), new byte[] { 1, 2, 3 } };
		AllKinds back = TypeIO.readStreamable(in(written(full)));
		for (int i = 0; i < 14; i++) {
			// Slots 11 and 12 hold freshly read objects, so they are checked below by type instead
			// of by deepEquals.
			if (i == 11 || i == 12) {
				continue;
			}
			// deepEquals compares the byte array by content and the boxed values with equals.
			assertTrue(Objects.deepEquals(full.values[i], back.values[i]), "value " + i);
		}
		assertInstanceOf(DummyStreamable.class, back.values[11]);
		assertInstanceOf(DummyStreamable2.class, ((List<?>) back.values[12]).get(0));

		// Every slot of a fresh AllKinds is null.
		AllKinds nulls = TypeIO.readStreamable(in(written(new AllKinds())));
		assertEquals(false, nulls.values[0]);
		for (int i = 9; i < 14; i++) {
			assertNull(nulls.values[i], "value " + i);
		}
		// A null Streamable is written and read back as null.
		assertNull(TypeIO.readStreamable(in(written(null))));
	}

	@Test
	void enumWithConstantBodiesRegistersAndRoundTrips() throws IOException {
		StreamableTypes.registerEnum(Shape.class);
		// The id looked up from a constant with a body must equal the one registered for
		// Shape.class.
		assertEquals(StreamableTypes.getEnumID(Shape.class), StreamableTypes.getEnumID(Shape.ROUND));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		new StreamableOutputStream(new DataOutputStream(baos)).writeEnum(Shape.ROUND);
		assertEquals(Shape.ROUND, new StreamableInputStream(in(baos.toByteArray())).readEnum());
	}

	@Test
	void writeValueRoundTripsEachGroupOfTypes() throws IOException {
		// All cases are written back to back into one stream and then read in the same order. A
		// case that reads too many or too few bytes therefore breaks every case after it.
		Object[][] cases = { { boolean.class, true }, { byte.class, (byte) 9 }, { short.class, (short) -9 },
				{ char.class, 'x' }, { int.class, -123456 }, { long.class, 1L << 40 }, { float.class, 0.25f },
				{ double.class, Math.PI }, { String.class, "text" }, { String.class, null },
				{ boolean[].class, new boolean[] { true, false } }, { byte[].class, new byte[] { -1, 1 } },
				{ short[].class, new short[] { -2, 2 } }, { char[].class, new char[] { 'a', '\u00ff' } },
				{ int[].class, new int[] { -3, 300000 } }, { long[].class, new long[] { -4 } },
				{ float[].class, new float[] { 5f } }, { double[].class, new double[] { 6d } },
				{ String[].class, new String[] { "a", "" } }, { int[].class, null }, { Colour.class, Colour.RED },
				{ Colour.class, null }, { DummyStreamable.class, new DummyStreamable() },
				{ List.class, List.of(new DummyStreamable()) }, { void.class, null } };
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (Object[] c : cases) {
			TypeIO.writeValue((Class<?>) c[0], c[1], dos);
		}
		DataInputStream dis = in(baos.toByteArray());
		for (Object[] c : cases) {
			Object back = TypeIO.readValue((Class<?>) c[0], dis);
			if (c[0] == DummyStreamable.class) {
				assertInstanceOf(DummyStreamable.class, back);
			} else if (c[0] == List.class) {
				assertInstanceOf(DummyStreamable.class, ((List<?>) back).get(0));
			} else {
				assertTrue(Objects.deepEquals(c[1], back), "type " + c[0]);
			}
		}
		// -1 shows the reads used up exactly the bytes that were written.
		assertEquals(-1, dis.read());
	}

	@Test
	void unregisteredTypesAndOverlongArraysAreRefused() throws IOException {
		DataOutputStream sink = new DataOutputStream(new ByteArrayOutputStream());
		// The unregistered Streamable subclass is refused with a NoSuchElementException.
		assertThrows(NoSuchElementException.class, () -> TypeIO.writeValue(Unregistered.class, new Unregistered(), sink));
		// A byte array of 1024 * 1024 + 1 elements is refused before anything is written.
		assertThrows(IllegalArgumentException.class, () -> TypeIO.writeValue(byte[].class, new byte[1024 * 1024 + 1], sink));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Only a length is written, with no elements. An IllegalArgumentException, rather than end
		// of stream, shows that the length is checked before any element is read.
		CompactIO.writeUnsignedInt(1024 * 1024 + 2, new DataOutputStream(baos));
		assertThrows(IllegalArgumentException.class, () -> TypeIO.readValue(int[].class, in(baos.toByteArray())));
	}
}
