// Stand-in for a SiteMinder web agent in front of a web application: for each request it checks
// whether the resource is protected, logs the user in or validates the user's session, and
// authorizes the resource, each against its own resource and user-session caches, and passes its
// counters on in the sm-wa-perf-counters header to the application (EchoServlet in embedded Tomcat 9).
package standin.siteminder;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

import standin.servlet.EchoServlet;

/**
 * Usage: WebAgentHost user:path... Each request is made for the user on the path (paths under
 * /app/echo are protected); the header sent and the response status are printed.
 */
public class WebAgentHost
{
	private static final String kHost = "webhost:80";
	private static final int kMaxCacheSize = 100;

	/** The resources already checked: whether each is protected. */
	private final Map<String, Boolean> fResourceCache = new HashMap<String, Boolean>();
	/** The users logged in. */
	private final Set<String> fSessionCache = new HashSet<String>();

	/**
	 * The sm-wa-perf-counters value for the user's request of the path: host, start, end, resource
	 * cache hit and miss, session cache hit and miss, which operations ran (fields 7, 9, 12, 15),
	 * their times in milliseconds (22 to 25), the cache sizes (26, 27) and their limits (28, 29).
	 */
	String process(String user, String path)
	{
		long[] fields = new long[30];
		long start = System.currentTimeMillis();
		long t = System.nanoTime();
		Boolean isProtected = fResourceCache.get(path);
		fields[7] = 1;
		if (isProtected == null)
		{
			isProtected = Boolean.valueOf(path.startsWith("/app/echo"));
			fResourceCache.put(path, isProtected);
			fields[4] = 1;
		}
		else
			fields[3] = 1;
		fields[22] = (System.nanoTime() - t) / 1000000;
		if (isProtected.booleanValue())
		{
			t = System.nanoTime();
			if (fSessionCache.contains(user))
			{
				fields[5] = 1;
				fields[12] = 1;
				fields[24] = (System.nanoTime() - t) / 1000000;
			}
			else
			{
				fields[6] = 1;
				fields[9] = 1;
				fSessionCache.add(user);
				fields[23] = (System.nanoTime() - t) / 1000000;
			}
			t = System.nanoTime();
			fields[15] = 1;
			fields[25] = (System.nanoTime() - t) / 1000000;
		}
		fields[26] = fResourceCache.size();
		fields[27] = fSessionCache.size();
		fields[28] = kMaxCacheSize;
		fields[29] = kMaxCacheSize;
		StringBuilder header = new StringBuilder(kHost).append(',').append(start).append(',').append(System.currentTimeMillis());
		for (int i = 3; i < fields.length; i++)
			header.append(',').append(fields[i]);
		return header.toString();
	}

	public static void main(String[] args) throws Exception
	{
		File base = Files.createTempDirectory("webagenthost").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		Connector connector = new Connector();
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		Context context = tomcat.addContext("/app", base.getPath());
		Tomcat.addServlet(context, "echo", new EchoServlet());
		context.addServletMappingDecoded("/echo", "echo");
		tomcat.start();
		WebAgentHost agent = new WebAgentHost();
		try
		{
			for (String arg : args)
			{
				int colon = arg.indexOf(':');
				if (colon < 0)
				{
					System.out.println(arg + ": not user:path (usage: WebAgentHost user:path...)");
					continue;
				}
				String path = arg.substring(colon + 1);
				String header = agent.process(arg.substring(0, colon), path);
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + path).openConnection();
				connection.setRequestProperty("sm-wa-perf-counters", header);
				int status = connection.getResponseCode();
				System.out.println(path + " sm-wa-perf-counters: " + header + " -> " + status);
				InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
				if (in != null)
				{
					while (in.read() != -1)
						;
					in.close();
				}
			}
			// one more harvest, so that the last requests' metrics reach the file
			Thread.sleep(Long.getLong("webagenthost.lingerMillis", 2500L).longValue());
		}
		finally
		{
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
