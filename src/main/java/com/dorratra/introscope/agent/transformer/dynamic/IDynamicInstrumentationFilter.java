/*
 * Declares three per-class tests that InstrumentationHelper uses to pick and guard the classes it
 * redefines.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Tells which loaded classes may be redefined, and which would come out different.
 */
public interface IDynamicInstrumentationFilter
{
	public boolean canRedefine(Class cls);

	public boolean isLikelyToChangeIfRedefined(Class cls);

	public boolean hasTracers(Class cls);
}
