/*
 * Holds two fully qualified method names, the method whose calls are replaced and its substitute.
 * When applied, it adds a SubstituteStaticMethodTransformationBuilder without a tracer group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticMethodTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;

/**
 * SubstituteStaticMethod: calls of one static method go to another.
 */
public final class SubstituteStaticMethodDirective extends ADirective
{
    private final FullyQualifiedMethodName fSourceMethod;
    private final FullyQualifiedMethodName fSubstituteMethod;

    public SubstituteStaticMethodDirective(String source, int lineNumber,
        FullyQualifiedMethodName sourceMethod,
        FullyQualifiedMethodName substituteMethod)
    {
        super(source, lineNumber);
        fSourceMethod = sourceMethod;
        fSubstituteMethod = substituteMethod;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        // The two-argument constructor means no flag limits where the substitution applies.
        builder.addTransformation(new SubstituteStaticMethodTransformationBuilder(fSourceMethod, fSubstituteMethod));
    }
}
