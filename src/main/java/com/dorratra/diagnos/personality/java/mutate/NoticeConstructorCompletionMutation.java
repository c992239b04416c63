/*
 * Applies noticeConstructorCompletion to one method, passing the string form of the
 * transformation's notification method, and then records the change in a log supplied by the
 * caller.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class NoticeConstructorCompletionMutation extends AJavaMethodMutation {
    private final NoticeConstructorCompletionTransformation fTransform;
    /**
     * Given to the constructor rather than taken from the class's getLog, so the caller decides
     * where this entry goes.
     */
    private final ICompilerLog fLog;
    
    public NoticeConstructorCompletionMutation(DGCompilerSettings settings,IClassMutator mutator,NoticeConstructorCompletionTransformation transform,IModeledMethod targetMethod,ICompilerLog log) {
        super(settings,mutator,targetMethod);
        fTransform=transform;
        fLog=log;
    }
    
    protected void doMutate(DGMethod target) throws DGClassModificationException,IOException{
        target.noticeConstructorCompletion(fTransform.getNotificationMethod().toString());
        // getDGMethod() is the same method as target, because mutate passes it in. The entry is
        // written only if the change above did not throw.
        fLog.ICompilerLog_logNoticeConstructorCompletion(getDGMethod(),fTransform.getNotificationMethod().toString());
    }

}
