/*
 * Compiles one class file from a source path to a destination path as a one-item batch. The
 * constructor records both files and calls prepare with a count of 1. compileClassFiles logs start
 * and finish, checks for pause or stop, and then compiles the file or skips it if it is not a
 * class file. Failure options from compileClassFile decide whether the file is copied unchanged,
 * skipped, or the failure is passed up.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.io.LazyFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DGClassCompiler extends DGStreamBatchCompiler {

    private static final String kStartingFile    = "Starting class file ";
    private static final String kFinishedFile    = "Finished class file ";
    private static final String kAbortedMessage  = "Processing aborted for ";
    private static final String kErrorMessage    = "Processing stopped because of error for ";
    
    private File fSourceFile;
    private File fDestFile;
    
    // Creates an object to perform compilation on the given class.
    public DGClassCompiler(DGCompilerSettings settings,
                           DGFileSettings fileSettings,
                           ICompilerUI ui,
                           ICompilerLog log,
                           File sourceFile,
                           File destFile) {
        super(settings, fileSettings, ui, log);
        initialize(sourceFile, destFile);
    }

    private void initialize(File sourceFile, File destFile) {
        fSourceFile = sourceFile;
        fDestFile = destFile;
        // The count passed to prepare is 1 because this compiler handles a single file.
        prepare(sourceFile.getName(), 1);
    }

    // The main portion of the compilation.
    protected void compileClassFiles() throws DGCompilationFailedException {
        logMessage("");
        logTitleMessage(kStartingFile + ExtendedFile.safeGetCanonicalPath(fSourceFile));
        try {
            // The pause and stop checks run once, before any file work; a stop request logs the
            // abort and calls cancel, then returns instead of throwing.
            pauseIfNecessary();
            if (shouldStop()) {
                logErrorMessage(kAbortedMessage + ExtendedFile.safeGetCanonicalPath(fSourceFile));
                cancel();
                return;
            }
            try {
                if (isClassFile(fSourceFile))
                    handleClassFile(fSourceFile, fDestFile);
                else
                    skipFile(fSourceFile.getPath());
            } catch (IOException ioe) {
                logException(fSourceFile.getPath(), ioe);
                // A read or write IOException is logged and turned into option 12, which the outer
                // catch logs as an error and rethrows.
                throw new DGCompilationFailedException(12);
            }
            logTitleMessage(kFinishedFile + ExtendedFile.safeGetCanonicalPath(fSourceFile));
            logMessage("");
        } catch (DGCompilationFailedException dgcfe) {
            logErrorMessage(kErrorMessage + ExtendedFile.safeGetCanonicalPath(fSourceFile));
            logMessage("");
            throw dgcfe;
        }
    }

    private void handleClassFile(File source, File dest) throws DGCompilationFailedException,
                                                                IOException {
        try {
            // The nested finally blocks close the output before the input, so both streams close
            // even when compileClassFile throws.
            InputStream in = new BufferedInputStream(new FileInputStream(source), 16384);
            try {
                OutputStream out = new BufferedOutputStream(new LazyFileOutputStream(dest), 16384);
                try {
                    compileClassFile(in, out, source.getName());
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (DGCompilationFailedException dgcfe) {
            // The finally blocks have already closed both streams by the time the option is
            // handled, so copying or skipping starts from closed files.
            switch (dgcfe.getOption()) {
                // If there was a corrupt entry, handle what to do. If we should continue,
                // that means just add the file as-is.
                case 10:
                    fileCopy(source, dest);
                    break;
                case 11:
                    skipFile(source.getPath());
                    break;
                // Anything else is passed on
                default:
                    throw dgcfe;
            }
        }
    }

}
