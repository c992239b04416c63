/*
 * Puts off opening a FileOutputStream until the first write calls getStream(). A flush or close
 * before that touches nothing on disk.
 */
package com.dorratra.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a file that is created, with its missing folders, only on the first write, so nothing
 * written means no file.
 */
public class LazyFileOutputStream extends OutputStream
{
	private final File fFile;
	private FileOutputStream fOut;

	public LazyFileOutputStream(File file)
	{
		fFile = file;
	}

	private OutputStream getStream() throws IOException
	{
		if (fOut == null)
		{
			File parent = fFile.getParentFile();
			// A failure of mkdirs is ignored here; it shows up as the exception thrown when the
			// file is opened.
			if (parent != null)
				parent.mkdirs();
			// Opening truncates any existing file, but only at the first write.
			fOut = new FileOutputStream(fFile);
		}
		return fOut;
	}

	public void write(int b) throws IOException
	{
		getStream().write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		getStream().write(b, off, len);
	}

	public void flush() throws IOException
	{
		if (fOut != null)
		{
			fOut.flush();
		}
	}

	public void close() throws IOException
	{
		if (fOut != null)
		{
			fOut.close();
		}
	}
}
