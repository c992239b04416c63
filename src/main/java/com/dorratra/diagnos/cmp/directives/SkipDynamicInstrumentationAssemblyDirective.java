package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IContainerName;

/**
 * Trace class that represents a SkipDynamicInstrumentationAssembly command.
 */
public final class SkipDynamicInstrumentationAssemblyDirective extends ADirective {

    private final IContainerName fContainerName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param containerName        name of the assembly in question
     */
    public SkipDynamicInstrumentationAssemblyDirective(final String sourceFileName, final int sourceLineNumber,
        final IContainerName containerName) {

        super(sourceFileName, sourceLineNumber);

        fContainerName = containerName;
    }

    private IContainerName getContainerName() {
        return fContainerName;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Uses the filter builder's dynamic-instrumentation method. It is separate from the
        // skipContainer call that SkipAssembly makes, so the two are registered independently.
        builder.getFilterBuilder().skipDynamicInstrumentationContainer(getContainerName());
    }
}
