/*
 * Pairs a source method, given as an IMethodName, with a substitution method, given as a
 * FullyQualifiedMethodName, plus an optional tracer group builder, and turns them into a
 * SubstituteObjRefResultTransformation on demand. All fields are final, so the builder does not
 * change after construction. The tracer group is resolved only inside generateTransformation,
 * against whatever map is passed then.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Map;

/**
 * Builder for a SubstituteObjRefResultTransformation.
 */
public final class SubstituteObjRefResultTransformationBuilder implements ITransformationBuilder
{

	/** The tracer group to which the transformation applies. */
	private final TracerGroupBuilder fTracerGroupBuilder;

	/** The source method. */
	private final IMethodName fSourceMethod;

	/** The substitution method. */
	private final FullyQualifiedMethodName fSubstitutionMethod;



	/**
	 * Ctor
	 */
	public SubstituteObjRefResultTransformationBuilder(
		IMethodName sourceMethod,
		FullyQualifiedMethodName substitutionMethod)
	{
		// The two-argument form leaves the tracer group builder null, which generateTransformation
		// turns into a null tracer group.
		this(null, sourceMethod, substitutionMethod);
	}


	/**
	 * Ctor
	 */
	public SubstituteObjRefResultTransformationBuilder(
		TracerGroupBuilder tracerGroupBuilder,
		IMethodName sourceMethod,
		FullyQualifiedMethodName substitutionMethod)
	{
		// The references are stored as given, with no null checks; the builder itself never
		// inspects the source or substitution method.
		fTracerGroupBuilder = tracerGroupBuilder;
		
		fSourceMethod = sourceMethod;
		
		fSubstitutionMethod = substitutionMethod;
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
	public IMethodName getSourceMethod()
	{
		return fSourceMethod;
	}


	/**
	 * Return the substitution method.
	 */
	public FullyQualifiedMethodName getSubstitutionMethod()
	{
		return fSubstitutionMethod;
	}


	/* 
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// The lookup happens only when a builder is present; otherwise the transformation gets a
		// null tracer group.
		TracerGroup tracerGroup = getTracerGroupBuilder() == null ? null : getTracerGroupBuilder().lookupTracerGroup(tracerGroups);

		// The log is forwarded, while the instrumentation class argument is not used by this
		// builder.
		return new SubstituteObjRefResultTransformation(log, tracerGroup, getSourceMethod(), getSubstitutionMethod());
	}

}
