/*
 * Validates the parameters of a resource-named tracer element. Each key must be name, dynamic or
 * one of six further accepted keys, and name must be non-empty and pass
 * AgentMetricPrefix.verifyValidResource. Every failure surfaces as a ValidationException carrying
 * a localizable message key.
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

public class ConditionalDynamicResourceNameValidator implements IMethodTracerValidator {
	
	public void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException {
		String name = null;
		String dynamic = "false"; // default
		
		// The first unrecognized key throws at once, before name is checked, so an unknown key is
		// reported even if name is also missing.
		Iterator iterator = parameters.getKeys();
		while(iterator.hasNext()) {
			String parameterName = (String) iterator.next();
			if(parameterName.equals("name"))
				name = parameters.get(parameterName);
			else if(parameterName.equals("dynamic"))
				dynamic = parameters.get(parameterName);
			else if(!(
					parameterName.equals("temporary") || 
					parameterName.equals("groupName") ||
					parameterName.equals("tracerName") || 
					parameterName.equals("label") ||
					parameterName.equals("callingClass") ||
					parameterName.equals("callingMethod")))
				throw new ValidationException(new FormattedLocalizableMessage(
					"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", parameterName));
		}
		
		// Null (key absent) and "" both fail here; a blank value such as " " goes on to the
		// resource check.
		if(!((name != null) && (name.length() != 0)))
			throw new ValidationException(new SimpleLocalizableMessage(
				"Probe_Builder_Validation_Exception_Missing_Resource_Name_Error"));
		
		try {
			AgentMetricPrefix.verifyValidResource(name);
		}
		catch(BadlyFormedNameException bfne) {
			// Nests the resource checker's own localizable message as the format argument, so the
			// reason for rejection is kept.
			throw new ValidationException(new FormattedLocalizableMessage(
				"Probe_Builder_Validation_Exception_Invalid_Resource_Name_Error",
					bfne.ILocalizableException_getLocalizableMessage()));
		}
	}
}
