package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.java.ClassName;

/**
 * Method tracer mutation for a constructor. This is similar to a normal method tracer
 * mutation but a few additional things must happen to stuff the local variable for "this"
 * in the correct place, and use the set invocation object method.
 */

public class DGAggregateConstructorMethodTracerInstance extends DGAggregateMethodTracerInstance
{
    /**
     * Holds "this" for the traced constructor. The base class returns -1 here, so only this
     * subclass hands a real slot to the begin and exit bytecode.
     */
    private int fLocalThisStorage;
    private int fSetInvocationObjectCPI;

    public DGAggregateConstructorMethodTracerInstance( DGAggregateMethodTracer methodTracer,
                                                       DGMethod method,
                                                       ClassName tracerLoadingClass )
    {
        super( methodTracer, method, tracerLoadingClass );
    }

    protected void initialize() throws DGClassModificationException
    {
        super.initialize();
        // Runs after super.initialize(), so the base entries already exist. The slot is allocated
        // before any bytecode is requested.
        fLocalThisStorage = getMethod().getCode().addLocal();
        // Passed to the exit bytecode with the stored "this" slot.
        fSetInvocationObjectCPI
                = getMethod().getConstantPool().addInterfaceMethodReferenceIfNecessary( "com/dorratra/introscope/agent/trace/IMethodTracer",
                                                                                        "IMethodTracer_setInvocationObject",
                                                                                        "(Ljava/lang/Object;)V" );
    }

    protected int getLocalThisStorage()
    {
        return fLocalThisStorage;
    }

    protected int getSetInvocationObjectCPI()
    {
        return fSetInvocationObjectCPI;
    }
}
