/*
 * Emits a single dup instruction and reports one extra operand-stack slot for the copied top
 * value.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * A representation of a dup bytecode
 */
public class DupByteCode extends DGByteCode {
    
    public DupByteCode() throws IOException {
        write(op_dup);
    }

    public int getMaxStackSlotsUsed() {
        return 1;
    }
}
