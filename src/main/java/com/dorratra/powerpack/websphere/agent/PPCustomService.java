/*
 * Starts the agent's WebSphere integration when WebSphere calls initialize: it names the agent
 * from WebSphere, arranges for the JMX service to be registered, registers the PMI delegating
 * service asynchronously, and can add a cross-process data helper. JMX registration is deferred to
 * a notification listener that WebSphere calls when the server process reaches the running state.
 * If that listener cannot be registered, its handler is invoked directly, so JMX starts at once
 * without subject properties. When it is registered, the handler logs in through reflection with
 * the configured jmxusername and jmxpassword to get a Subject that the JMX service uses for
 * privileged calls.
 */
package com.dorratra.powerpack.websphere.agent;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.runtime.CustomService;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.jmx.IJMXCustomizer;
import com.dorratra.introscope.agent.jmx.IMBeanServerLocator;
import com.dorratra.introscope.agent.jmx.JMXDelegatingService;
import com.dorratra.introscope.agent.jmx.StandardMBeanServerLocator;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.transactiontrace.websphere.WebSpherePlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.webappsupport.websphere.AdminServiceBean;
import com.dorratra.introscope.agent.webappsupport.websphere.WebSphereAgentNamer;
import com.dorratra.powerpack.websphere.agent.pmi.PPPMIDelegatingService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Runs as a WebSphere custom service; the configuration properties passed to initialize are also
 * copied into the JMX service parameters.
 */
public class PPCustomService implements CustomService {
    /**
     * Keys looked up in the properties passed to initialize; a missing key yields null, and then
     * no login is attempted.
     */
    private static final String kJMXUsernamePropKey = "jmxusername";
    private static final String kJMXPasswordPropKey = "jmxpassword";
    private IAgent agent;
    private ServiceAdministrator serviceAdministrator;


    public PPCustomService() {
    }

    public void initialize(Properties configProperties)  throws Exception {

        // Stored in the field first because registerNotificationListener and
        // getNotificationConstant report their errors through it.
        agent = AgentShim.getAgentShim().IAgentShim_getAgent();

        WebSphereAgentNamer agentNamer = new WebSphereAgentNamer(agent);
        // Tell agent to use name discovered from WebSphere API.
        agentNamer.setAgentNamingCallback();

        /*
         * Get the JMX authentication information. Either value is null if it
         * is not configured, in which case JMX is accessed unauthenticated.
         */
        String username = configProperties.getProperty(kJMXUsernamePropKey);
        String password = configProperties.getProperty(kJMXPasswordPropKey);


        /*
         * Create the notification listener and test if it is correctly
         * configured.
         */
        AdminServiceNotificationListener listener = new AdminServiceNotificationListener(username, password, configProperties, agent);
        // Registration fails when the notification constant is unavailable or any step of adding
        // the listener throws; isConfigured then stays false, so the direct call below registers
        // JMX with only the config properties and the customizer.
        if (!registerNotificationListener(listener)) {
          /*
           * The listener could not be registered, so just do the work now that
           * we would have been doing if the server was running.
           */
          listener.handleNotification(null, null);
        }

        // set up PMI
        serviceAdministrator = agent.IAgent_getServiceAdministrator();
        // The PMI delegating service performs its own check of whether PMI is enabled and present;
        // an empty parameter map is passed.
        serviceAdministrator.registerServiceAsync(agent, PPPMIDelegatingService.kAgentPMIServiceName, new PPPMIDelegatingService(), new HashMap<String,String>());

        // Read from the agent's own properties, not from configProperties.
        boolean enableCrossJVMTracing =
        agent.IAgent_getIndexedProperties().getBooleanProperty(PPConstants.CROSS_JVM_TRACING);

        if (enableCrossJVMTracing) {
            WebSpherePlatformCrossProcessDataHelper helper = new WebSpherePlatformCrossProcessDataHelper(agent.IAgent_getModuleFeedback());
            agent.addCrossProcessDataHelper(helper);
        }
    }

    private boolean registerNotificationListener(AdminServiceNotificationListener listener) {
      // Stays false unless addNotificationListenerExtended returns normally; exceptions are logged
      // and never thrown to initialize.
      boolean result = false;
      // Get the notification constant needed for filtering.
      String notificationType = getNotificationConstant();
      // Only register if the notification constant is available.
      if (notificationType != null) {
        try {
          // Restrict query to current server process.
          String queryString = PPConstants.QUERY_STRING + AdminServiceBean.getAdminServiceProcessName() + ",*";

          ObjectName query = new ObjectName(queryString);

          // Create a filter for RUNNING_TYPE to minimize invocations of listener.
          NotificationFilterSupport filter = new NotificationFilterSupport();
          filter.enableType(notificationType);

          AdminService as = (AdminService) AdminServiceBean.getAdminService();
          as.addNotificationListenerExtended(query, listener, filter, null);
          // Marked only after the add call succeeds, so later notifications set the security
          // properties and attempt the login.
          listener.setConfigured();
          result = true;
        } catch (Exception e) {
          agent.IAgent_getModuleFeedback().error("An error occurred while trying to register a notification listener in WebSphere");
          agent.IAgent_getModuleFeedback().debug(e);
        }
      } 
      return result;
    }

    /**
     * Returns the value of the static field named in PPConstants, or null after logging the error
     * when the class or field lookup throws.
     */
    private String getNotificationConstant() {
      String result = null;
      try {
        Class c = Class.forName(PPConstants.NOTIFICATION_CLASS);
        Field f = c.getField(PPConstants.NOTIFICATION_TYPE);
        // A null target reads a static field; a non-String value would throw ClassCastException,
        // which is caught below.
        result = (String) f.get(null);
      } catch (Exception e) {
        agent.IAgent_getModuleFeedback().error(e);
        result = null;
      }
      return result;
    }

    public void shutdown() throws Exception {
    }

    /**
     * Gives the JMX service a single standard MBean server locator and returns filter keys
     * unchanged; a new instance is created on each handled notification.
     */
    private class WebSphereJMXCustomizer implements IJMXCustomizer {
      private final IMBeanServerLocator[] locators = new IMBeanServerLocator[] {new StandardMBeanServerLocator()};
      public WebSphereJMXCustomizer() {
      }
      public IMBeanServerLocator[] getMBeanServerLocators(IAgent notUsed) {
        // Use the StandardMBeanServerLocator to find the MBean server.
        return locators;
      }
      public String[] modifyFilters(IAgent notUsed, String[] filterKeys) {
        return filterKeys;
      }
    }

    /**
     * Keeps the credentials and config needed to register the JMX service later; both notification
     * arguments are ignored, so each call, including the direct one from initialize, registers the
     * service again.
     */
    private class AdminServiceNotificationListener implements NotificationListener {

      private boolean isConfigured = false;
      private String username;
      private String password;
      private IAgent agent;
      private IModuleFeedbackChannel feedback;
      private Properties configProps;

      public AdminServiceNotificationListener(String username, String password, Properties configProps, IAgent agent) {
        this.username = username;
        this.password = password;
        this.agent = agent;
        this.feedback = agent.IAgent_getModuleFeedback();
        this.configProps = configProps;
      }

      public void setConfigured() {
        isConfigured = true;
      }

      public void handleNotification(Notification notUsedNot, Object notUsedHandle) {
        IJMXCustomizer customizer = new WebSphereJMXCustomizer();
        // Config properties are copied first, so the security and customizer entries put
        // afterwards replace any same-named config keys.
        Map serviceProps = new HashMap();
        serviceProps.putAll(configProps);
        if (isConfigured) {
          // May be null when credentials are missing, security is off or the login fails; null is
          // still stored under the subject key.
          Object shouldBeSubject = getSubjectFromLogin();
          /*
           * Only set subject properties if the listener was registered.
           */
          serviceProps.put("com.dorratra.introscope.jmx.security.classname", PPConstants.JMX_SECURITY_CLASS);
          serviceProps.put("com.dorratra.introscope.jmx.priveleged.methodname", "doAs");
          serviceProps.put("com.dorratra.introscope.jmx.securitysubject", shouldBeSubject);
        }
        serviceProps.put("IJMXCustomizer-Class", customizer);

        agent.IAgent_getServiceAdministrator().registerServiceAsync(agent, "JMX", new JMXDelegatingService(), serviceProps);
      }

      /**
       * Returns a Subject only when both credentials are set, WebSphere global security is
       * enabled, and the JAAS login under the WSLogin entry succeeds with a non-null subject;
       * every other case gives null.
       */
      public Object getSubjectFromLogin() {
          Object result = null;
          Module module = new Module(PPConstants.MODULE_NAME);
          boolean debugOn = feedback.isDebugEnabled(module);
          // Only log in if both username and password are configured.
          if (username != null && password != null) {
            try {
                // Throws ClassNotFoundException, caught below, when the JAAS Subject class is
                // unavailable.
                Class.forName(PPConstants.SUBJECT_CLASS);
                if (debugOn) {
                  feedback.debug(module, "Will attempt to get Subject from login");
                }
      
                // Determine if WebSphere security is enabled.
                Class wsSecurityHelperCls =  Class.forName(PPConstants.SECURITY_HELPER_CLASS);
                Method wsIsGlobalEnabledMethod = wsSecurityHelperCls.getDeclaredMethod(
                    PPConstants.SECURITY_HELPER_METHOD, null);
                // A static no-argument method, hence the null target and null arguments; a
                // non-Boolean result would fail the cast and be caught.
                Object booleanResult = wsIsGlobalEnabledMethod.invoke(null, null);
                Boolean typedResult = (Boolean) booleanResult;
      
                // With global security disabled, no login is attempted and null is returned.
                if (typedResult.booleanValue()) {
                  if (debugOn) {
                      feedback.debug(module, "Global security is enabled in WebSphere");
                  }
      
                  Class cbhCls = Class.forName(PPConstants.WSCALL_BACK_HANDLER);
      
                  Class[] cbhArgTypes = {String.class, String.class};
                  Constructor cbhCtor = cbhCls.getConstructor(cbhArgTypes);
                  Object[] cbhCtorArgs = {username, password};
                  // The WebSphere callback handler is created with the configured username and
                  // password, which it supplies to the login.
                  Object handler = cbhCtor.newInstance(cbhCtorArgs);
      
                  Class lcCls = Class.forName(PPConstants.LOGIN_CONTEXT);
                  Class cbhJDKCls = Class.forName(PPConstants.CALL_BACK_HANDLER);
                  Class[] lcCtorArgTypes = {String.class, cbhJDKCls};
                  // Looked up by the JDK CallbackHandler interface rather than the WebSphere
                  // class, so it matches the LoginContext(String, CallbackHandler) constructor.
                  Constructor lcCtor = lcCls.getConstructor(lcCtorArgTypes);
                  Object[] lcCtorArgs = {"WSLogin", handler};
                  Object loginCtx = lcCtor.newInstance(lcCtorArgs);
      
                  Method loginMethod = loginCtx.getClass()
                      .getMethod(PPConstants.LOGIN_CONTEXT_LOGIN, null);
                  // A failed login throws, arrives here as InvocationTargetException, and lands in
                  // the catch with result still null.
                  loginMethod.invoke(loginCtx, null);
                  // If no throw, success
                  if (debugOn) {
                      feedback.debug(module, "Successfully logged in with provided credentials");
                  }
      
                  Method getSubjMethod = loginCtx.getClass().getMethod(
                      PPConstants.LOGIN_CONTEXT_SUBJECT, null);
                  Object subjObj = getSubjMethod.invoke(loginCtx, null);
                  if (subjObj != null) {
                    if (debugOn) {
                        feedback.debug(module, "Got a Subject, will attempt to access JMX metrics with provided credentials.");
                    }
                    result = subjObj;
                  }
                }
            } catch (Exception e) {
                // Logged only at debug level and not rethrown, so JMX registration goes on without
                // a subject.
                feedback.debug(e);
            }
            return result;
        } else {
            feedback.info(module, "No username or password configured for JMX, will try to get JMX metrics unauthenticated");
            return null;
        }
      }
    }
}
