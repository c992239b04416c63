package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;

/**
 * Trace class that represents a setTracerParameter command.
 */
public final class SetTracerParameterDirective extends ADirective {

    private final TracerName fTracerName;

    private final String fParameterKey;

    /**
     * Key and value are plain strings passed on as given. Empty or null values are not rejected
     * here.
     */
    private final String fParameterValue;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber line number where the command is specified
     * @param tracerName       the short name of the tracer
     * @param parameterKey     the key for parameters
     * @param parameterValue   the value for parameters
     */
    public SetTracerParameterDirective(final String sourceFileName, final int sourceLineNumber,
        final TracerName tracerName, final String parameterKey, final String parameterValue) {

        super(sourceFileName, sourceLineNumber);

        fTracerName = tracerName;
        fParameterKey = parameterKey;
        fParameterValue = parameterValue;
    }

    private TracerName getTracerName() {
        return fTracerName;
    }

    private String getParameterKey() {
        return fParameterKey;
    }

    private String getParameterValue() {
        return fParameterValue;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Each directive supplies exactly one key and value for one tracer name in the shared
        // tracer class mapping.
        builder.getTracerClassMapping()
            .addParameter(getTracerName(), getParameterKey(), getParameterValue());
    }
}
