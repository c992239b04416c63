// Stand-in for the WebSphere PMI statistic kind WSCountStatistic.
package com.ibm.websphere.pmi.stat;

public interface WSCountStatistic extends WSStatistic
{
	public long getCount();
}
