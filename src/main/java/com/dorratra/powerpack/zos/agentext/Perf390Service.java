package com.dorratra.powerpack.zos.agentext;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.recording.MetricRecordingPollerHandler;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

/**
 * Agent service that generates system overview data for z/OS.
 * The data is collected by an S390JobPoller and recorded
 * through a MetricRecordingPollerHandler.
 */
public final
class Perf390Service
  extends ASimpleService 

{
  /**
   * Passed unchanged to S390JobPoller.
   */
  private String m_filter = "ALL";

  public
  Perf390Service()
  {
    super("SystemOverview");  
  }

  protected final void
  doStartService(IAgent agent, Map props)
    throws Exception
  {
    // get the logger we will use for errors
    IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

    // property ppzos.componentagent.overview.disable defaults to false if not present
    boolean isDisabled = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(
            "ppzos.componentagent.overview.disable", false,
            agent.IAgent_getModuleFeedback(),
            agent.IAgent_getStringLocalizer());
    // Returning here also skips loading the native library for this service.
    if (isDisabled)
    {
      feedback.warn("System Overview statistics are disabled.");
      return;
    }

    // load the native library
    LibraryLoader.loadLibrary(agent);
    
    try
    {
      // The handler is built for its side effect and is not kept. A poller failure only logs a
      // warning and the start still returns normally.
      new MetricRecordingPollerHandler(agent, new S390JobPoller(agent,m_filter)); 
    }
    catch (Exception e)
    {
      feedback.warn("System Overview Service statistics are not available.",e);
      return;
    }
    feedback.info("System Overview Service for S/390 successfully loaded.");
  }

}
