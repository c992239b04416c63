/*
 * Emits a goto to the given offset through write_goto; a jump pushes nothing, so it reports zero
 * stack slots.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class GotoByteCode extends DGByteCode {

    public GotoByteCode( int offset ) throws IOException {
        write_goto( offset );
    }

    public int getMaxStackSlotsUsed() {
        return 0;
    }
}
