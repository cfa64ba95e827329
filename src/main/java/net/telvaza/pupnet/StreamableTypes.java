/*
 * Keeps registries that map Streamable classes and enum classes to one-byte ids, where an id is
 * the position in registration order. Writers turn instances into ids with getTypeID or getEnumID,
 * and readers turn ids back into classes or constants with the lookup methods. Both ends must
 * therefore register the same types in the same order. The static block registers the two test
 * types first, as ids 0 and 1.
 */
package net.telvaza.pupnet;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class StreamableTypes {

	private static final List<Class<? extends Streamable>> TYPE_LIST = new ArrayList<>();
	private static final List<Class<? extends Enum<?>>> ENUM_TYPE_LIST = new ArrayList<>();
	/**
	 * Runs parallel to ENUM_TYPE_LIST: entry i holds the constants of enum id i, indexed by
	 * ordinal.
	 */
	private static final List<Enum<?>[]> ENUM_ORDINALS_LIST = new ArrayList<>();

	static {
		register(DummyStreamable.class);
		register(DummyStreamable2.class);
	}

	/**
	 * Registers a new streamable type by type.
	 * @param type
	 */
	public static void register(Class<? extends Streamable> type) {
		// Rejects Streamable itself, abstract classes and a second registration of the same class,
		// which would otherwise get two ids.
		if (Streamable.class.isAssignableFrom(type)) {
			if (type == Streamable.class) {
				throw new IllegalArgumentException("type " + type.getName() + " must be a sybtype of " + Streamable.class.getSimpleName());
			} else if (Modifier.isAbstract(type.getModifiers())) {
				throw new IllegalArgumentException("type " + type.getName() + " must not be abstract");
			} else if (TYPE_LIST.contains(type)) {
				throw new IllegalArgumentException("type " + type.getName() + " already registered");
			} else {
				TYPE_LIST.add(type);
			}
		} else {
			throw new IllegalArgumentException("type " + type.getName() + " is not a " + Streamable.class.getSimpleName());
		}
	}

	/**
	 * Registers a new enum type by type.
	 * @param type
	 */
	public static void registerEnum(Class<? extends Enum<?>> type) {
		if (Enum.class.isAssignableFrom(type)) {
			if (type.equals(Enum.class)) {
				throw new IllegalArgumentException("type " + type.getName() + " must be a sybtype of " + Enum.class.getSimpleName());
			} else if (Modifier.isAbstract(type.getModifiers()) && !type.isEnum()) {
				// An enum that declares abstract methods is itself marked abstract.
				throw new IllegalArgumentException("type " + type.getName() + " must not be abstract");
			} else if (ENUM_TYPE_LIST.contains(type)) {
				throw new IllegalArgumentException("type " + type.getName() + " already registered");
			} else {
				ENUM_TYPE_LIST.add(type);
				// The constants are captured here in ordinal order, so lookupEnum can map an
				// ordinal straight to its constant.
				ENUM_ORDINALS_LIST.add(type.getEnumConstants());
			}
		} else {
			throw new IllegalArgumentException("type " + type.getName() + " is not an enum");
		}
	}

	/**
	 * Lookup a type within the table using its id.
	 * @param typeID
	 * @return Streamable sub-type
	 */
	public static Class<? extends Streamable> lookupTypeById( byte typeID) {
		// Masking with 0xff maps a negative byte to 128..255, so (byte) -1 reads index 255. An
		// unregistered id throws IndexOutOfBoundsException from the list.
		return TYPE_LIST.get(typeID & 0xff);
	}

	public static Class<? extends Enum<?>> lookupEnumTypeById( byte enumID) {
		return ENUM_TYPE_LIST.get(enumID & 0xff);
	}

	public static <T extends Enum<T>> Enum<? extends T> lookupEnum( byte id, int ordinal) {
		// An ordinal outside the registered enum's constants throws
		// ArrayIndexOutOfBoundsException.
		return (Enum<? extends T>) ENUM_ORDINALS_LIST.get(id & 0xff)[ordinal];
	}

	public static byte getTypeID( Streamable instance) {
		return getTypeID(instance.getClass());
	}

	public static byte getEnumID( Enum<?> instance) {
		// A constant with a body of its own is an instance of a subclass of the registered enum.
		return getEnumID(instance.getDeclaringClass());
	}

	public static byte getTypeID( Class<? extends Streamable> instanceType) {
		// Matching uses exact class identity, so a subclass of a registered type is not found and
		// ends in NoSuchElementException.
		for (int i = 0; i < TYPE_LIST.size(); i++) {
			if (instanceType == TYPE_LIST.get(i)) {
				// The index is narrowed to a byte, and lookupTypeById undoes this with & 0xff:
				// index 200 travels as -56 and comes back as 200.
				return (byte) i;
			}
		}
		throw new NoSuchElementException(instanceType.getName() + " (not found in whitelisted Streamables)");
	}

	public static byte getEnumID( Class<? extends Enum> instanceType) {
		// A linear scan with exact identity, the same as getTypeID; the returned id is the enum's
		// registration position.
		for (int i = 0; i < ENUM_TYPE_LIST.size(); i++) {
			if (instanceType == ENUM_TYPE_LIST.get(i)) {
				return (byte) i;
			}
		}
		throw new NoSuchElementException(instanceType.getName() + " (not found in whitelisted Enums)");
	}
}
