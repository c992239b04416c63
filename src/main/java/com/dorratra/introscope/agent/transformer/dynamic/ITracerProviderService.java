package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Tells which tracers the current directives give a method.
 */
public interface ITracerProviderService
{
	/**
	 * @return null when the method gets no tracer
	 */
	public TracerEncoding getTracerEncoding(IModeledMethod modeledMethod);
}
