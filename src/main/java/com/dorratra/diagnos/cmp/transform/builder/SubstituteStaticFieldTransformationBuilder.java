/*
 * Stores a source field, a replacement field and an optional tracer group builder, and turns them
 * into a SubstituteStaticFieldTransformation when generateTransformation runs. Both fields are
 * given as FullyQualifiedFieldName values; all references are final and set once in the
 * constructor. The tracer group is looked up only at generation time, using the map passed to that
 * call, and the instrumentation class argument is ignored.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticFieldTransformation;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * Builder for a SubstituteStaticFieldTransformation.
 */
public final class SubstituteStaticFieldTransformationBuilder implements ITransformationBuilder
{

	/** The tracer group to which the transformation applies. */
	private final TracerGroupBuilder fTracerGroupBuilder;

	/** The source field. */
	private final FullyQualifiedFieldName fSourceField;

	/** The replacement field. */
	private final FullyQualifiedFieldName fReplacementField;



	/**
	 * Ctor
	 */
	public SubstituteStaticFieldTransformationBuilder(
		FullyQualifiedFieldName sourceField,
		FullyQualifiedFieldName replacementField)
	{
		// Delegates with a null tracer group builder, so generation will hand the transformation a
		// null tracer group.
		this(null, sourceField, replacementField);
	}


	/**
	 * Ctor
	 */
	public SubstituteStaticFieldTransformationBuilder(
		TracerGroupBuilder tracerGroupBuilder,
		FullyQualifiedFieldName sourceField,
		FullyQualifiedFieldName replacementField)
	{
		// The references are stored unchecked; the getters below return exactly these values.
		fTracerGroupBuilder = tracerGroupBuilder;
		
		fSourceField = sourceField;
		
		fReplacementField = replacementField;
	}


	/**
	 * Return the tracer group to which the transformation applies.
	 */
	public TracerGroupBuilder getTracerGroupBuilder()
	{
		return fTracerGroupBuilder;
	}
	
	
	/**
	 * Return the source field to replace.
	 */
	public FullyQualifiedFieldName getSourceField()
	{
		return fSourceField;
	}


	/**
	 * Return the replacement field.
	 */
	public FullyQualifiedFieldName getReplacementField()
	{
		return fReplacementField;
	}


	/* 
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// The null check avoids calling lookupTracerGroup on a missing builder, giving the
		// transformation null instead.
		TracerGroup tracerGroup = getTracerGroupBuilder() == null ? null : getTracerGroupBuilder().lookupTracerGroup(tracerGroups);

		// The source and replacement fields are passed through as stored, without inspection by
		// this builder.
		return new SubstituteStaticFieldTransformation(log, tracerGroup, getSourceField(), getReplacementField());
	}

}
