// Part of the host program standin.sql.OrderDatabase (the database itself is H2, the real JDBC driver): the application's connection pool.
package standin.sql;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A fixed number of driver connections to one database, lent one at a time, the one given back
 * longest ago first.
 */
public class ConnectionPool
{
	private final List<PooledConnection> fAll = new ArrayList<PooledConnection>();
	private final Deque<PooledConnection> fFree = new ArrayDeque<PooledConnection>();

	public ConnectionPool(String url, int size) throws SQLException
	{
		for (int i = 0; i < size; i++)
		{
			PooledConnection connection = new PooledConnection(this, DriverManager.getConnection(url));
			fAll.add(connection);
			fFree.addLast(connection);
		}
	}

	/**
	 * @throws SQLException if every connection is lent
	 */
	public synchronized PooledConnection borrow() throws SQLException
	{
		PooledConnection connection = fFree.pollFirst();
		if (connection == null)
			throw new SQLException("All " + fAll.size() + " connections are in use");
		return connection;
	}

	synchronized void release(PooledConnection connection)
	{
		if (!fFree.contains(connection))
			fFree.addLast(connection);
	}

	public synchronized void close() throws SQLException
	{
		for (PooledConnection connection : fAll)
			connection.closeConnection();
	}
}
