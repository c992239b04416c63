/*
 * Applies field-assignment noticing to one method. DGMethod receives the transformation's
 * instrumentation class name, the class matcher of its tracer group, and its event-noticing class.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.NoticeFieldAssignmentTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class NoticeFieldAssignmentMutation extends AJavaMethodMutation {
    private final NoticeFieldAssignmentTransformation fTransform;

    public NoticeFieldAssignmentMutation(DGCompilerSettings settings,IClassMutator mutator,NoticeFieldAssignmentTransformation transform,IModeledMethod targetMethod) {
        super(settings,mutator,targetMethod);
        fTransform=transform;
    }
    
    protected void doMutate(DGMethod target) throws DGClassModificationException,IOException{
        // The matcher is fetched from the tracer group when mutate runs, not at construction.
        // Unlike constructor completion, nothing is logged here.
        target.noticeFieldAssignments(fTransform.getInstrumentationClassName(),fTransform.getTracerGroup().getClassMatcher(),fTransform.getEventNoticingClass());
    }

}
