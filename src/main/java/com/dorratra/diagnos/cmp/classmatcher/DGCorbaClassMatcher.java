/*
 * Matches classes whose simple name, without its package, starts with "_sk_" or "_st_". It decides
 * from the name alone, so a modeled class is checked through its IClassName. On a match it records
 * the simple name and skip cause 512 in the current log details. All instances are equal and hash
 * to 17.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGCorbaClassMatcher extends AImmutableClassMatcher {
    public boolean IClassMatcher_matches(IModeledClass cls) {
        return IClassMatcher_matches(cls.getClassName());
    }

    public boolean IClassMatcher_supportsNameMatching() {
        return true;
    }

    public boolean IClassMatcher_matches(IClassName className) {
        String unqualified = className.getNameString();
        // The check is a prefix test on the simple name. For example, a.b._st_Foo matches, while
        // a.b.Foo_st_ does not.
        boolean result = unqualified.startsWith("_sk_") || unqualified.startsWith("_st_");
        if (result) {
            CompilerLogDetails current = CompilerLogDetailsSession.getCurrent();
            current.setCorbaName(unqualified);
            current.setSkipCause(512);
        }

        return result;
    }

    public int hashCode() {
        int result = 17;

        return result;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DGCorbaClassMatcher)) {
            return false;
        }
        // we don't even bother here to do much
        return true;
    }

    public String[] getMatcherKeys() {
        return kAllKeys;
    }

}
