/*
 * Signals a class-loading failure when a constant pool entry at a given index has the wrong type,
 * carrying both a plain-text and a localizable message.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGInvalidConstantPoolTypeException extends DGClassLoadingException {
    
    private static final long serialVersionUID = 3151026242689101191L;
    private static final String kInvalidConstantPoolTypePrefix = "Invalid constant pool type at index: ";

    public DGInvalidConstantPoolTypeException(int index) {
        // The index is appended to the prefix for the plain text and also passed as a string to
        // the localizable message, so index 4 gives "Invalid constant pool type at index: 4".
        super(kInvalidConstantPoolTypePrefix + index,
              new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Constant_Pool_Type",
                                              String.valueOf(index),
                                              false));
    }
    
}
