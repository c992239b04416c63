/*
 * Wraps a java.io.File and adds static path helpers. Canonical lookups fall back to absolute paths
 * instead of throwing, so path output and comparisons always give a value.
 */
package com.dorratra.util.io;

import java.io.File;
import java.io.IOException;

/**
 * A File with the checks the compiler makes on source and destination paths.
 */
public class ExtendedFile
{
	private final File fFile;

	public ExtendedFile(String path)
	{
		fFile = new File(path);
	}

	public ExtendedFile(File parent, String child)
	{
		fFile = new File(parent, child);
	}

	/**
	 * The canonical file for the path, or its absolute file when the canonical one cannot be
	 * worked out.
	 */
	public static File getCanonicalFile(String path)
	{
		File file = new File(path);
		try
		{
			return file.getCanonicalFile();
		}
		catch (IOException e)
		{
			return file.getAbsoluteFile();
		}
	}

	/**
	 * The canonical path of the file, or its absolute path when the canonical one cannot be worked
	 * out.
	 */
	public static String safeGetCanonicalPath(File file)
	{
		try
		{
			return file.getCanonicalPath();
		}
		catch (IOException e)
		{
			return file.getAbsolutePath();
		}
	}

	/**
	 * The part of the name after its last dot, for example "jar" for "lib/a.jar"; empty if the
	 * name has no dot.
	 */
	public static String getExtension(File file)
	{
		// Looks only at the last name in the path, so a dot in a folder name does not count.
		// Examples: "a.b/c" gives "", "x.tar.gz" gives "gz", and ".profile" gives "profile".
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	public static boolean isAbsolutePath(String path)
	{
		// A null path gives false instead of throwing.
		return path != null && new File(path).isAbsolute();
	}

	public File getFile()
	{
		return fFile;
	}

	public boolean exists()
	{
		return fFile.exists();
	}

	public boolean isDirectory()
	{
		return fFile.isDirectory();
	}

	public boolean mkdir()
	{
		// Creates only the last folder of the path; makeDirectories also creates the parents.
		return fFile.mkdir();
	}

	/**
	 * Creates the folder and any missing parents.
	 *
	 * @return false if not all of them could be created
	 */
	public boolean makeDirectories()
	{
		return fFile.mkdirs();
	}

	public String[] list()
	{
		return fFile.list();
	}

	/**
	 * Whether both name the same file once their paths are made canonical.
	 */
	public boolean canonicalEquals(File other)
	{
		// Example: in the same working folder, "lib/../a.jar" and "a.jar" compare equal.
		return safeGetCanonicalPath(fFile).equals(safeGetCanonicalPath(other));
	}
}
