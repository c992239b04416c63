package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.List;

/**
 * The operation a rule performs on parameter names.
 */
public interface IBizNameType {
	/**
	 * @return the parameters whose names pass, or null when none does
	 */
	public List matches(BizDefEncapsulatedPattern name, CaseSensitiveMap parameters, boolean caseSensitivity, boolean valueCaseSensitivity);
}
