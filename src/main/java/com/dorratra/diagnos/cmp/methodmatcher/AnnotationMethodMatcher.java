/*
 * Matches methods that carry a given annotation class and, on a match, records skip cause 16384
 * and the annotation's full name in the current log details. The annotation name is fixed at
 * construction and drives matching, toString and equality.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

public final class AnnotationMethodMatcher implements IMethodMatcher {

	private final IClassName	fClassName;

	/**
	 * Null is rejected here so that matching, toString and equals can use the field without
	 * checks.
	 */
	public AnnotationMethodMatcher(IClassName	className) {
		if (className == null) {
			throw new NullPointerException();
		}
		fClassName = className;
	}

	public boolean IMethodMatcher_matches(IModeledMethod	aCandidate) {
		boolean	result = aCandidate.containsAnnotation(fClassName);
		if (result) {
			CompilerLogDetails	logDetails = CompilerLogDetailsSession.getCurrent();
			logDetails.setSkipCause(16384);
			logDetails.setAnnotationName(fClassName.getContainerAndPackageAndNameString()); 
		}
		return ( result );
	}

	public String	toString() {
		StringBuffer sbuf = new StringBuffer(fClassName.toString());
		return ( "[NamedMethodMatcher: Annotation=" + sbuf + "]" );
	}

	public boolean	equals(Object		o) {
		boolean	result;
		if ( (o instanceof AnnotationMethodMatcher) ) {
			AnnotationMethodMatcher	other = (AnnotationMethodMatcher) o;
			result = fClassName.equals(other.fClassName);
		} else {
			result = false;
		}
		return ( result );
	}

	/**
	 * The hash is taken from toString, which embeds the class name's own string form.
	 */
	public int hashCode() {
		return ( toString().hashCode() );
	}
}
