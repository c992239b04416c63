/*
 * Holds the class name and flag of one parsed line. When applied, it fetches the flag's
 * TracerGroupBuilder from the settings builder and adds a DGExactClassMatcher for that class. It
 * differs from the inheritance directives only in the matcher class it creates.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * IdentifyClassAs: the flag matches the named class.
 */
public final class IdentifyExactClassDirective extends ADirective
{
    private final IClassName fClassName;
    private final FlagName fFlagName;

    public IdentifyExactClassDirective(String source, int lineNumber,
        IClassName className,
        FlagName flagName)
    {
        super(source, lineNumber);
        fClassName = className;
        fFlagName = flagName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        builder.getTracerGroupBuilder(fFlagName).addClassMatcher(new DGExactClassMatcher(fClassName));
    }
}
