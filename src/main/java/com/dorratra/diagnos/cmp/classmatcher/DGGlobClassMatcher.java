package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.Glob;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IModeledClass;

/**
 * Glob are used with just dots replaced by slashes.
 * No fancy name matching here.
 */
public class DGGlobClassMatcher extends AImmutableClassMatcher {

    private Glob fGlob;

    public DGGlobClassMatcher(String classPattern) {
        super();
        fGlob = new Glob(classPattern.replace('.','/').trim());
    }
    
    /**
     * The schema policy alone decides the form of the pattern; no dot replacement or trimming is
     * done here.
     */
    public DGGlobClassMatcher(String classPattern, IClassSchemaPolicy classSchemaPolicy) {
    		super();
    		fGlob = new Glob(classSchemaPolicy.getPatternMatchingFriendlyName(classPattern));
    }
    
    public boolean IClassMatcher_matches(IModeledClass cls) {
        return IClassMatcher_matches(cls.getClassName());
    }

    public boolean IClassMatcher_supportsNameMatching() {
        return true;
    }
    
    /**
     * Matches against the container, package and name string; a skip cause is recorded on the
     * current log details only on a match.
     */
    public boolean IClassMatcher_matches(IClassName className) {
        boolean result = matches(className.getContainerAndPackageAndNameString());
        if (result) {
            CompilerLogDetails current = CompilerLogDetailsSession.getCurrent();
            current.setSkipCause(2048);
        }
        return result;
    }
    
    public String toString() {
        return fGlob.toString();
    }
    
    private boolean matches(String name) {
        return fGlob.matches(name);
    }
    
    /**
     * Expects two arguments, the pattern then the name; fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        String pattern = args[0];
        String name = args[1];
        DGGlobClassMatcher m = new DGGlobClassMatcher(pattern);
        System.out.println(m.matches(name)?"matches":"does not match");
    }
    
    /**
     * Equality and hashing use only the glob pattern string, so matchers built by either
     * constructor are equal when their patterns are equal.
     */
    public int hashCode() {
        int result = 17;
        result = HashCodeUtils.accumulateHashCode(result, fGlob.getPattern());
        return result;
    }

    public boolean equals(Object obj) {
        if (obj instanceof DGGlobClassMatcher) {
            DGGlobClassMatcher m = (DGGlobClassMatcher)obj;
            return fGlob.getPattern().equals(m.fGlob.getPattern());
        }
        return false;
    }
    
    public String[] getMatcherKeys() {
        //we could optimize by checking if we only simple substitutions like "**" and "*"; 
        //if we do then we could use package substring prefix keys if we guaranteed that all matches
        //would have a "/" before the first wildcard. 
        return kAllKeys; 
    }
    

}
