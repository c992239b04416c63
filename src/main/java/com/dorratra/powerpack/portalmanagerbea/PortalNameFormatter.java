/*
 * Abstract base for portal name formatters: it holds the agent and gives subclasses shortcuts into
 * WLPAbstractTracer for reading parameters, the context of a portlet window and a request URL. It
 * also keeps a class-wide table of URLs it has seen. check_url folds a URL that is a remembered
 * URL plus one numeric segment onto the remembered one, so those URLs share a single metric name.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.util.heartbeat.IRegisteredBehavior;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PortalNameFormatter implements INameFormatter
{
    protected final IAgent fAgent;

    public abstract String getNameFormatterName();

    // registered behavior
    protected static IRegisteredBehavior sBehavior;

    /**
     * Leaves fAgent null and skips initialize; ProxyNameFormatter's no-argument constructor ends
     * up here.
     */
    public PortalNameFormatter()
    {
        fAgent = null;
    }

    public PortalNameFormatter(final IAgent agent)
    {
        fAgent = agent;
        initialize(fAgent);
    }

    protected synchronized static void initialize(final IAgent agent)
    {
        // no-op
    }

    // placeholders
    protected static final String kstPlaceholder_RequestUrl = "{request_url}";
    protected static final String kstUnknownUrl = "Unknown URL";

    protected static Boolean g_bSP3MethodPresent = null;

    /**
     * Shared by every formatter instance and changed only inside the class-locked check_url; each
     * URL in m_urls has its compiled pattern in m_url_matchers. These are separate from
     * PortalUtils' fields of the same names.
     */
    protected static Set m_urls = new HashSet();
    protected static Map m_url_matchers = new HashMap();

    // Maps a URL that is a known URL followed by a numeric path segment
    // onto that known URL; otherwise remembers the new URL.
    protected synchronized static String check_url(final String new_url)
    {
        if (m_urls.contains(new_url))
        {
            return new_url;
        }
        Iterator iter = m_urls.iterator();
        while (iter.hasNext())
        {
            String url = (String)iter.next();
            Pattern pat = (Pattern)m_url_matchers.get(url);
            // matches() needs the whole URL to fit, so for a stored "/app" the pattern accepts
            // "/app/42" but rejects "/app/42/edit" and "/app42".
            Matcher matcher = pat.matcher(new_url);
            if (matcher.matches())
            {
                return url;
            }
        }
        if (m_urls.add(new_url))
        {
            // Pattern.quote makes dots and other regex characters in the stored URL match
            // literally.
            Pattern pat = Pattern.compile(Pattern.quote(new_url) + "/[0-9]+");
            m_url_matchers.put(new_url, pat);
        }
        return new_url;
    }

    protected final Object getParameter(InvocationData invocationData,
                                        int parameterPosition)
    {
        return WLPAbstractTracer.getParameter(invocationData, parameterPosition);
    }

    protected final Object getContext(Object portletWindow,
                                      InvocationData invocationData)
    {
        return WLPAbstractTracer.getObjectResult(portletWindow, invocationData, 4);
    }

    protected final String getRequestUrlFromContext(Object context,
                                                    InvocationData invocationData)
    {
        // Result 5 of the context is the request; the URL is then result 3 of that request, with
        // "Unknown URL" as the fallback, and it is sanitized before being returned.
        Object request = WLPAbstractTracer.getObjectResult(context, invocationData, 5);
        if (request == null)
        {
            fAgent.IAgent_getModuleFeedback().error(
                    "Error: " + getNameFormatterName() +
                    " request in UIContext was null.");
            return kstUnknownUrl;
        }
        String result = WLPAbstractTracer.getSimpleResult(request, 3, kstUnknownUrl, invocationData, getNameFormatterName());
        
        result = MetricNameUtil.sanitizeMetricName(result);
        return result;
    }

}
