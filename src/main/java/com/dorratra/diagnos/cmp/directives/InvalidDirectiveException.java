/*
 * Exception type that only passes a plain message and a localizable message to
 * ALocalizableException, with no state or behaviour of its own.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A directive whose arguments parse but do not make sense together.
 */
public class InvalidDirectiveException extends ALocalizableException
{
    private static final long serialVersionUID = 1L;

    public InvalidDirectiveException(String message, ILocalizableMessage localizableMessage)
    {
        super(message, localizableMessage);
    }
}
