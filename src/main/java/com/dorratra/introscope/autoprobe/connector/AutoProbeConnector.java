package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.introscope.api.autoprobe.AutoProbeCreationFailedException;
import com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbe;
import com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbeFactory;

import java.io.File;
import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.zip.ZipFile;

/**
 * Static entry point that forwards class definitions to the AutoProbe.
 * This class is never intended to be instantiated.
 *
 */
public final class AutoProbeConnector
{
	// Not to be instantiated.
	private AutoProbeConnector()
	{
	}

	/**
	 * Cleared before the first load, so a load that ends in null is never retried.
	 */
	private static boolean sNeverAttemptedLoad = true;
	private static IntroscopeAutoProbe sAutoProbe = null;
	/**
	 * Captured once, when this class is initialized, from the context loader of the initializing
	 * thread. The relaxed marker is looked up only through this loader.
	 */
	private static ClassLoader instanceLoader = Thread.currentThread().getContextClassLoader();
	private static final String kRelaxedJVMCheckClass = "com.dorratra.introscope.autoprobe.connector.RelaxedJVMCheckMarker";
	private static final String kWarnTag = "[WARN]";
	private static final String kErrorTag = "[ERROR]";

	/**
	 * Performs the JVM version checks that are necessary in order to
	 * prevent the AutoProbe from running with the wrong JVM.
	 * Exits the VM on a failed check unless the relaxed check is enabled.
	 *
	 * @return true if it is okay for the AutoProbe to load
	 */
	private static boolean versionCheck(String connectorJVMIdentity, long connectorClassLoaderCheckSum)
	{
		boolean result = true;

		boolean isRelaxed = isRelaxedVersionCheck();
		String outputSeverityTag = null;
		// A checksum mismatch sets nastyError but leaves result true, so in relaxed mode the
		// AutoProbe still loads after a warning. Failing to read the runtime sets both.
		boolean nastyError = false;

		if (isRelaxed)
			outputSeverityTag = kWarnTag;
		else
			outputSeverityTag = kErrorTag;

		// For locating the JVM.
		try
		{
			String jvmDirectoryName = System.getProperty("java.home");
			ZipFile runtimeJar = AutoProbeConnectorJVMUtilities.findRuntimeJar(new File(jvmDirectoryName));
			String actualJVMIdentity = AutoProbeConnectorJVMUtilities.loadJVMIdentity(runtimeJar);
			long actualClassLoaderCheckSum = AutoProbeConnectorJVMUtilities.generateCheckSum(runtimeJar);
			// An identity mismatch alone is only a warning and never stops the VM.
			if (!connectorJVMIdentity.equals(actualJVMIdentity))
			{
				System.err.println("[WARN] Attempting to run an AutoProbe Connector with an different JVM (expected version = " + connectorJVMIdentity + ", actual version = " + actualJVMIdentity + ")");
				System.err.println("[WARN] To avoid this warning, re-generate the AutoProbe Connector with the current JVM.");
			}

			if (connectorClassLoaderCheckSum != actualClassLoaderCheckSum)
			{
				System.err.println(outputSeverityTag + " Attempting to run an AutoProbe Connector with an incompatible JVM (expected checksum = " + connectorClassLoaderCheckSum + ", actual checksum = " + actualClassLoaderCheckSum + ")");
				System.err.println(outputSeverityTag + " To fix, re-generate the AutoProbe Connector with the current JVM.");
				nastyError = true;
			}

		}
		catch (AutoProbeConnectorException apce)
		{
			System.err.println(outputSeverityTag + " Unable to determine the current JVM identity: " + apce.getMessage());
			System.err.println(outputSeverityTag + " AutoProbe will not run.");
			nastyError = true;
			result = false;
		}
		catch (IOException ioe)
		{
			System.err.println(outputSeverityTag + " Unable to determine the current JVM identity: " + ioe.getMessage());
			ioe.printStackTrace( System.err );
			System.err.println(outputSeverityTag + " AutoProbe will not run.");
			nastyError = true;
			result = false;
		}

		// Exits only in strict mode. In relaxed mode the same failures are reported as warnings
		// and the result is returned.
		if (nastyError && !isRelaxed)
			System.exit( 1 );

		return result;
	}

	/**
	 * Check the classloader to see whether it can load the kRelaxedJVMCheckClass, and return true or false
	 * depending on what it did.
	 *
	 * @return true if the relaxed check marker class is present
	 */
	private static boolean isRelaxedVersionCheck()
	{
		try
		{
			// if the classloader loads RelaxedJVMCheckMarker return true, otherwise return false
			ClassLoader cl = AutoProbeConnector.instanceLoader;
			// The marker class acts as the switch. Any exception from the lookup means strict
			// checking.
			cl.loadClass( kRelaxedJVMCheckClass );
			return true;
		}
		catch( Exception ex )
		{
			// intentionally ignored
		}
		return false;
	}


	/**
	 * Creates the AutoProbe through its factory.
	 *
	 * @return An IntroscopeAutoProbe instance, or null if it could not be created.
	 */
	private static IntroscopeAutoProbe internalLoadAutoProbeAdapter(String jvmIdentity, long classLoaderCheckSum)
	{
		try
		{
			// The identity and checksum matter only to the version check. The factory receives
			// null.
			return IntroscopeAutoProbeFactory.createIntroscopeAutoProbe(null);
		}
		catch (AutoProbeCreationFailedException apcfe)
		{
			System.err.println("[ERROR] Unable to start AutoProbe: " + apcfe.getMessage());
			apcfe.printStackTrace(System.err);
		}
		return null;
	}


	/**
	 * Runs the version check and, if it passes, creates the AutoProbe.
	 * A missing AutoProbe class is reported instead of propagated.
	 *
	 * @return A new IntroscopeAutoProbe, or null
	 */
	private static IntroscopeAutoProbe loadAutoProbeAdapter(String jvmIdentity, long classLoaderCheckSum)
	{
		IntroscopeAutoProbe result = null;

		try
		{
			if (versionCheck(jvmIdentity, classLoaderCheckSum))
				result = internalLoadAutoProbeAdapter(jvmIdentity, classLoaderCheckSum);
		}
		catch (NoClassDefFoundError ncdfe)
		{
			// The load flag is already cleared, so this error is reported once and every later
			// call gets null.
			System.err.println("[ERROR] Unable to locate AutoProbe.  Please make sure Agent.jar is on the bootstrap classpath: " + ncdfe.toString());
		}
		return result;
	}

	/**
	 * This method is a singleton accessor; loading is attempted only once.
	 *
	 * @return An IntroscopeAutoProbe, or null if it cannot be created.
	 */
	private static synchronized IntroscopeAutoProbe getAutoProbeAdapter(String jvmIdentity, long classLoaderCheckSum)
	{
		// Synchronized so that concurrent class definitions trigger only one load. Later callers
		// get the cached result, even null.
		if (sNeverAttemptedLoad)
		{
			sNeverAttemptedLoad = false;
			sAutoProbe = loadAutoProbeAdapter(jvmIdentity, classLoaderCheckSum);
		}

		return sAutoProbe;
	}

	/**
	 * Retrieves an instance of IntroscopeAutoProbe and invokes its
	 * addProbes() method to determine whether to rewrite the given class.
	 * If it is determined that the class should be rewritten, the
	 * rewritten class is returned, and <code>null</code> otherwise.
	 * Any failure also results in <code>null</code>.
	 *
	 * @param jvmIdentity The JVM identity the connector was generated with
	 * @param classLoaderCheckSum The runtime checksum the connector was generated with
	 * @param classLoader The class loader that is currently
	 *                    attempting to define the given class
	 * @param className The name of the class being defined
	 * @param classBytes The buffer holding the class bytes
	 * @param offset The start of the class data in classBytes
	 * @param length The length of the class data in classBytes
	 * @param protectionDomain The protection domain of the class
	 * @return The results of calling addProbes() in
	 *         IntroscopeAutoProbe
	 */
	public static byte[] addProbes( String jvmIdentity, long classLoaderCheckSum, ClassLoader classLoader,
			String className, byte[] classBytes, int offset, int length,
			ProtectionDomain protectionDomain)
	{
		try
		{
			// class file magic number 0xCAFEBABE
			if( classBytes[offset] != -54 || classBytes[offset + 1] != -2 || classBytes[offset + 2] != -70 || classBytes[offset + 3] != -66 )
			{
				// Anything that is not a class file passes through unchanged.
				return null;
			}

			// some sanity checks to avoid failing in the array copy
			if( classBytes == null || offset < 0 || length < 0 ||
				offset + length > classBytes.length )
				return null;

			// Only the first call's identity and checksum are checked. Later values are ignored.
			IntroscopeAutoProbe autoProbe = getAutoProbeAdapter(jvmIdentity, classLoaderCheckSum);

			if (autoProbe == null)
				return null;

			byte[] original = classBytes;
			// Copies only when the data is a slice of the buffer. For example, offset 16 and
			// length 100 in a 200-byte buffer give a new 100-byte array.
			if (0 != offset || length != classBytes.length)
			{
				original = new byte[length];
				System.arraycopy(classBytes, offset, original, 0, length);
			}

			return autoProbe.addProbes(classLoader, className, null, original, protectionDomain);
		}
		catch (ThreadDeath td)
		{
			// Rethrown so that stopping the thread still works. Every other throwable leaves the
			// class as defined.
			throw td;
		}
		catch (Throwable t)
		{
			// failures must not affect the class definition; leave the class unchanged
		}

		return null;
	}
}
