// Stands in for a TIBCO Hawk microagent method's named result value.
package COM.TIBCO.hawk.ami;

public class AmiParameter
{
	private final String fName;
	private final Object fValue;

	public AmiParameter(String name, Object value)
	{
		fName = name;
		fValue = value;
	}

	public String getName()
	{
		return fName;
	}

	public Object getValue()
	{
		return fValue;
	}
}
