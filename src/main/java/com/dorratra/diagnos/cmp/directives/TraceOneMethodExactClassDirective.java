/*
 * Holds a directive that traces one named method of one named class. Applying it registers a
 * MethodTracerBuilder that pairs a DGExactClassMatcher built from the stored class name with a
 * NamedMethodMatcher built from the stored method name. The tracer name and name parameter come
 * after the matchers. No flag group or threshold is involved.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodExactClassDirective extends ADirective
{
    private final IClassName fClassName;
    /**
     * Only reaches NamedMethodMatcher; how overloads or signatures are handled is up to that
     * matcher.
     */
    private final IMethodName fMethodName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceOneMethodExactClassDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final IClassName      aClassName,
        final IMethodName     aMethodName,
        final TracerName      aTracerName,
        final String          aNameParameter
    )
    {
        super(aSource, aLineNumber);

        fClassName     = aClassName;
        fMethodName    = aMethodName;
        fTracerName    = aTracerName;
        fNameParameter = aNameParameter;
    }

    private IClassName getClassName()
    {
        return fClassName;
    }

    private IMethodName getMethodName()
    {
        return fMethodName;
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
        // Both matchers are rebuilt from the stored names on every call, and the tracer carries
        // ADirective's source and line number.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            new DGExactClassMatcher(getClassName()),
            new NamedMethodMatcher(getMethodName()),
            getTracerName(), getNameParameter()));
    }
}
