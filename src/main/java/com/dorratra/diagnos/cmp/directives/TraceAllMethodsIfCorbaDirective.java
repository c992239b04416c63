/*
 * Holds a directive that carries no class name of its own. Applying it registers one
 * MethodTracerBuilder whose class choice is left to a DGCorbaClassMatcher, paired with an
 * AllExceptConstructorsMethodMatcher, under the stored tracer name and name parameter. The tracer
 * is given ADirective's source and line number, so it carries the same origin as the directive.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGCorbaClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public final class TraceAllMethodsIfCorbaDirective extends ADirective
{
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAllMethodsIfCorbaDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final TracerName      aTracerName,
        final String          aNameParameter
    )
    {
        super(aSource, aLineNumber);

        fTracerName    = aTracerName;
        fNameParameter = aNameParameter;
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
        // The class matcher is built with no argument, so two instances of this directive differ
        // only in tracer name and name parameter.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            new DGCorbaClassMatcher(),
            new AllExceptConstructorsMethodMatcher(),
            getTracerName(), getNameParameter()));
    }
}
