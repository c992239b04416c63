package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;

/** The main user interface for the probe builder. Messages are forwarded to the command-line UI
 *  when one is in use, otherwise they are written directly to the given writers. */
public class ProbeBuilderUI implements ICompilerUI {
	
	// instance fields
	//-------------------------------------------------------------------------
	
	/** The command-line UI instance, which is valid only if useCommandLineUI() is true. */
	private final ICompilerUI fCommandLineUI;
	
	/** The system environment. */
	private final CompilerEnvironment fEnvironment;

	/** The writer used for printing to normal output. */
	private final PrintWriter fOutputWriter;

	/** The writer used for printing to error output. */
	private final PrintWriter fErrorWriter;

	/** The localizer to use. */
	private final IStringLocalizer fStringLocalizer;
	
	/** The name of the package being processed. */
	private String fPackageName;

	// static constants
	//-------------------------------------------------------------------------
	
	/** The character used to border error messages. */
	private final static char kBorderCharacter = '*';
		
	// construction
	//-------------------------------------------------------------------------
	
	/** Create a new UI instance for the given environment. */
	public ProbeBuilderUI(CompilerEnvironment env, PrintWriter outputWriter, PrintWriter errorWriter, IStringLocalizer localizer) {
		// When the environment asks for the command-line UI, every ICompilerUI method below
		// delegates to it. Otherwise the field stays null, and that null is exactly what
		// useCommandLineUI() tests.
		if(env.useCommandLineUI()) {
			fCommandLineUI = new ProbeBuilderCommandLineUI(env, outputWriter, localizer);
		}
		else {
			fCommandLineUI = null;
		}
		
		fEnvironment = env;
		fOutputWriter = outputWriter;
		fErrorWriter = errorWriter;
		fStringLocalizer = localizer;
	}
	
	// accessing
	//-------------------------------------------------------------------------
	
	private PrintWriter getOutputWriter() {
		return fOutputWriter;
	}
	
	private PrintWriter getErrorWriter() {
		return fErrorWriter;
	}

	/** Answer the localizer to use. */
	public IStringLocalizer getStringLocalizer() {
		return fStringLocalizer;
	}
	
	/**
	 * The proxy is always the command-line UI. Every ICompilerUI method branches on
	 * useProxyUI()/getProxyUI(), so changing the delegate only touches these two methods.
	 */
	private boolean useProxyUI() {
		return useCommandLineUI();
	}
	
	private ICompilerUI getProxyUI() {
		return getCommandLineUI();
	}
	
	private boolean useCommandLineUI() {
		return fCommandLineUI != null;
	}
	
	private ICompilerUI getCommandLineUI() {
		return fCommandLineUI;
	}
		
	private boolean isVerbose() {
		return fEnvironment.isVerbose();
	}
	
	// ICompilerUI implementation
	//-------------------------------------------------------------------------
	
	/** Setup for processing the given package, which contains the given number of items. */
	public void ICompilerUI_setup(String packageName, int classFileCount) {
		// Stored before delegating so that close() can still name the package later on the
		// direct-output path.
		fPackageName = packageName;
		
		if(useProxyUI()) {
			getProxyUI().ICompilerUI_setup(fPackageName, classFileCount);
		}
		else {
			// Direct output is printed only in verbose mode. A null package name suppresses the
			// line rather than formatting null.
			if(isVerbose() && (fPackageName != null)) {
				getOutputWriter().println(
					fStringLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Converting", fPackageName));
			}
		}		
	}

	/** Update the status bar with the given message and item number. The message is typically the
	 *  file name, and the item number is typically the index of the current item being processed. */
	public void ICompilerUI_updateStatusBar(String message, int itemNumber) {
		if(useProxyUI()) {
			getProxyUI().ICompilerUI_updateStatusBar(message, itemNumber);
		}
		else {
			if(isVerbose() && (message != null)) {
				getOutputWriter().println(
					fStringLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Processing", message));
			}
		}
	}

	/** Set the localized text to display in the status window. */
	public void ICompilerUI_setStatusText(String statusMsg) {
		if(useProxyUI()) {
			getProxyUI().ICompilerUI_setStatusText(statusMsg);
		}
		else {
			if(isVerbose() && (statusMsg != null)) {
				getOutputWriter().println(statusMsg);
			}
		}		
	}

	/** Set the localizable status message to display. */
	public void ICompilerUI_setStatusMessage(ILocalizableMessage statusMsg) {
		if(useProxyUI()) {
			getProxyUI().ICompilerUI_setStatusMessage(statusMsg);
		}
		else {
			// statusMsg must be non-null here, because it is dereferenced before setStatusText
			// applies its own verbose and null checks.
			ICompilerUI_setStatusText(statusMsg.ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
		}
	}

	/** Close up the currently opened session, if any. */
	public void ICompilerUI_close() {
		if(useProxyUI()) {
			getProxyUI().ICompilerUI_close();
		}
		else {
			// Prints only if setup recorded a non-null package name, so closing without a prior
			// setup prints nothing.
			if(isVerbose() && (fPackageName != null)) {
				getOutputWriter().println(
					fStringLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Closing", fPackageName));
			}
		}
	}
	
	/** Show the given message surrounded with a box of border characters. */
	private void showBorderedMessage(String message) {
		PrintWriter err = getErrorWriter();
		// The width is the message plus a border character and a space on each side. For example,
		// a 10-character message gives 14-character top and bottom rows, matching the middle line.
		// A null message fails here.
		int size = message.length() + 4;
		int i;
		
		// top border
		for(i=0; i<size; i++) {
			err.print(kBorderCharacter);			
		}
		err.println();
		
		// bordered message
		err.print(kBorderCharacter);
		err.print(" ");
		err.print(message);
		err.print(" ");
		err.println(kBorderCharacter);
		
		// bottom border
		for(i=0; i<size; i++) {
			err.print(kBorderCharacter);			
		}
		err.println();
	}

	/**
	 * Handles the given exception, reporting it to the user. 
	 * 
	 * @return whether to proceed or not. Returning <code>true</code> will allow processing to continue,
	 * while <code>false</code> will cause a fatal termination.
	 */
	public boolean ICompilerUI_handleException(Exception e) {
		// In proxy mode the proxy decides whether processing continues. The direct path below
		// always answers true.
		if(useProxyUI()) {
			return getProxyUI().ICompilerUI_handleException(e);
		}
		else {
			// getMessage() can be null for an exception without a message. That null reaches the
			// formatter unless a localized message replaces it.
			String message = e.getMessage();
			if(e instanceof ILocalizableException) {
				// use the localized version, if available
				message = ((ILocalizableException) e).ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
			}
			
			showBorderedMessage(
				getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_UI_General_Exception_Message", message));
			// The stack trace goes to the error writer below the bordered summary, and only in
			// verbose mode.
			if(isVerbose()) {
				e.printStackTrace(getErrorWriter());
			}
			
			// allow processing to continue
			return true;
		}
	}
	
	/** Handle an exception that occurred while processing the given file name. */
	public void ICompilerUI_handleExceptionProcessingFile(String fileName, Exception e) throws DGCompilationFailedException {
		if(useProxyUI()) {
			getProxyUI().ICompilerUI_handleExceptionProcessingFile(fileName, e);
		}
		else {
			// Only the proxy call can throw DGCompilationFailedException. The direct path reports
			// the file and its message and then returns normally.
			String message = e.getMessage();
			if(e instanceof ILocalizableException) {
				// use the localized version, if available
				message = ((ILocalizableException) e).ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
			}
		
			showBorderedMessage(
				getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_UI_File_Exception_Message", fileName, message));
			if(isVerbose()) {
				e.printStackTrace(getErrorWriter());
			}
		}
	}
	
	/** Handle an exception that occurred while copying the given file name. */
	public void ICompilerUI_handleExceptionCopyingFile(String fileName, Exception e) throws DGCompilationFailedException {
		if(useProxyUI()) {
			getProxyUI().ICompilerUI_handleExceptionCopyingFile(fileName, e);
		}
		else {
			// Uses the same message key as processing failures, so copy and processing errors read
			// alike on the error writer.
			String message = e.getMessage();
			if(e instanceof ILocalizableException) {
				// use the localized version, if available
				message = ((ILocalizableException) e).ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
			}
		
			showBorderedMessage(
				getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_UI_File_Exception_Message", fileName, message));
			if(isVerbose()) {
				e.printStackTrace(getErrorWriter());
			}
		}
	}
}
