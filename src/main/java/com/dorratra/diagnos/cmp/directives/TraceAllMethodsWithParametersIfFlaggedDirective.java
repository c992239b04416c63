/*
 * Holds a flag-driven directive that works like TraceAllMethodsIfFlaggedDirective. applyToSettings
 * looks up the TracerGroupBuilder for the stored flag. It then registers a MethodTracerBuilder
 * using that group's class matcher, an AllExceptConstructorsMethodMatcher, the tracer name, the
 * name parameter and the group. It adds a trailing true argument on top of these.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public class TraceAllMethodsWithParametersIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAllMethodsWithParametersIfFlaggedDirective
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
        // Looked up at apply time, so the group must be obtainable from the builder by the time
        // this directive is applied.
        final TracerGroupBuilder theFlag =
            aBuilder.getTracerGroupBuilder(getFlagName());

        // The trailing true is the only thing that separates this tracer from the one
        // TraceAllMethodsIfFlaggedDirective registers; what it switches on is decided inside
        // MethodTracerBuilder.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            theFlag.getClassMatcher(),
            new AllExceptConstructorsMethodMatcher(),
            getTracerName(), getNameParameter(),
            theFlag, true));
    }
}
