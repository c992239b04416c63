package com.dorratra.introscope.agent.platform.windows;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.platform.ADefaultPlatformStatistics;
import com.dorratra.introscope.agent.platform.PlatformLibraryException;
import com.dorratra.introscope.agent.platform.PlatformStatUnavailableException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

/**
 * Platform statistics for Windows operating systems.
 */
final public class WindowsPlatformStatistics extends ADefaultPlatformStatistics {

	/**
	 * WindowsIntelAmd64 must stay listed: on a 64-bit JVM checkSupportedPlatform renames any
	 * Windows platform to it before the superclass check.
	 */
	private final static String[] kSupportedPlatforms = {
			"Windows 2000", "Windows 2003", "Windows Server 2003", "Windows XP", "Windows Vista", "Windows NT (unknown)", "Windows Server 2008", // Windows	
			"Windows", "WindowsIntelAmd64", // Catch 'em all Windows
	};
	
	private final WindowsPlatformStatisticsBackEnd fBackEnd;
        private IAgent agent;
	
	protected String[] getSupportedPlatforms() {
		return kSupportedPlatforms;
	}
	
	/**
	 * Create a new WindowsPlatformStatistics object and initialize the native
	 * back end.
	 * 
	 * @param name
	 * @param agent
	 */
	public WindowsPlatformStatistics(String name, IAgent agent) throws PlatformLibraryException {
		// The superclass receives the native library file name together with the monitor name and
		// agent.
		super(name,agent, "introscopeWindowsIntelAmd64Stats.dll");

		// Built after super() so the name the superclass returns is available, and before
		// initialize(), which calls into this back end.
		fBackEnd = new WindowsPlatformStatisticsBackEnd(IPlatformStatistics_getName());

		initialize();
	}

	/**
	 * The name is only rewritten when a version is known and it starts with "Windows". The JVM
	 * data model decides the new name: "64" gives WindowsIntelAmd64, "32" gives WindowsIntelAmd32.
	 * Any other value leaves the name unchanged.
	 */
	protected void checkSupportedPlatform(String platformName, String platformVersion) throws PlatformLibraryException {
		if ((platformVersion != null) && (platformName.startsWith("Windows"))) {
			// Refine the platform name based on the JVM data model (32 or 64 bit):
			String jvmarch = System.getProperty("sun.arch.data.model"); //$NON-NLS-1$
			if (jvmarch.startsWith("32")) { //$NON-NLS-1$
				platformName = "WindowsIntelAmd32"; //$NON-NLS-1$
			} else if (jvmarch.startsWith("64")) { //$NON-NLS-1$
				platformName = "WindowsIntelAmd64"; //$NON-NLS-1$
			}
		}
		
		super.checkSupportedPlatform(platformName, platformVersion);
	}

	private void initialize() throws PlatformLibraryException {
		// fValidateCounter is handed to the native side. A false result becomes a
		// PlatformLibraryException naming this monitor.
		if (! fBackEnd.initialize(fValidateCounter))
			throw new PlatformLibraryException(new FormattedLocalizableMessage("Agent_Platform_Monitor_Initialization_Failed_Message", IPlatformStatistics_getName()));
	}

	protected void terminate() throws PlatformLibraryException {
		fBackEnd.terminate();
	}

	/**
	 * Nothing platform specific needs to be initialized on Windows.
	 */
	public void IPlatformStatistics_initializePlatformSpecificStatistics() throws PlatformLibraryException {
	}

	public long IPlatformStatistics_getProcessID() throws PlatformLibraryException, PlatformStatUnavailableException {
		final long pid = fBackEnd.getProcessID();
		// The native process id is expected never to be negative.
		Assertion.wilyAssert(pid >= 0L);
		return pid;
	}

	/**
	 * Return the number of logical CPUs available for this process.
	 */
	public int IPlatformStatistics_getCPUCount() throws PlatformLibraryException, PlatformStatUnavailableException {
		final int count = fBackEnd.getCPUCount();
		Assertion.wilyAssert(count > 0);
		return count;
	}

	public double IPlatformStatistics_getCPUUtilizationForCurrentProcess() throws PlatformLibraryException,
			PlatformStatUnavailableException {
		double usage = fBackEnd.getProcessCPUUtilization();
		// Clamp to 0..100 since the back end may report values outside that range
		if (usage > 100)
			usage = 100D;
		
		if (usage < 0)
			usage = 0D;
	
		// Always within 0..100 here. For example, 103.5 becomes 100 and -0.2 becomes 0.
		return usage;
	}

	/**
	 * On Windows operating systems this method identity maps its input
	 * parameter to its return value.
	 * 
	 * @param linearZeroBasedIndex
	 * @return The same value as that passed in to this method
	 */
	public int IPlatformStatistics_mapLinearZeroBasedCPUIndexToOSName(int linearZeroBasedIndex) {
		return linearZeroBasedIndex;
	}

	/**
	 * A no-op function.
	 * 
	 * @param linearZeroBasedIndex
	 *            The zero based index of the processor to issue the reset call for.
	 *            The value is ignored.
	 */
	public void IPlatformStatistics_resetAggregateCPUUtilizationForProcessor(int linearZeroBasedIndex)
			throws PlatformLibraryException, PlatformStatUnavailableException {
		// No counters need to be reset on Windows
	}

	public double IPlatformStatistics_getAggregateCPUUtilizationForProcessor(int linearZeroBasedIndex)
			throws PlatformLibraryException, PlatformStatUnavailableException {
		// The mapping is the identity on Windows, so index 2 queries OS processor 2.
		final int osProcessorId = IPlatformStatistics_mapLinearZeroBasedCPUIndexToOSName(linearZeroBasedIndex);
		final double usage = fBackEnd.getAggregateCPUUtilization(osProcessorId);
		// Unlike the process figure, this value is not clamped, so the back end must already
		// report 0..100.
		Assertion.wilyAssert(usage >= 0.0  &&  usage <= 100.0);
		return usage;
	}

	/**
	 * A no-op function.
	 */
	public void IPlatformStatistics_resetCPUUtilizationForCurrentProcess() throws PlatformLibraryException,
			PlatformStatUnavailableException {
		// No counters need to be reset on Windows
	}
}
