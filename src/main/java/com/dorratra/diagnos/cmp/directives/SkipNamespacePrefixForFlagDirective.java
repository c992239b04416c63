package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGGlobClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * Trace class that represents a SkipNamespacePrefixForFlag command.
 */
public final class SkipNamespacePrefixForFlagDirective extends ADirective {

    private final IPackagePrefix fNamespacePrefix;

    private final FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param namespacePrefix  prefix of the namespace in question
     * @param flagName         name of the flag in question
     */
    public SkipNamespacePrefixForFlagDirective(final String sourceFileName, final int sourceLineNumber,
        final IPackagePrefix namespacePrefix, final FlagName flagName) {

        super(sourceFileName, sourceLineNumber);

        fNamespacePrefix = namespacePrefix;
        fFlagName = flagName;
    }

    private IPackagePrefix getNamespacePrefix() {
        return fNamespacePrefix;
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
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());

        // Builds the glob from the prefix's string form with a wildcard appended. For example, a
        // prefix that prints as com.acme. gives com.acme.*.
        final String pattern = getNamespacePrefix() + "*";

        // The schema policy is read from the builder's personality at apply time rather than fixed
        // here, and the glob matcher receives it.
        final IClassSchemaPolicy schemaPolicy = builder.getPersonality().getClassSchemaPolicy();

        IClassMatcher classMatcher = new DGGlobClassMatcher(pattern, schemaPolicy);

        // Attached to the flag's tracer group like the other matcher-based ForFlag skips, not to
        // the filter builder.
        tracerGroupBuilder.skipInstrumentationInMatchingClasses(classMatcher);
    }
}
