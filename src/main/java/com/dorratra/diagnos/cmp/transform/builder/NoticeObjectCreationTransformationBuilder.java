package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.classmatcher.DGAllClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * Builder for the NoticeObjectCreationTransformation.
 */
public final class NoticeObjectCreationTransformationBuilder implements ITransformationBuilder
{

	/** The tracer group to which the transformation applies. */
	private final TracerGroupBuilder fTracerGroup;

	/** The event noticing class. */
	private final IClassName fEventNoticingClass;

	/** The tracer group of the method or constructor being instrumented, if applicable. */
	private final TracerGroupBuilder fScopeTracerGroup;



	/**
	 * Ctor
	 */
	public NoticeObjectCreationTransformationBuilder(
		TracerGroupBuilder tracerGroup,
		IClassName eventNoticingClass,
		TracerGroupBuilder scopeTracerGroup)
	{
		// Only scopeTracerGroup may be null. tracerGroup is dereferenced in generateTransformation
		// without a check, so it must be set.
		fTracerGroup = tracerGroup;
		
		fEventNoticingClass = eventNoticingClass;
		
		fScopeTracerGroup = scopeTracerGroup;
	}


	/**
	 * Return the tracer group to which the transformation applies.
	 */
	public TracerGroupBuilder getTracerGroupBuilder()
	{
		return fTracerGroup;
	}


	/**
	 * Return the event noticing class.
	 */
	public IClassName getEventNoticingClass()
	{
		return fEventNoticingClass;
	}


	/**
	 * Return the tracer group of the method or constructor being instrumented, if applicable.
	 */
	public TracerGroupBuilder getScopeTracerGroupBuilder()
	{
		return fScopeTracerGroup;
	}
	
	
	/**
	 * Return the class matcher of the scope tracer group, or a matcher for all classes if there is none.
	 */
	public IClassMatcher getScopeClassMatcher()
	{
		// A missing scope group means no restriction by class, so every class matches. A new
		// matcher is created on each call, not shared.
		return fScopeTracerGroup == null ? new DGAllClassMatcher() : fScopeTracerGroup.getClassMatcher();
	}
	

	/* 
	 * @see com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder#generateTransformation(com.dorratra.diagnos.cmp.log.ICompilerLog, com.dorratra.util.classfile.IClassName, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// The main tracer group is required. Its builder is used without a null check, and a null
		// builder throws NullPointerException here.
		TracerGroup tracerGroup = getTracerGroupBuilder().lookupTracerGroup(tracerGroups);
		
		// The scope group is optional. With no scope builder, the transformation receives null.
		TracerGroup scopeTracerGroup = getScopeTracerGroupBuilder() == null ? null : getScopeTracerGroupBuilder().lookupTracerGroup(tracerGroups);

		return new NoticeObjectCreationTransformation(log, instrumentationClass, tracerGroup, getEventNoticingClass(), scopeTracerGroup);
	}

}
