/*
 * Ties one class to a pair of streams. The class is modeled from fInput as a DGClass, and that
 * same object serves as the mutator. On commit it is written to fOutput. doNewMutator and doCommit
 * cast back to DGClass, so they work only with the object that doNewModeledClass creates.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.batch.ASingleCompiler;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads one class file from a stream and writes the instrumented class to another. The class is
 * its own mutator.
 */
public class DGStreamSingleCompiler extends ASingleCompiler {

    private final InputStream fInput;
    private final OutputStream fOutput;

    public DGStreamSingleCompiler(DGCompilerSettings settings, ICompilerLog log, InputStream input, OutputStream output) {
        super(settings, log);
        fInput = input;
        fOutput = output;
    }

    protected IModeledClass doNewModeledClass() throws DGClassException, IOException {
        // The whole class file is read from fInput at this point.
        return new DGClass(fInput, getLog());
    }

    protected IClassMutator doNewMutator(IModeledClass inClazz) {
        return (DGClass) inClazz;
    }

    protected void doCommit(IModeledClass inClazz, IClassMutator inMutator) throws IOException {
        ((DGClass) inClazz).write(fOutput);
    }
}
