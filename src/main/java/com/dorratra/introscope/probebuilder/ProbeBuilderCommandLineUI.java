package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.commandline.CommandLinePrompt;
import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;

/**
 * Command-line compiler UI that reports progress and prompts the user on errors.
 */
public class ProbeBuilderCommandLineUI implements ICompilerUI {
	private PrintWriter fOut;
	private CompilerEnvironment fEnvironment;
	private IStringLocalizer fLocalizer;
	private CommandLinePrompt fPrompt;
	/**
	 * While true, every handler returns its default choice without prompting and nothing is
	 * printed.
	 */
	private boolean fSilent;
	/**
	 * Result code used when silent for a file processing error; 10 means copy.
	 */
	private int fDefaultOption;
	
	/*copy/skip/stop and continue/stop prompts*/
	private String fPromptString;
	private char[] fPromptOptions;
	private char fCopyChar;
	private char fSkipChar;
	private char fStopChar;
	private String fContinueStopPromptString;
	private char[] fContinueStopPromptOptions;
	private char fContinueChar;
	
	private String fPackageName;
	
	/**
	 * Returns a new ProbeBuilderCommandLineUI
	 */
	public ProbeBuilderCommandLineUI(CompilerEnvironment env, PrintWriter out, IStringLocalizer localizer) {
		fEnvironment = env;
		fOut = out;
		fLocalizer = localizer;
		// Prompts read the user's answers from standard input.
		fPrompt = new CommandLinePrompt(System.in,out,fLocalizer);
		fSilent = false;
		fDefaultOption = 10;
		
		fPromptString = fLocalizer.IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_UI_Copy_Skip_Stop_Prompt");
		
		// Option letters come from localized strings, lower-cased, with 0 for a missing or empty
		// string.
		fCopyChar = getLocalizedChar("Probe_Builder_Command_Line_UI_Copy_Option");
		fSkipChar = getLocalizedChar("Probe_Builder_Command_Line_UI_Skip_Option");
		fStopChar = getLocalizedChar("Probe_Builder_Command_Line_UI_Stop_Option");
		
		// Order is copy, skip, stop, matching the copy/skip/stop prompt text.
		fPromptOptions = new char[3];
		fPromptOptions[0] = fCopyChar;
		fPromptOptions[1] = fSkipChar;
		fPromptOptions[2] = fStopChar;
		
		fContinueStopPromptString = fLocalizer.IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_UI_Continue_Stop_Prompt");
		fContinueChar = getLocalizedChar("Probe_Builder_Command_Line_UI_Continue_Option");
		
		fContinueStopPromptOptions = new char[2];
		fContinueStopPromptOptions[0] = fContinueChar;
		// The stop letter is shared by both prompts.
		fContinueStopPromptOptions[1] = fStopChar;
	}
	/**
	 * Returns the lower-cased first character of the localized string for the key, or 0 if it is empty.
	 */
	private char getLocalizedChar(String key) {
		String str = fLocalizer.IStringLocalizer_getLocalizedString(key);
		if( str == null || str.length() == 0 ) {
			return (char) 0;
		}
		return Character.toLowerCase(str.charAt(0));
	}
	/**
	 * Prepares the compiler UI for a new compilation run.
	 * @param packageName name of the package being compiled
	 * @param itemCount the number of items to be processed
	 */
	public void ICompilerUI_setup(String packageName,int itemCount) {
		fPackageName = packageName;
		// Progress lines appear only when not silent, verbose mode is on, and a name was given.
		if( !fSilent && fEnvironment.isVerbose() && fPackageName != null ) {
			fOut.println(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Converting",fPackageName));
		}
	}
	/**
	 * Updates the status display during compilation
	 * @param fileName the name of the entry currently being processed
	 * @param entryNum the number of the current entry
	 */
	public void ICompilerUI_updateStatusBar(String fileName, int entryNum) {
		if( !fSilent && fEnvironment.isVerbose() && fileName != null ) {
			fOut.println(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Processing",fileName));
		}
	}
	/**
	 * Sets the status bar to a given message.
	 * @param statusText a status message
	 */
	public void ICompilerUI_setStatusText(String statusText) {
		if( !fSilent && fEnvironment.isVerbose() && statusText != null ) {
			fOut.println(statusText);
		}
	}
	/**
	 * Sets the status display to a given language-independent message.
	 * @param message a status message
	 */
	public void ICompilerUI_setStatusMessage(ILocalizableMessage message) {
		// Delegates so the same silent and verbose checks apply.
		ICompilerUI_setStatusText( message.ILocalizableMessage_getLocalizedMessage(fLocalizer) );
	}
	/**
	 * Prepares the compiler UI to close due to completion of all pending tasks.
	 */
	public void ICompilerUI_close() {
		if( !fSilent && fEnvironment.isVerbose() && fPackageName != null ) {
			fOut.println(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Closing",fPackageName));
		}
	}

	/**
	 * Handle a general exception that occurred during processing.
	 * This method returns <code>true</code> if the compiler should continue.
	 * @param e the exception to handle
	 * @return <code>true</code> if the compiler should continue, <code>false</code> otherwise.
	 */
	public boolean ICompilerUI_handleException(Exception e) {
		// Silent mode always continues.
		if( fSilent ) {
			return true;
		}
		String errorMessage = null;
		// The localized message is preferred; otherwise toString is used. With a null exception
		// the message stays null.
		if( e instanceof ILocalizableException ) {
			ILocalizableException le = (ILocalizableException) e;
			ILocalizableMessage locMessage = le.ILocalizableException_getLocalizableMessage();
			errorMessage = locMessage.ILocalizableMessage_getLocalizedMessage(fLocalizer);
		}
		
		if( errorMessage == null && e != null ) {
			errorMessage = e.toString();
		}
		
		String[] prompt = new String[3];
		prompt[0] = fLocalizer.IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_UI_Generic_Error_Message");
		prompt[1] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_Exception_Message",errorMessage);
		prompt[2] = fContinueStopPromptString;
		// Any answer other than the continue letter, stop included, returns false and halts the
		// compiler.
		char response = fPrompt.showPrompt(prompt,fContinueStopPromptOptions);
		return response == fContinueChar;
	}

	/**
	 * Handle an exception that occurred during processing of a file.
	 * Throws a DGCompilationFailedException carrying the copy, skip or stop choice.
	 * @param file the name of the file generating the exception
	 * @param e the exception to handle
	 */
	public void ICompilerUI_handleExceptionProcessingFile(String file, Exception e) throws DGCompilationFailedException {
		// Silent mode copies the file by default.
		if( fSilent ) {
			//copy by default
			throw new DGCompilationFailedException(fDefaultOption);
		}
		String errorMessage = null;
		if( e instanceof ILocalizableException ) {
			ILocalizableException le = (ILocalizableException) e;
			ILocalizableMessage locMessage = le.ILocalizableException_getLocalizableMessage();
			errorMessage = locMessage.ILocalizableMessage_getLocalizedMessage(fLocalizer);
		}
		
		if( errorMessage == null && e != null ) {
			errorMessage = e.toString();
		}
		
		String[] prompt = new String[3];
		prompt[0] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_File_Error_Message",file);
		prompt[1] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_Exception_Message",errorMessage);
		prompt[2] = fPromptString;
		// If two option letters are equal (for example, both empty and therefore 0), copy wins
		// over skip and skip wins over stop. An answer matching none of the three returns without
		// throwing.
		char response = fPrompt.showPrompt(prompt,fPromptOptions);
		//10 = copy, 11 = skip, 12 = stop
		if( response == fCopyChar ) {
			throw new DGCompilationFailedException(10);
		} else if( response == fSkipChar ) {
			throw new DGCompilationFailedException(11);
		} else if( response == fStopChar ) {
			throw new DGCompilationFailedException(12);
		}
	}
	/**
	 * Handle an exception that occurred while copying a file.
	 * Throws a DGCompilationFailedException carrying the skip or stop choice.
	 * @param file the name of the file generating the exception
	 * @param e the exception to handle
	 */
	public void ICompilerUI_handleExceptionCopyingFile(String file, Exception e) throws DGCompilationFailedException {
		// Silent mode skips the file by default.
		if( fSilent ) {
			//skip by default
			throw new DGCompilationFailedException(11);
		}
		String errorMessage = null;
		if( e instanceof ILocalizableException ) {
			ILocalizableException le = (ILocalizableException) e;
			ILocalizableMessage locMessage = le.ILocalizableException_getLocalizableMessage();
			errorMessage = locMessage.ILocalizableMessage_getLocalizedMessage(fLocalizer);
		}
		
		if( errorMessage == null && e != null ) {
			errorMessage = e.toString();
		}
		
		String[] prompt = new String[3];
		prompt[0] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_File_Copy_Error_Message",file);
		prompt[1] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_Exception_Message",errorMessage);
		prompt[2] = fContinueStopPromptString;
		char response = fPrompt.showPrompt(prompt,fContinueStopPromptOptions);
		// Here continue maps to skip (11), so the failed file is left out rather than copied.
		if( response == fContinueChar ) {
			throw new DGCompilationFailedException(11);
		} else if( response == fStopChar ) {
			throw new DGCompilationFailedException(12);
		}
	}
}
