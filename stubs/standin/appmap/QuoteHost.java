// Stand-in for an application host whose app map is drawn: a program that serves requests on a
// loopback socket (the order service) and, for each, calls out to a second loopback socket (the
// price service), so that the app-map tracers see the application, its front and its backend.
package standin.appmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class QuoteHost
{
	/**
	 * Serves args[0] requests (default 1), waiting args[1] ms (default 0) before the last, and exits.
	 */
	public static void main(String[] args) throws Exception
	{
		int count = (args.length > 0) ? Integer.parseInt(args[0]) : 1;
		final ServerSocket prices = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final ServerSocket orders = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final OrderService service = new OrderService(prices.getLocalPort());
		serve(prices, count, new Handler()
		{
			public String handle(String line)
			{
				return String.valueOf(line.length() * 10);
			}
		});
		serve(orders, count, new Handler()
		{
			public String handle(String line) throws IOException
			{
				return service.order(line);
			}
		});
		long pause = (args.length > 1) ? Long.parseLong(args[1]) : 0L;
		for (int i = 0; i < count; i++)
		{
			if (i == count - 1)
				Thread.sleep(pause);
			System.out.println(PriceClient.ask(orders.getLocalPort(), "item" + i));
		}
	}

	interface Handler
	{
		String handle(String line) throws IOException;
	}

	private static void serve(final ServerSocket server, final int count, final Handler handler)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					for (int i = 0; i < count; i++)
					{
						try (Socket socket = server.accept())
						{
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
							PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
							out.println(handler.handle(in.readLine()));
						}
					}
					server.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
