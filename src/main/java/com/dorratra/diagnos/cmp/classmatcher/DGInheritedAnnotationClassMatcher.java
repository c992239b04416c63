/*
 * Matches a modeled class that directly carries a given annotation; when it does not, the decision
 * passes to the deep-inheritance helper bound to the current thread, which can record the class
 * for later shallow matching. On a direct hit the class is also reported to that helper as an
 * annotation root. Name-only matching is not supported, so a caller holding only a class name
 * always gets false. Equality and hashing rest solely on the annotation class name.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.introscope.agent.transformer.dynamic.IDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGInheritedAnnotationClassMatcher extends AImmutableClassMatcher {
    
    private final IClassName fAnnotationClassName;

    public DGInheritedAnnotationClassMatcher(IClassName className) {
        super();
        fAnnotationClassName = className;
    }

    /**
     * A helper may not be bound to this thread, so both helper calls are guarded by a null check;
     * without a helper a direct hit still returns true and a miss returns false.
     */
    public boolean IClassMatcher_matches(IModeledClass cls) {
        boolean result = cls.containsAnnotation(fAnnotationClassName);
        if (result) {
            IDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
            if (helper != null) {
                helper.noticeFoundAnnotationRoot(cls.getClassName(), fAnnotationClassName);
            }
            return result;
        }
        // With no direct annotation, the helper's answer to the shallow-match request becomes the
        // result, so a class can match here before its ancestry is fully known.
        IDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
        if (helper != null) {
            return helper.addAnnotationShallowMatchRequest(cls, fAnnotationClassName);
        }
        return false;
    }

    public boolean IClassMatcher_supportsNameMatching() {
        return false;
    }
    
    /**
     * Returns false because supportsNameMatching reports false; callers are expected to check that
     * first.
     */
    public boolean IClassMatcher_matches(IClassName className) {
        return false;
    }

    public IClassName getClassName() {
        return fAnnotationClassName;
    }
    
    public int hashCode() {
        int result = 17;
        result = HashCodeUtils.accumulateHashCode(result, fAnnotationClassName);
        return result;
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof DGInheritedAnnotationClassMatcher) {
            DGInheritedAnnotationClassMatcher m = (DGInheritedAnnotationClassMatcher)obj;
            return fAnnotationClassName.equals(m.fAnnotationClassName);
        }
        return false;
    }
    
    /**
     * Returns kAllKeys rather than a name-derived key, since the match depends on annotations, not
     * on the class name.
     */
    public String[] getMatcherKeys() {
        return kAllKeys; 
    }

}
