/*
 * Loads MQAgent.properties into one shared Properties object, found by trying up to three places
 * in turn. instance() builds the object on its first call and runs fileResourceFinder, then
 * systemResourceFinder, then wilyDirectorResourceFinder, stopping at the first that loads and
 * keeping the object only then; reload() runs the same chain on the stored object. Each finder
 * calls load on this object, so entries from a later load are put over earlier ones and keys
 * missing from the new file keep their old values. Messages go through the feedback channel given
 * when the object was created.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MQProperties extends Properties {
	
	/**
	 * Set once, from the channel passed to the call of instance() that creates the object;
	 * channels passed to later calls are only used if that call has to build a new object.
	 */
	private IModuleFeedbackChannel feedback = null;
	private static Module kModule = new Module("MQProperties");
	
	/**
	 * Stays null while every finder fails, so the next instance() call tries the whole chain
	 * again, and callers can be handed null.
	 */
	private static MQProperties  _instance = null;
	private boolean initialized = false;
	
	private static final char COMMENTCHAR = '#';
	private static final String SUBKEY_DELIMTER = ",";
	private static final String KEY_VALUE_DELIMTER = ":";
	
	public static final String MONITOR_MANAGER = ".monitor.manager";
	public static final String MONITOR_QUEUE = ".monitor.queue";
	public static final String MONITOR_CHANNEL = ".monitor.channel";
	public static final String MONITOR_CHANNELINITIATOR = ".monitor.channelinitiator";
	public static final String MONITOR_PAGESET = ".monitor.pagesets";
	public static final String MONITOR_LOG = ".monitor.log";
	
	public static final String RECOMENDED_METRIC_MANAGER = "recommended.metrics.manager";
	public static final String RECOMENDED_METRIC_QUEUE = "recommended.metrics.queue";
	public static final String RECOMENDED_METRIC_CHANNEL = "recommended.metrics.channel";
	public static final String RECOMENDED_METRIC_CHANNELINITIATOR = "recommended.metrics.channelinitiator";
	public static final String RECOMENDED_METRIC_PAGESETS = "recommended.metrics.pagesets";
	public static final String RECOMENDED_METRIC_LOG = "recommended.metrics.log";
	/**
	 * Appended to the directory part of the agent resource path by prepareMQMonitorPath, climbing
	 * two levels and then into common.
	 */
	private static final String  WILY_DIR_PATH = "../../common/";
	
    /**
     * Private, so instance() is the only way to get an object, which is why a handed-out object is
     * always the one stored in _instance.
     */
    private MQProperties(IModuleFeedbackChannel feedback){
        this.feedback = feedback;
    }
    
    /**
     * Static synchronized, so concurrent first calls are serialized on the class and at most one
     * successfully loaded object gets stored.
     */
    public static synchronized MQProperties instance(IModuleFeedbackChannel feedback)
    {
        if(_instance == null)
        {
        	
    		// A fresh object is built before any loading; if all three finders fail it is dropped,
    		// so partly read state is never published.
    		MQProperties mqProperties = new MQProperties(feedback);
    		// The order is the explicit system property or agent common directory first, then the
    		// path derived from com.dorratra.introscope.agentResource, then
    		// wily/IntroscopeAgent.profile.
    		boolean loaded = mqProperties.fileResourceFinder();
    		if(!loaded)
    		{
    			loaded = mqProperties.systemResourceFinder();
    			if(!loaded)
    			{
    				loaded = mqProperties.wilyDirectorResourceFinder();
    				if(loaded)
    				{
    					_instance = mqProperties;
    				}
    				else
    				{
    					// The parameter channel is used here because no instance was stored; the
    					// method then returns null.
    					feedback.error(kModule, "Failed to load property file " + MQConstants.PROPERTIES_FILE + ". ");
    				}
    				
    			}
    			else
    			{
    				_instance = mqProperties;
    			}
    			
    		}
    		else
    		{
    			_instance = mqProperties;
    		}
    			
        }
        
        return _instance;
    }
	
	/**
	 * Finds the path from SYSTEM_PROPERTY_MQAGENTPROFILE, or else from the agent's
	 * introscope.agent.common.directory setting, and loads it. A relative common directory is
	 * resolved against the folder of the agent's configuration file when that is a file resource,
	 * e.g. config at /opt/agent/core/config/IntroscopeAgent.profile and common directory common
	 * give /opt/agent/core/config/common/MQAgent.properties.
	 */
	private boolean fileResourceFinder()
	{
		InputStream file = null;
		String mqMonitorPropertiesFilePath = null;
		String introscopeAgentProfileFilePath = null;
		mqMonitorPropertiesFilePath = System.getProperty(MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE);
		if(mqMonitorPropertiesFilePath == null || mqMonitorPropertiesFilePath.trim().length() == 0)
		{
			// search in introscope.agent.common.directory
			feedback.debug(kModule, "System property " + MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE + " is null. Reading com.dorratra.introscope.agentProfile");
			introscopeAgentProfileFilePath = System.getProperty("com.dorratra.introscope.agentProfile");
			String commonFolderPath = null;
			try
			{
				// If the agent is not available, the catch below leaves commonFolderPath as it
				// was: null when this call throws, or the unresolved relative value when the
				// resource lookup throws.
				IndexedProperties props = AgentShim.getAgent().IAgent_getIndexedProperties();
				commonFolderPath = props.getProperty("introscope.agent.common.directory");
				if(!ExtendedFile.isAbsolutePath(commonFolderPath))
				{
					IResource resource = AgentShim.getAgent().IAgent_getConfigurationResource();
					if(resource != null  && resource.IResource_isFileResource())
					{
						commonFolderPath=new File(resource.IResource_getLocation()).getParent() + "/" + commonFolderPath;
					}
					
				}
			}
			catch(AgentNotAvailableException anae)
			{
				//ignore
			}
			feedback.debug(kModule, "Introscope Common Directory is " + commonFolderPath);
			// A null or blank common directory leaves the path null, which sends control to the
			// final else and returns false so instance() tries the next finder.
			if(commonFolderPath != null && commonFolderPath.trim().length() > 0)
			{
				mqMonitorPropertiesFilePath = commonFolderPath + "/" + MQConstants.PROPERTIES_FILE;
				
			}
		}
		else
		{
			feedback.info(kModule, "System property " + MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE + " value is " + mqMonitorPropertiesFilePath);
		}
		
		if(mqMonitorPropertiesFilePath != null)
		{
			try
			{
				file = new FileInputStream(mqMonitorPropertiesFilePath);
				if(file == null)
				{
					feedback.error(kModule, "Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the place.");
					return false;
				}
				else
				{
					feedback.debug(kModule, "Found property file " + mqMonitorPropertiesFilePath + ".");
					// Entries are added to this object; on success the stream is closed and the
					// caller stops searching.
					this.load(file);
					try{file.close();}catch(Exception e){}
					return true;
				}	

			}
			catch(IOException e)
			{
				feedback.error(kModule, "Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the place.");
				feedback.debug(kModule, "Exception in loading property file",e);
				return false;
			}

		}
		else
		{
			feedback.debug(kModule, "System property " + MQConstants.SYSTEM_PROPERTY_MQAGENTPROFILE + " or com.dorratra.introscope.agentProfile is not set. Make sure that the MQAgent property file path is provided.");
			return false;
		}
		
	}
	
	/**
	 * Last fallback: resolves wily/IntroscopeAgent.profile against the process working directory
	 * and loads that agent profile itself into this object, not MQAgent.properties. The outer
	 * catch turns any other exception into false without logging it.
	 */
	private boolean wilyDirectorResourceFinder()
	{
		InputStream file = null;
		String mqMonitorPropertiesFilePath = "wily/IntroscopeAgent.profile";
		File mqProperties = null;
		try
		{
			File dir = new File("wily");
			mqProperties = new File(dir, "IntroscopeAgent.profile");
			String absPath = mqProperties.getAbsolutePath();
			try
			{
				file = new FileInputStream(absPath);
				if(file == null)
				{
					feedback.error(kModule, "Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the place.");
					return false;
				}
				else
				{
					feedback.debug(kModule, "Found property file " + mqMonitorPropertiesFilePath + ".");
					this.load(file);
					try{file.close();}catch(Exception e){}
					return true;
				}	

			}
			catch(IOException e)
			{
				feedback.error(kModule, "Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the place.");
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
        
	}
	
	
	/**
	 * Derives a MQAgent.properties path from com.dorratra.introscope.agentResource and reads it as
	 * a resource, first through this class's loader and then through the system class loader;
	 * returns false when the property is unset or neither loader finds the resource.
	 */
	private boolean systemResourceFinder()
	{
		InputStream file = null;
		String mqMonitorPropertiesFilePath = null;
		// This reads com.dorratra.introscope.agentResource, although the messages below name
		// agentProfile.
		String introscopeAgentProfileFilePath = System.getProperty("com.dorratra.introscope.agentResource");
		
		if(introscopeAgentProfileFilePath != null)
		{
			mqMonitorPropertiesFilePath = prepareMQMonitorPath(introscopeAgentProfileFilePath);
			try
			{

				file = getClass().getClassLoader().getResourceAsStream(mqMonitorPropertiesFilePath);
				if(file == null)
				{
				
					// The fallback lookup goes through the system class loader, so the derived path is treated
					// as a classpath resource name.
					file = ClassLoader.getSystemResourceAsStream(mqMonitorPropertiesFilePath);
				}
				if(file == null)
				{
					feedback.error(kModule, "Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the classpath.");
					return false;
				}
				else
				{
					feedback.debug(kModule, "Found property file " + mqMonitorPropertiesFilePath + " in the classpath");
					this.load(file);
					try{file.close();}catch(Exception e){}
					return true;
				}	

			}
			catch(IOException e)
			{
				feedback.error(kModule, "Failed to load property file " + mqMonitorPropertiesFilePath + ". Make sure that it is available in the classpath.");
				return false;
			}
		}
		else
		{
			feedback.debug(kModule, "Property com.dorratra.introscope.agentProfile is not set. Make sure that it is provided.");
			return false;
		}
		
	}
	
	
	/**
	 * Builds the MQAgent.properties path relative to the introscope agent profile path
	 */
	private String prepareMQMonitorPath(String introscopeAgentProfileFilePath)
	{
		String mqMonitorPropertiesFilePath = null;
		// Takes the later of the last '/' and last '\', so paths with either separator, or both,
		// keep their whole directory part including that separator.
		int lastIndexForward = introscopeAgentProfileFilePath.lastIndexOf("/");
		int lastIndexBackward = introscopeAgentProfileFilePath.lastIndexOf("\\");
		int lastIndex = -1;
		if(lastIndexForward > lastIndexBackward )
		{
			lastIndex = lastIndexForward;
		}
		else
		{
			lastIndex = lastIndexBackward;
		}
		
		// Examples: config/IntroscopeAgent.profile gives config/../../common/MQAgent.properties;
		// with no separator lastIndex is -1, substring(0, 0) is empty and the result is
		// ../../common/MQAgent.properties.
		String filePath = introscopeAgentProfileFilePath.substring(0, lastIndex+1);
		filePath = filePath + WILY_DIR_PATH;
		
		mqMonitorPropertiesFilePath = filePath + MQConstants.PROPERTIES_FILE;
		
		return mqMonitorPropertiesFilePath;
	}
	
	/**
	 * Use this method to reload MQAgent properties files at runtime
	 */
	public synchronized boolean reload()
	{
		// _instance is this same object, so the assignments below leave it unchanged; the method
		// only reloads into it. Keys already held are overwritten when the file has them and kept
		// otherwise.
		MQProperties mqProperties = _instance;
		boolean loaded = mqProperties.fileResourceFinder();
		if(!loaded)
		{
			loaded = mqProperties.systemResourceFinder();
			if(!loaded)
			{
				loaded = mqProperties.wilyDirectorResourceFinder();
				if(!loaded)
				{
					// Returning false leaves every entry from earlier loads in place, so readers
					// keep the last loaded values.
					feedback.error(kModule, "Failed to reload load property file " + MQConstants.PROPERTIES_FILE + ". ");
					return false;
				}
				else
				{
					_instance = mqProperties;
				}
				
			}
			else
			{
				_instance = mqProperties;
			}
			
		}
		else
		{
			_instance = mqProperties;
		}
		return true;
	}
	
	public static void main(String[] args) {

	}
	
	
}
