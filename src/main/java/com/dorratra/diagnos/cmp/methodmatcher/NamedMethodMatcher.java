/*
 * Compares a fixed method name against each candidate's name using the loose comparison in
 * ClassFileUtilities. On a match it records skip cause 131072 and the stored name in the current
 * log details.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;

public final class NamedMethodMatcher implements IMethodMatcher {

	private final IMethodName	fName;

	/**
	 * Null is rejected up front so later calls can dereference the name freely.
	 */
	public NamedMethodMatcher(IMethodName		name) {
		if (name == null) {
			throw new NullPointerException();
		}

		fName = name;
	}

	public boolean IMethodMatcher_matches(IModeledMethod	aCandidate) {
		boolean	result = ClassFileUtilities.looselyMatches(fName, aCandidate.getMethodName());
		if (result) {
			CompilerLogDetails	logDetails = CompilerLogDetailsSession.getCurrent();
			logDetails.setSkipCause(131072);
			// The stored name is logged, not the candidate's own name.
			logDetails.setMethodMatchName(fName);
		}
		return ( result );
	}

	public String	toString() {
		return ( "[NamedMethodMatcher: method=" + fName + "]" );
	}

	/**
	 * Equality compares the names with equals, not with the loose comparison used for candidates.
	 */
	public boolean	equals(Object		o) {
		boolean	result;
		if ( (o instanceof NamedMethodMatcher) ) {
			NamedMethodMatcher	other = (NamedMethodMatcher) o;
			result = fName.equals(other.fName);
		} else {
			result = false;
		}
		return ( result );
	}

	public int hashCode() {
		return ( toString().hashCode() );
	}
}
