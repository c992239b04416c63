// Part of the host program standin.sql.OrderDatabase (the database itself is H2, the real JDBC driver): a connection lent by the application's pool, which hands every call to the driver's connection and, on close, goes back to the pool.
package standin.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A pooled connection over a driver's connection. close() returns it to its pool; the driver's
 * connection stays open.
 */
public class PooledConnection implements Connection
{
	private final ConnectionPool fPool;
	private final Connection fConnection;

	PooledConnection(ConnectionPool pool, Connection connection)
	{
		fPool = pool;
		fConnection = connection;
	}

	/**
	 * Gives the connection back to the pool.
	 */
	public void close()
	{
		fPool.release(this);
	}

	/**
	 * Closes the driver's connection.
	 */
	void closeConnection() throws SQLException
	{
		fConnection.close();
	}

	public Statement createStatement() throws SQLException
	{
		return fConnection.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return fConnection.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return fConnection.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return fConnection.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		fConnection.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return fConnection.getAutoCommit();
	}

	public void commit() throws SQLException
	{
		fConnection.commit();
	}

	public void rollback() throws SQLException
	{
		fConnection.rollback();
	}

	/**
	 * This stays false after close(), since the driver's connection stays open, whereas a closed
	 * JDBC Connection reports true and refuses further calls.
	 */
	public boolean isClosed() throws SQLException
	{
		return fConnection.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return fConnection.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		fConnection.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException
	{
		return fConnection.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException
	{
		fConnection.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException
	{
		return fConnection.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		fConnection.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException
	{
		return fConnection.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return fConnection.getWarnings();
	}

	public void clearWarnings() throws SQLException
	{
		fConnection.clearWarnings();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return fConnection.createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return fConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return fConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return fConnection.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		fConnection.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		fConnection.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return fConnection.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return fConnection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		return fConnection.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		fConnection.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		fConnection.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return fConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return fConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return fConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return fConnection.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return fConnection.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return fConnection.prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException
	{
		return fConnection.createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return fConnection.createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return fConnection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return fConnection.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException
	{
		return fConnection.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		fConnection.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		fConnection.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return fConnection.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return fConnection.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return fConnection.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return fConnection.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException
	{
		fConnection.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return fConnection.getSchema();
	}

	public void abort(Executor executor) throws SQLException
	{
		fConnection.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		fConnection.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return fConnection.getNetworkTimeout();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return fConnection.unwrap(iface);
	}

	/**
	 * The driver's connection is asked, so isWrapperFor(PooledConnection.class) is false, although
	 * the Wrapper contract counts the receiver's own interfaces.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return fConnection.isWrapperFor(iface);
	}
}
