package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Trace class that represents a setTracerClassMapping command.
 */
public final class SetTracerClassMappingDirective extends ADirective {

    private final TracerName fTracerName;

    private final IClassName fTracerClass;

    /**
     * Stored as given, with no null check, and passed on together with the tracer class in a
     * single call.
     */
    private final IClassName fValidationClass;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber line number where the command is specified
     * @param tracerName       the short name of the tracer
     * @param tracerClass      the name of the tracer class
     * @param validationClass  the name of the tracer validation class
     */
    public SetTracerClassMappingDirective(final String sourceFileName, final int sourceLineNumber,
        final TracerName tracerName, final IClassName tracerClass, final IClassName validationClass) {

        super(sourceFileName, sourceLineNumber);

        fTracerName = tracerName;
        fTracerClass = tracerClass;
        fValidationClass = validationClass;
    }

    private TracerName getTracerName() {
        return fTracerName;
    }

    private IClassName getTracerClass() {
        return fTracerClass;
    }

    private IClassName getValidationClass() {
        return fValidationClass;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Goes into the builder's shared tracer class mapping, keyed by the tracer's short name.
        // The same mapping also receives the ordering and parameter directives.
        builder.getTracerClassMapping()
            .addMapping(getTracerName(), getTracerClass(), getValidationClass());
    }
}
