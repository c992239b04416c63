/*
 * Checks a tracer element's parameters in a fixed order: unknown keys, then the metric name, then
 * the threshold. The first failing check throws a ValidationException with a localizable message
 * key. Only name and threshold are accepted, name must satisfy AgentMetric.verifyValidMetricName,
 * and threshold must parse as a non-negative int.
 */
package com.dorratra.introscope.probebuilder.validate;

import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.util.Iterator;

/** An IMethodTracerValidator implementation for tracer elements that have a name attribute and a
 *  threshold attribute. */
public class MetricNameAndThresholdValidator implements IMethodTracerValidator {
	
	public void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException {
		String name = null;
		String threshold = null;
		
		Iterator iterator = parameters.getKeys();
		while(iterator.hasNext()) {
			String parameterName = (String) iterator.next();
			if(parameterName.equals("name"))
				name = parameters.get(parameterName);
			else if(parameterName.equals("threshold"))
				threshold = parameters.get(parameterName);
			else
				throw new ValidationException(new FormattedLocalizableMessage(
					"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", parameterName));
		}
		
		if(!((name != null) && (name.length() != 0)))
			throw new ValidationException(new SimpleLocalizableMessage(
				"Probe_Builder_Validation_Exception_Missing_Metric_Name_Error"));
		
		// The name is checked before the threshold, so a listing with both a bad name and a bad
		// threshold reports only the name.
		try {
			AgentMetric.verifyValidMetricName(name);
		}
		catch(BadlyFormedNameException bfne) {
			throw new ValidationException(new FormattedLocalizableMessage(
				"Probe_Builder_Validation_Exception_Invalid_Metric_Name_Error",
					bfne.ILocalizableException_getLocalizableMessage()));
		}
		
		// A null or empty threshold is reported as missing rather than as not an integer.
		if(!((threshold != null) && (threshold.length() != 0)))
			throw new ValidationException(new SimpleLocalizableMessage(
				"Probe_Builder_Validation_Exception_Missing_Threshold_Error"));
			
		try {
			// For example "0" passes and "-5" gives the negative-threshold error. "abc" or
			// "2147483648" (past int range) throw NumberFormatException and give the
			// not-an-integer error with the raw text.
			int thresholdInt = Integer.parseInt(threshold);
			if(thresholdInt < 0)
				throw new ValidationException(new FormattedLocalizableMessage(
					"Probe_Builder_Validation_Exception_Negative_Threshold_Error", String.valueOf(thresholdInt)));
		}
		catch(NumberFormatException nfe) {
			throw new ValidationException(new FormattedLocalizableMessage(
				"Probe_Builder_Validation_Exception_Threshold_Not_An_Integer_Error", threshold));	
		}
	}
}
