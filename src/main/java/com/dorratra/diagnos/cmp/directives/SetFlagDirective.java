package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

/**
 * Trace class that represents a SetFlag command.
 */
public final class SetFlagDirective extends ADirective {

    /**
     * Name of the flag whose tracer group this directive marks as declared.
     */
    private final FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param flagName         name of the flag in question
     */
    public SetFlagDirective(final String sourceFileName, final int sourceLineNumber, final FlagName flagName) {

        super(sourceFileName, sourceLineNumber);

        fFlagName = flagName;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        TracerGroupBuilder flagBuilder = builder.getTracerGroupBuilder(getFlagName());
        // Only ever sets declared to true. Repeating the directive for the same flag sets the same
        // value again, and nothing in this class sets it back to false.
        flagBuilder.setDeclared(true);
    }
}
