// Stand-in for an application's request handler (the frontend of a transaction): it takes orders and reserves their items at the warehouse, its back end.
package standin.blame;

public class OrderDesk
{
	private final Warehouse fWarehouse;

	public OrderDesk(Warehouse warehouse)
	{
		fWarehouse = warehouse;
	}

	/**
	 * Returns what is left of the item after the order.
	 */
	public int placeOrder(String item, int quantity)
	{
		return fWarehouse.reserve(item, quantity);
	}
}
