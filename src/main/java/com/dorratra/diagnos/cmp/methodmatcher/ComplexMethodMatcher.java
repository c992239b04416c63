/*
 * Matches methods that the modeled method reports as complex, passing along a flag fixed at
 * construction, and on a match records skip cause 32768 in the current log details.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IModeledMethod;

public final class ComplexMethodMatcher implements IMethodMatcher {

	private boolean		fConsiderRestricted;

	/**
	 * The no-argument form leaves the restricted flag false.
	 */
	public ComplexMethodMatcher() {
		this(false);
	}

	public ComplexMethodMatcher(boolean considerRestricted) {
		fConsiderRestricted = considerRestricted;
	}

	public boolean IMethodMatcher_matches(IModeledMethod	aCandidate) {
		boolean	result = aCandidate.isComplex(fConsiderRestricted);
		if (result) {
			CompilerLogDetails	logDetails = CompilerLogDetailsSession.getCurrent();
			logDetails.setSkipCause(32768);
		}
		return ( result );
	}

	public String	toString() {
		return ( "[ComplexMethodMatcher: ConsiderRestricted=" + fConsiderRestricted + "]" );
	}

	/**
	 * Two matchers are equal exactly when their flags agree, and toString embeds the flag, so
	 * equal matchers also hash alike.
	 */
	public boolean	equals(Object		o) {
		boolean	result;
		if ( (o instanceof ComplexMethodMatcher) ) {
			ComplexMethodMatcher	other = (ComplexMethodMatcher) o;
			return ( fConsiderRestricted == other.fConsiderRestricted );
		} else {
			result = false;
		}
		return ( result );
	}

	public int hashCode() {
		return ( toString().hashCode() );
	}
}
