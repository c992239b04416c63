/*
 * Checks Glob wildcard matching and the log file helpers in LogFileUtilities. The file tests run
 * on real files inside a JUnit TemporaryFolder, which is removed after each test.
 */
package com.dorratra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void globWildcards()
	{
		// Here '*' spans any run of characters, including '/' and '$', and may be empty. '?' takes
		// exactly one character, and the whole string must match, so "abc" fails on "abcd".
		Glob glob = new Glob("java/util/*Map*");
		assertTrue(glob.matches("java/util/WeakHashMap"));
		assertTrue(glob.matches("java/util/WeakHashMap$Entry"));
		assertFalse(glob.matches("java/util/List"));
		assertTrue(new Glob("a?c").matches("abc"));
		assertFalse(new Glob("a?c").matches("ac"));
		assertTrue(new Glob("*").matches(""));
		assertFalse(new Glob("abc").matches("abcd"));
	}

	@Test
	public void logFileNamesAndRename() throws Exception
	{
		// The identifier goes before the last extension of the file name. A dot that sits only in
		// a directory name does not count, so "my.dir/log" gets the identifier appended at the
		// end.
		assertEquals("logs/AutoProbe.Agent1.log", LogFileUtilities.appendIdentifierToLogFileName("logs/AutoProbe.log", "Agent1"));
		assertEquals("my.dir/log.Agent1", LogFileUtilities.appendIdentifierToLogFileName("my.dir/log", "Agent1"));

		File old = fFolder.newFile("a.log");
		Files.write(old.toPath(), "one\n".getBytes("UTF-8"));
		File existing = fFolder.newFile("b.log");
		Files.write(existing.toPath(), "zero\n".getBytes("UTF-8"));
		// Renaming onto an existing file appends the old file's text after the existing text and
		// deletes the old file: "zero\n" plus "one\n".
		assertTrue(LogFileUtilities.renameLogFile(old.getPath(), existing.getPath(), false, 2));
		assertFalse(old.exists());
		assertEquals("zero\none\n", new String(Files.readAllBytes(existing.toPath()), "UTF-8"));

		String nested = new File(fFolder.getRoot(), "x/y/z.log").getPath();
		// Missing parent directories x and y are created.
		LogFileUtilities.ensureLogFilePath(nested);
		assertTrue(new File(nested).getParentFile().isDirectory());
	}
}
