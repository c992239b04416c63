/*
 * Matches every modeled method that is neither an instance constructor nor a class constructor,
 * and on a match records skip cause 8192 in the current compiler log details.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

public class AllExceptConstructorsMethodMatcher implements IMethodMatcher {

	public boolean IMethodMatcher_matches(IModeledMethod	aCandidate) {
		boolean	result = (!aCandidate.isInstanceConstructor() &&
							!aCandidate.isClassConstructor());
		if (result) {
			CompilerLogDetails	logDetails = CompilerLogDetailsSession.getCurrent();
			logDetails.setSkipCause(8192);
		}

		return ( result );
	}

	/**
	 * Instances hold no state, so equality is by type alone and all instances share the hash of
	 * the constant toString text.
	 */
	public boolean	equals(Object		o) {
		return ( o instanceof AllExceptConstructorsMethodMatcher );
	}

	public int hashCode() {
		return ( toString().hashCode() );
	}

	public String	toString() {
		return ( "[AllExceptConstructorsMethodMatcher]" );
	}
}
