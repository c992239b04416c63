/*
 * Holds a directive that traces one named class with a numeric threshold attached. Applying it
 * registers a MethodTracerBuilder with a DGExactClassMatcher for the stored class and an
 * AllExceptConstructorsMethodMatcher. The threshold is passed as text after the tracer name and
 * name parameter. No flag group is involved.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

public final class TraceAllMethodsWithThresholdExactClassDirective
    extends ADirective
{
    private final IClassName fClassName;
    private final TracerName fTracerName;
    private final String fNameParameter;
    /**
     * Stored as an int but only ever handed on as its decimal text; the constructor accepts any
     * value without a range check.
     */
    private final int fThreshold;

    public TraceAllMethodsWithThresholdExactClassDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final IClassName      aClassName,
        final TracerName      aTracerName,
        final String          aNameParameter,
        final int             aThreshold
    )
    {
        super(aSource, aLineNumber);

        fClassName     = aClassName;
        fTracerName    = aTracerName;
        fNameParameter = aNameParameter;
        fThreshold     = aThreshold;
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

    private int getThreshold()
    {
        return fThreshold;
    }

    protected void applyToSettings
    (
        final CompilerSettingsBuilder aBuilder
    )
    {
        // String.valueOf gives the plain decimal form, e.g. 500 becomes "500" and -1 becomes "-1",
        // so zero and negative thresholds reach the tracer builder as they are.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            new DGExactClassMatcher(getClassName()),
            new AllExceptConstructorsMethodMatcher(),
            getTracerName(), getNameParameter(),
            String.valueOf(getThreshold())));
    }
}
