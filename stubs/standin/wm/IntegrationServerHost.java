// Stand-in for a webMethods Integration Server with its services: its main sends an HTTP request carrying a CorID to the service orders:submit, which runs a business process of two steps, a Trading Networks task and an outbound HTTP call, then a request to orders:reject, which fails.
package standin.wm;

import com.wm.app.b2b.server.HTTPInvokeHandler;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.route.ServiceExecutionTask;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;

/**
 * Argument: the CorID of the inbound request (default "order-4711;1").
 */
public class IntegrationServerHost
{
	public static void main(String[] args)
	{
		String corId = (args.length > 0) ? args[0] : "order-4711;1";
		Service.register("orders:submit", new Service.Body()
		{
			public void run(IData pipeline) throws ServiceException
			{
				OrderProcess process = new OrderProcess();
				process.run(pipeline);
				System.out.println("Business process finished: " + process.isFinished());
				ServiceExecutionTask task = new ServiceExecutionTask("orders:archive", pipeline);
				task.run();
				System.out.println("Trading Networks task complete: " + task.isComplete());
				HttpContext partner = new HttpContext("http://partner.example/orders");
				partner.connect();
				System.out.println("Outbound CorID: " + partner.getRequestHeader().getFieldValue("CorID"));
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

		HTTPInvokeHandler handler = new HTTPInvokeHandler();
		HttpHeader header = new HttpHeader();
		header.addField("CorID", corId);
		System.out.println("Inbound CorID: " + corId);
		IData order = new IData();
		ValuesEmulator.put(order, "order", "4711");
		handler._process(new ProtocolState(header), order, NSName.create("orders:submit"));

		IData bad = new IData();
		ValuesEmulator.put(bad, "order", "4712");
		handler._process(new ProtocolState(new HttpHeader()), bad, NSName.create("orders:reject"));
	}
}
