// Stand-in for the portlet container's portlet definition: the portlet's name and class.
package standin.wpportal;

public class PortletDefinition
{
	private final String fName;
	private final String fClassName;

	public PortletDefinition(String name, String className)
	{
		fName = name;
		fClassName = className;
	}

	public String getName()
	{
		return fName;
	}

	public String getClassName()
	{
		return fClassName;
	}
}
