/*
 * Holds a flag-driven directive whose methods are chosen by a ComplexMethodMatcher. It is
 * identical to TraceComplexMethodsIfFlaggedDirective apart from the trailing true passed to
 * MethodTracerBuilder after the group. Class selection comes from the flag's TracerGroupBuilder,
 * looked up when settings are applied, and that group is also handed to the tracer.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.ComplexMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public class TraceComplexMethodsWithParametersIfFlaggedDirective
    extends ADirective
{
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceComplexMethodsWithParametersIfFlaggedDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final FlagName        aFlagName,
        final TracerName      aTracerName,
        final String          aNameParameter
    )
    {
        super(aSource, aLineNumber);

        fFlagName       = aFlagName;
        fTracerName     = aTracerName;
        fNameParameter  = aNameParameter;
    }

    private FlagName getFlagName()
    {
        return fFlagName;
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
        // One lookup serves both as class matcher source and as the group the tracer belongs to.
        final TracerGroupBuilder theFlag =
            aBuilder.getTracerGroupBuilder(getFlagName());

        // The trailing true follows the group argument; this is what distinguishes the tracer from
        // the one without parameters.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            theFlag.getClassMatcher(),
            new ComplexMethodMatcher(),
            getTracerName(), getNameParameter(),
            theFlag, true));
    }
}
