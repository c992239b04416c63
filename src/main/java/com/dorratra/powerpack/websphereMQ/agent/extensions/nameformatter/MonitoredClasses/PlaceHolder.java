package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;

import java.net.InetAddress;

/**
 * Base handler holding the names as public fields. They start as the unknown constants and keep
 * whatever a previous call on the same instance assigned.
 */
public abstract class PlaceHolder implements Kconstants {
	
    //
	// Common information
	//
    public String qmname    = QM_UNKNOWN;
    public String queuename = QUEUE_UNKNOWN;
    public String hostname = HOST_UNKNOWN;
    
    /**
     * This method retrieves the host name from the MQEnvironment and returns it.
     * A local host address is resolved to the local host name; a missing host
     * name yields HOST_UNKNOWN.
     * 
     * @param invocationdata the invocation to retrieve the host name for.
     * @return the hostname
     */
    public String getHostName(InvocationData invocationdata) {

    	
        try {
        	// A null class means MQEnvironment could not be loaded. hostname then keeps its
        	// current value.
        	if (MQClassLoaderUtil.CLS_MQEnvironment != null) {
        		
        		// A null target is used because the field is static.
        		hostname = (String)MQClassLoaderUtil.fMQEnvironment_hostname.get(null);
        		
        		MQPPLog.getLogger().debug(MQPPLog.getModule(), "PlaceHolder:gethostname:MQEnvironment hostname: "+hostname);

        		if (hostname == null || (hostname = hostname.trim()).length() == 0) {
        			MQPPLog.getLogger().debug(MQPPLog.getModule(), "Object: " + invocationdata.getInvocationObject().getClass().getName() + " missing host information");
        			hostname = HOST_UNKNOWN;
        		}
        		else if ( hostname.equals("localhost") || hostname.equals("127.0.0.1") ) {
        			MQPPLog.getLogger().debug(MQPPLog.getModule(), "PlaceHolder:getHostName:hostname LOCALHOST getting localhost name");
        			
        			
        			InetAddress addr = InetAddress.getLocalHost();
                    
                    // Get hostname
                    hostname = addr.getHostName().trim().toLowerCase();
                    
        		} else {
        			hostname = hostname.trim().toLowerCase();
        		}
        	} else {
        		MQPPLog.getLogger().debug(MQPPLog.getModule(), "PlaceHolder:getHostName:Failed to load com.ibm.mq.MQEnvironment");
        	}
		} catch (Exception e) {
			// The value returned is whatever was last assigned before the exception.
			MQPPLog.getLogger().error(MQPPLog.getModule(), "PlaceHolder:getHostName:Exception: "+e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
    	
    	
    	return hostname;
    }
    
    /**
     * This method returns the queue manager name
     *
     * @param invocationdata the invocation to retrieve information for.
     * @return the queue manager name
     */
    public String getQueueManagerName(InvocationData invocationdata) {
    	return qmname;
    };

    
    /**
     * @param invocationdata the invocation to retrieve queue information for.
     * @return the queue name
     */
    public String getQueueName(InvocationData invocationdata) {
    	return queuename;
    };
	
}
