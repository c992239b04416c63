/*
 * Supplies the pipeline name and the proxy name for the inherited {pipelinename} and
 * {pipelineproxyname} tokens. The pipeline name comes from getName on the first invocation
 * parameter, and the proxy name from the pipeline context service reference of the invocation
 * object, both read through reflection helpers.
 */
package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.ALSBMethods;
import com.dorratra.powerpack.alsb.ALSBUtils;

/**
 * Name formatter for pipeline calls
 * 
 */
public class PipelineNameFormatter extends ALSBServicesFormatter 
{
	public PipelineNameFormatter (IAgent agent)
	{
		super (agent);
	}
	
	/**
	 * Get Pipeline Name from the runtime component
	 */
	@Override
	public String getPipelineName(InvocationData data)
	{
		String pipeline = null;
		
		try
		{
			// If getName on parameter 0 fails, the error is reported through the agent and the
			// placeholder is returned.
			Object runtimeComp = data.getInvocationParameterAsObject(0);

			String methodName = "getName";
			pipeline = (String) ALSBUtils.invokeMethodOnObject(runtimeComp, methodName);
			
			ALSBUtils.getLogger().debug("PipelineNameFormatter::getPipelineName: " + pipeline);
			
		}
		catch (Throwable bomb)
		{
			ALSBUtils.handleError (getAgent(), bomb.getMessage(), bomb);
		}
		
		// Null, empty or placeholder names all become "UnknownPipelineName", so the cached value
		// is retried on the next format call.
		return pipeline == null || pipeline.length() == 0 || pipeline.equals("UnknownPipelineName") ? "UnknownPipelineName" : pipeline;
	}
	
	/**
	 * Get Proxy name for pipeline
	 */
	@Override
	public String getProxyNameForPipeline (InvocationData data)
	{
		String proxyname = null;
		
		try
		{
			Object obj = data.getInvocationObject();
			
			// ALSBMethods resolves the service reference from the invocation object, and that
			// reference's full name is used as the proxy name.
			Object svcref = ALSBMethods.getPipelinectxServiceRef (obj);
			
			proxyname = (String) ALSBMethods.getFullName (svcref);
			ALSBUtils.getLogger().debug("PipelineNameFormatter::getProxyNameForPipeline: " + proxyname);
		}
		catch (Throwable bomb)
		{
			ALSBUtils.handleError (getAgent(), bomb.getMessage(), bomb);
		}

		return proxyname == null || proxyname.length() == 0 || proxyname.equals("UnknownProxyName") ? "UnknownProxyName": proxyname;
	}
}
