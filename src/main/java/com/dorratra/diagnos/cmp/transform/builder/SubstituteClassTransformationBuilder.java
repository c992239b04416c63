/*
 * Records a source class, a replacement class and an optional tracer group builder, then produces
 * a SubstituteClassTransformation from them on request. Construction only stores the references,
 * which are final; resolving the tracer group against the supplied map is deferred to
 * generateTransformation, so the same builder can serve different tracer group maps.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * Builder for a SubstituteClassTransformation.
 */
public final class SubstituteClassTransformationBuilder implements ITransformationBuilder
{

	/** The tracer group to which the transformation applies. */
	private final TracerGroupBuilder fTracerGroupBuilder;

	/** The source class. */
	private final IClassName fSourceClass;

	/** The replacement class. */
	private final IClassName fReplacementClass;



	/**
	 * Ctor
	 */
	public SubstituteClassTransformationBuilder(
		IClassName sourceClass,
		IClassName replacementClass)
	{
		// Without a tracer group builder, the generated transformation receives a null tracer
		// group.
		this(null, sourceClass, replacementClass);
	}


	/**
	 * Ctor
	 */
	public SubstituteClassTransformationBuilder(
		TracerGroupBuilder tracerGroupBuilder,
		IClassName sourceClass,
		IClassName replacementClass)
	{
		fTracerGroupBuilder = tracerGroupBuilder;
		
		fSourceClass = sourceClass;
		
		fReplacementClass = replacementClass;
	}


	/**
	 * Return the tracer group to which the transformation applies.
	 */
	public TracerGroupBuilder getTracerGroupBuilder()
	{
		return fTracerGroupBuilder;
	}
	
	
	/**
	 * Return the source class.
	 */
	public IClassName getSourceClass()
	{
		return fSourceClass;
	}


	/**
	 * Return the replacement class.
	 */
	public IClassName getReplacementClass()
	{
		return fReplacementClass;
	}


	/* 
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// A null builder short-circuits to a null tracer group, so no lookup is attempted;
		// otherwise the builder finds its own group in tracerGroups.
		TracerGroup tracerGroup = getTracerGroupBuilder() == null ? null : getTracerGroupBuilder().lookupTracerGroup(tracerGroups);

		// The instrumentation class parameter is not passed to this transformation, only the log,
		// tracer group and the two classes.
		return new SubstituteClassTransformation(log, tracerGroup, getSourceClass(), getReplacementClass());
	}

}
