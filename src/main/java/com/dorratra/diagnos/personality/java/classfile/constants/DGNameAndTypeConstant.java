/*
 * Represents a name-and-type constant pool entry that stores two pool indices rather than text.
 * validate requires both indices to point at UTF entries, getName and getType resolve them through
 * the owning pool, and write emits the tag followed by the two indices.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGNameAndTypeConstant extends DGConstant {
    
    private int fCPI_name;
    private int fCPI_type;
    
    DGNameAndTypeConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
        super(constantPool, TAG_NAMEANDTYPE);
        // Name index then type index, each read as an unsigned 16-bit value, in the order they
        // appear in the stream.
        fCPI_name = in.readUnsignedShort();
        fCPI_type = in.readUnsignedShort();
    }
    
    DGNameAndTypeConstant(DGConstantPool constantPool,
                          int index,
                          int cpiName,
                          int cpiType) {
        super(constantPool, TAG_NAMEANDTYPE);
        fIndex = index;
        fCPI_name = cpiName;
        fCPI_type = cpiType;
    }
    
    public void validate() throws DGClassLoadingException {
        fPool.validateType(fCPI_name, TAG_UTF);
        fPool.validateType(fCPI_type, TAG_UTF);
    }
    
    public String getName() {
        return fPool.getUtf(fCPI_name);
    }
    
    public String getType() {
        return fPool.getUtf(fCPI_type);
    }

    public String toString() {
        return "# " + fIndex + ": Kind = NameAndType (" + fTag + ")\n" +
               "\tName = " + getName() + "(" + fCPI_name + ")" + "\n" +
               "\tType = " + getType() + "(" + fCPI_type + ")";
    }
    
    /**
     * Only indices strictly greater than base move by delta, then the superclass adjusts its own
     * state; with base 5 and delta 2, a name index of 6 becomes 8 while an index of 5 stays put.
     */
    public void adjustIndices(int delta, int base) {
        if (fCPI_name > base)
            fCPI_name += delta;
        if (fCPI_type > base)
            fCPI_type += delta;
        super.adjustIndices(delta, base);
    }
    
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(fTag);
        // writeShort keeps the low 16 bits, the same width the constructor read.
        out.writeShort(fCPI_name);
        out.writeShort(fCPI_type);
    }

}
