/*
 * Implements ICompilerLog by turning most log calls into small command objects that are put on an
 * IExecutionQueue, so the wrapped delegate log does the real work when the queue runs each item.
 * Each command keeps the call's arguments in final fields or captured final locals and later
 * passes them unchanged to the delegate method of the same name. The path, summary-info and
 * dynamic-instrumentation queries, and suggestFlush, skip the queue and call the delegate at once
 * on the caller's thread. Several methods first read the delegate's dynamic-instrumentation flag
 * and queue nothing when it is false.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;

import java.util.List;

/**
 * Holds no log state of its own: everything reaches the delegate either directly or through a
 * queued command, so the delegate decides what is written.
 */
public class AsynchCompilerLogWrapper
  implements ICompilerLog
{

  /**
   * Base for every queued command, both named and anonymous. It supplies the queue callbacks other
   * than execute, so a subclass only has to forward its arguments.
   */
  private abstract class AAsynchLoggingCommand
    implements com.dorratra.util.task.IExecutableItem
  {

    /**
     * Answers true whatever the state of the wrapper, so no command withdraws itself from running.
     */
    public boolean IExecutableItem_shouldStillExecute()
    {
      return true;
    }

    /**
     * A command holds nothing that needs releasing, so an abort notice is ignored.
     */
    public void IExecutableItem_executionAborted()
    {
    }

    /**
     * Implementations read the outer fDelegate when they run. It is final, so it is the delegate
     * given to the constructor.
     */
    public abstract void IExecutableItem_execute();

    /**
     * Private, so only code inside this class, including the anonymous subclasses below, can
     * create commands.
     */
    private AAsynchLoggingCommand()
    {
    }

  }

  /**
   * Header command, holding the three strings exactly as passed at call time.
   */
  private class LogHeaderCommand extends AAsynchLoggingCommand
  {

    public void IExecutableItem_execute()
    {
      fDelegate.ICompilerLog_logHeader(fCopyright, fReleaseAndBuildVersion, fDGVersion);
    }

    private final String fCopyright;
    private final String fReleaseAndBuildVersion;
    private final String fDGVersion;

    /**
     * The strings are stored as given, with no null or empty check; the delegate sees exactly
     * these values.
     */
    public LogHeaderCommand(String copyrightString, String releaseAndBuildVersionString, String dgVersion)
    {
      super();
      fCopyright = copyrightString;
      fReleaseAndBuildVersion = releaseAndBuildVersionString;
      fDGVersion = dgVersion;
    }
  }

  /**
   * Named command for a skipped class name, taken as a plain String rather than an IClassName.
   */
  private class LogSkippedClassCommand extends AAsynchLoggingCommand
  {

    public void IExecutableItem_execute()
    {
      fDelegate.ICompilerLog_logSkippedClass(fClassName);
    }

    protected final String fClassName;

    public LogSkippedClassCommand(String className)
    {
      super();
      fClassName = className;
    }
  }

  /**
   * Same shape as the skipped-class command but forwards to the bootstrap-class variant of the
   * delegate.
   */
  private class LogSkippedBootstrapClassCommand extends AAsynchLoggingCommand
  {

    public void IExecutableItem_execute()
    {
      fDelegate.ICompilerLog_logSkippedBootstrapClass(fClassName);
    }

    private final String fClassName;

    public LogSkippedBootstrapClassCommand(String className)
    {
      super();
      fClassName = className;
    }
  }

  /**
   * Named command for a details object, created only after the flag check in
   * ICompilerLog_logDetails passes.
   */
  private class LogDetailsCommand extends AAsynchLoggingCommand
  {

    public void IExecutableItem_execute()
    {
      fDelegate.ICompilerLog_logDetails(fDetails);
    }

    /**
     * Held by reference, so any change made to the details object after queuing and before
     * execution is what the delegate receives.
     */
    private final CompilerLogDetails fDetails;

    public LogDetailsCommand(CompilerLogDetails details)
    {
      super();
      fDetails = details;
    }
  }


  /**
   * Neither argument is checked. A null delegate or queue only shows up on first use, as a
   * NullPointerException from a direct query, from enqueueing, or from a command when it runs.
   */
  public AsynchCompilerLogWrapper(ICompilerLog delegateLog, IExecutionQueue queue)
  {
    fDelegate = delegateLog;
    fQueue = queue;
  }

  /**
   * Single point where commands enter the queue. Calls from one thread are added in the order they
   * are made.
   */
  private void addAsyncLoggingCommand(IExecutableItem item)
  {
    fQueue.IExecutionQueue_addExecutableItem(item);
  }

  /**
   * Answered by the delegate right away rather than through the queue.
   */
  public String ICompilerLog_getPath()
  {
    return fDelegate.ICompilerLog_getPath();
  }

  /**
   * Queued like the other messages, so the header reaches the delegate only when the queue runs
   * this command.
   */
  public void ICompilerLog_logHeader(String copyrightString, String releaseAndBuildVersion, String dgVersion)
  {
    addAsyncLoggingCommand(new LogHeaderCommand(copyrightString, releaseAndBuildVersion, dgVersion));
  }

  public void ICompilerLog_logSkippedBootstrapClass(String className)
  {
    addAsyncLoggingCommand(new LogSkippedBootstrapClassCommand(className));
  }

  public void ICompilerLog_logSkippedClass(String className)
  {
    addAsyncLoggingCommand(new LogSkippedClassCommand(className));
  }

  /**
   * The anonymous command captures the final parameters. Nothing is copied, so the IClassName and
   * IMethodName objects are shared with the caller.
   */
  public void ICompilerLog_logSkippedMethod(final IClassName className, final IMethodName methodName)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logSkippedMethod(className, methodName);
      }
    });
  }

  public void ICompilerLog_logSkippedClassForFlag(final String flagName)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logSkippedClassForFlag(flagName);
      }
    });
  }

  /**
   * The delegate's current class changes only when this command runs. Messages queued after this
   * call therefore reach the delegate after the switch.
   */
  public void ICompilerLog_setCurrentClass(final IClassName className)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_setCurrentClass(className);
      }
    });
  }

  /**
   * As with the current class, the current-method change takes effect in the delegate only at run
   * time.
   */
  public void ICompilerLog_setCurrentMethod(final IClassName className, final IMethodName methodName)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_setCurrentMethod(className, methodName);
      }
    });
  }

  public void ICompilerLog_setSkippedClass(final IClassName className)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_setSkippedClass(className);
      }
    });
  }

  public void ICompilerLog_setCopiedFile(final String filename)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_setCopiedFile(filename);
      }
    });
  }

  public void ICompilerLog_setSkippedFile(final String filename)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_setSkippedFile(filename);
      }
    });
  }

  public void ICompilerLog_startArchive(final String archive)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_startArchive(archive);
      }
    });
  }

  public void ICompilerLog_finishArchive(final String archive)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_finishArchive(archive);
      }
    });
  }

  public void ICompilerLog_startDirectory(final String directory)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_startDirectory(directory);
      }
    });
  }

  public void ICompilerLog_finishDirectory(final String directory)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_finishDirectory(directory);
      }
    });
  }

  /**
   * Aborted and exception endings are queued like normal ones, so they reach the delegate in queue
   * order after the messages that preceded them.
   */
  public void ICompilerLog_finishAborted(final String element)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_finishAborted(element);
      }
    });
  }

  public void ICompilerLog_finishException(final String element)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_finishException(element);
      }
    });
  }

  public void ICompilerLog_logInheritanceChange(final IClassName originalSuperClass, final IClassName newSuperClass)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logInheritanceChange(originalSuperClass, newSuperClass);
      }
    });
  }

  public void ICompilerLog_logMemberReferenceChange(final String originalMember, final String newMember)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logMemberReferenceChange(originalMember, newMember);
      }
    });
  }

  /**
   * The int line number is copied by value when the command is created. The method and class-name
   * objects are shared references.
   */
  public void ICompilerLog_logStartupCallInsertion(final IModeledMethod method, final int lineNumber, final IClassName traceClassName)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logStartupCallInsertion(method, lineNumber, traceClassName);
      }
    });
  }

  public void ICompilerLog_logClassSubstitution(final IModeledMethod method, final int lineNumber, final String originalClassName, final String substituteClassName)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logClassSubstitution(method, lineNumber, originalClassName, substituteClassName);
      }
    });
  }

  public void ICompilerLog_logInstrumentation(final IModeledMethod method, final int lineNumber, final String fullyQualifiedMethodName)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logInstrumentation(method, lineNumber, fullyQualifiedMethodName);
      }
    });
  }

  public void ICompilerLog_logMethodTracer(final IModeledMethod method, final int lineNumber, final MethodTracer tracer)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logMethodTracer(method, lineNumber, tracer);
      }
    });
  }

  /**
   * The flag is read from the delegate now, at call time. If it is false the call is dropped, and
   * it is not replayed if the flag is set later.
   */
  public void ICompilerLog_logMethodCalls(IModeledMethod method, List methodCalls)
  {
    if(!ICompilerLog_isLogDynamicInstrEnabled())
      return;
    // Parameters are copied into final locals because the anonymous class can only capture final
    // variables. Other methods get the same effect by declaring their parameters final.
    final IModeledMethod method2 = method;
    // Only the list reference is copied. Elements added or removed before the command runs are
    // visible to the delegate.
    final List methodCalls2 = methodCalls;
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logMethodCalls(method2, methodCalls2);
      }
    });
  }

  /**
   * Same flag gate as ICompilerLog_logMethodCalls: nothing is queued when dynamic-instrumentation
   * logging is off.
   */
  public void ICompilerLog_logMethodTraced(IModeledMethod method)
  {
    if(!ICompilerLog_isLogDynamicInstrEnabled())
      return;
    final IModeledMethod method2 = method;
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logMethodTraced(method2);
      }
    });
  }

  public void ICompilerLog_logSubstituteResult(final IModeledMethod method, final String substituteMethod)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logSubstituteResult(method, substituteMethod);
      }
    });
  }

  public void ICompilerLog_logNoticeConstructorCompletion(final IModeledMethod method, final String notificationMethod)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logNoticeConstructorCompletion(method, notificationMethod);
      }
    });
  }

  public void ICompilerLog_logNoticeObjectCreation(final IModeledMethod method, final String createdType, final IClassName notificationClass)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logNoticeObjectCreation(method, createdType, notificationClass);
      }
    });
  }

  public void ICompilerLog_logNoticeFieldAssignment(final IModeledMethod method, final String fieldClass, final String fieldName, final IClassName notificationClass)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logNoticeFieldAssignment(method, fieldClass, fieldName, notificationClass);
      }
    });
  }

  /**
   * Takes no arguments. Which class it refers to is whatever current class the delegate holds when
   * the command runs, set by earlier queued calls.
   */
  public void ICompilerLog_logClassAlreadyInstrumented()
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logClassAlreadyInstrumented();
      }
    });
  }

  public void ICompilerLog_logInternalError(final IModeledMethod method, final int lineNumber, final String msg)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logInternalError(method, lineNumber, msg);
      }
    });
  }

  public void ICompilerLog_logFileSettings(final DGFileSettings fileSettings)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logFileSettings(fileSettings);
      }
    });
  }

  /**
   * The contents list is passed by reference, so it must not be changed before the queue has run
   * this command if the logged dump is to match the call.
   */
  public void ICompilerLog_dumpFile(final String context, final String filename, final List contents)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_dumpFile(context, filename, contents);
      }
    });
  }

  public void ICompilerLog_logInvalidSettings(final String specifics)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logInvalidSettings(specifics);
      }
    });
  }

  public void ICompilerLog_logTitleMessage(final String title)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logTitleMessage(title);
      }
    });
  }

  public void ICompilerLog_logErrorMessage(final String error)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logErrorMessage(error);
      }
    });
  }

  public void ICompilerLog_logMessage(final String message)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logMessage(message);
      }
    });
  }

  /**
   * The Throwable object itself is handed on, not a formatted copy.
   */
  public void ICompilerLog_logException(final Throwable e)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logException(e);
      }
    });
  }

  public void ICompilerLog_logException(final String context, final Throwable e)
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logException(context, e);
      }
    });
  }

  /**
   * Close is queued rather than run at once, so it reaches the delegate in queue order after the
   * commands added before it. This wrapper itself keeps accepting and queuing calls afterwards.
   */
  public void ICompilerLog_close()
  {
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_close();
      }
    });
  }

  /**
   * Read directly from the delegate, so the result does not include the effects of commands still
   * waiting in the queue.
   */
  public ISummaryInfo ICompilerLog_getSummaryInfo()
  {
    return fDelegate.ICompilerLog_getSummaryInfo();
  }

  public void ICompilerLog_logClassTraced(final String className)
  {
    if(!ICompilerLog_isLogDynamicInstrEnabled())
      return;
    addAsyncLoggingCommand(new AAsynchLoggingCommand() {

      public void IExecutableItem_execute()
      {
        fDelegate.ICompilerLog_logClassTraced(className);
      }
    });
  }

  /**
   * Not queued, so the hint can reach the delegate while earlier messages are still waiting in the
   * queue.
   */
  public void ICompilerLog_suggestFlush()
  {
    fDelegate.ICompilerLog_suggestFlush();
  }

  /**
   * Gated by the same call-time flag check as the other dynamic-instrumentation messages.
   */
  public void ICompilerLog_logDetails(CompilerLogDetails details)
  {
    if(!ICompilerLog_isLogDynamicInstrEnabled())
      return;
    addAsyncLoggingCommand(new LogDetailsCommand(details));
  }

  /**
   * Read afresh from the delegate on every call, and used as the gate by the logging methods
   * above.
   */
  public boolean ICompilerLog_isLogDynamicInstrEnabled()
  {
    return fDelegate.ICompilerLog_isLogDynamicInstrEnabled();
  }

  /**
   * Helper for the static initializer. It turns the checked ClassNotFoundException into an
   * unchecked NoClassDefFoundError, keeping the original exception as its cause.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      // initCause returns Throwable, hence the cast back to NoClassDefFoundError before throwing.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * Target of every forwarded call and every queued command.
   */
  private final ICompilerLog fDelegate;
  /**
   * Queue that receives every command built by the logging methods.
   */
  private final IExecutionQueue fQueue;
  /**
   * Static Class caches, null until the static initializer fills them through loadClass.
   */
  static Class aAsynchLoggingCommandClass;
  static Class logHeaderCommandClass;
  static Class logSkippedBootstrapClassCommandClass;
  static Class logDetailsCommandClass;
  static Class logSkippedClassCommandClass;
  static Class compilerLogDetailsSessionClass;
  static Class compilerLogDetailsClass;
  static Class currentCompilerLogDetailsClass;

  // Preloads the logging command and details classes when this class is initialized.
  static 
  {
    // Each line loads the class through loadClass when its cache is null, stores it, then calls
    // Class.forName with its name, which also initializes that class. A class loadClass cannot
    // find raises NoClassDefFoundError, which the catch below does not handle, so initialization
    // of this class fails.
    try
    {
      Class.forName(aAsynchLoggingCommandClass != null ? aAsynchLoggingCommandClass.getName() : (aAsynchLoggingCommandClass = loadClass("com.dorratra.diagnos.cmp.log.AsynchCompilerLogWrapper$AAsynchLoggingCommand")).getName());
      Class.forName(logHeaderCommandClass != null ? logHeaderCommandClass.getName() : (logHeaderCommandClass = loadClass("com.dorratra.diagnos.cmp.log.AsynchCompilerLogWrapper$LogHeaderCommand")).getName());
      Class.forName(logSkippedBootstrapClassCommandClass != null ? logSkippedBootstrapClassCommandClass.getName() : (logSkippedBootstrapClassCommandClass = loadClass("com.dorratra.diagnos.cmp.log.AsynchCompilerLogWrapper$LogSkippedBootstrapClassCommand")).getName());
      Class.forName(logDetailsCommandClass != null ? logDetailsCommandClass.getName() : (logDetailsCommandClass = loadClass("com.dorratra.diagnos.cmp.log.AsynchCompilerLogWrapper$LogDetailsCommand")).getName());
      Class.forName(logSkippedClassCommandClass != null ? logSkippedClassCommandClass.getName() : (logSkippedClassCommandClass = loadClass("com.dorratra.diagnos.cmp.log.AsynchCompilerLogWrapper$LogSkippedClassCommand")).getName());
      Class.forName(compilerLogDetailsSessionClass != null ? compilerLogDetailsSessionClass.getName() : (compilerLogDetailsSessionClass = loadClass("com.dorratra.diagnos.cmp.log.CompilerLogDetailsSession")).getName());
      Class.forName(compilerLogDetailsClass != null ? compilerLogDetailsClass.getName() : (compilerLogDetailsClass = loadClass("com.dorratra.diagnos.cmp.log.CompilerLogDetails")).getName());
      Class.forName(currentCompilerLogDetailsClass != null ? currentCompilerLogDetailsClass.getName() : (currentCompilerLogDetailsClass = loadClass("com.dorratra.diagnos.cmp.log.CurrentCompilerLogDetails")).getName());
    }
    catch(ClassNotFoundException e) { }
  }

}
