/*
 * Matches static methods and, on a match, records skip cause 1048576 in the current log details.
 * Non-static candidates return false with no logging.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

public class StaticMethodMatcher implements IMethodMatcher {

	public boolean IMethodMatcher_matches(IModeledMethod	aCandidate) {
		boolean	result = aCandidate.isStatic();
		if (result) {
			CompilerLogDetails	logDetails = CompilerLogDetailsSession.getCurrent();
			logDetails.setSkipCause(1048576);
		}
		return ( result );
	}

	public String	toString() {
		return ( "[StaticMethodMatcher]" );
	}

	/**
	 * Instances hold no state, so any instance equals any other and their hashes agree.
	 */
	public boolean	equals(Object		o) {
		return ( o instanceof StaticMethodMatcher );
	}

	public int hashCode() {
		return ( toString().hashCode() );
	}
}
