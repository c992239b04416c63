/*
 * Fills {server} and {program} placeholders in metric name templates with values read from the
 * request passed as the first invocation parameter. INameFormatter_format finds the placeholders
 * and asks getPropertiesHashMap for a map of server, program, transaction, channel and commarea.
 * That map is built once by reflecting on the request's declared fields and then cached in the
 * InvocationData, so later lookups for the same invocation reuse it. Thread-local fields cache the
 * request class and a channel constructor per thread. Any failure while reading the request leaves
 * "UNKNOWN" in the name.
 */
package com.dorratra.powerpack.sysview.ctgtracer.eci;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/** 
 * Purpose:
 * This class should format strings with a {server} or {program} placeholder by replacing
 * the placeholder with the corresponding server and program names specified in the EciRequest.
 * If the parameters of the EciRequest cannot be inspected, the placeholders are replaced
 * with "UNKNOWN".
 *  we have to catch all exceptions here that may occur when inspecting the type and contents of the parameter.!
 */
public class JavaGatewayNameFormatter implements INameFormatter
{
	public static final String kTransactionNameParameterKey = "Transaction Name";
	public static final String kProgramNameParameterKey = "Program Name";
	public static final String kCTGServerNameParameterKey = "CTG Server Name";

	public static final String kChannelFieldKey = "channel";
	public static final String kCommareaFieldKey = "Commarea";
	
	/**
	 * Default for both placeholders whenever the properties cannot be read.
	 */
	private static String NAME_FOR_UNKNOWN = "UNKNOWN";
	
	/**
	 * The properties map is cached in the InvocationData under this key; see getPropertiesHashMap.
	 */
	private static final String kJavaGatewayFlowHashmapKey = "JavaGatewayFlowHashMap";

	private static final String kUndefinedServerName = "UNDEFINED";
	private static final String kDefaultTransactionID = "CSMI";
	
    private static final String kChannelClassKey = "com.ibm.ctg.client.Channel"; 

	private static final String kServerFieldKey = "Server";
	private static final String kTransidFieldKey = "Transid";
	
    protected final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    
    
    /**
     * Each thread reuses its own builder, so concurrent format calls never share a buffer.
     */
    private static ThreadLocal NameFormatterBuilder = new ThreadLocal() 
    {
        @Override
        protected Object initialValue() 
        {
            return new WilyStringBuilder();
        }
    };
    
    /**
     * Starts as null on each thread; loadChannelConstructor fills it on first use.
     */
    private static final ThreadLocal<Constructor<?>> threadSpecificChannelConstructor = new ThreadLocal<Constructor<?>>()
    {
    	@Override
    	protected Constructor<?> initialValue()
    	{
    		return null;
    	}
    };
    
    public static Constructor<?> getChannelConstructor()
    {
    	return threadSpecificChannelConstructor.get();
    }

    public static Constructor<?> loadChannelConstructor(Object eciRequest)
    throws SecurityException, NoSuchMethodException, ClassNotFoundException, NoClassDefFoundError
    {
    	Constructor<?> channelConstructor = getChannelConstructor();
    	// Only the first call on a thread does the lookup; later calls return the cached
    	// constructor.
    	if (channelConstructor == null) // channel class has not been loaded yet
    	{
            // get class of channel object
            ClassLoader classLoader = null;
            classLoader = eciRequest.getClass().getClassLoader();
            // Changes the current thread's context class loader to the request's loader before the
            // class is loaded through that loader.
            Thread.currentThread().setContextClassLoader(classLoader);
			Class<?> classOfChannel = classLoader.loadClass(kChannelClassKey);
			// Picks the public constructor that takes a single String.
			channelConstructor = classOfChannel.getConstructor(String.class);
			threadSpecificChannelConstructor.set(channelConstructor);
    	}
    	return channelConstructor;
    }

	/**
	 * The class of the last request seen on each thread is kept, and replaced when a request of a
	 * different class arrives on that thread.
	 */
	private static final ThreadLocal<Class<? extends Object>> threadSpecificClassOfEciRequest = new ThreadLocal<Class<? extends Object>>()
	{
		@Override
		protected Class<? extends Object> initialValue()
		{
			return null;
		}
	};
	
	public static Class<? extends Object> getClassOfEciRequest()
	{
		return threadSpecificClassOfEciRequest.get();
	}
	
	public static Class<? extends Object> loadClassOfEciRequest(Object eciRequest)
	{
		Class<? extends Object> classOfEciRequest = getClassOfEciRequest();
		// A null cache or a request of a different class both differ from the current class, so
		// the cache is replaced; either way the request's own class is returned.
		if (classOfEciRequest != eciRequest.getClass()) // class of EciRequest not set yet or changed
		{
            classOfEciRequest = eciRequest.getClass();
			threadSpecificClassOfEciRequest.set(classOfEciRequest);
		}
		return classOfEciRequest;
	}
	
	private static final char[] kServerNamePlaceHolder  = "{server}".toCharArray();
	private static final char[] kProgramNamePlaceHolder = "{program}".toCharArray();
	
	private static final String kListSystems = "LISTSYSTEMS";
	private static final String kEciCommit   = "ECI_COMMIT";
	private static final String kFrontendsCategoryPrefix = "Frontends|";
	
    // Let's use the maximum number of servers field to determine if there was a LISTSYSTEM call !
    private static final String kMaxNumServersFieldKey = "maxNumServers";

	// Let's use the extend mode field to determine if there was a ECI_COMMIT !
    private static final String kExtendModeField = "Extend_Mode";
    
    private static final String kProgramField = "Program";

	private static final String kUnknownTransaction = "UNKNOWN TRANSACTION";

    
    public JavaGatewayNameFormatter(IAgent agent)
    {
        fFeedback = agent.IAgent_getModuleFeedback();
        fLocalizer = agent.IAgent_getStringLocalizer();
    }
    
    public String INameFormatter_format(String nameTemplate, InvocationData invocationData)
    {
    	// A null template is returned unchanged.
    	if (nameTemplate == null)
    	{
    		return nameTemplate;
    	}

        WilyStringBuilder bldr = (WilyStringBuilder)NameFormatterBuilder.get();
        bldr.setString(nameTemplate);

        // Each index is -1 when the template has no such placeholder.
        int serverNameIndex = bldr.indexOf(kServerNamePlaceHolder);
        int programNameIndex = bldr.indexOf(kProgramNamePlaceHolder);

        String serverName = NAME_FOR_UNKNOWN;
        String programName = NAME_FOR_UNKNOWN;
        try
        {
        	// Request fields are read only when at least one placeholder is present.
        	if( (serverNameIndex >= 0) || (programNameIndex >= 0) )
        	{
        		Map<String, Object> propertiesMap = (Map<String, Object>)getPropertiesHashMap(invocationData);
        		if (propertiesMap != null)
        		{
        			if (serverNameIndex >= 0)
        			{
        				// A missing or failing lookup leaves the "UNKNOWN" default, because any
        				// exception from the map building is caught below.
        				serverName = (String)propertiesMap.get(kCTGServerNameParameterKey);
        			}
        			if (programNameIndex >= 0)
        			{
        				programName = (String)propertiesMap.get(kProgramNameParameterKey);
        			}
        		}
        	}
        }	
        catch (Exception ex)
        {
            // I'm ignoring these exceptions, ref. header comment !
        }

        // When program comes after server, it is replaced first so the earlier server index stays
        // valid. Example: "B|{server}|{program}" has server at 2 and program at 11; program is
        // replaced at 11..20, then server at 2..10.
        if( (programNameIndex >= 0) && (programNameIndex>serverNameIndex) )
        {
        	bldr = bldr.replace(programNameIndex, programNameIndex + kProgramNamePlaceHolder.length, programName);
        	
        	if(serverNameIndex >= 0)
        	{
                bldr = bldr.replace(serverNameIndex, serverNameIndex + kServerNamePlaceHolder.length, serverName);        		
        	}
        }
        else
        {
        	// In this branch program is absent or comes before server, so replacing server first
        	// never moves the program index.
        	if(serverNameIndex >= 0)
        	{
                bldr = bldr.replace(serverNameIndex, serverNameIndex + kServerNamePlaceHolder.length, serverName);        		
        	}
        	if(programNameIndex >= 0)
        	{
                bldr = bldr.replace(programNameIndex, programNameIndex + kProgramNamePlaceHolder.length, programName);
        	}
        }
        // Interned so that repeated names for the same request give the same String instance.
        return bldr.toString().intern();
    }
    
    /**
     * @return Returns the fFeedback.
     */
    protected IModuleFeedbackChannel getFeedback()
    {
        return fFeedback;
    }

    /**
     * @return Returns the fLocalizer.
     */
    public IStringLocalizer getFLocalizer()
    {
        return fLocalizer;
    }

    public static Map<String, Object> getPropertiesHashMap(InvocationData invocationData) throws Exception
    {
		// A map already stored on this invocation is returned without reflecting again.
		HashMap<String, Object> propertiesHashMap = (HashMap) invocationData.get(kJavaGatewayFlowHashmapKey);
		if (propertiesHashMap != null)
		{
			return propertiesHashMap;
		}
		
		// The request is taken from the first invocation parameter; a null here throws when its
		// class is read.
		Object eciRequest = invocationData.getInvocationParameterAsObject(0);
		Class<? extends Object> classOfEciRequest = loadClassOfEciRequest(eciRequest);
		
		// Reflection calls are only possible if the com.ibm.ctg.client.* classes could be loaded ...

		Object channel = null;
		try
		{
		    // A missing channel field, or a class that cannot be loaded for it, leaves the channel
		    // null instead of failing.
		    channel = classOfEciRequest.getDeclaredField(kChannelFieldKey).get(eciRequest);
        }
        catch (NoSuchFieldException nsfe)
        {
            ;
        }
        catch (NoClassDefFoundError t)
        {
            channel = null;
        }

		// Unlike channel, missing Commarea, Server or Transid fields throw out of this method to
		// the caller.
		Object commarea = classOfEciRequest.getDeclaredField(kCommareaFieldKey).get(eciRequest);
		
		String serverName = NAME_FOR_UNKNOWN;
		String programName = NAME_FOR_UNKNOWN;
		String transactionName = NAME_FOR_UNKNOWN;

		HashMap<String, Object> eciRequestProperties = new HashMap<String, Object>(); // propertiesHashMap is still null here !
	    serverName = (String)classOfEciRequest.getDeclaredField(kServerFieldKey).get(eciRequest);
		
	    // A null server field is stored as "UNDEFINED", not "UNKNOWN".
	    if (serverName == null)
        {
	        serverName = kUndefinedServerName;
        }
	    
	    // Read from the invocation again rather than from the class cached above.
	    programName = extractProgramName(invocationData);
	    transactionName = (String)classOfEciRequest.getDeclaredField(kTransidFieldKey).get(eciRequest);
		// A null or empty transaction id falls back to "CSMI".
		if ((transactionName == null) || (transactionName.length() == 0))
		{
			transactionName = kDefaultTransactionID;
		}

		eciRequestProperties.put(kProgramNameParameterKey, programName);
		eciRequestProperties.put(kCTGServerNameParameterKey, serverName);
		eciRequestProperties.put(kTransactionNameParameterKey, transactionName);
		eciRequestProperties.put(kChannelFieldKey,channel);
		eciRequestProperties.put(kCommareaFieldKey,commarea);
		// Caches the five entries on the invocation so later format calls reuse them.
		invocationData.put(kJavaGatewayFlowHashmapKey, eciRequestProperties);
		
		return eciRequestProperties;
    }

    /**
     * Decides what the request does from its fields: "LISTSYSTEMS" when maxNumServers is above
     * zero, else "ECI_COMMIT" when Extend_Mode equals the request's ECI_COMMIT field, else the
     * Program field. A null program, or any exception on the way, gives "UNKNOWN TRANSACTION".
     */
    private static String extractProgramName(InvocationData data)
    {
		String result = kUnknownTransaction; // program is requested but unknown
    	
	    try
	    {
	    	Object eciRequest = data.getInvocationParameterAsObject(0);
			Class<? extends Object> classOfEciRequest = (Class<? extends Object>) eciRequest.getClass();
	
			// Checked first, so a positive server count wins even if the extend mode also matches
			// the commit value.
			if (classOfEciRequest
					       .getDeclaredField(kMaxNumServersFieldKey)
					       .getLong(eciRequest) > 0)
	    	{
				result = kListSystems;
	    	}
	    	else if(classOfEciRequest
	    		                .getDeclaredField(kExtendModeField)
	    		                .getLong(eciRequest) == classOfEciRequest
	    		                                                    .getDeclaredField(kEciCommit)
	    		                                                    .getLong(eciRequest) )
	    	{
				result = kEciCommit;
	    	}
	    	else
	    	{	    
			    String programName = (String)classOfEciRequest
			                                               .getDeclaredField(kProgramField)
			                                               .get(eciRequest);
			    if(programName == null)
				{
					result = kUnknownTransaction;
				}
			    else
		    	{
			    	result = programName;
		        }    	
	    	}
        }
    	catch(Exception ex)
        {
    		//we accept this exception here !
    	    //kUnknownTransaction is provided as default here !
        }
    	return result;
    }
}
