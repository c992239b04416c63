// Stand-in for the WebSphere PMI statistic kind WSTimeStatistic.
package com.ibm.websphere.pmi.stat;

public interface WSTimeStatistic extends WSAverageStatistic
{

}
