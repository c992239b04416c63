/*
 * Holds a package prefix and a flag. When applied, it gives the prefix to that flag's
 * TracerGroupBuilder rather than to the global filter, so only tracers of this group are affected
 * and other flags still instrument the package.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * SkipPackagePrefixForFlag: the flag's tracers skip packages starting with the prefix.
 */
public final class SkipPackagePrefixForFlagDirective extends ADirective
{
    private final IPackagePrefix fPackagePrefix;
    private final FlagName fFlagName;

    public SkipPackagePrefixForFlagDirective(String source, int lineNumber,
        IPackagePrefix packagePrefix,
        FlagName flagName)
    {
        super(source, lineNumber);
        fPackagePrefix = packagePrefix;
        fFlagName = flagName;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        builder.getTracerGroupBuilder(fFlagName).skipInstrumentationInPackagePrefix(fPackagePrefix);
    }
}
