package com.dorratra.rave.agent.api;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IRaveAgentService extends IMessageService {
    /**
     * Not a compile-time constant, so it is read at runtime; it equals
     * "com.dorratra.rave.agent.api.IRaveAgentService_".
     */
    public final String SERVICE_PREFIX = IRaveAgentService.class.getName() + "_";

    public byte[] getRaveConfig() throws ConnectionException;

    public void setRaveConfig(byte theConfig[]) throws ConnectionException;

    public void stopAgentNameMappingNotification(int compId) throws ConnectionException;
}
