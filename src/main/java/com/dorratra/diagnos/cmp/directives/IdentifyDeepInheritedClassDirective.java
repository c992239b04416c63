/*
 * Stores the class name and flag from one parsed line; nothing is checked when it is built. When
 * applied, it looks up the flag's TracerGroupBuilder and adds a new DGDeepInheritedClassMatcher
 * for the class to it.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGDeepInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * IdentifyDeepInheritedAs: the flag matches every class that inherits from the named class.
 */
public final class IdentifyDeepInheritedClassDirective extends ADirective
{
    private final IClassName fClassName;
    private final FlagName fFlagName;

    public IdentifyDeepInheritedClassDirective(String source, int lineNumber,
        IClassName className,
        FlagName flagName)
    {
        super(source, lineNumber);
        fClassName = className;
        fFlagName = flagName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        // The builder lookup happens at apply time, so the flag is resolved only then.
        builder.getTracerGroupBuilder(fFlagName).addClassMatcher(new DGDeepInheritedClassMatcher(fClassName));
    }
}
