/*
 * Value type for a flag name that can only be made through getFlagName, which first validates the
 * text as a core Java identifier; the private constructor keeps unchecked names out. Equality and
 * hashing use the name string alone, so two FlagName objects with the same text act as the same
 * map key.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.java.ClassFileValidationUtilities;

/**
 * The validated name of a flag (tracer group), like TracerName for tracers.
 */
public final class FlagName
{
    private final String fName;

    private FlagName(String name)
    {
        fName = name;
    }

    public String getName()
    {
        return fName;
    }

    public String toString()
    {
        return getName();
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof FlagName) && getName().equals(((FlagName) obj).getName());
    }

    public int hashCode()
    {
        return getName().hashCode();
    }

    /**
     * Only a valid core Java identifier becomes a flag name.
     */
    public static FlagName getFlagName(String name) throws DGInvalidFlagNameException
    {
        try
        {
            ClassFileValidationUtilities.validateCoreJavaIdentifier(name);
        }
        catch (InvalidIdentifierException iie)
        {
            // The identifier reported by the validator, not the raw argument, goes into the thrown
            // exception.
            throw new DGInvalidFlagNameException(iie.getIdentifier());
        }
        return new FlagName(name);
    }
}
