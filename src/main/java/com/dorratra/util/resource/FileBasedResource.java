/*
 * Exposes one file on disk as an IResource, with a reader and a writer rooted at that file's
 * folder. The file is made absolute once, at construction, so later changes to the working
 * directory do not move it. resolve is the rule all paths share: an absolute name is kept and a
 * relative one is taken from the folder. Nested readers move that folder down one level at a time.
 */
package com.dorratra.util.resource;

import com.dorratra.util.text.FormattedLocalizableMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A resource that is a file. Its reader and writer resolve relative names against the file's
 * folder.
 */
public class FileBasedResource implements IResource
{
	private final File fFile;

	public FileBasedResource(File file)
	{
		fFile = file.getAbsoluteFile();
	}

	/**
	 * The file resource at path; a relative path is taken from the folder of base's location. For
	 * example, "logs/a.log" beside "/opt/agent/agent.profile" gives "/opt/agent/logs/a.log".
	 */
	public static IResource getRelativeResource(String path, IResource base)
	{
		// The base location is made absolute before its parent is taken, so a bare name such as
		// "agent.profile" still has a folder to resolve against.
		return new FileBasedResource(resolve(new File(base.IResource_getLocation()).getAbsoluteFile().getParentFile(), path));
	}

	private static File resolve(File folder, String name)
	{
		File file = new File(name);
		if (file.isAbsolute())
		{
			return file;
		}
		return new File(folder, name).getAbsoluteFile();
	}

	public String IResource_getLocation()
	{
		return fFile.getPath();
	}

	public boolean IResource_isFileResource()
	{
		return true;
	}

	public InputStream IResource_getContents() throws IOException
	{
		return new FileInputStream(fFile);
	}

	public IResourceReader IResource_getResourceReader()
	{
		return new FolderReader(fFile.getParentFile());
	}

	public IResourceWriter IResource_getResourceWriter()
	{
		return new FolderWriter(fFile.getParentFile());
	}

	private static final class FolderReader implements IResourceReader
	{
		private final File fFolder;

		FolderReader(File folder)
		{
			fFolder = folder;
		}

		public InputStream IResourceReader_getResource(String name) throws InvalidResourceException
		{
			File file = resolve(fFolder, name);
			try
			{
				return new FileInputStream(file);
			}
			catch (FileNotFoundException e)
			{
				// A file that is missing, or that cannot be opened, is reported with its resolved
				// path.
				throw new InvalidResourceException(new FormattedLocalizableMessage("Resource_Not_Found_Error", file.getPath()));
			}
		}

		public String IResourceReader_getResourceLocation(String name)
		{
			return resolve(fFolder, name).getPath();
		}

		public boolean IResourceReader_supportsResourceLists(String name)
		{
			// A name for a missing file or for a plain file answers false here.
			return resolve(fFolder, name).isDirectory();
		}

		public String[] IResourceReader_getResourceList(String name)
		{
			// File.list gives null when the name is not a folder, which matches the interface's
			// rule.
			return resolve(fFolder, name).list();
		}

		public IResourceReader IResourceReader_getResourceReader(String name)
		{
			// The new reader is rooted at the resolved name, so "conf" then "a.xml" reads
			// "conf/a.xml" beside this file.
			return new FolderReader(resolve(fFolder, name));
		}

		/**
		 * Files on disk are in the platform's encoding.
		 */
		public boolean IResourceReader_isPlatformSpecific(String name)
		{
			return true;
		}
	}

	private static final class FolderWriter implements IResourceWriter
	{
		private final File fFolder;

		FolderWriter(File folder)
		{
			fFolder = folder;
		}

		public String IResourceWriter_getResourceLocation(String name)
		{
			return resolve(fFolder, name).getPath();
		}

		public OutputStream IResourceWriter_getResource(String name) throws InvalidResourceException
		{
			File file = resolve(fFolder, name);
			try
			{
				// Opening the stream replaces any existing contents; a missing parent folder makes
				// this throw rather than create the folder.
				return new FileOutputStream(file);
			}
			catch (FileNotFoundException e)
			{
				throw new InvalidResourceException(new FormattedLocalizableMessage("Resource_Cannot_Be_Written_Error", file.getPath()));
			}
		}
	}
}
