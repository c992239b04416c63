/*
 * Builds and runs the agent for this process. The constructor sets up feedback, localized strings,
 * the data accumulators, the common heartbeat, a server connection loaded by reflection from the
 * metrics-file property, the transaction-trace controller and the component tracer. start() then
 * schedules harvests, startAutoProbe installs class transformation, and startServices loads the
 * profile's service and platform-monitor plugins and watches the profile for edits. Most other
 * collaborators are made lazily, once, under the agent's lock, so every caller shares the same
 * instance.
 */
package com.dorratra.introscope.agent.enterprise;

import java.io.File;
import java.util.HashMap;
import java.io.InputStream;
import java.io.IOException;
import java.io.FileInputStream;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.transformer.ClassFileTransformer;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.AutoProbeTransformerWrapper;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.task.IExecutionQueue;
import java.lang.instrument.Instrumentation;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.platform.PlatformStatisticsHandler;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.transactiontrace.DurationTransactionTraceFilter;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.transformer.dynamic.IBootstrapTransformer;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import java.net.InetAddress;

/**
 * The agent of this process. Once started it harvests every metric on its heartbeat, every
 * introscope.agent.metrics.intervalSeconds seconds (15 by default) and once more when the process
 * ends, and sends the values to its Enterprise Manager. The Enterprise Manager is the in-process
 * stand-in, given the file named by introscope.agent.enterprisemanager.metricsFile (relative to the
 * profile's folder); without that property the values are not sent.
 */
public class EnterpriseAgent implements IAgent
{
	/**
	 * Seconds between harvests; read only in start(), so a later change in the profile does not
	 * alter a running schedule.
	 */
	public static final String kIntervalSecondsProperty = "introscope.agent.metrics.intervalSeconds";
	/**
	 * Path of the file handed to the server class; a relative path is resolved against the
	 * profile's folder.
	 */
	public static final String kMetricsFileProperty = "introscope.agent.enterprisemanager.metricsFile";
	/**
	 * Read once at construction for the feedback level, and made hot by startServices.
	 */
	public static final String kDebugProperty = "introscope.agent.log.debug";

	private static final int kDefaultIntervalSeconds = 15;
	/**
	 * Loaded by name at run time; the class needs a public constructor taking a File and must
	 * implement IEnterpriseManagerConnection.
	 */
	private static final String kEnterpriseManagerClass = "com.dorratra.introscope.em.EnterpriseManager";
	/**
	 * Used as the feedback's application name, the prefix of the heartbeat's name and the agent
	 * name of last resort.
	 */
	private static final String kApplicationName = "Agent";
	private static final String[] kBundleNames = { "com.dorratra.properties.CoreCommonStrings",
		"com.dorratra.properties.CoreErrorMessages", "com.dorratra.introscope.properties.IntroscopeCommonStrings",
		"com.dorratra.introscope.properties.IntroscopeErrorMessages", "com.dorratra.introscope.properties.IntroscopeVersionStrings",
		"com.dorratra.diagnos.properties.DiagnosStrings" };

	private final IndexedProperties fProperties;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final DataAccumulatorFactory fDataAccumulatorFactory;
	private final IntervalHeartbeat fCommonHeartbeat;
	private final IEnterpriseManagerConnection fConnection;
	/**
	 * Null until first asked for.
	 */
	private IsengardServerConnectionManager fIsengardServerConnection;
	private final TransactionTraceController fTransactionTraceController;
	private final ComponentTracer fComponentTracer;
	// AutoProbe: instrumenting classes as they load
	public static final String kLogFileAutoNamingProperty = "introscope.agent.logfile.autonaming.enabled";
	private static final String kAutoProbeTransformerName = "AutoProbe";
	private static final int kAutoProbeTransformerOrder = 100;
	/**
	 * These five stay null until startAutoProbe runs; startServices also makes the extension
	 * administrator and configuration manager if they are still missing.
	 */
	private IResource fConfigurationResource;
	private ExtensionAdministrator fExtensionAdministrator;
	private TransformerAdministrator fTransformerAdministrator;
	private ConfigurationManager fConfigurationManager;
	private IExecutionQueue fSharedAsyncQueue;
	private final List<INameChangeListener> fNameChangeListeners = new ArrayList<INameChangeListener>();
	private final List<INameChangeListener> fNegotiatedNameChangeListeners = new ArrayList<INameChangeListener>();
	/**
	 * Makes daemon threads, so the agent's workers never hold the process open; the service
	 * administrator, the shared async queue and callers of IAgent_getAgentThreadFactory use it.
	 */
	private final ThreadFactory fAgentThreadFactory = new ThreadFactory()
	{
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}
	};
	// metric recording, the agent's services and hot configuration
	public static final String kServicePluginType = "service";
	/**
	 * Milliseconds between checks of the profile's modification time: every 3 seconds.
	 */
	private static final long kProfilePollMillis = 3000L;
	private MetricRecordingAdministrator fMetricRecordingAdministrator;
	/**
	 * Field initializers run in textual order, so fAgentThreadFactory, declared above, is already
	 * set when this runs.
	 */
	private final ServiceAdministrator fServiceAdministrator = new ServiceAdministrator(fAgentThreadFactory);
	public static final String kPlatformMonitorPluginType = "platformmonitor";
	// the agent's name and listeners of the re-read profile
	public static final String kAgentNameProperty = "introscope.agent.agentName";
	/**
	 * Copied under the lock before delivery, so listeners may be added while a change is being
	 * delivered.
	 */
	private final List<IConfigurationListener> fConfigurationListeners = new ArrayList<IConfigurationListener>();
	// the administrator of blame stack features, made on the first call
	private BlameStackFeatureAdministrator fBlameStackFeatureAdministrator;
	// the maps the agent's tracers share between threads
	private ConcurrentMapFactory fConcurrentMapFactory;
	// what the application server tells about the agent
	private EnvironmentAdministrator fEnvironmentAdministrator;
	// the trace support factories, made on the first call
	private TracerAdministrator fTracerAdministrator;

	/**
	 * @param profileDirectory the folder relative paths in the profile start from
	 */
	public EnterpriseAgent(IndexedProperties properties, File profileDirectory)
	{
		fProperties = properties;
		// The debug level is read once here; startServices later makes it follow the profile.
		fFeedback = new ApplicationFeedback(kApplicationName, properties.getBooleanProperty(kDebugProperty));
		// A class loaded by the bootstrap loader reports a null class loader, so the bundles are
		// looked up through the system loader instead.
		fLocalizer = new MultipleResourceBundleStringLocalizer(fFeedback, (EnterpriseAgent.class.getClassLoader() == null)
			? ClassLoader.getSystemClassLoader() : EnterpriseAgent.class.getClassLoader(), kBundleNames);
		fDataAccumulatorFactory = new DataAccumulatorFactory(fFeedback);
		// The heartbeat's threads are daemons, so the harvest schedule never keeps the process
		// alive.
		fCommonHeartbeat = new IntervalHeartbeat(kApplicationName + " Heartbeat", new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			}
		}, fFeedback, fLocalizer);
		// The connection is made before the trace controller, which takes it and must cope with
		// null.
		fConnection = connect(profileDirectory);
		fTransactionTraceController = new TransactionTraceController(fConnection);
		// When a threshold is present a duration filter is added; a value that is not a long makes
		// Long.parseLong throw NumberFormatException out of the constructor.
		String threshold = properties.getTrimmedProperty(TransactionTraceController.kThresholdProperty);
		if (threshold != null)
			fTransactionTraceController.addFilter(new DurationTransactionTraceFilter(Long.parseLong(threshold)));
		// Built last, since it takes this agent and the finished controller.
		fComponentTracer = new ComponentTracer(this, fTransactionTraceController);
	}

	private IEnterpriseManagerConnection connect(File profileDirectory)
	{
		String fileName = fProperties.getTrimmedProperty(kMetricsFileProperty);
		if (fileName == null)
		{
			// No property means no connection at all; harvests still run but send nothing.
			fFeedback.warn("No " + kMetricsFileProperty + " in the agent profile: metrics are not sent"); // $NON-NLS-1$
			return null;
		}
		File file = new File(fileName);
		// Example: with profile folder conf and name metrics.txt the file is conf/metrics.txt,
		// while an absolute name is used as it is.
		if (!file.isAbsolute())
			file = new File(profileDirectory, fileName);
		try
		{
			// Any failure, from a missing class to an exception in its constructor or a class that
			// is not a connection, is logged and leaves the agent unconnected.
			return (IEnterpriseManagerConnection) Class.forName(kEnterpriseManagerClass).getConstructor(File.class).newInstance(file);
		}
		catch (Exception e)
		{
			fFeedback.error("Cannot connect to the Enterprise Manager: metrics are not sent", e); // $NON-NLS-1$
			return null;
		}
	}

	/**
	 * Starts harvesting on the common heartbeat, and once more when the process ends.
	 */
	public void start()
	{
		// 15 is the default passed in; example: a value of 30 schedules a harvest every 30,000 ms.
		int intervalSeconds = fProperties.safeGetPositiveIntProperty(kIntervalSecondsProperty, kDefaultIntervalSeconds, fFeedback,
			fLocalizer);
		fCommonHeartbeat.addBehavior(new ITimestampedRunnable()
		{
			public void ITimestampedRunnable_execute(long nowInMillis)
			{
				harvest();
			}
		}, "Metric Harvest", true, intervalSeconds * 1000L, false); // $NON-NLS-1$
		fCommonHeartbeat.start();
		// The exit hook harvests once more, so values gathered since the last tick are still sent.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
		{
			public void run()
			{
				harvest();
			}
		}, "Metric Harvest at Exit")); // $NON-NLS-1$
		fFeedback.info("Agent started; metrics are harvested every " + intervalSeconds + " s"); // $NON-NLS-1$
	}

	/**
	 * Takes the value of each metric for the interval now ending and sends them to the Enterprise
	 * Manager.
	 */
	public synchronized void harvest()
	{
		// harvest is synchronized, so the heartbeat's call and the exit hook's call never
		// interleave.
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		fDataAccumulatorFactory.harvest(names, values);
		// Nothing is sent when there is no connection or the harvest is empty.
		if (fConnection != null && !names.isEmpty())
			fConnection.IEnterpriseManagerConnection_sendMetrics(names, values);
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback()
	{
		return fFeedback;
	}

	public IStringLocalizer IAgent_getStringLocalizer()
	{
		return fLocalizer;
	}

	public IndexedProperties IAgent_getIndexedProperties()
	{
		return fProperties;
	}

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory()
	{
		return fDataAccumulatorFactory;
	}

	public IntervalHeartbeat IAgent_getCommonHeartbeat()
	{
		return fCommonHeartbeat;
	}

	public ComponentTracer IAgent_getComponentTracer()
	{
		return fComponentTracer;
	}

	public void IAgent_safeReportError(String message, Throwable thrown)
	{
		// Only RuntimeExceptions are swallowed; an Error from the feedback channel still
		// propagates.
		try
		{
			fFeedback.error(message, thrown);
		}
		catch (RuntimeException e)
		{
			// the report is lost, the caller goes on
		}
	}

	public TransactionTraceController IAgent_getTransactionTraceController()
	{
		return fTransactionTraceController;
	}

	/**
	 * Returns the same controller as IAgent_getTransactionTraceController.
	 */
	public TransactionTraceController getTransactionTraceController()
	{
		return fTransactionTraceController;
	}

	/**
	 * Sends a transaction trace that has passed its filter.
	 */
	public void addTransaction(TransactionComponentData trace)
	{
		fTransactionTraceController.sendTransaction(trace);
	}

	/**
	 * Starts AutoProbe: the JVM's transformer of the agent's TransformerAdministrator, and the
	 * AutoProbe transformer registered with it, unless the profile turns AutoProbe off
	 * (introscope.autoprobe.enable) or it cannot load its directives.
	 *
	 * @param profile the agent profile, which the AutoProbe properties' relative paths start from
	 */
	public void startAutoProbe(Instrumentation instrumentation, File profile)
	{
		// These are made first, so they are already set when this agent is handed to the AutoProbe
		// wrapper below.
		fConfigurationResource = new FileBasedResource(profile);
		// Extensions are looked up relative to the folder holding the profile file.
		fExtensionAdministrator = new ExtensionAdministrator(fProperties, profile.getAbsoluteFile().getParentFile());
		fTransformerAdministrator = new TransformerAdministrator(fFeedback);
		fConfigurationManager = new ConfigurationManager(fProperties);
		fSharedAsyncQueue = new AsynchExecutionQueue("Agent Shared Queue", fFeedback, fLocalizer, fAgentThreadFactory, true); // $NON-NLS-1$
		// The administrator is installed with the JVM before any transformer is registered with
		// it.
		fTransformerAdministrator.install(instrumentation);
		Object transformer;
		try
		{
			transformer = new AutoProbeTransformerWrapper().getInstance(this);
		}
		catch (ClassFileTransformerShouldNotRunException e)
		{
			// The wrapper's signal that AutoProbe should not run is logged only at debug level,
			// and start-up carries on without AutoProbe.
			fFeedback.debug(e);
			return;
		}
		catch (Throwable e)
		{
			// Throwable is caught, so even a linkage error inside AutoProbe leaves the rest of the
			// agent running.
			fFeedback.error("AutoProbe cannot start", e); // $NON-NLS-1$
			return;
		}
		((IInstrumentationAcceptor) transformer).setInstrumentation(instrumentation, new OnInstrumentationAcceptedCallback()
		{
			public void onInstrumentationAccepted(IInstrumentationAcceptor acceptor)
			{
				// Registration happens only in the callback, so a transformer that never accepts
				// the instrumentation is never registered; 100 sets its order among the
				// administrator's transformers.
				fTransformerAdministrator.registerTransformer(kAutoProbeTransformerName, kAutoProbeTransformerOrder,
					(ClassFileTransformer) acceptor);
			}
		});
		// The bootstrap transform runs only for a dynamic transformer, and only when some
		// instrument plugin is a bootstrap transformer.
		if (transformer instanceof IDynamicInstrumentationTransformer && isBootstrapPluginConfigured())
			((IDynamicInstrumentationTransformer) transformer).executeBootstrapTransform();
	}

	/**
	 * Whether an "instrument" plugin the profile names is a bootstrap transformer, the plugin the
	 * bootstrap transformation runs on.
	 */
	private boolean isBootstrapPluginConfigured()
	{
		IPlugin[] plugins = fExtensionAdministrator.getAgentPluginsByType("instrument"); // $NON-NLS-1$
		for (int i = 0; i < plugins.length; i++)
		{
			try
			{
				// Loaded through the plugin's own extension class loader with initialize false, so
				// the check runs no static initializer of the plugin.
				if (IBootstrapTransformer.class.isAssignableFrom(Class.forName(
					plugins[i].IPlugin_getEntryPointClassName(), false, plugins[i].IPlugin_getOwningExtension().IExtension_getClassLoader())))
					return true;
			}
			catch (ClassNotFoundException e)
			{
				// AutoProbe reports the plugin it cannot load
			}
			catch (LinkageError e)
			{
				// as above
			}
		}
		return false;
	}

	public TransformerAdministrator IAgent_getTransformerAdministrator()
	{
		return fTransformerAdministrator;
	}

	public ExtensionAdministrator IAgent_getExtensionAdministrator()
	{
		return fExtensionAdministrator;
	}

	public IResource IAgent_getConfigurationResource()
	{
		return fConfigurationResource;
	}

	public ConfigurationManager IAgent_getConfigurationManager()
	{
		return fConfigurationManager;
	}

	public IntervalHeartbeat IAgent_getConfigHeartbeat()
	{
		// Configuration checks share the common heartbeat with harvesting.
		return fCommonHeartbeat;
	}

	// one connection manager, so that the beans added to its server stay there
	public synchronized IsengardServerConnectionManager IAgent_getIsengardServerConnection()
	{
		// Created lazily under the agent's lock, so concurrent first callers still get one
		// manager.
		if (fIsengardServerConnection == null)
			fIsengardServerConnection = new IsengardServerConnectionManager(fConnection);
		return fIsengardServerConnection;
	}

	public boolean IAgent_isLogFileAutoNamingEnabled()
	{
		// Off unless the profile sets it true; read from the properties on every call.
		return fProperties.getBooleanProperty(kLogFileAutoNamingProperty, false);
	}

	public IExecutionQueue IAgent_getSharedAsyncQueue()
	{
		// Null until startAutoProbe runs.
		return fSharedAsyncQueue;
	}

	public ThreadFactory IAgent_getAgentThreadFactory()
	{
		return fAgentThreadFactory;
	}

	/**
	 * The agent's name does not change in this process: listeners are kept and never told.
	 */
	public synchronized void IAgent_addNameChangeListener(INameChangeListener listener)
	{
		fNameChangeListeners.add(listener);
	}

	public synchronized void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener)
	{
		fNegotiatedNameChangeListeners.add(listener);
	}

	public boolean isTestAgent()
	{
		return false;
	}

	public synchronized MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator()
	{
		// Made once, over the same accumulator factory that harvest reads.
		if (fMetricRecordingAdministrator == null)
			fMetricRecordingAdministrator = new MetricRecordingAdministrator(fDataAccumulatorFactory);
		return fMetricRecordingAdministrator;
	}

	public ServiceAdministrator IAgent_getServiceAdministrator()
	{
		return fServiceAdministrator;
	}

	/**
	 * Makes introscope.agent.log.debug hot, watches the profile for changes (on the config
	 * heartbeat) and starts the services the profile names as "service" plugins
	 * (introscope.agent.extensions.plugins.service=&lt;classes&gt;), each with no arguments.
	 */
	public void startServices(final File profile)
	{
		// startServices may run without startAutoProbe; these checks reuse the objects
		// startAutoProbe made, or make them from the same profile folder.
		if (fExtensionAdministrator == null)
			fExtensionAdministrator = new ExtensionAdministrator(fProperties, profile.getAbsoluteFile().getParentFile());
		if (fConfigurationManager == null)
			fConfigurationManager = new ConfigurationManager(fProperties);
		// Registers the debug property with FALSE as its default, so a profile change switches the
		// feedback level.
		fConfigurationManager.add(new BooleanConfigurationProperty(kDebugProperty, Boolean.FALSE, fFeedback, null, fLocalizer)
		{
			public void set(Object value)
			{
				// Example: true sets the DEBUG level and false sets INFO; the new level is then
				// logged.
				fFeedback.setLevel(((Boolean) value).booleanValue() ? SeverityLevel.DEBUG : SeverityLevel.INFO, null);
				fFeedback.info("Log level " + fFeedback.getLevel(null)); // $NON-NLS-1$
			}
		}, false);
		IAgent_getConfigHeartbeat().addBehavior(new ITimestampedRunnable()
		{
			// Starts from the profile's time at registration, so the first reload happens only
			// after an edit.
			private long fLastModified = profile.lastModified();

			public void ITimestampedRunnable_execute(long nowInMillis)
			{
				long modified = profile.lastModified();
				// Any change of the modification time, even a move backwards, triggers a reload.
				if (modified == fLastModified)
					return;
				// Recorded before reading, so a profile that fails to read is not tried again
				// until it changes again.
				fLastModified = modified;
				// The re-read profile goes into a fresh properties object; fProperties itself is
				// not replaced.
				IndexedProperties properties = new IndexedProperties();
				try
				{
					InputStream in = new FileInputStream(profile);
					try
					{
						properties.load(in);
					}
					finally
					{
						in.close();
					}
				}
				catch (IOException e)
				{
					fFeedback.error("Cannot read the agent profile " + profile, e); // $NON-NLS-1$
					return;
				}
				// The configuration manager hears of the change before the listeners, which are
				// called from a copy of the list taken under the lock.
				fConfigurationManager.onChange(properties);
				for (IConfigurationListener listener : getConfigurationListeners())
					listener.onChange(properties);
			}
		}, "Profile Check", true, kProfilePollMillis, false); // $NON-NLS-1$
		for (IPlugin plugin : fExtensionAdministrator.getAgentPluginsByType(kServicePluginType))
		{
			try
			{
				// Each service is loaded and initialized through its own extension's class loader
				// and made by its no-argument constructor; a failure is logged and the remaining
				// plugins still start.
				IAgentService service = (IAgentService) Class.forName(plugin.IPlugin_getEntryPointClassName(), true,
					plugin.IPlugin_getOwningExtension().IExtension_getClassLoader()).newInstance();
				// Registered asynchronously with an empty parameter map.
				fServiceAdministrator.registerServiceAsync(this, plugin.IPlugin_getName(), service, new HashMap());
			}
			catch (Throwable e)
			{
				fFeedback.error("Cannot create the service " + plugin.IPlugin_getName(), e); // $NON-NLS-1$
			}
		}
		// the platform monitors the profile names (introscope.agent.extensions.plugins.platformmonitor=<classes>)
		for (IPlugin plugin : fExtensionAdministrator.getAgentPluginsByType(kPlatformMonitorPluginType))
		{
			// Each platform monitor gets its plugin name and entry class as parameters; the
			// handler is made here and not kept.
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("Platform-Monitor-Name", plugin.IPlugin_getName()); // $NON-NLS-1$
			parameters.put("Platform-Monitor-Class", plugin.IPlugin_getEntryPointClassName()); // $NON-NLS-1$
			new PlatformStatisticsHandler(this, parameters);
		}
	}

	/**
	 * The profile's introscope.agent.agentName, else the name the application server gave, else
	 * "Agent".
	 */
	public String IAgent_getName()
	{
		// Example: an empty property falls through to the application server's name, and if that
		// is empty too the name is Agent.
		String name = fProperties.getTrimmedProperty(kAgentNameProperty);
		if (name == null || name.length() == 0)
			name = IAgent_getEnvironmentAdministrator().getAppserverAgentName();
		return (name == null || name.length() == 0) ? kApplicationName : name;
	}

	public synchronized void addConfigurationListener(IConfigurationListener listener)
	{
		fConfigurationListeners.add(listener);
	}

	public synchronized BlameStackFeatureAdministrator getBlameStackFeatureAdministrator()
	{
		if (fBlameStackFeatureAdministrator == null)
			fBlameStackFeatureAdministrator = new BlameStackFeatureAdministrator();
		return fBlameStackFeatureAdministrator;
	}

	private synchronized List<IConfigurationListener> getConfigurationListeners()
	{
		// Returns a copy, so callers iterate without holding the agent's lock.
		return new ArrayList<IConfigurationListener>(fConfigurationListeners);
	}

	public synchronized IConcurrentMapFactory IAgent_getConcurrentMapFactory()
	{
		// One factory for the agent on the common heartbeat, so all its aging and weak-identity
		// maps clean up there.
		if (fConcurrentMapFactory == null)
			fConcurrentMapFactory = new ConcurrentMapFactory(fFeedback, fCommonHeartbeat);
		return fConcurrentMapFactory;
	}

	public synchronized EnvironmentAdministrator IAgent_getEnvironmentAdministrator()
	{
		if (fEnvironmentAdministrator == null)
			fEnvironmentAdministrator = new EnvironmentAdministrator(fCommonHeartbeat, fFeedback);
		return fEnvironmentAdministrator;
	}

	// a tracer's own event goes to the Enterprise Manager as a transaction trace, unfiltered
	public void IAgent_queueEvent(TransactionComponentData event)
	{
		IAgent_getTransactionTraceController().sendTransaction(event);
	}

	public synchronized TracerAdministrator IAgent_getTracerAdministrator()
	{
		// Made once, given this agent.
		if (fTracerAdministrator == null)
			fTracerAdministrator = new TracerAdministrator(this);
		return fTracerAdministrator;
	}

	// the local host's name, the process kind "Java" and the agent's name
	public String[] IAgent_getHostProcessAgentTriplet()
	{
		String host;
		try
		{
			// Any lookup failure, such as an unresolvable local host, gives localhost instead.
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			host = "localhost";
		}
		// Example: on host h with no agent name configured anywhere, this gives h, Java, Agent.
		return new String[] { host, "Java", IAgent_getName() };
	}

	// asks the accumulator the metric belongs to: one made for a badly formed name has no
	// metric, one handed out over a conflicting type is shut off
	public boolean IAgent_isMetricShutOff(AgentMetric metric)
	{
		return fDataAccumulatorFactory.isShutOff(metric);
	}

	public void addCrossProcessDataHelper(SharedCrossProcessData.ICrossProcessDataCallBack helper)
	{
		// addCrossProcessDataCallback is static, so the helper is registered with the class, not
		// with this agent.
		SharedCrossProcessData.addCrossProcessDataCallback(helper);
	}
}
