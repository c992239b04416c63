package com.dorratra.diagnos.personality.java;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.batch.EmptyMethodCompiler;
import com.dorratra.diagnos.cmp.batch.IBatchCompiler;
import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.diagnos.cmp.batch.IMethodCompiler;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.java.compiler.DGClassCompiler;
import com.dorratra.diagnos.personality.java.compiler.DGFolderCompiler;
import com.dorratra.diagnos.personality.java.compiler.DGStreamSingleCompiler;
import com.dorratra.diagnos.personality.java.compiler.DGZipCompiler;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.java.JavaClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Java compiler personality. The constructor is private, so the only instance is the one returned
 * by getJavaPersonality.
 */
public class JavaPersonality
    implements ICompilerPersonality
{

    private JavaPersonality()
    {

    }

    /**
     * @return com.dorratra.diagnos.personality.ICompilerPersonality
     */
    static public synchronized ICompilerPersonality getJavaPersonality()
    {
        // sSingleton is created when the class initialises, so every call returns the same
        // instance. Nothing is created lazily here.
        return sSingleton;
    }

    /**
     * @return com.dorratra.util.classfile.IClassSchemaPolicy
     */
    public IClassSchemaPolicy getClassSchemaPolicy()
    {
        return JavaClassSchemaPolicy.getJavaClassSchemaPolicy();
    }

    /**
     * Create a batch compiler
     * @param env A configuration object for the compiler
     * @param settings
     * @param log A log object for recording information about the compile
     * @return A new batch compiler
     * @throws IOException
     */
    @Override
    public IBatchCompiler newBatchCompiler(
        CompilerEnvironment env, DGCompilerSettings settings, DGFileSettings fileSettings, ICompilerUI ui, 
        ICompilerLog log, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
            throws IOException, DGCompilationFailedException
    {
        // The log is required because every compiler built below receives it.
        Assertion.wilyAssert(log != null);
        IBatchCompiler result = null;
        
        // The input kinds are tested in order: jar, then class file, then directory. Exactly one
        // compiler is built, and a jar wins if the environment reports more than one kind.
        if ( env.processingJarFile() )
        {
            File srcJar = new File(env.getSourceJar());
            File dstJar = new File( env.getInstrumentedDestinationJar() );
            
            result = new DGZipCompiler( settings, fileSettings, ui, log, srcJar, dstJar);
        }
        else if ( env.processingClassFile() )
        {
            File srcClass = new File( env.getSourceClass() );
            File dstClass = new File( env.getInstrumentedDestinationClass() );
            
            result = new DGClassCompiler( settings, fileSettings, ui, log, srcClass, dstClass );
        }
        else if ( env.processingDirectory() )
        {
            File srcFolder = new File( env.getSourceDirectory() );
            String dst = env.getInstrumentedDestinationDirectory();
            File dstFolder = new File(dst);
            result = new DGFolderCompiler( settings, fileSettings, ui, log, srcFolder, dstFolder );
        }
        // If the environment reports none of the three kinds, the caller gets an IOException
        // instead of a null compiler.
        if ( result == null ) throw new IOException( "Internal error. Failed to create compiler." );
        
        return result;
    }

    /**
     * @return com.dorratra.diagnos.cmp.batch.IClassCompiler
     */
    public IClassCompiler newClassCompiler(DGCompilerSettings settings, ICompilerLog log)
    {
        return new JavaClassCompiler( settings, log );
    }

    /**
     * @return com.dorratra.diagnos.cmp.batch.IMethodCompiler
     */
    public IMethodCompiler newMethodCompiler(DGCompilerSettings settings, ICompilerLog log, IModuleFeedbackChannel feedback, IStringLocalizer localizer, Object callbackContext)
    {
        // Method-level compilation is reported as unimplemented. If execution continues past the
        // assertion, callers still receive an EmptyMethodCompiler built from the same settings and
        // log.
        Assertion.unimplemented( "method level compilation not supported" );
        return new EmptyMethodCompiler( settings, log );
    }

    /**
     * An implementation of IClassCompiler
     * This implementation knows how to compile a single Java class in-memory to an in-memory class file
     */
    private static final class JavaClassCompiler 
        implements IClassCompiler
    {
        /**
         * Both values are fixed at construction and passed unchanged to every stream compiler
         * created in compileOneClass.
         */
        private final DGCompilerSettings fSettings;
        private final ICompilerLog fLog;
        
        /**
         * Create a java class compiler that will use the supplied arguments
         */
        public JavaClassCompiler(DGCompilerSettings settings, ICompilerLog log )
        {
             fSettings = settings;
             fLog = log;
        }

        /**
         * @return com.dorratra.diagnos.cmp.directives.DGCompilerSettings
         */
        public DGCompilerSettings getSettings()
        {
            return fSettings;
        }

        /**
         * Access to the environment's Log
         * @return com.dorratra.diagnos.cmp.log.ICompilerLog
         */
        public ICompilerLog getLog()
        {
            return fLog;
        }

        /**
         * Compile the supplied class file bytes
         * @param className The class name to which the class file applies
         * @param classBytes The class file's bytes
         * @return A modified set of bytes
         */
        @Override
        public byte[] compileOneClass(String className, byte[] classBytes) 
            throws DGClassException, IOException
        {
            // Wrapping the bytes in memory streams lets the stream-based compiler run without
            // touching the file system. New streams and a new compiler are built on each call, so
            // nothing carries over between classes.
            ByteArrayInputStream input = new ByteArrayInputStream( classBytes );
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            
            DGStreamSingleCompiler compiler = new DGStreamSingleCompiler(
                getSettings(), getLog(), input, output );
            
            // The compiled class is taken from the output stream
            compiler.compileOneClass();
            
            // className does not affect the result. The result is exactly what the stream compiler
            // wrote, which is an empty array if it wrote nothing.
            return output.toByteArray();
        }


    }

    // Singleton reference
    private static final ICompilerPersonality sSingleton = new JavaPersonality();
    private static final String kInternalErrorMessage = 
        "Internal error. Failed to create compiler.";
} // End of JavaPersonality
