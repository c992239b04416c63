/*
 * Applies object-creation noticing to one method. DGMethod receives the transformation's
 * instrumentation class name, its tracer group's class matcher and its event-noticing class.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class NoticeObjectCreationMutation extends AJavaMethodMutation {
	private final NoticeObjectCreationTransformation fTransform;

	public NoticeObjectCreationMutation(DGCompilerSettings settings,IClassMutator mutator,NoticeObjectCreationTransformation transform,IModeledMethod targetMethod) {
		super(settings,mutator,targetMethod);
		fTransform=transform;
	}
	
	protected void doMutate(DGMethod target) throws DGClassModificationException,IOException{
		// All three values are read from the transformation when mutate runs. No log entry is
		// written.
		target.noticeObjectCreations(fTransform.getInstrumentationClassName(),fTransform.getTracerGroup().getClassMatcher(),fTransform.getEventNoticingClass());
	}

}
