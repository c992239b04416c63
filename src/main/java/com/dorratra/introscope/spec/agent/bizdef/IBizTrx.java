/*
 * Exposes a business transaction component read-only: a numeric id, its names and three flags.
 */
package com.dorratra.introscope.spec.agent.bizdef;

/**
 * A business transaction component: its id, names and flags.
 */
public interface IBizTrx
{
	public long getId();

	public String getBizTrxName();

	/**
	 * @return process, transaction and component names, "|"-separated
	 */
	public String getBizFullName();

	public String getBizFullDescriptionName();

	public boolean isIdentifying();

	public boolean isResponseBased();

	/**
	 * @return true when a rule of the component is on POST parameters
	 */
	public boolean containsPostParams();
}
