/*
 * Accepts a parameter listing only if name is its only key and that name is non-empty and passes
 * AgentMetricPrefix.verifyValidResource. Each failure throws a ValidationException with a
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

/** An IMethodTracerValidator implementation for tracer elements that only have a name attribute. */
public class ResourceNameValidator implements IMethodTracerValidator {
	
	public void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException {
		String name = null;
		
		Iterator iterator = parameters.getKeys();
		// The first key other than name throws at once, ahead of the missing-name check.
		while(iterator.hasNext()) {
			String parameterName = (String) iterator.next();
			if(parameterName.equals("name"))
				name = parameters.get(parameterName);
			else
				throw new ValidationException(new FormattedLocalizableMessage(
					"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", parameterName));
		}
		
		// Null (name never seen) and "" both fail here; whitespace-only names go on to the
		// resource check.
		if(!((name != null) && (name.length() != 0)))
			throw new ValidationException(new SimpleLocalizableMessage(
				"Probe_Builder_Validation_Exception_Missing_Resource_Name_Error"));
		
		try {
			AgentMetricPrefix.verifyValidResource(name);
		}
		catch(BadlyFormedNameException bfne) {
			// Nests the resource checker's own localizable message so the rejection reason is
			// kept.
			throw new ValidationException(new FormattedLocalizableMessage(
				"Probe_Builder_Validation_Exception_Invalid_Resource_Name_Error",
					bfne.ILocalizableException_getLocalizableMessage()));
		}
	}
}
