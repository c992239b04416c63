/*
 * Holds a directive for one method of one exact class that also carries a label and an optional
 * flag. It serves two paths. applyToSettings registers a DynamicMethodTracerBuilder, first
 * declaring and enabling the flag's TracerGroupBuilder when a flag was given.
 * IExportableDirective_export hands the same stored values to a callback instead of a builder. The
 * constructor takes the flag as its last argument, after the label.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicMethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodExactClassLabeledDirective extends ADirective
    implements IExportableDirective
{
    private final IClassName fClassName;
    private final IMethodName fMethodName;
    private final TracerName fTracerName;
    /**
     * May be null; null means no group is looked up and the tracer is registered without one.
     */
    private final FlagName fTracerFlag;
    private final String fNameParameter;
    /**
     * Passed through unchanged both to the tracer builder and to the export callback.
     */
    private final String fLabel;

    public TraceOneMethodExactClassLabeledDirective
    (
        final String          aSource,
        final int             aLineNumber,
        final IClassName      aClassName,
        final IMethodName     aMethodName,
        final TracerName      aTracerName,
        final String          aNameParameter,
        final String          aLabel,
        final FlagName        aTracerGroup
    )
    {
        super(aSource, aLineNumber);

        fClassName     = aClassName;
        fMethodName    = aMethodName;
        fTracerName    = aTracerName;
        fNameParameter = aNameParameter;
        fLabel         = aLabel;
        fTracerFlag   = aTracerGroup;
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

    private String getLabel()
    {
        return fLabel;
    }

    protected void applyToSettings
    (
        final CompilerSettingsBuilder aBuilder
    )
    {
        // Starts as null so that, without a flag, the tracer builder receives a null group instead
        // of a looked-up one.
        TracerGroupBuilder theFlag = null;

        // Unlike the other flagged directives here, which only read a group, this one marks the
        // group declared and enabled itself before the tracer is added.
        if (fTracerFlag != null)
        {
            theFlag = aBuilder.getTracerGroupBuilder(fTracerFlag);

            theFlag.setDeclared(true);
            theFlag.setEnabled(true);
        }

        // The stored class name goes in twice: wrapped in the exact-class matcher and as the raw
        // final argument. The label, false and true sit between the group and that name.
        aBuilder.addTracer(new DynamicMethodTracerBuilder(
            getSource(), getLineNumber(),
            new DGExactClassMatcher(getClassName()),
            new NamedMethodMatcher(getMethodName()),
            getTracerName(), getNameParameter(),
            theFlag, getLabel(), false, true,
            fClassName));
    }

    public void IExportableDirective_export
    (
        final IExportDirectiveCallback aCallback
    )
    {
        // The line number is not exported, only the source. The flag is passed even when it is
        // null, and the true and the two trailing nulls are fixed for every instance.
        aCallback.export
        (
            getSource(),

            fTracerFlag,

            getClassName(),
            getMethodName(),
            getTracerName(),

            getNameParameter(),
            getLabel(),

            true,

            null, null
        );
    }
}
