/*
 * Template for compiling a single modeled class: compileOneClass builds the class model, then a
 * mutator over it, records the class name in the log, applies the compiler settings through a
 * ClassSettingsApplier, and finally hands both to doCommit. Subclasses supply the three
 * do-methods; the model must exist first because the mutator is built from it.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGSetAsSkippedException;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

/**
 Represents the common flow among various compilers targeted for 
 mutation of IModeledClass instances.
 */
public abstract class ASingleCompiler 
{
  /**
   Constructor
   @param inSettings The compiler settings to load with.
   @param inLog the log to use with this compiler.
   */
  protected ASingleCompiler(DGCompilerSettings inSettings,
                            ICompilerLog inLog)
  {
    // The log is used for every class without a null check.
    Assertion.wilyAssert(inLog != null);

    fSettings = inSettings;
    fLog = inLog;
  }

  
  protected final ICompilerLog getLog()
  {
    return fLog;
  }

  
  protected final DGCompilerSettings getSettings()
  {
    return fSettings;
  }


  public final void compileOneClass() throws DGClassException, IOException
  {
    IModeledClass clazz = doNewModeledClass();
    IClassMutator mutator = doNewMutator(clazz);

    fLog.ICompilerLog_setCurrentClass(clazz.getClassName());

    // Being set as skipped or already instrumented is logged and swallowed, so doCommit still runs
    // for those classes; any other exception leaves before doCommit.
    try
    {
      ClassSettingsApplier applier = getSettingsApplier(clazz, mutator);
      applier.apply();
    }
    catch (DGSetAsSkippedException inDGSASE)
    {
      fLog.ICompilerLog_setSkippedClass(clazz.getClassName());
    }
    catch (DGAlreadyInstrumentedException inDGAIE)
    {
      fLog.ICompilerLog_logClassAlreadyInstrumented();
    }

    doCommit(clazz, mutator);
  }

  
  /**
   * Hook that subclasses may override to apply settings differently; by default the settings and
   * log given to the constructor are used.
   */
  protected ClassSettingsApplier getSettingsApplier(
      IModeledClass inClazz, 
      IClassMutator inMutator)
  {
    ClassSettingsApplier applier = 
          new ClassSettingsApplier(fSettings,
                                   fLog,
                                   inClazz,
                                   inMutator);
    return applier;
  }


  protected abstract IModeledClass doNewModeledClass() throws DGClassException, IOException;
  protected abstract IClassMutator doNewMutator(IModeledClass inClazz) throws DGClassException, IOException;
  protected abstract void doCommit(IModeledClass inClazz, IClassMutator inMutator) throws DGClassException, IOException;

  
  private final DGCompilerSettings fSettings;
  private final ICompilerLog fLog;
}
