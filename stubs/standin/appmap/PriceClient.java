// Stand-in for a socket client library: sends one line to a loopback port and reads the answer.
package standin.appmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class PriceClient
{
	public static String ask(int port, String line) throws IOException
	{
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println(line);
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
		}
	}
}
