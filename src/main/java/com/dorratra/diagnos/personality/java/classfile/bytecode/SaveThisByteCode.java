/*
 * Copies local slot 0, which holds this in an instance method, into the given local with aload_0
 * and astore, using one stack slot in between.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * Stores "this" in a local variable.
 */
public class SaveThisByteCode extends DGByteCode {

    public SaveThisByteCode( int localToSaveItIn ) throws IOException {
        write( op_aload_0 );
        write_astore( localToSaveItIn );
    }

    public int getMaxStackSlotsUsed() {
        return 1;
    }
}
