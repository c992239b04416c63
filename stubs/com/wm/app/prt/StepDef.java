// Stands in for the webMethods Process Engine's step definition: whether the step ends a subprocess.
package com.wm.app.prt;

public class StepDef
{
	private final boolean fSubEnd;

	public StepDef(boolean subEnd)
	{
		fSubEnd = subEnd;
	}

	public Boolean getSubEnd()
	{
		return Boolean.valueOf(fSubEnd);
	}
}
