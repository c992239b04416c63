/*
 * Emits a single dup_x1, which copies the top value beneath the second one, and reports one extra
 * stack slot for that copy.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * A representation of a dup_x1 bytecode
 */
public class DupX1ByteCode extends DGByteCode {
    
    public DupX1ByteCode() throws IOException {
        write(op_dup_x1);
    }

    public int getMaxStackSlotsUsed() {
        return 1;
    }
}
