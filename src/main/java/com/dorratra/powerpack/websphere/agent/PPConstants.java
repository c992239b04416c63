/*
 * Holds the fixed strings the WebSphere agent code uses: a property key for cross-JVM tracing, the
 * JMX query prefix, and the names of classes, fields and methods that are looked up by reflection
 * so that notification and security support can be used without compile-time references.
 */
package com.dorratra.powerpack.websphere.agent;

public class PPConstants {

    public final static String CROSS_JVM_TRACING =
            "introscope.agent.websphere.crossjvm";

    /**
     * Completed by appending the admin process name and ",*", so the ObjectName pattern matches
     * only MBeans of the current server process.
     */
    public final static String QUERY_STRING =
            "WebSphere:type=Server,process=";

    /**
     * Read as a static String field; if this class or field cannot be found, no notification
     * listener is registered.
     */
    public final static String NOTIFICATION_CLASS =
            "com.ibm.websphere.management.NotificationConstants";

    public final static String NOTIFICATION_TYPE =
            "TYPE_J2EE_STATE_RUNNING";

    public final static String JMX_SECURITY_CLASS =
            "com.ibm.websphere.security.auth.WSSubject";

    public final static String MODULE_NAME =
            "JMX.WebSphere";

    public final static String SUBJECT_CLASS =
            "javax.security.auth.Subject";

    public final static String SECURITY_HELPER_CLASS =
            "com.ibm.websphere.security.WSSecurityHelper";

    public final static String SECURITY_HELPER_METHOD =
            "isGlobalSecurityEnabled";

    public final static String WSCALL_BACK_HANDLER =
            "com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl";

    /**
     * Built by reflection with a CallbackHandler, after which the login method and then getSubject
     * are invoked on it.
     */
    public final static String LOGIN_CONTEXT =
            "javax.security.auth.login.LoginContext";
    
    public final static String CALL_BACK_HANDLER =
    	    "javax.security.auth.callback.CallbackHandler";
    
    public final static String LOGIN_CONTEXT_LOGIN =
            "login";
    
    public final static String LOGIN_CONTEXT_SUBJECT =
            "getSubject";

}
