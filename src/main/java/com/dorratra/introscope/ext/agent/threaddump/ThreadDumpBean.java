/*
 * Exposes agent thread dumps and a periodic deadlock count as an agent bean. activate reads the
 * enable flags and the stack-element limit from the agent's indexed properties, builds the
 * ThreadDumpHelper, schedules a DeadlockPoller on the common heartbeat, and then attaches a
 * configuration listener that turns dumping and the poller on or off when properties change.
 * getThreadDump serves requests only while the static enable flag is true, and the inner pollers
 * read the helper and tracking fields of the enclosing bean. The two message-service methods keep
 * at most one registered service reference, guarded by the bean's monitor.
 */
package com.dorratra.introscope.ext.agent.threaddump;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IntCounterDataRecorder;
import com.dorratra.introscope.agent.beans.AAgentBean;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.thread.management.ThreadTracking;
import com.dorratra.introscope.threaddump.common.IAgentThreadDumpService;
import com.dorratra.introscope.threaddump.common.IThreadDumpServiceCommon;
import com.dorratra.introscope.threaddump.common.TDAgentException;
import com.dorratra.introscope.threaddump.common.ThreadDumpError;
import com.dorratra.introscope.threaddump.common.ThreadDumpHelper;
import com.dorratra.introscope.threaddump.common.WrapperWilyThreaddump;
import com.dorratra.isengard.IsengardError;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

public class ThreadDumpBean extends AAgentBean implements IAgentThreadDumpService
{
	
    /**
     * Prefix passed to harvestThreadMetrics, so the harvested thread metrics are named under it.
     */
    private final static String kThreadMetricPrefix = "Threads|"; 
    
	private ThreadDumpHelper        fThreadDumpHelper;
	private ThreadTracking          fThreadStats;
	
	/**
	 * Not final: activate overwrites it from deadLockPollerKey, and the listener reuses the last
	 * stored value when it re-adds the poller, so a changed interval only takes effect on the next
	 * activate.
	 */
	private static long              kDeadlockPollerInterval = 15 * 1000;
	private static final int kThreadMetricPollerInterval = 15 * 1000;
	
	private IMessageServiceReference fServiceReference;
	/**
	 * Upper bound for the configured stack-element limit, checked by checkPropertyLimits.
	 */
	private static final long max_MaxStackElements = 25000;
	private static final Module sModule = new Module("Thread dump");
	private static long maxStackelemnt = 0;
	/**
	 * These static flags are shared by every instance: activate and the configuration listener
	 * write them, while getThreadDump and isThreadDumpSupported read enable.
	 */
	private static boolean enable = true;
	private static boolean deadLockPollerenable = true;
	private static String CachedTimeKey = "introscope.agent.threaddump.timecached";
	private static String MaxStackElementsKey = "introscope.agent.threaddump.MaxStackElements";
	private static String threadDumpEnableKey = "introscope.agent.threaddump.enable";
	private static String deadLockEnableKey = "introscope.agent.threaddump.deadlockpoller.enable";
	private static String deadLockPollerKey = "introscope.agent.threaddump.deadlockpollerinterval";
	private static int kMaxStackElementsDefault = 12000;
	
	private  IAgent fAgent;
	private IRegisteredBehavior pollBehaviour;
	private IConfigurationListener fListener;
	private IModuleFeedbackChannel fFeedback;
	private IStringLocalizer fLocalizer;
	

	//localized messages
	public static final String kThreadDumpGenEnabledMessage = "ThreadDumpGenerator_Settings_Enabled";
	public static final String kThreadDumpGenDisabledMessage = "ThreadDumpGenerator_Settings_Disabled";
	public static final String KMaxStackLimitMessage = "ThreadDumpGenerator_Settings_MaxStackLimit";
	public static final String kDeadlockEnabledMessage = "Deadlockpoller_Settings_Enabled";
	public static final String kDeadlockDisabledMessage = "Deadlockpoller_Settings_Disabled";
	
	/**
	 * @throws Exception 
	 * @see com.dorratra.introscope.agent.beans.AAgentBean#activate()
	 */
	public void activate() throws Exception
	{
		super.activate();		
		// The agent, feedback channel and localizer are cached here because the configuration
		// listener later reads them through its parent reference.
		fAgent = getAgent();
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fLocalizer = fAgent.IAgent_getStringLocalizer();
		enable =  getAgent().IAgent_getIndexedProperties().getBooleanProperty(threadDumpEnableKey,true);
		deadLockPollerenable = getAgent().IAgent_getIndexedProperties().getBooleanProperty(deadLockEnableKey,true);

		// Values above the upper bound are reset to the default before they reach ThreadDumpHelper.
		maxStackelemnt  = getAgent().IAgent_getIndexedProperties().getLongProperty(MaxStackElementsKey, kMaxStackElementsDefault);
		// Must run before the helper is built, so the helper receives the corrected limit.
		checkPropertyLimits();
		fThreadDumpHelper = new ThreadDumpHelper(maxStackelemnt);
		if (fThreadDumpHelper != null)
        {
			if (deadLockPollerenable) 
			{
				//get the poller interval from the config file
				kDeadlockPollerInterval =getAgent().IAgent_getIndexedProperties().getLongProperty(deadLockPollerKey,15*1000);
				// The handle is kept so the listener can remove this exact behavior when the
				// poller is turned off.
				pollBehaviour = getAgent().IAgent_getCommonHeartbeat().addBehavior(
	        		new DeadlockPoller(), "Deadlock Poller", true, kDeadlockPollerInterval, false
	     	);
			}
		     
		     if(enable)
		    	fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenEnabledMessage));
		    else
			 fFeedback.info(fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenDisabledMessage));
		     
		     // The listener is registered last, after the flags it compares against have been
		     // loaded.
		     fListener = new ThreadDumpConfigurationListener(this);
		     fAgent.addConfigurationListener(fListener);
        }
		else
		{
			passivate();
		}
		

	}

	private void checkPropertyLimits() 
	{
		
		// Example: a configured 30000 exceeds 25000, so the limit becomes the default 12000 (not
		// 25000) and the warning names both numbers; 25000 itself passes unchanged.
		if (maxStackelemnt > max_MaxStackElements)
		{
			maxStackelemnt = kMaxStackElementsDefault;
			 getFeedbackChannel().warn(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(KMaxStackLimitMessage, Long.toString(max_MaxStackElements), Long.toString(maxStackelemnt)));
		}
		
	}

	/**
	 * Synchronized together with destroyMessageService, so register and unregister cannot
	 * interleave on fServiceReference.
	 */
	protected synchronized void createMessageService(String qualifiedAgentName) 
	{
		
		try 
		{	
			// Repeated calls do nothing once a reference exists.
			if (this.fServiceReference != null) 
			{
				getFeedbackChannel().verbose(sModule, "The ThreadDump Extension has already registered its service with the EM");
				return;
			}
			
			getFeedbackChannel().verbose(
				sModule,
				"The ThreadDump Extension is attempting to register its service with the EM"
			);
			
			this.fServiceReference =
				createMessageService2(
					IAgentThreadDumpService.class,
					qualifiedAgentName,
					new String[] { "Server" }
				);
			
		} 
		catch (Exception e) 
		{
			// A failed registration is only logged; fServiceReference stays null, so a later call
			// tries again.
			getFeedbackChannel().error(
				sModule,
				"The ThreadDump Extension failed to register its service with the EM"
			);
			getFeedbackChannel().verbose(e);
		}
	}
	
	
	protected synchronized void destroyMessageService(String qualifiedAgentName) {
		try {
			if (this.fServiceReference != null) {
				// The reference is cleared only after unregister returns; if unregister throws,
				// the reference is kept and the failure is logged at debug level.
				this.fServiceReference.unregister();
				this.fServiceReference = null;
			}
		} 
		catch (Exception e) 
		{
			getFeedbackChannel().debug(sModule,	 "The ThreadDump Extension failed to unregister its service with the EM");
			getFeedbackChannel().verbose(e);
		}
	}
	

	private void generateThreadMetrics()
	 {
	     // Without thread tracking there is nothing to harvest, so no poller is scheduled.
	     if (fThreadStats == null) 
	     {
    			return;
	     }
		 
	     getAgent().IAgent_getCommonHeartbeat().addBehavior(new ThreadMetricPoller(), "Thread Metric Poller", true, kThreadMetricPollerInterval, false);
	 }


	/**
	 * @see com.dorratra.introscope.agent.beans.AAgentBean#passivate()
	 */
	public void passivate() 
	{
	    super.passivate();
	}
	
	public boolean isThreadDumpSupported()
	{
		return enable;
		
	}
	
	protected IThreadDumpServiceCommon getServerThreadDumpService() throws ConnectionException, ServiceException
	{
		return (IThreadDumpServiceCommon)getMessageService(IThreadDumpServiceCommon.class);
	}
	
	public WrapperWilyThreaddump getThreadDump(String agentName, String creationInfo) throws TDAgentException
	{
		// Disabled dumping is reported by throwing, whereas a missing helper below is returned as
		// a dump that carries the error.
		if(!enable)
		{
			throw new TDAgentException (ThreadDumpError.Status.ThreadDumpNotActive, new Object[0]);
		}
		  
		if ( fThreadDumpHelper==null)
		 {
			ThreadDumpError e = new ThreadDumpError((new IsengardError("fThreadDumpHelper == null")));
		    return WrapperWilyThreaddump.createAnErrorTD(e);
		 }
		 WrapperWilyThreaddump td = fThreadDumpHelper.getThreadDump(creationInfo,false,agentName);
		 return td;
	}
	
	
	private class ThreadMetricPoller implements ITimestampedRunnable {
        public void ITimestampedRunnable_execute(long nowInMillis) 
        {
        	// The heartbeat timestamp is ignored; the wall-clock time is used as both bounds of
        	// the harvest.
        	long time = System.currentTimeMillis();
        	try
        	{
				// The try wraps the whole loop, so a bad metric name stops recording of the
				// remaining metrics for this tick; the next tick starts again from the first
				// metric.
				AgentMetricData[] metrics = fThreadStats.harvestThreadMetrics(time,time,kThreadMetricPrefix);
				for (int i = 0; i < metrics.length; i++) 
				{
					IntCounterDataRecorder recorder;		
					// A recorder is created for each metric on every tick, from the metric's
					// attribute URL.
					recorder = DataRecorderFactory.createIntCounterDataRecorder(metrics[i].getAgentMetric().getAttributeURL());
					// The first value is cast to int, which truncates it; for example, 12.7 is
					// recorded as 12.
					recorder.recordCurrentValue((int)metrics[i].getDataValue().getValueAsDouble(0));
				}
			} catch (BadlyFormedNameException e) {
				e.printStackTrace();
			} catch (IllegalMetricNameException e) {
				e.printStackTrace();
			}
        }
				
	}
	
	
	private class DeadlockPoller implements ITimestampedRunnable 
	{
	    private IntCounterDataRecorder fDeadlockCountMetric;
	    private int fLastDeadlockCount;
	    public DeadlockPoller()
	    {
	        try
	        {
	            // If the name is rejected, the error is logged and the recorder field stays null.
	            fDeadlockCountMetric = DataRecorderFactory.createIntCounterDataRecorder("Threads:Deadlock Count");
	        }
	        catch (IllegalMetricNameException e)
	        {
	            getFeedbackChannel().error(e);
	        }
	    }
	    
		public void ITimestampedRunnable_execute(long nowInMillis)
	    {
		    // Each tick records the helper's current deadlock count as the latest value, whether
		    // or not it changed since the previous tick.
		    int deadlockCount =  fThreadDumpHelper.getDeadlockedThreadCount();
			{
		        fLastDeadlockCount = deadlockCount;
		        this.fDeadlockCountMetric.recordCurrentValue(deadlockCount);
		    }
		}
		
	}
	
	private class Perftester implements ITimestampedRunnable 
	{
		public Perftester()
		{
			
		}
		
		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			try
			{
				// Requests a full dump on every tick with the creation info "Perftester"; when
				// dumping is disabled, the thrown exception is printed and the tick ends.
				getThreadDump(getAgent().IAgent_getName(), "Perftester");
			} catch (TDAgentException e) 
			{
				e.printStackTrace();
			}
			
		}
	}
	
	private static class ThreadDumpConfigurationListener implements IConfigurationListener 
	{
		/**
		 * Kept so changes can be applied to the bean's flags, agent, feedback channel, localizer
		 * and poller handle.
		 */
		ThreadDumpBean parent;
		public ThreadDumpConfigurationListener(ThreadDumpBean parent)
		{
			this.parent = parent;
		}
		
		public void onChange(IndexedProperties props) 
		{

			// Missing keys default to true, the same as in activate.
			boolean isenable = props.getBooleanProperty(threadDumpEnableKey,true);
			boolean isDpollerenabled = props.getBooleanProperty(deadLockEnableKey,true);
			
			
			// Only a change from the current flag is acted on, so reapplying the same
			// configuration logs nothing and adds no second poller.
			if(isenable != parent.enable) {
				parent.enable = isenable;
				if (parent.enable)
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenEnabledMessage));
				else
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kThreadDumpGenDisabledMessage));
				
			}
			
			if (isDpollerenabled != parent.deadLockPollerenable)
			{
				parent.deadLockPollerenable = isDpollerenabled;
				if(isDpollerenabled)
				{
					// Uses the interval stored at activation; the interval key is not re-read
					// here.
					parent.pollBehaviour = parent.fAgent.IAgent_getCommonHeartbeat().addBehavior(
					parent.new DeadlockPoller(), "Deadlock Poller", true, kDeadlockPollerInterval, false
			     	);
					
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kDeadlockEnabledMessage));
				
					
				}
				else
				{
					// Removes the handle from the most recent add, whether that add happened in
					// activate or in an earlier enable here.
					parent.fAgent.IAgent_getCommonHeartbeat().removeBehavior(parent.pollBehaviour);
					parent.fFeedback.info(parent.fLocalizer.IStringLocalizer_getLocalizedString(kDeadlockDisabledMessage));
				
				}
				
			}
			
			}
		
	}
}
