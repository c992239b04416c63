/*
 * Combines a fixed array of child matchers with OR semantics: a class matches when any child
 * matches, tested in array order and stopping at the first hit. The array is never appended to;
 * generateMutableMatcher produces a DGCompoundClassMatcher instead, rebuilding nested fixed
 * compounds recursively. Name matching consults only children that support it. Matcher keys are
 * the union of the children's keys, or null as soon as any child returns null.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does not allow append.
 * Is created as an initialized array.
 */
public class FixedCompoundClassMatcher extends AImmutableClassMatcher {

    private final IClassMatcher[] fMatchers;
    
    /**
     * The array reference is kept as given, so later changes to it by the caller would change what
     * this matcher matches.
     */
    public FixedCompoundClassMatcher(IClassMatcher[] matchers) {
        fMatchers = matchers;
    }

    public boolean IClassMatcher_matches(IModeledClass cls) {
        for (int i=0;i<fMatchers.length;i++) {
            if (fMatchers[i].IClassMatcher_matches(cls)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when any child supports name matching, and also for an empty compound; the name match
     * of an empty compound still returns false.
     */
    public boolean IClassMatcher_supportsNameMatching() {
        for (int i=0;i<fMatchers.length;i++) {
            if (fMatchers[i].IClassMatcher_supportsNameMatching()) return true;
        }
        return fMatchers.length == 0;
    }

    /**
     * This matcher is lazy by intent, it assumes it will be used in conjunction with another class loader specific
     *	matchers, so it simple answers false if it doesn't support name matching at all. (as a cache would).
     */
    public boolean IClassMatcher_matches(IClassName className) {
        // Children without name support are skipped rather than asked, so a compound of a glob and
        // an inheritance matcher answers from the glob alone.
        for (int i=0;i<fMatchers.length;i++) {
            if (fMatchers[i].IClassMatcher_supportsNameMatching() && fMatchers[i].IClassMatcher_matches(className)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Nested fixed compounds become mutable copies, while every other child is added as the same
     * instance, so the new compound shares those matchers.
     */
    public DGCompoundClassMatcher generateMutableMatcher() {
        DGCompoundClassMatcher mutableClassMatcher = new DGCompoundClassMatcher();
        for (int i=0;i<fMatchers.length;i++) {
            IClassMatcher classMatcher = fMatchers[i];
            if (classMatcher instanceof FixedCompoundClassMatcher) {
                mutableClassMatcher.addClassMatcher(((FixedCompoundClassMatcher)classMatcher).generateMutableMatcher());
            } else {
                mutableClassMatcher.addClassMatcher(fMatchers[i]);
            }
        }
        return mutableClassMatcher;
    }

    /**
     * Summing child hashes makes the result independent of order: children hashing to 3 and 5 give
     * 8 either way, which is then folded into 17.
     */
    public int hashCode() {
        int result = 17;
        int matcherListResult = 0;
        for (int i=0;i<fMatchers.length;i++) {
            matcherListResult += fMatchers[i].hashCode();
        }
        result = HashCodeUtils.accumulateHashCode(result, matcherListResult);
        return result;
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof FixedCompoundClassMatcher) {
            FixedCompoundClassMatcher m = (FixedCompoundClassMatcher)obj;
            return CollectionEquivalenceCheckers.listsAreEquivalent(Arrays.asList(fMatchers), Arrays.asList(m.fMatchers));
        }
        return false;
    }
    
    public String[] getMatcherKeys() {
        List result = new ArrayList();
        for (int i=0;i<fMatchers.length;i++) {
            String[] matcherKeys = fMatchers[i].getMatcherKeys();
            // A null from any child means the compound cannot be keyed, so null is returned at
            // once and the keys gathered so far are dropped; duplicate keys from different
            // children are kept.
            if (matcherKeys == null) return null;
            for (int j=0;j<matcherKeys.length;j++) {
                result.add(matcherKeys[j]);
            }
        }
        return (String[])result.toArray(new String[0]);
    }
    
}
