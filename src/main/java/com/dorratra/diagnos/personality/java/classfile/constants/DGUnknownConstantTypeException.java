/*
 * Signals a class-loading failure when a constant pool entry has an unrecognised tag, carrying a
 * plain-text and a localizable message.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGUnknownConstantTypeException extends DGClassLoadingException {

    private static final long serialVersionUID = -8793458508485772014L;

    private static final String kUnknownConstantTypePrefix = "Invalid constant type: ";
    
    public DGUnknownConstantTypeException(int tag) {
        // The tag goes into both messages, appended to the prefix and as a string argument, so tag
        // 99 yields "Invalid constant type: 99".
        super(kUnknownConstantTypePrefix + tag,
              new FormattedLocalizableMessage("Diagnos_Exception_Unknown_Constant_Type", 
                                              String.valueOf(tag),
                                              false));
    }
    
}
