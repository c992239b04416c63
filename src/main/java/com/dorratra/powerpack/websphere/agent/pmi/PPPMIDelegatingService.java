/*
 * Decides whether the PMI agent service may be loaded and names the class to load for it, using a
 * reflection-based delegating base class. The check requires introscope.agent.pmi.enable to be
 * true and WebSphere's PmiRegistry to have a static isDisabled method that does not report true. A
 * failing step reports an error, and the check then returns false instead of throwing.
 */
package com.dorratra.powerpack.websphere.agent.pmi;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.webappsupport.AWebAppSupportReflectionDelegatingService;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Delegating agent service that loads the PMI service when PMI is enabled
 * and available in WebSphere.
 */
public final class PPPMIDelegatingService extends AWebAppSupportReflectionDelegatingService {

  public static final String kAgentPMIServiceName = "PMI";
  public static final String kPPPMIServiceName = "com.dorratra.powerpack.websphere.agent.pmi.PPPMIService";

  public PPPMIDelegatingService() {
    // Registers under the name "PMI" with PPPMIService as the delegate class, loaded through this
    // class's own class loader.
    super(kAgentPMIServiceName, kPPPMIServiceName, PPPMIDelegatingService.class.getClassLoader());
  }
  
  protected boolean doShouldAttemptDelegateLoad(IAgent agent) {

    String kPMIRegistryClassName = "com.ibm.ws.pmi.server.PmiRegistry";
    String kIsDisabledMethodName = "isDisabled";
    Class[] kIsDisabledMethodParameterTypes = new Class[] {};

    boolean result = false;

    IndexedProperties props = agent.IAgent_getIndexedProperties();
    Assertion.wilyAssert(props != null);

    // When this property is false, nothing is logged and false is returned.
    boolean pmiOn = props.getBooleanProperty("introscope.agent.pmi.enable");

    if (pmiOn) {
      try {
        agent.IAgent_getModuleFeedback().info(
            agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_Activating_PMI_Message"));

        Class pmiRegistryClass = null;
        pmiRegistryClass = Class.forName(kPMIRegistryClassName);

        Method isDisabled = pmiRegistryClass.getDeclaredMethod(kIsDisabledMethodName, kIsDisabledMethodParameterTypes);

        // An instance method would need a PmiRegistry object, so this case is treated as PMI being
        // absent; the thrown error is caught below.
        if (!Modifier.isStatic(isDisabled.getModifiers())) {
          Throwable problem = new NoSuchMethodError(kPMIRegistryClassName + '.' + kIsDisabledMethodName);
          agent.IAgent_safeReportError(
              agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Is_Not_Present_Message"),
              problem);
          throw problem;
        }

        Object disabledResult = isDisabled.invoke(null);
        // Compared through its string form, so only a value whose toString equals "true", ignoring
        // case, counts as disabled.
        if (Boolean.valueOf(disabledResult.toString()).booleanValue()) {
          String message = agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Is_Disabled_Message");
          Throwable problem = new Exception(message);
          agent.IAgent_safeReportError(message, problem);
          throw problem;
        }

        result = true;

      } catch (Throwable t) {
        reportFailure(agent, t);
      }
    }

    return result;
  }

  /**
   * Reports a delegate load failure with the same generic message used by the check.
   */
  protected void doHandleDelegateLoadException(IAgent agent, Throwable t) {
      reportFailure(agent, t);
  }

  private void reportFailure(IAgent agent, Throwable t) {
    agent.IAgent_safeReportError(
        agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_Failed_To_Activate_PMI_Message"), 
        t);
  }

}
