package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IContainerName;

/**
 * Trace class that represents a SkipAssemblyForFlag command.
 */
public final class SkipAssemblyForFlagDirective extends ADirective {

    private final IContainerName fContainerName;

    private final FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param containerName        name of the assembly in question
     * @param flagName         name of the flag in question
     */
    public SkipAssemblyForFlagDirective(final String sourceFileName, final int sourceLineNumber,
        final IContainerName containerName, final FlagName flagName) {

        super(sourceFileName, sourceLineNumber);

        fContainerName = containerName;
        fFlagName = flagName;
    }

    private IContainerName getContainerName() {
        return fContainerName;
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
        // Scoped to the flag's tracer group. The filter-wide counterpart is SkipAssemblyDirective,
        // which calls skipContainer on the filter builder instead.
        TracerGroupBuilder flagBuilder = builder.getTracerGroupBuilder(getFlagName());
        // Matches the whole container name; the prefix form is SkipAssemblyPrefixForFlag.
        flagBuilder.skipInstrumentationInContainer(getContainerName());
    }
}
