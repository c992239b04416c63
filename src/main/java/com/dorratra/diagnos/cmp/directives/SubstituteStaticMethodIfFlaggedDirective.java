/*
 * Holds a flag and two fully qualified method names. When applied, it adds a
 * SubstituteStaticMethodTransformationBuilder whose first argument is the flag's group builder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticMethodTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;

/**
 * SubstituteStaticMethodIfFlagged: as SubstituteStaticMethod:, in the classes the flag matches.
 */
public final class SubstituteStaticMethodIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final FullyQualifiedMethodName fSourceMethod;
    private final FullyQualifiedMethodName fSubstituteMethod;

    public SubstituteStaticMethodIfFlaggedDirective(String source, int lineNumber,
        FlagName flagName,
        FullyQualifiedMethodName sourceMethod,
        FullyQualifiedMethodName substituteMethod)
    {
        super(source, lineNumber);
        fFlagName = flagName;
        fSourceMethod = sourceMethod;
        fSubstituteMethod = substituteMethod;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        // The group builder is fetched at apply time; this extra first argument is all that sets
        // this call apart from the unflagged static-method directive.
        builder.addTransformation(new SubstituteStaticMethodTransformationBuilder(builder.getTracerGroupBuilder(fFlagName), fSourceMethod, fSubstituteMethod));
    }
}
