// Stand-in for the application server's HTTP request: the request URL, path info and remote host
// the portal tracers read.
package weblogic.servlet.internal;

public class ServletRequestImpl
{
	private final String fRequestUrl;
	private final String fPathInfo;
	private final String fRemoteHost;

	/**
	 * @param requestUrl the URL up to its query; the path info is what follows contextPath in it
	 */
	public ServletRequestImpl(String requestUrl, String contextPath, String remoteHost)
	{
		fRequestUrl = requestUrl;
		int start = requestUrl.indexOf(contextPath, requestUrl.indexOf("//") + 2);
		// Unlike the servlet API's path info, this keeps the servlet path.
		String rest = (start == -1) ? "" : requestUrl.substring(start + contextPath.length());
		fPathInfo = (rest.length() == 0) ? null : rest;
		fRemoteHost = remoteHost;
	}

	public StringBuffer getRequestURL()
	{
		return new StringBuffer(fRequestUrl);
	}

	public String getPathInfo()
	{
		return fPathInfo;
	}

	public String getRemoteHost()
	{
		return fRemoteHost;
	}
}
