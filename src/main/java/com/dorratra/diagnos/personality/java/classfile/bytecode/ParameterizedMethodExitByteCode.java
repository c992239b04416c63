/*
 * Extends the method-exit sequence so that a non-void return value is also passed to the tracer
 * before the trace is finished. The parent's initialize calls insertAdditionalMethodExitByteCode
 * first, so this code runs while the return value is still on top of the stack. It leaves that
 * value in place for the return instruction.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public class ParameterizedMethodExitByteCode extends MethodExitByteCode {

    public ParameterizedMethodExitByteCode(
                int localVariableForThis,
                int cpiForSetInvocationObject,
                int localVariableIndexForTracer,
                int cpiForSetReturnValueCall
        )
        throws DGClassModificationException, IOException
    {
        super(
            localVariableForThis,
            cpiForSetInvocationObject,
            localVariableIndexForTracer
        );
        
        fCpiForSetReturnValueCall = cpiForSetReturnValueCall;
    }

    public int getMaxStackSlotsUsed() {
        // Two more slots than the parent, for the duplicated return value; that is enough for a
        // long or double copy.
        return super.getMaxStackSlotsUsed() + 2;
    }

    protected void insertAdditionalMethodExitByteCode( int exitOpcode )
        throws DGClassModificationException, IOException
    {
        /*
         * If this is not a void return then assume the value to return is on the stack
         * and tell the tracer the bits
         */
        if ( exitOpcode != op_return ) {
            int size = calculateReturnValueSize( exitOpcode );
            // Single-slot trace: v, then dup gives v v, aload gives v v tracer, and swap gives v
            // tracer v; the interface call consumes the tracer and the copy, leaving v to be
            // returned.
            if ( size == 1 ) {
                write( op_dup );
                write_aload( fLocalTracerStorage );
                write( op_swap );
            }
            else {
                // Two-slot trace: dup2 gives v v, aload gives v v T, dup_x2 slides a copy of T
                // beneath the wide copy to give v T v T, and pop leaves v T v, so the receiver
                // sits below the wide value.
                write( op_dup2 );
                write_aload( fLocalTracerStorage );
                write( op_dup_x2 );
                write( op_pop );
            }
            // The count is the receiver plus the value's slots: 2 for int, float or reference, and
            // 3 for long or double.
            write_invokeinterface( fCpiForSetReturnValueCall,  1 + size );
        }
    }
    
    private int calculateReturnValueSize( int exitOpcode ) {
        // Any opcode other than the six return instructions fails the assertion; if that call
        // returns, 0 is the result.
        int result = 0;
        
        switch  ( exitOpcode ) {
            case op_return:
                result = 0;
                break;
            case op_areturn:
            case op_freturn:
            case op_ireturn:
                result = 1;
                break;
            case op_lreturn:
            case op_dreturn:
                result = 2;
                break;
            default:
                Assertion.wilyFail( "unexpected exit opcode: " + exitOpcode );
        }
        return result;
    }

    private final int fCpiForSetReturnValueCall;
}
