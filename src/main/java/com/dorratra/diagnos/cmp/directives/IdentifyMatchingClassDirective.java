/*
 * Turns a class glob pattern into a class matcher attached to a named flag's tracer group. The
 * constructor only stores the source, line, pattern and flag name. Nothing else happens until
 * applyToSettings receives the compiler settings builder, which supplies both the flag's group and
 * the class schema policy the matcher is built with.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGGlobClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

/**
 * Directive that can be used to use a class pattern to select a set of classes that should be instrumented.
 */
public final class
IdentifyMatchingClassDirective extends ADirective {

    // ///////////////////////////////////////////////////////////////////////////
    // Immutable State
    // ///////////////////////////////////////////////////////////////////////////
    private final String                    fClassPattern;
    /**
     * This flag's tracer group receives the matcher. The pattern is kept as raw text and is not
     * checked here.
     */
    private final FlagName                  fFlagName;

    // ///////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////
    public IdentifyMatchingClassDirective(   String       source, 
                                             int          lineNumber,
                                             String       classPattern,
                                             FlagName     flagName) {
        super(source, lineNumber);
        fClassPattern       = classPattern;
        fFlagName           = flagName;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////////////////////////////////////
    private FlagName            getFlagName                            () { return fFlagName;                           }

    protected void
    applyToSettings (   CompilerSettingsBuilder     builder) {
        final TracerGroupBuilder    flag = builder.getTracerGroupBuilder(getFlagName());
        // A new matcher is created on each application and passed to addClassMatcher. The schema
        // policy is read from the builder's personality at apply time, not at construction.
        flag.addClassMatcher(new DGGlobClassMatcher(fClassPattern, builder.getPersonality().getClassSchemaPolicy()));
    }

}
