package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Trace class that represents a SkipIfInheritedForFlag command.
 */
public final class SkipIfInheritedForFlagDirective extends ADirective {

    /**
     * Class whose inheriting classes are excluded for the flag.
     */
    private final IClassName fSuperClassName;

    private final FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param superClassName   name of the superclass in question
     * @param flagName         name of the flag in question
     */
    public SkipIfInheritedForFlagDirective(final String sourceFileName, final int sourceLineNumber,
        final IClassName superClassName, final FlagName flagName) {

        super(sourceFileName, sourceLineNumber);

        fSuperClassName = superClassName;
        fFlagName = flagName;
    }

    private IClassName getSuperClassName() {
        return fSuperClassName;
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
        // The skip is attached to the flag's tracer group rather than the filter builder, so it is
        // tied to this flag.
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());
        // A new inheritance matcher is built on every call, and each call registers one more
        // matcher with the group.
        IClassMatcher classMatcher = new DGInheritedClassMatcher(getSuperClassName());
        tracerGroupBuilder.skipInstrumentationInMatchingClasses(classMatcher);
    }
}
