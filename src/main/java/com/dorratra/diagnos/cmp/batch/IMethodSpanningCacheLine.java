/*
 * Answers per class through a cache line. commit returns a line to use from then on, and
 * needsCommit tells whether that call is required.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.MethodSettingsApplier;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;

/**
 * What is known, for one class, about which tracers match it and which tracer groups skip it.
 */
public interface IMethodSpanningCacheLine
{
	public boolean doesTracerMatchClass(MethodTracer tracer, int tracerIndex);

	public boolean shouldSkipClassForTracerGroup(TracerGroup group, MethodSettingsApplier applier, int tracerIndex);

	public boolean needsCommit();

	/**
	 * Returns an IMethodSpanningCacheLine, possibly a different object, so callers should keep the
	 * returned value.
	 */
	public IMethodSpanningCacheLine commit();
}
