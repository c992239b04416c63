/*
 * Keeps one shared map from each statement object to the connection that made it, reached only
 * through the static field because the constructor is private.
 */
package com.dorratra.introscope.agent.sqlagent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The connection that made each statement. A statement is a key as long as something else holds
 * it. Statements are compared by equals, which drivers leave as identity.
 */
final class StatementToConnectionCache
{
	/**
	 * The synchronized wrapper guards single calls such as get and put; iterating the map still
	 * needs a lock on the map itself.
	 */
	static final Map<Object, Object> sStatementToConnectionCache = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

	private StatementToConnectionCache()
	{
	}
}
