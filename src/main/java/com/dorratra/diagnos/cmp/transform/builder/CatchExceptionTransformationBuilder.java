/*
 * Stateless builder that answers each generateTransformation call with a new
 * CatchExceptionTransformation built from the log and the instrumentation class.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * Builder for CatchExceptionTransformation
 */
public final class CatchExceptionTransformationBuilder implements ITransformationBuilder
{

	/* 
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// The tracerGroups map goes unused here, so this transformation is never tied to a tracer
		// group, and a null or empty map makes no difference to the result.
		return new CatchExceptionTransformation(log, instrumentationClass);
	}
	
}
