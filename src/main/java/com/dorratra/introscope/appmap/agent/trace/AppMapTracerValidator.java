/*
 * Checks a tracer directive's parameter keys one by one. "name" is set aside for
 * ResourceNameValidator, the app-map keys pass, and the first other key stops validation with a
 * localizable error naming it.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.introscope.probebuilder.validate.ResourceNameValidator;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Validates the parameters of the app-map tracers' directives: a resource name, as
 * ResourceNameValidator checks it, and the app-map keys the tracers read; any other key fails.
 */
public class AppMapTracerValidator implements IMethodTracerValidator {
	/**
	 * Matched case-sensitively by List.contains, so "OwnerType" is rejected.
	 */
	private static final List kAppMapKeys = Arrays.asList(new String[] { "ownerType", "nodeLevel", "nodeType", "boundaryType",
		"applicationName" });

	public void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException {
		// ResourceNameValidator sees only the "name" key, and it runs only after every key has
		// passed the loop.
		AttributeListing name = new AttributeListing();
		for (Iterator iterator = parameters.getKeys(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if (key.equals("name"))
				name.put(key, parameters.get(key));
			else if (!kAppMapKeys.contains(key))
				throw new ValidationException(new FormattedLocalizableMessage(
					"Probe_Builder_Validation_Exception_Unexpected_Tracer_Parameter_Error", key));
		}
		new ResourceNameValidator().IMethodTracerValidator_validateParameters(name);
	}
}
