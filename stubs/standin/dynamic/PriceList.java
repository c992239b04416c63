// Stand-in for an application class that no directive traces when the agent starts (a price list of a shop): it prices a quantity of an item.
package standin.dynamic;

public class PriceList
{
	private final int fUnitPrice;

	public PriceList(int unitPrice)
	{
		fUnitPrice = unitPrice;
	}

	/**
	 * The price of that many items, with every tenth item free.
	 */
	public int quote(int quantity)
	{
		return (quantity - quantity / 10) * fUnitPrice;
	}
}
