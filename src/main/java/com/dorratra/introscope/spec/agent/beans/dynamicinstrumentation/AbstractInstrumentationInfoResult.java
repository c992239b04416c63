/*
 * Adds to a result one list that callers fill through getInstrumentationInfos; the list itself is
 * returned, not a copy, so adding to it changes the result.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * A result that lists instrumentation infos.
 */
public abstract class AbstractInstrumentationInfoResult extends DynamicInstrumentationResult
{
	private static final long serialVersionUID = 1L;

	private final List fInfos = new ArrayList();

	protected AbstractInstrumentationInfoResult()
	{
	}

	protected AbstractInstrumentationInfoResult(int status)
	{
		super(status);
	}

	public List getInstrumentationInfos()
	{
		return fInfos;
	}
}
