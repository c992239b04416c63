package com.dorratra.introscope.install;

/**
 * Defaults of the agent profile's properties.
 */
public interface KIntroscopeConfigConstants
{
	/** introscope.agent.sqlagent.normalizer.regex.matchFallThrough */
	public static final Boolean kSQLAgentDefaultRegexMatchFallThrough = Boolean.FALSE;
	/** introscope.agent.sqlagent.normalizer.regex.&lt;key&gt;.replaceAll */
	public static final Boolean kSQLAgentDefaultRegexReplaceAll = Boolean.FALSE;
	/** introscope.agent.sqlagent.normalizer.regex.&lt;key&gt;.caseSensitive */
	public static final Boolean kSQLAgentDefaultRegexCaseSensitive = Boolean.FALSE;
}
