/*
 * Holds a directive whose class selection comes from a named flag instead of a class name.
 * applyToSettings first asks the settings builder for that flag's TracerGroupBuilder. It then
 * registers a MethodTracerBuilder that uses the group's class matcher with an
 * AllExceptConstructorsMethodMatcher, and passes the group itself as the last argument. The lookup
 * happens only when settings are applied, never in the constructor.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public final class TraceAllMethodsIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAllMethodsIfFlaggedDirective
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
        // One lookup supplies both the class matcher and the group handed to the tracer, so the
        // tracer's class choice and its group membership cannot drift apart.
        final TracerGroupBuilder theFlag =
            aBuilder.getTracerGroupBuilder(getFlagName());

        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            theFlag.getClassMatcher(),
            new AllExceptConstructorsMethodMatcher(),
            getTracerName(), getNameParameter(),
            theFlag));
    }
}
