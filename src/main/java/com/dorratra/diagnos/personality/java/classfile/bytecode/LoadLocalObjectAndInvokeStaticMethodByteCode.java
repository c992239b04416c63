package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * Loads an object from a local variable and passes it to a static method.
 */
public class LoadLocalObjectAndInvokeStaticMethodByteCode extends DGByteCode {
    
	/**
	 * The static method at cpiMethod must take exactly one reference argument, the loaded local.
	 */
	public LoadLocalObjectAndInvokeStaticMethodByteCode( int cpiMethod, int localVariableToLoad ) throws IOException {
		write_aload( localVariableToLoad );
        write( op_invokestatic );
        writeShort( cpiMethod );
	}

    /**
     * Peak growth is the single loaded reference, which the call consumes.
     */
    public int getMaxStackSlotsUsed() {
        return 1;
    }
}
