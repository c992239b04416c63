// Stand-in application servlet for the servlet extensions: it answers GET with a greeting and POST
// with the body it reads.
package standin.servlet;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EchoServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Replaces HttpServlet's per-method dispatch, so every method but POST gets the greeting, none
	 * a 405.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("text/plain; charset=UTF-8");
		if ("POST".equals(request.getMethod()))
		{
			StringBuilder body = new StringBuilder();
			BufferedReader reader = request.getReader();
			for (String line; (line = reader.readLine()) != null;)
				body.append(line);
			response.getWriter().print("echo: " + body);
		}
		else
			response.getWriter().print("hello " + request.getQueryString());
	}
}
