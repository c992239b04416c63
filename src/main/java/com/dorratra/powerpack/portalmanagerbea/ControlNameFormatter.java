package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.util.StringUtils;

/**
 * A customizable NameFormatter based on variables from a Portal Control. Only supports formatting a
 * metric name with the following template:
 * 
 * <pre>
 *     {request_url}|{some_descriptor}
 * </pre>
 * 
 * where the {request_url} and the last "|" can be replaced with an empty string if you are not
 * interested in tracing it, but you <em>are</em> interested in {some_descriptor}. The
 * {some_descriptor} variable can be replaced with {content_uri}, {control_title} or
 * {definition_label}.
 */
public final class ControlNameFormatter extends PortalNameFormatter implements INameFormatter {

	private static final String kControlTitlePlaceholder = "{control_title}";

	private static final String kDefinitionLabelPlaceholder = "{definition_label}";

	private static final String kContentUriPlaceholder = "{content_uri}";

	private static final String kUnknownContentUri = "Unknown Content URI";

	// Strings used to check if a string is the name of a Portal Portlet
	private static final String kstPrettyName_Portlet = "|Portlet|";

	private static final String kstPrettyName_JavaPortlet = "|JavaPortlet|";

	private static final String kstPrettyName_ProxyPortlet = "|ProxyPortlet|";

	/**
	 * Constructor for use when we don't have an IAgent reference.
	 */
	public ControlNameFormatter() {
		super();
	}

	/**
	 * Constructor for use when we want to retain a reference to IAgent.
	 */
	public ControlNameFormatter(final IAgent agent) {
		super(agent);
	}

	public String getNameFormatterName() {
		return "ControlNameFormatter";
	}

	/**
	 * Return a url from some control.
	 * 
	 * @param control
	 *            an instance of the control object
	 * 
	 * @param data
	 *            the invocation data
	 * 
	 * @return never <code>null</code>
	 */
	private String getRequestUrl(Object control, InvocationData data) {
		// Never returns null, since the result is spliced straight into the metric name.
		if (control == null) {
			return "Unknown URL";
		}
		Object context = getContext(control, data);
		if (context == null) {
			fAgent.IAgent_getModuleFeedback().error("Error: " + getNameFormatterName() + ": context is null");
			return "Unknown URL";
		}
		String result = getRequestUrlFromContext(context, data);
		return check_url(result);
	}

	/**
	 * Fetch and format the content URI.
	 * 
	 * @param control
	 *            the control instance
	 * 
	 * @param data
	 *            the invocation data
	 * 
	 * @return the sanitized content uri
	 */
	private String getContentUri(Object control, InvocationData data) {
		if (control == null) {
			return kUnknownContentUri;
		}
		String result = WLPAbstractTracer.getSimpleResult(control, 9,
				kUnknownContentUri, data, getNameFormatterName());
		// The content URI becomes part of a metric name, so it is sanitized first.
		result = MetricNameUtil.sanitizeMetricName(result);
		return result;
	}

	/**
	 * Attempts to apply a control template to the given name.
	 * 
	 * @param name
	 *            the metric name containing metric template
	 * @return the name after template processing
	 */
	public final String INameFormatter_format(final String name, final InvocationData data) {
		if (name != null) {
			String formatted = name;
			try {
				// Fetched once and used by every substitution below.
				final Object control = ControlUtils.getControl(data, getNameFormatterName());
				// first, see if our name contains a title, since we can perform a pretty-
				// fast substitution here
				if (formatted.indexOf(kControlTitlePlaceholder, 0) >= 0) {
					// Only the first of title, definition label and content URI found in the name
					// is replaced; any other of these placeholders stays literal.
					formatted = StringUtils.replace(formatted, kControlTitlePlaceholder, ControlUtils.getControlTitle(
							control, data, getNameFormatterName()));

					// Check for portlets.
					// Portlets should not have a request url dynamic trace.
					// We need a specific unique metric to get a meaningful agg
					String tempString = "{request_url}|";
					// For example, "{request_url}|Portal|Portlet|{control_title}" becomes
					// "{request_url}|Portal|Portlet|Home", then "Portal|Portlet|Home". All
					// requests to one portlet then share one metric.
					if ((formatted.indexOf(kstPrettyName_Portlet) > 0)
							|| (formatted.indexOf(kstPrettyName_JavaPortlet) > 0)
							|| (formatted.indexOf(kstPrettyName_ProxyPortlet) > 0)) {
						formatted = StringUtils.replace(formatted, tempString, "");
					}

				} // If not title then if it has a definition label
				else if (formatted.indexOf(kDefinitionLabelPlaceholder, 0) >= 0) {
					formatted = StringUtils.replace(formatted, kDefinitionLabelPlaceholder, ControlUtils.getDefinitionLabel(
							control, data, getNameFormatterName()));

					// Check for portlets.
					// Portlets should not have a request url dynamic trace.
					// We need a specific unique metric to get a meaningful agg
					String tempString = "{request_url}|";
					if ((formatted.indexOf(kstPrettyName_Portlet) > 0)
							|| (formatted.indexOf(kstPrettyName_JavaPortlet) > 0)
							|| (formatted.indexOf(kstPrettyName_ProxyPortlet) > 0)) {
						formatted = StringUtils.replace(formatted, tempString, "");
					}

				} // If not definition label then if it has a content uri
				else if (formatted.indexOf(kContentUriPlaceholder, 0) >= 0) {
					// This branch does not drop "{request_url}|", so the URL part stays in content
					// URI names.
					formatted = StringUtils.replace(formatted, kContentUriPlaceholder, getContentUri(control, data));
				}

				// now see if the name has a request url
				if (formatted.indexOf("{request_url}", 0) >= 0) {
					// Runs last, so portlet names already stripped of "{request_url}|" skip the
					// URL lookup altogether.
					formatted = StringUtils.replace(formatted, "{request_url}", getRequestUrl(control, data));
				}

			} catch (Throwable th) {
				// Any Throwable, errors included, returns the incoming name untouched, with its
				// placeholders still in it.
				fAgent.IAgent_getModuleFeedback().error(
						"Error: " + getNameFormatterName() + " Exception handler called");
				fAgent.IAgent_safeReportError(getNameFormatterName() + ": could not format name", th);
				// just return the name that came in, since an error occurred
				return name;
			}
			return formatted;
		} else {
			// A null name comes back as is, without touching data.
			return name;
		}
	}
}
