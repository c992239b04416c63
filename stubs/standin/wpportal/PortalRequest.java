// Stand-in for the application server's HTTP request: path info, parameters, locale and
// attributes; every other request method is unsupported.
package standin.wpportal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PortalRequest implements InvocationHandler
{
	private final String fPathInfo;
	private final Map<String, String> fParameters;
	private final Locale fLocale;
	private final Map<String, Object> fAttributes = new HashMap<>();

	private PortalRequest(String pathInfo, Map<String, String> parameters, Locale locale)
	{
		fPathInfo = pathInfo;
		fParameters = parameters;
		fLocale = locale;
	}

	/**
	 * @param query "name=value" pairs joined by '&amp;', or null
	 */
	public static HttpServletRequest create(String pathInfo, String query, Locale locale)
	{
		Map<String, String> parameters = new HashMap<>();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int equals = pair.indexOf('=');
				// Values are kept as written rather than URL-decoded as a servlet container's
				// getParameter returns them, and a name given twice keeps its last value, where
				// the servlet API returns the first.
				parameters.put((equals == -1) ? pair : pair.substring(0, equals), (equals == -1) ? "" : pair.substring(equals + 1));
			}
		}
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			new PortalRequest(pathInfo, parameters, locale));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		if (name.equals("getPathInfo"))
			return fPathInfo;
		if (name.equals("getParameter"))
			return fParameters.get(args[0]);
		if (name.equals("getLocale"))
			return fLocale;
		if (name.equals("getAttribute"))
			return fAttributes.get(args[0]);
		if (name.equals("setAttribute"))
			return fAttributes.put((String) args[0], args[1]);
		if (name.equals("removeAttribute"))
			return fAttributes.remove(args[0]);
		if (name.equals("hashCode"))
			return Integer.valueOf(System.identityHashCode(proxy));
		if (name.equals("equals"))
			return Boolean.valueOf(proxy == args[0]);
		if (name.equals("toString"))
			return "request " + fPathInfo + " " + fParameters;
		throw new UnsupportedOperationException(name);
	}
}
