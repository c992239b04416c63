/*
 * Holds a flag and two fully qualified field names. When applied, it adds a
 * SubstituteStaticFieldTransformationBuilder with the flag's group builder as its first argument.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticFieldTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedFieldName;

/**
 * SubstituteStaticFieldIfFlagged: as SubstituteStaticField:, in the classes the flag matches.
 */
public final class SubstituteStaticFieldIfFlaggedDirective extends ADirective
{
    private final FlagName fFlagName;
    private final FullyQualifiedFieldName fSourceField;
    private final FullyQualifiedFieldName fSubstituteField;

    public SubstituteStaticFieldIfFlaggedDirective(String source, int lineNumber,
        FlagName flagName,
        FullyQualifiedFieldName sourceField,
        FullyQualifiedFieldName substituteField)
    {
        super(source, lineNumber);
        fFlagName = flagName;
        fSourceField = sourceField;
        fSubstituteField = substituteField;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        // The group builder is fetched when the directive is applied, and it is the only argument
        // that separates this call from the unflagged static-field directive.
        builder.addTransformation(new SubstituteStaticFieldTransformationBuilder(builder.getTracerGroupBuilder(fFlagName), fSourceField, fSubstituteField));
    }
}
