// Stand-in for a business service the service bus calls over HTTP (a credit check): it approves an order amount up to its limit and answers an error for any other amount.
package standin.alsb;

import java.net.URI;

import com.bea.wli.sb.transports.RequestHeadersImpl;

public class CreditCheckService implements IRemoteService
{
	private final int fLimit;

	public CreditCheckService(int limit)
	{
		fLimit = limit;
	}

	public String call(URI uri, RequestHeadersImpl headers, String payload) throws Exception
	{
		System.out.println("business service " + uri + " received CorID=" + headers.getHeader("CorID"));
		int amount = Integer.parseInt(payload.substring(payload.indexOf('=') + 1).trim());
		if (amount <= 0 || amount > fLimit)
			throw new Exception("amount " + amount + " refused");
		return "approved " + amount;
	}
}
