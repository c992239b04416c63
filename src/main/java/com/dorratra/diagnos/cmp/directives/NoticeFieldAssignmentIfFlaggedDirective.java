/*
 * Adds a field-assignment noticing transformation for a named flag, optionally limited by a second
 * scope flag. The four-argument constructor forwards null as the scope flag name. applyToSettings
 * marks the main flag's tracer group builder as name-matching-only and resolves the scope name
 * only when one was given. It then hands both groups, plus the event noticing class, to a new
 * transformation builder added to the settings.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeFieldAssignmentTransformationBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * Directive that can be used to notice field assignments in flagged classes, optionally within the scope of a second flag.
 */
public final class NoticeFieldAssignmentIfFlaggedDirective extends ADirective {

    // ///////////////////////////////////////////////////////////////////////////
    // Immutable State
    // ///////////////////////////////////////////////////////////////////////////
    private final FlagName                              fFlagName;
    private final IClassName                            fEventNoticingClass;
    /**
     * This is null when the directive is built through the four-argument constructor, and
     * applyToSettings treats null as no scope flag.
     */
    private final FlagName                              fScopeFlagName;  
    

    // ///////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////
    public NoticeFieldAssignmentIfFlaggedDirective(  String                    source, 
                                                     int                       lineNumber,
                                                     FlagName                  flagName,
                                                     IClassName                eventNoticingClass) throws InvalidDirectiveException {
       // Delegating with null keeps one place that assigns the fields, with the scope flag left
       // absent.
       this(source, lineNumber, flagName, eventNoticingClass, null);
    }

    public NoticeFieldAssignmentIfFlaggedDirective(  String                    source, 
                                                    int                       lineNumber,
                                                    FlagName                  flagName,
                                                    IClassName                eventNoticingClass,
                                                    FlagName                  scopeFlagName) throws InvalidDirectiveException {
        super(source, lineNumber);
        fFlagName           = flagName;
        fEventNoticingClass = eventNoticingClass;
        fScopeFlagName      = scopeFlagName;

    }
    // ///////////////////////////////////////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////////////////////////////////////
    private FlagName             getFlagName             () { return fFlagName;                         }
    private IClassName           getEventNoticingClass   () { return fEventNoticingClass;               }
    private FlagName             getScopeFlagName        () { return fScopeFlagName;                    }

    protected void
    applyToSettings (   CompilerSettingsBuilder     builder) {
        final TracerGroupBuilder        tracerGroup      = builder.getTracerGroupBuilder(getFlagName());  
        // Only the main flag's group is marked name-matching-only. The scope group, when present,
        // is not changed here.
        tracerGroup.setNameMatchingOnly();
        // Without this null check, a missing scope would be looked up by a null name. Instead, the
        // transformation builder receives a null scope group.
        final TracerGroupBuilder        scopeTracerGroup = getScopeFlagName() == null ? null : builder.getTracerGroupBuilder(getScopeFlagName());
        builder.addTransformation(new NoticeFieldAssignmentTransformationBuilder(tracerGroup, getEventNoticingClass(), scopeTracerGroup));
    }

}
