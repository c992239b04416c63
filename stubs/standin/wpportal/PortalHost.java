// Stand-in host program for the WebSphere Portal extension: a virtual portal with two pages, a
// quotes portlet backed by a cache, a news portlet wired to it by click-to-action, and requests
// that render both pages, fire an action on the news portlet and a click-to-action from quotes.
package standin.wpportal;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import com.ibm.wps.datastore.id.ObjectIDBaseImpl;

/**
 * Usage: PortalHost [path[?query]]... Each request (default: the home page, an action on the news
 * portlet, a click-to-action from the quotes portlet, the markets page) is served and printed.
 */
public class PortalHost
{
	public static void main(String[] args) throws Exception
	{
		final C2ABroker broker = new C2ABroker();
		final PortalCache quotes = new PortalCache();
		quotes.configure(100, "QuoteCache");
		quotes.put("IBM", "151.20");
		quotes.put("ACME", "12.75");

		PortletInvoker quotesPortlet = new PortletInvoker(new Portlet()
		{
			@Override
			public void processAction(HttpServletRequest request)
			{
				broker.publish(request, "ticker", request.getParameter("symbol"));
			}

			@Override
			public void render(HttpServletRequest request, StringBuilder out)
			{
				for (String ticker : new String[] { "IBM", "ACME" })
					out.append(ticker).append(' ').append(quotes.get(ticker)).append(' ');
			}
		});
		quotesPortlet.load(new PortletDefinition("Stock Quotes", "standin.wpportal.QuotesPortlet"));

		final String[] newsTicker = { "all" };
		PortletInvoker newsPortlet = new PortletInvoker(new Portlet()
		{
			@Override
			public void processAction(HttpServletRequest request)
			{
				String ticker = request.getParameter("ticker");
				newsTicker[0] = (ticker != null) ? ticker : broker.receive(request, "ticker");
			}

			@Override
			public void render(HttpServletRequest request, StringBuilder out)
			{
				out.append("news for ").append(newsTicker[0]);
			}
		});
		newsPortlet.load(new PortletDefinition("Company News", "standin.wpportal.NewsPortlet"));
		broker.wire("ticker", newsPortlet);

		ContentNode home = new ContentNode(new ObjectIDBaseImpl(1001, "sales.home"), "Home").addTitle(Locale.GERMAN, "Startseite");
		home.addPortlet("quotes", quotesPortlet);
		home.addPortlet("news", newsPortlet);
		ContentNode markets = new ContentNode(new ObjectIDBaseImpl(1002, "sales.markets"), "Markets");
		markets.addPortlet("quotes", quotesPortlet);

		PortalEngine engine = new PortalEngine(broker);
		engine.addVirtualPortal("sales", new ObjectIDBaseImpl(7, "wps.vp.sales"));
		engine.addPage("home", home);
		engine.addPage("markets", markets);

		String[] requests = (args.length > 0) ? args
			: new String[] { "/sales/home", "/sales/home?action=news&ticker=ACME", "/sales/home?action=quotes&symbol=IBM", "/sales/markets" };
		for (String target : requests)
		{
			int query = target.indexOf('?');
			StringBuilder response = new StringBuilder();
			engine.service(PortalRequest.create((query == -1) ? target : target.substring(0, query), (query == -1) ? null : target.substring(query + 1),
				Locale.ENGLISH), response);
			System.out.print(response);
		}
		Thread.sleep(Long.getLong("portalhost.lingerMillis", 0L).longValue());
	}
}
