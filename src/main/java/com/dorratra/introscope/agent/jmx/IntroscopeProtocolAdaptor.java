package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.security.auth.Subject;

/**
 * Implementation of the Introscope JMX MBean Protocol Adaptor.
 */
public final class IntroscopeProtocolAdaptor implements IntroscopeProtocolAdaptorMBean {

	private static final Module sModule = new Module("JMX Service");
	
	public static final String kProtocolAdaptorDomain = "com.dorratra.introscope.agent";
	public static final String kProtocolAdaptorNameKey = "name";
	public static final String kProtocolAdaptorNameValue = "IntroscopeProtocolAdaptor";
	/**
	 * A static mutable field, overwritten by each parseConfigProperties call in any instance.
	 */
	public static boolean		kNoSubStringMatch = false; // read in as a property
	private static final String kExcludeStringMetricsPropKey = "introscope.agent.jmx.excludeStringMetrics";
	
	/**
	 * Shared by all instances. Whether it is enabled is set statically during config parsing.
	 */
	public static MBeanInterpreterJSR77 interpreterJSR77 = new MBeanInterpreterJSR77();
	
	private static final String kDescription = "Introscope JMX Agent Protocol Adaptor";
	private static final String kJMXBehaviorName = "Introscope JMX Protocol Adaptor";

    public static final String kRateCounterExtension = "_rate (per interval)";

	private static final String kMBeanServerDelegateName = "JMImplementation:type=MBeanServerDelegate";
	private final IAgent fAgent;				
	private ObjectName fDelegateObjectName;
	private IMBeanNameConverter fPrimaryNameConverter;
	private IMBeanNameConverter fSecondaryNameConverter;
	private final IMBeanServerLocator[] fServerLocators;					/* array of locators for MBeanServers */
	private Filter[] fFilters;
	private Filter[] fRateCounterFilters;
	private HashSet fIgnoreAttributes;
	private HashMap fViewsHashMap;											/* where mbean metrics are polled from */
	private HashSet fServersHashSet;										/* MBeanServers already located and subscribed to */
	private final IntroscopeNotificationListener fNotificationListener;			/* object subscribed to MBeanServer notifications */
	private final IntroscopeProtocolAdaptorHeartbeatBehavior fBehavior;
	private final ClassLoader fContextClassLoader;
	private IJMXCustomizer fJMXCustomizer = null;							/* optional customizer for server locators and filters */
	private Object fSubject;
	private final FindServersAndPollViewsAction fFindServersAndPollViewsAction;
	private AccessControlContext fAccessControlContext;
	
	/**
	 * can be overridden from config file
	 */
	private boolean allowLegacyJSR77 = false;
	
	/** true <=> we will exclude metrics that would've been reported as string metrics by virtue of their return types */
	private boolean fExcludeStringMetrics;
	private String fSecurityClassName;
	private String fPrivelegedMethodName;
	
	/**
	 * @param agent not null, not uninitalized
	 */
	public IntroscopeProtocolAdaptor(IAgent agent) {
		this(agent, /*customizer*/null);
	}
	
	/**
	 * @param agent not null, not uninitalized
	 */
	public IntroscopeProtocolAdaptor(IAgent agent, IJMXCustomizer customizer) {
		this(agent, customizer, /*shouldBeSubject*/null, /*securityClassName*/null, /*privelegedMethodName*/null, /*accessControlContext*/null);
	}

	/**
	 * @param agent
	 * @param customizer
	 * @param shouldBeSubject can be null, or can hold a javax.security.auth.Subject allowing caller to manage MBeans subject to different security
	 * @param securityClassName
	 * @param privelegedMethodName
	 * @param accessControlContext
	 */
	public IntroscopeProtocolAdaptor(IAgent agent, IJMXCustomizer customizer, Object shouldBeSubject, String securityClassName, String privelegedMethodName, AccessControlContext accessControlContext) {
		fJMXCustomizer = customizer;	
		fAgent = agent;
		fNotificationListener = new IntroscopeNotificationListener();
		
		// A non-null argument that is not a Subject makes this cast throw ClassCastException. So
		// the isInstance check in setContextAndPoll only ever sees a Subject or null.
		fSubject = (Subject) shouldBeSubject;
		fSecurityClassName = securityClassName;
		fPrivelegedMethodName = privelegedMethodName;
		fAccessControlContext = accessControlContext;
		
		if (fJMXCustomizer != null) {
			// The customizer fully replaces the default locators, so it must return a non-null
			// array.
			fServerLocators = fJMXCustomizer.getMBeanServerLocators(fAgent);
		} else {
			fServerLocators = new IMBeanServerLocator[] { new WebLogicMBeanServerLocator(agent), new StandardMBeanServerLocator() };
		}
		
		try
		{
			fDelegateObjectName = new ObjectName(kMBeanServerDelegateName);
		} catch(MalformedObjectNameException shouldNeverHappen)			/* this will never happen */
		{
			Assertion.wilyAssert(false);
		}

		// Must run after fAgent and fJMXCustomizer are set, because parsing reads both.
		parseConfigProperties(agent.IAgent_getIndexedProperties());

		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);

		fViewsHashMap = new HashMap();
		fServersHashSet = new HashSet();
		fBehavior = new IntroscopeProtocolAdaptorHeartbeatBehavior();
		fContextClassLoader = IntroscopeProtocolAdaptor.this.getClass().getClassLoader();
		fFindServersAndPollViewsAction = new FindServersAndPollViewsAction();
		
		// Defaults to true, so string-typed attributes are excluded unless the property is set to
		// false.
		fExcludeStringMetrics = agent.IAgent_getIndexedProperties().getBooleanProperty(IntroscopeProtocolAdaptor.kExcludeStringMetricsPropKey, true);
		fExcludeStringMetrics = agent.IAgent_getIndexedProperties().getBooleanProperty(IntroscopeProtocolAdaptor.kExcludeStringMetricsPropKey, true);
	}

	/**
	 * @param p parameter containing config info, may be null
	 */
	private void parseConfigProperties(IndexedProperties p)
	{
		// An empty default keeps every key array non-null when p is null or a property is absent.
		String [] defaultVal = new String[] {};
		String [] filterKeys = defaultVal;
		String [] rateCounterFilterKeys = defaultVal;
		// Recreated on each parse, so a second parse replaces the ignore list instead of adding to
		// it.
		fIgnoreAttributes = new HashSet();
		String [] primaryKeys = defaultVal;
		String filterMessage = "";
		String primaryKeysMessage = "";
		boolean useJsr77Formatter = false;
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
		
		if (p != null) {
			// The property is a "disable" flag that defaults to true, so the JSR77 formatter is
			// off unless it is set to false. Legacy JSR77 names are allowed by default.
			useJsr77Formatter = !p.getBooleanProperty("introscope.agent.jmx.name.jsr77.disable", true);
			allowLegacyJSR77 = p.getBooleanProperty("introscope.agent.jmx.name.jsr77.legacy.enable", true);
			// Static setter, so it affects every adaptor instance in the process.
			MBeanInterpreterJSR77.setEnabled(useJsr77Formatter);

			String [] ignoreAttributes = p.safeGetSeparatedProperty("introscope.agent.jmx.ignore.attributes", ",", defaultVal);
			for(int i = 0; i < ignoreAttributes.length; i++)
			{
				fIgnoreAttributes.add(ignoreAttributes[i]);

				feedback.debug("Ignoring MBean attribute: " + ignoreAttributes[i]);
			}

			filterKeys = p.safeGetSeparatedProperty("introscope.agent.jmx.name.filter", ",", defaultVal);
			rateCounterFilterKeys = p.safeGetSeparatedProperty("introscope.agent.jmx.ratecounter.name.filter", ",", defaultVal);
			primaryKeys = p.safeGetSeparatedProperty("introscope.agent.jmx.name.primarykeys", ",", defaultVal);
			// A static field, so the most recent parse applies process-wide. When p is null it
			// keeps its previous value.
			kNoSubStringMatch = p.getBooleanProperty("introscope.agent.jmx.filter.nosubstringmatch", false);
			primaryKeysMessage = p.getTrimmedProperty("introscope.agent.jmx.name.primarykeys", "");
			filterMessage = p.getTrimmedProperty("introscope.agent.jmx.name.filter", "");
		}

		if (fJMXCustomizer != null) {
			// Runs even when p is null, so a customizer can supply filters with no configuration
			// at all.
			filterKeys = fJMXCustomizer.modifyFilters( fAgent, filterKeys);
			rateCounterFilterKeys = fJMXCustomizer.modifyFilters(fAgent, rateCounterFilterKeys);
		}

		// An empty filter array means shouldPollMetric accepts every metric that is not on the
		// ignore list.
		fFilters = new Filter[ filterKeys.length];

		for(int i = 0; i < filterKeys.length; i++) {
			fFilters[i] = new Filter(filterKeys[i]);
		}

		fRateCounterFilters = new Filter[rateCounterFilterKeys.length];
		for(int i = 0; i < rateCounterFilterKeys.length; i++) {
			fRateCounterFilters[i] = new Filter(rateCounterFilterKeys[i]) ;
		}
		
		if (useJsr77Formatter) {
			fPrimaryNameConverter = new JSR77NameConverter(primaryKeys);
		} else {
			fPrimaryNameConverter = new PrimaryKeysNameConverter(primaryKeys);
			String localizedPrimaryKeysMessage = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_JMX_Primary_Keys_Info_Message", primaryKeysMessage);
			feedback.info(localizedPrimaryKeysMessage);
		}
		
		fSecondaryNameConverter = new AllSortedKeysNameConverter();
		String localizedFilterMessage = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_JMX_Filter_Info_Message", filterMessage);
		feedback.info(localizedFilterMessage);
	}

	/**
	 * Registers the polling behavior with the given heartbeat.
	 */
	void registerHeartbeatBehavior(IntervalHeartbeat heartbeat) {
		Assertion.wilyAssert(false);
		if (JMXDelegatingService.sIsJMXMaxPollDurationEnabled) {
			// Poll every 15000 ms when the max-poll-duration option is on, otherwise every 7500
			// ms.
			heartbeat.addBehavior(fBehavior, kJMXBehaviorName, true, 15 * 1000L, false);
		} else {
			heartbeat.addBehavior(fBehavior, kJMXBehaviorName, true, 7500L, false);
		}
	}
	
	
	public String getDescription() {
		return kDescription;
	}

	/**
	 * @return the domain for the Introscope ProtocolAdaptor
	 */
	public static String getIntroscopeProtocolAdaptorDomain() {
		return kProtocolAdaptorDomain;
	}
	
	/**
	 * @return the name for the Introscope ProtocolAdaptor
	 */
	public static ObjectName getIntroscopeProtocolAdaptorMBeanName() {
		ObjectName data = null;
		try {
			// Produces kProtocolAdaptorDomain:name=kProtocolAdaptorNameValue. addMBean skips this
			// domain so the adaptor never polls itself.
			data = new ObjectName(kProtocolAdaptorDomain, kProtocolAdaptorNameKey, kProtocolAdaptorNameValue);
		} catch(MalformedObjectNameException shouldNotHappen) {
			Assertion.wilyAssert(false, "Protocol Adaptor name is malformed");
		}
		// Null if the name could not be built.
		return data;
	}

	/**
	 * sets the context classloader of the working thread and polls servers and views.
	 */
	private void setContextAndPoll() {
		Thread currentThread = Thread.currentThread();
		ClassLoader savedContext = currentThread.getContextClassLoader();
		try {
			// Code run during the poll sees this class's loader as the context loader, whatever
			// thread the heartbeat uses.
			currentThread.setContextClassLoader(fContextClassLoader);
			// Precedence is: an access control context, then a direct call when no subject was
			// given, then the subject path.
			if (fAccessControlContext != null) {
				AccessController.doPrivileged(fFindServersAndPollViewsAction, fAccessControlContext);
			} else if (fSubject == null) {
				findServersAndPollViews();
			} else {																				// run the poll as the given subject through the caller's privileged method
				try {
					String subjectClassName = "javax.security.auth.Subject";
					Class subjectClass = null;
					subjectClass = Class.forName("javax.security.auth.Subject");
					if (subjectClass.isInstance(fSubject)) {
						if ((fSecurityClassName != null) && (fPrivelegedMethodName != null)) {
							fAgent.IAgent_getModuleFeedback().trace(sModule, "Found Subject = " + fSubject);
							Class securityClass = Class.forName(fSecurityClassName);
							// Looks up a static method on fSecurityClassName taking (Subject,
							// PrivilegedAction), then invokes it with a null receiver, so an
							// instance method would fail there. The PrivilegedAction class is
							// looked up once and cached in privilegedActionClass. If either name
							// is null, nothing is polled on this heartbeat and nothing is logged.
							Method runAs = securityClass.getMethod(fPrivelegedMethodName, new Class[] {subjectClass, privilegedActionClass != null ? privilegedActionClass: (privilegedActionClass = classForName("java.security.PrivilegedAction"))});
							runAs.invoke(null, new Object[] {fSubject, fFindServersAndPollViewsAction});
						}
					} else {
						fAgent.IAgent_getModuleFeedback().error(sModule, "Got a Subject not an instance of " + subjectClassName);
					}
				} catch (Throwable t) {
					// Any failure here (class or method not found, or an exception from the
					// invoked method) is logged only at debug, and this heartbeat is skipped
					// without polling.
					fAgent.IAgent_getModuleFeedback().debug(sModule, "Unable to determine credentials, caught Throwable: ", t);
				}
			}
		} finally {
			// Restores the caller's context class loader even when the poll throws.
			currentThread.setContextClassLoader(savedContext);
		}
	}

	/**
	 * locates MBeanServers and polls for metrics
	 */
	private synchronized void findServersAndPollViews()
	{
		try {
			for(int locatorIndex = 0; locatorIndex < fServerLocators.length; locatorIndex++) {
				// Locators are called on every poll. findAndAddMBeans skips servers already seen,
				// so only new servers are subscribed and scanned.
				MBeanServer [] servers = fServerLocators[locatorIndex].IMBeanServerLocator_locate();
				
				findAndAddMBeans(servers);
			}
			pollViews();
		} catch(Exception e) {
			fAgent.IAgent_getModuleFeedback().error("An error occurred polling JMX data.");
			fAgent.IAgent_getModuleFeedback().verbose(e);
		}
	}
	
	/**
	 * Finds and adds mbeans for the MBeanServer defined by the server parameter
	 * @param servers MBeanServers to search for MBeans and query the attributes of
	 */
	private void findAndAddMBeans(MBeanServer[] servers) {
		for(int serverII = 0; serverII < servers.length; serverII++) {
			MBeanServer currentServer = servers[serverII];
			if ( fServersHashSet.contains(currentServer) ) {
				continue;
			}
			else { /* add the server to the serversHashSet */
				// The server is recorded before subscribing and querying, so a failed query is not
				// retried on later polls. Later MBeans arrive through notifications.
				fServersHashSet.add(currentServer);
				try {
					// The server is passed as the handback, so the listener knows which server a
					// notification came from.
					currentServer.addNotificationListener(fDelegateObjectName, fNotificationListener, null, currentServer);
				} catch (InstanceNotFoundException shouldNotHappen) { Assertion.wilyAssert(false); }

				// If queryNames throws, this empty set keeps the loop below valid.
				Set objectNames = new HashSet();	/* objectNames will hold the collection from queryNames */
				try {
					objectNames = currentServer.queryNames(null, null);	/* null name and query select all MBeans */
				} catch(Exception e) {
					fAgent.IAgent_getModuleFeedback().debug("Error querying the m bean server"+currentServer, e);
				}

				for (Iterator iterator = objectNames.iterator(); iterator.hasNext();) {
					ObjectName objectName = (ObjectName) iterator.next();
					addMBean(objectName, currentServer);
				}
			}
		}
	}

	/**
	 * Updates the views of every MBean; a view that fails is destroyed and removed,
	 * and MBeans left without views are dropped.
	 */
	private void pollViews()
	{
		for (Iterator objectNameItr = fViewsHashMap.keySet().iterator(); objectNameItr.hasNext();) {
			Object objName = objectNameItr.next();
			Set viewsHash = (Set)fViewsHashMap.get( objName ) ;

			for (Iterator iterator = viewsHash.iterator(); iterator.hasNext();) {
				IJMXDataView view = (IJMXDataView) iterator.next();
				try {
					// false means the data is missing for now: the view is kept and zeroed. A
					// throw means the view is destroyed and removed.
					if(!view.IJMXDataView_update()) {
						if ( fAgent.IAgent_getModuleFeedback().isDebugEnabled( sModule ) ) {
						fAgent.IAgent_getModuleFeedback().debug(
									sModule,
									"JMX data unavailable for " + view.getFullMetricName() +
									", this may be a transient failure" );
						}
						view.IJMXDataView_clear();  // Reset metric value to 0
					}
				} catch(Throwable t) {
					//Error getting mbean info on server
					fAgent.IAgent_getModuleFeedback().debug(sModule, "Error getting MBean info, this may be a transient failure");
					fAgent.IAgent_getModuleFeedback().trace(sModule, view.getFullMetricName(), t);
					view.IJMXDataView_destroy();	// don't poll this one again
					iterator.remove();	
					// Remaining views of this MBean are not polled this heartbeat. They are picked
					// up on the next one.
					break;
				}
			}
			// Dropping the entry makes haveAlreadySeenObjectName false again, so a later
			// registration can re-add the MBean. An MBean stored with an empty view set is removed
			// here on the next poll.
			if (viewsHash.isEmpty()) {
				objectNameItr.remove();;
			}
		}
	}

	/**
	 * helper method to use privilegedAccess when current accessContext is passed in
	 */
	private void addMBean2(ObjectName objectName, MBeanServer server) {
		if (fAccessControlContext != null) {
			AccessController.doPrivileged(new AddMBeanAction(objectName, server), fAccessControlContext);
		} else {
			addMBean(objectName, server);
		}
	}
	
	private void removeMBean2(ObjectName objectName, MBeanServer server) {
		if (fAccessControlContext != null) {
			AccessController.doPrivileged(new RemoveMBeanAction(objectName, server), fAccessControlContext);
		} else {
			removeMBean(objectName, server);
		}
	}
	
	/** 
	 * Adds an MBean's attribute/metrics as views
	 * @param objectName ObjectName of the MBean to add
	 * @param server The MBeanServer that the MBean resides in.
	 */
	private synchronized void addMBean( ObjectName objectName , MBeanServer server)
	{
		String domain = objectName.getDomain();
		if(domain != null && IntroscopeProtocolAdaptor.getIntroscopeProtocolAdaptorDomain().equals( domain)) {
			return;	/* don't add views for the ProtocolAdaptor itself */
		}

		// Pattern names match many MBeans and are not a single bean to read.
		if (objectName.isPattern()) {
			return;
		}

		// The delegate is only listened to for registration notifications. It is never polled.
		if (objectName.equals( fDelegateObjectName )) {
			return;
		}

		// An MBean that already has views is never scanned twice.
		if (haveAlreadySeenObjectName( objectName )) {
			return;
		}

		String resourceName = getIntroscopeResourceName(objectName);
		MBeanInfo beanInfo = null;

		try {
			beanInfo = server.getMBeanInfo(objectName);
		} catch(Exception e) {
			fAgent.IAgent_getModuleFeedback().debug( sModule, "Error getting MBeanInfo", e);
			return;
		}

		if (beanInfo != null) {
			/*Iterate all Attributes per MBean*/
			MBeanAttributeInfo[] attInfo = beanInfo.getAttributes();
			if (attInfo == null) {
				return; /*This MBean has no attributes */
			}

			Set viewsSet = new HashSet();
			for(int attributeII = 0; attributeII < attInfo.length; attributeII++)
			{
				if (attInfo[ attributeII ].isReadable()) {
					String attName = attInfo[ attributeII ].getName();
					String attType = attInfo[ attributeII ].getType();
					if ((attName == null) || (attType == null)) {
						continue;
					}

					// Example: resource "A|B" and attribute "Count" give "A|B:Count".
					StringBuffer tmpName = new StringBuffer(resourceName);
					tmpName.append(':');
					tmpName.append(attName);
					ANameConverter.replaceTrailingWhitespace(tmpName);
					String fullIntroscopeMetricName = tmpName.toString();

					if ( shouldPollMetric(fullIntroscopeMetricName, attName) ||
							shouldPollRateCounterMetric(fullIntroscopeMetricName, attName)) {
						try {
							if (interpreterJSR77.isAvailable() && interpreterJSR77.isQualified(attType)) {
								//
								// Code for new JSR77 data format.  Installs to a single metric name.
								//
								String rootIntroscopeMetricName;
								// Strips the last ":" segment, the attribute name: "A|B:Count"
								// gives "A|B". A rate view then becomes "A|B_rate (per interval)".
								int colonPos = fullIntroscopeMetricName.lastIndexOf(":");
								if (colonPos < 0) {
									rootIntroscopeMetricName = fullIntroscopeMetricName;
								} else {
									rootIntroscopeMetricName = fullIntroscopeMetricName.substring(0, colonPos);
								}
								IJMXDataView view = null;
								if (!haveAlreadySeenObjectName(objectName)) {
									if (shouldPollMetric(fullIntroscopeMetricName, attName)) {
										view = new MBeanInterpreterJMXDataView(fAgent, objectName, server, attName, rootIntroscopeMetricName, interpreterJSR77, false);
										if (view != null) {
											viewsSet.add( view );
										}
									}
									if (shouldPollRateCounterMetric(fullIntroscopeMetricName, attName)) {
										rootIntroscopeMetricName += IntroscopeProtocolAdaptor.kRateCounterExtension;
										view = new MBeanInterpreterJMXDataView(fAgent, objectName, server, attName, rootIntroscopeMetricName, interpreterJSR77, true);
										if (view != null) {
											viewsSet.add(view);
										}
									}
								}
							} else {
								//
								// Old format. Handle legacy JSR77 versus generic metrics.
								//
								boolean isLegacyJSR77 = fullIntroscopeMetricName.indexOf("|JSR77|") >= 0;

								if (allowLegacyJSR77 || !isLegacyJSR77) {
									IJMXDataView view = null;
									if (!haveAlreadySeenObjectName(objectName)) {
										try {
											if (shouldPollMetric(fullIntroscopeMetricName, attName)) {
												view = DataViewFactory.createView(fAgent, objectName, attType, attName, server, fullIntroscopeMetricName, fExcludeStringMetrics, false);
											}
											// The factory may return null, for example for
											// excluded types. If no rate view is made, the same
											// view is added again, which the Set ignores.
											if (view != null) {
												viewsSet.add(view);
											}
											if (shouldPollRateCounterMetric(fullIntroscopeMetricName, attName)) {
												// The name is changed in place, so the error message
												// in the catch below carries the rate suffix once
												// this line has run.
												fullIntroscopeMetricName += IntroscopeProtocolAdaptor.kRateCounterExtension;
												view = DataViewFactory.createView(fAgent, objectName, attType, attName, server, fullIntroscopeMetricName, fExcludeStringMetrics, true);
											}
											if (view != null) {
												viewsSet.add(view);
											}
										} catch (AccumulatorAlreadyExistsException ae) {
											fAgent.IAgent_getModuleFeedback().debug(ae.getLocalizedMessage());
										}
									}
								}
							}
						} catch(Exception e) {
							IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
							String message = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_JMX_Could_Not_Create_View_Message", fullIntroscopeMetricName, objectName.toString() + " " + attName + " " + attType);
							fAgent.IAgent_safeReportError(message, e);
						}
					}
				}
			}
			// Called even when viewsSet is empty. pollViews removes such entries on the next poll.
			addViews( objectName, viewsSet );
		}
	}
	
	/**
	 * @param metricName The metricname to check if it is to be polled 
	 * @param attName The attribute of the mbean concerned
	 * @return true if the metric should be polled
	 */
	private boolean shouldPollMetric( String metricName, String attName ) {
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
				
		// Checked against the bare attribute name, not the full metric name, and before any
		// filter.
		if (fIgnoreAttributes.contains(attName)) {
			return false;
		}
		
		if (fFilters.length == 0) {
			return true;
		}

		for (int i = 0; i < fFilters.length; i++) {
			Filter filter = fFilters[i];
			if (filter.matches(metricName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param metricName The metricname to check if it is to be polled 
	 * @param attName The attribute of the mbean concerned
	 * @return true if the metric should be polled for rate counter
	 */
	private boolean shouldPollRateCounterMetric(String metricName, String attName) {
		Assertion.wilyAssert(false);
		
		if (!JMXDelegatingService.sIsJMXRateCounterEnabled) {
			return false;
		}
		
		// With no rate-counter filters, rate views follow the normal filters and ignore list. With
		// rate filters, the ignore list is not consulted.
		if (fRateCounterFilters.length == 0) {
			return shouldPollMetric(metricName, attName);
		}

		for (int i = 0; i < fRateCounterFilters.length; i++) {
			Filter filter = fRateCounterFilters[i];
			if (filter.matches(metricName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * given an ObjectName provides a suitable Introscope ResourceName.
	 * @param on an ObjectName
	 * @return String representing a suitable Introscope ResourceName (metric Hierarchy)
	 */
	private String getIntroscopeResourceName(ObjectName on)
	{
		String result = null;
		// Names the primary converter cannot handle fall back to all keys in sorted order.
		if (fPrimaryNameConverter.IMBeanNameConverter_canConvert(on)) {
			result = fPrimaryNameConverter.IMBeanNameConverter_convert(on);
		} else {
			Assertion.wilyAssert(false);
			result = fSecondaryNameConverter.IMBeanNameConverter_convert( on );
		}
		return result;
	}

	/**
	 * adds a HashSet of views to the mbeans that can provide a metric
	 */
	private synchronized void addViews( ObjectName on, Set viewsSet )
	{
		// The first set stored for a name wins, and later sets for the same name are dropped.
		if ( ! haveAlreadySeenObjectName(on) )
		{
			Assertion.wilyAssert(false);

			fViewsHashMap.put( on, viewsSet );
		}
	}
	
	/**
	 * removes the HashSet of views from the hash
	 * @param on name of the mbean to identify the index of the views to be removed
	 * @return the views in the fViewsHash table indexed
	 */
	private synchronized HashSet removeViews(ObjectName on)
	{
		Assertion.wilyAssert(false);
		// Returns null when the name has no entry.
		return ((HashSet) fViewsHashMap.remove(on));	
	}

	/**
	 * checks whether we have already seen the object name before
	 * @param on the object name to check for
	 * @return true if the object name has been seen before
	 */
	private synchronized boolean haveAlreadySeenObjectName( ObjectName on )
	{
		return fViewsHashMap.containsKey( on );
	}
	
	/**
	 * removes the references to an MBean and removes remaining metrics
	 * @param on ObjectName of the mbean to remove
	 * @param server MBeanServer that the mbean was from
	 */
	private synchronized void removeMBean(ObjectName on, MBeanServer server)
	{
		// Views are destroyed only after they leave the map, so pollViews cannot reach them
		// afterwards.
		HashSet views = removeViews(on);
		if(views == null) {	/* there was nothing to destroy */
			return;
		}
		for(Iterator iterator = views.iterator(); iterator.hasNext(); ) {
			((IJMXDataView)iterator.next()).IJMXDataView_destroy();	/* remove metrics from poll */
		}
	}
		
	//==========================
	// Accessors for unit tests
	//==========================
	
	/**
	 * Exposes the secondary name converter for tests.
	 */
	IMBeanNameConverter debug_getSecondaryNameConverter() {
		return fSecondaryNameConverter;
	}
	

	/**
	 * @return The number of MBeans in the views HashMap
	 */
	int debug_getNumberOfMBeans()	{
		return fViewsHashMap.size();
	}

	/**
	 * @param on The ObjectName of the MBean to get the number of views for
	 * @param server The MBeanServer that houses the MBean
	 * @return int The number of views for the specified mbean
	 */
	int debug_getNumberOfViewsForMBean(ObjectName on, MBeanServer server) {
		// Precondition: on has an entry, otherwise this throws NullPointerException.
		HashSet views = (HashSet)fViewsHashMap.get(on);
		return views.size();
	}

	/**
	 * @param mbs The MBeanServer
	 * @return boolean indicating the MBeanServer was located
	 */
	boolean debug_locatedMBeanServer(MBeanServer mbs) {
		return (fServersHashSet.contains(mbs));
	}

	/**
	 * @return The number MBeanServers in the serversHashSet
	 */
	int debug_getNumberLocatedMBeanServers() {
		return fServersHashSet.size();
	}
	
	/**
	 * @param p indexed properties for the agent
	 */
	void debug_parseConfigProperties(IndexedProperties p) {
		parseConfigProperties(p);
	}

	/**
	 * @param fullIntroscopeMetricName the metric name to check
	 * @return true if the metric should be polled
	 */
	boolean debug_shouldPollMetric(String fullIntroscopeMetricName) {
		return shouldPollMetric(fullIntroscopeMetricName, null);
	}

	void debug_findServersAndPollViews() {
		setContextAndPoll();
	}
	
	//========================================
	// Utility inner classes in lieu of closure
	//========================================
	
	/**
	 * adds a single MBean to the view list in a privileged position
	 *
	 */
	private class AddMBeanAction implements PrivilegedAction {
		private AddMBeanAction(ObjectName objectName, MBeanServer server) {
			fObjectName = objectName;
			fMBeanServer = server;
		}
		public Object run() {
			addMBean(fObjectName, fMBeanServer);
			return null;
		}
		final ObjectName fObjectName;
		final MBeanServer fMBeanServer;
	}
	
	/**
	 * removes single MBean from the view list and calls destroy in a privileged position
	 *
	 */
	private class RemoveMBeanAction implements PrivilegedAction {
		private RemoveMBeanAction(ObjectName objectName, MBeanServer server) {
			fObjectName = objectName;
			fMBeanServer = server;
		}
		public Object run() {
			removeMBean(fObjectName, fMBeanServer);
			return null;
		}
		final ObjectName fObjectName;
		final MBeanServer fMBeanServer;
	}
	
	/**
	 * perform the action to find all servers and poll the views
	 *
	 */
	private class FindServersAndPollViewsAction implements PrivilegedAction {
		public Object run() {
			findServersAndPollViews();
			return null;
		}
	}
	

	//=====================================
	// Non-public, non subclassable classes
	//=====================================

	/**
	 * Calls setContextAndPoll on each heartbeat
	 */
	private final class IntroscopeProtocolAdaptorHeartbeatBehavior implements ITimestampedRunnable {
		public void ITimestampedRunnable_execute(long nowInMillis) {
			setContextAndPoll();
		}
	}

	/**
	 * Adds or removes mbeans when they are registered to or unregistered from a server
	 */
	private final class IntroscopeNotificationListener implements NotificationListener {
		public void handleNotification(Notification notification, final Object server) {
		    try {
		        Assertion.wilyAssert(false);
		        Assertion.wilyAssert(false);
		        if ( notification instanceof MBeanServerNotification ) {	/* do nothing for unknown notifications */
		            final MBeanServerNotification mbsn = (MBeanServerNotification)notification;
		            if ( mbsn.getType().equals(MBeanServerNotification.REGISTRATION_NOTIFICATION) ) {
		                // Work is queued on the agent's shared async queue, so the MBeanServer's
		                // notifying thread is not blocked by MBean scanning.
		                fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem() {
		                    public void IExecutableItem_execute() {
		                        // The handback registered in findAndAddMBeans is the server, so
		                        // this cast holds for notifications from that subscription.
		                        addMBean2(mbsn.getMBeanName(), (MBeanServer)server);
		                    }
		                });
		            } else if ( notification.getType().equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION) ) {
		                fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem( new ASimpleExecutableItem() {
		                    public void IExecutableItem_execute() {
		                        removeMBean2(mbsn.getMBeanName(), (MBeanServer)server);
		                    }
		                });
		            }
		        }
	        } catch (Throwable t) {
	        	try {
	        		fAgent.IAgent_safeReportError( fAgent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString( "Agent_JMX_Error_Handling_Notification_Message"), t);
	        	} catch (Throwable t2) {
	        		// don't trust calling safeReportError, since it can cause a t2 to be thrown, so we will swallow it here.
	        	}
	        }
		}
	}
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error that carries the original cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
	/**
	 * Filled lazily without locking. A race only stores the same Class object twice.
	 */
	static Class privilegedActionClass; // cached java.security.PrivilegedAction class
	
}
