/*
 * Base for batch compilers that drives one run through compileAll: the UI is set up, the
 * subclass's compileClassFiles does the work, close releases resources, and the UI is closed at
 * the end on every path. Subclasses call prepare first to set the package name and item count that
 * setupUI and updateStatusBar read, and use the copy helpers to pass files through unchanged. Copy
 * failures are logged, shown on the UI if there is one, and handled as
 * DGCompilationFailedException by option. An optional interrupt source, null until set, is polled
 * for pause and stop requests.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.io.StreamCopier;
import com.dorratra.util.task.IInterruptSource;
import com.dorratra.wilyassert.Assertion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 Provides compilation management services for implementations
 of the IBatchCompiler interface.
 */
public abstract class ABatchCompiler implements IBatchCompiler
{
  private static final String kFailureOccurredDuringCopyMessage = 
          "Copy requested but unable to comply since original problem occurred during an attempted copy";

  protected static final int NEW_STATE = 0;
  protected static final int RUNNING_STATE = 1;
  protected static final int PAUSED_STATE = 2;
  protected static final int CANCELLED_STATE = 3;

  /**
   * Buffer size in bytes for the input stream in fileCopy: 16 * 1024 = 16384.
   */
  protected static final int kDefaultBufferSize = 16 * 1024;

  protected ABatchCompiler(DGCompilerSettings inSettings, 
                           DGFileSettings inFileSettings,
                           ICompilerUI progressUI,
                           ICompilerLog inLog)
  {
    // The log is required because every log helper calls it without a null check; the UI and the
    // interrupt source may be null, and each use of them is guarded.
    Assertion.wilyAssert(inLog != null);

    fSettings = inSettings;
    fFileSettings = inFileSettings;
    fProgressUI = progressUI;
    fLog = inLog;
    fInterruptSource = null;
  }

  public ICompilerLog getLog()
  {
    return fLog;
  }
  

  /**
   Sets the source used by this compiler to determine whether it
   should pause or cancel its work.
   * @param interruptSource the passed in IInterruptSource
   */
  public void setInterruptSource(IInterruptSource interruptSource)
  {
    fInterruptSource = interruptSource;
  }


  /**
   Gets the source used by this compiler to determine whether it
   should pause or cancel its work.
   * @return IInterruptSource
   */
  public IInterruptSource getInterruptSource()
  {
    return fInterruptSource;
  }


  /**
   * Must run before setupUI and updateStatusBar, which read these fields; with a UI present, a
   * count of zero makes updateStatusBar divide by zero.
   */
  protected void prepare(String inPackageName, int inItemCount)
  {
    fPackageName = inPackageName;
    fItemCount = inItemCount;
  }


  protected void skipFile(String inFilenameToSkip)
  {
    fLog.ICompilerLog_setSkippedFile(inFilenameToSkip);
  }


  /**
   * Opens the source through a buffer and hands it to copyToFile; a failure while opening
   * propagates as IOException before anything is logged.
   */
  protected void fileCopy(File inOriginalFile, File inNewFile) throws DGCompilationFailedException, IOException
  {
    InputStream in = new BufferedInputStream(new FileInputStream(inOriginalFile), kDefaultBufferSize);

    try
    {
      copyToFile(inOriginalFile.getPath(), in, inNewFile);
    }
    finally
    {
      // Close errors are swallowed so they cannot replace an exception already thrown by the copy.
      try
      {
        in.close();
      }
      catch (IOException ioe)
      {
        //ignore
      }
    }
  }


  protected void copyToFile(String inCopiedFileName,
                            InputStream inCopiedFileStream,
                            File inNewFile) throws DGCompilationFailedException, IOException
  {
    OutputStream out = null;
  
    try
    {
      // Missing parent directories are created first; if they still cannot be made, the
      // FileOutputStream constructor throws an IOException that reaches the caller.
      File parentDir = inNewFile.getParentFile();
  
      if (parentDir != null)

        parentDir.mkdirs();
        
      out = new FileOutputStream(inNewFile);
      copyFile(inCopiedFileStream, out, inCopiedFileName);
    }
    finally
    {
      // do not pass an exception outward.
      try
      {
        // out is still null when opening failed, so there is nothing to close; close errors are
        // ignored.
        if (out != null)

          out.close();
      }
      catch (IOException ioe)
      {
        //ignore
      }
    }
  }


  /**
   * Records the file in the log and copies the stream. An IOException is logged, reported to the
   * UI if any, and turned into a STOP exception, which the outer handler then rethrows.
   */
  protected void copyFile(InputStream inOriginalStream, OutputStream inCopyStream, String inCopiedFileName) throws DGCompilationFailedException
  {
    try
    {
      try
      {
        fLog.ICompilerLog_setCopiedFile(inCopiedFileName);
        StreamCopier.copy(inOriginalStream, inCopyStream);
      }
      catch (IOException ioe)
      {
        logException(inCopiedFileName, ioe);

        if (fProgressUI != null)

          fProgressUI.ICompilerUI_handleExceptionCopyingFile(inCopiedFileName, ioe);

        throw new DGCompilationFailedException(DGCompilationFailedException.STOP);
      }
    }
    catch (DGCompilationFailedException cfe)
    {
      // Any DGCompilationFailedException from the inner block is routed by its option: COPY only
      // logs a message since the copy itself failed, SKIP marks the file skipped and returns
      // normally, STOP is rethrown unchanged, and any other option, including UNKNOWN, becomes a
      // new STOP.
      switch (cfe.getOption())
      {
        case DGCompilationFailedException.COPY:

          // the copy has already failed so it cannot again
          logMessage(kFailureOccurredDuringCopyMessage);
  
          break;
  
        case DGCompilationFailedException.SKIP:
  
          // just set this stat
          skipFile(inCopiedFileName);  
  
          break;
  
        case DGCompilationFailedException.STOP:
  
          // dive up and out
          throw cfe;
  
        default:

          // default behavior
          throw new DGCompilationFailedException(DGCompilationFailedException.STOP);
      }
    }
  }
  

  protected void logMessage(String inMessage)
  {
    fLog.ICompilerLog_logMessage(inMessage);
  }


  protected void logTitleMessage(String inTitle)
  {
    fLog.ICompilerLog_logTitleMessage(inTitle);
  }


  protected void logErrorMessage(String inErrorMessage)
  {
    fLog.ICompilerLog_logErrorMessage(inErrorMessage);
  }


  protected void logException(Exception inException)
  {
    fLog.ICompilerLog_logException(inException);
  }


  protected void logException(String inCurrentClassName, Exception inException)
  {
    fLog.ICompilerLog_logException(inCurrentClassName, inException);
  }


  protected void updateStatusBar(String inMessage)
  {
    // The second argument cycles through 0 to fItemCount-1; with fItemCount 3 the calls pass 0, 1,
    // 2, 0. fEntryIndex advances only when a UI exists.
    if (fProgressUI != null)

      fProgressUI.ICompilerUI_updateStatusBar(inMessage, fEntryIndex++ % fItemCount);
  }


  protected void setupUI()
  {
    if (fProgressUI != null)

      fProgressUI.ICompilerUI_setup(fPackageName, fItemCount);
  }


  protected void finishUI()
  {
    if (fProgressUI != null)

      fProgressUI.ICompilerUI_close();
  }


  /**
   * Only close declares IOException here, so the handler below deals with clean-up failures: it
   * logs against the package name, tells the UI, and rethrows as STOP.
   */
  public void compileAll() throws DGCompilationFailedException
  {
    try
    {
      setupUI();

      compileClassFiles();
      close();
    }
    catch (IOException ioe)
    {
      logException(fPackageName, ioe);

      if (fProgressUI != null)

        fProgressUI.ICompilerUI_handleExceptionCopyingFile(fPackageName, ioe);

      // punt
      throw new DGCompilationFailedException(DGCompilationFailedException.STOP);
    }
    finally
    {
      finishUI();
    }
  }

                                    
  protected boolean isClassFile(File inFile)
  {
    return isClassFile(inFile.getName());
  }


  protected boolean isClassFile(String inFileName)
  {
    return inFileName.toLowerCase().endsWith(".class");
  }


  protected boolean isArchiveFile(File inFile)
  {
    return isArchiveFile(inFile.getName());
  }


  protected boolean isArchiveFile(String inFileName)
  {
    return isJarFile(inFileName) || isZipFile(inFileName);
  }


  protected boolean isJarFile(File inFile)
  {
    return isJarFile(inFile.getName());
  }


  protected boolean isJarFile(String inFileName)
  {
    // Matching is case-insensitive, so LIB.WAR counts as a jar; isArchiveFile adds .zip to these
    // four endings.
    return inFileName.toLowerCase().endsWith(".jar")
        || inFileName.toLowerCase().endsWith(".war")
        || inFileName.toLowerCase().endsWith(".ear")
        || inFileName.toLowerCase().endsWith(".rar");
  }


  protected boolean isZipFile(File inFile)
  {
    return isZipFile(inFile.getName());
  }


  protected boolean isZipFile(String inFileName)
  {
    return inFileName.toLowerCase().endsWith(".zip");
  }


  protected abstract void compileClassFiles() throws DGCompilationFailedException;


  /**
   Gets called when all class files have been processed
   * @exception IOException if something goes wrong closing
   */
  protected void close() throws IOException
  {
    // override this method to provide a clean-up
  }


  protected void pauseIfNecessary()
  {
    if (fInterruptSource != null)

      fInterruptSource.IInterruptSource_pauseIfNecessary();
  }


  /**
   * Without an interrupt source the compiler never stops early.
   */
  protected boolean shouldStop()
  {
    if (fInterruptSource != null)

      return fInterruptSource.IInterruptSource_shouldStop();

    return false;
  }


  protected void cancel()
  {
    if (fInterruptSource != null)

      fInterruptSource.IInterruptSource_hasCancelled();
  }


  protected void finished()
  {
    if (fInterruptSource != null)

      fInterruptSource.IInterruptSource_hasFinished();
  }


  protected DGCompilerSettings fSettings;
  protected DGFileSettings fFileSettings;
  protected ICompilerUI fProgressUI;

  protected ICompilerLog fLog;

  /** settings and state for batch operation */
  protected String fPackageName;
  protected int fItemCount;
  private int fEntryIndex;

  private IInterruptSource fInterruptSource;
}
