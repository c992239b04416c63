package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IPackageName;

/**
 * Trace class that represents a SkipPackageForFlag command.
 */
public final class SkipPackageForFlagDirective extends ADirective {

    private final IPackageName fPackageName;

    private final FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param packageName        name of the package in question
     * @param flagName         name of the flag in question
     */
    public SkipPackageForFlagDirective(final String sourceFileName, final int sourceLineNumber,
        final IPackageName packageName, final FlagName flagName) {

        super(sourceFileName, sourceLineNumber);

        fPackageName = packageName;
        fFlagName = flagName;
    }

    private IPackageName getPackageName() {
        return fPackageName;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Attached to the flag's tracer group rather than the filter builder. The filter-wide
        // counterpart is SkipPackageDirective.
        TracerGroupBuilder flagBuilder = builder.getTracerGroupBuilder(getFlagName());
        // Takes a whole package name; prefix-based skips for a flag go through
        // SkipNamespacePrefixForFlag as a glob.
        flagBuilder.skipInstrumentationInPackage(getPackageName());
    }
}
