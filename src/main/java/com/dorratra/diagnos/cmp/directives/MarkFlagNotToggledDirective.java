/*
 * Makes a named flag unchangeable in the compiler settings. The constructor records the flag name,
 * and applyToSettings looks up that flag's tracer group builder and calls setChangeable(false) on
 * it.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

/**
 * Directive that can be used to mark a flag as not changeable.
 */
public final class MarkFlagNotToggledDirective extends ADirective {

    // ///////////////////////////////////////////////////////////////////////////
    // Immutable State
    // ///////////////////////////////////////////////////////////////////////////
    private final FlagName            fFlagName;
    
    // ///////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////
    public MarkFlagNotToggledDirective(  String                       source, 
                                         int                          lineNumber,
                                         FlagName                     flagName) {
        super(source, lineNumber);

        fFlagName = flagName;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////////////////////////////////////
    private FlagName                        getFlagName                             () { return fFlagName;                                      }

    protected void
    applyToSettings (   CompilerSettingsBuilder     builder) {
        final TracerGroupBuilder        flag = builder.getTracerGroupBuilder(getFlagName());
        // Only false is ever passed, so this directive can lock a flag but never unlock one.
        flag.setChangeable(false);
    }

}
