/*
 * Matches a class by comparing its name to a fixed name through ClassFileUtilities.looselyMatches;
 * a modeled class goes through the same name test. A match records skip cause 1024 and the pattern
 * in the current log details. fClassName is protected and is read by the dynamic subclasses.
 * Equality accepts any DGExactClassMatcher subclass that holds an equal name.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGExactClassMatcher extends AImmutableClassMatcher {
	protected final IClassName fClassName;
	
	public DGExactClassMatcher(IClassName className){
		fClassName = className;	
	}

	public boolean IClassMatcher_matches(IModeledClass cls) {
		return IClassMatcher_matches(cls.getClassName());
	}
	
	public boolean IClassMatcher_supportsNameMatching(){
		return true;
	}
	
	public boolean IClassMatcher_matches(IClassName className) {
        boolean result = ClassFileUtilities.looselyMatches(fClassName,className);
		if(result){
			CompilerLogDetails current = CompilerLogDetailsSession.getCurrent();
			current.setSkipCause(1024);
			current.setExactClassMatcherPattern(fClassName);
		}

        return result;
	}
	
	public int hashCode(){
		int result = 17;
		
		result = HashCodeUtils.accumulateHashCode(result,fClassName);
		return result;
	}
	
	public boolean equals(Object obj){
		if(obj instanceof DGExactClassMatcher){
			DGExactClassMatcher m = (DGExactClassMatcher)obj;
			return fClassName.equals(m.fClassName);
		}
		return false;
	}

	public String[] getMatcherKeys() {
		// The key comes from the package-and-name string, whereas the annotation matcher builds
		// its key from the reflection-friendly qualified name.
		return new String[]{
			CompilerSettingsUtility.getKeyFromString(
					fClassName.getPackageAndNameString())};
	}
}
