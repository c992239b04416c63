/*
 * Declares the remote calls for a thread dump: a check for support, and the dump itself for a
 * named agent, which may fail with TDAgentException.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The agent's thread dump service, called by the Enterprise Manager.
 */
public interface IAgentThreadDumpService extends IMessageService
{
	public boolean isThreadDumpSupported();

	/**
	 * @param creationInfo who asked for the dump and why, kept with it
	 */
	public WrapperWilyThreaddump getThreadDump(String agentName, String creationInfo) throws TDAgentException;
}
