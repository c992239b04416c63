// Stand-in hook for the POST replay: the container's request, as the application's request facade
// reaches it. Tomcat's own classes are of version 52, which the compiler cannot read, so the
// servlet directives substitute the results of these two methods. Its reader is built over its
// input stream, so that a body the agent has read through the stream can still be read through the
// reader.
package standin.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;

public class HostRequest extends Request
{
	public HostRequest(Connector connector)
	{
		super(connector);
	}

	public ServletInputStream getInputStream() throws IOException
	{
		return super.getInputStream();
	}

	/**
	 * Tomcat's Request throws once getInputStream is used; this always wraps the stream in a new
	 * reader.
	 */
	public BufferedReader getReader() throws IOException
	{
		String encoding = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
	}
}
