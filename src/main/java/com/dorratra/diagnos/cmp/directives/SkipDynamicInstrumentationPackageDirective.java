package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackageName;

/**
 * Trace class that represents a SkipDynamicInstrumentationPackage command.
 */
public final class SkipDynamicInstrumentationPackageDirective extends ADirective {

    private final IPackageName fPackageName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param packageName        name of the package in question
     */
    public SkipDynamicInstrumentationPackageDirective(final String sourceFileName, final int sourceLineNumber,
        final IPackageName packageName) {

        super(sourceFileName, sourceLineNumber);

        fPackageName = packageName;
    }

    private IPackageName getPackageName() {
        return fPackageName;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Dynamic-instrumentation variant of skipPackage. It is separate from the entry
        // SkipPackageDirective records for the same package name.
        builder.getFilterBuilder().skipDynamicInstrumentationPackage(getPackageName());
    }
}
