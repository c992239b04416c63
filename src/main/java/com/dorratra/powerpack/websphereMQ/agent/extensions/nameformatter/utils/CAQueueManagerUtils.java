/*
 * Resolves MQ queue manager names and queue manager objects for connection objects through
 * reflection. It loads com.ibm.mq.MQQueueManager from the class loader of the first object passed
 * in, and caches the constructors, fields and methods it looks up in static fields.
 * getQueueManagerDetailFromMQManConnJ11 reads host and port from a managed connection's properties
 * table, connects briefly to read the name through getQMName, caches the name under "host|port"
 * and then disconnects. getQueueManagerObject instead keeps connected objects in a map and a list
 * so they can be reused. Both entry points call refreshCache first.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class CAQueueManagerUtils implements Kconstants
{

	private static final String CLASS_NAME = "CAQueueManagerUtils.";

	/**
	 * Set by whichever entry point runs first and never reset, so later MQ class lookups go
	 * through that one loader.
	 */
	private static ClassLoader classLoader = null;
	private static Class cls_MQQueueManager = null;
	private static Constructor constructor_MQQueueManager = null;
	private static Constructor constructor_BindingMQQueueManager = null;

	/**
	 * Two separate cached fields, because the v6 managed connection class and the other connection
	 * class each declare their own "properties" field.
	 */
	private static Field fMQManagedConnectionJ11_properties = null;
	private static Field fMQManagedConnectionJ116_properties = null;

	private static Method mMQManagedObject_getAttributeString = null;
	private static Method mMQManagedObject6_getAttributeString = null;
	private static Method mMQQueueManager_isConnected = null;
	private static Method mMQQueueManager_disconnect = null;

	/**
	 * Maps "host|port" either to a queue manager name or to QM_UNAVAILABLE_INDICATOR followed by
	 * the time in millis of the last failed connect.
	 */
	private static Map queueManagerNamesMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Holds connected objects keyed by "host|port" or "localhost|name". The list keeps every
	 * object created, even after its map entry is replaced, so refreshCache can disconnect them
	 * all.
	 */
	private static Map tempQueueManagersMap = Collections.synchronizedMap(new HashMap());
	private static List tempQueueManagersList = Collections.synchronizedList(new ArrayList());

	private static String QM_UNAVAILABLE_INDICATOR = "CA_WILY_QM:";
	/**
	 * 15 minutes, which is 900,000 ms, before a host marked unavailable is tried again.
	 */
	private static final long QM_UNAVAILABLE_CLEANUP_INTERVAL = 15 * 60 * 1000L;
	/**
	 * 24 hours, which is 86,400,000 ms, between full cache cleanups.
	 */
	private static final long CLEANUP_INTERVAL = 24 * 60 * 60 * 1000L;

	/** Cache of queue manager names keyed by queue manager object; cleared once it holds more than 100 entries
	 *
	 */
	private static Map mQueueManagersMap = Collections.synchronizedMap(new HashMap(32));

	/**
	 * Counts the names added to mQueueManagersMap since it was last cleared.
	 */
	private static volatile int numberOfQMReferences = 0;
	/**
	 * Start of the current cleanup window, compared against CLEANUP_INTERVAL in refreshCache.
	 */
	private static long cleanUpTimeStamp = System.currentTimeMillis();

	/**
	 * Returns the queue manager name for a managed connection. It returns "" when the host is
	 * still inside its unavailable window, and rethrows connection failures after marking the host
	 * unavailable. Reflection lookup errors also propagate to the caller.
	 */
	public static String getQueueManagerDetailFromMQManConnJ11(Object mqManagedConnectionObject)  throws Exception
	{
		String METHOD_NAME = CLASS_NAME + "getQueueManagerDetailFromMQManConnJ11(mqManagedConnectionObject) ";
		String qmName = "";
		Hashtable props = new Hashtable();

		Class mqManagedConnectionClass = mqManagedConnectionObject.getClass();
		Object mqQueueManagerObject = null;

		/* Every CLEANUP_INTERVAL, cleanup the entries from cache */
		refreshCache();

		// Only the first call fixes the class loader and the MQQueueManager class; later calls
		// reuse them.
		if (classLoader == null)
		{
			classLoader = mqManagedConnectionClass.getClassLoader();
			cls_MQQueueManager = Class.forName("com.ibm.mq.MQQueueManager", false, classLoader);
		}
		if (constructor_MQQueueManager == null)
		{
			constructor_MQQueueManager = cls_MQQueueManager.getConstructor(new Class[] { String.class, Hashtable.class });
		}

		// The class name picks which cached Field to use, so each connection class resolves its
		// own "properties" field once.
		if (mqManagedConnectionClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedConnectionJ11"))
		{
			if (fMQManagedConnectionJ116_properties == null)
			{
				fMQManagedConnectionJ116_properties = MQClassLoaderUtil.accessible(mqManagedConnectionClass.getDeclaredField("properties"));
			}

			props = (Hashtable) fMQManagedConnectionJ116_properties.get(mqManagedConnectionObject);
		}
		else
		{
			if (fMQManagedConnectionJ11_properties == null)
			{
				fMQManagedConnectionJ11_properties = MQClassLoaderUtil.accessible(mqManagedConnectionClass.getDeclaredField("properties"));
			}

			props = (Hashtable) fMQManagedConnectionJ11_properties.get(mqManagedConnectionObject);
		}

		String hostname = String.valueOf(props.get("hostname"));
		String port = String.valueOf(props.get("port"));

		if (hostname != null && hostname.trim().length() != 0 && port != null && port.trim().length() != 0)
		{
			// Cache key, for example "mqhost|1414".
			String hostPortKey = hostname + "|" + port;
			qmName = (String) queueManagerNamesMap.get(hostPortKey);
			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "Queue Manager Name from Cache: " + qmName + " for " + hostPortKey);

			// A cached real name is returned without connecting. Only a missing name, an empty
			// name or an unavailable marker leads to a connection attempt.
			if ( (qmName == null) || (qmName.trim().length() == 0) || qmName.startsWith(QM_UNAVAILABLE_INDICATOR))
			{
				// The constructor receives an empty queue manager name plus the properties table,
				// which carries the connection details.
				Object[] arg = new Object[2];
				arg[0] = new String("");
				arg[1] = props;

				/* make connection to an available queue manager  */
				try
				{
					if (qmName != null && qmName.startsWith(QM_UNAVAILABLE_INDICATOR)){
					    // Worked example: marker "CA_WILY_QM:1000000" read at time 1600000 gives
					    // 600,000 ms elapsed. That is under 900,000, so qmName becomes "" and no
					    // connect is made. At time 2000000 the elapsed time is 1,000,000 ms and a
					    // reconnect is attempted.
					    long lastTimeStampCheck = Long.parseLong(qmName.substring(QM_UNAVAILABLE_INDICATOR.length()));

						if (System.currentTimeMillis() - lastTimeStampCheck > QM_UNAVAILABLE_CLEANUP_INTERVAL)
						{
					        mqQueueManagerObject = constructor_MQQueueManager.newInstance(arg);
						}else{
							qmName = "";
						}
					}else{
						mqQueueManagerObject = constructor_MQQueueManager.newInstance(arg);
					}

				}
				catch (Exception e)
				{
					MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "Could not connect to queue manager at " + hostPortKey);
					// Re-stamps the marker with the current time, so the next attempt waits
					// another full 15 minutes.
					queueManagerNamesMap.put(hostPortKey, QM_UNAVAILABLE_INDICATOR + System.currentTimeMillis());
					disconnectQueueManager(mqQueueManagerObject);
					throw e;
				}

				if (mqQueueManagerObject != null)
				{
					// getQMName swallows its own errors, so the stored name may be "". The finally
					// block disconnects the short-lived connection in every case.
					try
					{
						qmName = getQMName(mqQueueManagerObject);
						queueManagerNamesMap.put(hostPortKey, qmName);
					}
					finally
					{
						disconnectQueueManager(mqQueueManagerObject);
						mqQueueManagerObject = null;
					}
				}
			}
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "Queue Manager Name: " + qmName);
		return qmName;

	}

	/**
	 * Reads the name by invoking getAttributeString(2015, 48) on the object, trims the result and
	 * caches it per object. It returns "" for null input or any reflection failure, which is
	 * logged rather than thrown.
	 */
	public static String getQMName(Object mqQueueManagerObject)
	{
		String METHOD_NAME = CLASS_NAME + "getQMName(mqQueueManagerObject) ";
		String qmName = "";

		try
		{
			if (mqQueueManagerObject != null)
			{
				qmName = (String) mQueueManagersMap.get(mqQueueManagerObject);
				if (qmName == null || qmName.length() == 0)
				{
					Object[] arglist = new Object[] { new Integer(2015), new Integer(48) };
					// The lookup class is the object's superclass, or one level higher when that
					// superclass is com.ibm.mq.MQQueueManager. Its name decides which of the two
					// cached Method fields is filled.
					Class mqQueueManagerSuperClass = mqQueueManagerObject.getClass().getSuperclass();

					if (mqQueueManagerSuperClass.getName().equals("com.ibm.mq.MQQueueManager"))
					{
						mqQueueManagerSuperClass = mqQueueManagerSuperClass.getSuperclass();
					}

					if (mqQueueManagerSuperClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject"))
					{
						if (mMQManagedObject6_getAttributeString == null)
						{
							mMQManagedObject6_getAttributeString = mqQueueManagerSuperClass.getMethod("getAttributeString", new Class[] { int.class, int.class });
						}
						qmName = ((String) mMQManagedObject6_getAttributeString.invoke(mqQueueManagerObject, arglist)).trim();
					}
					else
					{
						if (mMQManagedObject_getAttributeString == null)
						{
							mMQManagedObject_getAttributeString = mqQueueManagerSuperClass.getMethod("getAttributeString", new Class[] { int.class, int.class });
						}
						qmName = ((String) mMQManagedObject_getAttributeString.invoke(mqQueueManagerObject, arglist)).trim();
					}
					mQueueManagersMap.put(mqQueueManagerObject, qmName);
					numberOfQMReferences++;
				}

				// The check runs on every call, so the 101st new entry clears the whole per-object
				// cache.
				if (numberOfQMReferences > 100)
				{
					/* erase all the map entries once the cache grows too large */
					mQueueManagersMap.clear();
					numberOfQMReferences = 0;
				}
			}
		}
		catch (Exception e)
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME, e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "Queue Manager Name: " + qmName);
		return qmName;
	}

	/* Return a cached or newly connected queue manager object for the given connection properties */
	public static Object getQueueManagerObject(Object mqjmsobject, Hashtable props)
	{
		String METHOD_NAME = CLASS_NAME + "getQueueManagerObject(mqjmsobject,props) ";

		Object qmgrObj = null;
		String qmObjectKey = null;

		/* Every CLEANUP_INTERVAL, cleanup the entries from cache */
		refreshCache();

		// A null mqjmsobject skips everything and returns null.
		if (mqjmsobject != null)
		{
			try
			{
				if (classLoader == null)
				{
					classLoader = mqjmsobject.getClass().getClassLoader();
					cls_MQQueueManager = Class.forName("com.ibm.mq.MQQueueManager", false, classLoader);
				}

				/*
				 * For local, binding is used and hence hostname and port cannot be fetched from the
				 * props; the queue manager is connected by name instead.
				 */

				String connectionMode = (String) props.get("TRANSPORT_MODE");

				// Binding mode connects by name only, keyed as "localhost|QM1" for a queue manager
				// named QM1.
				if (CAMQUtils.MQCONN_BINDING_MODE.equals(connectionMode))
				{
					if (constructor_BindingMQQueueManager == null)
					{
						constructor_BindingMQQueueManager = cls_MQQueueManager.getConstructor(new Class[] { String.class });
					}

					String qmName = (String) props.get("QUEUEMANAGER_NAME");
					qmObjectKey = "localhost|" + qmName;

					qmgrObj = tempQueueManagersMap.get(qmObjectKey);

					// A cached object is reused only while isConnected reports true. A stale
					// object is disconnected by that check but stays in the list until the next
					// refresh.
					if (qmgrObj == null || !isQueueManagerConnected(qmgrObj))
					{
						qmgrObj = constructor_BindingMQQueueManager.newInstance(new String[] { qmName });
						tempQueueManagersMap.put(qmObjectKey, qmgrObj);
						tempQueueManagersList.add(qmgrObj);
					}
				}
				else
				{
					if (constructor_MQQueueManager == null)
					{
						constructor_MQQueueManager = cls_MQQueueManager.getConstructor(new Class[] { String.class, Hashtable.class });
					}

					String hostname = String.valueOf(props.get("hostname"));
					String port = String.valueOf(props.get("port"));
					// Client mode keys on host and port, for example "mqhost|1414", and passes the
					// whole properties table to the constructor.
					qmObjectKey = hostname + "|" + port;


					qmgrObj = tempQueueManagersMap.get(qmObjectKey);

					if (qmgrObj == null || !isQueueManagerConnected(qmgrObj))
					{
						Object[] arg = new Object[2];
						arg[0] = new String("");
						arg[1] = props;

						qmgrObj = constructor_MQQueueManager.newInstance(arg);
						tempQueueManagersMap.put(qmObjectKey, qmgrObj);
						tempQueueManagersList.add(qmgrObj);
					}
				}
			}
			catch (Exception e)
			{
				MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME, e);
				// Failures are logged, not thrown. The key and the object are dropped from both
				// collections and the object is disconnected.
				tempQueueManagersMap.remove(qmObjectKey);
				tempQueueManagersList.remove(qmgrObj);
				disconnectQueueManager(qmgrObj);
			}
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "qmgrObj: " + qmgrObj);
		return qmgrObj;
	}


	/**
	 * Invokes isConnected, looked up on the superclass when the object is an MQSPIQueueManager,
	 * and caches that Method from the first class that asks. It returns false for null or any
	 * exception. When the object reports disconnected, it also calls disconnect on it.
	 */
	public static boolean isQueueManagerConnected(Object mqQueueManager)
	{
		String METHOD_NAME = CLASS_NAME + "isQueueManagerConnected(mqQueueManager) ";
		boolean connectedStatus = false;

		if (mqQueueManager != null)
		{
			Class mqQueueManagerClass = mqQueueManager.getClass();

			if (mqQueueManagerClass.getName().equals("com.ibm.mq.MQSPIQueueManager"))
			{
				mqQueueManagerClass = mqQueueManagerClass.getSuperclass();
			}

			try
			{
				if (mMQQueueManager_isConnected == null)
				{
					mMQQueueManager_isConnected = mqQueueManagerClass.getMethod("isConnected");
				}
				connectedStatus = Boolean.parseBoolean(mMQQueueManager_isConnected.invoke(mqQueueManager).toString());
				if (!connectedStatus)
				{
					disconnectQueueManager(mqQueueManager);
				}
			}
			catch (Exception e)
			{
				MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME, e);
			}
		}
		return connectedStatus;
	}

	/**
	 * Resolves disconnect the same way as isQueueManagerConnected. Errors are logged and
	 * swallowed, so callers in catch and finally blocks continue normally.
	 */
	public static void disconnectQueueManager(Object mqQueueManager)
	{
		String METHOD_NAME = CLASS_NAME + "disconnectQueueManager(mqQueueManager) ";

		if (mqQueueManager != null)
		{
			Class mqQueueManagerClass = mqQueueManager.getClass();

			if (mqQueueManagerClass.getName().equals("com.ibm.mq.MQSPIQueueManager"))
			{
				mqQueueManagerClass = mqQueueManagerClass.getSuperclass();
			}
			try
			{
				if (mMQQueueManager_disconnect == null)
				{
					mMQQueueManager_disconnect = mqQueueManagerClass.getMethod("disconnect");
				}
				mMQQueueManager_disconnect.invoke(mqQueueManager);
				mqQueueManager = null;
			}
			catch (Exception e)
			{
				MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME, e);
			}
		}
	}


	/**
	 * Every 24 hours it clears both maps and disconnects every kept object. It also applies the
	 * same over-100 rule to the per-object name cache, because getQMName may not be reached on a
	 * given call.
	 */
	private static void refreshCache()
	{
		if (System.currentTimeMillis() - cleanUpTimeStamp > CLEANUP_INTERVAL)
		{
			queueManagerNamesMap.clear();
			tempQueueManagersMap.clear();

			// Disconnecting before the list is cleared means no connection created by
			// getQueueManagerObject is dropped while still open.
			for (int i = 0; i < tempQueueManagersList.size(); i++)
			{
				disconnectQueueManager(tempQueueManagersList.get(i));
			}

			tempQueueManagersList.clear();
			cleanUpTimeStamp = System.currentTimeMillis();
		}

		if (numberOfQMReferences > 100)
		{
			mQueueManagersMap.clear();
			numberOfQMReferences = 0;
		}
	}
}
