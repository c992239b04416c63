/*
 * Holds a constant pool entry with a 64-bit long value, built either from a class file stream or
 * directly with a known pool index, and written back as its tag byte followed by the eight value
 * bytes.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGLongConstant extends DGConstant {

    private long fLong;
    
    /**
     * Reads only the eight value bytes, not the tag, and leaves fIndex unset.
     */
    DGLongConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
        super(constantPool, TAG_LONG);
        fLong = in.readLong();
    }
    
    DGLongConstant(DGConstantPool constantPool, int index, long value) {
        super(constantPool, TAG_LONG);
        fIndex = index;
        fLong = value;
    }

    // Nothing to validate
    public void validate() throws DGClassLoadingException {
    }
    
    public long getLong() {
        return fLong;
    }
    
    public String toString() {
        return "# " + fIndex + ": Kind = Long (" + fTag + ")\n" +
               "\tValue = " + fLong;
    }
    
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(fTag);
        // writeLong emits eight big-endian bytes, matching what readLong consumed.
        out.writeLong(fLong);
    }

}
