/*
 * Records SOAP faults on a traced call by reading a string value, through reflection, from the
 * call's first parameter. updateCustomMetricsIfAny sends a fault snapshot and decorates
 * transactions only when such a string is found. It increments the fault metric whenever the start
 * element is the faulted type built by constructTransactionElement. Any exception on this path is
 * caught and passed to handleError. The blame key and metric names are built from the component
 * name plus SOAP_FAULT_PER_INTERVAL, a suffix ClientSOAPFaultTracer also uses.
 */
package com.dorratra.soaextension.tibcobw.ws.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SOAPFaultTracer extends BlamePointTracer 
{
    /**
     * Kept per tracer instance; each invocation uses its own local value instead.
     */
    String objString = null; 
    /**
     * Public and not final; both tracers read it for metric names and blame keys, so changing it
     * changes both.
     */
    public static String SOAP_FAULT_PER_INTERVAL = "SOAP Faults Per Interval";
        
    public SOAPFaultTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        
    }
            
    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data)
    {
    	try {
    		TibcoBWUtils.getLogger().isDebugEnabled();
    
    		formatParameterizedResource (data);

    		// fault string of this invocation only
    		String objString = null;
    		
    		// The fault string comes from the first parameter only when an invocation object is
    		// present; a null object or a null parameter leaves objString null.
    		Object invObj = data.getInvocationObject();
    		if(invObj!=null){
    			Object xiNodeObject = data.getInvocationParameterAsObject(0);
                if (xiNodeObject != null){

                    // The string-value method is resolved for the parameter's runtime object and
                    // invoked with no arguments; a non-String result fails the cast and lands in
                    // the catch below.
                    Method M_Attribute = TibcoReflectionCache.getM_Attribute_getStringValue(xiNodeObject);
                    Object xiNodeObj=M_Attribute.invoke(xiNodeObject, KConstants.EMPTY_OBJECT_ARRAY);  

                    if (xiNodeObj!=null)
                    {objString=(String)(xiNodeObj);}
                } 
            }         

            if (objString != null){

                // For example, "SOAP Fault: OrderService: Invalid input".
                String errorMessage = "SOAP Fault" + ": " + start.getComponentName() + ": " +  objString;                
    
                  FaultFeature.constructAndSendFaultSnapshotToServer(data, errorMessage, getAgent());
                  FaultFeature.decorateTransactionsWithFault(data, errorMessage);      
                    
            }      

            // Sits outside the null check, so the fault metric is incremented on every traced call
            // whose start element is the faulted type, with or without a fault string.
            if( start instanceof FaultedBlameTransactionElement) {
                FaultedBlameTransactionElement faultelem = ( FaultedBlameTransactionElement) start;
                FaultFeature.incrementFaultMetric( faultelem, data);
            }
    	} catch( Throwable bomb) { TibcoBWUtils.handleError( getAgent(), "ERROR_IN_SOAPFAULTTRACER Thrown in Thread " + Thread.currentThread() + "DATA IS " + data, bomb);    }    
        
    }
    
   
    protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace,ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation info)
    {

        Map agentMetrics = new HashMap();

        String spName = componentName  + ":" + SOAP_FAULT_PER_INTERVAL;
        AgentMetric[] spMetrics = this.createErrorsMetric(spName);
        // All five repositories are null and agentMetrics is empty, so this element carries only
        // the SOAP-fault metrics.
        return FaultFeature.createFaultedBlameTransactionElement(key, componentName, blameStatus, 
                isStartTrace, parent, previous, start, agentMetrics, null, null, null, null,
                null, info, spMetrics);
    }
          
            
    @Override
    protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data) {
        Object key = getBlameKey(data);
        ABlameComponent result = ABlameComponent.getInstance(key);
        return result;
    }


    protected Object getBlameKey(InvocationData data) {

        // For example, "OrderService" gives "OrderService|SOAP Faults Per Interval".
        return getComponentName(data) + '|' + SOAPFaultTracer.SOAP_FAULT_PER_INTERVAL;

    }    
    
}
