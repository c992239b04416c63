package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer with no reentrancy, never shut off, and empty start and finish hooks. Subclasses override
 * only what they need.
 */
public abstract class PPSimpleTracer extends PPAbstractTracer
{

	/**
	 * This hides PPAbstractTracer.kstTracerName only for code in this class. The inherited static
	 * helpers still log under the parent's name.
	 */
	public static final String kstTracerName = "PPSimpleTracer";
	
	public String getTracerName() {
		return PPSimpleTracer.kstTracerName;
	}
	
	public PPSimpleTracer(IAgent agent, AttributeListing att,
            ProbeIdentification probeInformation, Object customerObject)
                 throws AgentNotAvailableException
    {
        super(agent, att, probeInformation, customerObject);
    }

	/**
	 * Indicate this tracer has no reentrancy.
	 *
	 * @return ReentrancyLevel.kNone
	 */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        // Subclasses that need to track nested calls must override this.
        return ReentrancyLevel.kNone;
    }

    /**
	 * Indicates whether this tracer is shutoff or not, defaulting to false.
	 * Specific tracers that may test and optionally set the shutoff status for
	 * the tracer should override this method.
	 *
	 * @return false
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false;
    }
	
	/**
	 * This method is empty unless specific implementations override this. 
	 *
	 * @param traceIndex
	 * @param invocationData
	 */
	public void ITracer_startTrace(int traceIndex, InvocationData invocationData )
	{
	}


	/**
	 * This method is empty unless specific implementations override this. 
	 *
	 * @param traceIndex
	 * @param invocationData
	 */
	public void ITracer_finishTrace(int traceIndex, InvocationData invocationData )
	{			
	}
}
