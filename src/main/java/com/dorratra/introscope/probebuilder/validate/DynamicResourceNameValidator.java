/*
 * Validates the parameters of a resource-named tracer element. Keys other than name, dynamic,
 * temporary, groupName, tracerName and label are rejected, and name must be non-empty and pass
 * AgentMetricPrefix.verifyValidResource. Failures surface as a ValidationException with a
 * localizable message key.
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

public class DynamicResourceNameValidator implements IMethodTracerValidator {
	
	public void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException {
		String name = null;
		String dynamic = "false"; // default
		
		// Unrecognized keys fail on first sight during iteration, so a listing with both an
		// unknown key and no name reports the unknown key.
		Iterator iterator = parameters.getKeys();
		while(iterator.hasNext()) {
			String parameterName = (String) iterator.next();
			if(parameterName.equals("name"))
				name = parameters.get(parameterName);
			else if(parameterName.equals("dynamic"))
				dynamic = parameters.get(parameterName);
			else if(!(parameterName.equals("temporary") || 
					  parameterName.equals("groupName") ||
					  parameterName.equals("tracerName") || 
					  parameterName.equals("label")))
				throw new ValidationException(new FormattedLocalizableMessage(
					"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", parameterName));
		}
		
		// Null when the key was absent, or "" when it was given empty, both count as missing.
		if(!((name != null) && (name.length() != 0)))
			throw new ValidationException(new SimpleLocalizableMessage(
				"Probe_Builder_Validation_Exception_Missing_Resource_Name_Error"));
		
		try {
			AgentMetricPrefix.verifyValidResource(name);
		}
		catch(BadlyFormedNameException bfne) {
			// The checker's localizable message is passed as the format argument, keeping its
			// reason for rejection.
			throw new ValidationException(new FormattedLocalizableMessage(
				"Probe_Builder_Validation_Exception_Invalid_Resource_Name_Error",
					bfne.ILocalizableException_getLocalizableMessage()));
		}
	}
}
