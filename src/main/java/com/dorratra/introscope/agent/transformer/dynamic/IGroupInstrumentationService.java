/*
 * Declares a lookup of the static tracer groups and a redefinition of one group's classes, with
 * completion and per-class callbacks.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.util.Map;

/**
 * Turns tracer groups of the directives on and off in a running agent.
 */
public interface IGroupInstrumentationService
{
	/**
	 * The tracer groups of the static directives, by name.
	 */
	public Map getStaticGroups();

	public boolean redefineGroup(IRedefinitionCallback completionCallback, String group, IClassRedefinitionCallback callback);
}
