package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.portals.common.StandardBlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Common BlamePointTracer for all leaf Controls.
 * 
 * The main difference between this and regular BlamePointTracer is that we only create metric when
 * definition_label or control_title have a valid value.
 */
public class ControlBlamePointTracer extends StandardBlamePointTracer {

	// The InvocationData flag that indicates the tracer has skipped over
	// the processing of this control.
	private static final String TRACER_SKIPPED = "com.dorratra.powerpack.portalmanagerbea.ControlBlamePointTracer.TRACER_SKIPPED";

	private static final String COMPONENT_NAME = "com.dorratra.powerpack.portalmanagerbea.ControlBlamePointTracer.COMPONENT_NAME";

	// Strings used to check if a string is the name of a Portal Portlet
	private static final String kstPrettyName_Portlet = "|Portlet|";

	private static final String kstPrettyName_JavaPortlet = "|JavaPortlet|";

	private static final String kstPrettyName_ProxyPortlet = "|ProxyPortlet|";

	private static final String kstPrettyName_Desktops = "|Desktops|";

	protected final IAgent fAgent;

	/**
	 * Constructor.
	 * 
	 * @param agent
	 *            the Agent
	 * @param invocationParameters
	 *            the configuration parameters.
	 * @param pid
	 *            pid
	 * @param edtToCreate
	 *            edtToCreate
	 */
	public ControlBlamePointTracer(final IAgent agent, final AttributeListing invocationParameters,
			final ProbeIdentification pid, final Object edtToCreate) {
		super(agent, invocationParameters, pid, edtToCreate);
		this.fAgent = agent;
	}

	public String getTracerName() {
		return "ControlBlamePointTracer";
	}

	/**
	 * @param tracerIndex
	 *            index of this tracer
	 * @param data
	 *            invocation data used to generate metrics
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		String component = getComponentName(data);
		if ((ControlUtils.isUrlExcluded(data, component, getTracerName()))
				|| (component.indexOf("Unknown Definition Label", 0) >= 0)
				|| (component.indexOf("Unknown Title", 0) >= 0)) {
			getModuleFeedback().debug("ControlBlamePointTracer:SkipStart  :" + component);
			// finishTrace reads this flag from the same InvocationData to skip its half. Without
			// it, finish would close a trace that was never started.
			data.put(TRACER_SKIPPED, Boolean.TRUE);
		} else {
			// For portlets, only the response time metric gets a different
			// suffix; all other metrics are left as is.
			if ((component.indexOf(kstPrettyName_Portlet) > 0)
					|| (component.indexOf(kstPrettyName_JavaPortlet) > 0)
					|| (component.indexOf(kstPrettyName_ProxyPortlet) > 0)) {
				// indexOf > 0 requires some prefix before the marker: "Portal|Portlet|Home"
				// matches, "|Portlet|Home" does not. This is a field of the tracer, so the suffix
				// stays set for all later traces through this instance.
				renamedResponseTimeAttrSuffix = ":Average Response Time (ms)";
			}

			// Stored under this tracer index so that finishTrace reports under the same name
			// without recomputing it.
			data.setComponentNameAt(component, tracerIndex);
			doStartBlamePointTrace(tracerIndex, data, component);
			getModuleFeedback().debug("ControlBlamePointTracer:Start  :" + component);
		}

	}

	/**
	 * @param tracerIndex
	 *            index of this tracer
	 * @param data
	 *            invocation data used for generating metrics
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// On a skipped start this index was not set here, so the value only feeds the debug
		// message.
		String component = data.getComponentNameAt(tracerIndex);
		// only finish if the start wasn't skipped
		if (data.get(TRACER_SKIPPED) == null) {
			getModuleFeedback().debug("ControlBlamePointTracer:Finish  :" + component);
			doFinishBlamePointTrace(tracerIndex, data, component);
		} else {
			getModuleFeedback().debug("ControlBlamePointTracer:SkipFinish  :" + component);
		}

	}

}
