// Stand-in for the WebSphere PMI statistic kind WSStatistic.
package com.ibm.websphere.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;

public interface WSStatistic
{
	public int getId();

	public String getName();

	public PmiDataInfo getDataInfo();
}
