// Stand-in host program for the portal server extension: a desktop with one book of two pages,
// a portlet and a remote (WSRP) portlet, served by the portal servlet; the remote portlet's markup
// comes from a WSRP producer.
package standin.portal;

import com.bea.netuix.servlets.controls.application.Desktop;
import com.bea.netuix.servlets.controls.page.Book;
import com.bea.netuix.servlets.controls.page.Page;
import com.bea.netuix.servlets.controls.portlet.Portlet;
import com.bea.wsrp.config.ProducerInfo;
import com.bea.wsrp.consumer.controls.ProxyPortlet;

import weblogic.servlet.internal.ServletRequestImpl;

/**
 * Usage: PortalHost [path]... Each path (default: /desktop /desktop /logo.gif /orphan /missing) is
 * served by the portal servlet, and what it renders, or the error it throws, is printed. /orphan is a
 * portlet that is on no page; /missing is no desktop.
 */
public class PortalHost
{
	public static void main(String[] args) throws Exception
	{
		WsrpProducer producer = new WsrpProducer();
		producer.offer("weather", "Sunny, 21 C");

		Desktop desktop = new Desktop("Company Desktop", "company_desktop");
		Book book = desktop.add(new Book("Main Book", "main_book"));
		Page home = book.add(new Page("Home", "home_page"));
		home.add(new Portlet("News", "news_portlet", "/portlets/news.jsp"));
		Page remote = book.add(new Page("Remote", "remote_page"));
		remote.add(new ProxyPortlet("Weather", "weather_proxy", "weather",
			new ProducerInfo("WeatherProducer", "http://producer.example/producer/producer?WSDL"), producer, "portal.example"));

		Portlet orphan = new Portlet("Lost Portlet", "lost_portlet", "/portlets/lost.jsp");

		PortalServlet servlet = new PortalServlet();
		servlet.addDesktop("/desktop", desktop);
		servlet.addDesktop("/orphan", orphan);

		String[] paths = (args.length == 0) ? new String[] { "/desktop", "/desktop", "/logo.gif", "/orphan", "/missing" } : args;
		for (String path : paths)
		{
			StringBuilder response = new StringBuilder();
			try
			{
				servlet.service(new ServletRequestImpl("http://portal.example/portal" + path, "/portal", "browser.example"), response);
			}
			catch (IllegalArgumentException e)
			{
				response.append("error ").append(e.getMessage()).append('\n');
			}
			System.out.print(response);
		}
	}
}
