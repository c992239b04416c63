/*
 * Extends the application name tracer with an owner lookup that tries the parent owner, then the
 * invocation object, then the configuration. It returns the first result that is neither null nor
 * a null instance.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.properties.AttributeListing;

public class AppMapLazyNameTracer 
extends AppMapApplicationNameTracer
implements IOSGiClassPlugin
{
    public AppMapLazyNameTracer
    (
    )
    {
        super();
    }
    
    public
    AppMapLazyNameTracer
    (
     final IAgent agent,
     final AttributeListing parameters, 
     final ProbeIdentification probe,
     final Object sampleTracedObject
    )
    {
        super (agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Resolves the owner from the parent, then the invocation object, then the
     * configuration; null if none of them gives a real owner.
     */
    protected 
    IAppMapOwner 
    getOwner
    (
     final InvocationData data
    )
    {
        // Example: if the parent yields a null instance and the invocation object yields a real
        // owner, that owner is returned and the configuration is never consulted.
        IAppMapOwner owner = getOwnerFromParent();

        if ((null != owner) && !owner.isNullInstance()) return owner;
        
        owner = getOwnerFromInvocationObject (data);

        if ((null != owner) && !owner.isNullInstance()) return owner;
        
        owner = getOwnerFromConfiguration (); 
                
        if ((null != owner) && !owner.isNullInstance()) return owner;
        
        // All three sources failed. Plain null is returned here, never a null-instance owner.
        return null;  
    }

	public Class getPluginClass()
	{
		return AppMapLazyNameTracer.class;
	}

	public String getName()
	{
		return AppMapLazyNameTracer.class.getName();
	}
}
