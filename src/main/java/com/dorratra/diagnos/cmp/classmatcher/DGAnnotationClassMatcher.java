/*
 * Matches a modeled class that carries a given annotation. On a match it records the annotation's
 * name, a comment and skip cause 256 in the current log details. It does not support name-only
 * matching. Equality and hashing follow the annotation name. The matcher key is derived from the
 * reflection-friendly qualified name.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGAnnotationClassMatcher extends AImmutableClassMatcher {
	private final IClassName fClassName;

	public DGAnnotationClassMatcher(IClassName className){
		fClassName = className;	
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) {
		boolean result = cls.containsAnnotation(fClassName);
		// Log details are written only on a match, so a miss leaves whatever the session already
		// held.
		if(result){
			CompilerLogDetails current = CompilerLogDetailsSession.getCurrent();
			current.setAnnotationName(
					fClassName.getContainerAndPackageAndNameString());
			current.setComment(
					"DGAnnotationClassMatcher detected the annotation name as annotation in the modelled class");
			current.setSkipCause(256);
		}
		return result;
	}

	public boolean IClassMatcher_supportsNameMatching(){
		return false;
	}
	
	/**
	 * This returns false because a bare name carries no annotations. Callers should check
	 * IClassMatcher_supportsNameMatching first.
	 */
	public boolean IClassMatcher_matches(IClassName className) {
		return false;
	}
	
	public IClassName getClassName() {
		return fClassName;
	}
	
	public int hashCode(){
		int result = 17;
		
		result = HashCodeUtils.accumulateHashCode(result,fClassName);
		return result;
	}
	
	public boolean equals(Object obj){
		if(obj instanceof DGAnnotationClassMatcher){
			DGAnnotationClassMatcher m = (DGAnnotationClassMatcher)obj;
			return fClassName.equals(m.fClassName);
		}
		return false;
	}

	public String[] getMatcherKeys() {
		return new String[]{
			CompilerSettingsUtility.getKeyFromString(
					fClassName.getReflectionFriendlyQualifiedNameString())};
	}
}
