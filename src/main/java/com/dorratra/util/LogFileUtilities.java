/*
 * Static helpers for log files: an identifier or a unique time stamp goes before a name's
 * extension, missing folders are created, and a log is moved by rename or, failing that, by copy
 * and delete.
 */
package com.dorratra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Naming, renaming and placing of log files.
 */
public final class LogFileUtilities
{
	private LogFileUtilities()
	{
	}

	/**
	 * Inserts "." + identifier before the file's extension: "logs/AutoProbe.log" and "Agent1" give
	 * "logs/AutoProbe.Agent1.log".
	 */
	public static String appendIdentifierToLogFileName(String fileName, String identifier)
	{
		// The last '/' or platform separator marks the start of the bare name, so a dot in a
		// folder name is never taken for the extension.
		int nameStart = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar)) + 1;
		int dot = fileName.lastIndexOf('.');
		// With no dot in the bare name, as in "logs.d/app", the identifier is appended:
		// "logs.d/app.Agent1".
		if (dot < nameStart)
			return fileName + "." + identifier; // $NON-NLS-1$
		return fileName.substring(0, dot) + "." + identifier + fileName.substring(dot); // $NON-NLS-1$
	}

	/**
	 * Inserts the current time before the extension, with a counter added while a file of that name
	 * exists.
	 */
	public static String appendUniqueTimestampToLogFileName(String fileName) throws IOException
	{
		String stamped = appendIdentifierToLogFileName(fileName, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())); // $NON-NLS-1$
		String unique = stamped;
		// The counter goes on the stamped name, so for stamp S the name "a.log" is tried as
		// "a.S.log", then "a.S.1.log", "a.S.2.log" and on.
		for (int i = 1; new File(unique).exists(); i++)
			unique = appendIdentifierToLogFileName(stamped, Integer.toString(i));
		return new File(unique).getCanonicalPath();
	}

	/**
	 * Moves the log file. When the file system will not rename it, its content is copied, in
	 * blocks of bufferSize bytes, to the end of the new file (or over it when overwrite is set) and
	 * the old file deleted. Returns whether the new file holds the log.
	 */
	public static boolean renameLogFile(String oldName, String newName, boolean overwrite, int bufferSize)
	{
		File oldFile = new File(oldName);
		File newFile = new File(newName);
		if (!newFile.exists() && oldFile.renameTo(newFile))
			return true;
		try
		{
			InputStream in = new FileInputStream(oldFile);
			try
			{
				// The second argument appends when overwrite is false, so an existing target keeps
				// its content ahead of the old log.
				OutputStream out = new FileOutputStream(newFile, !overwrite);
				try
				{
					byte[] buffer = new byte[bufferSize];
					for (int n = in.read(buffer); n != -1; n = in.read(buffer))
						out.write(buffer, 0, n);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return false;
		}
		oldFile.delete();
		return true;
	}

	/**
	 * Creates the folders that the log file is to be written in.
	 */
	public static void ensureLogFilePath(String fileName)
	{
		// Making the path absolute first gives a bare name such as "agent.log" the working folder
		// as its parent.
		File parent = new File(fileName).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
	}
}
