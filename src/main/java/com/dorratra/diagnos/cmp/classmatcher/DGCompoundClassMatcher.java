/*
 * Combines a mutable list of matchers with OR semantics: a class or name matches when any nested
 * matcher does. Nested matchers are tested in insertion order, stopping at the first hit. A
 * match-in-progress flag makes a call that re-enters the same compound through nested matchers
 * return false instead of recursing forever. IClassMatcher_generateImmutableMatcher converts the
 * tree into immutable matchers, collapses a single-entry compound to its only child, and throws if
 * it finds a cycle. Hashing sums the child hashes, so reordering the children does not change the
 * hash.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DGCompoundClassMatcher implements IClassMatcher {
    /**
     * Nested matchers in insertion order; adding the same matcher twice keeps both entries.
     */
    private final List fMatchers = new ArrayList();
    /**
     * This flag is true while a match or name-support query walks fMatchers. While it is set, any
     * path that comes back to this instance gets false.
     */
    private boolean fMatchInProgress = false;
    /**
     * This flag is true while the immutable form is being generated, so a nested matcher that
     * leads back here is reported as a cycle.
     */
    private boolean fImmutableCreationInProgress = false;

    public DGCompoundClassMatcher() {
        super();
    }

    public void addClassMatcher(IClassMatcher matcher) {
        fMatchers.add(matcher);
    }

    public Iterator getClassMatchers() {
        return fMatchers.iterator();
    }

    public int size() {
        return fMatchers.size();
    }

    private boolean isMatchInProgress() {
        return fMatchInProgress;
    }

    private void setMatchInProgress(boolean matchInProgress) {
        fMatchInProgress = matchInProgress;
    }

	public boolean IClassMatcher_matches(IModeledClass cls) {
        // A re-entrant call skips the loop and returns false, so a cycle never adds a match.
        if (!isMatchInProgress()) {
            setMatchInProgress(true);
            try {
                for (int i = 0; i < fMatchers.size(); i++) {
                    IClassMatcher matcher = (IClassMatcher) fMatchers.get(i);
                    if (matcher.IClassMatcher_matches(cls)) {
                        return true;
                    }
                }
            } finally {
                // Clearing the flag in finally covers early returns and exceptions. If it stayed
                // set, every later query on this instance would return false.
                setMatchInProgress(false);
            }
        }
        return false;
    }

    public boolean IClassMatcher_supportsNameMatching() {
        // An empty compound falls through to the size check and reports true, since it can never
        // match. A non-empty compound reached re-entrantly reports false.
        if (!isMatchInProgress()) {
            setMatchInProgress(true);
            try {
                for (int i = 0; i < fMatchers.size(); i++) {
                    IClassMatcher matcher = (IClassMatcher) fMatchers.get(i);
                    if (matcher.IClassMatcher_supportsNameMatching()) {
                        return true;
                    }
                }
            } finally {
                setMatchInProgress(false);
            }
        }
        /*
         * if we're empty, we should never match anything anyway, so we're safe
         * to return true
         */
        return size() == 0;
    }

    public boolean IClassMatcher_matches(IClassName className) {
        if (!isMatchInProgress()) {
            setMatchInProgress(true);
            try {

                for (int i = 0; i < fMatchers.size(); i++) {
                    IClassMatcher matcher = (IClassMatcher) fMatchers.get(i);
                    // Children that cannot match by name are skipped instead of being asked. For
                    // example, an annotation matcher in the list never blocks or causes a name
                    // match.
                    if (matcher.IClassMatcher_supportsNameMatching()) {
                        if (matcher.IClassMatcher_matches(className)) {
                            /*
							 * if one matcher in the set matches, it doesn't
							 * matter that others don't
							 */
                            return true;
                        }
                    }
                }
            } finally {
                setMatchInProgress(false);
            }
        }
        return false;
    }

    public IClassMatcher IClassMatcher_generateImmutableMatcher() {
		if (fImmutableCreationInProgress) {
			/**
			 * we detected a cycle: a nested matcher led back to this
			 * compound matcher while it was being normalized.
			 */
			throw new IllegalStateException(
					"detected a cycle in the class matchers");
		}

		fImmutableCreationInProgress = true;
		try {
			/**
			 * if only ONE matcher exists, then there's no use wrapping it in a
			 * compound matcher.
			 */
			if (fMatchers.size() == 1) {
				// A single child is returned as its own immutable form without a wrapper. An empty
				// list still produces an empty FixedCompoundClassMatcher.
				return ((IClassMatcher) fMatchers.get(0))
						.IClassMatcher_generateImmutableMatcher();
			}
			IClassMatcher[] matchers = new IClassMatcher[fMatchers.size()];
			for (int i = 0; i < fMatchers.size(); i++) {
				IClassMatcher matcher = (IClassMatcher) fMatchers.get(i);
				matchers[i] = matcher.IClassMatcher_generateImmutableMatcher();
			}
			return new FixedCompoundClassMatcher(matchers);
		} finally {
			// Clearing the flag in finally means a generation that threw does not make later calls
			// report a false cycle.
			fImmutableCreationInProgress = false;
		}
	}

	public int hashCode() {
        int result = 17;

        int matcherListResult = 0;
        for (Iterator it = fMatchers.iterator(); it.hasNext();) {
            Object o = it.next();
            // Summing keeps the result independent of order, so [A, B] and [B, A] hash alike. An
            // empty list contributes 0.
            matcherListResult = matcherListResult + o.hashCode();
        }

        result = HashCodeUtils.accumulateHashCode(result, matcherListResult);
        return result;
    }

    public boolean equals(Object obj) {
        if (obj instanceof DGCompoundClassMatcher) {
            DGCompoundClassMatcher m = (DGCompoundClassMatcher) obj;
            return CollectionEquivalenceCheckers.listsAreEquivalent(fMatchers,
                    m.fMatchers);
        }
        return false;
    }

    /**
     * The keys of the nested matchers are not concatenated; a compound
     * matcher always reports all keys.
     */
    public String[] getMatcherKeys() {
        return kAllKeys;
    }

}
