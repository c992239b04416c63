/*
 * Emulates an enum for app-map property constants. Each call to the named constructor registers
 * the instance in a static map keyed by its class, values lists that class's instances in creation
 * order, and valueOf searches them by name. Equality rests on class and name, not identity, so an
 * instance read back through Externalizable, which carries only the name, equals the registered
 * constant.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named constant of a class of constants; constants of the same class and name are equal. The
 * constants a class makes with a name are its values, in the order they were made.
 */
public abstract class AAppMapPropertyEnum implements Externalizable {
	/**
	 * Shared by all subclasses; every access holds its lock, because constants may be created
	 * while another thread lists them.
	 */
	private static final Map<Class, List<AAppMapPropertyEnum>> kValues = new HashMap<Class, List<AAppMapPropertyEnum>>();

	private String fName;

	/** For reading from a stream. */
	protected AAppMapPropertyEnum() {
	}

	/**
	 * Registers every named instance, so creating one outside the static constants also adds it to
	 * values; nothing ever removes an entry.
	 */
	protected AAppMapPropertyEnum(String name) {
		fName = name;
		synchronized (kValues) {
			List<AAppMapPropertyEnum> values = kValues.get(getClass());
			if (values == null) {
				values = new ArrayList<AAppMapPropertyEnum>();
				kValues.put(getClass(), values);
			}
			values.add(this);
		}
	}

	public String name() {
		return fName;
	}

	public String toString() {
		return fName;
	}

	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((AAppMapPropertyEnum) other).fName.equals(fName);
	}

	public int hashCode() {
		return fName.hashCode();
	}

	/**
	 * The constants of the class, in the order they were made.
	 */
	protected static <T extends AAppMapPropertyEnum> T[] values(Class<T> enumClass) {
		// Loads and initializes the class first, so that its static constants exist; a class with
		// no constants gets an empty array.
		forceInit(enumClass);
		synchronized (kValues) {
			List<AAppMapPropertyEnum> values = kValues.get(enumClass);
			int size = (values == null) ? 0 : values.size();
			T[] result = (T[]) Array.newInstance(enumClass, size);
			for (int i = 0; i < size; i++)
				result[i] = enumClass.cast(values.get(i));
			return result;
		}
	}

	/**
	 * @throws IllegalArgumentException when the class has no constant of that name
	 */
	public static <T extends AAppMapPropertyEnum> T valueOf(Class<T> enumClass, String name) {
		T[] values = values(enumClass);
		for (int i = 0; i < values.length; i++) {
			if (values[i].name().equals(name))
				return values[i];
		}
		throw new IllegalArgumentException("No constant " + name + " in " + enumClass.getName()); // $NON-NLS-1$
	}

	private static void forceInit(Class enumClass) {
		try {
			Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fName);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fName = in.readUTF();
	}
}
