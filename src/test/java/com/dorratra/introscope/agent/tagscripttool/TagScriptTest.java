/*
 * Runs TagScript's main in a child JVM on script files in a temporary folder and checks the files
 * it writes. Tagging inserts blocks marked with TagScript.CA_TAG, and untagging must restore the
 * source byte for byte, CRLF line ends included. Further tests cover a header whose brace shares
 * its line, in-place tagging with a backup copy, and an unknown flag that prints help.
 */
package com.dorratra.introscope.agent.tagscripttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import com.dorratra.introscope.agent.AgentRun;
import org.junit.rules.TemporaryFolder;

public class TagScriptTest
{
	/**
	 * The script has CRLF line ends, one declaration and one transaction around a web call;
	 * untagging is compared against it exactly.
	 */
	private static final String kScript =
			"Action()\r\n{\r\n\tint i;\r\n\r\n\tlr_start_transaction(\"Login\", LR_AUTO);\r\n" +
			"\tweb_url(\"login\", \"URL=http://localhost/\", LAST);\r\n\tlr_end_transaction(\"Login\", LR_AUTO);\r\n" +
			"\treturn 0;\r\n}\r\n";

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into the temporary folder and returns the file, ready to pass as an
	 * argument.
	 */
	private File write(String name, String text) throws Exception
	{
		File file = new File(fFolder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs TagScript's main in a JVM of its own, as the README does, and returns what it printed. */
	private static String tagScript(Object... args) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", AgentRun.agentJar().getPath(), TagScript.class.getName()));
		// Each argument goes through toString, so File objects are passed as their paths.
		for (Object arg : args)
			command.add(arg.toString());
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		for (int b = in.read(); b != -1; b = in.read())
			out.write(b);
		// Exit 0 is required every time, including when an unknown flag makes the tool print its
		// help.
		assertEquals(0, process.waitFor());
		return out.toString("UTF-8");
	}

	@Test
	public void tagThenUntagGivesTheScriptBack() throws Exception
	{
		File source = write("Action.c", kScript);
		File tagged = new File(fFolder.getRoot(), "tagged.c");
		tagScript("-performance", source, tagged);

		String text = read(tagged);
		String block = "//" + TagScript.CA_TAG;
		// declarations stay above the function header, each line once
		assertTrue(text, text.startsWith("Action()\r\n{\r\n\tint i;\r\n" + block));
		// Equal first and last positions mean the declaration occurs exactly once.
		assertEquals(text, text.indexOf("\tint i;"), text.lastIndexOf("\tint i;"));
		// The current transaction is saved as the function name on entry, as the transaction name
		// at its start, and as "default" after its end.
		assertTrue(text, text.contains("lr_save_string(\"Action\",\"currentTransaction\");"));
		assertTrue(text, text.contains("lr_save_string(\"Login\" ,\"currentTransaction\");\r\n"));
		// The block closes with "//end" and the tag immediately before the lr_end_transaction
		// call.
		assertTrue(text, text.contains("{previousTransaction}\"));\r\n//end " + TagScript.CA_TAG + "\r\n\tlr_end_transaction("));
		assertTrue(text, text.contains("lr_save_string(\"default\" ,\"currentTransaction\");"));

		File untagged = new File(fFolder.getRoot(), "untagged.c");
		tagScript("-untag", tagged, untagged);
		// Untagging must give back the original script exactly.
		assertEquals(kScript, read(untagged));
	}

	@Test
	public void headerOnTheBraceLineAndBlocksBackToBack() throws Exception
	{
		// Here the header and its opening brace share one line, and there are no declarations.
		String script = "vuser_init() {\r\n\tlr_start_transaction(\"Home\");\r\n\treturn 0;\r\n}\r\n";
		File source = write("vuser_init.c", script);
		File tagged = new File(fFolder.getRoot(), "tagged.c");
		tagScript("-production", source, tagged);
		String text = read(tagged);
		// The tag block follows that combined line directly.
		assertTrue(text, text.startsWith("vuser_init() {\r\n//" + TagScript.CA_TAG));
		assertTrue(text, text.contains("lr_get_host_name()"));

		File untagged = new File(fFolder.getRoot(), "untagged.c");
		tagScript("-untag", tagged, untagged);
		assertEquals(script, read(untagged));
	}

	@Test
	public void inPlaceKeepsABackup() throws Exception
	{
		File script = write("Action.c", kScript);
		// With no mode flag and the same file as source and target, the script is tagged in place.
		tagScript(script, script);
		// A backup is named after the script, then "_", anything, and ".back"; exactly one must
		// exist and it holds the untouched text.
		File[] backups = fFolder.getRoot().listFiles((dir, name) -> name.startsWith("Action.c_") && name.endsWith(".back"));
		assertEquals(1, backups.length);
		assertEquals(kScript, read(backups[0]));
		assertTrue(read(script).contains(TagScript.CA_TAG));
	}

	@Test
	public void anUnknownFlagPrintsTheHelpAndTagsNothing() throws Exception
	{
		File source = write("a.c", kScript);
		File target = new File(fFolder.getRoot(), "b.c");
		// "-tag" is not one of the recognised flags.
		String text = tagScript("-tag", source, target);
		assertTrue(text, text.startsWith("TagScript release "));
		assertTrue(text, text.contains("TagScript -untag <source script> <target script>"));
		// No target file is written.
		assertTrue(!target.exists());
	}
}
