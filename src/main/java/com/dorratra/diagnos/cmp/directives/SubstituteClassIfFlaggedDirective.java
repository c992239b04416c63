/*
 * Holds a flag, a source class name and a substitute class name. When applied, it adds a
 * SubstituteClassTransformationBuilder bound to the flag's group, so the substitution is limited
 * to that flag.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteClassTransformationBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * SubstituteClassIfFlagged: as SubstituteClass:, in the classes the flag matches.
 */
public final class SubstituteClassIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final IClassName fSourceClassName;
    private final IClassName fSubstituteClassName;

    public SubstituteClassIfFlaggedDirective(String source, int lineNumber,
        FlagName flagName,
        IClassName sourceClassName,
        IClassName substituteClassName)
    {
        super(source, lineNumber);
        fFlagName = flagName;
        fSourceClassName = sourceClassName;
        fSubstituteClassName = substituteClassName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        // The group builder is looked up at apply time and passed as the first argument; this is
        // the only difference from the unflagged SubstituteClass directive.
        builder.addTransformation(new SubstituteClassTransformationBuilder(builder.getTracerGroupBuilder(fFlagName), fSourceClassName, fSubstituteClassName));
    }
}
