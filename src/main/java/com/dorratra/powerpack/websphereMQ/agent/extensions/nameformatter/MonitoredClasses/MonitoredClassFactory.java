/*
 * Maps a fully qualified MQ class name to the PlaceHolder handler that extracts naming details
 * from instances of that class. defineVersion is meant to run before getMonitoredClass. It points
 * MQClassLoaderUtil at the monitored object's class loader, then probes for V7 and V6 marker
 * classes and records the results in static flags. Only the first call does any work.
 * getMonitoredClass reads the V7 flag to pick a V7 or older handler for the JMS session, sender,
 * connection consumer and producer classes. Until defineVersion has run, that flag is false and
 * the older handlers are returned.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7ConnectionConsumer;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7FacadeMessageListener;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7QueueSender;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7QueueSession;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7.CAMQ7WMQConsumerShadow;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;

public class MonitoredClassFactory {

	/**
	 * Static, so every factory instance and caller sees the same detection result once it is set.
	 */
	private static boolean mqV6API = false;
	private static boolean mqV7API = false;
	private static boolean versionDefined = false;
	
	public static void defineVersion(Object invocationObject) {
		if (!versionDefined) {
			// The classloader of the monitored object is used to load the MQ classes
			ClassLoader classloader = invocationObject.getClass().getClassLoader();

			// Must happen before the probes, because the handlers' reflective lookups depend on
			// the loader given here.
			MQClassLoaderUtil.initialize(classloader);
			
			// Determine the MQ libraries version that is available
			
			// Initially check if V7 libraries have been loaded
			try {
				// Passing false loads each class without running its static initializer. Both
				// classes must be loadable, or the ClassNotFoundException lands in the catch and
				// leaves the flag false.
				Class.forName("com.ibm.mq.jmqi.JmqiObject", false, classloader);
				Class.forName("com.ibm.mq.jms.MQRoot", false, classloader);
				mqV7API = true;
				MQPPLog.getLogger().debug(MQPPLog.getModule(), "***** MQ V7 libraries have been found *****");
			} catch (Exception e) {
				mqV7API = false;
				MQPPLog.getLogger().debug(MQPPLog.getModule(), "***** MQ V7 libraries have NOT been found *****");
			}

			
			// Now check if V6 libraries have been loaded
			try {
				// The V6 probe is skipped whenever V7 was found, so at most one flag ends up true.
				// For example, with both libraries on the class path, mqV7API is true and mqV6API
				// stays false.
				if (!mqV7AppearsToBePresent()) {					
					Class.forName("com.ibm.mq.MQSESSIONClient", false, classloader);
					Class.forName("com.ibm.mq.MQSESSIONServer", false, classloader);
					Class.forName("com.ibm.mq.jms.services.WASManager", false, classloader);
					mqV6API = true;
					MQPPLog.getLogger().debug(MQPPLog.getModule(), "***** MQ V6 libraries have been found *****");
				}
			} catch (Exception e) {
				mqV6API = false;
				MQPPLog.getLogger().debug(MQPPLog.getModule(), "***** MQ V6 libraries have NOT been found *****");
			}
			
			// Set even when neither library was found, so later calls never probe again, even with
			// a different class loader.
			versionDefined = true;
		}
	}
	
	public static boolean mqV6AppearsToBePresent() {
		return mqV6API;
	}

	
	public static boolean mqV7AppearsToBePresent() {
		return mqV7API;
	}
	
	/**
	 * Returns a new handler on each call because each handler keeps its names in its own fields.
	 * Matching uses exact String equality, and a null classname throws a NullPointerException.
	 */
	public PlaceHolder getMonitoredClass ( String classname )
	{
		if ( classname.equals("com.ibm.mq.jms.MQQueueSession") ||
		     classname.equals("com.ibm.mq.jms.MQTopicSession") ||
		     classname.equals("com.ibm.mq.jms.MQXASession") ||
		     classname.equals("com.ibm.mq.jms.MQXATopicSession") ||
		     classname.equals("com.ibm.mq.jms.MQXAQueueSession") ||
		     classname.equals("com.ibm.mq.jms.MQSession") )
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQQueueSession");
			
			// For example, "com.ibm.mq.jms.MQTopicSession" yields CAMQ7QueueSession when V7 was
			// detected and CAMQQueueSession otherwise.
			if (mqV7AppearsToBePresent()) {
				return new CAMQ7QueueSession();
			} else {
				return new CAMQQueueSession();
			}
		}
		else if ( classname.equals("com.ibm.mq.jms.MQQueueSender") ||
			      classname.equals("com.ibm.mq.jms.MQQueueReceiver") ||
			      classname.equals("com.ibm.mq.jms.MQTopicSubscriber") ||
			      classname.equals("com.ibm.mq.jms.MQTopicPublisher") ||
			      classname.equals("com.ibm.mq.jms.MQMessageConsumer"))
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQQueueSender");
			
			// All five consumer and producer names share one handler type per version.
			if (mqV7AppearsToBePresent()) {
				return new CAMQ7QueueSender();
			} else {
				return new CAMQQueueSender();
			}
		}
		else if ( classname.equals("com.ibm.mq.jms.MQSession$FacadeMessageListener") ||
				  classname.equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener") )
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQ7FacadeMessageListener");
			// Returned without checking the version flag, because only the V7 handler exists for
			// these listener classes.
			return new CAMQ7FacadeMessageListener();
		}
		else if ( classname.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow") ||
				  classname.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow") ||
				  classname.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow") )					
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQ7WMQConsumerShadow");
			// The consumer shadow classes likewise always get the V7 handler.
			return new CAMQ7WMQConsumerShadow();
		}
		else if ( classname.equals("com.ibm.mq.jms.MQConnectionConsumer") ) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQConnectionConsumer");
			
			if (mqV7AppearsToBePresent()) {
				return new CAMQ7ConnectionConsumer();
			} else {
				return new CAMQConnectionConsumer();
			}
		}
		else if ( classname.equals("com.ibm.mq.jms.MQMessageProducer") ) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: MQMessageProducer");
			
			// In V7, MQMessageProducer reuses the sender handler rather than a dedicated producer
			// handler.
			if (mqV7AppearsToBePresent()) {
				return new CAMQ7QueueSender();
			} else {
				return new CAMQMessageProducer();
			}
		}
		else if ( classname.equals("com.ibm.mq.jms.MQQueueAgentThread1Impl")  ||
				  classname.equals("com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread1Impl")) {					
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: MQQueueAgentThread1Impl");
			// Covers both the com.ibm.mq.jms name and the v6 name under com.ibm.msg.client, so
			// either package yields the same handler.
			return new CAMQQueueAgentThread1Impl();
		}
		else if ( classname.equals("com.ibm.mq.MQQueueManager") ||
				  classname.equals("com.ibm.mq.MQSPIQueueManager") ||
				  classname.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQQueueManager");
			// Regular, SPI and v6-internal queue manager classes are all handled the same way.
			return new CAMQQueueManager();
		}
		else if ( classname.equals("com.ibm.mq.MQQueue") ||
			  classname.equals("com.ibm.mq.MQSPIQueue") ||
			  classname.equals("com.ibm.mq.MQDestination") ||
              classname.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQQueue");
			return new CAMQQueue();
		}
		else if ( classname.equals("com.ibm.mq.MQDistributionList")){
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQDistributionList");
			return new CAMQDistributionList();
		}
		else if ( classname.equals("com.ibm.mq.MQProcess")){
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQProcess");
			return new CAMQProcess();
		}
		else if ( classname.equals("com.ibm.mq.MQManagedConnectionJ11") || 
				  classname.equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedConnectionJ11")) {
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQManagedConnectionJ11");
			return new CAMQManagedConnectionJ11();
		}
		else if ( classname.equals("com.ibm.mq.MQSESSIONClient") ){
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQSESSIONClient");
			// Matches only this exact client subclass; plain MQSESSION names fall through to the
			// next branch and get CAMQSESSION.
			return new CAMQSESSIONClient();
		}
		else if ( classname.equals("com.ibm.mq.MQSESSION") ||
				  classname.equals("com.ibm.msg.client.wmq.v6.base.internal.MQSESSION")) {		
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CAMQSESSION");
			return new CAMQSESSION();
		}
		else
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "MonitoredClassFactory:getMonitoredClass: CLASS NOT FOUND");			
			// Any unlisted class name yields null, so callers must check the result before using
			// it.
			return null;
		}
	}
}
