/*
 * Holds the text of a UTF constant pool entry, either read with readUTF or supplied directly. The
 * direct constructor first checks that writeUTF can encode the string, so a later write, which
 * emits the tag byte and then the same encoded form, can succeed.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.io.NullOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGUtf8Constant extends DGConstant {

    private String fString;
    
    /**
     * If the string cannot be encoded, DGUtfDataTooLongException is thrown before fString is ever
     * assigned.
     */
    public DGUtf8Constant(DGConstantPool constantPool,
                          int index,
                          String string) throws DGUtfDataTooLongException {
        super(constantPool, TAG_UTF);
        fIndex = index;
        validateAndSetStringValue(string);
    }
    
    /**
     * Validates the given string for writing into UTF format. If it cannot be written,
     * a DGUtfDataTooLongException is thrown.
     */
    private void validateStringValue(String value) throws DGUtfDataTooLongException {
        try {
            // Writing to a stream that discards its bytes tests the encoding without producing
            // output; writeUTF throws UTFDataFormatException, an IOException, when the encoded
            // form exceeds 65535 bytes.
            DataOutputStream out = new DataOutputStream(new NullOutputStream());
            out.writeUTF(value);
        } catch (IOException ioe) {
            throw new DGUtfDataTooLongException();
        }
    }
    
    private void validateAndSetStringValue(String value) throws DGUtfDataTooLongException {
        // Validating before assigning ensures fString never holds a value that write could not
        // encode.
        validateStringValue(value);
        fString = value;
    }

    DGUtf8Constant(DGConstantPool constantPool, DataInputStream in) throws IOException {
        super(constantPool, TAG_UTF);
        // readUTF consumes a two-byte length and then that many bytes of modified UTF-8.
        fString = in.readUTF();
    }

    public void validate() throws DGClassLoadingException {
        // Nothing to validate
    }

    public String getString() {
        return (fString);
    }
    
    public String toString() {
        return "# " + fIndex + ": Kind = UTF (" + fTag + ")\n" +
               "\tString = " + fString;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeByte(fTag);
        out.writeUTF(fString);
    }

}
