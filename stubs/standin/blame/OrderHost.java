// Stand-in for an application server running the order application: its main places orders at the order desk, the last one for more than is in stock, so that it fails.
package standin.blame;

/**
 * Arguments: the number of orders that succeed (default 3). Each order takes one of an item
 * stocked with that many; one more order then asks for more than is left and fails.
 */
public class OrderHost
{
	private static final String kItem = "widget";

	public static void main(String[] args)
	{
		int orders = (args.length > 0) ? Integer.parseInt(args[0]) : 3;
		Warehouse warehouse = new Warehouse();
		warehouse.stock(kItem, orders);
		OrderDesk desk = new OrderDesk(warehouse);
		for (int i = 0; i < orders; i++)
			System.out.println("Order " + (i + 1) + ": " + desk.placeOrder(kItem, 1) + " " + kItem + " left");
		try
		{
			desk.placeOrder(kItem, 1);
		}
		catch (IllegalArgumentException e)
		{
			System.out.println("Order " + (orders + 1) + " failed: " + e.getMessage());
		}
	}
}
