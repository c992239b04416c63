package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * A catch byte code sequence that also reports the thrown exception to the tracer.
 */
public class ParameterizedMethodTracerCatchByteCode extends MethodTracerCatchByteCode {

    public ParameterizedMethodTracerCatchByteCode(
                int localTracer,
                int cpiTracerFinishTrace,
                int cpiSetThrownExceptionMethod
            )
            throws IOException {
        super( localTracer, cpiTracerFinishTrace );
        fCPISetThrownExceptionMethod = cpiSetThrownExceptionMethod;
    }

    /**
     * A copy of the throwable plus the tracer.
     */
    public int getMaxStackSlotsUsed() {
        return 2;
    }

    protected void insertAdditionalCatchByteCode() throws IOException {
        // Stack goes E E, E E T, then E T E; the call consumes T E and leaves E.
        write( op_dup );
        write_aload( getLocalTracer() );
        write( op_swap );  /* Throwable, Tracer */
        // Count 2 is the tracer receiver plus the throwable.
        write_invokeinterface( fCPISetThrownExceptionMethod, 2 );
    }
    
    /**
     * @label cp index
     */
    private int fCPISetThrownExceptionMethod;
}
