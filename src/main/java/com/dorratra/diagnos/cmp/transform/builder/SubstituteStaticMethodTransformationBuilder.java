/*
 * Stores a source method, a replacement method and an optional tracer group builder, and turns
 * them into a SubstituteStaticMethodTransformation when generateTransformation runs. Both methods
 * are given as FullyQualifiedMethodName values; all references are final and set once in the
 * constructor. The tracer group is resolved only at generation time from the map passed to that
 * call, and the instrumentation class argument is not used.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticMethodTransformation;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * Builder for a SubstituteStaticMethodTransformation.
 */
public final class SubstituteStaticMethodTransformationBuilder implements ITransformationBuilder
{

	/** The tracer group to which the transformation applies. */
	private final TracerGroupBuilder fTracerGroupBuilder;

	/** The source method. */
	private final FullyQualifiedMethodName fSourceMethod;

	/** The replacement method. */
	private final FullyQualifiedMethodName fReplacementMethod;



	/**
	 * Ctor
	 */
	public SubstituteStaticMethodTransformationBuilder(
		FullyQualifiedMethodName sourceMethod,
		FullyQualifiedMethodName replacementMethod)
	{
		// The two-argument form leaves the tracer group builder null, which generation turns into
		// a null tracer group.
		this(null, sourceMethod, replacementMethod);
	}


	/**
	 * Ctor
	 */
	public SubstituteStaticMethodTransformationBuilder(
		TracerGroupBuilder tracerGroupBuilder,
		FullyQualifiedMethodName sourceMethod,
		FullyQualifiedMethodName replacementMethod)
	{
		// The references are stored without null checks; the getters return exactly these values.
		fTracerGroupBuilder = tracerGroupBuilder;
		
		fSourceMethod = sourceMethod;
		
		fReplacementMethod = replacementMethod;
	}


	/**
	 * Return the tracer group to which the transformation applies.
	 */
	public TracerGroupBuilder getTracerGroupBuilder()
	{
		return fTracerGroupBuilder;
	}
	
	
	/**
	 * Return the source method.
	 */
	public FullyQualifiedMethodName getSourceMethod()
	{
		return fSourceMethod;
	}


	/**
	 * Return the replacement method.
	 */
	public FullyQualifiedMethodName getReplacementMethod()
	{
		return fReplacementMethod;
	}


	/* 
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// A present builder resolves its group from tracerGroups; a missing one gives a null
		// tracer group with no lookup.
		TracerGroup tracerGroup = getTracerGroupBuilder() == null ? null : getTracerGroupBuilder().lookupTracerGroup(tracerGroups);

		// The source and replacement methods are passed through unchanged, alongside the log and
		// the resolved group.
		return new SubstituteStaticMethodTransformation(log, tracerGroup, getSourceMethod(), getReplacementMethod());
	}

}
