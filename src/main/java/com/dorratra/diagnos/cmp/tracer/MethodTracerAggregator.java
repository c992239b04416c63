/*
 * Picks the aggregate kind for a collection of MethodTracer objects and fills it; an empty
 * collection yields null instead of an empty aggregate.
 */
package com.dorratra.diagnos.cmp.tracer;

import java.util.Collection;
import java.util.Iterator;

public class MethodTracerAggregator
{
    public static DGAggregateMethodTracer aggregate(final Collection tracers)
    {
        if (tracers.size() == 0)
        {
            return null;
        }
        else if (needsParameters(tracers))
        {
            // For tracers a (no parameter access) and b (needs it), the check stops at b and both
            // go into an all-parameter aggregate.
            DGAggregateAllParameterMethodTracer aggregatedTracer = new DGAggregateAllParameterMethodTracer();
            for (Iterator iter = tracers.iterator(); iter.hasNext();)
            {
                aggregatedTracer.addTracer((MethodTracer) iter.next());
            }
            return aggregatedTracer;
        }
        else 
        {
            DGAggregateMethodTracer aggregatedTracer = new DGAggregateMethodTracer();
            for (Iterator iter = tracers.iterator(); iter.hasNext();)
            {
                aggregatedTracer.addTracer((MethodTracer) iter.next());
            }
            return aggregatedTracer;
        }
    }

    private static boolean needsParameters(final Collection tracers)
    {
        
        // Returns at the first tracer needing parameter access; elements that are not MethodTracer
        // cause a ClassCastException.
        for (Iterator iter = tracers.iterator(); iter.hasNext();)
        {
            MethodTracer element = (MethodTracer) iter.next();
            if (element.needsParameterAccess())
            {
                return true;
            }
        }
        return false;
    }
}
