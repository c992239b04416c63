package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

/**
 * The operation a rule performs on a parameter's value.
 */
public interface IBizAction {
	/**
	 * Matches a single value against the pattern.
	 */
	public boolean matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitivity);

	/**
	 * Matches the value of one of the parameters that passed the name operation.
	 */
	public boolean matches(Object parameter, BizDefEncapsulatedPattern name, BizDefEncapsulatedPattern pattern, CaseSensitiveMap parameters,
			boolean caseSensitivity, boolean valueCaseSensitivity);
}
