/*
 * Adds nothing to DGStreamSingleCompiler: it passes the settings, log and both streams to the
 * parent constructor, so a class is read and written exactly as in the parent.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compiles one class of the bootstrap class path; the settings' filter has already chosen it.
 */
public class DGStreamSingleBootstrapClassCompiler extends DGStreamSingleCompiler {

    public DGStreamSingleBootstrapClassCompiler(DGCompilerSettings settings, ICompilerLog log, InputStream input, OutputStream output) {
        super(settings, log, input, output);
    }
}
