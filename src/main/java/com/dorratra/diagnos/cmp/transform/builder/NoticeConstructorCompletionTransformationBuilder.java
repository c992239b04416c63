/*
 * Holds an optional tracer group builder and a notification method, and turns them into a
 * NoticeConstructorCompletionTransformation when generateTransformation is called. The tracer
 * group is not resolved at construction; it is looked up through the builder's lookupTracerGroup
 * against the map passed at generation time, so one builder can be resolved against different
 * tracer group maps. The instrumentation class argument is not forwarded to this transformation.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * Builder for NoticeConstructorCompletionTransformation
 */
public final class NoticeConstructorCompletionTransformationBuilder implements ITransformationBuilder
{

	/** The tracer group to which the transformation applies. */
	private final TracerGroupBuilder fTracerGroup;
	
	/** The notification method to call. */
	private final FullyQualifiedMethodName fNotificationMethod;
	
	
	
	/**
	 * Ctor
	 */
	public NoticeConstructorCompletionTransformationBuilder(FullyQualifiedMethodName notificationMethod)
	{
		// Delegates with a null tracer group builder, which generateTransformation later turns
		// into a null tracer group for the transformation.
		this(null, notificationMethod);
	}

	
	/**
	 * Ctor
	 */
	public NoticeConstructorCompletionTransformationBuilder(TracerGroupBuilder tracerGroup, FullyQualifiedMethodName notificationMethod)
	{
		fTracerGroup = tracerGroup;
		
		fNotificationMethod = notificationMethod;
	}
	
	
	/**
	 * Return the tracer group to which the transformation applies.
	 */
	public TracerGroupBuilder getTracerGroupBuilder()
	{
		return fTracerGroup;
	}


	/**
	 * Return the notification method to call.
	 */
	public FullyQualifiedMethodName getNotificationMethod()
	{
		return fNotificationMethod;
	}


	/* 
 	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// The null check keeps lookupTracerGroup from being called on a missing builder: without
		// one the transformation receives null instead of a NullPointerException being thrown; the
		// notification method is passed through unchanged.
		return new NoticeConstructorCompletionTransformation(log, getTracerGroupBuilder() == null ? null : getTracerGroupBuilder().lookupTracerGroup(tracerGroups), getNotificationMethod());
	}

}
