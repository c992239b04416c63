package com.dorratra.powerpack.zos.agentext;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;

/**
 * <b>LibraryLoader</b> is a utility class for loading the JNI library
 * needed for access to z/OS APIs.
 */
public final
class LibraryLoader
{

	/** Whether the native library has been loaded. */
	private static boolean loaded = false;
	
	/**
	 * Load the necessary library that provides JNI calls
	 * for communication with the underlying operating system.
	 * The library is loaded from the agent extension directory.
	 * 
	 * @exception RuntimeException if the libraries cannot be loaded
	 */
	public static void
	loadLibrary(IAgent agent)
	{
		// The flag is static, so the library loads once however many tracers and services call
		// this. A failed load leaves it false, so the next call tries again.
		if (loaded)
		{
			return;
		}
		// get the logger we will use for errors
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

		// path based on the extensions' agent directory
		String libraryFile = pathToLibraryFor(agent);

		try
		{
			// System.load needs an absolute path, which pathToLibraryFor builds.
			System.load(libraryFile);
			loaded = true;
			feedback.info("z/OS Extension library loaded from " + libraryFile);
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			feedback.error("Failed to load z/OS Extension library from "+ libraryFile);
			// Only the message of the cause is kept; callers see a RuntimeException.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * @return true if the library is succesfully loaded
	 */
	public static boolean
	libraryLoaded()
	{
		return loaded;
	}


	/**
	 * Return a pathname to the library
	 */
	private static String
	pathToLibraryFor(IAgent agent)
	{
		String extDirectory = agent.IAgent_getExtensionAdministrator().getAgentExtensionDirectory().getAbsolutePath();

		// get bit width from JVM property
		String jvmBitMode = System.getProperty("com.ibm.vm.bitmode");
		String libraryName;
		// Any value other than "64" picks the 31-bit library. If the property is absent, equals
		// throws NullPointerException.
		if(jvmBitMode.equals("64"))
			// 64 bits Agent
			libraryName = "libcpuinfo64.so";
		else
			// 31 bits Agent
			libraryName = "libcpuinfo32.so";
			  
		// The library file lives in the agent extension directory
		String fullPathName = extDirectory + File.separator + libraryName;
		File pathAsFile = new File(fullPathName);
		// If canonicalizing fails, the absolute path built above is used as is.
		try { fullPathName = pathAsFile.getCanonicalPath(); } catch (Exception e) { }
		return fullPathName;
	}

}
