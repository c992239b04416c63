/*
 * Holds only a flag. When applied, it gives that flag's TracerGroupBuilder a new
 * StaticMethodMatcher as a method to skip, so each application adds its own matcher instance.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.StaticMethodMatcher;

/**
 * SkipStaticMethodsForFlag: the flag's tracers skip static methods.
 */
public final class SkipStaticMethodsForFlagDirective extends ADirective
{
    private final FlagName fFlagName;

    public SkipStaticMethodsForFlagDirective(String source, int lineNumber,
        FlagName flagName)
    {
        super(source, lineNumber);
        fFlagName = flagName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        builder.getTracerGroupBuilder(fFlagName).skipInstrumentationInMethod(new StaticMethodMatcher());
    }
}
