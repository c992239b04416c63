/*
 * Names a feedback module by a string; three shared instances are predefined, and equality
 * compares names, so separately built modules with the same name count as equal.
 */
package com.dorratra.util.feedback;

public class Module
{
	public static final Module kIsengardMessaging = new Module("IsengardMessaging"); // $NON-NLS-1$
	public static final Module kReporting = new Module("Reporting"); // $NON-NLS-1$
	public static final Module kAction = new Module("Action"); // $NON-NLS-1$

	private String fModuleName;
	
	/**
	 * Leaves the name null until setName is called.
	 */
	public Module()
	{	
	}
	
	public Module(String module)
	{
		fModuleName = module;
	}
	
	public String toString()
	{
		return fModuleName;
	}
	
	public String getName()
	{
		return fModuleName;
	}
	
	public void setName(String name)
	{
		fModuleName = name;
	}

    public boolean equals(Object o)
    {
    	if(this == o)
    		return true;
    	Module m = (Module)o;
        return getName().compareTo(m.getName()) == 0;
    }
    
}
