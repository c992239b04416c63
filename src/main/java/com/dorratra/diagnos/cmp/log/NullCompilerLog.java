/*
 * Implements every log call as an empty method, getPath as null and the dynamic-instrumentation
 * check as false, so a compilation can run with no log output at all. Its one piece of state is
 * the summary object, which nothing here ever adds to. SummaryLog extends it and overrides only
 * the calls it counts. It inherits these no-ops for the rest and reaches the shared summary
 * through ICompilerLog_getSummaryInfo.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.List;

/**
 * A log that writes nothing. Its summary stays at zero.
 */
public class NullCompilerLog implements ICompilerLog {

	/**
	 * Created once per log and returned by every getSummaryInfo call, so the counts a subclass
	 * adds and the counts a caller reads live in the same object; in this class they stay as
	 * created.
	 */
	private final ISummaryInfo fSummary = new DGSummaryInfo();

	public void ICompilerLog_close() {}

	public void ICompilerLog_dumpFile(String context, String filename, List contents) {}

	public void ICompilerLog_finishAborted(String element) {}

	public void ICompilerLog_finishArchive(String archive) {}

	public void ICompilerLog_finishDirectory(String directory) {}

	public void ICompilerLog_finishException(String element) {}

	/**
	 * No file is written, so there is no path; a caller that builds messages from it must allow
	 * for null.
	 */
	public String ICompilerLog_getPath() {
		return null;
	}

	public ISummaryInfo ICompilerLog_getSummaryInfo() {
		return fSummary;
	}

	public void ICompilerLog_logClassAlreadyInstrumented() {}

	public void ICompilerLog_logClassSubstitution(IModeledMethod method, int lineNumber, String originalClassName, String substituteClassName) {}

	public void ICompilerLog_logClassTraced(String className) {}

	public void ICompilerLog_logErrorMessage(String error) {}

	/**
	 * Both exception forms drop the throwable, so no error reaches the summary; SummaryLog
	 * overrides them to count errors.
	 */
	public void ICompilerLog_logException(Throwable e) {}

	public void ICompilerLog_logException(String context, Throwable e) {}

	public void ICompilerLog_logFileSettings(DGFileSettings fileSettings) {}

	public void ICompilerLog_logHeader(String copyright, String releaseAndBuildVersion, String dgVersion) {}

	public void ICompilerLog_logInheritanceChange(IClassName originalSuperClass, IClassName newSuperClass) {}

	public void ICompilerLog_logInstrumentation(IModeledMethod method, int lineNumber, String fullyQualifiedMethodName) {}

	public void ICompilerLog_logInternalError(IModeledMethod method, int lineNumber, String msg) {}

	public void ICompilerLog_logInvalidSettings(String specifics) {}

	public void ICompilerLog_logMemberReferenceChange(String originalMember, String newMember) {}

	public void ICompilerLog_logMessage(String message) {}

	public void ICompilerLog_logMethodCalls(IModeledMethod m, List methodCalls) {}

	public void ICompilerLog_logMethodTraced(IModeledMethod m) {}

	public void ICompilerLog_logMethodTracer(IModeledMethod method, int lineNumber, MethodTracer tracer) {}

	public void ICompilerLog_logNoticeConstructorCompletion(IModeledMethod method, String notificationMethod) {}

	public void ICompilerLog_logNoticeFieldAssignment(IModeledMethod method, String fieldClass, String fieldName, IClassName notificationClass) {}

	public void ICompilerLog_logNoticeObjectCreation(IModeledMethod method, String createdType, IClassName notificationClass) {}

	public void ICompilerLog_logSkippedBootstrapClass(String className) {}

	public void ICompilerLog_logSkippedClass(String className) {}

	public void ICompilerLog_logSkippedClassForFlag(String flagName) {}

	public void ICompilerLog_logSkippedMethod(IClassName className, IMethodName methodName) {}

	public void ICompilerLog_logStartupCallInsertion(IModeledMethod method, int lineNumber, IClassName traceClassName) {}

	public void ICompilerLog_logSubstituteResult(IModeledMethod method, String substituteMethod) {}

	public void ICompilerLog_logTitleMessage(String title) {}

	public void ICompilerLog_setCopiedFile(String filename) {}

	/**
	 * Does nothing, so a class set here is not counted; SummaryLog overrides this to count classes
	 * and reset its modified flag.
	 */
	public void ICompilerLog_setCurrentClass(IClassName className) {}

	public void ICompilerLog_setCurrentMethod(IClassName className, IMethodName methodName) {}

	public void ICompilerLog_setSkippedClass(IClassName className) {}

	public void ICompilerLog_setSkippedFile(String filename) {}

	public void ICompilerLog_startArchive(String archive) {}

	public void ICompilerLog_startDirectory(String directory) {}

	public void ICompilerLog_suggestFlush() {}

	/**
	 * Details handed in from CompilerLogDetailsSession are dropped.
	 */
	public void ICompilerLog_logDetails(CompilerLogDetails details) {}

	/**
	 * Reports dynamic-instrumentation logging as off for this log, and for SummaryLog, which keeps
	 * this answer.
	 */
	public boolean ICompilerLog_isLogDynamicInstrEnabled() {
		return false;
	}
}
