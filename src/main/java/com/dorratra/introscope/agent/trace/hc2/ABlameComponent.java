/*
 * Interns blame components so that equal keys or equal part arrays give one shared instance, which
 * callers can then compare by identity. The private constructor limits the subclasses to the two
 * nested ones. Instances go into a global concurrent map and are never removed.
 */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;

/**
 * A blame component made of a key, or of an array of parts (a name pattern and the values that
 * fill it). Equal keys give the same instance.
 */
public abstract class ABlameComponent implements IBlameComponent
{
	/**
	 * There is no removal, so every distinct key stays in this map.
	 */
	private static final ConcurrentMap<ABlameComponent, ABlameComponent> sInstances = new ConcurrentHashMap<ABlameComponent, ABlameComponent>();

	private ABlameComponent()
	{
	}

	public static ABlameComponent getInstance(Object key)
	{
		return intern(new KeyComponent(key));
	}

	public static ABlameComponent getArrayInstance(Object[] parts)
	{
		// The array is cloned so that the caller's later changes cannot alter a key already in the
		// map.
		return intern(new ArrayComponent(parts.clone()));
	}

	private static ABlameComponent intern(ABlameComponent component)
	{
		// putIfAbsent makes concurrent callers with equal keys all receive the instance stored
		// first.
		ABlameComponent known = sInstances.putIfAbsent(component, component);
		return (known == null) ? component : known;
	}

	private static final class KeyComponent extends ABlameComponent
	{
		private final Object fKey;

		KeyComponent(Object key)
		{
			fKey = key;
		}

		public int hashCode()
		{
			// A null key is allowed, hashes to 0 and equals only another null key.
			return (fKey == null) ? 0 : fKey.hashCode();
		}

		public boolean equals(Object other)
		{
			// A KeyComponent never equals an ArrayComponent, even when they hold the same value.
			if (!(other instanceof KeyComponent))
				return false;
			Object key = ((KeyComponent) other).fKey;
			return (fKey == null) ? key == null : fKey.equals(key);
		}

		public String toString()
		{
			return String.valueOf(fKey);
		}
	}

	private static final class ArrayComponent extends ABlameComponent
	{
		private final Object[] fParts;

		ArrayComponent(Object[] parts)
		{
			fParts = parts;
		}

		public int hashCode()
		{
			// The hash is shallow, so a nested array part is hashed and compared by identity.
			return Arrays.hashCode(fParts);
		}

		public boolean equals(Object other)
		{
			return (other instanceof ArrayComponent) && Arrays.equals(fParts, ((ArrayComponent) other).fParts);
		}

		public String toString()
		{
			return Arrays.toString(fParts);
		}
	}
}
