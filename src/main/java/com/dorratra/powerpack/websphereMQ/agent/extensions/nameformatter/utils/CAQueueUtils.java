/*
 * Decides whether an MQ queue is dynamic and reads queue, topic and destination names and integer
 * attributes from MQ and JMS objects through reflection. When the class loads, the static block
 * turns each property ending in "mq.dynamicqueues.regex" into a compiled pattern, keyed by queue
 * manager name, in a shared map. The object-based isDynamicQueue overloads first ask the queue
 * repositories for a QueueVO and fall back to matching that map. Reflective Method and Field
 * handles sit in static fields, looked up on first use and reused on every later call. The
 * attribute readers log failures at debug level and return -1 or null, while the name getters pass
 * exceptions to the caller.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.Kconstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * this class fetches the name of the dynamic queue
 */

public final class CAQueueUtils implements Kconstants 

{
  //Constants Used in this class scope
	private static final String CLASS_NAME = "CAQueueManagerUtils.";
	
	/**
	 * Open-option bit values; QUEUE_INQUIRE_SET combines two bits, 0x20 | 0x40 = 0x60, which is
	 * 96.
	 */
	public static final int QUEUE_INQUIRE = 0x00000020;
	public static final int QUEUE_INQUIRE_SET = 0x00000020 | 0x00000040;
	/**
	 * Definition-type values that the private isDynamicQueue(Object) accepts as dynamic.
	 */
	public static final int QUEUE_PERMANENT_DYNAMIC = 2;
	public static final int QUEUE_TEMPORARY_DYNAMIC = 3;
	
	/**
	 * Queue-type values that the private isDynamicQueue(Object) lets through to the
	 * definition-type check.
	 */
	public static final int QUEUE_TYPE_LOCAL = 1;
	public static final int QUEUE_TYPE_CLUSTER = 7;   
	
	
	/**
	 * Reflective handle caches. Each stays null until its method first needs it and is then
	 * resolved from that call's object class, so later calls reuse a handle bound to the first
	 * class seen.
	 */
	private static Method mMQQueue_getQueueType = null;
    private static Method mMQQueue_getDefinitionType = null;
    private static Method mMQManagedObject_getInt = null;
    private static Method mMQManagedObject_getAttributeString = null;
    
    /**
     * Handles for the v6 internal MQ classes, kept apart so that a handle resolved on one class
     * hierarchy is not invoked on the other.
     */
    private static Method mMQQueue6_getQueueType = null;
    private static Method mMQQueue6_getDefinitionType = null;
    private static Method mMQManagedObject6_getInt = null;
    private static Method mMQManagedObject6_getAttributeString = null;
    
    private static Field fMQManagedObject_openOptions = null;
    private static Field fMQManagedObject6_openOptions = null;
    private static Method mJmsDestinationImpl_getQueueName = null;
    private static Method mwmqDestination_getName = null;
    private static Method mJMSMQQueue_getBaseQueueName = null;
    private static Method mJMSTopic_getBaseTopicName = null;
    private static Method mJmsDestinationImpl_getTopicName = null;
    
    /**
     * Maps a queue manager name, exactly as cut from the property key, to its compiled queue-name
     * Pattern; filled only by loadRemoteDynamicQueuesList.
     */
    public static Map remoteDynamicQueuesRegexMap = new HashMap();
    /**
     * Field chain walked by getActivationSpecDestinationName, cached in the order the walk
     * resolves it.
     */
    private static Field sDelegate = null;
    private static Field sProviderSession = null;
    private static Field sAsfDestination = null;
    private static Field sProperties = null;
    private static Method mGetDestination = null;
    
    /**
     * Field chain walked by getActivationSpecDestinationQueueName, cached in the order the walk
     * resolves it.
     */
    private static Field sCommonSess = null;
    private static Field sConnection = null;
    private static Field sExceptionListenerProxy = null;
    private static Field sListener = null;
    private static Field sDestination = null;
    private static Method mgetDestinationQueue = null;
    private static MQProperties mqProps = null;
	/**
	 * Runs once at class load, so the regex map is filled before any caller can use the name-based
	 * checks.
	 */
	static
	{
		loadRemoteDynamicQueuesList();
	}							

	//Load all the dynamic queue regex info provided by the user
	private static void loadRemoteDynamicQueuesList()
	{   
		// If no property set is available the map stays empty, and every regex lookup in
		// isDynamicQueue(String, String) then returns false.
		mqProps = MQProperties.instance(MQPPLog.getLogger());
		if(mqProps == null)
			return;
	    // The try block is inside the loop, so one malformed key or regex is logged and skipped
	    // while the remaining properties are still read.
	    for (Enumeration e = mqProps.propertyNames(); e.hasMoreElements();) 
	    {
	    	try
	    	{
	    		String prop = e.nextElement().toString();
	    		int index = prop.indexOf("mq.dynamicqueues.regex");
	    		if(prop.endsWith("mq.dynamicqueues.regex"))
		    	{
	    			// Drops the separator before the suffix: for "QM1.mq.dynamicqueues.regex",
	    			// index is 4 and substring(0, 3) gives "QM1". A key that is only the suffix
	    			// gives index 0, so substring(0, -1) throws and the catch below handles it.
	    			String qmName = prop.substring(0, index - 1);
		    		String queueRegex = mqProps.getProperty(prop);		    		
		    		// Entries with a blank queue manager name or a blank regex are ignored instead
		    		// of stored.
		    		if(qmName != null && qmName.trim().length() != 0 && queueRegex != null && queueRegex.trim().length() != 0)
		    		{
		    			// Compiling here means a bad regex fails once at load time rather than on
		    			// every lookup; a duplicate queue manager name keeps the last pattern put.
		    			Pattern queuePattern = Pattern.compile(queueRegex); 
			    		remoteDynamicQueuesRegexMap.put(qmName, queuePattern);
		    		} 
		    	}
	    	}	    	
	    	catch(IndexOutOfBoundsException iofb)
		    {
	    		MQPPLog.getLogger().debug("CAQueueUtils:loadRemoteDynamicQueuesList:Exception "+iofb.getMessage());		    	
		    }
	    	catch(PatternSyntaxException pse)
	    	{
	    		MQPPLog.getLogger().debug("CAQueueUtils:loadRemoteDynamicQueuesList:Exception "+pse.getMessage());
	    	}   		
	    }	  	    
	  }
	
	//@param qmName
	//@param queueName
	//@return boolean which indicates whether given combination is of regex
	public static boolean isDynamicQueue(String qmName, String queueName)
	{
		boolean isDynamic = false;
		try
		{
			
			// Blank or null input never matches, so it returns false without touching the map.
			if(qmName == null || qmName.trim().length() == 0 || queueName == null || queueName.trim().length() == 0)
			{
				return isDynamic;		
			}
			// The key is trimmed for lookup while stored keys are untrimmed, so a key with
			// surrounding spaces in the property name is never found.
			Pattern queueRegexPattern = (Pattern)remoteDynamicQueuesRegexMap.get(qmName.trim());
			if(queueRegexPattern ==null)
			{
				return isDynamic;	
			}
			// matches() needs the whole trimmed name to fit. For example, "AMQ\\..*" matches
			// "AMQ.5A3" but not "X.AMQ.5A3".
			Matcher matcher = queueRegexPattern.matcher(queueName.trim());
			isDynamic = matcher.matches();
			return isDynamic;
		}
		catch(PatternSyntaxException pse)
		{
			MQPPLog.getLogger().debug("CAQueueUtils:isDynamicQueue:Exception "+pse.getMessage());
		}
		return isDynamic;
	}
	
	//@param mqObject 
	//@param queuename
	//@return boolean which indicates whether given mqObject is of  Dynamic Queue	
	public static boolean isDynamicQueue(Object mqObject, String queuename)
	{
		boolean isDynamic = false;
		String qmName = "";
		if(mqObject != null)
		{
			QueueVO qVO = null;
			String mqObjectClassName = mqObject.getClass().getName();
			if(mqObjectClassName.equals("com.ibm.mq.MQQueue") || mqObjectClassName.equals("com.ibm.mq.MQSPIQueue") || mqObjectClassName.equals("com.ibm.mq.MQDestination") || mqObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
			{								
				qVO = QueueRepository.getQueueVO(mqObject, queuename);
				qmName = qVO.getQmName();
			}
			else if(mqObjectClassName.equals("com.ibm.mq.MQQueueManager") || mqObjectClassName.equals("com.ibm.mq.MQSPIQueueManager") || mqObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager"))
			{									
				qVO = QueueManagerRepository.getQueueVO(mqObject, queuename);
				qmName = qVO.getQmName();
			}
			// A dynamic flag from the repository wins; otherwise the queue manager name it
			// reported is checked against the user-supplied regex map.
			if(qVO != null && qVO.isDynamic())
				isDynamic = true;
			if(!isDynamic)
				isDynamic = isDynamicQueue(qmName, queuename);			
			
		}		
		return isDynamic;
	}
	
	//@param jmsDestinationObject 
	//@param queuename
	//@return boolean which indicates whether given destination object is of  Dynamic Queue	
	public static boolean isJMSDynamicQueue(Object jmsDestinationObject, String queuename, Hashtable properties)
	{
		boolean isDynamic = false;
		String qmName = "";
		if(jmsDestinationObject != null)
		{
			String mqObjectClass = jmsDestinationObject.getClass().getName();
			QueueVO qVO = null;			
			if(mqObjectClass.equals("com.ibm.mq.jms.MQQueue") || mqObjectClass.equals("com.ibm.mq.jms.MQDestination") || mqObjectClass.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl") )
			{							 								
				qVO = QueueRepository.getQueueVO(jmsDestinationObject, queuename, properties);
				qmName = qVO.getQmName();
			}
			// With an unlisted destination class, qVO stays null and qmName stays "", so the regex
			// check also returns false.
			if(qVO != null && qVO.isDynamic())
				isDynamic = true;
			if(!isDynamic)
				isDynamic = isDynamicQueue(qmName, queuename);
		}
		return isDynamic;		
	}
	
	
	//@param queue
	//@return boolean which indicates whether queue is of Dynamic Queue	
	private static boolean isDynamicQueue(Object queue)
	{
		Class queueClass = queue.getClass();
		boolean isDynamic = false;
        try
        {
            if (queueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
            {
                if (CAQueueUtils.mMQQueue6_getQueueType == null)
                    CAQueueUtils.mMQQueue6_getQueueType = queueClass.getMethod("getQueueType");
                // Both getters are expected to return an Integer; a different type raises
                // ClassCastException, which the catch below turns into a false result.
                int mqcQueuetype = ((Integer)CAQueueUtils.mMQQueue6_getQueueType.invoke(queue)).intValue();
                if (mqcQueuetype == QUEUE_TYPE_LOCAL || mqcQueuetype == QUEUE_TYPE_CLUSTER)
                { 
                	if (CAQueueUtils.mMQQueue6_getDefinitionType == null)
                        CAQueueUtils.mMQQueue6_getDefinitionType = queueClass.getMethod("getDefinitionType");
                    int mqcDynamic = ((Integer)CAQueueUtils.mMQQueue6_getDefinitionType.invoke(queue)).intValue();
                    if (mqcDynamic == QUEUE_PERMANENT_DYNAMIC || mqcDynamic == QUEUE_TEMPORARY_DYNAMIC)
                    { 
                    		isDynamic = true;                  
                    }
                }
            }
            else
            {
                if (CAQueueUtils.mMQQueue_getQueueType == null)
                    CAQueueUtils.mMQQueue_getQueueType = queueClass.getMethod("getQueueType");
                int mqcQueuetype = ((Integer)CAQueueUtils.mMQQueue_getQueueType.invoke(queue)).intValue();
                if (mqcQueuetype == QUEUE_TYPE_LOCAL || mqcQueuetype == QUEUE_TYPE_CLUSTER)
                { 
                	if (CAQueueUtils.mMQQueue_getDefinitionType == null)
                        CAQueueUtils.mMQQueue_getDefinitionType = queueClass.getMethod("getDefinitionType");
                    int mqcDynamic = ((Integer)CAQueueUtils.mMQQueue_getDefinitionType.invoke(queue)).intValue();
                    if (mqcDynamic == QUEUE_PERMANENT_DYNAMIC || mqcDynamic == QUEUE_TEMPORARY_DYNAMIC)
                    { 
                    		isDynamic = true;                  
                    }
                }
            }       
        }
        catch (Exception e)
        {
        	 MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAQueueUtils:getDynamicQueue:Exception: "+e.getMessage());            
             MQPPLog.getLogger().debug(e);
        }
        return isDynamic;
	}
	
	//@param jmsDestinationObject
	//@return String queueName (MQDestination or JmsDestinationImpl)
	public static String getDestinationQueueName(Object jmsDestinationObject) throws Exception  
    {          
    	String queueName = "";            	    	  	   
    	if(mJmsDestinationImpl_getQueueName == null)    	
        	mJmsDestinationImpl_getQueueName = jmsDestinationObject.getClass().getMethod("getQueueName");            	             
        queueName = (String)mJmsDestinationImpl_getQueueName.invoke(jmsDestinationObject);                        	    
     	return queueName == null?"":queueName.trim();
    }
	
	//@param wmqDestinationObject
	//@return String queueName (wmqDestination)    
	public static String getWMQDestinationName(Object wmqDestinationObject) throws Exception
	{    	        
		String queueName = "";  
		if( mwmqDestination_getName == null)
			mwmqDestination_getName = wmqDestinationObject.getClass().getMethod("getName");            	             
		queueName = (String)mwmqDestination_getName.invoke(wmqDestinationObject);                                        
		return queueName == null?"":queueName.trim();
	}
	
	//@param jmsDestinationObject
	//@return String topicName (MQDestination or JmsDestinationImpl)
	public static String getDestinationTopicName(Object jmsDestinationObject) throws Exception
	{    	  
		String topicName = "";   
		if(mJmsDestinationImpl_getTopicName == null)
			mJmsDestinationImpl_getTopicName = jmsDestinationObject.getClass().getMethod("getTopicName");            	             
		topicName = (String)mJmsDestinationImpl_getTopicName.invoke(jmsDestinationObject);            
		return topicName == null?"":topicName.trim();
	}
	
	//@param jmsMQQueueObject
	//@return String queueName (JMSMQQueue)
	public static String getJMSBaseQueueName(Object jmsMQQueueObject) throws Exception
	{    	    	 
		String queueName = "";    
		if( mJMSMQQueue_getBaseQueueName == null)
			mJMSMQQueue_getBaseQueueName = jmsMQQueueObject.getClass().getMethod("getBaseQueueName");                            	             
		queueName = (String)mJMSMQQueue_getBaseQueueName.invoke(jmsMQQueueObject);        
		return queueName == null?"":queueName.trim();
	}
	
	//@param jmsMQTopicObject
	//@return String topicName (JMSMQTopic)
	public static String getJMSBaseTopicName(Object jmsMQTopicObject) throws Exception
	{    	   
		String topicName = "";        
		if(mJMSTopic_getBaseTopicName == null)
			mJMSTopic_getBaseTopicName = jmsMQTopicObject.getClass().getMethod("getBaseTopicName");                            	             
		topicName = (String)mJMSTopic_getBaseTopicName.invoke(jmsMQTopicObject);              
		return topicName == null?"":topicName.trim();
	}
	
	//@param mqQueue
	//@return definition definition(type) of given queue object
	public static int getQueueDefinitionType(Object mqQueue)
    {
    	final String METHOD_NAME = "getQueueDefinitionType(mqQueue) ";
        int definitionType = -1;
        if (mqQueue == null)
            return definitionType;
        try
        {
        // Starts at the direct superclass and steps past the MQQueue and MQDestination levels, so
        // getDeclaredMethod is called on the managed-object class that is meant to declare getInt.
        Class mqQueueSuperClass = mqQueue.getClass().getSuperclass();
        if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQQueue"))
            mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
        if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQDestination"))
            mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
        if (mqQueueSuperClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject"))
        {
	            if (mMQManagedObject6_getInt == null)
	            {
	                // getDeclaredMethod finds non-public methods too, and the handle is passed
	                // through MQClassLoaderUtil.accessible before it is cached.
	                mMQManagedObject6_getInt = MQClassLoaderUtil.accessible(mqQueueSuperClass.getDeclaredMethod("getInt", new Class[] {int.class}));
	            }
	            // Reads integer attribute selector 7 through getInt(int); the result is unboxed
	            // from the returned Integer.
	            definitionType = ((Integer)mMQManagedObject6_getInt.invoke(mqQueue, new Object[] { new Integer(
	                7) })).intValue();
	        }	        
	        else
	        {	            
	            if (mMQManagedObject_getInt == null)
	            {
	                mMQManagedObject_getInt = MQClassLoaderUtil.accessible(mqQueueSuperClass.getDeclaredMethod("getInt", new Class[] {int.class}));
	            }
	            definitionType = ((Integer)mMQManagedObject_getInt.invoke(mqQueue, new Object[] { new Integer(
	                7) })).intValue();
	        }
        
        }
        catch(Exception e)
        {
        	 MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + METHOD_NAME, e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + METHOD_NAME + "definitionType " + definitionType);
        return definitionType;
    }
	
	//@param mqQueue
	//@return queue type of given queue oject
	public static int getQueueType(Object mqQueue)
    {
    	final String METHOD_NAME = "getQueueType(mqQueue) ";
        int queueType = -1;
        if (mqQueue == null)
            return queueType;
        try
        {
        Class mqQueueSuperClass = mqQueue.getClass().getSuperclass();
        if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQQueue"))
            mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
        if (mqQueueSuperClass.getName().equals("com.ibm.mq.MQDestination"))
            mqQueueSuperClass = mqQueueSuperClass.getSuperclass();
        if (mqQueueSuperClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject"))
	        {
	            if (mMQManagedObject6_getInt == null)
	            {
	                mMQManagedObject6_getInt = MQClassLoaderUtil.accessible(mqQueueSuperClass.getDeclaredMethod("getInt", new Class[] {int.class}));
	            }
	            queueType = ((Integer)mMQManagedObject6_getInt.invoke(mqQueue, new Object[] { new Integer(
	                    20) })).intValue();
	        }
        
	        else
	        {
	            if (mMQManagedObject_getInt == null)
	            {
	                mMQManagedObject_getInt = MQClassLoaderUtil.accessible(mqQueueSuperClass.getDeclaredMethod("getInt", new Class[] {int.class}));
	            }
	            queueType = ((Integer)mMQManagedObject_getInt.invoke(mqQueue, new Object[] { new Integer(
	                    20) })).intValue();
	        }    
        }
        catch(Exception e)
        {
        	 MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + METHOD_NAME, e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + METHOD_NAME + "queueType " + queueType);
        return queueType;
    }
	
	//@param mqQueue
	//@return returns the open options of given queue onject
	public static int getQueueOpenOptions(Object mqQueue)
    {     
		final String METHOD_NAME = "getQueueOpenOptions(mqQueue) ";
        int qOpenOptions = -1;
        if (mqQueue == null)
            return qOpenOptions;
        try
        {
        
        Class mqQueueClass = mqQueue.getClass();
        if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
        {
            if (fMQManagedObject6_openOptions == null)
                fMQManagedObject6_openOptions = mqQueueClass.getField("openOptions");
            // Field.get boxes an int field as an Integer, so the cast and intValue give the raw
            // option bits, such as 96 for inquire plus set.
            qOpenOptions = ((Integer)fMQManagedObject6_openOptions.get(mqQueue)).intValue();
        }
        
        else
        {
            if (fMQManagedObject_openOptions == null)
                fMQManagedObject_openOptions = mqQueueClass.getField("openOptions");            
            qOpenOptions = ((Integer)fMQManagedObject_openOptions.get(mqQueue)).intValue();
        }
        }
        catch(Exception e)
        {
        	MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + METHOD_NAME, e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + METHOD_NAME + "qOpenOptions " + qOpenOptions);
        return qOpenOptions;
    }
	
	//@param mqQueue
	//@return name of the queue which is attribute of the given queue object w.r.t base queue
	public static String getBaseQueueName(Object mqQueue)
    {
    	final String METHOD_NAME = "getBaseQueueName(mqQueue) ";
        String baseQName = null;
        if (mqQueue == null)
            return baseQName;
        try
        {
        Class mqQueueClass = mqQueue.getClass();
        if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
        {
            // Each branch fills only its own handle field, so a later call in the same branch
            // reuses the handle resolved on its first call.
            if (CAQueueUtils.mMQManagedObject_getAttributeString == null)
                CAQueueUtils.mMQManagedObject_getAttributeString = mqQueueClass.getMethod("getAttributeString",
                    new Class[] { int.class, int.class });
            baseQName = ((String)CAQueueUtils.mMQManagedObject_getAttributeString.invoke(mqQueue, new Object[] {
                new Integer(2002), new Integer(48) })).trim();
        }
        
        else
        {
            if (CAQueueUtils.mMQManagedObject6_getAttributeString == null)
                CAQueueUtils.mMQManagedObject6_getAttributeString = mqQueueClass.getMethod("getAttributeString",
                    new Class[] { int.class, int.class });
            baseQName = ((String)CAQueueUtils.mMQManagedObject6_getAttributeString.invoke(mqQueue, new Object[] {
                new Integer(2002), new Integer(48) })).trim(); 
            
        }
        }
        catch(Exception e)
        {
        	MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + METHOD_NAME, e);
        }
        MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + METHOD_NAME + "baseQName " + baseQName);
        return baseQName;
    }

	
	//@param jmsObject
	//@return name of the destination
	public static String getActivationSpecDestinationName(Object jmsObject) 
	{
		String fQueueName = null;
		try 
		{
			// Because jmsObject is dereferenced inside the try, a null argument only leads to a
			// logged debug message and a null result.
			Class jmsObjectclass = jmsObject.getClass().getSuperclass();			
			if (sDelegate == null) 
			{
				sDelegate = MQClassLoaderUtil.accessible(jmsObjectclass.getDeclaredField("delegate"));
			}
			// Each link is read from the object returned by the previous step; a null anywhere in
			// the chain raises an exception, which is caught so the method returns null.
			Object delegateObject = sDelegate.get(jmsObject);
			if (sProviderSession == null) 
			{
				sProviderSession = MQClassLoaderUtil.accessible(delegateObject.getClass().getDeclaredField("providerSession"));				
			}
			Object providerSessionObject = sProviderSession.get(delegateObject);
			if (sAsfDestination == null) 
			{
				sAsfDestination = MQClassLoaderUtil.accessible(providerSessionObject.getClass().getDeclaredField("asfDestination"));				
			}
			Object asfDestinationObject = sAsfDestination.get(providerSessionObject);
			if (sProperties == null) 
			{
				sProperties = MQClassLoaderUtil.accessible(asfDestinationObject.getClass().getDeclaredField("properties"));				
			}
			Object propertiesObject = sProperties.get(asfDestinationObject);
			if (mGetDestination == null) 
			{
				mGetDestination = propertiesObject.getClass().getMethod("getBaseQueueName");				
			}
			fQueueName =  (String) mGetDestination.invoke(propertiesObject);
		}
		catch (Exception e) 
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME+"getActivationSpecDestinationName", e);			
		} 		
		return fQueueName;
	}
	
	//@param jmsObject
	//@return name of the queue for incoming messages
	public static String getActivationSpecDestinationQueueName(Object jmsObject)
	{
		String fQueueName = null;
		try
		{
			Class jmsObjectclass = jmsObject.getClass();
			if (sCommonSess == null)
			{
				// Field handles are resolved from the runtime class of each intermediate object on
				// first use, so later calls assume every link has the same classes as on that
				// first call.
				sCommonSess = MQClassLoaderUtil.accessible(jmsObjectclass.getDeclaredField("commonSess"));
			}
			Object commonSessObject = sCommonSess.get(jmsObject);
			if (sConnection == null)
			{
				sConnection = MQClassLoaderUtil.accessible(commonSessObject.getClass().getDeclaredField("connection"));
			}
			Object connectionObject = sConnection.get(commonSessObject);
			if (sExceptionListenerProxy == null)
			{
				sExceptionListenerProxy = MQClassLoaderUtil.accessible(connectionObject.getClass().getDeclaredField("exceptionListenerProxy"));
			}			
			Object exceptionListenerProxyObject = sExceptionListenerProxy.get(connectionObject);
			if (sListener == null)
			{
				sListener = MQClassLoaderUtil.accessible(exceptionListenerProxyObject.getClass().getDeclaredField("eListener"));
			}
			Object eListenerObject = sListener.get(exceptionListenerProxyObject);
			if (sDestination == null)
			{
				sDestination = MQClassLoaderUtil.accessible(eListenerObject.getClass().getDeclaredField("theDestination"));
			}
			Object theDestinationObject = sDestination.get(eListenerObject);
			if (mgetDestinationQueue == null)
			{
				mgetDestinationQueue = theDestinationObject.getClass().getMethod("getBaseQueueName");
			}
			// Returns the name untrimmed, and null if any step fails, since the catch below only
			// logs at debug level.
			fQueueName = (String)mgetDestinationQueue.invoke(theDestinationObject);
		}
		catch (Exception e)
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), CLASS_NAME + "getActivationSpecDestinationqueueName", e);
		}
		return fQueueName;
	}
}
