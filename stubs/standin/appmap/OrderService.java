// Stand-in for the application the app map names: it takes an order and asks the price service,
// on another loopback socket, for its price.
package standin.appmap;

import java.io.IOException;

public class OrderService
{
	private final int fPricePort;

	public OrderService(int pricePort)
	{
		fPricePort = pricePort;
	}

	public String order(String item) throws IOException
	{
		return item + " costs " + PriceClient.ask(fPricePort, item);
	}
}
