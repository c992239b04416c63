/*
 * Contract for a method tracer: supplies the bytecode to insert at method entry, at an exit
 * identified by its opcode, and in the exception handler, each of which may fail with modification
 * or I/O errors.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;

import java.io.IOException;

public interface IJavaMethodTracerInstance
{
    public DGByteCode IMethodTracerInstance_getBeginByteCode() 
        throws DGClassModificationException, IOException;

    public DGByteCode IMethodTracerInstance_getMethodExitByteCode( int opcode ) 
        throws DGClassModificationException, IOException;

    public DGByteCode IMethodTracerInstance_getCatchByteCode() 
        throws DGClassModificationException, IOException;
}
