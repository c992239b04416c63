/*
 * Contract every directive meets: it reports the source name and line it came from, and it applies
 * its effect to a CompilerSettingsBuilder, which may reject it with ValidationException.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.validate.ValidationException;

/**
 * One parsed directive line, which knows where it came from and how to change the settings.
 */
public interface IDirective
{
    public String IDirective_getSource();

    public int IDirective_getLineNumber();

    public void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException;
}
