/*
 * A builder that turns collected directive data into one transformation, given the log, the
 * instrumentation class and the built tracer groups keyed by name.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * Collects what a directive asks for and, once all directives are read, builds the transformation.
 */
public interface ITransformationBuilder
{
	/**
	 * Shared empty builder array.
	 */
	public static final ITransformationBuilder[] kZeroLengthArray = new ITransformationBuilder[0];


	/**
	 * @param tracerGroups the built tracer groups, by name
	 */
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups);
}
