/*
 * Tests that directives reach the compiler settings and that a bad directive fails with a readable
 * message. The first test writes a list file and the directives file it names into a temporary
 * folder. It adds the list to a DirectivesFileList, applies it to a CompilerSettingsBuilder and
 * checks the generated settings. The second test parses text from memory and compares the message
 * that KeyLocalizer renders, so nested message keys and their arguments can be checked as one
 * string.
 */
package com.dorratra.diagnos.cmp.directives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.java.JavaPersonality;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectivesParsingTest
{
	/** Shows the key and its arguments, so the tests see how a message is built. */
	static final class KeyLocalizer implements IStringLocalizer
	{
		public String IStringLocalizer_getLocalizedString(String key)
		{
			return key;
		}

		public String IStringLocalizer_getFormattedLocalizedString(String key, String... arguments)
		{
			// Arrays.asList gives the list form of the arguments, so key "K" with arguments "a"
			// and "b" renders as "K[a, b]"; a message passed as an argument renders the same way
			// inside the brackets.
			return key + Arrays.asList(arguments);
		}
	}

	private final ICompilerPersonality fPersonality = JavaPersonality.getJavaPersonality();

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void listFileDirectivesBecomeSettings() throws Exception
	{
		File pbd = fFolder.newFile("shop.pbd");
		// The comment line and blank line are expected to be ignored; the three trace directives
		// give the three tracers checked below, and both tracer mappings name the same tracer
		// class with ordering 5.
		Files.write(pbd.toPath(), Arrays.asList(
			"# shop tracing",
			"SetFlag: ShopTracing",
			"TurnOn: ShopTracing",
			"IdentifyClassAs: com.example.Shop ShopTracing",
			"SetTracerClassMapping: ShopTracer com.example.trace.ShopTracer com.dorratra.introscope.probebuilder.validate.DynamicResourceNameValidator",
			"SetTracerOrdering: ShopTracer 5",
			"SkipPackagePrefix: com.example.generated",
			"InstrumentTraceClass: com.dorratra.introscope.agent.AgentShim",
			"",
			"TraceOneMethodIfFlagged: ShopTracing buy ShopTracer \"Shop|Buy Item\"",
			"SetTracerClassMapping: SlowTracer com.example.trace.ShopTracer com.dorratra.introscope.probebuilder.validate.ResourceNameAndThresholdValidator",
			"SetTracerOrdering: SlowTracer 5",
			"TraceComplexMethodsWithThresholdIfFlagged: ShopTracing SlowTracer Shop|Slow 50",
			"TraceOneMethodWithLabelOfClass: com.example.Shop sell Sales ShopTracing ShopTracer Shop|Sell"), StandardCharsets.UTF_8);
		File pbl = fFolder.newFile("all.pbl");
		// The list file names shop.pbd by its bare name, and the test relies on its being found
		// beside all.pbl in the same folder.
		Files.write(pbl.toPath(), Arrays.asList("Title: All", "Description: the shop", "shop.pbd"), StandardCharsets.UTF_8);

		IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("test");
		KeyLocalizer localizer = new KeyLocalizer();
		DirectivesFileList list = new DirectivesFileList(feedback, new NullCompilerLog(), localizer, fPersonality);
		list.add(pbl.getPath());
		CompilerSettingsBuilder builder = new CompilerSettingsBuilder(feedback, new NullCompilerLog(), localizer, fPersonality);
		// Directives reach the settings only through the builder, so generateSettings must come
		// after applyToSettings.
		list.applyToSettings(builder, new NullCompilerLog());
		DGCompilerSettings settings = builder.generateSettings(new NullCompilerLog());

		assertEquals("com.dorratra.introscope.agent.AgentShim",
			settings.getInstrumentationTraceClass().getReflectionFriendlyQualifiedNameString());
		// The skip filter works by package prefix: a class under com.example.generated is skipped,
		// while com.example.Shop is not.
		assertTrue(settings.getFilter().shouldSkip("com.example.generated.Parts"));
		assertFalse(settings.getFilter().shouldSkip("com.example.Shop"));
		assertTrue(settings.getTracerGroup("ShopTracing").isEnabled());

		List<String> parameters = new ArrayList<String>();
		for (Iterator it = settings.getTracersIterator(); it.hasNext(); )
		{
			MethodTracer tracer = (MethodTracer) it.next();
			assertEquals("com.example.trace.ShopTracer", tracer.getTracerClass().getReflectionFriendlyQualifiedNameString());
			assertEquals(5, tracer.getTracerOrdering());
			assertEquals(settings.getTracerGroup("ShopTracing"), tracer.getTracerGroup());
			parameters.add(tracer.getTracerParameters());
		}
		// Parameters follow directive order; the quotes around "Shop|Buy Item" go but its space
		// stays, and the threshold and label arguments become extra parameters joined with "&".
		assertEquals(Arrays.asList("name=Shop|Buy Item", "name=Shop|Slow&threshold=50", "name=Shop|Sell&label=Sales&dynamic=true"), parameters);
		// Parsing the third string back with AttributeListing shows that the label reads as a
		// separate parameter.
		assertEquals("Sales", new AttributeListing(parameters.get(2)).get("label"));
	}

	@Test
	public void wrongArgumentCountFailsWithLineAndHelp() throws Exception
	{
		assertParseFails("# flags\n\nTurnOn: ShopTracing Extra\n",
			"Diagnos_Exception_Parsing_Directive_Error_With_Help[Diagnos_Exception_Parsing_Directive_Location[mem.pbd, 3], "
				+ "Diagnos_Exception_Parsing_Wrong_Number_Of_Arguments_Singular[1, 2], "
				+ "Diagnos_Parsing_Expected_Syntax_Help_Message[Diagnos_Parsing_Flag_Argument_Syntax_Key[TurnOn:]]]");
	}

	private void assertParseFails(String text, String expectedMessage) throws IOException
	{
		try
		{
			// The constructor parses the stream at once, and "mem.pbd" appears only as the file
			// name in the error location.
			new DirectivesFile(fPersonality, "mem.pbd", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
			fail("no DGParserException");
		}
		catch (DGParserException e)
		{
			assertEquals(expectedMessage, e.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(new KeyLocalizer()));
		}
	}
}
