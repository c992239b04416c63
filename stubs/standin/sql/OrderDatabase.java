// Host program for the SQL agent (the database is H2, the real JDBC driver, in memory): an order application that, once a second, records an order through a prepared statement and reads the totals back through a plain statement, on connections lent by its pool of two.
package standin.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Arguments: the number of orders (default 10), one a second.
 */
public class OrderDatabase
{
	private static final String kUrl = "jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws SQLException, InterruptedException
	{
		int orders = (args.length > 0) ? Integer.parseInt(args[0]) : 10;
		ConnectionPool pool = new ConnectionPool(kUrl, 2);
		try (Connection connection = pool.borrow(); Statement statement = connection.createStatement())
		{
			statement.execute("CREATE TABLE orders (id INT PRIMARY KEY, item VARCHAR(40), amount DECIMAL(10, 2))");
		}
		for (int id = 1; id <= orders; id++)
		{
			try (Connection connection = pool.borrow())
			{
				try (PreparedStatement insert = connection.prepareStatement("INSERT INTO orders (id, item, amount) VALUES (?, ?, ?)"))
				{
					insert.setInt(1, id);
					insert.setString(2, (id % 2 == 0) ? "widget" : "gadget");
					insert.setBigDecimal(3, new java.math.BigDecimal(id * 10 + ".50"));
					insert.executeUpdate();
				}
				try (Statement query = connection.createStatement();
					ResultSet totals = query.executeQuery("SELECT COUNT(*), SUM(amount) FROM orders WHERE item = 'widget'"))
				{
					totals.next();
					System.out.println("Order " + id + ": " + totals.getInt(1) + " widget orders, " + totals.getBigDecimal(2) + " in all");
				}
			}
			Thread.sleep(1000);
		}
		pool.close();
	}
}
