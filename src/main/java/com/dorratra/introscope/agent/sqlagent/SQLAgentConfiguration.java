/*
 * Reads four SQL agent settings from the agent's indexed properties on the first getInstance call
 * and serves them from one instance per loaded class. Positive-int settings fall back to 1000 and
 * 5 through safeGetPositiveIntProperty, which is given the module feedback and string localizer,
 * and boolean settings default to false. Later calls ignore their agent argument.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.IndexedProperties;

/**
 * The SQL agent's settings, read from the agent profile once.
 */
final class SQLAgentConfiguration
{
	static final String kMaxSQLLengthProperty = "introscope.agent.sqlagent.sql.maxlength";
	static final String kRawSQLProperty = "introscope.agent.sqlagent.sql.rawsql";
	static final String kExtensionErrorCountProperty = "introscope.agent.sqlagent.normalizer.extension.errorCount";
	static final String kExtensionRunPredefinedSchemeProperty = "introscope.agent.sqlagent.normalizer.extension.runPredefinedScheme";

	private static final int kDefaultMaxSQLLength = 1000;
	private static final int kDefaultExtensionErrorCount = 5;

	/**
	 * Set once, under the class lock, in getInstance and never reset, so property changes after
	 * the first call are not seen here.
	 */
	private static SQLAgentConfiguration sInstance;

	private final int fNormalizedMaxSQLLength;
	private final boolean fIncludeRawSQL;
	private final int fNormalizerExtensionErrorCount;
	private final boolean fNormalizerExtensionRunPredefinedScheme;

	private SQLAgentConfiguration(IAgent agent)
	{
		IndexedProperties properties = agent.IAgent_getIndexedProperties();
		fNormalizedMaxSQLLength = properties.safeGetPositiveIntProperty(kMaxSQLLengthProperty, kDefaultMaxSQLLength,
			agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		// False is taken when the key is absent.
		fIncludeRawSQL = properties.getBooleanProperty(kRawSQLProperty, false);
		fNormalizerExtensionErrorCount = properties.safeGetPositiveIntProperty(kExtensionErrorCountProperty, kDefaultExtensionErrorCount,
			agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		fNormalizerExtensionRunPredefinedScheme = properties.getBooleanProperty(kExtensionRunPredefinedSchemeProperty, false);
	}

	/**
	 * synchronized makes concurrent first calls build a single instance, at the cost of a lock on
	 * every call.
	 */
	static synchronized SQLAgentConfiguration getInstance(IAgent agent)
	{
		if (sInstance == null)
			sInstance = new SQLAgentConfiguration(agent);
		return sInstance;
	}

	/**
	 * introscope.agent.sqlagent.sql.maxlength: the length normalized statements are cut to (1000).
	 */
	int getNormalizedMaxSQLLength()
	{
		return fNormalizedMaxSQLLength;
	}

	/**
	 * introscope.agent.sqlagent.sql.rawsql: whether each statement also keeps its SQL as written
	 * (false).
	 */
	boolean shouldIncludeRawSQL()
	{
		return fIncludeRawSQL;
	}

	/**
	 * introscope.agent.sqlagent.normalizer.extension.errorCount: the failures after which the
	 * normalizer extension is no longer used (5).
	 */
	int getNormalizerExtensionErrorCount()
	{
		return fNormalizerExtensionErrorCount;
	}

	/**
	 * introscope.agent.sqlagent.normalizer.extension.runPredefinedScheme: whether the extension
	 * gets the statement already normalized by the built-in scheme (false).
	 */
	boolean getNormalizerExtensionRunPredefinedScheme()
	{
		return fNormalizerExtensionRunPredefinedScheme;
	}
}
