/*
 * Makes a value key from an array of parts, compared and hashed element by element with Arrays, so
 * keys can index hash maps and sets.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import java.io.Serializable;
import java.util.Arrays;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;

/**
 * A key made of parts; keys with equal parts in the same order are equal.
 */
public class AAppMapComponentUniqueKey implements IAppMapComponentUniqueKey, Serializable {
	private static final long serialVersionUID = 1L;

	private final Object[] fParts;

	public AAppMapComponentUniqueKey(Object[] parts) {
		// Cloned, so later changes to the caller's array leave the key and its hash code alone;
		// the part objects themselves are shared.
		fParts = parts.clone();
	}

	public boolean equals(Object other) {
		return other instanceof AAppMapComponentUniqueKey && Arrays.equals(fParts, ((AAppMapComponentUniqueKey) other).fParts);
	}

	public int hashCode() {
		return Arrays.hashCode(fParts);
	}

	public String toString() {
		return Arrays.asList(fParts).toString();
	}
}
