/*
 * Defines a fixed set of named severity levels, each with a number that orders them from OFF and
 * FATAL at 0 up to ALL at 7. The constructor is private, so only these static instances exist, and
 * callers compare levels by number through compareTo or isLessThan or look one up by its exact
 * name.
 */
package com.dorratra.util.feedback;

public final class SeverityLevel
{	static public final SeverityLevel OFF;
	static public final SeverityLevel FATAL;
	static public final SeverityLevel ERROR;
	static public final SeverityLevel WARN;
	static public final SeverityLevel INFO;
	static public final SeverityLevel VERBOSE;
	static public final SeverityLevel DEBUG;
	static public final SeverityLevel TRACE;
	static public final SeverityLevel ALL;

    static {
    	// OFF and FATAL share the number 0, so compareTo between them returns 0 and neither
    	// isLessThan the other.
    	OFF = new SeverityLevel("OFF", 0); // $NON-NLS-1$
    	FATAL = new SeverityLevel("FATAL", 0); // $NON-NLS-1$
    	ERROR = new SeverityLevel("ERROR", 1); // $NON-NLS-1$
        WARN = new SeverityLevel("WARN", 2); // $NON-NLS-1$
        INFO = new SeverityLevel("INFO", 3); // $NON-NLS-1$
        VERBOSE = new SeverityLevel("VERBOSE", 4); // $NON-NLS-1$
        DEBUG = new SeverityLevel("DEBUG", 5); // $NON-NLS-1$
        TRACE = new SeverityLevel("TRACE", 6); // $NON-NLS-1$
        ALL = new SeverityLevel("ALL", 7); // $NON-NLS-1$
    }
    
	private final String fLevelString;
	private int fLevelNumber;
	
	private SeverityLevel(String levelString, int number)
	{
		fLevelString = levelString;
		fLevelNumber = number;
	}
	
	public String toString()
	{
		return fLevelString;
	}
	
	public int compareTo(SeverityLevel level)
	{
		// The sign of the difference gives the order: WARN.compareTo(INFO) is 2 - 3 = -1, so WARN
		// ranks below INFO.
		return fLevelNumber - level.fLevelNumber;
	}
	
    public boolean isLessThan(SeverityLevel level)
    {
        return fLevelNumber < level.fLevelNumber;
    }

    /** 
     * Get the level with the given name. TRACE is returned for a null or unknown name.
     */
    public static SeverityLevel getLevelByName(String name)
    {
        if (name == null)
            return TRACE;
        
        // Matching is exact and case-sensitive, so a name such as "warn" falls through to the
        // final TRACE result.
        if (name.equals("OFF")) // $NON-NLS-1$
            return OFF;
        if (name.equals("FATAL")) // $NON-NLS-1$
            return FATAL;
        if (name.equals("ERROR")) // $NON-NLS-1$
            return ERROR;
        if (name.equals("WARN")) // $NON-NLS-1$
            return WARN;
        if (name.equals("INFO")) // $NON-NLS-1$
            return INFO;
        if (name.equals("VERBOSE")) // $NON-NLS-1$
            return VERBOSE;
        if (name.equals("DEBUG")) // $NON-NLS-1$
            return DEBUG;
        if (name.equals("TRACE")) // $NON-NLS-1$
            return TRACE;
        if (name.equals("ALL")) // $NON-NLS-1$
            return ALL;
        
        return TRACE;
    }
}
