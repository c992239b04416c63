package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeObjectCreationTransformationBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Trace class that represents a NoticeObjectCreationIfFlag command.
 */
public final class NoticeObjectCreationIfFlaggedDirective extends ADirective {

    /**
     * Name of the flag whose tracer group is marked name-matching-only and tied to the
     * object-creation transformation.
     */
    private final FlagName fFlagName;

    private final IClassName fEventNoticingClass;

    /**
     * Null when built with the four-argument constructor, or when the five-argument one is given
     * null.
     */
    private final FlagName fScopeFlagName;

    /**
     * Constructor.
     *
     * @param sourceFileName     source file name where the command is specified
     * @param sourceLineNumber   source line number where the command is specified
     * @param flagName           name of the flag in question
     * @param eventNoticingClass class that notices the object creation
     *
     * @throws InvalidDirectiveException directive specification is invalid
     */
    public NoticeObjectCreationIfFlaggedDirective(
        final String sourceFileName,
        final int sourceLineNumber,
        final FlagName flagName,
        final IClassName eventNoticingClass)
        throws InvalidDirectiveException {

        // Passes a null scope flag, so applyToSettings hands a null scope builder to the
        // transformation.
        this(sourceFileName, sourceLineNumber, flagName, eventNoticingClass, null);
    }

    /**
     * Constructor.
     *
     * @param sourceFileName     source file name where the command is specified
     * @param sourceLineNumber   source line number where the command is specified
     * @param flagName           name of the flag in question
     * @param eventNoticingClass class that notices the object creation
     * @param scopeFlagName      name of the flag that does the scoping
     *
     * @throws InvalidDirectiveException directive specification is invalid
     */
    public NoticeObjectCreationIfFlaggedDirective(
        final String sourceFileName,
        final int sourceLineNumber,
        final FlagName flagName,
        final IClassName eventNoticingClass,
        final FlagName scopeFlagName)
        throws InvalidDirectiveException {

        super(sourceFileName, sourceLineNumber);

        fFlagName = flagName;
        fEventNoticingClass = eventNoticingClass;
        fScopeFlagName = scopeFlagName;
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private IClassName getEventNoticingClass() {
        return fEventNoticingClass;
    }

    private FlagName getScopeFlagName() {
        return fScopeFlagName;
    }

    /**
     * Modify the compiler settings object according to this directive.
     *
     * @param builder builder
     */
    protected void applyToSettings(final CompilerSettingsBuilder builder) {
        // Every NoticeObjectCreationIfFlag directive naming this flag marks the same tracer group
        // name-matching-only, before the transformation is added.
        TracerGroupBuilder flagBuilder = builder.getTracerGroupBuilder(getFlagName());
        flagBuilder.setNameMatchingOnly();

        final TracerGroupBuilder scopeBuilder;
        // A scope group is requested only when a scope flag was given, so no lookup happens for an
        // unscoped directive.
        if (getScopeFlagName() == null) {
            scopeBuilder = null;
        }
        else {
            scopeBuilder = builder.getTracerGroupBuilder(getScopeFlagName());
        }

        // Each call adds one more transformation, so applying the same directive twice adds two.
        builder.addTransformation(new NoticeObjectCreationTransformationBuilder(flagBuilder, getEventNoticingClass(),
            scopeBuilder));
    }
}
