/*
 * Fans every compiler-log event out to a list of ICompilerLog delegates, so one caller can write
 * to several logs at once. The main log passed to the constructor sits first in the list, and
 * addDelegate appends others, so each event reaches the main log first and then the added logs in
 * the order they were added. Queries that return a single value, the path and the summary info,
 * come from the main log alone, while the dynamic-instrumentation check asks the delegates in
 * turn. An exception thrown by one delegate leaves the loop, so the delegates after it do not get
 * that event.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CompilerLogCollection implements ICompilerLog {
	/**
	 * Delegates in call order; the main log is element zero, and the list only grows because
	 * nothing removes from it.
	 */
	private List fCompilerLogs;
	/**
	 * Also held apart from the list so the getters can read from it alone without relying on its
	 * position in the list.
	 */
	private ICompilerLog fMainLog;
	
	/**
	 * Seeds the list with mainLog, so a collection with no added delegates behaves like the main
	 * log by itself.
	 */
	public CompilerLogCollection(ICompilerLog mainLog) {
		this.fMainLog = mainLog;
		this.fCompilerLogs = new LinkedList();
		this.fCompilerLogs.add(fMainLog);
	}
	
	/**
	 * Closes each delegate, main log first; the list is kept afterwards, so any later call still
	 * goes to the closed logs.
	 */
	public void ICompilerLog_close() {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_close();
	}
	
	/**
	 * The same contents list object is handed to every delegate, so a delegate that changes it
	 * changes what the later delegates receive.
	 */
	public void ICompilerLog_dumpFile(String context, String filename, List contents) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_dumpFile(context, filename, contents);		
	}
	
	public void ICompilerLog_finishAborted(String element) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_finishAborted(element);		
	}
	
	public void ICompilerLog_finishArchive(String archive) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_finishArchive(archive);		
	}
	
	public void ICompilerLog_finishDirectory(String directory) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_finishDirectory(directory);		
	}
	
	public void ICompilerLog_finishException(String element) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_finishException(element);
	}
	
	/**
	 * Only the main log's path is reported; paths of added delegates cannot be reached through the
	 * collection.
	 */
	public String ICompilerLog_getPath() {
		return fMainLog.ICompilerLog_getPath();
	}
	
	/**
	 * Returns the main log's summary, so counts kept by added delegates are not merged in.
	 */
	public ISummaryInfo ICompilerLog_getSummaryInfo() {
		return fMainLog.ICompilerLog_getSummaryInfo();
	}
	
	public void ICompilerLog_logClassAlreadyInstrumented() {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logClassAlreadyInstrumented();		
	}
	
	public void ICompilerLog_logClassSubstitution(IModeledMethod method, int lineNumber, String originalClassName, String substituteClassName) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logClassSubstitution(method, lineNumber, originalClassName, substituteClassName);		
	}	
	
	public void ICompilerLog_logClassTraced(String className) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logClassTraced(className);		
	}
	
	public void ICompilerLog_logErrorMessage(String error) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logErrorMessage(error);		
	}

	/**
	 * Forwards the same Throwable instance to each delegate; the overload below adds a context
	 * string and is forwarded the same way.
	 */
	public void ICompilerLog_logException(Throwable e) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logException(e);		
	}
	
	public void ICompilerLog_logException(String context, Throwable e) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logException(context, e);		
	}
	
	public void ICompilerLog_logFileSettings(DGFileSettings fileSettings) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logFileSettings(fileSettings);		
	}
	
	public void ICompilerLog_logHeader(String copyright, String releaseAndBuildVersion, String dgVersion) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logHeader(copyright, releaseAndBuildVersion, dgVersion);		
	}
	
	public void ICompilerLog_logInheritanceChange(IClassName originalSuperClass, IClassName newSuperClass) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logInheritanceChange(originalSuperClass, newSuperClass);		
	}

	public void ICompilerLog_logInstrumentation(IModeledMethod method, int lineNumber, String fullyQualifiedMethodName) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logInstrumentation(method, lineNumber, fullyQualifiedMethodName);		
	}

	public void ICompilerLog_logInternalError(IModeledMethod method, int lineNumber, String msg) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logInternalError(method, lineNumber, msg);		
	}

	public void ICompilerLog_logInvalidSettings(String specifics) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logInvalidSettings(specifics);		
	}	
	
	public void ICompilerLog_logMemberReferenceChange(String originalMember, String newMember) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logMemberReferenceChange(originalMember, newMember);		
	}
	
	public void ICompilerLog_logMessage(String message) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logMessage(message);		
	}	
	
	/**
	 * The methodCalls list is shared by all delegates, like the contents list in dumpFile.
	 */
	public void ICompilerLog_logMethodCalls(IModeledMethod m, List methodCalls) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logMethodCalls(m, methodCalls);		
	}

	public void ICompilerLog_logMethodTraced(IModeledMethod m) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logMethodTraced(m);		
	}

	public void ICompilerLog_logMethodTracer(IModeledMethod method, int lineNumber, MethodTracer tracer) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logMethodTracer(method, lineNumber, tracer);		
	}	
	
	public void ICompilerLog_logNoticeConstructorCompletion(IModeledMethod method, String notificationMethod) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logNoticeConstructorCompletion(method, notificationMethod);		
	}
	
	public void ICompilerLog_logNoticeFieldAssignment(IModeledMethod method, String fieldClass, String fieldName, IClassName notificationClass) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logNoticeFieldAssignment(method, fieldClass, fieldName, notificationClass);		
	}
	
	public void ICompilerLog_logNoticeObjectCreation(IModeledMethod method, String createdType, IClassName notificationClass) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logNoticeObjectCreation(method, createdType, notificationClass);		
	}
	
	public void ICompilerLog_logSkippedBootstrapClass(String className) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logSkippedBootstrapClass(className);		
	}
	
	public void ICompilerLog_logSkippedClass(String className) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logSkippedClass(className);		
	}
	
	public void ICompilerLog_logSkippedClassForFlag(String flagName) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logSkippedClassForFlag(flagName);		
	}
	
	public void ICompilerLog_logSkippedMethod(IClassName className, IMethodName methodName) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logSkippedMethod(className, methodName);		
	}
	
	public void ICompilerLog_logStartupCallInsertion(IModeledMethod method, int lineNumber, IClassName traceClassName) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logStartupCallInsertion(method, lineNumber, traceClassName);		
	}
	
	public void ICompilerLog_logSubstituteResult(IModeledMethod method, String substituteMethod) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logSubstituteResult(method, substituteMethod);		
	}	
	
	public void ICompilerLog_logTitleMessage(String title) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logTitleMessage(title);		
	}
		
	public void ICompilerLog_setCopiedFile(String filename) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_setCopiedFile(filename);		
	}
	
	/**
	 * The setCurrent and setSkipped calls pass context that each delegate keeps for itself. The
	 * delegates stay in step only because every such call goes to all of them, so a delegate added
	 * later misses any context that was set before it joined.
	 */
	public void ICompilerLog_setCurrentClass(IClassName className) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_setCurrentClass(className);		
	}
	
	public void ICompilerLog_setCurrentMethod(IClassName className, IMethodName methodName) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_setCurrentMethod(className, methodName);		
	}
	
	public void ICompilerLog_setSkippedClass(IClassName className) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_setSkippedClass(className);		
	}
	
	public void ICompilerLog_setSkippedFile(String filename) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_setSkippedFile(filename);		
	}
	
	public void ICompilerLog_startArchive(String archive) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_startArchive(archive);		
	}
	
	public void ICompilerLog_startDirectory(String directory) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_startDirectory(directory);		
	}
	
	/**
	 * Appends after the existing delegates with no duplicate check: adding the same instance twice
	 * makes it receive each later event twice. Events sent before this call are not replayed to
	 * the new delegate.
	 */
	public void addDelegate(ICompilerLog instance) {
		fCompilerLogs.add(instance);
	}

	/**
	 * Passes the flush hint to every delegate; each delegate decides whether to act on it.
	 */
	public void ICompilerLog_suggestFlush() {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_suggestFlush();		
	}

	/**
	 * The same details object goes to every delegate; CompilerLogDetails.logImmediately builds one
	 * and sends it here when it is given a collection as its target.
	 */
	public void ICompilerLog_logDetails(CompilerLogDetails details) {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();)
			((ICompilerLog)i.next()).ICompilerLog_logDetails(details);		
	}

	/**
	 * Returns true as soon as one delegate reports true, and the later delegates are not asked.
	 * For example, with answers false, true, false, the loop stops at the second delegate and
	 * never calls the third. With only the main log present, the result is the main log's answer.
	 */
	public boolean ICompilerLog_isLogDynamicInstrEnabled() {
		for(Iterator i = fCompilerLogs.iterator(); i.hasNext();) {
			if (((ICompilerLog)i.next()).ICompilerLog_isLogDynamicInstrEnabled())
				return true;
		}
		// Reached only when every delegate answered false, or when the list is empty.
		return false;
	}	
}
