/*
 * Chains two parameter callbacks into one, so a component can carry parameters known when it is
 * pushed as well as ones gathered later. The second callback fills the shared map after the first,
 * so its put comes last for any name both give.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

/**
 * The parameters of two callbacks, the first's then the second's; either may be null.
 */
public class CompoundComponentParameterCallback implements IComponentParameterCallback
{
	private final IComponentParameterCallback fFirst;
	private final IComponentParameterCallback fSecond;

	public CompoundComponentParameterCallback(IComponentParameterCallback first, IComponentParameterCallback second)
	{
		fFirst = first;
		fSecond = second;
	}

	public void IComponentParameterCallback_addParameters(Map parameters)
	{
		// Either half may be null, so a caller can wrap an optional callback without testing it
		// first.
		if (fFirst != null)
			fFirst.IComponentParameterCallback_addParameters(parameters);
		if (fSecond != null)
			fSecond.IComponentParameterCallback_addParameters(parameters);
	}
}
