// Stand-in hook for the POST replay: the host's connector, which makes its requests of the class
// HostRequest, whose reader and input stream the servlet directives substitute.
package standin.servlet;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;

public class HostConnector extends Connector
{
	public Request createRequest()
	{
		return new HostRequest(this);
	}
}
