/*
 * Writes a plain-text instrumentation log and keeps running totals of classes, archives, files and
 * errors, which it prints as a summary when the log is closed. Every entry point formats a line
 * and sends it to a single shared PrintWriter; each write takes the private lock object, so a
 * rename can swap the writer without interleaving. When a positive KB limit is read from a system
 * property, writes go through a size check that runs every hundredth call and stops logging once
 * the file reaches the limit. Callers are expected to announce each class through setCurrentClass
 * before reporting its changes, so that the modified-class count is taken once per class.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.LogFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.io.NullOutputStream;
import com.dorratra.util.text.IStringLocalizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class DGCompilerLog implements ICompilerLog, INameChangeListener {

    /**
     * Empty private type whose only instance serves as the monitor for every synchronized block in
     * this class.
     */
    private final static class Lock {};

    // Synchronization lock for the log file for dynamic renaming.
    private final Lock fLoggingLock = new Lock();

    /**
     * Charset name for writers built on a caller's stream; null or empty means the platform
     * default charset.
     */
    private String fEncoding = null;

    private PrintWriter fLog; // should only be touched while holding fLoggingLock

    /**
     * Absolute path reported by ICompilerLog_getPath; it stays null when neither a file was
     * created nor a path was passed in, and a rename does not update it.
     */
    private String fPath;

    //Auto-probe specific - declaration
    //Upper limit of the log file size - if -1, then limit not set
    private int fAutoProbeLogLimit = -1;

    //Makes log size check frequency feasible
    private static final int kLogSizeCheckFrequency = 100;
    //File object for Log file
    private File file;
    /**
     * Static, so all instances share one call counter toward the size check, and calls on one log
     * move every other log closer to its check.
     */
    private static int count = 0;

    // localization support
    private IStringLocalizer fStringLocalizer = null;
    private IModuleFeedbackChannel fModuleFeedback = null;

    /**
     * Used in the header line and in the rename feedback messages.
     */
    private String fApplicationName = null;

    // Dynamic log rename support
    private String fFullName = null;
    /**
     * Name that the new agent identifier is appended to on rename; fFullName holds the name
     * currently in use and changes after a successful rename.
     */
    private String fBaseName = null;

    /**
     * Line prefixes; each logged line is the prefix followed by the class, method, file or element
     * name.
     */
    private static final String kProcessingClassPrefix = "Processing class ";
    private static final String kSkippingClassPrefix = "Skipping class ";
    private static final String kSkippingBootstrapClassPrefix = "Skipping bootstrap class ";
    public static final String kSkippingClassForFlagPrefix = "Skipping class for Tracer group ";
    private static final String kProcessingMethodPrefix = "Processing method ";
    /**
     * Separator between class name and method signature, for example "Processing method
     * pkg.Foo::run()V" if the name objects render that way.
     */
    private static final String kProcessingMethodClassSeparator = "::";
    private static final String kSkippingMethodPrefix = "Skipping method ";
    private static final String kSkippingMethodClassSeparator = "::";
    private static final String kCopyingFilePrefix = "Copying file ";
    private static final String kSkippingFilePrefix = "Skipping file ";

    private static final String kStartingDirectory = "Starting directory ";
    private static final String kFinishedDirectory = "Finished directory ";
    private static final String kStartingArchive = "Starting archive ";
    private static final String kFinishedArchive = "Finished archive ";
    private static final String kClassAlreadyInstrumentedMessage = "The class file has already been instrumented.  No additional changes will be attempted.";
    private static final String kAbortedMessage = "Processing aborted for ";
    private static final String kErrorMessage = "Processing stopped because of error for ";
    private static final String kFileSettingsHeader = "Instrumentation File Settings";
    private static final String kFileSettingsCopyItemsMessage = "Copy non-bytecode files and archive entries";
    private static final String kFileSettingsSkipItemsMessage = "Skip non-bytecode files and archive entries";
    private static final String kStartingFileDumpPrefix = "Starting file dump for ";
    private static final String kFileDumpIndent = "> ";
    private static final String kEndingFileDumpPrefix = "Finished file dump for ";
    private static final String kInvalidSettingsPrefix = "Unable to instrument.  Invalid settings provided: ";
    private static final String kExceptionWithoutContextPrefix = "A problem occurred";
    private static final String kExceptionWithContextPrefix = "A problem occurred while processing ";
    private static final String kMessageSeparator = ": ";

    private static final String kSummaryHeader = "Results Summary:";
    /**
     * The labels are padded with spaces to one width, so the counts line up in a column after the
     * tab.
     */
    private static final String kSummaryNumClassesPrefix = "\tTotal Classes Encountered:     ";
    private static final String kSummaryNumModifiedClassesPrefix = "\tTotal Classes Modified:        ";
    private static final String kSummaryNumSkippedClassesPrefix = "\tTotal Classes Skipped:         ";
    private static final String kSummaryNumArchivesPrefix = "\tTotal Number Of Archives:      ";
    private static final String kSummaryNumCopiedFilesPrefix = "\tTotal Number Of Files Copied:  ";
    private static final String kSummaryNumSkippedFilesPrefix = "\tTotal Number Of Files Skipped: ";
    private static final String kSummaryNumErrorsPrefix = "\tTotal Number Of Errors:        ";

    /**
     * Border lines are repeated copies of these characters, as long as the message they frame.
     */
    private static final char kTitleCharacter = '=';
    private static final char kErrorCharacter = '*';

    /**
     * Running totals, written out by logSummary when the log closes.
     */
    private DGSummaryInfo fSummary;
    /**
     * True once the current class has been counted as modified; reset by setCurrentClass so that
     * several changes to one class add only one to the modified total.
     */
    private boolean fCurrentClassModified;
    /**
     * Directories that safeMakeFile had to create, deepest first; null when the parent already
     * existed or no file was created here.
     */
    private File[] fCreatedDirs;

    /**
     * Width of the description column; staticPadPostfix pads or trims each description to exactly
     * this many characters.
     */
    private static final int kIndentation = 35;

    // Turn this true to use tab separator.
    private boolean fUseTabSeparator = false;

    /**
     * Creates a new log session writing to the specified file, creating
     * any missing parent directories.
     */
    public DGCompilerLog(File file, String applicationName,
            IStringLocalizer localizer,
            IModuleFeedbackChannel feedback) throws IOException {
        // safeMakeOutputStream runs before initialize, so fPath and fCreatedDirs are already set
        // when initialize checks fPath.
        initialize(
                file.toString(),
                file.toString(),
                safeMakeOutputStream(file.toString()),
                applicationName,
                localizer,
                feedback);
    }

    public DGCompilerLog(String fullName, String baseName, OutputStream out,
            String applicationName,
            IStringLocalizer localizer,
            IModuleFeedbackChannel feedback) throws IOException {
        initialize(fullName, baseName, out, applicationName, localizer,
                feedback);
    }

    public DGCompilerLog(String fullName, String baseName, OutputStream out,
            String path, String applicationName,
            IStringLocalizer localizer,
            IModuleFeedbackChannel feedback) throws IOException {
        initialize(fullName, baseName, out, applicationName, localizer,
                feedback);
        // Set after initialize so that an explicit path overrides the one initialize may take from
        // the file field.
        fPath = path;
    }

    public DGCompilerLog(String baseName, OutputStream out,
            String applicationName,
            IStringLocalizer localizer,
            IModuleFeedbackChannel feedback) {
        initialize(baseName, baseName, out, applicationName, localizer, feedback);
    }

    // Helper for initializing the logger settings
    private void initialize(String fullName, String baseName,
            OutputStream out,
            String applicationName,
            IStringLocalizer localizer,
            IModuleFeedbackChannel feedback) {
        // Feedback is stored first because the parse and file-open failures below report through
        // it.
        fApplicationName = applicationName;
        fStringLocalizer = localizer;
        fModuleFeedback = feedback;
        // The product-specific encoding property wins; if it is absent or empty the JVM's
        // file.encoding is used.
        fEncoding = System.getProperty("com.dorratra.introscope.default.encoding");
        if (fEncoding == null || "".equals(fEncoding)) {
            fEncoding = System.getProperty("file.encoding");
        }
        //Extract Log Limit
        String logSize = System.getProperty("com.dorratra.autoprobe.logSizeInKB");

        //If Log Size Limit Property is not set log size limit will be -1
        if (logSize != null)
            try {
            //Get autoprobe log limit value in KB
            fAutoProbeLogLimit = Integer.parseInt(logSize);
        } catch (Exception e) {
            // A non-numeric value is reported and leaves the limit disabled; a value of zero or
            // below also disables it, since only a positive limit is checked below.
            getModuleFeedback().error("Error occured while getting autoprobe log limit ", e);
            fAutoProbeLogLimit = -1;
        }
        // With a limit, the writer is opened on fullName itself in append mode, because the size
        // checks read the length of that file; the passed stream is used only if opening fails.
        if (fAutoProbeLogLimit > 0) {
            PrintWriter log;
            try {
                log = createPrintWriterWithFile(fullName, out);
                if (log == null) {
                    log = createPrintWriterForEncoding(fEncoding, out);
                }
            } catch (FileNotFoundException fnfe) {
                getModuleFeedback().error("File Not Found", fnfe);
                log = createPrintWriterForEncoding(fEncoding, out);
            }
            synchronized (getLoggingLock()) {
                fLog = log;
            }
        } else {
            PrintWriter log = createPrintWriterForEncoding(fEncoding, out);
            synchronized (getLoggingLock()) {
                fLog = log;
            }
        }
        // Both names must be non-null for INameChangeListener_nameChanged to rename the log.
        fFullName = fullName;
        fBaseName = baseName;

        fSummary = new DGSummaryInfo();
        fCurrentClassModified = false;
        // When createPrintWriterWithFile ran, the path of the file it opened becomes the reported
        // path unless one was already set.
        if (fPath == null && file != null)
            fPath = file.getAbsolutePath();
    }

    /**
     * The returned writer appends to fullName with the platform default charset and no autoflush,
     * so file.length() counts only bytes already flushed out of its buffer. It also assigns the
     * file field, which the size checks read. A missing or unopenable file is rethrown for the
     * caller's fallback; any other failure is reported and falls back to a writer over out.
     */
    private PrintWriter createPrintWriterWithFile(String fullName,
            OutputStream out) throws FileNotFoundException {
        PrintWriter log = null;

        try {
            file = new File(fullName);
            if (file != null)
                log = new PrintWriter(new FileOutputStream(file, true));
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (Throwable t) {
            getModuleFeedback().error("Exception occured", t);
            log = createPrintWriterForEncoding(fEncoding, out);
        }
        return log;
    }

    /**
     * The parameter hides the field of the same name. Writers built here flush on every println;
     * an unknown charset name prints a stack trace and falls back to the default charset.
     */
    private PrintWriter createPrintWriterForEncoding(String fEncoding,
            OutputStream out) {
        try {
            if (fEncoding == null || "".equals(fEncoding)) {
                return new PrintWriter(out, true);
            } else {
                return new PrintWriter(new OutputStreamWriter(out, fEncoding),
                        true);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new PrintWriter(out, true);
        }
    }

    private final Lock getLoggingLock() {
        return fLoggingLock;
    }

    /**
     * Creates missing parent directories through safeMakeFile and opens the file fresh (not in
     * append mode), with buffering.
     */
    protected OutputStream safeMakeOutputStream(String fileName)
            throws IOException {
        File filePath = safeMakeFile(fileName);

        return new BufferedOutputStream(new FileOutputStream(filePath));
    }

    /**
     * Resolves the name to a canonical file, records which parent directories are missing before
     * creating them, and sets fPath to the absolute path.
     */
    protected File safeMakeFile(String fileName) throws IOException {
        File filePath = ExtendedFile.getCanonicalFile(fileName);
        String pathHead = filePath.getParent();
        if (pathHead != null) {
            ExtendedFile path = new ExtendedFile(pathHead);

            if (!path.exists()) {
                fCreatedDirs = missingDirs(path.getFile());
                path.makeDirectories();
            }
        }
        fPath = filePath.getAbsolutePath();
        return filePath;
    }

    /**
     * Walks upward from path and collects each directory that does not exist, stopping at the
     * first one that does. Example: for /a/b/c with only /a present it returns [/a/b/c, /a/b].
     */
    private File[] missingDirs(File path) {
        // walk up to first parent that exists
        String parent;
        Vector newDirs = new Vector();
        // parent is assigned in the body before the update expression reads it, so the loop
        // advances one level per pass.
        for (; path != null && !path.exists(); path = new File(parent)) {
            newDirs.addElement(path);
            parent = path.getParent();
        }
        File[] dirs = new File[newDirs.size()];
        newDirs.copyInto(dirs);
        return dirs;

    }

    /**
     * Null when no directories were created; the array lists the deepest directory first.
     */
    public File[] getCreatedDirectories() {
        return fCreatedDirs;
    }

    /**
     * Returns the pathname to the log file.
     */
    public String ICompilerLog_getPath() {
        return fPath;
    }

    public ISummaryInfo ICompilerLog_getSummaryInfo() {
        return fSummary;
    }

    public void ICompilerLog_logHeader(String copyrightString,
            String releaseAndBuildVersion,
            String dgVersion) {
        ICompilerLog_logMessage(fApplicationName + " Log: " + fFullName);
        ICompilerLog_logMessage(releaseAndBuildVersion + "(" + dgVersion + ")");
        ICompilerLog_logMessage("Log opened at " + new Date());
        ICompilerLog_logMessage(copyrightString);
        ICompilerLog_logMessage("==================================================================");
    }
    
    public void ICompilerLog_logClassTraced(String className) {
	}

    /**
     * Counts the class as both encountered and skipped, since no setCurrentClass call is made for
     * it.
     */
    public void ICompilerLog_logSkippedBootstrapClass(String className) {
        ICompilerLog_logMessage(kProcessingClassPrefix + className);
        fSummary.ISummaryInfo_addClass();

        ICompilerLog_logMessage(kSkippingBootstrapClassPrefix + className);
        fSummary.ISummaryInfo_addSkippedClass();
    }

    public void ICompilerLog_logSkippedClass(String className) {
        ICompilerLog_logMessage(kProcessingClassPrefix + className);
        fSummary.ISummaryInfo_addClass();

        ICompilerLog_logMessage(kSkippingClassPrefix + className);
        fSummary.ISummaryInfo_addSkippedClass();
    }

    /**
     * Goes through the operation format with the "< n/a >" description and changes no totals.
     */
    public void ICompilerLog_logSkippedClassForFlag(String flagName) {
        logOperation(kSkippingClassForFlagPrefix + flagName);
    }

    public void ICompilerLog_logSkippedMethod(IClassName className,
            IMethodName methodName) {
        ICompilerLog_logMessage(kSkippingMethodPrefix
                + className.getContainerAndPackageAndNameString()
                + kSkippingMethodClassSeparator
                + methodName.getNameAndSignatureString());
    }

    /**
     * Starts a new class: it counts it as encountered and clears the modified flag that the
     * change-logging methods test.
     */
    public void ICompilerLog_setCurrentClass(IClassName className) {
        ICompilerLog_logMessage(kProcessingClassPrefix
                + className.getContainerAndPackageAndNameString());
        fSummary.ISummaryInfo_addClass();
        fCurrentClassModified = false;
    }

    public void ICompilerLog_setCurrentMethod(IClassName className,
            IMethodName methodName) {
        ICompilerLog_logMessage(kProcessingMethodPrefix
                + className.getContainerAndPackageAndNameString()
                + kProcessingMethodClassSeparator
                + methodName.getNameAndSignatureString());
    }

    /**
     * Adds only to the skipped total, unlike ICompilerLog_logSkippedClass, which also counts the
     * class as encountered.
     */
    public void ICompilerLog_setSkippedClass(IClassName className) {
        ICompilerLog_logMessage(kSkippingClassPrefix
                + className.getContainerAndPackageAndNameString());
        fSummary.ISummaryInfo_addSkippedClass();
    }

    public void ICompilerLog_setCopiedFile(String filename) {
        ICompilerLog_logMessage(kCopyingFilePrefix + filename);
        fSummary.ISummaryInfo_addCopiedFile();
    }

    public void ICompilerLog_setSkippedFile(String filename) {
        ICompilerLog_logMessage(kSkippingFilePrefix + filename);
        fSummary.ISummaryInfo_addSkippedFile();
    }

    /**
     * The archive total rises on start only; finishing an archive writes a title and changes no
     * count.
     */
    public void ICompilerLog_startArchive(String archive) {
        ICompilerLog_logMessage("");
        ICompilerLog_logTitleMessage(kStartingArchive + archive);
        fSummary.ISummaryInfo_addArchive();
    }

    public void ICompilerLog_finishArchive(String archive) {
        ICompilerLog_logTitleMessage(kFinishedArchive + archive);
        ICompilerLog_logMessage("");
    }

    public void ICompilerLog_startDirectory(String directory) {
        ICompilerLog_logMessage("");
        ICompilerLog_logTitleMessage(kStartingDirectory + directory);
    }

    public void ICompilerLog_finishDirectory(String directory) {
        ICompilerLog_logTitleMessage(kFinishedDirectory + directory);
        ICompilerLog_logMessage("");
    }

    public void ICompilerLog_finishAborted(String element) {
        ICompilerLog_logErrorMessage(kAbortedMessage + element);
    }

    public void ICompilerLog_finishException(String element) {
        ICompilerLog_logErrorMessage(kErrorMessage + element);
        ICompilerLog_logMessage("");
    }

    /**
     * This and the methods below log one change each and raise the modified total only on the
     * first change since the last setCurrentClass. Example: three instrumentation points in one
     * class add three lines but one modified class.
     */
    public void ICompilerLog_logInheritanceChange(IClassName originalSuperClass,
            IClassName newSuperClass) {
        logOperation("Inheritance Change: Superclass changed from "
                + originalSuperClass.getContainerAndPackageAndNameString()
                + " to "
                + newSuperClass.getContainerAndPackageAndNameString());
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logMemberReferenceChange(String originalMember,
            String newMember) {
        logOperation("Member reference change: references changed from "
                + originalMember + " to " + newMember);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logStartupCallInsertion(
            IModeledMethod method,
            int lineNumber,
            IClassName traceClassName) {
        logOperation(method, lineNumber,
                "Inserted startup call to "
                + traceClassName.getContainerAndPackageAndNameString()
                + ".ProbeBuilderEntryPoint_initializeAgentShim()");
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logClassSubstitution(
            IModeledMethod method,
            int lineNumber,
            String originalClassName,
            String substituteClassName) {
        logOperation(method, lineNumber,
                "Substitute Class Allocation: " + originalClassName
                + " replaced by " + substituteClassName);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logInstrumentation(
            IModeledMethod method,
            int lineNumber,
            String fullyQualifiedMethodName) {
        logOperation(method, lineNumber,
                "Instrumentation Point: call to static method "
                + fullyQualifiedMethodName);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logMethodTracer(
            IModeledMethod method,
            int lineNumber,
            MethodTracer tracer) {
        String tracerName = tracer.getTracerClass().
        getContainerAndPackageAndNameString();
        logOperation(
                method, lineNumber,
                "inserted method tracer object allocation: " + tracerName);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logSubstituteResult(
            IModeledMethod method,
            String substituteMethod) {
        logOperation(
                method, 0,
                "substituted result with result of: " + substituteMethod);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logNoticeConstructorCompletion(
            IModeledMethod method,
            String notificationMethod) {
        logOperation(
                method, 0, "noticed constructor completion with: " + notificationMethod);
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logNoticeObjectCreation(
            IModeledMethod method,
            String createdType,
            IClassName notificationClass) {
        logOperation(
                method, 0,
                "noticed creation of type " + createdType + " with class "
                + notificationClass.getContainerAndPackageAndNameString());
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

    public void ICompilerLog_logNoticeFieldAssignment(
            IModeledMethod method,
            String fieldClass,
            String fieldName,
            IClassName notificationClass) {
        logOperation(
                method, 0,
                "noticed assignment of field " + fieldClass + "." + fieldName
                + " with class "
                + notificationClass.getContainerAndPackageAndNameString());
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }


    public void ICompilerLog_logClassAlreadyInstrumented() {
        ICompilerLog_logMessage(kClassAlreadyInstrumentedMessage);
    }

    /**
     * Counts an error rather than a modification and leaves fCurrentClassModified as it is.
     */
    public void ICompilerLog_logInternalError(
            IModeledMethod method,
            int lineNumber,
            String msg){
        logOperation(method, lineNumber, "Error: " + msg);
        fSummary.ISummaryInfo_addError();
    }

    private void logOperation(String message) {
        logOperation("< n/a >", message);
    }

    private void logOperation(IModeledMethod method, int lineNumber,
            String message) {
        String methodName = "<Unknown>";
        if (method != null) {
            methodName = method.getMethodName().getNameString();
        }

        String line = null;
        if (lineNumber >= 0) {
            line = Integer.toString(lineNumber);
        }

        String desc = line == null ? methodName : methodName + ":" + line;

        logOperation(desc, message);
    }

    /**
     * Formats an operation line as indentation, padded description and message; a null description
     * prints the message alone, which is how plain messages pass through the size-limited path.
     */
    private void doPrint(String desc, String message) {
        synchronized (getLoggingLock()) {
            if (desc != null) {
                fLog.println(buildIndentation()
                        + padPostfix(desc, kIndentation) + message);
            } else {
                fLog.println(message);
            }
        }
    }

    /**
     * Writes borderChar length times and then ends the line, all under the lock so other threads
     * cannot split the border.
     */
    private void doLogBorder(int length, char borderChar) {
        synchronized (this.getLoggingLock()) {
            for (int i = 0; i < length; i++) {
                fLog.
                print(borderChar);
            }
            fLog.
            println();
        }
    }

    /**
     * Every call adds one to the shared counter; on the hundredth the file size in thousands of
     * bytes is compared with the limit. Example: 5,120,000 bytes gives 5120, so a limit of 5000
     * closes the writer. Once the limit is reached the border is not written and the counter is
     * not reset, so each later call checks again. Writes to a closed PrintWriter raise no
     * exception; they only set its error flag.
     */
    private void logOperationWithAutoprobeSizeSet(int length, char borderChar) {

        // every kLogSizeCheckFrequency calls, check whether log limit is reached or not
        count++;
        if (count >= kLogSizeCheckFrequency) {
            // Check whether size limit is reached or not. If reached, close the file.
            long fLog_Size_In_KB = (file.length())/1000;
            if (fLog_Size_In_KB >= fAutoProbeLogLimit) {
                synchronized (this.getLoggingLock()) {
                    fLog.
                    close();
                }
            } else {
                doLogBorder(length, borderChar);
                count = 0;
            }
        } else
            doLogBorder(length, borderChar);
    }

    /**
     * Same counting and size check as the border overload, but the line is printed through
     * doPrint; when the limit is reached this line is dropped and the writer closed.
     */
    private void logOperationWithAutoprobeSizeSet(String desc, String message) {

        // every kLogSizeCheckFrequency calls, check whether log limit is reached or not
        count++;
        if (count >= kLogSizeCheckFrequency) {
            // Check whether size limit is reached or not. If reached, close the file.
            long fLog_Size_In_KB = (file.length())/1000;

            if (fLog_Size_In_KB >= fAutoProbeLogLimit) {
                synchronized (this.getLoggingLock()) {
                    fLog.
                    close();
                }
            } else {
                doPrint(desc, message);
                count = 0;
            }
        } else
            doPrint(desc, message);
    }

    /**
     * Plain messages pass a null description, which makes doPrint print the message with no
     * indentation or column.
     */
    private void logOperationWithAutoprobeSizeSet(String message) {
        logOperationWithAutoprobeSizeSet(null, message);
    }

    /**
     * Without a positive limit the line is written straight to the writer under the lock; desc
     * must be non-null here because padPostfix reads its length.
     */
    private void logOperation(String desc, String message) {

        if (fAutoProbeLogLimit > 0) {
            logOperationWithAutoprobeSizeSet(desc, message);
        } else {
            synchronized (getLoggingLock()) {
                fLog.println(
                    buildIndentation() + padPostfix(desc, kIndentation) +
                    message);
            }
        }
    }

    public void ICompilerLog_logFileSettings(DGFileSettings fileSettings) {
        ICompilerLog_logTitleMessage(kFileSettingsHeader);

        if (fileSettings.shouldCopyItems()) {
            ICompilerLog_logMessage(kFileSettingsCopyItemsMessage);
        } else {
            ICompilerLog_logMessage(kFileSettingsSkipItemsMessage);
        }
    }

    /**
     * Writes the context, a start marker, each entry prefixed with "> " and an end marker. A null
     * list writes only the markers; entries must be Strings because each one is cast.
     */
    public void ICompilerLog_dumpFile(String context, String filename,
            List contents) {
        ICompilerLog_logMessage("");
        ICompilerLog_logMessage(context);
        ICompilerLog_logMessage(kStartingFileDumpPrefix + filename);

        if (contents != null) {
            for (int i = 0; i < contents.size(); i++) {
                ICompilerLog_logMessage(kFileDumpIndent
                        + (String) contents.get(i));
            }
        }

        ICompilerLog_logMessage(kEndingFileDumpPrefix + filename);
        ICompilerLog_logMessage("");
    }

    public void ICompilerLog_logInvalidSettings(String specifics) {
        ICompilerLog_logErrorMessage(kInvalidSettingsPrefix + specifics);
    }

    /**
     * Frames the message with '=' lines of the same length; in size-limited mode each of the three
     * lines counts as a separate call toward the check.
     */
    public void ICompilerLog_logTitleMessage(String message) {
        logBorder(message.length(), kTitleCharacter);
        ICompilerLog_logMessage(message);
        logBorder(message.length(), kTitleCharacter);
    }

    /**
     * Same framing with '*' lines; the summary's error total is not changed here.
     */
    public void ICompilerLog_logErrorMessage(String error) {
        logBorder(error.length(), kErrorCharacter);
        ICompilerLog_logMessage(error);
        logBorder(error.length(), kErrorCharacter);
    }

    /**
     * Writes a border line, sending it through the size check when a limit is set.
     */
    private void logBorder(int length, char borderChar) {

        if (fAutoProbeLogLimit > 0) {
            logOperationWithAutoprobeSizeSet(length, borderChar);
        } else {
            synchronized (getLoggingLock()) {
                for (int i = 0; i < length; i++) {
                    fLog.
                    print(borderChar);
                }
                fLog.
                println();
            }
        }
    }

    /**
     * Writes the message as-is; every other logging method ends up either here or in logOperation.
     */
    public void ICompilerLog_logMessage(String message) {

        if (fAutoProbeLogLimit > 0) {
            logOperationWithAutoprobeSizeSet(message);
        } else {
            synchronized (getLoggingLock()) {
                fLog.
                println(message);
            }
        }
    }

    public void ICompilerLog_logException(Throwable e) {
        ICompilerLog_logException(null, e);
    }

    /**
     * The lock is held across the framed message and the stack trace so that other threads cannot
     * write between them; the monitor is reentrant, so the nested calls that lock it again do not
     * block. The stack trace goes straight to the writer and is not counted toward the size check.
     */
    public void ICompilerLog_logException(String context, Throwable e) {
        synchronized (getLoggingLock()) {
            if (context == null) {
                ICompilerLog_logErrorMessage(kExceptionWithoutContextPrefix
                        + kMessageSeparator + e.getMessage());
            } else {
                ICompilerLog_logErrorMessage(kExceptionWithContextPrefix
                        + context + kMessageSeparator + e.getMessage());
            }
            e.
            printStackTrace(fLog);
            fSummary.ISummaryInfo_addError();
        }
    }

    /**
     * Holding the lock across summary, footer and close means no other thread can write between
     * the totals and the end of the file.
     */
    public void ICompilerLog_close() {
        synchronized (getLoggingLock()) {
            logSummary();
            logFooter();
            fLog.
            close();
        }
    }

    private void logSummary() {
        ICompilerLog_logMessage("");
        ICompilerLog_logMessage(kSummaryHeader);
        ICompilerLog_logMessage(kSummaryNumClassesPrefix
                + fSummary.ISummaryInfo_getNumClasses());
        ICompilerLog_logMessage(kSummaryNumModifiedClassesPrefix
                + fSummary.ISummaryInfo_getNumModifiedClasses());
        ICompilerLog_logMessage(kSummaryNumSkippedClassesPrefix
                + fSummary.ISummaryInfo_getNumSkippedClasses());
        ICompilerLog_logMessage(kSummaryNumArchivesPrefix
                + fSummary.ISummaryInfo_getNumArchives());
        ICompilerLog_logMessage(kSummaryNumCopiedFilesPrefix
                + fSummary.ISummaryInfo_getNumCopiedFiles());
        ICompilerLog_logMessage(kSummaryNumSkippedFilesPrefix
                + fSummary.ISummaryInfo_getNumSkippedFiles());
        ICompilerLog_logMessage(kSummaryNumErrorsPrefix
                + fSummary.ISummaryInfo_getNumErrors());
        ICompilerLog_logMessage("");
    }

    private void logFooter() {
        ICompilerLog_logMessage("Log closed at: " + new Date());
    }

    private IStringLocalizer getStringLocalizer() {
        return fStringLocalizer;
    }

    private IModuleFeedbackChannel getModuleFeedback() {
        return fModuleFeedback;
    }

    /**
     * Renames the log file to include a new agent name and reopens the writer on it. Everything
     * runs under the lock, so other threads' writes wait until fLog points to a usable writer
     * again.
     */
    public void INameChangeListener_nameChanged(String newAgentName) {
        synchronized (getLoggingLock()) {
            if ((fBaseName != null) && (fFullName != null)) {
                String newFilename =
                        LogFileUtilities.appendIdentifierToLogFileName(
                            fBaseName,
                            newAgentName);
                // Repeated notifications for the same name arrive here and return without closing
                // or reopening anything.
                if (fFullName.equals(newFilename)) {
                    // The name has already been changed or is being changed.
                    // Do not allow duplicates.
                    return;
                }

                // Close the log file so that it can be renamed.
                fLog.close();

                // The writer is already closed, so a failed rename must reopen the old file below.
                boolean success =
                        LogFileUtilities.renameLogFile(
                            fFullName,
                            newFilename,
                            false,
                            262144);
                // If the file cannot be opened under its new name, success becomes false and the
                // branch for failed renames reopens the old name.
                FileOutputStream output = null;
                if (success) {
                    try {
                      output = new FileOutputStream(newFilename, true);
                    } catch (FileNotFoundException fnfe) {
                      success = false;
                      getModuleFeedback().verbose(fnfe);

                    }

                }

                if (success) {
                    // Without a limit, the writer is built on the stream just opened on the new
                    // name, with the configured encoding and autoflush.
                    if (fAutoProbeLogLimit <= 0) {
                        getModuleFeedback().info(
                                getStringLocalizer().
                                IStringLocalizer_getFormattedLocalizedString(
                                        "Diagnos_Log_File_Renamed",
                                        fApplicationName, fFullName, newFilename));
                        fFullName = newFilename;
                        fLog = createPrintWriterForEncoding(fEncoding, output);
                    } else {
                        getModuleFeedback().info(
                                getStringLocalizer().
                                IStringLocalizer_getFormattedLocalizedString(
                                        "Diagnos_Log_File_Renamed",
                                        fApplicationName, fFullName, newFilename));
                        // With a limit, createPrintWriterWithFile opens the new name itself and
                        // reassigns the file field, so later size checks measure the renamed file.
                        fFullName = newFilename;
                        try {
                            fLog = createPrintWriterWithFile(fFullName, output);
                        } catch (FileNotFoundException fnfe) {
                            getModuleFeedback().error("File Not Found", fnfe);
                            fLog = createPrintWriterForEncoding(fEncoding, output);
                        }
                    }
                } else {
                    getModuleFeedback().info(
                        getStringLocalizer().
                        IStringLocalizer_getFormattedLocalizedString(
                            "Diagnos_Log_File_Renaming_Failed",
                            fApplicationName,
                            fFullName, newFilename));

                    // Reopens the old name in append mode, keeping the earlier content. In
                    // size-limited mode the stream argument is used only if
                    // createPrintWriterWithFile falls back.
                    try {
                        if (fAutoProbeLogLimit <= 0) {
                            output = new FileOutputStream(fFullName, true);
                            fLog = createPrintWriterForEncoding(fEncoding, output);
                        } else {
                            fLog = createPrintWriterWithFile(fFullName, output);
                        }
                    } catch (FileNotFoundException fnfe) {
                        getModuleFeedback().
                        error(
                            getStringLocalizer().
                            IStringLocalizer_getFormattedLocalizedString(
                                "Diagnos_Log_File_Unable_To_Open_Log_File",
                                fApplicationName, fFullName,
                                fnfe.getLocalizedMessage()));
                        getModuleFeedback().verbose(fnfe);

                        // If even the old file cannot be opened, fLog becomes a writer over
                        // NullOutputStream rather than staying on the closed one.
                        fLog = new PrintWriter(new NullOutputStream());
                    }
                }
            }
        }
    }

    /**
     * Eight spaces normally, or one tab in tab-separator mode.
     */
    private String buildIndentation() {
        String indentation = "        ";

        if (fUseTabSeparator) {
            indentation = "\t";
        }

        return indentation;
    }

    /**
     * In tab mode the description is followed by a single tab instead of being padded to a fixed
     * width.
     */
    private String padPostfix(String string, int desired_length) {

        if (fUseTabSeparator) {
            return (string + "\t");
        } else {
            return staticPadPostfix(string, desired_length);
        }
    }

    // Pads short strings with spaces; long ones are truncated from the front and prefixed with "..".
    public static String staticPadPostfix(String string, int desired_length) {

        // Result length is always desired_length, which must be at least 3. Example with 35: a
        // 40-character string keeps its last 32 characters after "..", plus a trailing space;
        // "run:42" gets 29 spaces.
        if (string.length() >= desired_length) 
            return ".."+(string.substring(string.length() - desired_length + 3)+" ");

        char[] temp = new char[desired_length - string.length()];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = ' ';
        }
        return (string + new String(temp));
    }

    public void ICompilerLog_suggestFlush() {
    }

	public void ICompilerLog_logMethodCalls(IModeledMethod method, List methodCalls) {
		String msg = "not modified: ";
		logOperation(method, 0, msg);
	}

    public void ICompilerLog_logMethodTraced(IModeledMethod method) {
        logOperation(method, 0, "modified");
        if (!fCurrentClassModified) {
            fSummary.ISummaryInfo_addModifiedClass();
            fCurrentClassModified = true;
        }
    }

	public void ICompilerLog_logDetails(CompilerLogDetails details) {
	}

	public boolean ICompilerLog_isLogDynamicInstrEnabled() {
		return false;
	}
}
