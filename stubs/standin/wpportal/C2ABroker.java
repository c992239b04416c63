// Stand-in for the portal's click-to-action property broker: a source portlet publishes a property
// value in its action; after that action the broker runs the action of each portlet wired to the
// property, which receives the value.
package standin.wpportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class C2ABroker
{
	private static final String kPendingAttribute = C2ABroker.class.getName() + ".pending";
	private static final String kDeliveredAttribute = C2ABroker.class.getName() + ".delivered";

	private final Map<String, List<PortletInvoker>> fWires = new HashMap<>();

	public void wire(String property, PortletInvoker target)
	{
		List<PortletInvoker> targets = fWires.get(property);
		if (targets == null)
		{
			targets = new ArrayList<>();
			fWires.put(property, targets);
		}
		targets.add(target);
	}

	public void publish(HttpServletRequest request, String property, String value)
	{
		pending(request, kPendingAttribute).put(property, value);
	}

	/**
	 * Runs the action of each portlet wired to a published property; returns how many ran.
	 */
	public int deliver(HttpServletRequest request)
	{
		Map<String, String> pending = pending(request, kPendingAttribute);
		int count = 0;
		for (Map.Entry<String, String> entry : pending.entrySet())
		{
			List<PortletInvoker> targets = fWires.get(entry.getKey());
			if (targets == null)
				continue;
			pending(request, kDeliveredAttribute).put(entry.getKey(), entry.getValue());
			for (PortletInvoker target : targets)
			{
				target.action(request);
				count++;
			}
		}
		pending.clear();
		request.removeAttribute(kDeliveredAttribute);
		return count;
	}

	/**
	 * The value delivered to the running target action, or null outside a delivery.
	 */
	public String receive(HttpServletRequest request, String property)
	{
		return pending(request, kDeliveredAttribute).get(property);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> pending(HttpServletRequest request, String attribute)
	{
		Map<String, String> values = (Map<String, String>) request.getAttribute(attribute);
		if (values == null)
		{
			values = new LinkedHashMap<>();
			request.setAttribute(attribute, values);
		}
		return values;
	}
}
