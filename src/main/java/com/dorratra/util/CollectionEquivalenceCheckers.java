/*
 * Compares two lists as multisets, using equals.
 */
package com.dorratra.util;

import java.util.ArrayList;
import java.util.List;

public final class CollectionEquivalenceCheckers
{
	private CollectionEquivalenceCheckers()
	{
	}

	/**
	 * True when both lists hold equal elements the same number of times, in any order.
	 */
	public static boolean listsAreEquivalent(List first, List second)
	{
		// Two nulls are equivalent; a single null never is.
		if (first == null || second == null)
			return first == second;
		if (first.size() != second.size())
			return false;
		// Each element of first removes one equal element from a copy of second, so duplicate
		// counts must match: [a,a,b] against [a,b,b] fails at the second a.
		List remaining = new ArrayList(second);
		for (Object element : first)
		{
			if (!remaining.remove(element))
				return false;
		}
		return true;
	}
}
