/*
 * Host and port pair used as the element of DecoratorBackendFeature's TreeSet. compareTo orders by
 * host string, then by port, which decides both which pairs count as duplicates and the order of
 * the header's backend list. Host must be non-null for equals and compareTo.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

public class TrackedBackendInfo implements Comparable {
    private String m_stHost;
    private int m_iPort;
    
    public TrackedBackendInfo (String host, int port) {
        m_stHost = host;
        m_iPort = port;
    }
    
    public boolean equals(Object obj) {
        TrackedBackendInfo castObj = (TrackedBackendInfo)obj;
        return m_stHost.equals(castObj.m_stHost) && (m_iPort == castObj.m_iPort);
    }

    public int compareTo(Object obj) {
        TrackedBackendInfo castObj = (TrackedBackendInfo)obj;
        int result = m_stHost.compareTo (castObj.m_stHost);
        if (result != 0) {
            return result;
        }
        // Compares ports directly rather than by subtraction; for example ("a",80) against
        // ("a",443) returns -1.
        if (m_iPort == castObj.m_iPort) {
            return 0;
        }else if (m_iPort < castObj.m_iPort) {
            return -1;
        }else {
            return 1;
        }
    }
    
    public int getPort () { return m_iPort; }
    public String getHost () { return m_stHost; }
    
}
