/*
 * Dynamic matcher for classes assignable to a seed type. A modeled class is checked with
 * isInstanceOf. A bare name is first resolved to a loaded Class through ThreadLocalClassHelper and
 * tested with isAssignableFrom. When no Class is found, it falls back to the inherited exact-name
 * match.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGDynamicInheritedClassMatcher extends DGExactClassMatcher implements IDynamicClassMatcher {

	public DGDynamicInheritedClassMatcher(IClassName seed) {
		super(seed);
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) {
		return cls.isInstanceOf(fClassName);
	}

	public boolean IClassMatcher_matches(IClassName className) {
        try {
            Class actualClass = getClass(className);
            if (actualClass != null) {
            	// The seed is loaded through the candidate's own class loader without
            	// initialization, so both types are seen from one loader. If the seed cannot be
            	// found there, the ClassNotFoundException is caught below and counts as no match.
            	Class seedClass = Class.forName(fClassName.getReflectionFriendlyQualifiedNameString(), false, actualClass.getClassLoader());
                if (seedClass != null) {
                    return seedClass.isAssignableFrom(actualClass);
                } else {
                    return false;
                }
            } else {
                return super.IClassMatcher_matches(className);
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
	}
	
	private Class getClass(IClassName className){
		return ThreadLocalClassHelper.getClass(className);
	}

	public IClassName getClassName() {
		return fClassName;
	}

	public boolean IClassMatcher_supportsNameMatching() {
		return true;
	}
}
