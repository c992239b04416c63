/*
 * Accepts every class, whether it is given as a modeled class or only as a name. Each call records
 * skip cause 128 in the current compiler log details session. Every instance is equal to every
 * other, and all share the hash code 17.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGAllClassMatcher extends AImmutableClassMatcher {

	public DGAllClassMatcher() {
		super();
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) {
		CompilerLogDetailsSession.getCurrent().setSkipCause(128);
		return true;
	}
	
	public boolean IClassMatcher_supportsNameMatching(){
		return true;
	}
	
	public boolean IClassMatcher_matches(IClassName className) {
		CompilerLogDetailsSession.getCurrent().setSkipCause(128);
		return true;
	}
	
	public int hashCode(){
		int result = 17;
		
		return result;
	}
	
	/**
	 * Any two instances compare equal because the matcher holds no state, which matches the
	 * constant hash code.
	 */
	public boolean equals(Object obj){
		if(!(obj instanceof DGAllClassMatcher)){
			return false;
		}
		// we don't even bother here to do much
		return true;
	}

	public String[] getMatcherKeys() {
		return kAllKeys;
	}

}
