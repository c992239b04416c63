/*
 * Holds one package prefix. When applied, it passes the prefix to the settings builder's filter
 * builder rather than to any tracer group, so the skip does not depend on a flag.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * SkipPackagePrefix: no class in a package starting with the prefix is instrumented.
 */
public final class SkipPackagePrefixDirective extends ADirective
{
    private final IPackagePrefix fPackagePrefix;

    public SkipPackagePrefixDirective(String source, int lineNumber,
        IPackagePrefix packagePrefix)
    {
        super(source, lineNumber);
        fPackagePrefix = packagePrefix;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        builder.getFilterBuilder().skipPackagePrefix(fPackagePrefix);
    }
}
