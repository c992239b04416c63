/*
 * Has no arguments beyond its source and line. Each application adds a fresh
 * ThrowExceptionTransformationBuilder, so each such directive line adds its own transformation.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ThrowExceptionTransformationBuilder;

/**
 * InstrumentPoint: ThrowException: every athrow calls the trace class's thrown-exception hook.
 */
public final class ThrowExceptionDirective extends ADirective
{

    public ThrowExceptionDirective(String source, int lineNumber)
    {
        super(source, lineNumber);
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        builder.addTransformation(new ThrowExceptionTransformationBuilder());
    }
}
