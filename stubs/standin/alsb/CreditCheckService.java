// Stand-in for a business service the service bus calls over HTTP, plain or SOAP (a credit check): it approves an order amount up to its limit and answers an error for any other amount.
package standin.alsb;

import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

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
		if (headers.getHeader("SOAPAction") != null)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document envelope = factory.newDocumentBuilder().parse(new InputSource(new StringReader(payload)));
			Element correlation = (Element) envelope.getElementsByTagNameNS("*", "WSCorIDSOAPHeader").item(0);
			System.out.println("business service " + uri + " received SOAP header WSCorIDSOAPHeader CorID="
				+ ((correlation == null) ? null : correlation.getAttribute("CorID")));
			payload = envelope.getElementsByTagNameNS("*", "Body").item(0).getTextContent();
		}
		int amount = Integer.parseInt(payload.substring(payload.indexOf('=') + 1).trim());
		if (amount <= 0 || amount > fLimit)
			throw new Exception("amount " + amount + " refused");
		return "approved " + amount;
	}
}
