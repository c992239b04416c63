package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IContainerName;

/**
 * Trace class that represents a SkipAssembly command.
 */
public final class SkipAssemblyDirective extends ADirective {

    private final IContainerName fContainerName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param containerName        name of the assembly in question
     */
    public SkipAssemblyDirective(final String sourceFileName, final int sourceLineNumber,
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
        // Goes to the filter builder rather than a tracer group, so it is not tied to any flag.
        // Whole container names only; prefixes use SkipAssemblyPrefix.
        builder.getFilterBuilder().skipContainer(getContainerName());
    }
}
