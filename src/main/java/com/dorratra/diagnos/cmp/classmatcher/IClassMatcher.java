/*
 * Matches a class in one of two ways: by the full modeled class, or by name alone when the matcher
 * supports it. getMatcherKeys lets callers index matchers by key instead of asking every one.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

/**
 * Decides whether a class is one that a directive is about.
 */
public interface IClassMatcher {

	/**
	 * The keys of a matcher that may match any class: its tracers are listed under the one key
	 * "AllKeys", which ClassSettingsApplier reads for every class.
	 */
	public static final String[] kAllKeys = new String[] { "AllKeys" };

	public boolean IClassMatcher_matches(IModeledClass cls);

	/**
	 * Matches on the name alone; meaningful only when IClassMatcher_supportsNameMatching is true.
	 */
	public boolean IClassMatcher_matches(IClassName className);

	/**
	 * Check this before relying on the name-only overload. When it is false, match against the
	 * modeled class.
	 */
	public boolean IClassMatcher_supportsNameMatching();

	/**
	 * A matcher whose answers no longer change, for use after the settings are built.
	 */
	public IClassMatcher IClassMatcher_generateImmutableMatcher();

	/**
	 * The keys that a matching class has among its possible keys, or kAllKeys.
	 */
	public String[] getMatcherKeys();
}
