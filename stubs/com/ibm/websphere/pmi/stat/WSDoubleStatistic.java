// Stand-in for the WebSphere PMI statistic kind WSDoubleStatistic.
package com.ibm.websphere.pmi.stat;

public interface WSDoubleStatistic extends WSStatistic
{
	public double getDouble();
}
