/*
 * Holds an operation type name and compares and hashes instances purely by that text.
 */
package com.dorratra.introscope.agent.bizdef.types;

import com.dorratra.introscope.agent.bizdef.IBizOperationType;

public class BizOperationType implements IBizOperationType {
	private String fType;

	public BizOperationType(String type) {
		fType = type;
	}

	public String getType() {
		return fType;
	}

	public String toString() {
		return fType;
	}

	/**
	 * Matches any non-null object with the same toString text, so a String "X" equals new
	 * BizOperationType("X"); false whenever either name or argument is null.
	 */
	public boolean equals(Object other) {
		boolean result = false;
		if (fType != null && other != null) {
			result = toString().equals(other.toString());
		}
		return result;

	}

	public int hashCode() {
		return fType.hashCode();
	}


}
