/*
 * A yes-or-no test on one modeled method; MethodTracerBuilder carries one into each tracer.
 */
package com.dorratra.diagnos.cmp.methodmatcher;

import com.dorratra.util.classfile.IModeledMethod;

/**
 * Decides whether a method is one that a directive is about.
 */
public interface IMethodMatcher {

	public boolean IMethodMatcher_matches(IModeledMethod candidate);
}
