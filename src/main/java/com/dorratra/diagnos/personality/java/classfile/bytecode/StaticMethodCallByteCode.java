package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * Calls a static method with constant pool values as arguments, optionally
 * passing a copy of the stack top first.
 */
public class StaticMethodCallByteCode extends DGByteCode {
    
	public StaticMethodCallByteCode( int cpiMethod, int[] cpiParams, boolean passStackTopAsParam ) throws IOException {
	    // Example: two constant arguments plus the stack top gives 3.
	    fMaxStackSlotsUsed = cpiParams.length + ( passStackTopAsParam ? 1 : 0 );
	    if ( passStackTopAsParam ) {
	        // The copy is consumed by the call, so the original top value remains afterwards.
	        write( op_dup );
	    }
	    for ( int i = 0; i < cpiParams.length; i++ ) {
	        write_ldc( cpiParams[ i ] );
	    }
		write( op_invokestatic );
		writeShort( cpiMethod );
	}

    public int getMaxStackSlotsUsed() {
        return fMaxStackSlotsUsed;
    }
    
    private final int fMaxStackSlotsUsed;
}
