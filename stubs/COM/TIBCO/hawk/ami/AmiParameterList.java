// Stands in for the TIBCO Hawk list of method arguments or results.
package COM.TIBCO.hawk.ami;

import java.util.ArrayList;
import java.util.List;

public class AmiParameterList
{
	private final List<AmiParameter> fParameters = new ArrayList<AmiParameter>();

	public void add(AmiParameter parameter)
	{
		fParameters.add(parameter);
	}

	public int size()
	{
		return fParameters.size();
	}

	public AmiParameter getParameter(int index)
	{
		return fParameters.get(index);
	}
}
