package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;

/**
 * Trace class that represents a setTracerOrdering command.
 */
public final class SetTracerOrderingDirective extends ADirective {

    private final TracerName fTracerName;

    /**
     * Any int is accepted. Negative values and zero reach the mapping unchanged, since no range
     * check is made here.
     */
    private final int fOrdering;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber line number where the command is specified
     * @param tracerName       the short name of the tracer
     * @param ordering         ordering
     */
    public SetTracerOrderingDirective(final String sourceFileName, final int sourceLineNumber,
        final TracerName tracerName, final int ordering) {

        super(sourceFileName, sourceLineNumber);

        fTracerName = tracerName;
        fOrdering = ordering;
    }

    private TracerName getTracerName() {
        return fTracerName;
    }

    private int getOrdering() {
        return fOrdering;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Recorded in the shared tracer class mapping by tracer name, alongside the class,
        // validation class and parameter entries.
        builder.getTracerClassMapping().addOrdering(getTracerName(), getOrdering());
    }
}
