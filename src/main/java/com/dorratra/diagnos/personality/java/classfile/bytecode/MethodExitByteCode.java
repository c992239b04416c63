package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

/**
 * This bytecode sequence collects the method exit information for the tracer
 */
public class MethodExitByteCode extends DGByteCode {

    /**
     * Pass -1 for localThisStorage when the method is not a constructor; the tracer local is
     * always loaded at exit, so it must hold the tracer.
     */
    public MethodExitByteCode(
                int localThisStorage,
                int cpiSetInvocationObject,
                int localTracerStorage
        )
        throws DGClassModificationException, IOException
    {
        fLocalThisStorage = localThisStorage;
        fCPISetInvocationObject = cpiSetInvocationObject;
        fLocalTracerStorage = localTracerStorage;
    }

    public void initialize(
        int exitOpcode,
        int cpiTracerFinishTrace
        )
        throws DGClassModificationException, IOException
    {
        /*
         * Are we a constructor?
         */
        if ( fLocalThisStorage != -1 ) {
            // A constructor exit needs both the setInvocationObject reference and the tracer
            // local.
            Assertion.wilyAssert( fCPISetInvocationObject != -1 );
            Assertion.wilyAssert( fLocalTracerStorage != -1 );
            fIsConstructor = true;
        }
        
        /*
         * Subclasses may need to add additional byte code
         */
        insertAdditionalMethodExitByteCode( exitOpcode );

        /*
         * If we are a constructor, then tell the tracer about the invoked object
         */
        if ( fIsConstructor ) {
            insertConstructorSpecialCode();
        }

        /*
         * Now tell the tracer that the method has finished
         */
        write_aload( fLocalTracerStorage );
        // Argument count 1 is the tracer receiver only.
        write_invokeinterface( cpiTracerFinishTrace, 1 );
    }
        
    /**
     * Only valid after initialize, which sets fIsConstructor; 2 covers tracer plus this.
     */
    public int getMaxStackSlotsUsed() {
        return fIsConstructor ? 2 : 1;
    }

    protected void insertAdditionalMethodExitByteCode( int exitOpcode )
        throws DGClassModificationException, IOException
    {
    }
    
    private void insertConstructorSpecialCode()
        throws DGClassModificationException, IOException
    {
        write_aload( fLocalTracerStorage );
        write_aload( fLocalThisStorage );
        write_invokeinterface( fCPISetInvocationObject, 2 );
    }

    protected int fLocalThisStorage;
    protected int fCPISetInvocationObject;
    protected int fLocalTracerStorage;
    private boolean fIsConstructor;
}
