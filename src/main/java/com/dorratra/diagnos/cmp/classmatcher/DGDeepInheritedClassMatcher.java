package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.introscope.agent.transformer.dynamic.IDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

/**
 * Matches the named class itself and its direct subclasses or implementors. Anything deeper is
 * left to the thread's deep inheritance helper.
 */
public class DGDeepInheritedClassMatcher extends AImmutableClassMatcher implements IDynamicClassMatcher {
    private final IClassName fClassName;

    public DGDeepInheritedClassMatcher(IClassName className) {
        super();
        fClassName = className;
    }

    /**
     * Checks run from cheapest to costliest, and only the self-match notifies the helper of a
     * root.
     */
    private boolean executeMatches(IModeledClass cls) {
        if (ClassFileUtilities.looselyMatches(fClassName, cls.getClassName())) {
            // this class itself qualifies for matching, so short circuit
            // send a notification that we found a root.
            IDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
            if (helper != null) {
                helper.noticeFoundRoot(fClassName);
            }
            return true;
        }

        // let's see if the class has a super class. if it does,
        // AND if the super class is us, then bail out with a positive result.
        if (cls.hasSuperClass() && ClassFileUtilities.looselyMatches(fClassName, cls.getSuperClassName())) {
            // we don't need to let anyone know here.... our super class is us.
            return true;
        }

        // Only direct interfaces are checked here; deeper ones are left to the helper.
        if (cls.inheritsDirectlyFromInterface(fClassName)) {
            // we don't need to let anyone know here.... we inherit from another interface
            // that is us!
            return true;
        }

		/*
         * not ourselves, and we don't inherit directly from ourselves. So, we
		 * need to notify the thread local that there is a match request for
		 * this class name, and let the helper decide the answer.
		 */

        IDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
        // Without a helper, only the class itself and its direct parents match.
        if (helper != null) {
            return helper.addInheritanceMatchRequest(cls, fClassName);
        }

        // no deep inheritance helper is available, so there is nothing
        // else we can do here.
        return false;
    }

    public boolean IClassMatcher_supportsNameMatching() {
        return false;
    }

    /**
     * This always returns false by name, so compound name matching passes this matcher over.
     */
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
        if (obj instanceof DGDeepInheritedClassMatcher) {
            DGDeepInheritedClassMatcher m = (DGDeepInheritedClassMatcher) obj;
            return fClassName.equals(m.fClassName);
        }
        return false;
    }

	/**
	 * Log details are set for every successful path, including the helper's answer.
	 */
	public boolean IClassMatcher_matches(IModeledClass cls) {
		boolean result = executeMatches(cls);
		if(result){
			CompilerLogDetails current = CompilerLogDetailsSession.getCurrent();
			current.setInheritedClassName(fClassName);
			current.setSkipCause(4096);
		}
		return result;
	}

	public String[] getMatcherKeys() {
		return kAllKeys;
	}
}
