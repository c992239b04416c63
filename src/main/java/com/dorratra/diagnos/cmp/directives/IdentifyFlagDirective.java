/*
 * Links two flags. When applied, it fetches both flags' TracerGroupBuilder objects, switches the
 * target's operator to OPERATOR_MATCH, and adds the matching flag's builder to the target as a
 * dependency.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

/**
 * IdentifyFlagAs: the target flag matches what the matching flag matches.
 */
public final class IdentifyFlagDirective extends ADirective
{
    private final FlagName fMatchingFlag;
    private final FlagName fTargetFlag;

    public IdentifyFlagDirective(String source, int lineNumber,
        FlagName matchingFlag,
        FlagName targetFlag)
    {
        super(source, lineNumber);
        fMatchingFlag = matchingFlag;
        fTargetFlag = targetFlag;
    }

    protected void applyToSettings(CompilerSettingsBuilder builder)
    {
        TracerGroupBuilder matching = builder.getTracerGroupBuilder(fMatchingFlag);
        TracerGroupBuilder target = builder.getTracerGroupBuilder(fTargetFlag);
        // Only the target's operator is set; the matching flag's builder is passed along but not
        // changed here.
        target.setOperator(TracerGroupBuilder.OPERATOR_MATCH);
        target.addFlagDependency(matching);
    }
}
