/*
 * The static run method starts ProbeBuilder's main in a separate JVM, using the agent jar as its
 * class path. It returns the exit code and the merged output; other tests, such as AppMapRunTest,
 * use it and hostClasses too. hostClasses copies a compiled package into a folder so it can serve
 * as a source directory or be packed into a jar. The tests cover archive and single-class
 * instrumentation, the help text, and each kind of failure, with the exit code and message checked
 * every time.
 */
package com.dorratra.introscope.probebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;

import com.dorratra.introscope.agent.AgentRun;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ProbeBuilder as its main runs, in a JVM of its own, on the stand-in host classes and the
 * shipped config/tomcat-threadpool.pbd.
 */
public class ProbeBuilderTest
{
	/**
	 * An absolute path, so the child JVM finds the directives wherever it resolves relative paths.
	 */
	private static final String kPbd = new File("config/tomcat-threadpool.pbd").getAbsolutePath();
	/**
	 * A name searched for in the instrumented class bytes as evidence that a probe was inserted.
	 */
	private static final String kEntryPoint = "ProbeBuilderEntryPoint_loadTracer";

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/** Exit code, then the output. */
	public static Object[] run(String... args) throws Exception
	{
		// The child uses the running JDK's java and the agent jar, so ProbeBuilder runs exactly as
		// its main would.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				AgentRun.agentJar().getPath(), ProbeBuilder.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging standard error means failure messages show up in the returned output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is drained to its end before waitFor, so the child never blocks on a full
		// pipe.
		try (InputStream in = process.getInputStream())
		{
			in.transferTo(out);
		}
		// The exit code is boxed as an Integer, so assertEquals(0, result[0]) compares two
		// Integers.
		return new Object[] { process.waitFor(), out.toString(StandardCharsets.UTF_8) };
	}

	/** The stand-in host's compiled classes, copied into a folder of the test's. */
	public static File hostClasses(File folder) throws Exception
	{
		// WorkerPool picks the standin.tomcat package that the tomcat-threadpool directives
		// target.
		return hostClasses(folder, standin.tomcat.WorkerPool.class);
	}

	/** The compiled classes of the stand-in package of the class given, copied into a folder of the test's. */
	public static File hostClasses(File folder, Class<?> standIn) throws Exception
	{
		// The class must come from a directory. A class inside a jar has a jar: URI, which
		// File(URI) rejects.
		Path source = new File(standIn.getResource(standIn.getSimpleName() + ".class").toURI()).toPath().getParent();
		// The package path is recreated under the folder, so the folder works as a class-path
		// root.
		File target = new File(folder, standIn.getPackageName().replace('.', '/'));
		target.mkdirs();
		// Only the direct files of the package are copied. Files.copy throws if a file already
		// exists, so the folder must be new.
		for (File file : source.toFile().listFiles())
			Files.copy(file.toPath(), new File(target, file.getName()).toPath());
		// The root is returned, not the package folder, so it can be passed as -srcdir or added to
		// a class path.
		return folder;
	}

	/**
	 * Three checks: exit code 0, exactly one class reported as instrumented, and the entry-point
	 * name present in WorkerPool's bytes.
	 */
	private static void assertInstrumented(Object[] result, byte[] workerPool)
	{
		assertEquals(result[1].toString(), 0, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("Classes instrumented: 1"));
		// ISO-8859-1 maps every byte to one character, so the ASCII name can be found in binary
		// data without decoding errors.
		assertTrue(new String(workerPool, StandardCharsets.ISO_8859_1).contains(kEntryPoint));
	}

	@Test
	public void instrumentsAnArchiveAndAClass() throws Exception
	{
		// The jar is built from the copied package, with entries named by package path as a class
		// loader expects.
		File source = hostClasses(fFolder.newFolder("host"));
		File jar = new File(fFolder.getRoot(), "host.jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar)))
		{
			for (File file : new File(source, "standin/tomcat").listFiles())
			{
				zip.putNextEntry(new ZipEntry("standin/tomcat/" + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
		File destJar = new File(fFolder.getRoot(), "jarout/host.jar");
		Object[] result = run("-pbd", kPbd, "-srcjar", jar.getPath(), "-destjar", destJar.getPath());
		try (ZipFile zip = new ZipFile(destJar))
		{
			assertInstrumented(result, zip.getInputStream(zip.getEntry("standin/tomcat/WorkerPool.class")).readAllBytes());
			// The output archive keeps every entry of the source, three files, even though only
			// WorkerPool is instrumented.
			assertEquals(3, zip.size());
		}

		// into a folder not made yet, with the log elsewhere
		File destClass = new File(fFolder.getRoot(), "classout/new/WorkerPool.class");
		// The destination folder classout/new does not exist yet, and -log sends the log to a
		// separate file, yet the summary line is still expected in the output.
		result = run("-pbd", kPbd, "-srcclass", new File(source, "standin/tomcat/WorkerPool.class").getPath(), "-destclass", destClass.getPath(),
				"-log", new File(fFolder.getRoot(), "class.log").getPath());
		assertInstrumented(result, Files.readAllBytes(destClass.toPath()));
	}

	@Test
	public void helpAndFailures() throws Exception
	{
		// -help exits with 0 and lists -origjar and -srcjar as one option.
		Object[] result = run("-help");
		assertEquals(0, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("-origjar, -srcjar <file>"));

		File source = hostClasses(fFolder.newFolder("host"));
		// A missing source folder fails with exit code 1 before any class is processed.
		result = run("-pbd", kPbd, "-srcdir", new File(fFolder.getRoot(), "missing").getPath(), "-destdir", fFolder.getRoot().getPath() + "/out");
		assertEquals(1, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("Source directory does not exist"));

		// Using one folder as both source and destination is refused.
		result = run("-pbd", kPbd, "-srcdir", source.getPath(), "-destdir", source.getPath());
		assertEquals(1, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("Same source and destination directory"));

		File bad = fFolder.newFile("bad.pbd");
		Files.write(bad.toPath(), List.of("TurnOn: Shop", "TraceAllTheThings: Shop"));
		result = run("-pbd", bad.getPath(), "-srcdir", source.getPath(), "-destdir", fFolder.getRoot().getPath() + "/out2");
		assertEquals(1, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("bad.pbd, line 2: Unrecognized directive: TraceAllTheThings:"));

		// The directive lacks its tracer and metric name, so the expected syntax is printed.
		Files.write(bad.toPath(), List.of("TraceOneMethodOfClass: standin.tomcat.WorkerPool execute"));
		result = run("-pbd", bad.getPath(), "-srcdir", source.getPath(), "-destdir", fFolder.getRoot().getPath() + "/out3");
		assertEquals(1, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("Expected syntax: TraceOneMethodOfClass: <class> <method> <tracer> <metric name>"));
	}

	@Test
	public void badArgumentsAreNamed() throws Exception
	{
		// -origjar and -srcjar name the same option, so the second counts as a repeat.
		Object[] result = run("-origjar", "a.jar", "-srcjar", "b.jar");
		assertEquals(1, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("Invalid argument: -srcjar may be given only once"));

		result = run("-pbd", kPbd, "-nosuchoption");
		assertEquals(1, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("Invalid argument: -nosuchoption"));

		// An option given as the last argument without its value is reported by name.
		result = run("-pbd", kPbd, "-destdir");
		assertEquals(1, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("Invalid argument: Missing argument after -destdir"));
	}
}
