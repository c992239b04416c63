// Stand-in for a back-end service an application calls (a stock database): it keeps the stock of each item and takes reservations from it.
package standin.blame;

import java.util.HashMap;
import java.util.Map;

public class Warehouse
{
	private final Map<String, Integer> fStock = new HashMap<String, Integer>();

	public synchronized void stock(String item, int quantity)
	{
		Integer current = fStock.get(item);
		fStock.put(item, Integer.valueOf(((current == null) ? 0 : current.intValue()) + quantity));
	}

	/**
	 * Takes quantity of the item from the stock and returns what is left.
	 *
	 * @throws IllegalArgumentException for a quantity that is not positive or more than the stock
	 */
	public synchronized int reserve(String item, int quantity)
	{
		Integer current = fStock.get(item);
		int available = (current == null) ? 0 : current.intValue();
		if (quantity <= 0 || quantity > available)
			throw new IllegalArgumentException("cannot reserve " + quantity + " of " + item + ", " + available + " in stock");
		fStock.put(item, Integer.valueOf(available - quantity));
		return available - quantity;
	}
}
