package com.dorratra.introscope.agent.platform.hpux;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.InformationNotAvailableException;
import com.dorratra.introscope.agent.platform.ADefaultPlatformStatistics;
import com.dorratra.introscope.agent.platform.PlatformLibraryException;
import com.dorratra.introscope.agent.platform.PlatformStatUnavailableException;
import com.dorratra.introscope.agent.platform.util.AggregateCPUUsageCalculator;
import com.dorratra.introscope.agent.platform.util.ProcessCPUUsageCalculator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

/*
 * Platform monitor for HP-UX on Itanium (64-bit), backed by a native library.
 */
public final class HPUXPlatformStatistics extends ADefaultPlatformStatistics
{
    /*
     * The platforms that this platform monitor supports.
     */
    private static final String[] kSupportedPlatforms =
    {
      "HP-UXItanium64"
    };
    
    /**
     * One calculator per linear CPU index, sized in registerDefaultStats from the backend's CPU
     * count.
     */
    private AggregateCPUUsageCalculator[] fAggregateCPUUsageCalculator;

    private ProcessCPUUsageCalculator fProcessCPUUsageCalculator;

    private HPUXPlatformStatisticsBackEnd fBackEnd;
    
    //Variables for ICpuUsageReporter
    private final boolean fThreadCPUStatsEnabled;   
    private IModuleFeedbackChannel         fFeedback;
    
    
    /*
     * HPUX threading model code.
     */
    static final int kHPUXThreadsModelCode = 0;
    
    //
    // ================================= PLUG-IN REGISTRATION ====================================
    //

    // === constructor ====================================================================================    
    public HPUXPlatformStatistics(String name, IAgent agent) throws PlatformLibraryException
    {
        super(name, agent, "libIntroscopeHpuxItanium64Stats.so");
        fBackEnd = new HPUXPlatformStatisticsBackEnd(IPlatformStatistics_getName(),
                                                   agent.IAgent_getModuleFeedback(),
                                                   agent.IAgent_getStringLocalizer());

        //Intiliaze variables
        fThreadCPUStatsEnabled = fBackEnd.isThreadCpuTimeEnabled();
        fFeedback = agent.IAgent_getModuleFeedback();
        
        // Runs last because it needs fBackEnd; a PlatformLibraryException from it leaves the
        // constructor, and PlatformStatisticsHandler reports it.
        initialize();
    }

    /**
     * Any failure while logging is swallowed so it can't reach the caller; ThreadDeath is rethrown
     * so a thread can still be stopped.
     */
    private void safeLogDebug(String message)
    {
        try
        {
            fFeedback.debug(message);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {}
    }
    
    //== implementation of IPlatformStatistics =============================================================
    /**
     * Check if the platform should be allowed to run. If the platform name is not
     * one that's supported an exception should be thrown to let the agent know.
     */
    protected void checkSupportedPlatform(String platformName, String platformVersion) throws PlatformLibraryException
    {
        // Only HP-UX names with a version are rewritten. A 64-bit JVM on IA64 becomes
        // "HP-UXItanium64", the one supported name; the other combinations map to names outside
        // kSupportedPlatforms; anything unmatched keeps the original name.
        if (platformVersion != null && platformName.startsWith("HP-UX"))
        {
            //Map the JVM data model and OS architecture so the name is one of the supported names.
            String jvmarchitecture = System.getProperty("sun.arch.data.model");
            String osarchitecture = System.getProperty("os.arch");
            if ((jvmarchitecture.startsWith("64")) && (osarchitecture.startsWith("IA64")))
                platformName = "HP-UXItanium64";
            else if ((jvmarchitecture.startsWith("32")) && (osarchitecture.startsWith("IA64")))
                platformName = "HP-UXItanium32";
            else if ((jvmarchitecture.startsWith("32")) && (osarchitecture.startsWith("PA_RISC")))
                platformName = "HP-UXParisc32";
            else if ((jvmarchitecture.startsWith("64")) && (osarchitecture.startsWith("PA_RISC")))
                platformName = "HP-UXParisc64";
        }
        
        //Invoke super class method    
        super.checkSupportedPlatform(platformName, platformVersion);
        Assertion.wilyAssert(platformName != null, "No platform name property found, HP-UX platform monitor will not run");
    }

    /**
     * Return an array of supported platform names.
     */
    protected String[] getSupportedPlatforms()
    {
        return kSupportedPlatforms;
    }

    //=== accessors =================================================
    /**
     * Initializes the backend library and registers the default statistics.
     */
    private void initialize() throws PlatformLibraryException
    {
        fBackEnd.initialize();
        registerDefaultStats();
    }

    /**
     * Clean up by calling the backend terminate method.
     */
    protected void terminate() throws PlatformLibraryException
    {
        getBackEnd().terminate();
    }

    /**
     * Accessor for the backend library.
     */
    private HPUXPlatformStatisticsBackEnd getBackEnd()
    {
        return fBackEnd;
    }

    /**
     * Initialize the default statistics that this platform will report
     */
    private void registerDefaultStats() throws PlatformLibraryException
    {
        // Get the number of cpus. wilyAssert() will report it if the
        // count is negative.
        int cpuCount = 0;

        // The count is the length of the index map built in fBackEnd.initialize(), so initialize()
        // must run before this.
        cpuCount = getBackEnd().getInstalledCPUCount();
        Assertion.wilyAssert(cpuCount >= 0);

        // For each processor, see if the calculation can be initialized.
        fAggregateCPUUsageCalculator = new AggregateCPUUsageCalculator[cpuCount];
        // A count of 0 leaves the array empty, and the index checks later reject every index.
        for (int iter = 0; iter < cpuCount; ++iter)
        {
            fAggregateCPUUsageCalculator[iter] = new AggregateCPUUsageCalculator();

            // Default baseline, kept if reading this CPU fails.
            long[] cpuStates = AggregateCPUUsageCalculator.kInitializedStatsArray;
            try
            {
                // uses the linear 0-based index, not the OS CPU name
                cpuStates = getBackEnd().getAggregateCPUUsage(iter);
            }
            catch (PlatformStatUnavailableException bomb)
            {
                // Unable to set the processors state. Just use the initial values
            }
            // This snapshot is the baseline for the first utilization reading.
            fAggregateCPUUsageCalculator[iter].setSnapshot(cpuStates);
        }

        // now try it for this process.
        fProcessCPUUsageCalculator = new ProcessCPUUsageCalculator();
        try
        {
            // Arguments are total clock ticks first, then process CPU ticks; both natives return
            // int.
            fProcessCPUUsageCalculator.setSnapshot(getBackEnd().getTotalClockTicks(),
                                                   getBackEnd().getProcessCPUUsage());
        }
        catch (PlatformStatUnavailableException bomb)
        {
            // unable to get the statistics. Just set it to 0.
            fProcessCPUUsageCalculator.setSnapshot(0, 0);
        }
    }

    // === implementation of IPlatformStatistics
    // ===================================================================

   
    public void IPlatformStatistics_initializePlatformSpecificStatistics() throws PlatformLibraryException
    {
        // nothing to do right now... the registerDefaultStats() method has
        // done it all. Really just a placeholder
    }

    
    public long IPlatformStatistics_getProcessID() throws PlatformLibraryException,
      PlatformStatUnavailableException
    {
        long pid = getBackEnd().getProcessID();
        Assertion.wilyAssert(pid >= 0);
        return pid;
    }

    /**
     * return the platform specific number of CPUs in this machine
     */
    public int IPlatformStatistics_getCPUCount() throws PlatformLibraryException,
      PlatformStatUnavailableException
    {
        int count = getBackEnd().getInstalledCPUCount();
        Assertion.wilyAssert(count > 0);
        return count;
    }

    /**
     * return the platform specific CPU utilization for the current process
     */
    public double IPlatformStatistics_getCPUUtilizationForCurrentProcess() throws PlatformLibraryException,
      PlatformStatUnavailableException
    {
        // Process and total ticks come from two separate native calls; the result is a percentage,
        // asserted to lie in 0..100.
        long proc = getBackEnd().getProcessCPUUsage();
        long sys = getBackEnd().getTotalClockTicks();
        double usage = fProcessCPUUsageCalculator.getTotalCPUUsageByThisProcessAllowSkew(sys, proc);
        Assertion.wilyAssert(usage >= 0.0 && usage <= 100.0);

        return usage;
    }

    /**
     * return the OS-specific CPU name for this platform's linear-zero-based CPU
     * number
     */
    public int IPlatformStatistics_mapLinearZeroBasedCPUIndexToOSName(int linearZeroBasedIndex)
    {
        try
        {
            return getBackEnd().mapLinearZeroBasedCPUIndexToOSName(linearZeroBasedIndex);
        }
        catch (PlatformLibraryException bomb)
        {
            // On failure the error is logged and the linear index is used as the name, so the CPU
            // is still labelled.
            getModuleFeedback().error(
                                          getStringLocalizer()
                                            .IStringLocalizer_getFormattedLocalizedString(
                                                                                            "Agent_Platform_Monitor_CPU_Name_Mapping_Failed_Message",
                                                                                            IPlatformStatistics_getName(),
                                                                                            Integer
                                                                                              .toString(linearZeroBasedIndex)));
            // just return the original, unmapped value.
            return linearZeroBasedIndex;
        }
    }

    /**
     * Reset the aggregate CPU at processor to starting values. Once this is
     * called the calculation will be relative to this point.
     */
    public void IPlatformStatistics_resetAggregateCPUUtilizationForProcessor(int linearZeroBasedIndex)
      throws PlatformLibraryException, PlatformStatUnavailableException
    {
        // Whatever the assertion does, the check below turns an out-of-range index into
        // PlatformStatUnavailableException.
        Assertion
          .wilyAssert(linearZeroBasedIndex >= 0 && linearZeroBasedIndex < fAggregateCPUUsageCalculator.length);

        if (linearZeroBasedIndex < 0 || linearZeroBasedIndex >= fAggregateCPUUsageCalculator.length)
        {
            throw new PlatformStatUnavailableException();
        }

        // The backend takes the linear 0-based index and maps it to the OS CPU name itself.
        long[] cpuStates = getBackEnd().getAggregateCPUUsage(linearZeroBasedIndex);
        // Replaces the baseline; later readings are relative to this point.
        fAggregateCPUUsageCalculator[linearZeroBasedIndex].setSnapshot(cpuStates);
    }

    /**
     * Calculates the aggregate CPU usage of the processor from the current
     * snapshot and the previous one.
     */
    public double IPlatformStatistics_getAggregateCPUUtilizationForProcessor(int linearZeroBasedIndex)
      throws PlatformLibraryException, PlatformStatUnavailableException
    {
        Assertion
          .wilyAssert(linearZeroBasedIndex >= 0 && linearZeroBasedIndex < fAggregateCPUUsageCalculator.length);

        if (linearZeroBasedIndex < 0 || linearZeroBasedIndex >= fAggregateCPUUsageCalculator.length)
        {
            throw new PlatformStatUnavailableException();
        }

        long[] cpuStatesLong = getBackEnd().getAggregateCPUUsage(linearZeroBasedIndex);
        return fAggregateCPUUsageCalculator[linearZeroBasedIndex].getAggregateCPUUsageAllowSkew(cpuStatesLong);
    }

    /**
     * Nothing to reset for the current process.
     */
    public void IPlatformStatistics_resetCPUUtilizationForCurrentProcess() throws PlatformLibraryException,
      PlatformStatUnavailableException
    {
        // what's needed for this is let the stat get calculated the next time
        // through.
    }
     
    // ================================== INTERFACE ICpuUsageReporter ================================= 
    
    public boolean ICpuUsageReporter_isCpuUsageSupported() 
    {
       // Fixed at construction from the native library.
       return fThreadCPUStatsEnabled;
    }
    
    public long ICpuUsageReporter_getCpuUsage() throws InformationNotAvailableException 
    { 
       if (fThreadCPUStatsEnabled)     
          return  fBackEnd.getThreadCpuTime();
       else
          throw new InformationNotAvailableException();
    }   
}
