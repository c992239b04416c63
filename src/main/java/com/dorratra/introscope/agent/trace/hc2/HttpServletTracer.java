/*
 * Fills the call's servlet parameter map before the base tracer names and pushes the component.
 * setServletSupport is static and takes the encoding and agent as arguments, so it needs no tracer
 * instance.
 */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.HashMap;
import java.util.Map;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.ServletParameterLoader;
import com.dorratra.util.properties.AttributeListing;

/**
 * The hc2 blame point of a servlet call (its request is the call's parameter 0). Before the call
 * goes on the blame stack, it gives the call its servlet support: the map of what the request
 * tells, which business definitions match in the new mode and the app map's name tracers read.
 */
public class HttpServletTracer extends BlamePointTracer
{
	private static final String kCharEncodingProperty = "introscope.agent.charEncoding";
	private static final String kMatchPostProperty = "introscope.agent.bizdef.matchPost";

	private final String fEncoding;

	public HttpServletTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
		// The encoding is read once, at construction, and passed to the loader of every request.
		fEncoding = agent.IAgent_getIndexedProperties().getProperty(kCharEncodingProperty);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// Support is loaded at most once per call. When another servlet tracer has already given
		// the call its support, that map and encoding stay.
		if (!data.hasServletSupport())
			setServletSupport(fEncoding, getAgent(), data);
		super.ITracer_startTrace(tracerIndex, data);
	}

	/**
	 * Loads the request's path, server, query, method, cookies and headers, and, unless business
	 * definitions never match POST parameters, its POST parameters (its body decoded in the
	 * encoding, when the request names none), and keeps them on the call.
	 */
	public static void setServletSupport(String encoding, IAgent agent, InvocationData data)
	{
		Map parameters = new HashMap();
		ServletParameterLoader loader = new ServletParameterLoader(agent, agent.IAgent_getModuleFeedback(), "HttpServletTracer", parameters);
		loader.setLoadExtraParams(true);
		// POST parameters are loaded unless the trimmed property is exactly "never". The test is
		// case-sensitive, so "Never" still loads them, and so does an unset property.
		loader.setLoadPostParams(!"never".equals(agent.IAgent_getIndexedProperties().getTrimmedProperty(kMatchPostProperty)));
		loader.setCharacterEncoding(encoding);
		loader.executeSafe(data);
		// executeSafe fills the map, and only then is it attached to the call.
		data.setServletParameterMap(parameters);
	}
}
