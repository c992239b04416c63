/*
 * Describes one business transaction component, fixed at construction except for the
 * post-parameter flag. Identity is the numeric id alone. Hash-based collections therefore treat
 * definitions with the same id as one, whatever their names or flags.
 */
package com.dorratra.introscope.agent.bizdef.definition;

import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;

/**
 * A business transaction component the Enterprise Manager defined. Two definitions are equal when
 * their ids are, so a definition sent again with new rules or names finds the stored one.
 */
public class BizTrxDef implements IBizTrx
{
	private final long fId;
	private final String fProcessName;
	private final String fTrxName;
	private final String fComponentName;
	private final boolean fIsIdentifying;
	private final boolean fIsResponseBased;
	/**
	 * Volatile, so once setPostParams has run, other threads reading containsPostParams see true.
	 */
	private volatile boolean fContainsPostParams = false;

	public BizTrxDef(long id, String processName, String trxName, String componentName, boolean isIdentifying, boolean isResponseBased)
	{
		fId = id;
		fProcessName = processName;
		fTrxName = trxName;
		fComponentName = componentName;
		fIsIdentifying = isIdentifying;
		fIsResponseBased = isResponseBased;
	}

	public long getId()
	{
		return fId;
	}

	public String getBizTrxName()
	{
		return fTrxName;
	}

	public String getBizFullName()
	{
		// The three names joined with bars: process P, transaction T and component C give P|T|C.
		return fProcessName + "|" + fTrxName + "|" + fComponentName;
	}

	public String getBizFullDescriptionName()
	{
		return "Business Process = " + fProcessName + ", Business Transaction = " + fTrxName + ", Business Transaction Component = " + fComponentName;
	}

	public boolean isIdentifying()
	{
		return fIsIdentifying;
	}

	public boolean isResponseBased()
	{
		return fIsResponseBased;
	}

	/**
	 * Marks the definition as having a rule on POST parameters.
	 */
	public void setPostParams()
	{
		fContainsPostParams = true;
	}

	public boolean containsPostParams()
	{
		return fContainsPostParams;
	}

	public boolean equals(Object other)
	{
		return other instanceof BizTrxDef && ((BizTrxDef) other).fId == fId;
	}

	public int hashCode()
	{
		// Folds the high 32 bits of the id into the low 32 bits. For example, id 0x100000001 gives
		// 1 ^ 1 = 0.
		return (int) (fId ^ (fId >>> 32));
	}

	public String toString()
	{
		return getBizFullName();
	}
}
