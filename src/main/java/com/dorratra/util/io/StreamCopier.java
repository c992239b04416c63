/*
 * Copies with one 8 KB buffer per call.
 */
package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another.
 */
public final class StreamCopier
{
	private static final int kBufferSize = 8192;

	private StreamCopier()
	{
	}

	/**
	 * Copies everything left in in to out and flushes out. Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[kBufferSize];
		int read;
		// Ends only at end of stream. A read of zero bytes writes nothing and the loop reads
		// again.
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
		out.flush();
	}
}
