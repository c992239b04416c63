/*
 * Finds a class's .class resource through the class's own loader, or through the system loader for
 * classes with no loader. It copies the resource into memory one read at a time under a block
 * limit, and it decodes big-endian ints from class-file bytes.
 */
package com.dorratra.introscope.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Reads the class file of a loaded class back from its class loader.
 */
public class ByteClassUtil
{
	private static final int kBlockSize = 2048;

	/**
	 * @param blockLimit the most 2048-byte blocks read; 512 make one megabyte
	 * @return the class file, or null when it is bigger than the limit
	 * @throws IOException when the loader has no class file for the class
	 */
	public static byte[] getBytesForClass(Class clazz, int blockLimit, IModuleFeedbackChannel feedback) throws IOException
	{
		String path = clazz.getName().replace('.', '/') + ".class"; // $NON-NLS-1$
		ClassLoader loader = clazz.getClassLoader();
		InputStream in = (loader == null) ? ClassLoader.getSystemResourceAsStream(path) : loader.getResourceAsStream(path);
		if (in == null)
		{
			throw new IOException("No class file " + path);
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] block = new byte[kBlockSize];
			int blocks = 0;
			// The limit counts reads of at most 2048 bytes each, and it is checked before each
			// write, so a file that fits in exactly blockLimit reads is returned whole. The size
			// in the message is blockLimit / 512 by integer division: 1024 gives 2MB.
			for (int n = in.read(block); n > 0; n = in.read(block))
			{
				if (blocks >= blockLimit)
				{
					feedback.debug("Cannot read Class File bigger than configured size - " + (blockLimit / 512) + "MB");
					return null;
				}
				out.write(block, 0, n);
				blocks++;
			}
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The big-endian int of the four bytes at offset.
	 */
	public static int byteArrayToInt(byte[] bytes, int offset)
	{
		// Each byte is masked with 0xFF so that a negative byte does not sign-extend over the
		// higher bits; the bytes 00 00 01 02 give 258.
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8)
			| (bytes[offset + 3] & 0xFF);
	}
}
