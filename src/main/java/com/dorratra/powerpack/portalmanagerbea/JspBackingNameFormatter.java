/*
 * Fills the {request_url} placeholder in a metric name with the URL read from the first argument
 * of the instrumented call, sanitized for metric names and passed through check_url; any other
 * placeholder is left as it is.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.util.StringUtils;

public final class JspBackingNameFormatter extends PortalNameFormatter implements INameFormatter 
{
  public JspBackingNameFormatter()
  {
	  super();
  }

  public JspBackingNameFormatter(IAgent agent)
  {
	  super(agent);
  }
  
  @Override
  public String getNameFormatterName() {
	  return "JspBackingNameFormatter";
	}

  private String getRequestUrl(InvocationData data)
  {
	  Object request = getParameter(data, 0); // first param is request object
	  // If the lookup fails, the fallback Unknown URL is used, and it is still sanitized and
	  // checked.
	  String result = WLPAbstractTracer.getSimpleResult(request, 3, "Unknown URL", data, getNameFormatterName()); // request URL
      result = MetricNameUtil.sanitizeMetricName(result);
      return check_url(result);
  }

  public final String INameFormatter_format(String name, InvocationData data) 
  {
	if (name != null) 
	{               
		String formatted = name;
		if (formatted.indexOf("{request_url}", 0) >= 0) 
		{
			String url = getRequestUrl(data);
	    	formatted = StringUtils.replace(formatted, "{request_url}", url);  
		}
	    return formatted;
	}  
	// A null name is returned unchanged.
	return name;
  }
}
