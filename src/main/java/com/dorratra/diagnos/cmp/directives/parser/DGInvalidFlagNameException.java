package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * This exception type is thrown anywhere that an invalid flag name is encountered.
 */
public class DGInvalidFlagNameException extends DGParserException {

    private static final long serialVersionUID = 2867320404537163212L;
    
    private static final String kInvalidFlagName = "Invalid flag name: ";
    
    /**
     * The plain message appends the name to a fixed prefix; the localized message takes it as its
     * only format argument.
     */
    public DGInvalidFlagNameException(String flagName) {
        super(kInvalidFlagName + flagName, new FormattedLocalizableMessage("Diagnos_Parsing_Invalid_Flag_Name_Key", flagName));
    }
}
