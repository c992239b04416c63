package com.dorratra.introscope.agent.platform;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.recording.MetricRecordingPollerHandler;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Platform API design -- this class is responsible for loading and initializing
 * the platform monitor, then registering platform statistics accumulators.
 */
public final class PlatformStatisticsHandler {
	/*
	 * The platform-monitor property keys.
	 */
	private static final String kPlatformMonitorNameKey = "Platform-Monitor-Name";

	private static final String kPlatformMonitorClassKey = "Platform-Monitor-Class";

	/*
	 * The constructor parameter types every platform monitor class must accept:
	 * the platform monitor name and the agent.
	 */
	private static final Class[] kPlatformStatisticsConstructorParameterTypes = new Class[] {
			String.class, IAgent.class };

	/*
	 * The actual platform monitor
	 */
	private final IPlatformStatistics fPlatformStatistics;

	// Poller handlers (periodically set metric values)
	private MetricRecordingPollerHandler fProcessCPUHandler;

	private MetricRecordingPollerHandler[] fAggregateCPUHandlers;

	// === Constructors ============================================================
	public PlatformStatisticsHandler(IAgent agent, Map parameters) {
		// loadPlatformMonitor returns null on a missing parameter or a failed creation, and has
		// already logged the cause; the handler then registers no metrics and
		// getPlatformStatistics returns null.
		fPlatformStatistics = loadPlatformMonitor(agent, parameters);
		if (fPlatformStatistics != null) {
			// Metrics are registered only once a monitor exists, because every initializer below
			// dereferences fPlatformStatistics.
			initializePlatformMetrics(agent);

			agent.IAgent_getModuleFeedback().info(
					agent.IAgent_getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString(
					"Agent_Platform_Monitor_Initialized_Message",
					fPlatformStatistics.IPlatformStatistics_getName()));
		}
	}

	// === accessors ============================================================
	IPlatformStatistics getPlatformStatistics() {
		return fPlatformStatistics;
	}

	// === loading, constructing and initializing the platform api
	// ================================

	private IPlatformStatistics loadPlatformMonitor(IAgent agent, Map parameters) {
		// get the platform name from the map passed on from the loader
		String platformMonitorName = (String) parameters
				.get(kPlatformMonitorNameKey);
		// If there's no name then stop here.
		if (platformMonitorName == null) {
			// Without a name nothing is loaded; the message names the missing key.
			agent.IAgent_getModuleFeedback().error(
					agent.IAgent_getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString(
					"Agent_Platform_Monitor_Name_Parameter_Not_Found_Message",
					kPlatformMonitorNameKey));
			return null;
		}

		// get the platform monitor class name
		String platformMonitorClassName = (String) parameters
				.get(kPlatformMonitorClassKey);
		// if there's no platform monitor class name then stop here
		if (platformMonitorClassName == null) {
			// Both keys are required; the message carries the monitor name so the failing entry
			// can be identified.
			agent.IAgent_getModuleFeedback().error(
					agent.IAgent_getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString(
					"Agent_Platform_Monitor_Class_Parameter_Not_Found_Message",
					platformMonitorName, kPlatformMonitorClassKey));
			return null;
		}

		/*
		 * at this point we have a platform name and a platform monitor class name. try
		 * to create an IPlatformStatistics object. The createPlatformMonitor() method
		 * will do exception handling and reporting
		 */
		return createPlatformMonitor(agent, platformMonitorName,
				platformMonitorClassName);
	}

	/**
	 * Exceptions from loading, looking up or invoking the constructor are not propagated; every
	 * failure is logged and yields null.
	 */
	private IPlatformStatistics createPlatformMonitor(IAgent agent,
			String platformMonitorName, String platformMonitorClassName) {
		try {
			// load the class and get the correct constructor
			final Class platformMonitorClass = Class
					.forName(platformMonitorClassName);
			// The class must declare a public constructor taking exactly (String, IAgent);
			// getConstructor finds only public ones, so anything else ends in the generic catch
			// below.
			final Constructor constructor = platformMonitorClass
					.getConstructor(kPlatformStatisticsConstructorParameterTypes);

			/*
			 * Now we can create an IPlatformStatistics object. From here on the constructor
			 * is responsible for all actions
			 */
			return (IPlatformStatistics) constructor.newInstance(new Object[] {
					platformMonitorName, agent });
		} catch (InvocationTargetException ite) {
			// An invocation target exception is a wrapper for the ACTUAL
			// exception caused by the constructor
			// First, try to get this actual exception.
			final Throwable target = ite.getTargetException();

			/*
			 * if this is a PlatformLibraryException then just print out the localized
			 * message. If it's one of the following errors print out the error
			 * message. Otherwise, report the creation failure.
			 */
			if (target instanceof PlatformLibraryException) {
				// A not-supported exception is logged only at verbose level, while any other
				// library exception is logged as an error.
				if (target instanceof PlatformLibraryNotSupportedException) {
					agent.IAgent_getModuleFeedback().verbose(
							((PlatformLibraryException) target)
							.ILocalizableException_getLocalizableMessage()
							.ILocalizableMessage_getLocalizedMessage(
							agent.IAgent_getStringLocalizer()));
				} else {
					agent.IAgent_getModuleFeedback().error(
							((PlatformLibraryException) target)
							.ILocalizableException_getLocalizableMessage()
							.ILocalizableMessage_getLocalizedMessage(
							agent.IAgent_getStringLocalizer()));
				}
				// Both kinds of library exception also get their stack trace at debug level.
				agent.IAgent_getModuleFeedback().debug(target);
			} else if (target instanceof SecurityException) {
				// Security failures and missing native libraries get their own messages keyed by
				// the monitor name; the trace goes to verbose only.
				agent.IAgent_getModuleFeedback().error(
						agent.IAgent_getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString(
						"Agent_Platform_Monitor_Security_Exception_Message",
						platformMonitorName));
				agent.IAgent_getModuleFeedback().verbose(target);
			} else if (target instanceof UnsatisfiedLinkError) {
				agent.IAgent_getModuleFeedback().error(
						agent.IAgent_getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString(
						"Agent_Platform_Monitor_Missing_Native_Library_Message",
						platformMonitorName));
				agent.IAgent_getModuleFeedback().verbose(target);
			} else {
				agent.IAgent_getModuleFeedback().error(
						agent.IAgent_getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString(
								"Agent_Platform_Monitor_Creation_Failed_Message",
								platformMonitorName, target.toString()));
				agent.IAgent_getModuleFeedback().verbose(target);
			}
		} catch (Throwable t) {
			// the class or its constructor could not be loaded or invoked
			agent
			.IAgent_getModuleFeedback()
			.error(
					agent.IAgent_getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString(
							"Agent_Platform_Monitor_Unable_To_Load_Platform_Monitor_Message",
							platformMonitorName, platformMonitorClassName));
			// Reached for ClassNotFoundException, NoSuchMethodException, instantiation or access
			// errors, and a ClassCastException when the class does not implement
			// IPlatformStatistics.
			agent.IAgent_getModuleFeedback().verbose(t);
		}

		// return null if an exception occurred
		return null;
	}

	// === initializing the platform apis statistics
	// =================================================

	private void initializePlatformMetrics(IAgent agent) {
		// Order: process ID, process CPU, CPU count with per-CPU pollers, then the monitor's own
		// metrics last.
		final DataAccumulatorFactory factory = agent
				.IAgent_getDataAccumulatorFactory();

		// this metric is supported for all platforms, so create it always
		initializeProcessID(factory);

		// Next, check the indexed properties for properties related
		// to disabling of the percentage CPU statistics.
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		Assertion.wilyAssert(props != null);

		// If TRUE then DON'T report process CPU percentages
		boolean disableProcessCPU = props
				.getBooleanProperty("introscope.agent.disableProcessCPUUtilization");

		/*
		 * ****************************************** handle process CPU
		 * utilization, unless property indicates the reporting is disabled
		 * ******************************************
		 */
		if (disableProcessCPU) {
			agent
			.IAgent_getModuleFeedback()
			.info(
					agent
					.IAgent_getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString(
							"Agent_Platform_Monitor_Process_CPU_Utilization_Disabled_Message",
							""));
		} else {
			// Skipped entirely when the property is true; no handler is created then.
			initializeProcessCPUUtilizationPoller(agent, factory);
		}

		// If TRUE then DON'T report aggregate CPU percentages
		boolean disableAggregateCPU = props
				.getBooleanProperty("introscope.agent.disableAggregateCPUUtilization");

		/*
		 * ****************************************** handle aggregate CPU
		 * utilization, unless property indicates the reporting is disabled
		 * ******************************************
		 */
		if (disableAggregateCPU) {
			agent
			.IAgent_getModuleFeedback()
			.info(
					agent
					.IAgent_getStringLocalizer()
					.IStringLocalizer_getFormattedLocalizedString(
							"Agent_Platform_Monitor_Aggregate_CPU_Utilization_Disabled_Message",
							""));
		} else {
			// The CPU count is read only here, since it sizes the array of per-CPU pollers; a
			// count that can't be read falls back to 1.
			int cpuCount = initializeCPUCount(factory);
			initializeAggregateCPUUtilizationPollers(agent, factory, cpuCount);
		}

		/*
		 * ****************************************** let the platform
		 * monitor add its own, platform-specific metrics
		 * ******************************************
		 */
		initializePlatformSpecificStatistics(agent);
	}

	private void initializeProcessID(DataAccumulatorFactory factory) {
		try {
			// Any failure leaves ProcessID unregistered, without a log entry.
			long pid = ((IPlatformStatistics) fPlatformStatistics)
			.IPlatformStatistics_getProcessID();
			factory.safeGetStringConstantDataAccumulator("ProcessID",
					String.valueOf(pid));
		} catch (PlatformLibraryException ple) {
			// not reported
		} catch (PlatformStatUnavailableException e) {
			// statistic unavailable, silently fall through
		}
	}

	/**
	 * Returns 1 when the count can't be read, so one aggregate poller is still created, but
	 * "CPU:Processor Count" is then not registered. A count of 0 yields no pollers.
	 */
	private int initializeCPUCount(DataAccumulatorFactory factory) {
		// assume a single processor if the count can't be read
		int cpuCount = 1;

		try {
			cpuCount = ((IPlatformStatistics) fPlatformStatistics)
			.IPlatformStatistics_getCPUCount();

			factory.safeGetIntegerConstantDataAccumulator(
					"CPU:Processor Count", cpuCount);
		} catch (PlatformLibraryException ple) {
			// not reported
		} catch (PlatformStatUnavailableException e) {
			// statistic unavailable, silently fall through
		}

		return cpuCount;
	}

	private void initializeProcessCPUUtilizationPoller(IAgent agent,
			DataAccumulatorFactory factory) {
		final ProcessCPUUtilizationPoller poller = new ProcessCPUUtilizationPoller(
				factory, fPlatformStatistics);
		fProcessCPUHandler = new MetricRecordingPollerHandler(agent, poller);
	}

	private void initializeAggregateCPUUtilizationPollers(IAgent agent,
			DataAccumulatorFactory factory, int cpuCount) {
		// Slot i holds the poller for linear index i; the OS name is passed alongside. With
		// cpuCount 2 and OS names {0, 3}, poller 1 reports CPU 3.
		fAggregateCPUHandlers = new MetricRecordingPollerHandler[cpuCount];
		for (int linearZeroBaseCPUIndex = 0; linearZeroBaseCPUIndex < cpuCount; linearZeroBaseCPUIndex++) {
			final AggregateCPUUtilizationPoller poller = new AggregateCPUUtilizationPoller(
					agent.IAgent_getModuleFeedback(), factory,
					fPlatformStatistics, linearZeroBaseCPUIndex,
					fPlatformStatistics
					.IPlatformStatistics_mapLinearZeroBasedCPUIndexToOSName(linearZeroBaseCPUIndex));
			fAggregateCPUHandlers[linearZeroBaseCPUIndex] = new MetricRecordingPollerHandler(
					agent, poller);
		}
	}

	/*
	 * Lets the platform monitor register its platform-specific statistics.
	 */
	private void initializePlatformSpecificStatistics(IAgent agent) {
		try {
			// Runs after the common metrics; a library exception here is logged at debug level
			// only and does not undo them.
			fPlatformStatistics.IPlatformStatistics_initializePlatformSpecificStatistics();
		} catch (PlatformLibraryException ple) {
			/*
			 * Only reported at debug level.
			 */
			agent.IAgent_getModuleFeedback().debug(
					ple.ILocalizableException_getLocalizableMessage()
					.ILocalizableMessage_getLocalizedMessage(
					agent.IAgent_getStringLocalizer()));
			agent.IAgent_getModuleFeedback().debug(ple);
		}
	}

	/*
	 * This public static method builds the resource name for a specific
	 * processor.
	 */
	public static String constructProcessorSpecificResource(int osProcessorName) {
		// Takes the OS processor name, not the linear index: 3 gives "CPU|Processor 3".
		return new StringBuffer().append("CPU|Processor ")
				.append(Integer.toString(osProcessorName)).toString();
	}

	/*
	 * This package-private accessor is for debugging. You should NOT use it
	 * in your code.
	 */
	IPlatformStatistics debug_getPlatformStatistics() {
		return fPlatformStatistics;
	}

	/**
	 * Re-runs the whole metric initialization; does nothing when no monitor was loaded.
	 */
	private void enablePlatformMetrics(IAgent agent) {
		if (fPlatformStatistics != null) {
			initializePlatformMetrics(agent);
		}
	}

	/**
	 * Clears the handler fields only; fPlatformStatistics is kept so enablePlatformMetrics can
	 * initialize again.
	 */
	private void disablePlatformMetrics(IAgent agent) {
		fProcessCPUHandler = null;
		fAggregateCPUHandlers = null;
	}

	/**
	 * Static, so the state is shared by every handler instance; it starts true, matching the
	 * property default below.
	 */
	static boolean sPMEnabledPreviousState = true;

	private class PlatformMonitorConfigListener implements IConfigurationListener {
		private IAgent agent;

		private PlatformMonitorConfigListener(IAgent agent) {
			this.agent = agent;
		}

		/*
		 * Callback to indicate that the configuration may have changed and the reciever should
		 * update their local configuration from the <code>IndexedProperties</code
		 * >.
		 *
		 * @param newProps the <code>IndexedProperties</code> to which the reciever
		 * should check for updates
		 */
		public void onChange(IndexedProperties newProps) {
			// An absent property counts as enabled.
			boolean isPlatformMonitorEnabled = newProps.getBooleanProperty(
					"com.dorratra.introscope.cpu.utilization.metrics.enable", true);
			
			if (isPlatformMonitorEnabled == true) {
				// Acts only on a change of state, so repeated callbacks with the same value do not
				// reinitialize or clear anything.
				if (sPMEnabledPreviousState != true) {
					enablePlatformMetrics(agent);
				}
				sPMEnabledPreviousState = true;
			}
			else {
				if (sPMEnabledPreviousState != false) {
					disablePlatformMetrics(agent);
				}
				sPMEnabledPreviousState = false;
			}			
		}
	}

}
