/*
 * Marks a class that the settings skip. As a DGClassModificationException, it reaches any handler
 * for modification failures unless that handler catches this type first.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Thrown when the settings say that a class is to be skipped, so it is left unchanged.
 */
public class DGSetAsSkippedException extends DGClassModificationException
{
    private static final long serialVersionUID = 1L;

    /**
     * Has fixed messages, so every skip reports the same text and localization key.
     */
    public DGSetAsSkippedException()
    {
        super("Class is set to be skipped", new SimpleLocalizableMessage("Diagnos_Exception_Class_Set_As_Skipped"));
    }
}
