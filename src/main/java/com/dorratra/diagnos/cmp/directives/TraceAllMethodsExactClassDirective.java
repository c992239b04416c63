/*
 * Holds a directive that traces the methods of one named class. The constructor only stores its
 * arguments. Nothing is built until applyToSettings runs, and that call registers a single
 * MethodTracerBuilder pairing a DGExactClassMatcher for the stored class with an
 * AllExceptConstructorsMethodMatcher. The source and line number kept by ADirective travel with
 * the tracer.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

public final class TraceAllMethodsExactClassDirective extends ADirective
{
    private final IClassName fClassName;
    private final TracerName fTracerName;
    /**
     * Handed to the tracer builder unchanged, right after the tracer name; this class never reads
     * its contents.
     */
    private final String fNameParameter;

    public TraceAllMethodsExactClassDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final IClassName      aClassName,
        final TracerName      aTracerName,
        final String          aNameParameter
    )
    {
        super(aSource, aLineNumber);

        fClassName    = aClassName;
        fTracerName   = aTracerName;
        fNameParameter = aNameParameter;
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

    protected void applyToSettings
    (
        final CompilerSettingsBuilder aBuilder
    )
    {
        // Both matchers are created fresh on each call instead of being held in fields, so the
        // directive itself keeps only the plain values it was constructed with.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),

            new DGExactClassMatcher(getClassName()),

            new AllExceptConstructorsMethodMatcher(),

            getTracerName(), getNameParameter()));
    }
}
