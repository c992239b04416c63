/*
 * Pulls connection details (host name, channel, port, connection mode, queue manager) out of IBM
 * MQ and JMS client objects by reading their private fields and calling their getStringProperty
 * method through reflection, and reshapes queue names for a tree display. Each field reader first
 * maps the runtime class to the class assumed to declare the field, by checking its name and
 * stepping up one or two superclasses. It then resolves the Field or Method once through
 * MQClassLoaderUtil.accessible or getMethod, stores it in a static handle shared by every later
 * call, and reads it. Session readers fall back on connection readers, and queue manager readers
 * hand a managed connection to getPropertyMQManagedConnection. Because each handle is bound to the
 * first object's declaring class, later objects given to the same reader must be instances of that
 * class.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Holds only static members; every reader lets reflection failures propagate as checked exceptions
 * and treats a null input object as "nothing found".
 */
@SuppressWarnings("rawtypes")
public final class CAMQUtils implements Kconstants {

	/**
	 * Prefix for the METHOD_NAME labels that start each debug log message.
	 */
	private static final String CLASS_NAME = "CAMQUtils.";
	/**
	 * Used both as the key looked up in a managed connection's properties table and as the host
	 * key in the table built by getJMSObjectProperties.
	 */
	public static final String HOST_NAME_PROPERTY = "hostname";
	public static final String CHANNEL_PROPERTY = "channel";
	public static final String PORT_PROPERTY = "port";
	public static final String CCSID_PROPERTY = "CCSID";
	public static final String MQCONN_BINDING_MODE = String.valueOf(0);
	public static final String TRANSPORT_PROPERTY = "transport";
	public static final String TRANSPORT_MQSERIES_CLIENT = "MQSeries Client";
	public static final String TRANSPORT_MODE = "TRANSPORT_MODE";
	public static final String QUEUEMANAGER_NAME = "QUEUEMANAGER_NAME";

	/**
	 * Number of characters kept before the last '|' by checkMultipleQueues.
	 */
	private static final int QUEUE_PREFIX_LENGTH = 6;

	// Reflection handles, resolved lazily and cached on first use
	private static Field fMQManagedConnectionJ11_properties = null;
	/**
	 * Read only for the com.ibm.mq.MQManagedConnectionJ11 class, to find the session object used
	 * in the host name fallback.
	 */
	private static Field fMQManagedConnectionJ11_session = null;
	private static Field fMQQueueManager_mqManCon = null;
	/**
	 * The v6 handles are kept apart from the plain ones because a Field resolved on one class
	 * cannot be used to read an object of an unrelated class that happens to have a field of the
	 * same name.
	 */
	private static Field fMQManagedConnectionJ116_properties = null;
	private static Field fMQQueueManager6_mqManCon = null;
	private static Field fjmsMQConnection_factory = null;
	private static Field fjmsMQConnection6_factory = null;
	/**
	 * Resolved from the first connection factory seen, so every later factory must be an instance
	 * of that factory's declaring class.
	 */
	private static Field fjmsMQConnectionFactory_hostName = null;
	private static Field fjmsMQConnection_qm = null;
	private static Field fjmsMQConnection_qmgrName = null;
	private static Field fjmsMQConnection_resolvedQMName = null;
	private static Field fjmsMQConnection6_qm = null;
	private static Field fjmsMQConnection6_qmgrName = null;
	private static Field fjmsMQConnection6_resolvedQMName = null;
	private static Field fjmsMQSession_qm = null;
	private static Field fjmsMQSession_resolvedQmName = null;
	private static Field fjmsMQSession6_qm = null;
	private static Field fjmsMQSession6_resolvedQmName = null;
	private static Field fjmsMQSession_connection = null;
	private static Field fjmsMQSession6_connection = null;

	/**
	 * These three handles follow the chain from an MQ session to its JMS session, its message
	 * listener and the wrapped listener inside it.
	 */
	private static Field fJmsSessionImpl_messageListener = null;
	private static Field fMQSession_commonSess = null;
	private static Field fMQSession$FacadeMessageListener_listener = null;

	/**
	 * Found with getMethod on the first JMS session passed to getJMSSessionQueueManager, so it
	 * must be a public method of that class.
	 */
	private static Method mJmsSessionImpl_getProviderSession = null;
	private static Method mjmsMQSession6_getQM = null;
	/**
	 * The two getStringProperty handles are separate so that getJMSObjectProperty and
	 * getWMQObjectProperty can each be bound to a different class.
	 */
	private static Method mJmsReadablePropertyContextImpl_getStringProperty = null;
	private static Method mwmqReadablePropertyContextImpl_getStringProperty = null;

	/**
	 * Reads the "properties" Hashtable held by a managed connection and returns the entry for
	 * propertyName, trimmed, or "" when the object is null or the entry is missing. A missing host
	 * name is replaced with "localhost" when the connection's session is one of the MQSESSION
	 * classes.
	 */
	public static String getPropertyMQManagedConnection(Object mqManConObject, String propertyName) throws Exception {
		final String METHOD_NAME = CLASS_NAME + "getPropertyMQManagedConnection ";
		Object propertyValue = null;
		Hashtable props = null;

		if (mqManConObject != null) {
			Class mqManConClass = mqManConObject.getClass();
			// The v6 managed connection class gets its own handle; every other class shares the
			// plain one.
			if (mqManConClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedConnectionJ11")) {
				if (fMQManagedConnectionJ116_properties == null) {
					fMQManagedConnectionJ116_properties = MQClassLoaderUtil.accessible(mqManConClass.getDeclaredField("properties"));
				}
				props = (Hashtable) fMQManagedConnectionJ116_properties.get(mqManConObject);
			} else {
				if (fMQManagedConnectionJ11_properties == null) {
					fMQManagedConnectionJ11_properties = MQClassLoaderUtil.accessible(mqManConClass.getDeclaredField("properties"));
				}
				props = (Hashtable) fMQManagedConnectionJ11_properties.get(mqManConObject);
			}

			// propertyName must not be null, because Hashtable rejects null keys with a
			// NullPointerException.
			propertyValue = props.get(propertyName);

			// The fallback only runs for the host name key and only when the table has no entry
			// for it.
			if (HOST_NAME_PROPERTY.equals(propertyName) && propertyValue == null) {
				// The session handle is resolved only for the com.ibm.mq.MQManagedConnectionJ11
				// class; until that class has been seen, the fallback is skipped and the result
				// stays "".
				if (fMQManagedConnectionJ11_session == null && mqManConClass.getName().equals("com.ibm.mq.MQManagedConnectionJ11")) {
					fMQManagedConnectionJ11_session = MQClassLoaderUtil.accessible(mqManConClass.getDeclaredField("session"));
				}
				if (fMQManagedConnectionJ11_session != null) {
					Object mqSESSIONObject = fMQManagedConnectionJ11_session.get(mqManConObject);
					Class mqSESSIONClass = mqSESSIONObject.getClass();
					// A session of either MQSESSION class is taken to mean a connection on the
					// local machine, so the host is reported as "localhost".
					if (mqSESSIONClass.getName().equals("com.ibm.mq.server.MQSESSION") || mqSESSIONClass.getName().equals("com.ibm.mq.MQSESSION")) {
						if (HOST_NAME_PROPERTY.equals(propertyName)) {
							propertyValue = "localhost";
						}
					}
				}
			}

			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "property Name: " + propertyName + " value: " + propertyValue);
		}

		// toString covers values that are not strings; trim removes padding.
		return propertyValue == null ? "" : propertyValue.toString().trim();
	}

	/**
	 * Finds the managed connection behind a queue manager object through its "mqManCon" field and
	 * reads propertyName from it, giving "" for a null queue manager or a null managed connection.
	 */
	public static String getPropertyMQQueueManager(Object mqQueueManagerObject, String propertyName) throws Exception {
		String propertyValue = "";

		if (mqQueueManagerObject != null) {
			Class mqQueueManagerClass = mqQueueManagerObject.getClass();
			// MQSPIQueueManager is stepped over because getDeclaredField finds only fields
			// declared by the class itself, and mqManCon is read from its parent.
			if (mqQueueManagerClass.getName().equals("com.ibm.mq.MQSPIQueueManager")) {
				mqQueueManagerClass = mqQueueManagerClass.getSuperclass();
			}

			Object mqManConObject = null;
			if (mqQueueManagerClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
				if (fMQQueueManager6_mqManCon == null) {
					fMQQueueManager6_mqManCon = MQClassLoaderUtil.accessible(mqQueueManagerClass.getDeclaredField("mqManCon"));
				}
				mqManConObject = fMQQueueManager6_mqManCon.get(mqQueueManagerObject);
			} else {
				if (fMQQueueManager_mqManCon == null) {
					fMQQueueManager_mqManCon = MQClassLoaderUtil.accessible(mqQueueManagerClass.getDeclaredField("mqManCon"));
				}
				mqManConObject = fMQQueueManager_mqManCon.get(mqQueueManagerObject);
			}

			propertyValue = getPropertyMQManagedConnection(mqManConObject, propertyName);
		}

		return propertyValue;
	}

	/**
	 * Returns the HostName read from JmsMQConnection through reflection
	 *
	 * @param mqConnectionObject
	 * @return
	 * @throws Exception
	 */
	public static String getMQConnectionHostName(Object mqConnectionObject) throws Exception {
		// Normalises the connection class, reads its "factory" field, and returns that factory's
		// "hostName" field, with "" in place of null. A class that normalises to neither
		// MQConnection name yields "".
		final String METHOD_NAME = CLASS_NAME + "getMQConnectionHostName ";
		String hostName = "";

		if (mqConnectionObject != null) {
			Class mqConnectionClass = mqConnectionObject.getClass();
			String mqConnectionClassName = mqConnectionClass.getName();

			// The five classes listed first step up one level and the four XA or RRS queue and
			// topic classes step up two, so that getDeclaredField is called on the class that
			// declares the field; any other class is used as it is.
			if (!mqConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection")
					&& !mqConnectionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXAConnection")) {
				if (mqConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection")) {
					mqConnectionClass = mqConnectionClass.getSuperclass().getSuperclass();
				}
			} else {
				mqConnectionClass = mqConnectionClass.getSuperclass();
			}

			Object mqConnectionFactoryObject = null;
			if (mqConnectionClass.getName().equals("com.ibm.mq.jms.MQConnection")) {
				if (fjmsMQConnection_factory == null) {
					fjmsMQConnection_factory = MQClassLoaderUtil.accessible(mqConnectionClass.getDeclaredField("factory"));
				}
				mqConnectionFactoryObject = fjmsMQConnection_factory.get(mqConnectionObject);
			} else if (mqConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQConnection")) {
				if (fjmsMQConnection6_factory == null) {
					fjmsMQConnection6_factory = MQClassLoaderUtil.accessible(mqConnectionClass.getDeclaredField("factory"));
				}
				mqConnectionFactoryObject = fjmsMQConnection6_factory.get(mqConnectionObject);
			}

			// The factory class is worked out only on the first call that finds a factory; later
			// calls reuse the cached hostName handle without checking the factory's class.
			if (mqConnectionFactoryObject != null) {
				if (fjmsMQConnectionFactory_hostName == null) {
					Class mqConnectionFactoryClass = mqConnectionFactoryObject.getClass();
					String mqConnectionFactoryName = mqConnectionFactoryClass.getName();

					if (!mqConnectionFactoryName.equals("com.ibm.mq.jms.MQQueueConnectionFactory")
							&& !mqConnectionFactoryName.equals("com.ibm.mq.jms.MQTopicConnectionFactory")
							&& !mqConnectionFactoryName.equals("com.ibm.mq.jms.MQXAConnectionFactory")
							&& !mqConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSConnectionFactory")) {
						if (mqConnectionFactoryName.equals("com.ibm.mq.jms.MQXAQueueConnectionFactory")
								|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQXATopicConnectionFactory")
								|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSQueueConnectionFactory")
								|| mqConnectionFactoryName.equals("com.ibm.mq.jms.MQRRSTopicConnectionFactory")) {
							mqConnectionFactoryClass = mqConnectionFactoryClass.getSuperclass().getSuperclass();
						}
					} else {
						// The four direct factory classes step up once, and once more if that
						// lands on MQQueueConnectionFactory, so a factory two levels below it
						// still reaches the declaring class.
						mqConnectionFactoryClass = mqConnectionFactoryClass.getSuperclass();
						if (mqConnectionFactoryClass.getName().equals("com.ibm.mq.jms.MQQueueConnectionFactory")) {
							mqConnectionFactoryClass = mqConnectionFactoryClass.getSuperclass();
						}
					}

					// getDeclaredField throws NoSuchFieldException if the normalised factory class
					// does not itself declare hostName, and the handle then stays unset for the
					// next call.
					fjmsMQConnectionFactory_hostName = MQClassLoaderUtil.accessible(mqConnectionFactoryClass.getDeclaredField("hostName"));
				}
				hostName = (String) fjmsMQConnectionFactory_hostName.get(mqConnectionFactoryObject);
			}
		}

		return hostName == null ? "" : hostName;
	}

	/**
	 * Returns the HostName read from JmsMQSession through reflection
	 *
	 * @param mqSessionObject
	 * @return
	 * @throws Exception
	 */
	public static String getMQSessionHostName(Object mqSessionObject) throws Exception {
		// Gets the host name from the session's "connection" field when the session has one, and
		// otherwise from the "hostname" entry of the managed connection behind the session's queue
		// manager.
		final String METHOD_NAME = CLASS_NAME + "getMQSessionHostName ";
		String hostName = "";

		if (mqSessionObject != null) {
			Class mqSessionClass = mqSessionObject.getClass();
			String mqSessionClassName = mqSessionClass.getName();

			Object mqConnectionObject = null;

			// Same one or two level step up as for connections, using the session class names.
			if (!mqSessionClassName.equals("com.ibm.mq.jms.MQXASession")
					&& !mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession")
					&& !mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")
					&& !mqSessionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXASession")) {
				if (mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
					mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
				}
			} else {
				mqSessionClass = mqSessionClass.getSuperclass();
			}

			if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQSession")) {
				if (fjmsMQSession_connection == null) {
					fjmsMQSession_connection = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("connection"));
				}
				mqConnectionObject = fjmsMQSession_connection.get(mqSessionObject);
			} else {
				if (fjmsMQSession6_connection == null) {
					fjmsMQSession6_connection = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("connection"));
				}
				mqConnectionObject = fjmsMQSession6_connection.get(mqSessionObject);
			}
			if (mqConnectionObject != null) {
				hostName = getMQConnectionHostName(mqConnectionObject);
			} else {
				// With no connection object the session's queue manager is used instead; if that
				// is null too, getPropertyMQQueueManager returns "".
				Object mqQueueManagerObject = getMQSessionQueueManager(mqSessionObject);
				hostName = getPropertyMQQueueManager(mqQueueManagerObject, HOST_NAME_PROPERTY);
			}
		}

		return hostName == null ? "" : hostName;
	}

	/**
	 * Returns the QueueManager object read from JmsMQConnection through reflection
	 *
	 * @param mqConnectionObject
	 * @return
	 * @throws Exception
	 */
	public static Object getMQConnectionQueueManager(Object mqConnectionObject) throws Exception {
		// Normalises the connection class as getMQConnectionHostName does and returns its "qm"
		// field; it returns null when the object is null or its class normalises to neither
		// MQConnection name.
		final String METHOD_NAME = CLASS_NAME + "getMQConnectionQueueManager ";
		Object mqQueueManagerObject = null;

		if (mqConnectionObject != null) {
			Class mqConnectionClass = mqConnectionObject.getClass();
			String mqConnectionClassName = mqConnectionClass.getName();

			if (!mqConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection")
					&& !mqConnectionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXAConnection")) {
				if (mqConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection")) {
					mqConnectionClass = mqConnectionClass.getSuperclass().getSuperclass();
				}
			} else {
				mqConnectionClass = mqConnectionClass.getSuperclass();
			}

			if (mqConnectionClass.getName().equals("com.ibm.mq.jms.MQConnection")) {
				if (fjmsMQConnection_qm == null) {
					fjmsMQConnection_qm = MQClassLoaderUtil.accessible(mqConnectionClass.getDeclaredField("qm"));
				}
				mqQueueManagerObject = fjmsMQConnection_qm.get(mqConnectionObject);
			} else if (mqConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQConnection")) {
				if (fjmsMQConnection6_qm == null) {
					fjmsMQConnection6_qm = MQClassLoaderUtil.accessible(mqConnectionClass.getDeclaredField("qm"));
				}
				mqQueueManagerObject = fjmsMQConnection6_qm.get(mqConnectionObject);
			}
		}

		return mqQueueManagerObject;
	}

	/**
	 * Returns the QueueManager Name read from JmsMQConnection through reflection
	 *
	 * @param mqConnectionObject
	 * @return
	 * @throws Exception
	 */
	public static String getMQConnectionQueueManagerName(Object mqConnectionObject) throws Exception {
		// Reads "qmgrName" and falls back to "resolvedQMName" when that is null or blank. Unlike
		// the host name readers, this can return null, because the fallback value is returned
		// without replacement.
		final String METHOD_NAME = CLASS_NAME + "getMQConnectionQueueManagerName ";
		String qmName = "";

		if (mqConnectionObject != null) {
			Class mqConnectionClass = mqConnectionObject.getClass();
			String mqConnectionClassName = mqConnectionClass.getName();

			if (!mqConnectionClassName.equals("com.ibm.mq.jms.MQQueueConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQTopicConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQXAConnection")
					&& !mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSConnection")
					&& !mqConnectionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXAConnection")) {
				if (mqConnectionClassName.equals("com.ibm.mq.jms.MQXAQueueConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQXATopicConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSQueueConnection")
						|| mqConnectionClassName.equals("com.ibm.mq.jms.MQRRSTopicConnection")) {
					mqConnectionClass = mqConnectionClass.getSuperclass().getSuperclass();
				}
			} else {
				mqConnectionClass = mqConnectionClass.getSuperclass();
			}

			if (mqConnectionClass.getName().equals("com.ibm.mq.jms.MQConnection")) {
				if (fjmsMQConnection_qmgrName == null) {
					fjmsMQConnection_qmgrName = MQClassLoaderUtil.accessible(mqConnectionClass.getDeclaredField("qmgrName"));
				}
				qmName = (String) fjmsMQConnection_qmgrName.get(mqConnectionObject);

				// Blank means empty after trimming, so a name made only of spaces also triggers
				// the fallback.
				if (qmName == null || qmName.trim().length() == 0) {
					if (fjmsMQConnection_resolvedQMName == null) {
						fjmsMQConnection_resolvedQMName = MQClassLoaderUtil.accessible(mqConnectionClass.getDeclaredField("resolvedQMName"));
					}
					qmName = (String) fjmsMQConnection_resolvedQMName.get(mqConnectionObject);
				}
			} else if (mqConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQConnection")) {
				if (fjmsMQConnection6_qmgrName == null) {
					fjmsMQConnection6_qmgrName = MQClassLoaderUtil.accessible(mqConnectionClass.getDeclaredField("qmgrName"));
				}
				qmName = (String) fjmsMQConnection6_qmgrName.get(mqConnectionObject);

				if (qmName == null || qmName.trim().length() == 0) {
					if (fjmsMQConnection6_resolvedQMName == null) {
						fjmsMQConnection6_resolvedQMName = MQClassLoaderUtil.accessible(mqConnectionClass.getDeclaredField("resolvedQMName"));
					}
					qmName = (String) fjmsMQConnection6_resolvedQMName.get(mqConnectionObject);
				}
			}
		}

		return qmName;
	}

	/**
	 * Returns the QueueManager object read from JmsMQSession through reflection
	 *
	 * @param mqSessionObject
	 * @return
	 * @throws Exception
	 */
	public static Object getMQSessionQueueManager(Object mqSessionObject) throws Exception {
		// Normalises the session class and returns its "qm" field, or null for a null session or a
		// class that is neither MQSession.
		final String METHOD_NAME = CLASS_NAME + "getMQSessionQueueManager ";
		Object mqQueueManagerObject = null;

		if (mqSessionObject != null) {
			Class mqSessionClass = mqSessionObject.getClass();
			String mqSessionClassName = mqSessionClass.getName();

			if (!mqSessionClassName.equals("com.ibm.mq.jms.MQXASession")
					&& !mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession")
					&& !mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")
					&& !mqSessionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXASession")) {
				if (mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
					mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
				}
			} else {
				mqSessionClass = mqSessionClass.getSuperclass();
			}
			if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQSession")) {
				if (fjmsMQSession_qm == null) {
					fjmsMQSession_qm = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("qm"));
				}
				mqQueueManagerObject = fjmsMQSession_qm.get(mqSessionObject);
			} else if (mqSessionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQSession")) {
				if (fjmsMQSession6_qm == null) {
					fjmsMQSession6_qm = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("qm"));
				}
				mqQueueManagerObject = fjmsMQSession6_qm.get(mqSessionObject);
			}
		}

		return mqQueueManagerObject;
	}

	/**
	 * Returns the QueueManager Name read from JmsMQSession through reflection
	 *
	 * @param mqSessionObject
	 * @return
	 * @throws Exception
	 */
	public static String getMQSessionQueueManagerName(Object mqSessionObject) throws Exception {
		// Returns the session's "resolvedQmName" field as it is stored, so the result can be null
		// even for a known session class; unknown classes give "".
		final String METHOD_NAME = CLASS_NAME + "getMQSessionQueueManagerName ";
		String qmName = "";

		if (mqSessionObject != null) {
			Class mqSessionClass = mqSessionObject.getClass();
			String mqSessionClassName = mqSessionClass.getName();

			if (!mqSessionClassName.equals("com.ibm.mq.jms.MQXASession")
					&& !mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession")
					&& !mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")
					&& !mqSessionClassName.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXASession")) {
				if (mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
					mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
				}
			} else {
				mqSessionClass = mqSessionClass.getSuperclass();
			}
			if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQSession")) {
				if (fjmsMQSession_resolvedQmName == null) {
					fjmsMQSession_resolvedQmName = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("resolvedQmName"));
				}
				qmName = (String) fjmsMQSession_resolvedQmName.get(mqSessionObject);
			} else if (mqSessionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQSession")) {
				if (fjmsMQSession6_resolvedQmName == null) {
					fjmsMQSession6_resolvedQmName = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("resolvedQmName"));
				}
				qmName = (String) fjmsMQSession6_resolvedQmName.get(mqSessionObject);
			}
		}

		return qmName;
	}

	/**
	 * Invokes the public getProviderSession on the JMS session, and for the v6 provider session
	 * invokes its declared getQM to obtain the queue manager object.
	 */
	public static Object getJMSSessionQueueManager(Object jmsSessionObject) throws Exception {
		final String METHOD_NAME = CLASS_NAME + "getJMSSessionQueueManager ";
		Object mqQueueManagerObject = null;
		if (jmsSessionObject != null) {
			if (mJmsSessionImpl_getProviderSession == null) {
				mJmsSessionImpl_getProviderSession = jmsSessionObject.getClass().getMethod("getProviderSession");
			}
			Object providerSession = mJmsSessionImpl_getProviderSession.invoke(jmsSessionObject);
			Class providerSessionClass = providerSession.getClass();

			// The two XA provider classes step up once so that getDeclaredMethod is called on the
			// class that declares getQM.
			if (providerSessionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQXASession")
					|| providerSessionClass.getName().equals("com.ibm.msg.client.wmq.internal.WMQXASession")) {
				providerSessionClass = providerSessionClass.getSuperclass();
			}

			if (providerSessionClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQSession")) {
				if (mjmsMQSession6_getQM == null) {
					mjmsMQSession6_getQM = MQClassLoaderUtil.accessible(providerSessionClass.getDeclaredMethod("getQM"));
				}
				mqQueueManagerObject = mjmsMQSession6_getQM.invoke(providerSession);
			} else if (providerSessionClass.getName().equals("com.ibm.msg.client.wmq.internal.WMQSession")) {

			}
		}
		return mqQueueManagerObject;
	}

	/**
	 * Returns the Destination object of the message listener registered on the
	 * given MQ session
	 *
	 * @param mqSessionObject
	 * @return
	 * @throws Exception
	 */
	public static Object getMQJMSListenerDestination(Object mqSessionObject) throws Exception {
		// Walks from an MQ session through its "commonSess" JMS session, that session's
		// "messageListener", the listener wrapped inside it, and finally the wrapper's "jmsDest"
		// field. It returns null when the session is null, when the JMS session is null or
		// normalises to another class, or when no listener is registered.
		final String METHOD_NAME = CLASS_NAME + "getMQJMSListenerDestination ";
		Object listenerDestination = null;

		if (mqSessionObject != null) {
			Class mqSessionClass = mqSessionObject.getClass();
			if (!mqSessionClass.getName().equals("com.ibm.mq.jms.MQQueueSession") && !mqSessionClass.getName().equals("com.ibm.mq.jms.MQTopicSession")
					&& !mqSessionClass.getName().equals("com.ibm.mq.jms.MQXASession")) {
				if (mqSessionClass.getName().equals("com.ibm.mq.jms.MQXAQueueSession") || mqSessionClass.getName().equals("com.ibm.mq.jms.MQXATopicSession")) {
					mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
				}
			} else {
				mqSessionClass = mqSessionClass.getSuperclass();
			}

			// The commonSess handle is bound to the normalised class of the first session seen;
			// classes outside both name lists are used unchanged.
			if (fMQSession_commonSess == null) {
				fMQSession_commonSess = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("commonSess"));
			}
			Object jmsSessionObject = fMQSession_commonSess.get(mqSessionObject);

			if (jmsSessionObject != null) {
				Class jmsSessionClass = jmsSessionObject.getClass();
				// The three plain session implementations step up once and the two XA queue and
				// topic implementations step up twice, aiming at JmsSessionImpl.
				if (!jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsQueueSessionImpl")
						&& !jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsTopicSessionImpl")
						&& !jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXASessionImpl")) {
					if (jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXATopicSessionImpl")
							|| jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsXAQueueSessionImpl")) {
						jmsSessionClass = jmsSessionClass.getSuperclass().getSuperclass();
					}
				} else {
					jmsSessionClass = jmsSessionClass.getSuperclass();
				}

				if (jmsSessionClass.getName().equals("com.ibm.msg.client.jms.internal.JmsSessionImpl")) {
					if (fJmsSessionImpl_messageListener == null) {
						fJmsSessionImpl_messageListener = MQClassLoaderUtil.accessible(jmsSessionClass.getDeclaredField("messageListener"));
					}

					Object mqFacadeListenerObject = fJmsSessionImpl_messageListener.get(jmsSessionObject);
					// A session with no listener registered returns null here, before any listener
					// field is touched.
					if (mqFacadeListenerObject == null) {
						return listenerDestination;
					}

					if (fMQSession$FacadeMessageListener_listener == null) {
						fMQSession$FacadeMessageListener_listener = MQClassLoaderUtil.accessible(mqFacadeListenerObject.getClass().getDeclaredField("listener"));
					}
					Object mdbWrapperObject = fMQSession$FacadeMessageListener_listener.get(mqFacadeListenerObject);
					// Looked up on every call rather than cached, so each wrapper's own class must
					// declare jmsDest; getDeclaredField ignores inherited fields and throws
					// NoSuchFieldException otherwise.
					Field fMDBWrapper_jmsDest = mdbWrapperObject.getClass().getDeclaredField("jmsDest");
					fMDBWrapper_jmsDest.setAccessible(true);
					listenerDestination = fMDBWrapper_jmsDest.get(mdbWrapperObject);
				}
			}
		}

		return listenerDestination;
	}

	/**
	 * This method will give the properties of JMS Object specified by the
	 * XMSC_WMQ constant.
	 * <p>
	 * The properties can be XMSC_WMQ_ * Constants defined in
	 * com.ibm.msg.client.wmq.common.CommonConstants of WebSphereMQ jar
	 *
	 * @param jmsObject
	 * @param xmsc_wmq_propertyName
	 * @return
	 * @throws Exception
	 */
	public static String getJMSObjectProperty(Object jmsObject, String xmsc_wmq_propertyName) throws Exception {
		// Reads one property through the object's getStringProperty and returns it trimmed, or ""
		// when the object is null or the value is null. Blank host, port and queue manager values
		// each have a fallback.
		final String METHOD_NAME = CLASS_NAME + "getJMSObjectProperty ";
		String xmsc_wmq_propertyValue = "";

		if (jmsObject != null) {
			Class jmsObjectClass = jmsObject.getClass();
			// Resolved with getMethod on the first object seen, so the method must be public, and
			// every later object must be an instance of the class that declares it.
			if (mJmsReadablePropertyContextImpl_getStringProperty == null) {
				mJmsReadablePropertyContextImpl_getStringProperty = jmsObjectClass.getMethod("getStringProperty", String.class);
			}

			xmsc_wmq_propertyValue = (String) mJmsReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyName);

			// If XMSC_WMQ_HOST_NAME is blank, read from
			// XMSC_WMQ_CONNECTION_NAME_LIST_INT
			if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0) && "XMSC_WMQ_HOST_NAME".equals(xmsc_wmq_propertyName)) {
				xmsc_wmq_propertyName = "XMSC_WMQ_CONNECTION_NAME_LIST_INT";
				xmsc_wmq_propertyValue = (String) mJmsReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyName);
				// The connection name list is expected in the form host(port); for "mqhost(1414)"
				// this keeps "mqhost". A list without '(' is kept whole, an unset one stays null.
				if (xmsc_wmq_propertyValue != null && xmsc_wmq_propertyValue.indexOf("(") >= 0)
					xmsc_wmq_propertyValue = xmsc_wmq_propertyValue.substring(0, xmsc_wmq_propertyValue.indexOf("("));
			}

			// If XMSC_WMQ_PORT is blank, read from
			// XMSC_WMQ_CONNECTION_NAME_LIST_INT
			if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0) && "XMSC_WMQ_PORT".equals(xmsc_wmq_propertyName)) {
				xmsc_wmq_propertyName = "XMSC_WMQ_CONNECTION_NAME_LIST_INT";
				xmsc_wmq_propertyValue = (String) mJmsReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyName);
				// From the same host(port) form, "mqhost(1414)" yields "1414"; a list without both
				// '(' and ')' after it, or an unset one, gives no port.
				int open = xmsc_wmq_propertyValue == null ? -1 : xmsc_wmq_propertyValue.indexOf("(");
				int close = open < 0 ? -1 : xmsc_wmq_propertyValue.indexOf(")");
				xmsc_wmq_propertyValue = close <= open ? "" : xmsc_wmq_propertyValue.substring(open + 1, close);
			}

			// If XMSC_WMQ_QUEUE_MANAGER is blank, read from
			// XMSC_WMQ_RESOLVED_QUEUE_MANAGER
			if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0) && "XMSC_WMQ_QUEUE_MANAGER".equals(xmsc_wmq_propertyName)) {
				xmsc_wmq_propertyName = "XMSC_WMQ_RESOLVED_QUEUE_MANAGER";
				xmsc_wmq_propertyValue = (String) mJmsReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyName);
			}
		}

		// The name logged is the property last read, which after a fallback is the fallback
		// property rather than the one requested.
		MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "PropertyName: " + xmsc_wmq_propertyName + " PropertyValue: " + xmsc_wmq_propertyValue);
		return xmsc_wmq_propertyValue == null ? "" : xmsc_wmq_propertyValue.trim();
	}

	/**
	 * This method will give the properties of WMQ Object specified by the
	 * XMSC_WMQ constant.
	 * <p>
	 * The properties can be XMSC_WMQ_ * Constants defined in
	 * com.ibm.msg.client.wmq.common.CommonConstants of WebSphereMQ jar
	 *
	 * @param jmsObject
	 * @param xmsc_wmq_propertyName
	 * @return
	 * @throws Exception
	 */
	public static String getWMQObjectProperty(Object jmsObject, String xmsc_wmq_propertyName) throws Exception {
		// Works like getJMSObjectProperty with its own cached method handle, but only the queue
		// manager has a fallback; blank host names and ports come back as "".
		final String METHOD_NAME = CLASS_NAME + "getWMQObjectProperty ";
		String xmsc_wmq_propertyValue = "";

		if (jmsObject != null) {
			Class wmqObjectClass = jmsObject.getClass();
			if (mwmqReadablePropertyContextImpl_getStringProperty == null) {
				mwmqReadablePropertyContextImpl_getStringProperty = wmqObjectClass.getMethod("getStringProperty", String.class);
			}

			xmsc_wmq_propertyValue = (String) mwmqReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyName);

			// If XMSC_WMQ_QUEUE_MANAGER is blank, read from
			// XMSC_WMQ_RESOLVED_QUEUE_MANAGER
			if ((xmsc_wmq_propertyValue == null || xmsc_wmq_propertyValue.trim().length() == 0) && "XMSC_WMQ_QUEUE_MANAGER".equals(xmsc_wmq_propertyName)) {
				xmsc_wmq_propertyName = "XMSC_WMQ_RESOLVED_QUEUE_MANAGER";
				xmsc_wmq_propertyValue = (String) mwmqReadablePropertyContextImpl_getStringProperty.invoke(jmsObject, xmsc_wmq_propertyName);
			}
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "PropertyName: " + xmsc_wmq_propertyName + " PropertyValue: " + xmsc_wmq_propertyValue);
		return xmsc_wmq_propertyValue == null ? "" : xmsc_wmq_propertyValue.trim();
	}

	/**
	 * Get all the properties of the given JMS Object
	 * <p>
	 * The properties can be XMSC_WMQ_ * Constants defined in
	 * com.ibm.msg.client.wmq.common.CommonConstants of WebSphereMQ jar
	 *
	 * @param jmsObject
	 * @return
	 * @throws Exception
	 */
	public static Hashtable getJMSObjectProperties(Object jmsObject) throws Exception {
		// Builds a table of host, channel, port, connection mode, queue manager and optional
		// cipher suite for the object; a null object gives an empty table. Every value put is
		// non-null, since getJMSObjectProperty never returns null, which matters because Hashtable
		// rejects null values.
		final String METHOD_NAME = CLASS_NAME + "getJMSObjectProperties ";

		Hashtable properties = new Hashtable();

		if (jmsObject != null) {
			String hostName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_HOST_NAME");
			String channelName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_CHANNEL");
			String portNo = getJMSObjectProperty(jmsObject, "XMSC_WMQ_PORT");
			String connectionMode = getJMSObjectProperty(jmsObject, "XMSC_WMQ_CONNECTION_MODE");
			String qmgrName = getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
			String cipherSuite = getJMSObjectProperty(jmsObject, "XMSC_WMQ_SSL_CIPHER_SUITE");

			// Override host name if the connection is in bindings mode.
			if (connectionMode.equals("0") && (hostName == null || hostName.equals(""))) {
				hostName = "localhost";
			}

			properties.put(HOST_NAME_PROPERTY, hostName);
			properties.put(CHANNEL_PROPERTY, channelName);
			// The port is stored as an Integer, so "1414" becomes 1414; a non-numeric value makes
			// the Integer constructor throw NumberFormatException, and an empty port leaves the
			// key out.
			if (!portNo.equals("")) {
				properties.put(PORT_PROPERTY, new Integer(portNo));
			}
			properties.put(TRANSPORT_MODE, connectionMode);
			properties.put(QUEUEMANAGER_NAME, qmgrName);
			// The cipher suite is stored only when non-empty, so callers must allow for the key
			// being absent.
			if ((cipherSuite != null) && (!cipherSuite.equals(""))) {
				properties.put("SSL Cipher Suite", cipherSuite);
			}
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "properties: " + properties);
		return properties;
	}

	/**
	 * Shortens a pipe separated queue name so that it starts with the 6
	 * characters leading the last '|'.
	 * <p>
	 * If the name has no '|', it is prefixed with "Queues|". A name whose last
	 * '|' is within the first 6 characters is returned unchanged.
	 * <pre>
	 * Example: Queue Name --> SAMPLEQUEUEA|COMMAND
	 * Formatted Queue Name --> QUEUEA|COMMAND
	 * </pre>
	 *
	 * @param queueName
	 * @return
	 */
	public static String checkMultipleQueues(String queueName) {

		// Null and empty names are returned unchanged.
		if (queueName != null && queueName.length() != 0) {

			int lastLocation = queueName.lastIndexOf('|');
			// The comparison is strict, so a last '|' at index 6 also leaves the name unchanged;
			// for "SAMPLEQUEUEA|COMMAND" the '|' is at 12 and the cut starts at 6.
			if (lastLocation > QUEUE_PREFIX_LENGTH) {

				String queueObject = queueName.substring(lastLocation - QUEUE_PREFIX_LENGTH);
				queueName = queueObject;
			} else if (lastLocation == -1) {

				// A name with no '|' gains the "Queues|" prefix, so "ORDERS" becomes
				// "Queues|ORDERS".
				queueName = "Queues|" + queueName;
			}
		}
		return queueName;
	}

	/**
	 * Formats the JMS Queue to be represented in GUI Tree.
	 * <p>
	 * If base queue name (in case of multiple queues) has tokens with separator '/',
	 * then the name is modified to end with only last part and exclude other parts.
	 * <pre>
	 * Example: Queue Name --> jms/APP/ENV/SAMPLE.Q.REPLY
	 * Formatted Queue Name --> /SAMPLE.Q.REPLY
	 * </pre>
	 *
	 * @param queueName
	 * @return
	 */
	public static String formatJMSQueueName(String queueName) {

		// Null and empty names are returned unchanged.
		if (queueName != null && queueName.length() != 0) {
			int lastLocation = queueName.lastIndexOf("/");
			// The result keeps the last '/' itself; a slash only at index 0 leaves the name
			// unchanged, so "/Q" stays "/Q", while "a/" becomes "/".
			if (lastLocation > 0) {
				queueName = queueName.substring(lastLocation);
			}
		}
		return queueName;
	}
}
