/*
 * Fills the {hostname}, {queuemanager} and {queue} placeholders in a metric path.
 * INameFormatter_format asks MonitoredClassFactory for a PlaceHolder matching the invocation
 * object's class, then, for each placeholder present in the name, takes the value cached in
 * InvocationData or resolves it through the PlaceHolder, normalises it, stores it back and sets a
 * bit marker. replaceStringAll then substitutes at most one occurrence of each placeholder, in the
 * fixed order host, queue manager, queue. gethostname and getlocalhost supply host names when no
 * PlaceHolder applies or a loopback name comes back.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.trace.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ANameFormatter implements INameFormatter {

	/**
	 * Distinct bits, so the three markers can be OR-ed into one int and tested independently.
	 */
	public static final int HOST_MARKER = 1;
	public static final int QM_MARKER = 2;
	public static final int QUEUE_MARKER = 4;

	/**
	 * The agent argument is ignored; the formatter holds no state.
	 */
	public ANameFormatter(IAgent iagent) {
	}

	/**
	 * Replaces only the first occurrence of replaceTarget; an empty target throws from charAt(0),
	 * and a source shorter than the target is returned unchanged.
	 */
	public String replaceString(String source, String replaceTarget,
			String replacement) {
		StringBuffer sbSource = new StringBuffer(source);
		char startChar = replaceTarget.charAt(0);
		for (int i = 0; i + replaceTarget.length() <= sbSource.length(); i++) {
			if (sbSource.charAt(i) == startChar) {
				String compare = sbSource.substring(i, i
						+ replaceTarget.length());
				if (replaceTarget.equals(compare)) {
					sbSource.replace(i, i + replaceTarget.length(), replacement);
					break;
				}
			}
		}
		return sbSource.toString();
	}

	/**
	 * values holds host, queue manager and queue at indexes 0, 1 and 2. Each search starts at
	 * offset, and after a replacement offset moves to one past the inserted value, so placeholders
	 * must appear in host, queue manager, queue order with at least one character between them.
	 * Example: "{hostname}|{queuemanager}" with host "h1" becomes "h1|{queuemanager}", offset
	 * 0+2+1=3, and the queue manager is then found at index 3.
	 */
	public String replaceStringAll(String source, int replacementMarker,
			int offset, String[] values) {
		StringBuilder sbSource = new StringBuilder(source);
		char startChar;
		int length;
		if ((replacementMarker & HOST_MARKER) == HOST_MARKER) {
			startChar = "{hostname}".charAt(0);
			// Taking the length once is enough because the loop stops right after its only edit.
			length = sbSource.length();
			for (int i = offset; i + "{hostname}".length() <= length; i++) {
				if (sbSource.charAt(i) == startChar) {
					String compare = sbSource.substring(i, i
							+ "{hostname}".length());
					if ("{hostname}".equals(compare)) {
						sbSource.replace(i, i
								+ "{hostname}".length(),
								values[0]);
						// Clear HOST_MARKER
						replacementMarker &= (~HOST_MARKER & 0xFF);
						offset = i + values[0].length() + 1;
						break;
					}
				}
			}
		}

		// If no host was replaced, this search still starts at the caller's offset.
		if ((replacementMarker & QM_MARKER) == QM_MARKER) {
			startChar = "{queuemanager}".charAt(0);
			length = sbSource.length();
			for (int i = offset; i + "{queuemanager}".length() <= length; i++) {
				if (sbSource.charAt(i) == startChar) {
					String compare = sbSource.substring(i, i
							+ "{queuemanager}".length());
					if ("{queuemanager}".equals(compare)) {
						sbSource.replace(i, i
								+ "{queuemanager}".length(),
								values[1]);
						// Clear QM_MARKER
						replacementMarker &= (~QM_MARKER & 0xFF);
						offset = i + values[1].length() + 1;
						break;
					}
				}
			}
		}

		if ((replacementMarker & QUEUE_MARKER) == QUEUE_MARKER) {
			startChar = "{queue}".charAt(0);
			length = sbSource.length();
			for (int i = offset; i + "{queue}".length() <= length; i++) {
				if (sbSource.charAt(i) == startChar) {
					String compare = sbSource.substring(i, i
							+ "{queue}".length());
					if ("{queue}".equals(compare)) {
						sbSource.replace(i, i
								+ "{queue}".length(),
								values[2]);
						// Clear QUEUE_MARKER
						replacementMarker = 0;
						break;
					}
				}
			}
		}
		return sbSource.toString();
	}

	/**
	 * Falls back to HOST_UNKNOWN when the local host cannot be resolved.
	 */
	public String getlocalhost() {
		InetAddress addr = null;
		try {
			addr = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			MQPPLog.getLogger().warn(
					MQPPLog.getModule(),
					"ANameFormatter:getlocalhost:UnknownHostException: "
							+ e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		if (addr == null) {
			return Kconstants.HOST_UNKNOWN;
		}
		// get hostname
		return addr.getHostName();
	}

	/**
	 * Reads the static MQEnvironment host name only when MQClassLoaderUtil has loaded that class;
	 * an empty or unknown value becomes HOST_UNKNOWN, and a loopback name is swapped for this
	 * machine's name.
	 */
	public String gethostname() {

		String hostName = Kconstants.HOST_UNKNOWN;
		try {
			if (MQClassLoaderUtil.CLS_MQEnvironment != null) {
				// MQEnvironment.hostname is a static field of MQEnvironment,
				// where you can get directly from the MQEnvironment class.

				hostName = (String) MQClassLoaderUtil.fMQEnvironment_hostname
						.get(null);

				MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"ANameFormatter:gethostname:MQEnvironment hostname: "
								+ hostName);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().warn(
					MQPPLog.getModule(),
					"ANameFormatter:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		// The trim is assigned inside the test, so the later comparisons see the trimmed value.
		if (hostName == null || (hostName = hostName.trim()).length() == 0
				|| hostName.equalsIgnoreCase(Kconstants.HOST_UNKNOWN)) {
			MQPPLog.getLogger()
					.debug(MQPPLog.getModule(),
							"ANameFormatter:INameFormatter_format:gethostname:missing host information");
			hostName = Kconstants.HOST_UNKNOWN;
		} else {
			if (hostName.equals("localhost") || hostName.equals("127.0.0.1")) {
				MQPPLog.getLogger()
						.debug(MQPPLog.getModule(),
								"ANameFormatter:getHostName:hostname NULL getting localhost name");
				hostName = getlocalhost();
			}

		}
		return hostName;

	}

	/**
	 * Returns the name with placeholders filled, the unchanged name if anything throws, or null
	 * for a null name.
	 */
	@Override
	public String INameFormatter_format(String name, InvocationData iData) {
		MonitoredClassFactory monclass = null;
		PlaceHolder pholderobj = null;
		int replacementMarker = 0;
		int offset = 0;
		String qManagerName = Kconstants.QM_UNKNOWN;
		String qName = Kconstants.QUEUE_UNKNOWN;
		String hostName = Kconstants.HOST_UNKNOWN;
		String className = Kconstants.CLASS_UNKNOWN;
		try {
			Object invocationObject = iData.getInvocationObject();
			if (invocationObject != null) {
				Class objcls = invocationObject.getClass();

				MonitoredClassFactory.defineVersion(invocationObject);
				className = objcls.getName();
				MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"ANameFormatter:INameFormatter_format:InvocationObjectClass: "
								+ className);
				MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"ANameFormatter:INameFormatter_format:Metric Path: "
								+ name);
				monclass = new MonitoredClassFactory();
				pholderobj = monclass.getMonitoredClass(className);
			}
			// replace "{hostname}" with hostname
			// replace "{queuemanager}" with queueManagerName
			// replace "{queue}" with queueName in the metric path
			if (name != null) {
				// The position of {hostname} doubles as the start offset for replaceStringAll; -1
				// when absent.
				offset = name.indexOf("{hostname}", 0);
				if (offset >= 0) {
					// check if hostname is available in InvocationData
					hostName = (String) iData.get("{hostname}");
					if (hostName == null
							|| hostName.equals(Kconstants.HOST_UNKNOWN)) {
						try {
							// if hostname is not in InvocationData get it by
							// calling PlaceHolder Class
							if (pholderobj != null) {
								hostName = pholderobj.getHostName(iData);
								MQPPLog.getLogger()
										.debug(MQPPLog.getModule(),
												"ANameFormatter:INameFormatter_format:after pholderobj.getHostName:Host Name: "
														+ hostName);
							} else {
								// The MQEnvironment host is used only when no PlaceHolder matched
								// the class.
								hostName = gethostname();
							}
							// In case of problem use Symbolic Constant for
							// Unknown hostname
							if (hostName == null
									|| (hostName = hostName.trim()).length() == 0
									|| hostName
											.equalsIgnoreCase(Kconstants.HOST_UNKNOWN)) {
								MQPPLog.getLogger().debug(
										MQPPLog.getModule(),
										"Object:" + className
												+ " missing hostname: "
												+ hostName);
								hostName = Kconstants.HOST_UNKNOWN;
							} else {
								// Example: "MyHost:A" becomes "myhost.a".
								hostName = hostName.toLowerCase().trim();
								hostName = hostName.replace(':', '.');
							}
							// This loopback check runs after normalisation, so "LOCALHOST" also
							// matches.
							if (hostName.equals("localhost")
									|| hostName.equals("127.0.0.1")) {
								hostName = getlocalhost();
							}

						} catch (Exception e) {
							MQPPLog.getLogger()
									.warn(MQPPLog.getModule(),
											"ANameFormatter:INameFormatter_format:Exception: "
													+ e.getMessage());
							MQPPLog.getLogger().debug(e);
							hostName = Kconstants.HOST_UNKNOWN;
						}
						// Stored even when unknown, so later calls with the same InvocationData
						// reuse it.
						iData.put("{hostname}", hostName);
					}
					replacementMarker |= ANameFormatter.HOST_MARKER;
				}

				if (name.indexOf("{queuemanager}", 0) >= 0) {
					// check if queue manager name is available in
					// InvocationData
					qManagerName = (String) iData
							.get("{queuemanager}");
					if (qManagerName == null
							|| qManagerName.equals(Kconstants.QM_UNKNOWN)) {
						try {

							MQPPLog.getLogger()
									.debug(MQPPLog.getModule(),
											"ANameFormatter:INameFormatter_format:Inside QManager");
							// if queue manager name is not in InvocationData
							// get
							// it by calling Placeholder Class
							if (pholderobj != null) {
								qManagerName = pholderobj
										.getQueueManagerName(iData);
								MQPPLog.getLogger()
										.debug(MQPPLog.getModule(),
												"ANameFormatter:INameFormatter_format:after pholderobj.getQueueManagerName:Queue Manager Name: "
														+ qManagerName);
							}

							// Unlike the host, the queue manager name is only trimmed, not
							// lowercased or re-mapped.
							if (qManagerName == null
									|| (qManagerName = qManagerName.trim())
											.length() == 0) {
								MQPPLog.getLogger().debug(
										MQPPLog.getModule(),
										"Object:" + className
												+ " missing QueueManager name: "
												+ qManagerName);
								qManagerName = Kconstants.QM_UNKNOWN;
							}

						} catch (Exception e) {
							MQPPLog.getLogger()
									.warn(MQPPLog.getModule(),
											"ANameFormatter:INameFormatter_format:QueueManagerPlaceholder: "
													+ e.getMessage());
							MQPPLog.getLogger().debug(e);
							qManagerName = Kconstants.QM_UNKNOWN;
						}
						iData.put("{queuemanager}", qManagerName);
					}
					replacementMarker |= ANameFormatter.QM_MARKER;
				}

				// "{queuemanager}" does not contain "{queue}", because its seventh character is
				// 'm' rather than '}', so the two placeholders are never confused.
				if (name.indexOf("{queue}", 0) >= 0) {

					// check if queue name is available in InvocationData
					qName = (String) iData.get("{queue}");
					// There is no local try here: an exception from getQueueName reaches the outer
					// catch and the name is returned unfilled.
					if (qName == null
							|| qName.equals(Kconstants.QUEUE_UNKNOWN)) {
						// if queue name is not in InvocationData get
						// it by calling Placeholder Class
						if (pholderobj != null) {
							qName = pholderobj.getQueueName(iData);
							MQPPLog.getLogger()
									.debug(MQPPLog.getModule(),
											"ANameFormatter:INameFormatter_format:after pholderobj.getQueueName:Queue Name: "
													+ qName);
						}

						if (qName == null
								|| (qName = qName.trim()).length() == 0) {
							MQPPLog.getLogger().debug(
									MQPPLog.getModule(),
									"Object:" + className
											+ " missing Queue name: " + qName);
							qName = Kconstants.QUEUE_UNKNOWN;
						}
						iData.put("{queue}", qName);
					}
					replacementMarker |= ANameFormatter.QUEUE_MARKER;
				}
				// The order must match the indexes replaceStringAll reads; entries for
				// placeholders absent from the name keep their UNKNOWN defaults but are never
				// used, since their markers are not set.
				String[] values = new String[] { hostName, qManagerName,
						qName };

				// start scanning at the hostname placeholder, or at the
				// beginning when there is none
				name = replaceStringAll(name, replacementMarker,
						offset < 0 ? 0 : offset, values);
				return name;
			}

		} catch (Exception e) {
			MQPPLog.getLogger()
					.warn(MQPPLog.getModule(),
							"ANameFormatter:INameFormatter_format:Exception: "
									+ e.getMessage());
			MQPPLog.getLogger().debug(e);

			return name;
		}
		// Reached only when name is null.
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				"ANameFormatter:Resolved Metric Path: " + name);
		return name;
	}
}
