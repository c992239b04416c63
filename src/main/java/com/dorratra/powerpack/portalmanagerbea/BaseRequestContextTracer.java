package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * The BaseRequestContextTracer records remote portlet and producer information, read through
 * the following methods:
 * <ul>
 * <li>getPortletContext
 * <li>getPortletHandle
 * <li>getProducerInfo
 * <li>getProducerUrl
 * <li>getProducerHandle
 * </ul>
 */
public class BaseRequestContextTracer extends WLPAbstractTracer {
	/**
	 * This hides PPAbstractTracer.kstTracerName; the static helpers there still report under their
	 * own name.
	 */
	public static final String kstTracerName = "BaseRequestContextTracer";

	public String getTracerName() {
		return kstTracerName;
	}

	public BaseRequestContextTracer(IAgent agent, AttributeListing invocationParameters,
			ProbeIdentification pid, Object edtToCreate) throws AgentNotAvailableException {
		super(agent, invocationParameters, pid, edtToCreate);
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * @return false
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Wrapper around getPortletContext.
	 * 
	 * @param requestContext
	 *            The RequestContext object.
	 * @param invocationData
	 *            The invocation data.
	 * @return the com.bea.p13n.portal.PortletContext object.
	 */
	protected Object getPortletContext(Object requestContext, InvocationData invocationData) {
		// The number picks an entry of the shared method cache. It must match the position of the
		// wanted method name in the cache's name array.
		Object result = getObjectResult(requestContext, invocationData, 12);
		return result;
	}

	/**
	 * Wrapper around getPortletHandle.
	 * 
	 * @param portletContext
	 *            The com.bea.p13n.portal.PortletContext object.
	 * @param invocationData
	 *            The invocation data.
	 * @return the portletHandle
	 */
	protected String getPortletHandle(Object portletContext, InvocationData invocationData) {
		// The cast throws ClassCastException if the method returns anything but a String; null
		// passes through.
		String result = (String) getObjectResult(portletContext, invocationData, 13);
		return result;
	}

	/**
	 * Wrapper around getProducerInfo.
	 * 
	 * @param requestContext
	 *            The RequestContext object.
	 * @param invocationData
	 *            The invocation data.
	 * @return the ProducerInfo object
	 */
	protected Object getProducerInfo(Object requestContext, InvocationData invocationData) {
		Object result = getObjectResult(requestContext, invocationData, 11);
		return result;
	}

	/**
	 * Wrapper around getProducerUrl.
	 * 
	 * @param producerInfo
	 *            The ProducerInfo object.
	 * @param invocationData
	 *            The invocation data.
	 * @return the producerUrl
	 */
	protected String getProducerUrl(Object producerInfo, InvocationData invocationData) {
		String result = (String) getObjectResult(producerInfo, invocationData, 14);
		return result;
	}

	/**
	 * Wrapper around getProducerHandle.
	 * 
	 * @param producerInfo
	 *            The ProducerInfo object.
	 * @param invocationData
	 *            The invocation data.
	 * @return the producerHandle
	 */
	protected String getProducerHandle(Object producerInfo, InvocationData invocationData) {
		String result = (String) getObjectResult(producerInfo, invocationData, 1);
		return result;
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int,
	 *      com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		// Info about the method that we've hooked
		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();

		// Handle different methods
		if (pid.getProbeMethodName().equals("setProducerInfo")) {
			// Get the producerInfo
			if (invocationData.getInvocationParameterCount() == 1) {
				// Only reached with exactly one argument. With any other count, nothing is read
				// and no producer information is updated.
				Object producerInfo = invocationData.getInvocationParameterAsObject(0);

				// Pull out URL & handle
				String producerUrl = getProducerUrl(producerInfo, invocationData);
				String producerHandle = getProducerHandle(producerInfo, invocationData);

				// Update the producer information
				RemotePortletInfo.setProducerInfo(producerUrl, producerHandle);
			}
		} else {
			// Read the portlet and producer info from the RequestContext

			// Get the portlet context from the RequestContext
			Object portletContext = getPortletContext(invocationData.getInvocationObject(),
					invocationData);
			// Only logged, not returned: getObjectResult gives null for a null source, so the
			// lookups below yield null instead of throwing, and the update still runs.
			if (portletContext == null) {
				getModuleFeedback().error("Error: " + getTracerName() + ": portletContext is null");
			}

			// Get the portlet handle from the PortletContext
			String portletHandle = getPortletHandle(portletContext, invocationData);
			if (portletHandle == null) {
				getModuleFeedback().error("Error: " + getTracerName() + ": portletHandle is null");
			}

			// Get the producerInfo from the RequestContext
			Object producerInfo = getProducerInfo(invocationData.getInvocationObject(),
					invocationData);
			if (producerInfo == null) {
				getModuleFeedback().error("Error: " + getTracerName() + ": producerInfo is null");
			}

			// Pull out URL & handle
			String producerUrl = getProducerUrl(producerInfo, invocationData);
			// producerInfo may be null here, which makes both values null rather than failing.
			String producerHandle = getProducerHandle(producerInfo, invocationData);

			// Update the globally shared structure
			RemotePortletInfo.setRemotePortletInfo(portletHandle, producerUrl, producerHandle);
		}
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int,
	 *      com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		// Nothing to do
	}

}
