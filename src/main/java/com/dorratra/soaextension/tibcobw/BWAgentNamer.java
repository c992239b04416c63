package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.introscope.agent.environment.IAppserverEnvironmentInfoCallback;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Polls the BW Engine on the heartbeat until its static properties can be read, then serves the
 * built name as the agent name.
 */
public class BWAgentNamer implements ITimestampedRunnable, IAppserverEnvironmentInfoCallback
{
  private final IAgent         agent;
  /**
   * Static, so it is shared by every instance; once true, the next beat removes the behavior
   * instead of reading the properties again.
   */
  private static boolean       agentNameFound = false;
  Module                       module;
  /**
   * Starts empty rather than null, so the name callback never returns null before the name is
   * found.
   */
  String                       newAgentName   = "";
  // Constants for retrieving the name from the BW Engine
  private final static String  C_engine       = "com.tibco.pe.core.Engine";
  private final static String  F_props        = "props";
  private final static String  M_getString    = "getString";
  private final static String  P_name         = "name";
  private final static String  P_domain       = "tibco.domain";
  private final static String  P_deployment   = "tibco.deployment";
  private final static String  _seperator     = "_";                        //$NON-NLS-1$

  public BWAgentNamer(IAgent agent)
  {
    this.agent = agent;
    this.module = new Module("TibcoBW");
  }

  /**
   * Heartbeat callback: reads the agent name from the BW Engine properties,
   * or de-registers the behavior once the name has been found.
   */
  public void ITimestampedRunnable_execute(long timestamp)
  {
    String domainName = null;
    String argumentName = null;
    String deploymentName = null;
    // if the name was already found, de-register the heartbeat behavior
    if (agentNameFound && BWNameService.tibcoNameBehavior != null)
    {
      agent.IAgent_getCommonHeartbeat().removeBehavior(BWNameService.tibcoNameBehavior);
    }
    else
    {
      try
      {
        // get class object
        Class engineClass = Class.forName(C_engine, false, ClassLoader.getSystemClassLoader());
        // Class.forName throws ClassNotFoundException when the engine class is not visible to the
        // system loader; the catch below then logs it and the next beat retries.
        if (engineClass != null)
        {
          // getField finds only public fields, and get(null) needs a static one.
          Field enginePropertiesField = engineClass.getField(F_props);
          enginePropertiesField.setAccessible(true);
          Object engineProperties = enginePropertiesField.get(null);
          // A null properties object leaves the flag false, so the next beat tries again.
          if (engineProperties != null)
          {
            Method getProperyMethod = engineProperties.getClass().getMethod(M_getString, new Class[] { String.class });
            domainName = extractDomainName(engineProperties, getProperyMethod);
            StringBuffer buff = new StringBuffer();
            //If there is no domainName, fall back to looking for both name and deployment names. 
            if (domainName != null)
            {
              // Domain is preferred; "name" is appended before "deployment". Domain "D" with name
              // "N" gives "D_N"; domain alone gives "D".
              buff.append(domainName);
              // Set the BW name;
              argumentName = extractNameArgument(engineProperties, getProperyMethod);
              deploymentName = extractDeploymentName(engineProperties, getProperyMethod);
              if (argumentName != null)
              {
                buff.append(_seperator);
                buff.append(argumentName);
              }
              else if (deploymentName != null)
              {
                buff.append(_seperator);
                buff.append(deploymentName);
              }
              newAgentName = buff.toString();            
            }
            else {
              agent.IAgent_getModuleFeedback().debug(module, "BWAgentNamer - Tibco Domain Name not found."); //$NON-NLS-1$
              // Try looking up the old-fashioned way. 
              // Set the BW name;
              argumentName = extractNameArgument(engineProperties, getProperyMethod);
              deploymentName = extractDeploymentName(engineProperties, getProperyMethod);
              // Without a domain, no separator is added; if neither property is set, the name
              // stays empty.
              if (argumentName != null)
              {
                buff.append(argumentName);
              }
              else if (deploymentName != null)
              {
                buff.append(deploymentName);
              }             
            }
            // Set the name before we nullify the buffer.  
            newAgentName = buff.toString();
            // free up buffer
            buff = null;
            // Set once the properties object was read, even if the resulting name is empty.
            agentNameFound = true;
            agent.IAgent_getModuleFeedback().debug(module, "BWAgentNamer - Agent Name Found."); //$NON-NLS-1$
          }
        }
        else
        {
          agent.IAgent_getModuleFeedback().debug(module, "WAITING_FOR_ENGINECLASS");
          // continue because the Engine is not loaded yet.
        }
      }
      catch (Throwable bomb)
      {
        // Catches any reflection failure, including a non-String result from getString; the flag
        // stays false, so the read is retried.
        agent.IAgent_getModuleFeedback().error(module, "ERROR_IN_BW_DEPLOYMENT_INFO", bomb);
      }
    }
  }

  /**
   * Returns the agent name found so far (empty until it has been found).
   */
  public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException
  {
    // May run before the name is found, returning the empty string.
    agent.IAgent_getModuleFeedback().debug(module, "BWAgentNamer.getAgentName: " + newAgentName); //$NON-NLS-1$
    return newAgentName;
  }
  
  /**
   * Parse the engine properties to get the "name" property.
   * 
   * @param engineProperties
   * @param getProperyMethod
   * @return property value
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private String extractNameArgument(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException
  {
    String argumentName = (String) getProperyMethod.invoke(engineProperties, new Object[] { P_name });
    return argumentName;
  }

  /**
   * Parse the engine properties to get the "deployment" property
   * 
   * @param engineProperties
   * @param getProperyMethod
   * @return property value
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private String extractDeploymentName(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException
  {
    String deploymentName = (String) getProperyMethod.invoke(engineProperties, new Object[] { P_deployment });
    return deploymentName;
  }
  
  /**
   * Parse the engine properties to get the "domain" property, if one has been set. It is the preferred method of naming. 
   * @param engineProperties
   * @param getProperyMethod
   * @return property value
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private String extractDomainName(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException
  {
    String domainName = (String) getProperyMethod.invoke(engineProperties, new Object[] { P_domain });
    return domainName;
  }

}
