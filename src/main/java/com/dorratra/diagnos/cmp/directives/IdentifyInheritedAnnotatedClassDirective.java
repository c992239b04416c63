/*
 * Stores a class name and flag from one parsed line. When applied, it adds a
 * DGInheritedAnnotationClassMatcher built from that name to the flag's TracerGroupBuilder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedAnnotationClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * IdentifyInheritedAnnotatedClassAs: the flag matches classes that inherit the named annotation.
 */
public final class IdentifyInheritedAnnotatedClassDirective extends ADirective
{
    private final IClassName fClassName;
    private final FlagName fFlagName;

    public IdentifyInheritedAnnotatedClassDirective(String source, int lineNumber,
        IClassName className,
        FlagName flagName)
    {
        super(source, lineNumber);
        fClassName = className;
        fFlagName = flagName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        // fClassName is handed to the annotation matcher, so here it names the annotation type
        // rather than a superclass.
        builder.getTracerGroupBuilder(fFlagName).addClassMatcher(new DGInheritedAnnotationClassMatcher(fClassName));
    }
}
