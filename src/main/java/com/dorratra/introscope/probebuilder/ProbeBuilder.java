package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.DGVersion;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.batch.IBatchCompiler;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.DGCompilerLog;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.ISummaryInfo;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.log.SummaryLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.NativePersonality;
import com.dorratra.introscope.etc.AIntroscopeApplication;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.version.IVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <code>ProbeBuilder</code> provides the UI and command line processing for the 
 * Introscope Probe Builder
 */
public class ProbeBuilder extends AIntroscopeApplication {
	/**
	 * Prefix for the IOException text that instrument writes into the compiler log.
	 */
	private static final String kProbeBuilderErrorPrefix = "ProbeBuilder error: ";
	
	//commands args for the Build
	private final AProbeBuilderCommandLine fCommands;
	
	private final PrintWriter fOutputWriter;
	private final PrintWriter fErrorWriter;

	/**
	 * The application entry point for the Introscope Probe Builder
	 */
	public static void main(String[] args) {
		//redirect standard streams through print-writers that ignore (catch exceptions)
		PrintWriter outputWrapper = new PrintWriter(System.out,true);
		// Both wrappers auto-flush on println, so every message is written out before System.exit
		// ends the process.
		PrintWriter errorWrapper = new PrintWriter(System.err,true);
		try {
			ApplicationFeedback feedback = null;
			IStringLocalizer localizer = null;
			try {
				// No localizer exists yet, so a failure here is reported as raw English text on
				// the error stream.
				feedback = new ApplicationFeedback("ProbeBuilder", false);
				localizer = new MultipleResourceBundleStringLocalizer(feedback,
																			 classForName("com.dorratra.introscope.probebuilder.ProbeBuilder").getClassLoader(),
																			 new String[]{
																				 "com.dorratra.introscope.probebuilder.properties.ProbeBuilderReleaseStrings",
																				 "com.dorratra.properties.CoreCommonStrings",
																				 "com.dorratra.properties.CoreErrorMessages",
																				 "com.dorratra.introscope.properties.IntroscopeCommonStrings",
																				 "com.dorratra.introscope.properties.IntroscopeVersionStrings",
																				 "com.dorratra.introscope.properties.IntroscopeErrorMessages",
																				 "com.dorratra.introscope.probebuilder.properties.ProbeBuilderStrings",
																				 "com.dorratra.diagnos.properties.DiagnosStrings"});
			} catch (Throwable t) {
				//catch any exception that we might encounter creating the feedback and localizer and print it out
				errorWrapper.println("Introscope Command-Line ProbeBuilder could not startup:" + t.getMessage());
				t.printStackTrace(errorWrapper);
				// Rethrown so the outer catch exits with status 1.
				throw t;
			}
			
			// The localizer is non-null from here on, because the block above either built it or
			// rethrew.
			try {
				//create the command-line parser
				AProbeBuilderCommandLine commands = NativeProbeBuilderCommandLineFactory.newNativeProbeBuilderCommandLine(args, localizer);
				//initialize the CommandLineParser
				commands.initialize();
				//parse the command-line arguments
				commands.parse();
				//construct a CommandLineProbeBuilder
				ProbeBuilder commandLineProbeBuilder =
						new ProbeBuilder(feedback,outputWrapper,errorWrapper,localizer,new IntroscopeVersion(localizer),commands);
				//run the CommandLineProbeBuilder
				commandLineProbeBuilder.runInstrumentation();
			} catch(ParsingException pe) {
				errorWrapper.println(localizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_Invalid_Argument",pe.getMessage()));
				// Rethrown only to reach the outer catch and exit with status 1; the message has
				// already been printed.
				throw pe;
			}
		} catch (Throwable t) {
			//any failure ends the process with a non-zero exit code
			System.exit(1);
		}
		// Reached only when runInstrumentation returns normally, which includes the help-only
		// path.
		System.exit(0);
	}
	/**
	 * Construct a probe builder object using the supplied application feedback, output and error writers,
	 * localizer, version and parsed command line arguments.
	 * 
	 * @param feedback
	 * @param outputWriter
	 * @param errorWriter
	 * @param localizer
	 * @param version
	 * @param commands
	 * @throws IOException
	 */
	public ProbeBuilder(ApplicationFeedback feedback,
								PrintWriter outputWriter,
								PrintWriter errorWriter,
								IStringLocalizer localizer,
								IVersion version,
								AProbeBuilderCommandLine commands) throws IOException {
		// The localizer must be non-null because it is used for the names before any field is set.
		super(feedback,
			  localizer,
			  version,
			  localizer.IStringLocalizer_getLocalizedString("Introscope_Probe_Builder_Long_Name"),
			  localizer.IStringLocalizer_getLocalizedString("Introscope_Probe_Builder_Short_Name"),
			  false);
		fCommands = commands;
		fOutputWriter = outputWriter;
		fErrorWriter = errorWriter;
	}
	/**
	 * The command-line ProbeBuilder uses the standard output stream for messages, prompt results and help.
	 */
	private PrintWriter getOutputWriter() {
		return fOutputWriter;
	}
	/**
	 * The command-line ProbeBuilder uses the standard error stream for error messages.
	 */
	private PrintWriter getErrorWriter() {
		return fErrorWriter;
	}
	/**
	 * Instrument the target specified by the command-line arguments.
	 */
	private void runInstrumentation() throws Throwable {
		// Every failure is reported in the user's language and then rethrown, so main exits with
		// status 1.
		try {
			CompilerEnvironment env = fCommands.getProbeBuilderEnvironment();
			getOutputWriter().println();
			if( env.shouldGiveHelp() ) {
				giveHelp();
			} else {
				// The elapsed time is printed in whole seconds by integer division, so 2999 ms
				// prints as 2.
				long start = MasterClock.currentTimeMillis();
				instrument(env);
				long duration = MasterClock.currentTimeMillis()-start;
				getOutputWriter().println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Completed"));
				getOutputWriter().println(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Duration",String.valueOf(duration/1000)));
			}
		} catch( DGCompilationFailedException dgcfe ) {
			// The specific handlers come before the Throwable catch-all; only the catch-all prints
			// a stack trace.
			getOutputWriter().println( dgcfe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()) );
			throw dgcfe;
		} catch( DGParserException dgpe ) {
			getOutputWriter().println( dgpe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()) );
			throw dgpe;
		} catch( DirectivesException de ) {
			getOutputWriter().println( de.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()) );
			throw de;
		} catch( ValidationException ve ) {
			// Reports the condition the environment failed to meet, then a general help hint.
			getOutputWriter().println( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Validation_Failure",
																									   ve.getRequiredCondition().ILocalizableMessage_getLocalizedMessage(getStringLocalizer())) );
			getOutputWriter().println( getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Validation_Exception_Help_Message") );
			throw ve;
		} catch( FileNotFoundException fnfe ) {
			getOutputWriter().println( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_File_Not_Found_Message",fnfe.getMessage() ));
			getOutputWriter().println( getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Failure") );
			throw fnfe;
		} catch( Throwable t ) {
			getOutputWriter().println( getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Failure") );
			// Unexpected failures get a stack trace on the error stream for diagnosis.
			t.printStackTrace(getErrorWriter());
			getOutputWriter().println( getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Validation_Exception_Help_Message") );
			throw t;
		}
	}
	/**
	 * Print the command-line help to STDOUT
	 */
	public void giveHelp() {
		fCommands.printHelp(getOutputWriter());
	}
	/**
	 * Show the summary information to the user.
	 */
	private void showSummary(ISummaryInfo summary,String logPath) {
		PrintWriter out = getOutputWriter();
		
		out.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Summary_Header"));
		
		out.println(
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Probe_Builder_Summary_Num_Classes",
					String.valueOf(summary.ISummaryInfo_getNumClasses())));
					
		out.println(
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Probe_Builder_Summary_Num_Modified_Classes",
					String.valueOf(summary.ISummaryInfo_getNumModifiedClasses())));
					
		out.println(
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Probe_Builder_Summary_Num_Skipped_Classes",
					String.valueOf(summary.ISummaryInfo_getNumSkippedClasses())));
					
		out.println(
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Probe_Builder_Summary_Num_Archives",
					String.valueOf(summary.ISummaryInfo_getNumArchives())));
					
		out.println(
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Probe_Builder_Summary_Copied_Files",
					String.valueOf(summary.ISummaryInfo_getNumCopiedFiles())));
					
		out.println(
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Probe_Builder_Summary_Num_Skipped_Files",
					String.valueOf(summary.ISummaryInfo_getNumSkippedFiles())));
		
		out.println(
			getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"Probe_Builder_Summary_Num_Errors",
					String.valueOf(summary.ISummaryInfo_getNumErrors())));
		
		// Picks the wording for the error count. Any count other than 0 or 1, negative included,
		// uses the multiple-errors message.
		switch(summary.ISummaryInfo_getNumErrors()) {
		case 0:
			out.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Summary_No_Error_Message"));
			break;
		case 1:
			out.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Summary_Single_Error_Message"));
			break;
		default:
			out.println(getStringLocalizer().IStringLocalizer_getLocalizedString("Probe_Builder_Summary_Multiple_Error_Message"));
			break;
		}
		
		// With no log path, a blank line is printed in place of the log location.
		if(logPath != null)
			out.println(
				getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"Probe_Builder_Summary_Log_File_Location_Message",logPath));
		else
			out.println();
	}
	/**
	 * Instrument the specified target
	 */
	private void instrument(CompilerEnvironment env) throws DGClassException, DGParserException, DirectivesException, IOException, ValidationException {
		//validate the CompilerEnvironment
		env.IValidatable_validate();
		
		//log the processing message
		getOutputWriter().println( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Processing",env.getTargetName()) );

		//create a compiler log
		ICompilerLog log = new NullCompilerLog();
		// createdDirs stays null unless the log file and its header are both written.
		File logFile = env.getLogFilePath();
		File[] createdDirs = null;
		try {
			// Opening the log may create parent directories. These are recorded below so the
			// compiler ignores them.
			DGCompilerLog pbLog = new DGCompilerLog(logFile,getStringLocalizer().IStringLocalizer_getLocalizedString("Introscope_Probe_Builder_Long_Name"),getStringLocalizer(),getModuleFeedback());
			pbLog.ICompilerLog_logHeader(getStringLocalizer().IStringLocalizer_getLocalizedString("Long_Copyright"),
										getVersion().IVersion_getReleaseAndBuildString(getStringLocalizer()),
										DGVersion.getVersionString());
			createdDirs = pbLog.getCreatedDirectories();
			// The file log replaces the NullCompilerLog only after the header is written
			// successfully.
			log = pbLog;
			getOutputWriter().println( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Log_File_Opened",logFile.getAbsolutePath()) );
		} catch (IOException ioe) {
			//the log file could not be opened - show a warning to the user
			getOutputWriter().println( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Could_Not_Create_Log_File",ExtendedFile.safeGetCanonicalPath(logFile),ioe.getMessage()));
			//fall back to a summary-only log
			log = new SummaryLog();
			// Marks that no log file exists. This null is what reaches addSkippedFile below.
			logFile = null;
		}
		
		//construct a user interface that will provide feedback and prompt the user for file handling
		//exception recovery.
		ICompilerUI ui = new ProbeBuilderUI(env,getOutputWriter(),getErrorWriter(),getStringLocalizer());
		// The outer finally closes whichever log was chosen, on success or on any failure.
		try {
			
			//construct the compiler personality
			ICompilerPersonality personality = NativePersonality.getNativePersonality();
			//load the internal required directives file
			DirectivesFile requiredDirectives = InternalDirectivesLoader.loadRequiredDirectives(personality);
			//if the required directives file was not found then raise an exception
			if( requiredDirectives == null ) {
				// Raised inside the try so the failure is also recorded through
				// logInvalidSettings.
				throw new ValidationException( new SimpleLocalizableMessage("Probe_Builder_Validation_Exception_No_Required_Directives_Specified_Error") );
			}
			
			//load the user's directives files
			String[] userDirectivesFiles = env.getUserDirectivesFiles();
			if( env.isVerbose() ) {
				//if in VERBOSE mode write out the directives files we're going to use.
				for (int x = 0; x < userDirectivesFiles.length; x++) {
					getOutputWriter().println( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_User_Directives_File",userDirectivesFiles[x]) );
				}
			}
			//load all the directives files
			DirectivesFileList directives = new DirectivesFileList(getModuleFeedback(),log,getStringLocalizer(),personality);
			// The required directives go in ahead of the user's files.
			directives.add(requiredDirectives);
			directives.add(userDirectivesFiles);
			
			//construct a CompilerSettingsBuilder to tell the directives how to generate the DGCompilerSettings
			CompilerSettingsBuilder builder = new CompilerSettingsBuilder(getModuleFeedback(),log,getStringLocalizer(),personality);
			//apply the directives to the builder and log any other warnings that might be emitted.
			directives.applyToSettings(builder,log);
			//set the instrumentation info
			builder.setInstrumentationInfo( getVersion().IVersion_getReleaseAndBuildString(getStringLocalizer()) );
			//use the builder to generate a DGCompilerSettings object
			DGCompilerSettings settings = builder.generateSettings(log);
			// Files the log itself owns are kept out of the compile so the tool does not process
			// its own output.
			DGFileSettings fileSettings = new DGFileSettings();
			fileSettings.setShouldCopyItems( env.getCopyItems() );
			//if the log file was opened then attempt to ignore it during the compilation phase
			fileSettings.addSkippedFile(logFile);
			//ignore any new directories that were created by opening the log file
			fileSettings.addIgnoredFiles(createdDirs);
			
			// File settings are logged before the compiler is built and any file is touched.
			log.ICompilerLog_logFileSettings(fileSettings);
			
			//use the factory in the personality to create a compiler
			IBatchCompiler cmp = personality.newBatchCompiler(env,settings,fileSettings,ui,log,getModuleFeedback(),getStringLocalizer());
			//ask the compiler to process all the class files
			try {
				// The inner finally shows the summary even when compileAll throws. A summary
				// failure is swallowed so it cannot hide the compile exception.
				cmp.compileAll();
			} finally {
				//get the summary information from the log and show it to the user
				try {
					// Runs before the outer finally closes the log, while the summary is still
					// readable.
					showSummary(log.ICompilerLog_getSummaryInfo(),log.ICompilerLog_getPath());
				} catch (Throwable t) {
					//oh well - we discard this error
				}
			}
		} catch( DGParserException dgpe ) {
			// Settings errors are written to the log, then rethrown for runInstrumentation to show
			// to the user.
			log.ICompilerLog_logInvalidSettings( dgpe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()) );
			throw dgpe;
		} catch( DirectivesException de ) {
			log.ICompilerLog_logInvalidSettings( de.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()) );
			throw de;
		} catch( ValidationException ve ) {
			log.ICompilerLog_logInvalidSettings( ve.getRequiredCondition().ILocalizableMessage_getLocalizedMessage(getStringLocalizer()) );
			throw ve;
		} catch( DGCompilationFailedException dgcfe ) {
			// Passed through without logging; runInstrumentation prints its localized message.
			throw dgcfe;
		} catch( IOException e) {
			// The message and the full exception both go to the log before rethrowing.
			log.ICompilerLog_logMessage( kProbeBuilderErrorPrefix + e );
			log.ICompilerLog_logException(e);
			throw e;
		} finally {
			//make sure to close the log
			try {
				// Close failures are ignored so they never replace an exception already in flight.
				log.ICompilerLog_close();
			} catch (Throwable t) {
				//we ignore this error
			}
		}
		
	}
	/**
	 * No start behavior required
	 */
	protected void doStart() throws Exception {
	}
	/**
	 * No stop behavior required
	 */
	protected void doStop() throws Exception {
	}
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError with the original as cause, and
	 * rethrows any Throwable unchecked.
	 */
	static Class classForName(String x0) {
		try {
			try {
				return Class.forName(x0);
			}
			catch (ClassNotFoundException e) {
				throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
			}
		}
		catch (Throwable x1) {
			throw ProbeBuilder.<RuntimeException>rethrow(x1);
		}
	}
	/**
	 * Unchecked cast trick: T is given as an unchecked type at the call site, so checked
	 * exceptions escape undeclared. This method never returns; the RuntimeException return type
	 * only lets callers write "throw rethrow(x)".
	 */
	private static <T extends Throwable>RuntimeException rethrow(Throwable t)throws T {
		throw (T)t;
	}
}
