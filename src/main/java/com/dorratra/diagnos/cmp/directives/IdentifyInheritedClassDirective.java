/*
 * Holds the class name and flag of one parsed line. When applied, it fetches the flag's
 * TracerGroupBuilder and adds a DGInheritedClassMatcher for the class. It mirrors the
 * deep-inheritance directive apart from the matcher class it creates.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * IdentifyInheritedAs: the flag matches the direct subclasses and implementers of the named class.
 */
public final class IdentifyInheritedClassDirective extends ADirective
{
    private final IClassName fClassName;
    private final FlagName fFlagName;

    public IdentifyInheritedClassDirective(String source, int lineNumber,
        IClassName className,
        FlagName flagName)
    {
        super(source, lineNumber);
        fClassName = className;
        fFlagName = flagName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        builder.getTracerGroupBuilder(fFlagName).addClassMatcher(new DGInheritedClassMatcher(fClassName));
    }
}
