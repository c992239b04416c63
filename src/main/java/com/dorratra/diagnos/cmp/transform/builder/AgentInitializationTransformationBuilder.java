/*
 * Implements the builder contract by producing an AgentInitializationTransformation from only the
 * compiler log and the instrumentation class; with no fields, one instance can answer any number
 * of calls.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

public final class AgentInitializationTransformationBuilder implements ITransformationBuilder
{

	/* 
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// The tracerGroups map is never read, so no tracer group lookup takes place and a null or
		// empty map changes nothing.
		return new AgentInitializationTransformation(log, instrumentationClass);
	}
	
}
