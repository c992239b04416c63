// Stand-in for a service bus server: its main sends HTTP requests, each with a CorID header (id;sequence id), to a proxy service that routes them to a credit-check business service; the first amount is approved, the second refused with an error. Then a SOAP request goes to a second proxy service, whose route sends it on as SOAP to the credit check's SOAP business service.
package standin.alsb;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.pipeline.RouteNode;
import com.bea.wli.sb.pipeline.RouterManager;
import com.bea.wli.sb.services.BusinessService;
import com.bea.wli.sb.transports.TransportEndPoint;
import com.bea.wli.sb.transports.TransportManagerImpl;
import com.bea.wli.sb.transports.http.HttpInboundRequest;
import com.bea.wli.sb.transports.http.HttpTransportProvider;

/**
 * Arguments: the amounts to check (default 250 and 5000, with a limit of 1000); the SOAP request checks
 * the first.
 */
public class ServiceBusHost
{
	public static void main(String[] args) throws Exception
	{
		String[] amounts = (args.length == 0) ? new String[] { "250", "5000" } : args;
		Ref proxy = new Ref("ProxyService", "Orders/ProxyServices/OrderIntake");
		Ref business = new Ref("BusinessService", "Orders/BusinessServices/CreditCheck");
		TransportEndPoint endPoint = new TransportEndPoint(business, new URI[] { new URI("http://credit.example:7001/check") }, false);
		RouterManager router = new RouterManager(new RouteNode(new TransportManagerImpl(new CreditCheckService(1000))),
			new BusinessService(endPoint));
		HttpTransportProvider transport = new HttpTransportProvider(proxy, router);
		for (int i = 0; i < amounts.length; i++)
		{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("CorID", "order-" + (i + 1) + ";1");
			System.out.println("proxy service received CorID=" + headers.get("CorID"));
			System.out.println(transport.handleRequest(new HttpInboundRequest(headers, "amount=" + amounts[i])));
		}

		Ref soapProxy = new Ref("ProxyService", "Orders/ProxyServices/OrderIntakeSOAP");
		Ref soapBusiness = new Ref("BusinessService", "Orders/BusinessServices/CreditCheckSOAP");
		TransportEndPoint soapEndPoint = new TransportEndPoint(soapBusiness, new URI[] { new URI("http://credit.example:7001/soap/check") }, false);
		HttpTransportProvider soapTransport = new HttpTransportProvider(soapProxy, new RouterManager(
			new RouteNode(new TransportManagerImpl(new CreditCheckService(1000))), new BusinessService(soapEndPoint)));
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("CorID", "order-" + (amounts.length + 1) + ";1");
		headers.put("SOAPAction", "\"check\"");
		System.out.println("proxy service received CorID=" + headers.get("CorID"));
		System.out.println(soapTransport.handleRequest(new HttpInboundRequest(headers,
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header/><s:Body><check>amount=" + amounts[0]
				+ "</check></s:Body></s:Envelope>")));
	}
}
