package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.util.classfile.IMethodName;

/**
 * Trace class that represents a SkipMethodForFlag command.
 */
public final class SkipMethodForFlagDirective extends ADirective {

    private final IMethodName fMethodName;

    private FlagName fFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param flagName         name of the flag in question
     * @param methodName       name of the method in question
     */
    public SkipMethodForFlagDirective(final String sourceFileName, final int sourceLineNumber, final FlagName flagName,
        final IMethodName methodName) {

        super(sourceFileName, sourceLineNumber);

        fFlagName = flagName;
        fMethodName = methodName;
    }

    private IMethodName getMethodName() {
        return fMethodName;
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
        // No class is given here. The name matcher goes to the flag's tracer group, where
        // SkipMethodForClass pairs it with one class on the filter builder.
        TracerGroupBuilder flagBuilder = builder.getTracerGroupBuilder(getFlagName());
        // A new NamedMethodMatcher is built for each call.
        flagBuilder.skipInstrumentationInMethod(new NamedMethodMatcher(getMethodName()));
    }
}
