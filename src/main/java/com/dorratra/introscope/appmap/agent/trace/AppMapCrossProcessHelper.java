/*
 * Declares how the calling process's owners are read from and written to the shared cross-process
 * data, leaving the owner encoding to subclasses. Static writers put the calling host, process and
 * agent into the outgoing parameters under fixed keys.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

/**
 * Passes app-map owners and the calling host, process and agent to called processes through the
 * cross-process data.
 */
public abstract class AppMapCrossProcessHelper {
	protected static final String kCallingHostKey = "AppMapCallingHost";
	protected static final String kCallingProcessKey = "AppMapCallingProcess";
	protected static final String kCallingAgentKey = "AppMapCallingAgent";

	public abstract List getCallingProcessOwners(SharedCrossProcessData cache);

	public abstract void setCalledProcessOwner(SharedCrossProcessData cache, IAppMapOwner owner);

	public abstract void setCalledProcessOwners(SharedCrossProcessData cache, List owners);

	/** A null cache is left alone. */
	public static void setCallingHost(SharedCrossProcessData cache, String host) {
		// Each static setter checks for null, so callers without cross-process data can call it
		// without a check of their own.
		if (cache != null)
			cache.addParamOut(kCallingHostKey, host);
	}

	public static void setCallingProcess(SharedCrossProcessData cache, String process) {
		if (cache != null)
			cache.addParamOut(kCallingProcessKey, process);
	}

	public static void setCallingAgent(SharedCrossProcessData cache, String agent) {
		if (cache != null)
			cache.addParamOut(kCallingAgentKey, agent);
	}
}
