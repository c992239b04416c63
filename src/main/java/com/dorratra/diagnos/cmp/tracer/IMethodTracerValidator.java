/*
 * Implementations throw ValidationException to reject parameters; MethodTracerBuilder passes its
 * built parameter string, parsed into an AttributeListing, and a throw ends the build.
 */
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.validate.ValidationException;

/**
 * Checks the parameters that a directive gives a tracer. It is named as the third argument of
 * SetTracerClassMapping.
 */
public interface IMethodTracerValidator
{

    public void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException;
}
