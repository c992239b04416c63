/*
 * Emits the method-entry tracing prologue. It calls a static tracer factory with six arguments and
 * stores the returned tracer in a fresh local. It then hands each method argument, with its index,
 * to the tracer method that matches its type, and finally calls startTrace on the tracer. Instance
 * methods pass this (local 0) as the factory's second argument, and static methods pass null.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGMethodDescriptor;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;

import java.io.IOException;

/**
 * A representation of an byte code sequence
 * <p>
 * <p>
 *  ldc                   &lt;cpi of tracer class name&gt;
 *  aload_0/aconst_null
 *  ldc                   &lt;cpi of this method's class name&gt;
 *  ldc                   &lt;cpi of this method's name&gt;
 *  ldc                   &lt;cpi of the parameter constant&gt;
 *  ldc                   &lt;cpi of this method's descriptor&gt;
 *  invokestatic          &lt;cpi of tracer factory method to get tracer instance&gt;
 *  astore_&lt;nnn&gt;
 *  for each method parameter:
 *    aload_&lt;nnn&gt;
 *    iconst                &lt;parameter index&gt;
 *    &lt;load the parameter and invoke the matching tracer parameter method&gt;
 *  
 *  aload_&lt;nnn&gt;
 *  invokeinterface       &lt;cpi of tracer startTrace method&gt;
 *  </p>
 */
public class MethodTracerAllParametersBeginByteCode extends DGByteCode {

    public MethodTracerAllParametersBeginByteCode(
            DGCode methodCode,
            int cpiTracerLoader,
            int cpiTracerClassName,
            boolean isStatic,
            int cpiClassName,
            int cpiMethodName,
            int cpiParam,
            int cpiMethodDescriptor,
            DGMethodDescriptor methodDescriptor,
            int cpiByteParamMethod,
            int cpiCharParamMethod,
            int cpiIntegerParamMethod,
            int cpiShortParamMethod,
            int cpiBooleanParamMethod,
            int cpiDoubleParamMethod,
            int cpiFloatParamMethod,
            int cpiLongParamMethod,
            int cpiObjectParamMethod,
            int cpiStartTraceMethod
            )
        throws DGClassModificationException, IOException
    {
        // Reserves a new local slot in the method's code for the tracer; the argument loop and the
        // final startTrace call both reload the tracer from this index.
        fLocal_tracer = methodCode.addLocal();
        write_ldc( cpiTracerClassName );
        // parameterOffset maps argument position i to its local slot. It starts at 1 for instance
        // methods because slot 0 holds this, and grows by one after each long or double because
        // those take two slots.
        int parameterOffset = 0;
        if ( isStatic ) {
            write( op_aconst_null );
        } else {
            parameterOffset = 1;
            write( op_aload_0 );
        }
        write_ldc( cpiClassName );
        write_ldc( cpiMethodName );
        write_ldc( cpiParam );
        write_ldc( cpiMethodDescriptor );
        // The factory is invoked with six values on the stack, which is the peak that
        // getMaxStackSlotsUsed reports; its result is stored into the new tracer local.
        write( op_invokestatic );
        writeShort( cpiTracerLoader );
        write_astore( fLocal_tracer );

        int count = methodDescriptor.getArgumentCount();

        for ( int i = 0; i < count; i++ ) {
            write_aload( fLocal_tracer );
            // For each argument the stack holds tracer, index and value, so the interface calls
            // pass a count of 3, or 4 when the value is a two-slot long or double.
            write_iconst( i );
            ClassFileFieldDescriptor param = methodDescriptor.getArgumentAt( i );
            
            // The reference check comes first, so objects and arrays all go to the object method;
            // byte, char, int, short and boolean then all load with iload because each lives in
            // one int slot.
            if ( param.isAnyReference() ) {
                write_aload( i + parameterOffset );
                write_invokeinterface( cpiObjectParamMethod, 3 );
            }
            else if ( param.isSInt8() ) {
                write_iload( i + parameterOffset );
                write_invokeinterface( cpiByteParamMethod, 3 );
            }
            else if ( param.isChar() ) {
                write_iload( i + parameterOffset );
                write_invokeinterface( cpiCharParamMethod, 3 );
            }
            else if ( param.isSInt32() ) {
                write_iload( i + parameterOffset );
                write_invokeinterface( cpiIntegerParamMethod, 3 );
            }
            else if ( param.isSInt16() ) {
                write_iload( i + parameterOffset );
                write_invokeinterface( cpiShortParamMethod, 3 );
            }
            else if ( param.isBoolean() ) {
                write_iload( i + parameterOffset );
                write_invokeinterface( cpiBooleanParamMethod, 3 );
            }
            else if ( param.isDouble() ) {
                write_dload( i + parameterOffset );
                write_invokeinterface( cpiDoubleParamMethod, 4 );
                // Worked example for an instance method (JI)V: the long at i = 0 loads from slot 0
                // + 1 = 1 and bumps the offset to 2, so the int at i = 1 loads from slot 1 + 2 =
                // 3.
                parameterOffset++;
            }
            else if ( param.isFloat() ) {
                write_fload( i + parameterOffset );
                write_invokeinterface( cpiFloatParamMethod, 3 );
            }
            else if ( param.isSInt64() ) {
                write_lload( i + parameterOffset );
                write_invokeinterface( cpiLongParamMethod, 4 );
                parameterOffset++;
            }
        }

        write_aload( fLocal_tracer );
        write_invokeinterface( cpiStartTraceMethod, 1 );
    }

    public int getMaxStackSlotsUsed() {
        // Six covers the factory call's arguments; the argument loop peaks at four slots: tracer,
        // index and a two-slot value.
        return 6;
    }

    /**
     * Local variable holding the tracer.
     */
    public int fLocal_tracer;
}
