package com.dorratra.introscope.threaddump.common;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The Enterprise Manager's thread dump service, as the agent sees it.
 */
public interface IThreadDumpServiceCommon extends IMessageService
{
}
