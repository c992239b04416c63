// Stand-in host program for the servlet and Tomcat extensions: it starts embedded Tomcat 9 on a
// free loopback port with an H2 data source (jdbc/TestDB, jdbc/wily5), deploys TestServlet,
// EchoServlet and CicsServlet (CICS server C660IPIC through the gateway at tcp://localhost, port
// 2006), and sends the requests given on the command line.
package standin.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.util.ServerInfo;
import org.apache.tomcat.util.descriptor.web.ContextResource;

/**
 * Usage: ServletHost [GET path | POST path body]... A POST body is sent as a form. Each request's
 * status, its x-wily-* response headers and its body (an error answer's too) are printed, one
 * "header: name = value" line per header.
 */
public class ServletHost
{
	static final String kDatabaseUrl = "jdbc:h2:mem:testdb;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception
	{
		createTables();
		File base = Files.createTempDirectory("servlethost").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		Connector connector = new HostConnector();
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		// the number of request threads, Tomcat's own unless set
		if (System.getProperty("servlethost.threads") != null)
			connector.setProperty("maxThreads", System.getProperty("servlethost.threads"));
		tomcat.setConnector(connector);
		tomcat.enableNaming();
		Context context = tomcat.addContext("/app", base.getPath());
		context.getNamingResources().addResource(dataSource("jdbc/TestDB"));
		context.getNamingResources().addResource(dataSource("jdbc/wily5"));
		PoolValve valve = new PoolValve(connector);
		context.getPipeline().addValve(valve);
		Tomcat.addServlet(context, "test", "com.dorratra.introscope.agent.webappsupport.tomcat.test.TestServlet");
		context.addServletMappingDecoded("/test", "test");
		Tomcat.addServlet(context, "echo", new EchoServlet());
		context.addServletMappingDecoded("/echo", "echo");
		Tomcat.addServlet(context, "cics", new CicsServlet("tcp://localhost", 2006, "C660IPIC"));
		context.addServletMappingDecoded("/cics", "cics");
		tomcat.start();
		System.out.println("Started " + serverInfo() + " on port " + connector.getLocalPort());
		try
		{
			// time for what the agent sets up on the host's start, such as the Enterprise Manager's
			// business definitions, before the first request
			Thread.sleep(Long.getLong("servlethost.waitMillis", 0L).longValue());
			for (int i = 0; i + 1 < args.length; i += 2)
			{
				String body = "POST".equals(args[i]) ? args[i + 2] : null;
				request(connector.getLocalPort(), args[i], args[i + 1], body);
				if (body != null)
					i++;
			}
			// one more harvest, so that the last requests' metrics reach the file
			Thread.sleep(Long.getLong("servlethost.lingerMillis", 0L).longValue());
		}
		finally
		{
			tomcat.stop();
			tomcat.destroy();
		}
	}

	static String serverInfo()
	{
		return ServerInfo.getServerInfo();
	}

	private static ContextResource dataSource(String name)
	{
		ContextResource resource = new ContextResource();
		resource.setName(name);
		resource.setType("javax.sql.DataSource");
		resource.setAuth("Container");
		resource.setProperty("driverClassName", "org.h2.Driver");
		resource.setProperty("url", kDatabaseUrl);
		resource.setProperty("username", "sa");
		resource.setProperty("password", "");
		resource.setProperty("maxTotal", "4");
		return resource;
	}

	private static void createTables() throws Exception
	{
		Connection connection = DriverManager.getConnection(kDatabaseUrl, "sa", "");
		try
		{
			Statement statement = connection.createStatement();
			statement.execute("create table menu (menudboid int primary key, menuname varchar(40))");
			statement.execute("create table wt_agent (agentid int primary key, agentname varchar(40))");
			PreparedStatement menu = connection.prepareStatement("insert into menu values (?, ?)");
			String[] names = { "soup", "pasta", "cake" };
			for (int i = 0; i < names.length; i++)
			{
				menu.setInt(1, i + 1);
				menu.setString(2, names[i]);
				menu.executeUpdate();
			}
			PreparedStatement agent = connection.prepareStatement("insert into wt_agent values (?, ?)");
			agent.setInt(1, 1);
			agent.setString(2, "ServletHost");
			agent.executeUpdate();
		}
		finally
		{
			connection.close();
		}
	}

	private static void request(int port, String method, String path, String body) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		System.out.println(method + " " + path + " -> " + connection.getResponseCode());
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
		{
			if (header.getKey() != null && header.getKey().toLowerCase().startsWith("x-wily-"))
				for (String value : header.getValue())
					System.out.println("header: " + header.getKey() + " = " + value);
		}
		// an error answer's body comes through the error stream (none for an empty body)
		InputStream in = (connection.getResponseCode() >= 400) ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) != -1;)
			answer.write(buffer, 0, n);
		if (in != null)
			in.close();
		System.out.println(answer.toString("UTF-8"));
	}
}
