/*
 * Turns log calls into summary counts without writing anything. setCurrentClass opens a class and
 * clears a per-class flag. Every change log goes through countModification, which adds a modified
 * class only on the first change since that call. Skip, copy and archive calls each add to their
 * own count, and internal errors and exceptions each add one error. Calls not overridden stay the
 * inherited no-ops.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * A log that writes nothing but keeps the summary counts, for when no log file can be opened. A
 * class counts as modified once, on its first change.
 */
public class SummaryLog extends NullCompilerLog {

	/**
	 * True once the class named by the last setCurrentClass has had a change counted; starts
	 * false.
	 */
	private boolean fCurrentClassModified;

	/**
	 * Example: setCurrentClass(A), then an inheritance change and two instrumentations, gives one
	 * modified class, not three; setCurrentClass(B) then clears the flag so B's first change
	 * counts again.
	 */
	private void countModification() {
		if (!fCurrentClassModified) {
			fCurrentClassModified = true;
			ICompilerLog_getSummaryInfo().ISummaryInfo_addModifiedClass();
		}
	}

	public void ICompilerLog_setCurrentClass(IClassName className) {
		ICompilerLog_getSummaryInfo().ISummaryInfo_addClass();
		fCurrentClassModified = false;
	}

	/**
	 * A skipped class adds to both the class count and the skipped count, so getNumClasses
	 * includes it.
	 */
	public void ICompilerLog_logSkippedClass(String className) {
		ICompilerLog_getSummaryInfo().ISummaryInfo_addClass();
		ICompilerLog_getSummaryInfo().ISummaryInfo_addSkippedClass();
	}

	public void ICompilerLog_logSkippedBootstrapClass(String className) {
		ICompilerLog_logSkippedClass(className);
	}

	/**
	 * Adds only to the skipped count, so a class earlier passed to setCurrentClass counts once as
	 * a class and once as skipped.
	 */
	public void ICompilerLog_setSkippedClass(IClassName className) {
		ICompilerLog_getSummaryInfo().ISummaryInfo_addSkippedClass();
	}

	public void ICompilerLog_setCopiedFile(String filename) {
		ICompilerLog_getSummaryInfo().ISummaryInfo_addCopiedFile();
	}

	public void ICompilerLog_setSkippedFile(String filename) {
		ICompilerLog_getSummaryInfo().ISummaryInfo_addSkippedFile();
	}

	public void ICompilerLog_startArchive(String archive) {
		ICompilerLog_getSummaryInfo().ISummaryInfo_addArchive();
	}

	public void ICompilerLog_logInheritanceChange(IClassName originalSuperClass, IClassName newSuperClass) {
		countModification();
	}

	public void ICompilerLog_logMemberReferenceChange(String originalMember, String newMember) {
		countModification();
	}

	public void ICompilerLog_logStartupCallInsertion(IModeledMethod method, int lineNumber, IClassName traceClassName) {
		countModification();
	}

	public void ICompilerLog_logClassSubstitution(IModeledMethod method, int lineNumber, String originalClassName, String substituteClassName) {
		countModification();
	}

	public void ICompilerLog_logInstrumentation(IModeledMethod method, int lineNumber, String fullyQualifiedMethodName) {
		countModification();
	}

	public void ICompilerLog_logMethodTracer(IModeledMethod method, int lineNumber, MethodTracer tracer) {
		countModification();
	}

	public void ICompilerLog_logSubstituteResult(IModeledMethod method, String substituteMethod) {
		countModification();
	}

	public void ICompilerLog_logNoticeConstructorCompletion(IModeledMethod method, String notificationMethod) {
		countModification();
	}

	public void ICompilerLog_logNoticeObjectCreation(IModeledMethod method, String createdType, IClassName notificationClass) {
		countModification();
	}

	public void ICompilerLog_logNoticeFieldAssignment(IModeledMethod method, String fieldClass, String fieldName, IClassName notificationClass) {
		countModification();
	}

	public void ICompilerLog_logMethodTraced(IModeledMethod m) {
		countModification();
	}

	/**
	 * Internal errors count as errors without marking the class modified; logErrorMessage keeps
	 * its no-op and is not counted.
	 */
	public void ICompilerLog_logInternalError(IModeledMethod method, int lineNumber, String msg) {
		ICompilerLog_getSummaryInfo().ISummaryInfo_addError();
	}

	public void ICompilerLog_logException(Throwable e) {
		ICompilerLog_logException(null, e);
	}

	public void ICompilerLog_logException(String context, Throwable e) {
		ICompilerLog_getSummaryInfo().ISummaryInfo_addError();
	}
}
