/*
 * Gives every subclass identity by class alone: any two instances of the same concrete class are
 * equal and share one hash, so a deserialized copy matches the shared one.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import java.io.Serializable;

/**
 * A placeholder for a value not known: all placeholders of one class are equal, so that one read
 * back from a stream equals the shared instance.
 */
public abstract class ANoInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass();
	}

	public int hashCode() {
		return getClass().getName().hashCode();
	}
}
