package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Trace class that represents a SkipClassForFlag command.
 */
public final class SkipClassForFlagDirective extends ADirective {

    private final IClassName fClassName;

    private final FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param className        name of the class in question
     * @param flagName         name of the flag in question
     */
    public SkipClassForFlagDirective(final String sourceFileName, final int sourceLineNumber, final IClassName className,
        final FlagName flagName) {

        super(sourceFileName, sourceLineNumber);

        fClassName = className;
        fFlagName = flagName;
    }

    private IClassName getClassName() {
        return fClassName;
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
        // Attached to the flag's tracer group, not the filter builder. The filter-wide counterpart
        // is SkipClassDirective.
        TracerGroupBuilder flagBuilder = builder.getTracerGroupBuilder(getFlagName());
        // Takes a single class name; pattern or inheritance based skips use a class matcher
        // instead.
        flagBuilder.skipInstrumentationInClass(getClassName());
    }
}
