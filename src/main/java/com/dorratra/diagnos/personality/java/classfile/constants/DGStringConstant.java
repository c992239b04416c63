/*
 * String constant entry that stores only the index of a UTF entry. validate checks that this index
 * points at a UTF entry, getString resolves it through the pool, and write emits the tag followed
 * by the index.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGStringConstant extends DGConstant {

    private int fCPI_string;
    
    public DGStringConstant(DGConstantPool constantPool,
                            int index,
                            int cpiString) {
        super(constantPool, TAG_STRING);
        fIndex = index;
        fCPI_string = cpiString;
    }

    DGStringConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
        super(constantPool, TAG_STRING);
        // Reads just the two-byte index and leaves fIndex unset.
        fCPI_string = in.readUnsignedShort();
    }

    public void validate() throws DGClassLoadingException {
        fPool.validateType(fCPI_string, TAG_UTF);
    }

    public String getString() {
        return (fPool.getUtf(fCPI_string));
    }
    
    public int getStringCPI() {
        return fCPI_string;
    }
    
    /**
     * Only an index above base moves; with base 3 and delta -1, an index of 4 becomes 3 while 3 is
     * unchanged.
     */
    public void adjustIndices(int delta, int base) {
        if (fCPI_string > base)
            fCPI_string += delta;
        super.adjustIndices(delta, base);
    }

    public String toString() {
        return "# " + fIndex + ": Kind = String (" + fTag + ")\n" +
               "\tString = " + getString() + "(" + fCPI_string + ")";
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeByte(fTag);
        // The index is written as two bytes, matching the unsigned short read in the stream
        // constructor.
        out.writeShort(fCPI_string);
    }

}
