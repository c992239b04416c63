/*
 * Three static steps identify a JVM. findRuntimeJar opens the first runtime archive found under a
 * Java home, and the caller then passes that open ZipFile to loadJVMIdentity and generateCheckSum.
 * The caller owns the ZipFile and must close it, since each method closes only the entry streams
 * it opens itself.
 */
package com.dorratra.introscope.autoprobe.connector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Identifies the JVM an AutoProbe Connector was made for: its runtime archive, the version that
 * archive declares and a checksum of its class loader class, which the connector rewrites.
 */
public final class AutoProbeConnectorJVMUtilities
{
	/**
	 * Paths relative to the Java home, tried in this order; the first that is a regular file wins,
	 * so the order decides which archive is used when several exist.
	 */
	private static final String[] kRuntimeJars = { "lib/rt.jar", "jre/lib/rt.jar", "../Classes/classes.jar" };
	private static final String kClassLoaderEntry = "java/lang/ClassLoader.class";

	private AutoProbeConnectorJVMUtilities()
	{
	}

	public static ZipFile findRuntimeJar(File javaHome) throws AutoProbeConnectorException, IOException
	{
		for (int i = 0; i < kRuntimeJars.length; i++)
		{
			File jar = new File(javaHome, kRuntimeJars[i]);
			if (jar.isFile())
				return new ZipFile(jar);
		}
		// Reached only when none of the three candidates exists as a file.
		throw new AutoProbeConnectorException("No runtime archive under " + javaHome);
	}

	/**
	 * The implementation vendor and version the runtime archive's manifest declares.
	 */
	public static String loadJVMIdentity(ZipFile runtimeJar) throws AutoProbeConnectorException, IOException
	{
		ZipEntry entry = runtimeJar.getEntry(JarFile.MANIFEST_NAME);
		if (entry == null)
			throw new AutoProbeConnectorException("No manifest in " + runtimeJar.getName());
		InputStream in = runtimeJar.getInputStream(entry);
		try
		{
			Attributes attributes = new Manifest(in).getMainAttributes();
			// A missing attribute comes back as null, which string concatenation prints as "null";
			// for example, no vendor and a version of 1.4 give "null 1.4".
			return attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR) + " " + attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * A CRC-32 of the runtime archive's java.lang.ClassLoader class file.
	 */
	public static long generateCheckSum(ZipFile runtimeJar) throws AutoProbeConnectorException, IOException
	{
		ZipEntry entry = runtimeJar.getEntry(kClassLoaderEntry);
		if (entry == null)
			throw new AutoProbeConnectorException("No " + kClassLoaderEntry + " in " + runtimeJar.getName());
		CRC32 crc = new CRC32();
		InputStream in = runtimeJar.getInputStream(entry);
		try
		{
			byte[] buffer = new byte[8192];
			// The whole entry is fed to the checksum in chunks of up to 8192 bytes; read returns
			// -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				crc.update(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		return crc.getValue();
	}
}
