/*
 * Copies facts about a servlet request into a shared map under fixed keys. executeSafe checks
 * parameter 0, and then load reads the basic fields. After that it optionally reads cookies and
 * headers, and then optionally the POST form parameters. Every request method is invoked
 * reflectively through call, so no javax.servlet type is linked here. The POST path goes through
 * ServletHelperFactory with the request's class loader, so the body stays available to the
 * application.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fills a map with what a servlet request (the call's parameter 0) tells: its path, server name and
 * port, query and HTTP method, and on request its cookies and headers and its POST parameters. The
 * request is read by reflection, as it comes from the application's class loader.
 */
public class ServletParameterLoader
{
	private final IAgent fAgent;
	private final IModuleFeedbackChannel fFeedback;
	private final String fTracerName;
	private final Map fParameters;
	/**
	 * Both flags start false, so only the basic fields are loaded until a setter turns more on.
	 */
	private boolean fLoadExtraParams = false;
	private boolean fLoadPostParams = false;
	private String fCharacterEncoding;

	public ServletParameterLoader(IAgent agent, IModuleFeedbackChannel feedback, String tracerName, Map parameters)
	{
		fAgent = agent;
		fFeedback = feedback;
		fTracerName = tracerName;
		fParameters = parameters;
	}

	/**
	 * Whether the cookies and the headers are loaded too.
	 */
	public void setLoadExtraParams(boolean load)
	{
		fLoadExtraParams = load;
	}

	/**
	 * Whether the parameters of a POST request are loaded too: the form parameters of its body,
	 * which is read once, through the servlet helper, and kept for the application (the servlet
	 * directives hand it the kept body in place of the one read).
	 */
	public void setLoadPostParams(boolean load)
	{
		fLoadPostParams = load;
	}

	/**
	 * The encoding a POST body is decoded in when its request names none (null: ISO-8859-1).
	 */
	public void setCharacterEncoding(String encoding)
	{
		fCharacterEncoding = encoding;
	}

	/**
	 * Loads the map; a failure is reported, not thrown, and leaves what was loaded before it.
	 */
	public void executeSafe(InvocationData data)
	{
		try
		{
			if (data.getInvocationParameterCount() < 1 || data.getInvocationParameterAsObject(0) == null)
			{
				fFeedback.debug(fTracerName + ": the call has no servlet request");
				return;
			}
			load(data.getInvocationParameterAsObject(0));
		}
		catch (Throwable t)
		{
			fAgent.IAgent_safeReportError(fTracerName + ": cannot read the servlet request", t);
		}
	}

	private void load(Object request) throws Exception
	{
		fParameters.put("URL", call(request, "getRequestURI"));
		fParameters.put("Server Name", call(request, "getServerName"));
		fParameters.put("Server Port", String.valueOf(call(request, "getServerPort")));
		fParameters.put("URL Query", call(request, "getQueryString"));
		String method = (String) call(request, "getMethod");
		fParameters.put("HTTP Method", method);
		if (fLoadExtraParams)
		{
			Map cookies = new HashMap();
			Object array = call(request, "getCookies");
			// getCookies can return null when the request has none, which leaves an empty cookie
			// map. A later cookie with the same name replaces an earlier one.
			for (int i = 0; array != null && i < Array.getLength(array); i++)
			{
				Object cookie = Array.get(array, i);
				cookies.put(call(cookie, "getName"), call(cookie, "getValue"));
			}
			fParameters.put("introscope.agent.HttpServletTracer.cookieParameters", cookies);
			Map headers = new HashMap();
			Enumeration names = (Enumeration) call(request, "getHeaderNames");
			while (names != null && names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				// One value is stored per header name: the one getHeader returns.
				headers.put(name, request.getClass().getMethod("getHeader", new Class[] { String.class }).invoke(request, new Object[] { name }));
			}
			fParameters.put("introscope.agent.HttpServletTracer.headerParameters", headers);
		}
		// The comparison is case-sensitive, so only an exact "POST" reads the body.
		if (fLoadPostParams && "POST".equals(method))
		{
			Map post = new HashMap();
			Map all = postParameters(request);
			for (Iterator it = all.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				String[] values = (String[]) entry.getValue();
				// Only the first value of each parameter is kept, and an empty array maps to "".
				// Example: the body a=1&a=2 stores a as "1".
				post.put(entry.getKey(), values.length > 0 ? values[0] : "");
			}
			fParameters.put("introscope.agent.HttpServletTracer.postParameters", post);
		}
	}

	/**
	 * The form parameters of the body kept for the request, or else of the body stored now. When
	 * there is no helper, or the body has been read already (no bytes are left), the container's
	 * parameters are taken instead.
	 */
	private Map postParameters(Object request) throws Exception
	{
		IServletRequestHelper helper = ServletHelperFactory.getServletHelper(request.getClass().getClassLoader(), fFeedback);
		byte[] body = null;
		if (helper != null)
		{
			// A body already kept for this request on this thread is reused, so the stream is read
			// at most once.
			body = (byte[]) helper.getStoredRequestStream(request);
			if (body == null)
				body = helper.storeStream(request);
		}
		if (body == null || body.length == 0)
			return (Map) call(request, "getParameterMap");
		Map parameters = new HashMap();
		String type = (String) call(request, "getContentType");
		// Only URL-encoded form bodies are parsed. Any other content type gives an empty map.
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
		{
			String encoding = (String) call(request, "getCharacterEncoding");
			if (encoding == null)
				encoding = (fCharacterEncoding == null) ? "ISO-8859-1" : fCharacterEncoding;
			// ISO-8859-1 maps each byte to one char unchanged. The percent-escapes are then
			// decoded by parseParameters in the chosen encoding.
			TomcatUtil.parseParameters(parameters, new String(body, "ISO-8859-1"), encoding);
		}
		return parameters;
	}

	private static Object call(Object target, String name) throws Exception
	{
		Method method = target.getClass().getMethod(name, new Class[0]);
		// getMethod finds only public methods. setAccessible lets them be invoked even when the
		// container's request class is not public.
		method.setAccessible(true);
		return method.invoke(target, new Object[0]);
	}
}
