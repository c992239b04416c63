// Stand-in for the WebSphere PMI statistic kind WSRangeStatistic.
package com.ibm.websphere.pmi.stat;

public interface WSRangeStatistic extends WSStatistic
{
	public long getCurrent();
}
