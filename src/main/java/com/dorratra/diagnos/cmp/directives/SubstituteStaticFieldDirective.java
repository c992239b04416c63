/*
 * Holds two fully qualified field names, the field to replace and its substitute. When applied, it
 * adds a SubstituteStaticFieldTransformationBuilder with no tracer group, so the replacement is
 * not tied to any flag.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticFieldTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedFieldName;

/**
 * SubstituteStaticField: reads and writes of one static field go to another.
 */
public final class SubstituteStaticFieldDirective extends ADirective
{
    private final FullyQualifiedFieldName fSourceField;
    private final FullyQualifiedFieldName fSubstituteField;

    public SubstituteStaticFieldDirective(String source, int lineNumber,
        FullyQualifiedFieldName sourceField,
        FullyQualifiedFieldName substituteField)
    {
        super(source, lineNumber);
        fSourceField = sourceField;
        fSubstituteField = substituteField;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        // The two-argument constructor is the unflagged form; the IfFlagged directive passes a
        // group builder first.
        builder.addTransformation(new SubstituteStaticFieldTransformationBuilder(fSourceField, fSubstituteField));
    }
}
