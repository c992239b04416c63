// Stand-in for an application server running the shop, with the Enterprise Manager's dynamic instrumentation requests made in the same process: its main quotes prices while the Enterprise Manager adds, then removes, a trace directive on PriceList.quote through the agent's dynamic instrumentation bean.
package standin.dynamic;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicInstrumentationServiceWithCallbacks;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;

/**
 * Arguments: the quotes made before the directive is added, while it is on and after it is removed
 * (default 3, 5, 7), and the milliseconds to wait after each stage for the metrics to be sent
 * (default 2500).
 */
public class PriceHost
{
	private static final String kResource = "Dynamic|PriceList";

	public static void main(String[] args) throws Exception
	{
		int before = (args.length > 0) ? Integer.parseInt(args[0]) : 3;
		int traced = (args.length > 1) ? Integer.parseInt(args[1]) : 5;
		int after = (args.length > 2) ? Integer.parseInt(args[2]) : 7;
		long wait = (args.length > 3) ? Long.parseLong(args[3]) : 2500;
		PriceList prices = new PriceList(4);

		quote(prices, before);
		Thread.sleep(wait);

		IAgentDynamicInstrumentationServiceWithCallbacks bean = connect();
		report("add", bean.addInstrumentation("quote", PriceList.class.getName(), kResource, null, null));
		quote(prices, traced);
		Thread.sleep(wait);

		report("remove", bean.removeInstrumentation("quote", PriceList.class.getName(), kResource, null, null));
		quote(prices, after);
		Thread.sleep(wait);
	}

	/**
	 * What the Enterprise Manager does once the agent is connected: it waits for the dynamic
	 * instrumentation bean the agent offers (the InstrumentationManager plugin registers it), then
	 * calls the bean through its service interface.
	 */
	private static IAgentDynamicInstrumentationServiceWithCallbacks connect() throws Exception
	{
		IAgent agent = AgentShim.getAgent();
		ConnectedServer server = agent.IAgent_getIsengardServerConnection().getConnectedServer();
		for (int i = 0; i < 300 && server.getBean(IAgentDynamicInstrumentationServiceWithCallbacks.class) == null; i++)
			Thread.sleep(100);
		Object bean = server.getBean(IAgentDynamicInstrumentationServiceWithCallbacks.class);
		if (bean == null)
			throw new IllegalStateException("The agent offered no dynamic instrumentation bean");
		return (IAgentDynamicInstrumentationServiceWithCallbacks) bean;
	}

	private static void quote(PriceList prices, int count)
	{
		for (int i = 1; i <= count; i++)
			System.out.println("Quote for " + i + ": " + prices.quote(i));
	}

	private static void report(String request, InstrumentationInfoResult result)
	{
		System.out.println("Enterprise Manager " + request + ": status " + result.getStatus() + " " + result.getVerboseCause() + " "
			+ result.getInstrumentationInfos().size() + " directive(s)");
		if (result.isError())
			throw new IllegalStateException(request + " failed with status " + result.getStatus() + ": " + result.getVerboseCause());
	}
}
