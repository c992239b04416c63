/*
 * On apply, optionally declares and enables the flag's tracer group, then adds one
 * DynamicMethodTracerBuilder that matches exactly the named class and method. The builder receives
 * the group or null, the label, and the calling class and method. Export passes the same fields
 * plus true to the callback, so applying and exporting describe the same tracer. It differs from
 * the IfInherits variant only in the class matcher.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicMethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * ConditionallyTraceOneMethodWithLabelOfClass: as TraceOneMethodWithLabelOfClass:, with the calling class and method
 * the tracer is conditional on, which go into the tracer parameters and the export.
 */
public final class ConditionallyTraceOneMethodExactClassLabeledDirective extends ADirective implements IExportableDirective
{
    /**
     * The class is used twice: once for the exact matcher and once as its own name in the tracer
     * parameters.
     */
    private final IClassName fClassName;
    private final IMethodName fMethodName;
    private final TracerName fTracerName;
    private final String fNameParameter;
    private final String fLabel;
    /** May be null: then no group is declared and the tracer has none. */
    private final FlagName fFlagName;
    /**
     * The calling class and method make the tracer conditional. They go unchanged into both the
     * tracer builder and the export.
     */
    private final IClassName fCallingClassName;
    private final IMethodName fCallingMethodName;

    public ConditionallyTraceOneMethodExactClassLabeledDirective(String source, int lineNumber, IClassName className, IMethodName methodName,
        TracerName tracerName, String nameParameter, String label, FlagName flagName, IClassName callingClassName,
        IMethodName callingMethodName)
    {
        super(source, lineNumber);
        fClassName = className;
        fMethodName = methodName;
        fTracerName = tracerName;
        fNameParameter = nameParameter;
        fLabel = label;
        fFlagName = flagName;
        fCallingClassName = callingClassName;
        fCallingMethodName = callingMethodName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        TracerGroupBuilder flag = null;
        // Only a given flag fetches the group. Marking it declared and enabled on every apply
        // means this directive always leaves its group switched on.
        if (fFlagName != null)
        {
            flag = builder.getTracerGroupBuilder(fFlagName);
            flag.setDeclared(true);
            flag.setEnabled(true);
        }
        // The fixed false and true and the repeated fClassName are this directive's constant
        // tracer arguments. Only DGExactClassMatcher sets it apart from the IfInherits variant.
        builder.addTracer(new DynamicMethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(fClassName),
            new NamedMethodMatcher(fMethodName), fTracerName, fNameParameter, flag, fLabel, false, true, fClassName,
            fCallingClassName, fCallingMethodName));
    }

    public void IExportableDirective_export(IExportDirectiveCallback callback)
    {
        // fFlagName is exported even when null, so the callback must accept a missing flag.
        callback.export(getSource(), fFlagName, fClassName, fMethodName, fTracerName, fNameParameter, fLabel, true,
            fCallingClassName, fCallingMethodName);
    }
}
