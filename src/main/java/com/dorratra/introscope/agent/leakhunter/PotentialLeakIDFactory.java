/*
 * Generates IDs that are unique per persistent identifier by keeping a running count for each
 * identifier in a map; the method is synchronized so that two callers never receive the same
 * count.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

class PotentialLeakIDFactory {
	private static final Integer kZeroValue = new Integer(0);
	private static final String kSeparator = "#";
	private final HashMap fMap = new HashMap();

	public synchronized String generateUniqueID(String persistentIdentifier) {
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);

		Integer iValue = (Integer) fMap.get(persistentIdentifier);
		// An unseen identifier counts from zero, so the first ID for X ends in #1 and the next in
		// #2.
		if (iValue == null) {
			iValue = kZeroValue;
		}

		int newIndex = iValue.intValue() + 1;
		fMap.put(persistentIdentifier, new Integer(newIndex));

		// build the new ID in the form <persistentIdentifier>#<count>
		return new StringBuffer().append(persistentIdentifier).append(kSeparator).append(Integer.toString(newIndex)).toString();
	}
}
