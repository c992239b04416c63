// Stand-in for the network between the service bus and the services it calls: a service reached at a URI answers a request (headers and payload).
package standin.alsb;

import java.net.URI;

import com.bea.wli.sb.transports.RequestHeadersImpl;

public interface IRemoteService
{
	/**
	 * @return the answer
	 * @throws Exception the service answered with an error
	 */
	public String call(URI uri, RequestHeadersImpl headers, String payload) throws Exception;
}
