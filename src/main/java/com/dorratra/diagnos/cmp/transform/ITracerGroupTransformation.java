/*
 * A transformation that also reports the tracer group whose classes it applies to.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.TracerGroup;

/**
 * A transformation that applies only to the classes of a tracer group.
 */
public interface ITracerGroupTransformation extends ITransformation
{

    public TracerGroup getTracerGroup();
}
