/*
 * Holds a directive built around a named class. Applying it registers one MethodTracerBuilder that
 * combines a DGInheritedClassMatcher built from that name with an
 * AllExceptConstructorsMethodMatcher. It differs from TraceAllMethodsExactClassDirective only in
 * which class matcher wraps the stored name.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.AllExceptConstructorsMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

public final class TraceAllMethodsIfInheritsDirective extends ADirective
{
    /**
     * Given to DGInheritedClassMatcher at apply time; how classes are compared against it is
     * decided by that matcher, not here.
     */
    private final IClassName fClassName;
    private final TracerName fTracerName;
    private final String fNameParameter;

    public TraceAllMethodsIfInheritsDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final IClassName      aClassName,
        final TracerName      aTracerName,
        final String          aNameParameter
    )
    {
        super(aSource, aLineNumber);

        fClassName     = aClassName;
        fTracerName    = aTracerName;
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
        // Source and line number come from ADirective, so the registered tracer points back to
        // this directive's origin.
        aBuilder.addTracer(new MethodTracerBuilder(
            getSource(), getLineNumber(),
            new DGInheritedClassMatcher(getClassName()),
            new AllExceptConstructorsMethodMatcher(),
            getTracerName(), getNameParameter()));
    }
}
