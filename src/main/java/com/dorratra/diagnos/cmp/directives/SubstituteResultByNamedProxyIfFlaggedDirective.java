/*
 * Holds a flag, the method whose result is intercepted, and a substituter name. When applied, it
 * adds a SubstituteResultByNamedProxyTransformationBuilder tied to the flag's group builder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteResultByNamedProxyTransformationBuilder;
import com.dorratra.util.classfile.IMethodName;

/**
 * SubstituteResultByNamedProxyIfFlagged: the object a method returns is handed to the substituter of the given name, in the classes the flag matches.
 */
public final class SubstituteResultByNamedProxyIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final IMethodName fSourceMethod;
    /**
     * The substituter is kept as a plain string, and nothing here checks that it names anything;
     * the transformation builder receives it unchanged.
     */
    private final String fSubstituterName;

    public SubstituteResultByNamedProxyIfFlaggedDirective(String source, int lineNumber,
        FlagName flagName,
        IMethodName sourceMethod,
        String substituterName)
    {
        super(source, lineNumber);
        fFlagName = flagName;
        fSourceMethod = sourceMethod;
        fSubstituterName = substituterName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        builder.addTransformation(new SubstituteResultByNamedProxyTransformationBuilder(builder.getTracerGroupBuilder(fFlagName), fSourceMethod, fSubstituterName));
    }
}
