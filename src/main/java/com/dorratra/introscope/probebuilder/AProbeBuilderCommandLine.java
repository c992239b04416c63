/*
 * Turns probe builder command-line options into settings on one shared CompilerEnvironment. Each
 * option is handled by an inner ACommandLineParser subclass: it either sets a flag, or takes the
 * next token as its argument and stores it once. The constructor only creates the environment and
 * keeps the localizer. initialize() builds the parser list, asks the subclass hook
 * doAddRuntimeSpecificParsers for runtime-specific parsers, and hands the result to setParsers.
 * Help text and error messages all come from the localizer, looked up by key.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.util.StringUtils;
import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ICommandLineParser;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class AProbeBuilderCommandLine extends CommandLine
{

    /**
     * Splits the single -directives argument into file names, so "a.pbd,b.pbd" becomes two entries
     * in the list passed to setUserDirectivesFiles.
     */
    private static final String kListSeparator = ",";
    
    /**
     * Each array holds the aliases one parser answers to; passing it to the ACommandLineParser
     * constructor makes every alias in it select the same parser and the same environment slot.
     */
    private static final String[] kHelpOptions = new String[] { "-help", "-h", "-?" };
    private static final String[] kDirectivesOptions = new String[] { "-directives", "-pbd" };
    private static final String[] kSourceDirOptions = new String[] { "-origdir", "-srcdir" };
    private static final String[] kDestDirOptions = new String[] { "-destdir" };
    private static final String[] kSourceJarOptions = new String[] { "-origjar", "-srcjar" };
    private static final String[] kDestJarOptions = new String[] { "-destjar" };
    private static final String[] kSourceClassOptions = new String[] { "-origclass", "-srcclass" };
    private static final String[] kDestClassOptions = new String[] { "-destclass" };
    private static final String[] kLogRedirectOptions = new String[] { "-log" };
    private static final String[] kSkipItemsOptions = new String[] { "-skipitems" };
    private static final String[] kVerboseOptions = new String[] { "-verbose", "-v" };
    private static final String[] kCommandLineUIOptions = new String[] { "-prompt" };
    /**
     * The assembly aliases are used only by SourceAssemblyParser and DestinationAssemblyParser,
     * which take effect only if a subclass adds them in doAddRuntimeSpecificParsers.
     */
    private static final String[] kSourceAssemblyOptions = new String[] { "-origassembly", "-srcassembly" };
    private static final String[] kDestAssemblyOptions = new String[] { "-destassembly" };
    
    /**
     * Single sink for every parser's result; it is built once in the constructor and returned as
     * the same instance by getProbeBuilderEnvironment, so callers read parsed values from it.
     */
    private CompilerEnvironment fProbeBuilderEnvironment;
    /**
     * Supplies every help string, argument prompt and parsing error message, and is also handed to
     * the CompilerEnvironment.
     */
    private IStringLocalizer fStringLocalizer;

    /**
     * Parsers are not installed here; calling the abstract hook from this constructor would run
     * subclass code before the subclass constructor had finished.
     */
    protected AProbeBuilderCommandLine(final String[] commandLineStrings, final IStringLocalizer localizer)
    {
        super(commandLineStrings);
        fStringLocalizer = localizer;
        fProbeBuilderEnvironment = new CompilerEnvironment(localizer);
    }

    /**
     * List order is the order passed to setParsers: help and directives first, then the hook's
     * parsers, then log, skipitems, verbose and prompt. With the Java subclass that gives 2 + 6 +
     * 4 = 12 parsers.
     */
    public final void initialize()
    {
        final List parserList = new ArrayList();
        
        parserList.add(new HelpParser());
        parserList.add(new DirectivesParser());
        // Subclass parsers are inserted here, between directives and the common trailing options.
        doAddRuntimeSpecificParsers(parserList);
        
        parserList.add(new LogRedirectParser());
        parserList.add(new SkipItemsParser());
        parserList.add(new VerboseParser());
        parserList.add(new CommandLineUIParser());

        // The list is raw, so the typed toArray is where a non-parser element would surface, as an
        // ArrayStoreException.
        final ICommandLineParser[] parserArray = (ICommandLineParser[])parserList.toArray(new ICommandLineParser[0]);
        setParsers(parserArray);
    }
    
    /**
     * Implementations append their own parsers to the given list; every element must implement
     * ICommandLineParser or initialize fails at the array conversion.
     */
    protected abstract void doAddRuntimeSpecificParsers(final List parserList);

    public CompilerEnvironment getProbeBuilderEnvironment()
    {
        return fProbeBuilderEnvironment;
    }

    public IStringLocalizer getStringLocalizer()
    {
        return fStringLocalizer;
    }
    
    /**
     * Writes the localized body and options header, then the per-option help from
     * iterateParserHelp, then flushes so the text appears even if the writer is buffered.
     */
    public void printHelp(final PrintWriter output)
    {
        output.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Body"));
        output.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Options_Header"));
        
        iterateParserHelp(output);
        
        output.flush();
    }
    
    /**
     * Flag option with no argument; it only switches the environment into help mode, so repeating
     * it has the same effect as giving it once.
     */
    private class HelpParser extends ACommandLineParser
    {
        public HelpParser()
        {
            super(kHelpOptions);
        }

        /**
         * No consumeNextCommand call here, so the token after -help is left for the other parsers.
         */
        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand)
        {
            getProbeBuilderEnvironment().setHelpMode(true);
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Help_Command");
        }
    }

    /**
     * Pattern shared by every value option below: take the next token as the argument, reject a
     * second occurrence, and store the value in the environment.
     */
    protected class SourceJarParser extends ACommandLineParser
    {
        public SourceJarParser()
        {
            super(kSourceJarOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            // The missing-argument message is formatted with the alias actually typed, e.g.
            // "-srcjar", so the error names the spelling the user gave.
            final String sourceJar = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            // The argument is consumed before the duplicate check, so "-srcjar a.jar -srcjar"
            // reports a missing argument rather than a repeat. Both aliases share one slot, so
            // "-srcjar a.jar -origjar b.jar" is rejected as a repeat.
            if (env.hasSourceJar())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setSourceJar(sourceJar);
        }

        /**
         * Label shown for this option's argument in the help listing; the jar, class, assembly and
         * log options use the file label.
         */
        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Source_Jar_Command");
        }
    }

    /**
     * Same consume, check and store steps as SourceJarParser, but the value goes into the
     * instrumented-destination jar slot.
     */
    protected class DestinationJarParser extends ACommandLineParser
    {
        public DestinationJarParser()
        {
            super(kDestJarOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            // Only one destination jar is accepted; a second -destjar fails through the
            // hasInstrumentedDestinationJar check below.
            final String destJar = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            if (env.hasInstrumentedDestinationJar())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setInstrumentedDestinationJar(destJar);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Dest_Jar_Command");
        }
    }

    /**
     * Takes one source class argument under either alias, once only, using the same steps as the
     * jar parsers.
     */
    protected class SourceClassParser extends ACommandLineParser
    {
        public SourceClassParser()
        {
            super(kSourceClassOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            final String sourceClass = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            if (env.hasSourceClass())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setSourceClass(sourceClass);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Source_Class_Command");
        }
    }

    /**
     * Stores the instrumented destination class; a second -destclass is rejected before any value
     * is overwritten.
     */
    protected class DestinationClassParser extends ACommandLineParser
    {
        public DestinationClassParser()
        {
            super(kDestClassOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            final String destClass = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            if (env.hasInstrumentedDestinationClass())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setInstrumentedDestinationClass(destClass);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Dest_Class_Command");
        }
    }

    /**
     * Same steps as the file parsers, but its help prompt uses the directory argument label.
     */
    protected class SourceDirectoryParser extends ACommandLineParser
    {
        public SourceDirectoryParser()
        {
            super(kSourceDirOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            // Either "-origdir" or "-srcdir" fills the same slot, so giving both counts as a
            // repeat.
            final String sourceDir = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            if (env.hasSourceDirectory())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setSourceDirectory(sourceDir);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Directory_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Source_Dir_Command");
        }
    }

    /**
     * Single destination directory for instrumented output; the directory label is used in help.
     */
    protected class DestinationDirectoryParser extends ACommandLineParser
    {
        public DestinationDirectoryParser()
        {
            super(kDestDirOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            final String destDir = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            if (env.hasInstrumentedDestinationDirectory())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setInstrumentedDestinationDirectory(destDir);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Directory_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Dest_Dir_Command");
        }
    }

    /**
     * Source assembly option, using the same once-only argument steps; it is active only when a
     * subclass registers it.
     */
    protected class SourceAssemblyParser extends ACommandLineParser
    {
        public SourceAssemblyParser()
        {
            super(kSourceAssemblyOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            final String sourceAssembly = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            if (env.hasSourceAssembly())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setSourceAssembly(sourceAssembly);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Source_Assembly_Command");
        }
    }

    /**
     * Destination assembly counterpart, with the same once-only rule and file prompt.
     */
    protected class DestinationAssemblyParser extends ACommandLineParser
    {
        public DestinationAssemblyParser()
        {
            super(kDestAssemblyOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            final String destAssembly = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            if (env.hasInstrumentedDestinationAssembly())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setInstrumentedDestinationAssembly(destAssembly);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Dest_Assembly_Command");
        }
    }

    /**
     * Takes one argument naming where logging goes; as a common option it is added by initialize
     * for every runtime.
     */
    private class LogRedirectParser extends ACommandLineParser
    {

        public LogRedirectParser()
        {
            super(kLogRedirectOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            final String logLocation = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            // A second -log is rejected even if it names the same location as the first.
            if (env.hasLogLocation())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            env.setLogLocation(logLocation);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Log_Redirect_Command");
        }
    }

    /**
     * Flag option that sets copy-items to false; it takes no argument, and repeating it changes
     * nothing further.
     */
    private class SkipItemsParser extends ACommandLineParser
    {
        public SkipItemsParser()
        {
            super(kSkipItemsOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand)
        {
            getProbeBuilderEnvironment().setCopyItems(false);
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Skip_Items_Command");
        }
    }

    /**
     * Flag option that turns verbose mode on; both "-verbose" and "-v" select it.
     */
    private class VerboseParser extends ACommandLineParser
    {
        public VerboseParser()
        {
            super(kVerboseOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand)
        {
            getProbeBuilderEnvironment().setVerboseMode(true);
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Verbose_Command");
        }
    }

    /**
     * Flag option that turns on command-line UI mode in the environment, with no argument.
     */
    private class CommandLineUIParser extends ACommandLineParser
    {
        public CommandLineUIParser()
        {
            super(kCommandLineUIOptions);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand)
        {
            getProbeBuilderEnvironment().setCommandLineUIMode(true);
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Command_Line_UI_Command");
        }
    }

    /**
     * The no-argument constructor binds the standard -directives and -pbd aliases; the second
     * constructor accepts any alias set.
     */
    private class DirectivesParser extends ACommandLineParser
    {

        public DirectivesParser()
        {
            this(kDirectivesOptions);
        }
 
        public DirectivesParser(final String[] options)
        {
            super(options);
        }

        public void ICommandLineParser_parseCommand(final CommandLine commandLine, final String currentCommand) throws ParsingException
        {
            final String settings = consumeNextCommand(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Missing_Argument", currentCommand));
            final CompilerEnvironment env = getProbeBuilderEnvironment();
            // Because the list is accepted only once, several directives files must be given in
            // one argument, as "-pbd a.pbd,b.pbd", not as two -pbd options.
            if (env.hasUserDirectivesFiles())
            {
                throwParsingException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Specified_Only_Once", currentCommand));
            }
            // The whole argument is split on commas and the resulting array replaces the
            // directives setting in one step.
            final String[] filesList = StringUtils.parseList(settings, kListSeparator);
            env.setUserDirectivesFiles(filesList);
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_File_List_Argument");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_Help_Directives_Command");
        }
    }

}
