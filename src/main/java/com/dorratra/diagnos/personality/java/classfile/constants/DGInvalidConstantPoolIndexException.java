/*
 * Signals a class-loading failure for a bad constant pool index, carrying both a plain-text
 * message and a localizable message built from that index.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGInvalidConstantPoolIndexException extends DGClassLoadingException {
    
    private static final long serialVersionUID = 4515395984214346628L;
    private static final String kInvalidConstantPoolIndexPrefix = "Invalid constant pool index: ";
    
    public DGInvalidConstantPoolIndexException(int index) {
        // The index is used twice: appended to the fixed prefix for the plain text, and passed as
        // a string argument to the localizable message, so index 7 yields "Invalid constant pool
        // index: 7".
        super(kInvalidConstantPoolIndexPrefix + index, 
              new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Constant_Pool_Index",
                                               String.valueOf(index),
                                               false));
    }
    
}
