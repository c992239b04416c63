/*
 * Shared helper for regex operations. getPattern caches compiled patterns in a static map keyed by
 * the regex text, and getMatcher builds a matcher from that cache. paramValueExceedSize tells
 * callers to skip values longer than 10000 characters.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Base of the regex operations: compiles each rule's regex once and keeps it, and rejects values
 * too long to match.
 */
public abstract class AbstractRegexOperation {
	private static final int kMaxValueLength = 10000;

	/** Compiled patterns by regex text; a regex that does not compile maps to null. */
	private static final Map fPatterns = new HashMap();

	/**
	 * @return null when the regex does not compile
	 */
	protected static Pattern getPattern(String regex) {
		// The map is a plain HashMap, so every read and write goes through this lock.
		synchronized (fPatterns) {
			// Uses containsKey rather than a null check because a regex that failed to compile is
			// stored as null and must not be compiled again.
			if (fPatterns.containsKey(regex)) {
				return (Pattern) fPatterns.get(regex);
			}
			Pattern pattern;
			try {
				pattern = Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				pattern = null;
			}
			fPatterns.put(regex, pattern);
			return pattern;
		}
	}

	/**
	 * @return null when the regex does not compile
	 */
	protected static Matcher getMatcher(String regex, String value) {
		Pattern pattern = getPattern(regex);
		return (pattern == null) ? null : pattern.matcher(value);
	}

	/**
	 * A value longer than 10000 characters is not matched.
	 */
	protected static boolean paramValueExceedSize(String paramValue) {
		// A null value never counts as too long.
		return paramValue != null && paramValue.length() > kMaxValueLength;
	}
}
