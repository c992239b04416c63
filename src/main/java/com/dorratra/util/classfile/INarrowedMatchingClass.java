/*
 * Contract returning every matcher key a matcher for the class could be filed under.
 */
package com.dorratra.util.classfile;

/**
 * A class that can name the matcher keys under which matchers for it may be filed.
 */
public interface INarrowedMatchingClass
{
	public String[] getPossibleKeys();
}
