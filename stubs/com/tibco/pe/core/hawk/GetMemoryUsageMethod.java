// Stands in for the engine's Hawk microagent method GetMemoryUsage: it answers with the JVM's memory figures.
package com.tibco.pe.core.hawk;

import COM.TIBCO.hawk.ami.AmiParameter;
import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetMemoryUsageMethod
{
	/**
	 * The arguments are not used: the method takes none.
	 */
	public AmiParameterList onInvoke(AmiParameterList arguments)
	{
		Runtime runtime = Runtime.getRuntime();
		AmiParameterList result = new AmiParameterList();
		result.add(new AmiParameter("TotalBytes", Long.valueOf(runtime.totalMemory())));
		result.add(new AmiParameter("FreeBytes", Long.valueOf(runtime.freeMemory())));
		result.add(new AmiParameter("UsedBytes", Long.valueOf(runtime.totalMemory() - runtime.freeMemory())));
		return result;
	}
}
