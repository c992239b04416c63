/*
 * Makes a named flag the intersection of two other flags inside the compiler settings.
 * applyToSettings first runs validateParameters, which throws a ValidationException when the
 * aggregate flag's builder already reports itself aggregate. Only after that does it look up the
 * three tracer group builders, set operator 1 on the aggregate and add both operand flags as
 * dependencies. A failing check therefore throws before any operator or dependency is set. Apart
 * from the operator value, the steps match the union directive.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

/**
 * Directive that can be used to set the logical intersection of two flags to an aggregate flag
 */
public final class IdentifyTwoFlagIntersectionAsAggregateFlagDirective extends ADirective {

    // ///////////////////////////////////////////////////////////////////////////
    // Immutable State
    // ///////////////////////////////////////////////////////////////////////////
    private final FlagName              fFlagName1;
    private final FlagName              fFlagName2;
    private final FlagName              fAggregateFlagName;

    // ///////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////
    public IdentifyTwoFlagIntersectionAsAggregateFlagDirective(  String               source, 
                                                                 int                  lineNumber,
                                                                 FlagName             flagName1,
                                                                 FlagName             flagName2,
                                                                 FlagName             aggregateFlagName) {
        super(source, lineNumber);

        fFlagName1          = flagName1;
        fFlagName2          = flagName2;
        fAggregateFlagName  = aggregateFlagName;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Validation
    // ///////////////////////////////////////////////////////////////////////////
    private void
    validateParameters (    CompilerSettingsBuilder     builder) throws ValidationException {
        // String concatenation turns the line number into text, e.g. 42 becomes "42", so it can be
        // passed as a message argument alongside the flag name and source.
        final String                lineNumberStr    = "" + getLineNumber();
        final TracerGroupBuilder    aflag            = builder.getTracerGroupBuilder(getAggregateFlagName());

        // Rejects a directive aimed at a flag that is already aggregate. The message carries the
        // flag name, the source and the line, so the offending directive can be found.
        if (aflag.isAggregate()) {
            throw new ValidationException(new FormattedLocalizableMessage(
                                            "Diagnos_Exception_Parsing_Already_Aggregate_Flag_Key",
                                            getAggregateFlagName().toString(),
                                            getSource(),
                                            lineNumberStr));
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////////////////////////////////////
    private FlagName            getFlagName1                    () { return fFlagName1;                 }
    private FlagName            getFlagName2                    () { return fFlagName2;                 }
    private FlagName            getAggregateFlagName            () { return fAggregateFlagName;          }

    protected void
    applyToSettings (   CompilerSettingsBuilder     builder) throws ValidationException {
        // Validation runs before any builder is changed, so the operator and dependencies are set
        // only for a target that was not already aggregate.
        validateParameters(builder);

        final TracerGroupBuilder    flag1           = builder.getTracerGroupBuilder(getFlagName1());
        final TracerGroupBuilder    flag2           = builder.getTracerGroupBuilder(getFlagName2());
        final TracerGroupBuilder    aggregateFlag   = builder.getTracerGroupBuilder(getAggregateFlagName());

        // operator 1: intersection of the dependencies
        aggregateFlag.setOperator(1);
        // Both operands are added after the operator is set. Nothing checks that the two names
        // differ, or that neither is the aggregate itself, so names are passed through as given.
        aggregateFlag.addFlagDependency(flag1);
        aggregateFlag.addFlagDependency(flag2);
    }

}
