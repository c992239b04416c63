// Stand-in for the WebSphere PMI module configuration: the statistics a module describes.
package com.ibm.websphere.pmi;

import java.util.HashMap;
import java.util.Map;

public class PmiModuleConfig
{
	private final String fShortName;
	private final Map<Integer, PmiDataInfo> fDataInfos = new HashMap<Integer, PmiDataInfo>();

	public PmiModuleConfig(String shortName)
	{
		fShortName = shortName;
	}

	public void addData(PmiDataInfo info)
	{
		fDataInfos.put(Integer.valueOf(info.getId()), info);
	}

	/**
	 * Null when the module describes no statistic of that id.
	 */
	public PmiDataInfo getDataInfo(int id)
	{
		return fDataInfos.get(Integer.valueOf(id));
	}

	public String toString()
	{
		return fShortName + fDataInfos.keySet();
	}
}
