// Stand-in for the WebSphere PMI statistic kind WSAverageStatistic.
package com.ibm.websphere.pmi.stat;

public interface WSAverageStatistic extends WSStatistic
{
	public double getMean();
}
