/*
 * Matches only instance constructors, so class constructors do not match, and on a match records
 * skip cause 65536 in the current log details. Candidates that do not match leave the log
 * untouched.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * IMethodMatcher that will filter out instanced constructors
 */

public final class InstanceConstructorMethodMatcher implements IMethodMatcher {

	public InstanceConstructorMethodMatcher() {
	}

	public boolean IMethodMatcher_matches(IModeledMethod	aCandidate) {
		boolean	result = aCandidate.isInstanceConstructor();
		if (result) {
			CompilerLogDetails	logDetails = CompilerLogDetailsSession.getCurrent();
			logDetails.setSkipCause(65536);
		}
		return ( result );
	}

	public String	toString() {
		return ( "[InstanceConstructorMethodMatcher]" );
	}

	/**
	 * Instances hold no state, so every instance equals every other and all share the hash of the
	 * fixed toString text.
	 */
	public boolean	equals(Object		o) {
		return ( o instanceof InstanceConstructorMethodMatcher );
	}

	public int hashCode() {
		return ( toString().hashCode() );
	}

}
