// Stands in for the CICS Transaction Gateway client's connection to a gateway. There is no network:
// the gateway must be on this machine, and it answers each request itself, leaving the commarea or
// the channel's containers as they came (an echo) with a return code.
package com.ibm.ctg.client;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JavaGateway
{
	public static final int ECI_NO_ERROR = 0;
	public static final int ECI_ERR_LUW_TOKEN = -8;
	public static final int ECI_ERR_UNKNOWN_SERVER = -22;

	/** A CICS server name: one to eight letters, digits or national characters. */
	private static final Pattern kServerName = Pattern.compile("[A-Z0-9@#$]{1,8}");
	private static final Pattern kLocalURL = Pattern.compile("(?i)local:|(tcp|ssl)://(localhost|127\\.0\\.0\\.1)/?");

	private static int sLastLuwToken;
	private final Set<Integer> fOpenLuwTokens = new HashSet<Integer>();
	private boolean fOpen;
	private final String fProtocol;
	private final String fAddress;
	private final int fPort;

	/**
	 * @throws IOException if the url names no gateway on this machine or the port is out of range
	 */
	public JavaGateway(String url, int port, String keyRing, String keyRingPassword) throws IOException
	{
		// Only local: and localhost URLs get past this check in this stub, whereas the real
		// JavaGateway can also connect to a gateway on another host.
		if (url == null || !kLocalURL.matcher(url).matches())
			throw new IOException("No gateway at " + url + ": only local: and tcp://localhost are reachable");
		if (port < 0 || port > 65535)
			throw new IOException("Port out of range: " + port);
		int colon = url.indexOf(':');
		fProtocol = url.substring(0, colon).toLowerCase();
		fAddress = url.substring(colon + 1).replace("/", "");
		fPort = port;
		fOpen = true;
	}

	/**
	 * @return local, tcp or ssl
	 */
	public String getProtocol()
	{
		return fProtocol;
	}

	/**
	 * @return the gateway's host, empty for local:
	 */
	public String getAddress()
	{
		return fAddress;
	}

	public int getPort()
	{
		return fPort;
	}

	/**
	 * Runs the request: a null server is the default one, a server name that is not a CICS name
	 * is unknown; an extended call opens (or continues) a unit of work, a commit or backout ends
	 * one.
	 *
	 * @return the request's return code, also left in its Cics_Rc
	 */
	public int flow(ECIRequest request) throws IOException
	{
		if (!fOpen)
			throw new IOException("Gateway closed");
		// No CICS program runs in this stub, so the commarea and channel come back unchanged; the
		// real gateway returns what the called program wrote.
		int rc = ECI_NO_ERROR;
		if (request.Server != null && !kServerName.matcher(request.Server).matches())
			rc = ECI_ERR_UNKNOWN_SERVER;
		else if (request.Extend_Mode == ECIRequest.ECI_EXTENDED)
		{
			if (request.Luw_Token == 0)
			{
				request.Luw_Token = nextLuwToken();
				fOpenLuwTokens.add(request.Luw_Token);
			}
			else if (!fOpenLuwTokens.contains(request.Luw_Token))
				rc = ECI_ERR_LUW_TOKEN;
		}
		else if (request.Extend_Mode == ECIRequest.ECI_COMMIT || request.Extend_Mode == ECIRequest.ECI_BACKOUT)
		{
			if (fOpenLuwTokens.remove(request.Luw_Token))
				request.Luw_Token = 0;
			else
				rc = ECI_ERR_LUW_TOKEN;
		}
		request.Cics_Rc = rc;
		return rc;
	}

	private static synchronized int nextLuwToken()
	{
		return ++sLastLuwToken;
	}

	/**
	 * Units of work left open are backed out.
	 */
	public void close() throws IOException
	{
		fOpenLuwTokens.clear();
		fOpen = false;
	}
}
