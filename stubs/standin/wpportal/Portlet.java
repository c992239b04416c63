// Stand-in for a portlet as the portlet container calls it.
package standin.wpportal;

import javax.servlet.http.HttpServletRequest;

public interface Portlet
{
	void processAction(HttpServletRequest request);

	void render(HttpServletRequest request, StringBuilder out);
}
