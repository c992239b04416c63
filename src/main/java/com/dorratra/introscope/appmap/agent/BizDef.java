/*
 * Business-transaction owner value identified by full name and id. Its two shared sentinels, Null
 * and Delayed, are equal only to themselves. getInstance(IBizTrx) always makes a fresh
 * non-sentinel from the transaction's name and id.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

/**
 * A business transaction component as owner of app-map nodes and edges: its full name and the id
 * the business definitions gave it. The delayed instance stands for one not identified yet.
 */
public class BizDef implements IAppMapOwner, java.io.Serializable
{
	private static final long serialVersionUID = 1L;
	private static final BizDef kNullInstance = new BizDef("Null", 0);
	private static final BizDef kDelayedInstance = new BizDef("Delayed", 0);

	private final String fName;
	private final long fId;

	private BizDef(String name, long id)
	{
		fName = name;
		fId = id;
	}

	public static BizDef getInstance(IBizTrx trx)
	{
		return new BizDef(trx.getBizFullName(), trx.getId());
	}

	/** A null name gives the null instance. */
	public static BizDef getInstance(String name, long id)
	{
		return (name == null) ? kNullInstance : new BizDef(name, id);
	}

	public static BizDef getNullInstance()
	{
		return kNullInstance;
	}

	public static BizDef getDelayedInstance()
	{
		return kDelayedInstance;
	}

	public long getId()
	{
		return fId;
	}

	public String getName()
	{
		return fName;
	}

	public boolean isNullInstance()
	{
		return this == kNullInstance;
	}

	public boolean isDelayedInstance()
	{
		return this == kDelayedInstance;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof BizDef))
			return false;
		BizDef other = (BizDef) o;
		// When either side is a sentinel, equality is identity. So getInstance("Null", 0) does not
		// equal the null instance, and Delayed does not equal Null even though both have id 0.
		if (isNullInstance() || isDelayedInstance() || other.isNullInstance() || other.isDelayedInstance())
			return this == other;
		return other.fId == fId && other.fName.equals(fName);
	}

	public int hashCode()
	{
		// The id is cut to its low 32 bits, and id 0 leaves just the name's hash. The sentinels
		// and objects with the same name therefore hash alike, while equals still tells them
		// apart.
		return fName.hashCode() ^ (int) fId;
	}

	public String toString()
	{
		return fName + "[" + fId + "]";
	}
}
