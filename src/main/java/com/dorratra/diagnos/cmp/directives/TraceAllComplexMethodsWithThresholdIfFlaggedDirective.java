/*
 * Holds a flag, a tracer name, a name parameter and an integer threshold. When applied, it adds a
 * MethodTracerBuilder that uses the flag's class matcher and a ComplexMethodMatcher(true), and it
 * passes the threshold on as text.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.ComplexMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

/**
 * TraceAllComplexMethodsWithThresholdIfFlagged: as TraceComplexMethodsWithThresholdIfFlagged:, but restricted methods count as complex too.
 */
public final class TraceAllComplexMethodsWithThresholdIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;
    private final int fThreshold;

    public TraceAllComplexMethodsWithThresholdIfFlaggedDirective(String source, int lineNumber,
        FlagName flagName,
        TracerName tracerName,
        String nameParameter,
        int threshold)
    {
        super(source, lineNumber);
        fFlagName = flagName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
        fThreshold = threshold;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        TracerGroupBuilder flag = builder.getTracerGroupBuilder(fFlagName);
        // The threshold becomes its decimal string, so 25 is sent as "25", placed between the name
        // parameter and the group builder. A negative value such as -1 is sent as "-1" without any
        // check here.
        builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), flag.getClassMatcher(), new ComplexMethodMatcher(true),
            fTracerName, fNameParameter, String.valueOf(fThreshold), flag));
    }
}
