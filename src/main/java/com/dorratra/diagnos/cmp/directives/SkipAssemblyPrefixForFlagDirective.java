package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IContainerPrefix;

/**
 * Trace class that represents a SkipAssemblyPrefixForFlag command.
 */
public final class SkipAssemblyPrefixForFlagDirective extends ADirective {

    private final IContainerPrefix fContainerPrefix;

    private final FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param containerPrefix        prefix of the assembly in question
     * @param flagName         name of the flag in question
     */
    public SkipAssemblyPrefixForFlagDirective(final String sourceFileName, final int sourceLineNumber,
        final IContainerPrefix containerPrefix, final FlagName flagName) {

        super(sourceFileName, sourceLineNumber);

        fContainerPrefix = containerPrefix;
        fFlagName = flagName;
    }

    private IContainerPrefix getContainerPrefix() {
        return fContainerPrefix;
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
        // Scoped to the flag's tracer group. The filter-wide counterpart is
        // SkipAssemblyPrefixDirective.
        TracerGroupBuilder flagBuilder = builder.getTracerGroupBuilder(getFlagName());
        // Takes a container prefix, where SkipAssemblyForFlag takes a whole container name.
        flagBuilder.skipInstrumentationInContainerPrefix(getContainerPrefix());
    }
}
