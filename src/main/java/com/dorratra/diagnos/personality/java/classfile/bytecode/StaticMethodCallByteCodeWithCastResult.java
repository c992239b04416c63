/*
 * Emits a static call whose arguments are an optional copy of the stack top, then local 0 or null,
 * then each constant-pool value in order, and follows the call with a checkcast to the type at
 * cpiCastType.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * Calls a static method with a sample object (or null) and constant pool values
 * as arguments, and casts the result.
 */
public class StaticMethodCallByteCodeWithCastResult extends DGByteCode {
    
	public StaticMethodCallByteCodeWithCastResult(
        int cpiMethod,
        int[] cpiParams,
        int cpiCastType,
        boolean canProvideSampleObject,
        boolean passStackTopAsParam
        )
        throws IOException
    {
	    // With two constant values and the stack top passed, this gives 2 + 2 + 1 = 5.
	    fMaxStackSlotsUsed = 2 + cpiParams.length + ( passStackTopAsParam ? 1 : 0 );
	    if ( passStackTopAsParam ) {
	        write( op_dup );
	    }
	    if ( canProvideSampleObject ) {
	        write( op_aload_0 );
	    }
	    else {
	        write( op_aconst_null );
	    }
	    for ( int i = 0; i < cpiParams.length; i++ ) {
	        write_ldc( cpiParams[ i ] );
	    }
		write( op_invokestatic );
		writeShort( cpiMethod );
		write( op_checkcast );
		writeShort( cpiCastType );
	}

    public int getMaxStackSlotsUsed() {
        return fMaxStackSlotsUsed;
    }
    
    private final int fMaxStackSlotsUsed;
}
