/*
 * Matches a modeled class whose direct superclass loosely matches a target class name, or which
 * directly implements that name as an interface; ancestors further up are not examined here. Each
 * match records the target name and skip cause 4096 in the current compiler log details. Name-only
 * matching is not supported. The matcher exposes a single key derived from the target's
 * package-and-name string, and equality and hashing use only that target name.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

/**
 * Checks for inherited super class or directly implemented interface.
 */
public class DGInheritedClassMatcher extends AImmutableClassMatcher {
    
    private final IClassName fClassName;

    public DGInheritedClassMatcher(IClassName className) {
        super();
        fClassName = className;
    }

    /**
     * The superclass test runs first and only when the class has a superclass; otherwise the
     * result comes from the direct-interface test alone.
     */
    private boolean executeMatches(IModeledClass cls) {
        if (cls.hasSuperClass() && ClassFileUtilities.looselyMatches(fClassName,cls.getSuperClassName())) {
            return true;
        }
    		return cls.inheritsDirectlyFromInterface(fClassName);
    }

    public boolean IClassMatcher_supportsNameMatching() {
        return false;
    }
    
    public boolean IClassMatcher_matches(IClassName className) {
        return false;
    }

    public IClassName getClassName() {
        return fClassName;
    }
    
    public int hashCode() {
        int result = 17;
        result = HashCodeUtils.accumulateHashCode(result, fClassName);
        return result;
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof DGInheritedClassMatcher) {
            DGInheritedClassMatcher m = (DGInheritedClassMatcher)obj;
            return fClassName.equals(m.fClassName);
        }
        return false;
    }

    /**
     * The compiler log details of the current session are updated only on a match, so non-matching
     * classes leave the log untouched.
     */
    public boolean IClassMatcher_matches(IModeledClass cls) {
        boolean result = executeMatches(cls);
        if (result) {
            CompilerLogDetails current = CompilerLogDetailsSession.getCurrent();
            current.setInheritedClassName(fClassName);
            current.setSkipCause(4096);
        }
        return result;
    }
    
    /**
     * A single key built from the target's package and name lets this matcher be indexed under the
     * parent type's name instead of under every key.
     */
    public String[] getMatcherKeys() {
        return new String[] {
                CompilerSettingsUtility.getKeyFromString(fClassName.getPackageAndNameString()),
        };
    }

}
