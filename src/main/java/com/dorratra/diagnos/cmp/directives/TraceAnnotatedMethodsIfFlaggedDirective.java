/*
 * Holds a flag-driven directive that picks methods through an AnnotationMethodMatcher. The stored
 * class name is not used to choose classes: it only goes into the method matcher. Class selection
 * comes from the TracerGroupBuilder looked up by flag name when settings are applied. The
 * registered MethodTracerBuilder gets that group's class matcher, the annotation matcher, the
 * tracer name, the name parameter and the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AnnotationMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

public final class TraceAnnotatedMethodsIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    /**
     * Passed only to AnnotationMethodMatcher, never to a class matcher, so it narrows the methods
     * within classes the flag's group has already chosen.
     */
    private final IClassName fClassName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAnnotatedMethodsIfFlaggedDirective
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
        // The group is fetched once and used twice: once for its class matcher and once as the
        // tracer's owning group.
        final TracerGroupBuilder theFlag =
            aBuilder.getTracerGroupBuilder(getFlagName());

        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            theFlag.getClassMatcher(),
            new AnnotationMethodMatcher(getClassName()),
            getTracerName(), getNameParameter(),
            theFlag));
    }
}
