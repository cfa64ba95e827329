package net.telvaza.pupnet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import riven.classpath.HighLevel;

/**
 * Utility class for reading/writing arbitrary data
 */
public class TypeIO {

	/**
	 * Selects the wire format for short, char and int values and arrays. Both ends of a stream
	 * must use the same setting, or every later value is misread. long, float and double always
	 * use fixed width.
	 */
	private static final boolean USE_COMPACT_IO = HighLevel.UNDETERMINEABLE_TRUE;
	/**
	 * Upper bound of 1,048,576 elements. It is enforced on both write and read of every array
	 * length, list size and Streamable payload length.
	 */
	private static final int MAX_ARRAY_LENGTH = 1024 * 1024;

	/**
	 * Writes the given value.
	 *
	 * @param type the value's type
	 * @param value the value to write
	 * @param os the {@link DataOutput}
	 * @throws IOException
	 */
	public static final void writeValue(Class<?> type, Object value, DataOutput os) throws IOException {
		// void writes nothing, and readValue returns null for it.
		if (type == void.class) {
			return;
		}
		if (type == boolean.class) {
			// Primitive types need the matching boxed value. Null fails on unboxing, and any other
			// wrapper type fails the cast.
			os.writeBoolean((Boolean) value);
			return;
		}
		if (type == byte.class) {
			os.writeByte((Byte) value);
			return;
		}
		if (type == short.class) {
			if (USE_COMPACT_IO) {
				CompactIO.writeShort((Short) value, os);
			} else {
				os.writeShort((Short) value);
			}
			return;
		}
		if (type == char.class) {
			if (USE_COMPACT_IO) {
				CompactIO.writeChar((Character) value, os);
			} else {
				os.writeChar((Character) value);
			}
			return;
		}
		if (type == int.class) {
			if (USE_COMPACT_IO) {
				CompactIO.writeSignedInt((Integer) value, os);
			} else {
				os.writeInt((Integer) value);
			}
			return;
		}
		if (type == long.class) {
			os.writeLong((Long) value);
			return;
		}
		if (type == float.class) {
			os.writeFloat((Float) value);
			return;
		}
		if (type == double.class) {
			os.writeDouble((Double) value);
			return;
		}
		if (type == String.class) {
			if (value == null) {
				// Null marker
				os.writeBoolean(false);
			} else {
				// The presence flag lets null round-trip. writeUTF then limits the string to
				// 65,535 encoded bytes.
				os.writeBoolean(true);
				os.writeUTF((String) value);
			}
			return;
		}

		if (type.isArray()) {
			// Null is handled before the element type is checked. A null array of any type, even
			// an unsupported one, writes the -1 marker without throwing.
			if (value == null) {
				writeEncodedArrayLength(-1, os);
				return;
			}
			if (type == boolean[].class) {
				boolean[] array = (boolean[]) value;
				writeEncodedArrayLength(array.length, os);
				for (boolean val : array) {
					os.writeBoolean(val);
				}
				return;
			}
			if (type == byte[].class) {
				byte[] array = (byte[]) value;
				writeEncodedArrayLength(array.length, os);
				for (byte val : array) {
					os.writeByte(val);
				}
				return;
			}
			if (type == short[].class) {
				short[] array = (short[]) value;
				writeEncodedArrayLength(array.length, os);
				if (USE_COMPACT_IO) {
					for (short val : array) {
						CompactIO.writeShort(val, os);
					}
				} else {
					for (short val : array) {
						os.writeShort(val);
					}
				}
				return;
			}
			if (type == char[].class) {
				char[] array = (char[]) value;
				writeEncodedArrayLength(array.length, os);
				if (USE_COMPACT_IO) {
					for (char val : array) {
						CompactIO.writeChar(val, os);
					}
				} else {
					for (char val : array) {
						os.writeChar(val);
					}
				}
				return;
			}
			if (type == int[].class) {
				int[] array = (int[]) value;
				writeEncodedArrayLength(array.length, os);
				if (USE_COMPACT_IO) {
					for (int val : array) {
						CompactIO.writeSignedInt(val, os);
					}
				} else {
					for (int val : array) {
						os.writeInt(val);
					}
				}
				return;
			}
			if (type == long[].class) {
				long[] array = (long[]) value;
				writeEncodedArrayLength(array.length, os);
				for (long val : array) {
					os.writeLong(val);
				}
				return;
			}
			if (type == float[].class) {
				float[] array = (float[]) value;
				writeEncodedArrayLength(array.length, os);
				for (float val : array) {
					os.writeFloat(val);
				}
				return;
			}
			if (type == double[].class) {
				double[] array = (double[]) value;
				writeEncodedArrayLength(array.length, os);
				for (double val : array) {
					os.writeDouble(val);
				}
				return;
			}
			if (type == String[].class) {
				String[] array = (String[]) value;
				writeEncodedArrayLength(array.length, os);
				for (String val : array) {
					// Elements have no null flag, unlike a lone String, and each is limited to
					// what writeUTF can encode.
					os.writeUTF(val);
				}
				return;
			}
			// Type not supported
			throw new IllegalStateException();
		}

		// Not primitive or array

		// If it's a Streamable, use its write() method
		if (Streamable.class.isAssignableFrom(type)) {
			// Checked before List and Enum, so a type that is both Streamable and an enum is
			// written as a Streamable.
			writeStreamable((Streamable) value, os);
			return;
		}

		// List? Assume this is a list of Streamables
		if (type == List.class) {
			// Only the exact List.class matches. A concrete list class such as ArrayList falls
			// through to the exception.
			writeStreamableList((List<? extends Streamable>) value, os);
			return;
		}

		// Enum?
		if (Enum.class.isAssignableFrom(type)) {
			writeEnumUnsafe(type, (Enum<?>) value, os);
			return;
		}

		throw new IllegalStateException("type: " + type);
	}

	/**
	 * @param type
	 * @param is The {@link DataInput}
	 * @return Object
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readValue(Class<T> type, DataInput is) throws IOException {
		if (type == void.class) {
			return null;
		}
		if (type == boolean.class) {
			return (T) Boolean.valueOf(is.readBoolean());
		}
		if (type == byte.class) {
			return (T) Byte.valueOf(is.readByte());
		}
		if (type == short.class) {
			if (USE_COMPACT_IO) {
				return (T) Short.valueOf(CompactIO.readShort(is));
			}
			return (T) Short.valueOf(is.readShort());
		}
		if (type == char.class) {
			if (USE_COMPACT_IO) {
				return (T) Character.valueOf(CompactIO.readChar(is));
			}
			return (T) Character.valueOf(is.readChar());
		}
		if (type == int.class) {
			if (USE_COMPACT_IO) {
				return (T) Integer.valueOf(CompactIO.readSignedInt(is));
			}
			return (T) Integer.valueOf(is.readInt());
		}
		if (type == long.class) {
			return (T) Long.valueOf(is.readLong());
		}
		if (type == float.class) {
			return (T) Float.valueOf(is.readFloat());
		}
		if (type == double.class) {
			return (T) Double.valueOf(is.readDouble());
		}
		if (type == String.class) {
			if (is.readBoolean()) {
				return (T) is.readUTF();
			}
			// Null marker, so return null
			return null;
		}

		if (type.isArray()) {
			int len = readEncodedArrayLength(is);
			// The length is consumed before the element type is checked. An unsupported array type
			// therefore throws only after its length has been taken from the stream.
			if (len == -1) {
				return null;
			}
			if (type == boolean[].class) {
				boolean[] arr = new boolean[len];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = is.readBoolean();
				}
				return (T) arr;
			}
			if (type == byte[].class) {
				byte[] arr = new byte[len];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = is.readByte();
				}
				return (T) arr;
			}
			if (type == short[].class) {
				short[] arr = new short[len];
				if (USE_COMPACT_IO) {
					for (int i = 0; i < arr.length; i++) {
						arr[i] = CompactIO.readShort(is);
					}
				} else {
					for (int i = 0; i < arr.length; i++) {
						arr[i] = is.readShort();
					}
				}
				return (T) arr;
			}
			if (type == char[].class) {
				char[] arr = new char[len];
				if (USE_COMPACT_IO) {
					for (int i = 0; i < arr.length; i++) {
						arr[i] = CompactIO.readChar(is);
					}
				} else {
					for (int i = 0; i < arr.length; i++) {
						arr[i] = is.readChar();
					}
				}
				return (T) arr;
			}
			if (type == int[].class) {
				int[] arr = new int[len];
				if (USE_COMPACT_IO) {
					for (int i = 0; i < arr.length; i++) {
						arr[i] = CompactIO.readSignedInt(is);
					}
				} else {
					for (int i = 0; i < arr.length; i++) {
						arr[i] = is.readInt();
					}
				}
				return (T) arr;
			}
			if (type == long[].class) {
				long[] arr = new long[len];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = is.readLong();
				}
				return (T) arr;
			}
			if (type == float[].class) {
				float[] arr = new float[len];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = is.readFloat();
				}
				return (T) arr;
			}
			if (type == double[].class) {
				double[] arr = new double[len];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = is.readDouble();
				}
				return (T) arr;
			}
			if (type == String[].class) {
				String[] arr = new String[len];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = is.readUTF();
				}
				return (T) arr;
			}
			// Type not supported
			throw new IllegalStateException();
		}

		// Not primitive or array

		// If it's a Streamable, use its read() method
		if (Streamable.class.isAssignableFrom(type)) {
			// The concrete class comes from the type ID in the stream, not from type, and nothing
			// here checks that they match.
			return (T) readStreamable(is);
		}

		// List? Assume this is a list of Streamables
		if (type == List.class) {
			return (T) readStreamableList(is);
		}

		// Enum?
		if (Enum.class.isAssignableFrom(type)) {
			return (T) readEnum(is);
		}

		// Type not supported
		throw new IllegalStateException("unsupported type: " + type);
	}

	/**
	 * Writes the specified enum
	 * @param <T>
	 * @param type
	 * @param value The enum to write. May be null.
	 * @param os The {@link DataOutput}
	 * @throws IOException
	 */
	public static <T extends Enum<T>> void writeEnum(Class<T> type, T value, DataOutput os) throws IOException {
		if (value == null) {
			// Null
			os.writeByte(-128);
		} else {
			// Type ID
			os.writeByte(StreamableTypes.getEnumID(type));

			// Ordinal
			os.writeByte(value.ordinal());
		}
	}

	/**
	 * Writes the specified enum
	 * @param <T>
	 * @param value The enum to write. May be null.
	 * @param os The {@link DataOutput}
	 * @throws IOException
	 */
	public static <T extends Enum<T>> void writeEnum(T value, DataOutput os) throws IOException {
		if (value == null) {
			// Null
			os.writeByte(-128);
		} else {
			// Type ID
			os.writeByte(StreamableTypes.getEnumID(value.getDeclaringClass()));

			// Ordinal
			os.writeByte(value.ordinal());
		}
	}

	/**
	 * Writes the specified enum
	 * @param type
	 * @param value The enum to write. May be null.
	 * @param os The {@link DataOutput}
	 * @throws IOException
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void writeEnumUnsafe(Class<?> type, Enum<?> value, DataOutput os) throws IOException {
		// Raw casts bridge Class<?> to the Class<T extends Enum<T>> that writeEnum requires. No
		// type check happens here.
		writeEnum((Class)type, (Enum)value, os);
	}

	/**
	 * @param <T>
	 * @param is The {@link DataInput}
	 * @return Enum, may be null
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> T readEnum(DataInput is) throws IOException {
		byte type = is.readByte();
		// Type IDs are compared as signed bytes, and -128 means null, so no enum ID may have that
		// low byte.
		if (type == -128) {
			// Null
			return null;
		}
		// The ordinal goes out through writeByte, which keeps only the low 8 bits, and comes back
		// unsigned. Only ordinals 0 to 255 round-trip.
		int ordinal = is.readUnsignedByte();

		return (T) StreamableTypes.<T>lookupEnum(type, ordinal);
	}

	/**
	 * Reads a Streamable instance from the specified {@link DataInput}
	 *
	 * @param <T>
	 * @param input The {@link DataInput}
	 * @return Streamable, may be null
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Streamable> T readStreamable(DataInput input) throws IOException {
		byte type = input.readByte();
		// -128 is reserved as the null marker, so no Streamable type ID may have that low byte.
		if (type == -128) {
			// Null
			return null;
		}
		Class<? extends Streamable> subType = StreamableTypes.lookupTypeById(type);

		// Create instance
		T streamable;
		try {
			// Needs a no-argument constructor that reflection can reach. Any failure, including
			// one thrown by the constructor, is rethrown as IllegalStateException naming the type.
			streamable = (T) subType.newInstance();
		} catch (Throwable t) {
			throw new IllegalStateException("failed to create Streamable of type: " + subType.getSimpleName(), t);
		}

		// Read payload
		byte[] data = TypeIO.readByteArray(input);
		// read() sees only the length-prefixed payload, so it cannot run into the next value,
		// however much or little it consumes.
		streamable.read(new StreamableInputStream(new DataInputStream(new ByteArrayInputStream(data))));
		return streamable;
	}

	/**
	 * Writes a Streamable instance to the specified {@link DataOutput}
	 *
	 * @param value The Streamable
	 * @param output The output stream to write to
	 * @throws IOException if an I/O error occurs
	 */
	public static void writeStreamable(Streamable value, DataOutput output) throws IOException {
		if (value == null) {
			// null
			output.writeByte(-128);
		} else {
			// Write payload to a byte array so we can write its length
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Serialise into a buffer first so the payload length can go before the payload. If
			// write() throws, nothing has reached the output yet.
			value.write(new StreamableOutputStream(new DataOutputStream(baos)));
			byte[] data = baos.toByteArray();

			// Streamable ID
			output.writeByte(StreamableTypes.getTypeID(value));

			// Payload
			TypeIO.writeByteArray(data, output);
		}
	}

	/**
	 * Reads a List of Streamables
	 * @param input The {@link DataInput}
	 * @return The List of <code>T</code>s, may be null
	 * @throws IOException if an I/O error occurs
	 */
	public static <T extends Streamable> List<T> readStreamableList(DataInput input) throws IOException {
		int size = readEncodedArrayLength(input);
		if (size == -1) {
			return null;
		}
		List<T> list = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			// An element comes back null wherever a null was written into the list.
			list.add(TypeIO.<T>readStreamable(input));
		}
		return list;
	}

	/**
	 * Writes a List of Streamables
	 * @param value The list to write, may be null
	 * @param output The {@link DataOutput}
	 * @throws IOException if an I/O error occurs
	 */
	public static <T extends Streamable> void writeStreamableList(List<T> value, DataOutput output) throws IOException {
		if (value == null) {
			writeEncodedArrayLength(-1, output);
		} else {
			// A list larger than MAX_ARRAY_LENGTH throws before any element is written.
			writeEncodedArrayLength(value.size(), output);
			for (T t : value) {
				TypeIO.writeStreamable(t, output);
			}
		}
	}

	/**
	 * Utility method for writing a byte array to an output stream.
	 *
	 * @param b the byte array, may be null
	 * @param out the {@link DataOutput}
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	static final void writeByteArray(byte[] b, DataOutput out) throws IOException {
		if (b == null) {
			writeEncodedArrayLength(-1, out);
		} else {
			writeEncodedArrayLength(b.length, out);
			out.write(b);
		}
	}

	/**
	 * Utility method for reading a byte array from an input stream.
	 *
	 * @param in
	 *            the {@link DataInput}
	 * @return byte[] read, may be null
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	static final byte[] readByteArray(DataInput in) throws IOException {
		int length = readEncodedArrayLength(in);
		if (length == -1) {
			// Written from a null array
			return null;
		}
		// Allocate byte array
		byte[] data = new byte[length];
		// Blocks until every byte arrives. A stream that ends first raises EOFException.
		in.readFully(data);
		return data;
	}

	/**
	 * Writes an array length, or -1 for null, in compact form
	 * @param length The length
	 * @param out The {@link DataOutput}
	 * @throws IOException
	 */
	static void writeEncodedArrayLength(int length, DataOutput out) throws IOException {
		// -1 is accepted as the null marker. Anything below it or above MAX_ARRAY_LENGTH is
		// rejected before any bytes are written.
		if (length < -1 || length > MAX_ARRAY_LENGTH) {
			throw new IllegalArgumentException();
		}
		// Shifts by one so the null marker -1 becomes 0 and fits an unsigned encoding: null writes
		// 0, an empty array writes 1, and a length of 5 writes 6.
		CompactIO.writeUnsignedInt(length + 1, out);
	}

	/**
	 * Reads a length written by writeEncodedArrayLength
	 * @param in The {@link DataInput}
	 * @return int
	 * @throws IOException
	 */
	static int readEncodedArrayLength(DataInput in) throws IOException {
		// Undoes the +1 shift. The range check caps every length read from the stream, so a bad
		// count cannot allocate more than MAX_ARRAY_LENGTH elements.
		int len = CompactIO.readUnsignedInt(in) - 1;
		if (len < -1 || len > MAX_ARRAY_LENGTH) {
			throw new IllegalArgumentException();
		}
		return len;
	}
}
