package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGAnnotationClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Trace class that represents a SkipAnnotatedForFlag command.
 */
public final class SkipAnnotatedForFlagDirective extends ADirective {

    /**
     * Annotation type whose annotated classes are excluded for the flag.
     */
    private final IClassName fAnnotationName;

    private final FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param annotationName   name of the annotation in question
     * @param flagName         name of the flag in question
     */
    public SkipAnnotatedForFlagDirective(final String sourceFileName, final int sourceLineNumber,
        final IClassName annotationName, final FlagName flagName) {

        super(sourceFileName, sourceLineNumber);

        fAnnotationName = annotationName;
        fFlagName = flagName;
    }

    private IClassName getAnnotationName() {
        return fAnnotationName;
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
        // The skip is attached to the flag's tracer group, not to the filter builder, unlike the
        // unflagged Skip directives.
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());
        // A new annotation matcher is built on every call, and each call registers one more
        // matcher with the group.
        IClassMatcher classMatcher = new DGAnnotationClassMatcher(getAnnotationName());
        tracerGroupBuilder.skipInstrumentationInMatchingClasses(classMatcher);
    }
}
