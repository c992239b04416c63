package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IContainerPrefix;

/**
 * Trace class that represents a SkipDynamicInstrumentationAssemblyPrefix command.
 */
public final class SkipDynamicInstrumentationAssemblyPrefixDirective extends ADirective {

    private final IContainerPrefix fContainerPrefix;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param containerPrefix        prefix of the assembly in question
     */
    public SkipDynamicInstrumentationAssemblyPrefixDirective(final String sourceFileName, final int sourceLineNumber,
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
        // Dynamic-instrumentation variant of skipContainerPrefix. It is registered separately from
        // the prefix that SkipAssemblyPrefix records.
        builder.getFilterBuilder().skipDynamicInstrumentationContainerPrefix(getContainerPrefix());
    }
}
