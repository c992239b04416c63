/*
 * Checks a tracer element's parameters in a fixed order: unknown keys, then the resource name,
 * then the threshold. The first failure throws a ValidationException with a localizable message
 * key. Only name and threshold are accepted, name must pass AgentMetricPrefix.verifyValidResource,
 * and threshold must parse as a non-negative int.
 */
package com.dorratra.introscope.probebuilder.validate;

import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.util.Iterator;

/** An IMethodTracerValidator implementation for tracer elements that have a name attribute and a
 *  threshold attribute. */
public class ResourceNameAndThresholdValidator implements IMethodTracerValidator {
	
	public void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException {
		String name = null;
		String threshold = null;
		
		// Any key besides name and threshold throws immediately, ahead of the missing-name check.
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
		
		// Null (key absent) and "" both count as missing; no threshold check runs until the name
		// passes.
		if(!((name != null) && (name.length() != 0)))
			throw new ValidationException(new SimpleLocalizableMessage(
				"Probe_Builder_Validation_Exception_Missing_Resource_Name_Error"));
		
		try {
			AgentMetricPrefix.verifyValidResource(name);
		}
		catch(BadlyFormedNameException bfne) {
			// The rejected name text, not the checker's localizable message, fills the format
			// argument here.
			throw new ValidationException(new FormattedLocalizableMessage(
				"Probe_Builder_Validation_Exception_Invalid_Resource_Name_Error",
					name));
		}
		
		// An absent or empty threshold is reported as missing, before any parse is tried.
		if(!((threshold != null) && (threshold.length() != 0)))
			throw new ValidationException(new SimpleLocalizableMessage(
				"Probe_Builder_Validation_Exception_Missing_Threshold_Error"));
			
		try {
			// For example "10" passes and "-1" gives the negative-threshold error. "1.5" or
			// "99999999999" throw NumberFormatException and give the not-an-integer error quoting
			// the raw text.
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
