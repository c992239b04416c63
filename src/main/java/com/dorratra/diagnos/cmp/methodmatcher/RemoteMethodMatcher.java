/*
 * Matches methods that the modeled method reports as remote, and on a match records skip cause
 * 262144 in the current log details before returning.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * IMethodMatcher that matches only remote methods.
 */

public class RemoteMethodMatcher implements IMethodMatcher {

	public boolean IMethodMatcher_matches(IModeledMethod	aCandidate) {
		boolean	result = aCandidate.isRemote();
		if (result) {
			CompilerLogDetails	logDetails = CompilerLogDetailsSession.getCurrent();
			logDetails.setSkipCause(262144);
		}


		return ( result );
	}

	public String	toString() {
		return ( "[RemoteMethodMatcher]" );
	}

	/**
	 * Instances hold no state, so equality is by type alone and the constant toString gives all
	 * instances one hash.
	 */
	public boolean	equals(Object		o) {
		return ( o instanceof RemoteMethodMatcher );
	}

	public int hashCode() {
		return ( toString().hashCode() );
	}
}
