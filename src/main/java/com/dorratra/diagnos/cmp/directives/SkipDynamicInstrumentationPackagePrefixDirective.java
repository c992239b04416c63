package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * Trace class that represents a SkipDynamicInstrumentationPackagePrefix command.
 */
public final class SkipDynamicInstrumentationPackagePrefixDirective extends ADirective {

    private final IPackagePrefix fPackagePrefix;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param packagePrefix        prefix of the package in question
     */
    public SkipDynamicInstrumentationPackagePrefixDirective(final String sourceFileName, final int sourceLineNumber,
        final IPackagePrefix packagePrefix) {

        super(sourceFileName, sourceLineNumber);

        fPackagePrefix = packagePrefix;
    }

    private IPackagePrefix getPackagePrefix() {
        return fPackagePrefix;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Dynamic-instrumentation variant taking a package prefix rather than a whole package
        // name. It is separate from the SkipDynamicInstrumentationPackage entry.
        builder.getFilterBuilder().skipDynamicInstrumentationPackagePrefix(getPackagePrefix());
    }
}
