/*
 * Checked exception with no message, cause or fields; callers can tell this case apart only by its
 * type.
 */
package com.dorratra.diagnos.cmp.directives;

/**
 * Reloaded settings differ from the active ones in a part that cannot change at run time.
 */
public class UnsupportedDGCompilerSettingModificationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnsupportedDGCompilerSettingModificationException()
    {
        super();
    }
}
