/*
 * Holds a flag-driven directive with a numeric threshold. applyToSettings looks up the
 * TracerGroupBuilder for the stored flag and takes its class matcher. It pairs that matcher with
 * an AllExceptConstructorsMethodMatcher in a new MethodTracerBuilder, then passes the threshold as
 * decimal text and the group as the final argument. The exact-class threshold directive uses the
 * same argument order but supplies no group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public final class TraceAllMethodsWithThresholdIfFlaggedDirective
    extends ADirective
{
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;
    /**
     * Any int is accepted here; it is converted to text only when settings are applied.
     */
    private final int fThreshold;

    public TraceAllMethodsWithThresholdIfFlaggedDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final FlagName        aFlagName,
        final TracerName      aTracerName,
        final String          aNameParameter,
        final int             aThreshold
    )
    {
        super(aSource, aLineNumber);

        fFlagName      = aFlagName;
        fTracerName    = aTracerName;
        fNameParameter = aNameParameter;
        fThreshold     = aThreshold;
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

    private int getThreshold()
    {
        return fThreshold;
    }

    protected void applyToSettings
    (
        final CompilerSettingsBuilder aBuilder
    )
    {
        // The group provides the class matcher and is also attached to the tracer, so classes are
        // chosen by whatever matcher this flag's group holds.
        final TracerGroupBuilder theFlag =
            aBuilder.getTracerGroupBuilder(getFlagName());

        // The threshold text comes before the group, e.g. a threshold of 20 goes in as "20"
        // followed by theFlag.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            theFlag.getClassMatcher(),
            new AllExceptConstructorsMethodMatcher(),
            getTracerName(), getNameParameter(),
            String.valueOf(getThreshold()),
            theFlag));
    }
}
