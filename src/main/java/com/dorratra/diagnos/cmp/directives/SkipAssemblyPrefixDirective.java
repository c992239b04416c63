package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IContainerPrefix;

/**
 * Trace class that represents a SkipAssemblyPrefix command.
 */
public final class SkipAssemblyPrefixDirective extends ADirective {

    private final IContainerPrefix fContainerPrefix;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param containerPrefix        prefix of the assembly in question
     */
    public SkipAssemblyPrefixDirective(final String sourceFileName, final int sourceLineNumber,
        final IContainerPrefix containerPrefix) {

        super(sourceFileName, sourceLineNumber);

        fContainerPrefix = containerPrefix;
    }

    private IContainerPrefix getContainerPrefix() {
        return fContainerPrefix;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Filter-builder entry not tied to any flag. It takes a container prefix, where
        // SkipAssembly takes a whole container name.
        builder.getFilterBuilder().skipContainerPrefix(getContainerPrefix());
    }
}
