package com.dorratra.diagnos.cmp.classmatcher;

/**
 * A class matcher that dynamic instrumentation may use.
 */
public interface IDynamicClassMatcher extends IClassMatcher {
}
