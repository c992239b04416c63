// Stand-in for a webMethods Integration Server with its services: its main sends HTTP requests to the service orders:submit for four orders, each of which starts a business process of two steps (an order without its payment waits, suspended, until orders:pay brings it: the first order's payment comes so, the second's payment request brings none, so that its process fails at its second step), runs a Trading Networks task and makes an outbound HTTP call carrying the CorID; then a request to orders:reject, which fails, and three web service calls to the server's own OrderService (getStatus of a known order, and of an unknown one, which is answered with a SOAP fault, and an operation the service does not have).
package standin.wm;

import com.wm.app.b2b.server.HTTPInvokeHandler;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ws.SoapBody;
import com.wm.app.b2b.server.ws.SoapMessage;
import com.wm.app.b2b.server.ws.WebServiceConsumer;
import com.wm.app.b2b.server.ws.WebServiceDescriptor;
import com.wm.app.tn.route.ServiceExecutionTask;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;

/**
 * Arguments: the CorID of the first inbound request (default "order-4711;1"), and a payment that
 * all orders bring at once, so that no process is suspended (default none).
 */
public class IntegrationServerHost
{
	public static void main(String[] args)
	{
		String corId = (args.length > 0) ? args[0] : "order-4711;1";
		String payment = (args.length > 1) ? args[1] : null;
		Service.register("orders:submit", new Service.Body()
		{
			public void run(IData pipeline) throws ServiceException
			{
				OrderProcess process = OrderProcess.start(pipeline);
				System.out.println("Business process of order " + ValuesEmulator.get(pipeline, "order") + ": " + process.getStatus());
				ServiceExecutionTask task = new ServiceExecutionTask("orders:archive", pipeline);
				task.run();
				System.out.println("Trading Networks task complete: " + task.isComplete());
				HttpContext partner = new HttpContext("http://partner.example/orders");
				partner.connect();
				System.out.println("Outbound CorID: " + partner.getRequestHeader().getFieldValue("CorID"));
			}
		});
		Service.register("orders:pay", new Service.Body()
		{
			public void run(IData pipeline) throws ServiceException
			{
				OrderProcess process = OrderProcess.find(ValuesEmulator.getString(pipeline, "order"));
				if (process == null)
					throw new ServiceException("no order " + ValuesEmulator.get(pipeline, "order"));
				process.pay(ValuesEmulator.get(pipeline, "payment"));
				System.out.println("Business process of order " + ValuesEmulator.get(pipeline, "order") + ": " + process.getStatus());
			}
		});
		Service.register("orders:archive", new Service.Body()
		{
			public void run(IData pipeline)
			{
				ValuesEmulator.put(pipeline, "archived", Boolean.TRUE);
			}
		});
		Service.register("orders:reject", new Service.Body()
		{
			public void run(IData pipeline) throws ServiceException
			{
				throw new ServiceException("order " + ValuesEmulator.get(pipeline, "order") + " rejected");
			}
		});
		Service.register("orders:status", new Service.Body()
		{
			public void run(IData pipeline) throws ServiceException
			{
				OrderProcess process = OrderProcess.find(ValuesEmulator.getString(pipeline, "order"));
				if (process == null)
					throw new ServiceException("no order " + ValuesEmulator.get(pipeline, "order"));
				ValuesEmulator.put(pipeline, "status", process.getStatus());
			}
		});
		WebServiceDescriptor orderService = new WebServiceDescriptor("urn:orders");
		orderService.bind("getStatus", "orders:status");
		Namespace.register("orders.ws:OrderService", orderService);

		HTTPInvokeHandler handler = new HTTPInvokeHandler();
		HttpHeader header = new HttpHeader();
		header.addField("CorID", corId);
		System.out.println("Inbound CorID: " + corId);
		handler._process(new ProtocolState(header), order("4711", payment), NSName.create("orders:submit"));
		handler._process(new ProtocolState(new HttpHeader()), order("4715", payment), NSName.create("orders:submit"));
		if (payment == null)
		{
			handler._process(new ProtocolState(new HttpHeader()), order("4711", "card"), NSName.create("orders:pay"));
			handler._process(new ProtocolState(new HttpHeader()), order("4715", null), NSName.create("orders:pay"));
		}
		handler._process(new ProtocolState(new HttpHeader()), order("4712", "card"), NSName.create("orders:submit"));
		handler._process(new ProtocolState(new HttpHeader()), order("4713", "invoice"), NSName.create("orders:submit"));
		handler._process(new ProtocolState(new HttpHeader()), order("4714", null), NSName.create("orders:reject"));

		for (String[] operation : new String[][] { { "getStatus", "4711" }, { "getStatus", "4799" }, { "cancel", "4712" } })
		{
			String order = operation[1];
			IData call = new IData();
			ValuesEmulator.put(call, "wsdName", "orders.ws:OrderService");
			ValuesEmulator.put(call, "wsdOperationName", operation[0]);
			SoapBody body = new SoapBody();
			body.addBodyElement(order(order, null));
			ValuesEmulator.put(call, "soapRequestData", new SoapMessage(body));
			WebServiceConsumer.invoke(call);
			SoapBody answer = ((SoapMessage) ValuesEmulator.get(call, "soapResponseData")).getSOAPBody();
			System.out.println("Web service " + operation[0] + " of order " + order + ": "
				+ (answer.hasFault() ? "SOAP fault " + answer.getFault().getFaultString() : ValuesEmulator.get(answer.examineAllBodyElements().next(), "status")));
		}
	}

	/**
	 * A pipeline with the order number and, if given, its payment.
	 */
	public static IData order(String order, String payment)
	{
		IData pipeline = new IData();
		ValuesEmulator.put(pipeline, "order", order);
		if (payment != null)
			ValuesEmulator.put(pipeline, "payment", payment);
		return pipeline;
	}
}
