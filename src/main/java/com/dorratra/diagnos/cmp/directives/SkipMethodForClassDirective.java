package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Trace class that represents a SkipMethodForClass command.
 */
public final class SkipMethodForClassDirective extends ADirective {

    private final IClassName fClassName;

    /**
     * Name of the method to skip within the given class.
     */
    private IMethodName fMethodName;

    /**
     * Constructor.
     *
     * @param sourceFileName   source file name where the command is specified
     * @param sourceLineNumber source line number where the command is specified
     * @param className        name of the class in question
     * @param methodName       name of the method in question
     */
    public SkipMethodForClassDirective(final String sourceFileName, final int sourceLineNumber,
        final IClassName className, final IMethodName methodName) {

        super(sourceFileName, sourceLineNumber);

        fClassName = className;
        fMethodName = methodName;
    }

    private IClassName getClassName() {
        return fClassName;
    }

    private IMethodName getMethodName() {
        return fMethodName;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // The matcher is built from the method name alone.
        final IMethodMatcher methodMatcher = new NamedMethodMatcher(getMethodName());
        // Registered on the filter builder together with one class name, so it is not tied to any
        // flag. SkipMethodForFlag takes a flag instead of a class.
        builder.getFilterBuilder().skipMethodForClass(getClassName(), methodMatcher);
    }
}
