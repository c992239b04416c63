/*
 * Exception type that only hands a plain message and a localizable message to
 * ALocalizableException; it adds no state or behaviour of its own.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A directives source that cannot be used.
 */
public class DirectivesException extends ALocalizableException
{
    private static final long serialVersionUID = 1L;

    public DirectivesException(String message, ILocalizableMessage localizableMessage)
    {
        super(message, localizableMessage);
    }
}
