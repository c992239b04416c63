/*
 * Gives stream-based batch compilers one way to compile a single class. A new
 * DGStreamSingleCompiler is built for each call over the given streams. Any class or I/O failure
 * becomes a DGCompilationFailedException, whose option the caller acts on.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.ABatchCompiler;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A batch compiler whose class files come as streams.
 */
public abstract class DGStreamBatchCompiler extends ABatchCompiler {

    protected DGStreamBatchCompiler(DGCompilerSettings settings, DGFileSettings fileSettings, ICompilerUI ui, ICompilerLog log) {
        super(settings, fileSettings, ui, log);
    }

    /**
     * Compiles one class from in to out. A class that cannot be compiled is logged and handed to
     * the UI, whose choice is thrown as a DGCompilationFailedException; without a UI, or when the
     * UI lets it pass, the choice is COPY. Nothing is written to out unless the class compiled.
     */
    protected void compileClassFile(InputStream in, OutputStream out, String name) throws DGCompilationFailedException {
        // The status is updated before any work, so the name shows even when the class fails.
        updateStatusBar(name);
        try {
            // A new compiler is built for each class, so no state is carried from one class to the
            // next.
            new DGStreamSingleCompiler(fSettings, getLog(), in, out).compileOneClass();
        } catch (DGClassException e) {
            failed(name, e);
        } catch (IOException e) {
            failed(name, e);
        }
    }

    private void failed(String name, Exception e) throws DGCompilationFailedException {
        // The failure is logged before the UI sees it, so it is recorded even if the UI call
        // throws.
        logException(name, e);
        if (fProgressUI != null)
            fProgressUI.ICompilerUI_handleExceptionProcessingFile(name, e);
        // The exception is thrown whenever the UI call returns normally, so the caller always sees
        // the failure.
        throw new DGCompilationFailedException(DGCompilationFailedException.COPY);
    }
}
