/*
 * Holds a flag-driven directive that picks methods through an AnnotationMethodMatcher. It matches
 * TraceAnnotatedMethodsIfFlaggedDirective except that it appends a trailing true to the
 * MethodTracerBuilder arguments. The flag's TracerGroupBuilder is looked up at apply time and
 * supplies the class matcher. The stored class name goes only into the annotation matcher, and the
 * group is attached to the tracer.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AnnotationMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

public final class TraceAnnotatedMethodsWithParametersIfFlaggedDirective
    extends ADirective
{
    private final FlagName fFlagName;
    /**
     * Used solely to build the AnnotationMethodMatcher; class selection never sees it.
     */
    private final IClassName fClassName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAnnotatedMethodsWithParametersIfFlaggedDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final FlagName        aFlagName,
        final IClassName      aClassName,
        final TracerName      aTracerName,
        final String          aNameParameter
    )
    {
        super(aSource, aLineNumber);

        fFlagName      = aFlagName;
        fClassName     = aClassName;
        fTracerName    = aTracerName;
        fNameParameter = aNameParameter;
    }

    private FlagName getFlagName()
    {
        return fFlagName;
    }

    private IClassName getClassName()
    {
        return fClassName;
    }

    private TracerName getTracerName()
    {
        return fTracerName;
    }

    private String getNameParameter()
    {
        return fNameParameter;
    }

    protected void applyToSettings
    (
        final CompilerSettingsBuilder aBuilder
    )
    {
        final TracerGroupBuilder theFlag =
            aBuilder.getTracerGroupBuilder(getFlagName());

        // The extra true after the group is the single difference from the annotated directive
        // without parameters; its effect is defined by MethodTracerBuilder.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            theFlag.getClassMatcher(),
            new AnnotationMethodMatcher(getClassName()),
            getTracerName(), getNameParameter(),
            theFlag, true));
    }
}
