package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Trace class that represents a SkipClass command.
 */
public final class SkipClassDirective extends ADirective {

    private final IClassName fClassName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param className        name of the class in question
     */
    public SkipClassDirective(final String sourceFileName, final int sourceLineNumber, final IClassName className) {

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
        // Registered on the filter builder, so it is not tied to any flag. The per-flag form is
        // SkipClassForFlag.
        builder.getFilterBuilder().skipClass(getClassName());
    }
}
