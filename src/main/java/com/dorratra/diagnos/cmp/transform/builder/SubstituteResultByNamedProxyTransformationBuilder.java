/*
 * Collects a tracer group builder, a source method and a substituter given only by name as a
 * String, and combines them into a SubstituteResultByNamedProxyTransformation on request. Unlike
 * its sibling builders, the class is not final, its getters are private, and it forwards the
 * instrumentation class to the transformation. The tracer group is still resolved lazily from the
 * map passed to generateTransformation.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Map;

/**
 * Builder for a SubstituteResultByNamedProxyTransformation.
 */
public class SubstituteResultByNamedProxyTransformationBuilder
	implements ITransformationBuilder 
{
	/**
	 * No setters exist, so these fields keep their constructor values even though they are not
	 * declared final.
	 */
	private TracerGroupBuilder tracerGroupBuilder;
	private IMethodName sourceMethod;
	private String substituterName;
	
	/**
	 * Ctor
	 */
	public SubstituteResultByNamedProxyTransformationBuilder(
		TracerGroupBuilder tracerGroupBuilder, IMethodName sourceMethod,
		String substituterName)
	{
        this.tracerGroupBuilder = tracerGroupBuilder;
		this.sourceMethod = sourceMethod;
		this.substituterName = substituterName;
	}
	
	/**
	 * The private getters serve only generateTransformation and are not part of the builder's
	 * public surface.
	 */
	private TracerGroupBuilder getTracerGroupBuilder()
	{
		return tracerGroupBuilder;
	}


	private IMethodName getSourceMethod()
	{
		return sourceMethod;
	}
	
	
	private String getSubstituterName()
	{
		return substituterName;
	}
	
	

	/* 
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// A null tracer group builder yields a null tracer group rather than a lookup.
		TracerGroup tracerGroup = getTracerGroupBuilder() == null ? null : getTracerGroupBuilder().lookupTracerGroup(tracerGroups);

		// The instrumentation class is forwarded here along with the log, source method and
		// substituter name.
		return new SubstituteResultByNamedProxyTransformation(log, instrumentationClass, tracerGroup, getSourceMethod(), getSubstituterName());
	}

	
}
