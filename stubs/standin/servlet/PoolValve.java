// Stand-in hook for the Tomcat thread-pool and DBCP tracers: a valve in the web application's
// pipeline whose getters read the connector's request thread pool and the jdbc/TestDB pool.
package standin.servlet;

import java.io.IOException;
import java.util.concurrent.Executor;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;

/**
 * Passes each request down the pipeline, then looks up and keeps the jdbc/TestDB pool; its getters
 * read the connector executor's thread counts and that pool's connections, zero until a request
 * has passed.
 */
public class PoolValve extends ValveBase
{
	private final Connector fConnector;
	private BasicDataSource fDataSource;

	public PoolValve(Connector connector)
	{
		super(true);
		fConnector = connector;
	}

	public void invoke(Request request, Response response) throws IOException, ServletException
	{
		getNext().invoke(request, response);
		if (fDataSource == null)
		{
			try
			{
				fDataSource = (BasicDataSource) new InitialContext().lookup("java:comp/env/jdbc/TestDB");
			}
			catch (NamingException e)
			{
				throw new ServletException(e);
			}
		}
	}

	public Integer getMaxThreads()
	{
		return Integer.valueOf(pool().getMaximumPoolSize());
	}

	public Integer getCurrentThreadCount()
	{
		return Integer.valueOf(pool().getPoolSize());
	}

	public Integer getCurrentThreadsBusy()
	{
		return Integer.valueOf(pool().getActiveCount());
	}

	public int getNumActive()
	{
		return fDataSource == null ? 0 : fDataSource.getNumActive();
	}

	public int getNumIdle()
	{
		return fDataSource == null ? 0 : fDataSource.getNumIdle();
	}

	private ThreadPoolExecutor pool()
	{
		Executor executor = fConnector.getProtocolHandler().getExecutor();
		return (ThreadPoolExecutor) executor;
	}
}
