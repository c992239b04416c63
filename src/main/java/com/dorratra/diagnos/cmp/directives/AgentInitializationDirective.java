/*
 * Argument-free directive that, when applied, adds a new agent-initialization transformation
 * builder to the compiler settings; applying it twice adds two builders.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.AgentInitializationTransformationBuilder;

/**
 * Enables the agent initialization transformation.
 */
public final class AgentInitializationDirective extends ADirective {

    public AgentInitializationDirective(String source,int lineNumber) {
        super(source,lineNumber);
    }

    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTransformation(new AgentInitializationTransformationBuilder());
    }

}
