/*
 * Holds one static helper that folds the class name, method name, descriptor and tracer parameter
 * into a probe hash.
 */
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.util.HashCodeUtils;

public final class TracerUtilities
{

    private TracerUtilities()
    {
    }

    /**
     * The hash that identifies a probe: the same for the same class, method, descriptor and tracer
     * parameter.
     */
    public static int calculateProbeHashCode(String className, String methodName, String descriptor, String tracerParameter)
    {
        // Starts from 17 and folds the strings in a fixed order, so equal inputs give equal
        // hashes, while swapping two of them generally gives a different one.
        int result = 17;
        result = HashCodeUtils.accumulateHashCode(result, className);
        result = HashCodeUtils.accumulateHashCode(result, methodName);
        result = HashCodeUtils.accumulateHashCode(result, descriptor);
        result = HashCodeUtils.accumulateHashCode(result, tracerParameter);
        return result;
    }
}
