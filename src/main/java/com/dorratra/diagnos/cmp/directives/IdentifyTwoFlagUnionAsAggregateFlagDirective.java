/*
 * Makes a named flag the union of two other flags inside the compiler settings. applyToSettings
 * calls validateParameters first, which throws a ValidationException if the aggregate flag's
 * tracer group builder already reports being aggregate. After that it fetches the builders for
 * both operands and the aggregate, sets operator 2 on the aggregate and registers both operands as
 * its dependencies. Because the check comes first, a rejected directive throws before setting
 * anything. The intersection directive follows the same steps with operator 1.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

/**
 * Directive that can be used to set the logical union of two flags to an aggregate flag
 */
public final class IdentifyTwoFlagUnionAsAggregateFlagDirective extends ADirective {

    // ///////////////////////////////////////////////////////////////////////////
    // Immutable State
    // ///////////////////////////////////////////////////////////////////////////
    private final FlagName              fFlagName1;
    private final FlagName              fFlagName2;
    private final FlagName              fAggregateFlagName;

    // ///////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////
    public IdentifyTwoFlagUnionAsAggregateFlagDirective( String               source, 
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
        // Concatenating with an empty string renders the line number as text, e.g. 7 becomes "7",
        // for use as a message argument.
        final String                lineNumberStr    = "" + getLineNumber();
        final TracerGroupBuilder    aflag            = builder.getTracerGroupBuilder(getAggregateFlagName());

        // An aggregate target is refused rather than extended, with the flag name, source and line
        // number in the message.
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
        // This call must stay ahead of setOperator below. Moving it later would let a rejected
        // directive change the aggregate before failing.
        validateParameters(builder);

        final TracerGroupBuilder    flag1           = builder.getTracerGroupBuilder(getFlagName1());
        final TracerGroupBuilder    flag2           = builder.getTracerGroupBuilder(getFlagName2());
        final TracerGroupBuilder    aggregateFlag   = builder.getTracerGroupBuilder(getAggregateFlagName());

        // operator 2: union of the dependencies
        aggregateFlag.setOperator(2);
        // The operands are added in directive order, first then second. No check keeps them
        // distinct from each other or from the aggregate.
        aggregateFlag.addFlagDependency(flag1);
        aggregateFlag.addFlagDependency(flag2);
    }

}
