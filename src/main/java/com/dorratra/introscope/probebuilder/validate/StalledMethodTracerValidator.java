package com.dorratra.introscope.probebuilder.validate;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.validate.ValidationException;

/** An IMethodTracerValidator implementation for stalled method tracers. Since the user does
 *  not specify the exact resource for a stalled method metric, this class fills in the
 *  static text of the metric given the user-specified resource name. */
public final class StalledMethodTracerValidator extends MetricNameAndThresholdValidator {

	/** The static portion of the stalled method count metric for the metric node. */
	private final static String kStalledMethodCountMetricName = "Stalled Method Count";

	/**
	 * Rewrites name in the caller's listing before delegating. For example, "Servlets" becomes
	 * "Servlets:Stalled Method Count", which the parent then checks as a metric name. A missing or
	 * invalid resource is left unchanged for the parent to report.
	 */
	public final void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException {
		String resource = parameters.get("name");
		
		if((resource != null) && isValidResource(resource)) {
			// given a valid resource name, perform automatic translation to the metric name
			String finalized = new StringBuffer().
				append(resource).
				append(":").
				append(kStalledMethodCountMetricName).
				toString();
			parameters.put("name", finalized);
		}
		
		super.IMethodTracerValidator_validateParameters(parameters);
	}
	
	/** Answer whether or not the given name is a valid metric resource. */
	private boolean isValidResource(String resource) {
		// Turns the checked exception into false, so an invalid resource skips the rewrite instead
		// of failing here.
		try {
			AgentMetricPrefix.verifyValidResource(resource);
			return true;
		}
		catch(BadlyFormedNameException bfne) {
			return false;
		}
	}
}
