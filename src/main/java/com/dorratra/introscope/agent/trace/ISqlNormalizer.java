package com.dorratra.introscope.agent.trace;

/**
 * A "sqlnormalizer" plugin: turns the text of a SQL statement into the form its metrics are named
 * by.
 */
public interface ISqlNormalizer
{
	/**
	 * @return the normalized statement, at most about maxLength characters; null or empty when
	 *         the plugin does not normalize it
	 */
	public String normalize(String sql, int maxLength);
}
