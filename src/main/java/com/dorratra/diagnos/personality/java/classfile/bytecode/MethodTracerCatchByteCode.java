package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * A byte code sequence that finishes the trace and rethrows the caught exception.
 */
public class MethodTracerCatchByteCode extends DGByteCode {

    /**
     * Expects the caught throwable on top of the stack at entry.
     */
    public MethodTracerCatchByteCode( int localTracer, int cpiTracerFinishTrace  ) throws IOException {
        fLocalTracer = localTracer;
        fCPITracerFinishTrace = cpiTracerFinishTrace;
    }

    /**
     * @return Returns the localTracer.
     */
    protected int getLocalTracer() {
        return fLocalTracer;
    }

    public void initialize() throws IOException {
        // The hook runs while the throwable is still on top of the stack.
        insertAdditionalCatchByteCode();
        write_aload( fLocalTracer );
        write_invokeinterface( fCPITracerFinishTrace, 1 );
        // Rethrows the original throwable, which stays beneath the tracer during finishTrace.
        write( op_athrow );
    }

    /**
     * Only the tracer is pushed above the throwable.
     */
    public int getMaxStackSlotsUsed() {
        return 1;
    }

    protected void insertAdditionalCatchByteCode() throws IOException {
    }
    
    /**
     * @label local var
     */
    private int fLocalTracer;
    /**
     * @label cp index
     */
    private int fCPITracerFinishTrace;
}
