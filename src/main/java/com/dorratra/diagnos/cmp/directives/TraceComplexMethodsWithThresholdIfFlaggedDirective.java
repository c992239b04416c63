/*
 * Holds a flag-driven directive that pairs a ComplexMethodMatcher with a numeric threshold.
 * applyToSettings looks up the flag's TracerGroupBuilder and uses its class matcher. It registers
 * a MethodTracerBuilder whose arguments end with the threshold as decimal text and then the group.
 * It is the same order as TraceAllMethodsWithThresholdIfFlaggedDirective, with only the method
 * matcher changed.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.ComplexMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public final class TraceComplexMethodsWithThresholdIfFlaggedDirective
    extends ADirective
{
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;
    /**
     * Kept as an int with no range check; any value, zero or negative included, is passed on once
     * converted.
     */
    private final int fThreshold;

    public TraceComplexMethodsWithThresholdIfFlaggedDirective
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
        // The flag's group decides which classes are considered, and the tracer belongs to it.
        final TracerGroupBuilder theFlag =
            aBuilder.getTracerGroupBuilder(getFlagName());

        // The threshold becomes text via String.valueOf, e.g. 15 becomes "15", and sits just
        // before the group; swapping their order would pass a String where the group is expected.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            theFlag.getClassMatcher(),
            new ComplexMethodMatcher(),
            getTracerName(), getNameParameter(),
            String.valueOf(getThreshold()), theFlag));
    }
}
