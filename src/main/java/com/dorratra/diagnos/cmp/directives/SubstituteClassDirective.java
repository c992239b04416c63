/*
 * Holds a source class name and a substitute class name. When applied, it adds a
 * SubstituteClassTransformationBuilder to the settings builder, with no tracer group involved.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteClassTransformationBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * SubstituteClass: references to the source class are replaced by the substitute class.
 */
public final class SubstituteClassDirective extends ADirective
{
    private final IClassName fSourceClassName;
    private final IClassName fSubstituteClassName;

    public SubstituteClassDirective(String source, int lineNumber,
        IClassName sourceClassName,
        IClassName substituteClassName)
    {
        super(source, lineNumber);
        fSourceClassName = sourceClassName;
        fSubstituteClassName = substituteClassName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        // The two-argument constructor is used; the flagged directive passes a group builder
        // first, which is what limits its scope.
        builder.addTransformation(new SubstituteClassTransformationBuilder(fSourceClassName, fSubstituteClassName));
    }
}
