/*
 * Holds a flag-driven directive whose methods are chosen by a ComplexMethodMatcher.
 * applyToSettings looks up the flag's TracerGroupBuilder. It registers a MethodTracerBuilder with
 * the group's class matcher, a ComplexMethodMatcher built with no arguments, the tracer name, the
 * name parameter and the group itself. The directive stores no settings for the method matcher.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.ComplexMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public final class TraceComplexMethodsIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceComplexMethodsIfFlaggedDirective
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
        // Fetching the group at apply time ties the tracer to whatever class matcher the flag's
        // group holds then.
        final TracerGroupBuilder theFlag =
            aBuilder.getTracerGroupBuilder(getFlagName());

        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            theFlag.getClassMatcher(),
            new ComplexMethodMatcher(),
            getTracerName(), getNameParameter(),
            theFlag));
    }
}
