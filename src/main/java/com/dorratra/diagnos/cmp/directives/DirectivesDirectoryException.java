/*
 * Adds only its type to DirectivesException, which lets callers handle a bad directives location
 * apart from other directive errors. Both messages pass through unchanged.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * A directives location that is neither a directives file nor a directory of them.
 */
public class DirectivesDirectoryException extends DirectivesException
{
    private static final long serialVersionUID = 1L;

    public DirectivesDirectoryException(String message, ILocalizableMessage localizableMessage)
    {
        super(message, localizableMessage);
    }
}
