package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Trace class that represents a SkipDynamicInstrumentationClass command.
 */
public final class SkipDynamicInstrumentationClassDirective extends ADirective {

    private final IClassName fClassName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param className        name of the class in question
     */
    public SkipDynamicInstrumentationClassDirective(final String sourceFileName, final int sourceLineNumber,
        final IClassName className) {

        super(sourceFileName, sourceLineNumber);

        fClassName = className;
    }

    private IClassName getClassName() {
        return fClassName;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Dynamic-instrumentation variant of skipClass. It is registered separately from what
        // SkipClassDirective records for the same name.
        builder.getFilterBuilder().skipDynamicInstrumentationClass(getClassName());
    }
}
