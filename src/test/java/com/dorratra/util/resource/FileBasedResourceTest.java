/*
 * Tests FileBasedResource, a resource backed by a file. The first test checks how a relative or
 * absolute location resolves against a base resource, and the second how the base's reader lists
 * and opens files in a folder beside it. Each test makes its files in a fresh temporary folder, so
 * the tests share no state. The agent.profile file is only an anchor: its parent folder is where
 * everything resolves.
 */
package com.dorratra.util.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBasedResourceTest
{
	/**
	 * TemporaryFolder makes a new root before each test and deletes it afterwards, so names such
	 * as agent.profile never clash between tests.
	 */
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void relativeLocationIsTakenFromTheBaseFolder() throws IOException
	{
		File profile = fFolder.newFile("agent.profile");
		IResource base = new FileBasedResource(profile);
		// A relative name is joined to the folder holding agent.profile, not to the working
		// directory, so logs/a.log becomes <root>/logs/a.log.
		assertEquals(new File(fFolder.getRoot(), "logs" + File.separator + "a.log").getPath(),
				FileBasedResource.getRelativeResource("logs" + File.separator + "a.log", base).IResource_getLocation());
		// An absolute location, even one outside the base's folder, comes back unchanged and is
		// not joined to that folder.
		String elsewhere = new File(fFolder.getRoot().getParentFile(), "b.log").getAbsolutePath();
		assertEquals(elsewhere, FileBasedResource.getRelativeResource(elsewhere, base).IResource_getLocation());
	}

	@Test
	public void readerListsAndReadsAFolderBesideTheResource() throws Exception
	{
		File dir = fFolder.newFolder("directives");
		Files.write(new File(dir, "a.pbd").toPath(), "x".getBytes("UTF-8"));
		// The reader works in the folder that holds agent.profile, so "directives" names the
		// folder made above.
		IResourceReader reader = new FileBasedResource(fFolder.newFile("agent.profile")).IResource_getResourceReader();
		assertTrue(reader.IResourceReader_supportsResourceLists("directives"));
		// The listing gives bare file names, without the folder part.
		assertArrayEquals(new String[] { "a.pbd" }, reader.IResourceReader_getResourceList("directives"));
		// A sub-reader for the folder opens a.pbd by its bare name, and its first byte is the one
		// 'x' written above.
		InputStream in = reader.IResourceReader_getResourceReader("directives").IResourceReader_getResource("a.pbd");
		assertEquals('x', in.read());
		in.close();
	}

	@Test(expected = InvalidResourceException.class)
	public void missingResourceIsInvalid() throws Exception
	{
		// No none.pbd exists beside agent.profile, so asking for it must throw
		// InvalidResourceException rather than return null.
		new FileBasedResource(fFolder.newFile("agent.profile")).IResource_getResourceReader().IResourceReader_getResource("none.pbd");
	}
}
