/*
 * The compiler's progress and failure callbacks: setup gives the package and item count, and
 * updates report progress by item number. The file-handling calls answer a failure by throwing the
 * user's choice rather than returning it.
 */
package com.dorratra.diagnos.cmp.ui;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Shows the progress of a batch compilation and asks what to do when something fails.
 */
public interface ICompilerUI {

	public void ICompilerUI_setup(String packageName, int itemCount);

	public void ICompilerUI_updateStatusBar(String message, int itemNumber);

	public void ICompilerUI_setStatusText(String statusText);

	public void ICompilerUI_setStatusMessage(ILocalizableMessage message);

	public void ICompilerUI_close();

	/**
	 * @return whether the compilation goes on
	 */
	public boolean ICompilerUI_handleException(Exception e);

	/**
	 * Throws a DGCompilationFailedException carrying the COPY, SKIP or STOP choice.
	 */
	public void ICompilerUI_handleExceptionProcessingFile(String file, Exception e) throws DGCompilationFailedException;

	/**
	 * Throws a DGCompilationFailedException carrying the SKIP or STOP choice.
	 */
	public void ICompilerUI_handleExceptionCopyingFile(String file, Exception e) throws DGCompilationFailedException;
}
