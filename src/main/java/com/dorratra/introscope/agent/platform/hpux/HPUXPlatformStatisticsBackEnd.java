/*
 * JNI backend for the HP-UX platform monitor. The constructor only hands the protocol version to
 * the base class and stores the name and feedback channel, so initialize() must run before any CPU
 * query. initialize() calls native init(), then caches the native CPU index map, whose length
 * becomes the CPU count. Per-CPU statistics go from a linear zero-based index through that map to
 * an OS CPU number, then to a "cpu"-prefixed string given to the native getAggregateCPUUsage.
 * terminate() calls native term(), and the other natives supply process, clock-tick and thread CPU
 * figures.
 */
package com.dorratra.introscope.agent.platform.hpux;

import com.dorratra.introscope.agent.platform.ADefaultPlatformStatisticsBackEnd;
import com.dorratra.introscope.agent.platform.PlatformLibraryException;
import com.dorratra.introscope.agent.platform.PlatformLibraryVersionMismatchException;
import com.dorratra.introscope.agent.platform.PlatformStatUnavailableException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * Native (JNI) backend of the HP-UX platform monitor. After construction,
 * initialize() sets up the native library and the CPU index mapping.
 */

public final class HPUXPlatformStatisticsBackEnd extends ADefaultPlatformStatisticsBackEnd
{
    /**
     * Monitor name from the constructor, used as the argument of the localized message built in
     * safeReportError.
     */
    private String                fName;

    private IModuleFeedbackChannel fFeedback;

    /**
     * Set to "cpu" by initialize(); it prefixes the OS CPU number in getAggregateCPUUsage(int).
     */
    private String fCPUNamePrefix;

    /**
     * Entry i holds the OS CPU number for linear index i; it is null until initialize(), so
     * mapping an index before then throws NullPointerException.
     */
    private int[]           fCPUIndexMapper;

    /**
     * Length of fCPUIndexMapper, cached by initialize(); it stays 0 until then.
     */
    private int         fCPUCount;

    private static final String kProcDirName  = "/proc";

    private static final String kStatDirName  = "/stat";

    private static final String kStatFileName = kProcDirName + kStatDirName;

    // prefix to first CPU info line. 
    private static final String kCpuPrefix = "cpu";

    /**
     * Protocol version handed to the base constructor, the only call here through which
     * PlatformLibraryVersionMismatchException can arise.
     */
    private static final int    kCurrentHPUXPlatformStatsProtocolVersion = 6;

    // ===========================================================================================
    // ============================= CONSTRUCTOR/INITIALIZERS ====================================
    // ===========================================================================================

    public HPUXPlatformStatisticsBackEnd(String platformMonitorName,
                                         IModuleFeedbackChannel feedback,
                                         IStringLocalizer localizer) throws PlatformLibraryVersionMismatchException
    {
        super(platformMonitorName, kCurrentHPUXPlatformStatsProtocolVersion);
        fName = platformMonitorName;
        fFeedback = feedback;
    }

    public int IPlatformStatisticsBackEnd_getProtocolVersion()
    {
        return getProtocolVersion();
    }

    void initialize() throws PlatformLibraryException
    {
        // If native init() throws, the prefix, map and count below are left unset.
        init();

        fCPUNamePrefix = kCpuPrefix;
        // Example: a map of {0, 2, 3} gives a count of 3, and linear index 1 names OS CPU 2.
        fCPUIndexMapper = getCPUIndexMap();
        fCPUCount = fCPUIndexMapper.length;
    }

    void terminate() throws PlatformLibraryException
    {
        term();
    }

    // ===========================================================================================
    // ========================== IPlatformStatisticsBackEnd =====================================
    // ===========================================================================================
	
    // provides the number of installed cpus
    int getInstalledCPUCount()
    {
        return fCPUCount;
    }

    // maps the 0-based index to a CPU "name" (i.e.,. "5" means CPU5, etc.)
    int mapLinearZeroBasedCPUIndexToOSName(int linearZeroBasedIndex) throws PlatformLibraryException
    {
        // assert that the index is correct
        Assertion.wilyAssert(linearZeroBasedIndex >= 0 && linearZeroBasedIndex <= (fCPUIndexMapper.length - 1));

        // now do the mapping
        return fCPUIndexMapper[linearZeroBasedIndex];
    }

    // returns the CPU statistics for a CPU
    long[] getAggregateCPUUsage(int linearZeroBasedIndex) throws PlatformStatUnavailableException,
      PlatformLibraryException
    {
        // Passing a String selects the private native overload; with the map {0, 2, 3}, index 1
        // becomes "cpu2".
        return getAggregateCPUUsage(fCPUNamePrefix +
                                    mapLinearZeroBasedCPUIndexToOSName(linearZeroBasedIndex));
    }

    /**
     * Returns the digits right after the first "cpu" in the line, e.g. "cpu12 45 67" gives "12";
     * returns null for a null line or one without "cpu".
     */
    private String getCPUString(String procFileLine)
    {
        if (procFileLine != null)
        {
            int cpuIndex = procFileLine.indexOf(kCpuPrefix);
            if (cpuIndex >= 0)
            {
                int endIndex = cpuIndex + kCpuPrefix.length();
                while (endIndex < procFileLine.length() && Character.isDigit(procFileLine.charAt(endIndex)))
                {
                    endIndex++;
                }
                if (endIndex > cpuIndex)
                {
                    return procFileLine.substring(cpuIndex + kCpuPrefix.length(), endIndex);
                }
            }
        }
        return null;
    }

    /**
     * Logs t at error and verbose level; anything thrown inside this block is swallowed, except
     * ThreadDeath, which is rethrown so thread stops still take effect.
     */
    private void safeReportError(Throwable t, String key)
    {
        try
        {
            fFeedback.error(t);
            fFeedback.verbose(t);

            throw new PlatformLibraryException(t.toString(), new FormattedLocalizableMessage(key, fName,
                                                                                                 false));
        }
        catch (ThreadDeath td2)
        {
            throw td2;
        }
        catch (Throwable t2)
        {}
    }

    // ===========================================================================================
    // ============================= NATIVE METHODS ==============================================
    // ===========================================================================================

    private native int getProtocolVersion();

    /**
     * Native setup and teardown, driven by initialize() and terminate().
     */
    private native void init() throws PlatformLibraryException;

    private native void term() throws PlatformLibraryException;

    /**
     * returns the CPU usage of all threads in this process.
     */
    native int getProcessCPUUsage() throws PlatformStatUnavailableException;
    
    /**
     * Clock ticks that the HP-UX monitor pairs with getProcessCPUUsage() to compute the process
     * CPU percentage.
     */
    native int getTotalClockTicks() throws PlatformStatUnavailableException;

    native int getProcessID() throws PlatformStatUnavailableException;

    native int getParentProcessID() throws PlatformStatUnavailableException;

    /**
     * native method for getting the aggregate CPU usage of the CPU named by
     * cpuString.
     */
    private native long[] getAggregateCPUUsage(String cpuString) throws PlatformStatUnavailableException;

    /**
     * native method returning the OS CPU number for each linear zero-based
     * CPU index.
     */
    private native int[] getCPUIndexMap() throws PlatformLibraryException;
    
    // thread cpu (tracing) time
    public native boolean isThreadCpuTimeEnabled();
    /**
     * Thread CPU time from the native library; the HP-UX monitor calls it only when
     * isThreadCpuTimeEnabled() returned true at construction.
     */
    public native long getThreadCpuTime();
    
}
