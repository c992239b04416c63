// Stand-in application servlet that calls a CICS program: each request flows an ECI request
// through the CICS Transaction Gateway client to a gateway on another host (the stand-in gateway
// at tcp://localhost) and answers the program's return code and commarea.
package standin.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

public class CicsServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private final String fGatewayURL;
	private final int fGatewayPort;
	private final String fServer;

	public CicsServlet(String gatewayURL, int gatewayPort, String server)
	{
		fGatewayURL = gatewayURL;
		fGatewayPort = gatewayPort;
		fServer = server;
	}

	/**
	 * The request's program parameter names the program, its commarea parameter the commarea.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Overriding service itself bypasses HttpServlet's dispatch to doGet and doPost, so any
		// HTTP method flows the program.
		String program = request.getParameter("program");
		String commarea = request.getParameter("commarea");
		JavaGateway gateway = new JavaGateway(fGatewayURL, fGatewayPort, null, null);
		try
		{
			ECIRequest eci = new ECIRequest(fServer, null, null, program, (commarea == null) ? null : commarea.getBytes("UTF-8"),
				ECIRequest.ECI_NO_EXTEND, 0);
			int rc = gateway.flow(eci);
			response.setContentType("text/plain; charset=UTF-8");
			response.getWriter().print(program + " on " + fServer + ": return code " + rc
				+ ((eci.Commarea == null) ? "" : ", commarea " + new String(eci.Commarea, "UTF-8")));
		}
		finally
		{
			gateway.close();
		}
	}
}
