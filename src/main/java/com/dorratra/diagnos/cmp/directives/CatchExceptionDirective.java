/*
 * Argument-free directive that adds a new catch-exception transformation builder to the compiler
 * settings each time it is applied.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.CatchExceptionTransformationBuilder;

/**
 * Enables catching of exceptions debugging point.
 */
public final class CatchExceptionDirective extends ADirective {

    public CatchExceptionDirective(String source,int lineNumber) {
        super(source,lineNumber);
    }

    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTransformation(new CatchExceptionTransformationBuilder());
    }

}
