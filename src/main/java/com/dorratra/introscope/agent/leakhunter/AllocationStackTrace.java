/*
 * Captures the call stack at the moment a tracked object is created, by being a Throwable built at
 * that moment, and turns it into text only when first asked. cacheContents prints the trace and
 * splits it into StackFrame lines. From those frames it derives both the printable trace and the
 * allocation method, dropping frames of java.lang.Throwable and of classes under the agent package
 * so the agent's own calls do not appear. equals and hashCode compare the rendered text, so two
 * traces from the same call path are equal.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

public class AllocationStackTrace extends Throwable {
    private static final long serialVersionUID = -640250297807767508L;

    private static final String kAgentPackagePrefix = 
        "com.dorratra.introscope.agent";
    private static final String kThrowableClassName =
        "java.lang.Throwable";
    private static final String kUnknownMethodName = "<unknown>";

    private StackFrame[] fFrames;
    private String fStackTraceAsString;
    private String fAllocationMethod;

    /**
     * Returns the stack trace of the allocation as a String.
     *
     * @return the allocation stack trace.
     */
    public String getStackTraceAsString() {
        // Either getter's first call fills all three cached fields at once.
        if (fStackTraceAsString == null) {
            cacheContents();
        }

        return fStackTraceAsString;
    }

    /**
     * Returns the name of the method that lead to the allocation of the
     * tracked object.
     *
     * @return the method.
     */
    public String getAllocationMethod() {
        if (fAllocationMethod == null) {
            cacheContents();
        }

        return fAllocationMethod;
    }

    public int hashCode() {
        return getStackTraceAsString().hashCode();
    }

    public boolean equals(Object obj) {
        // Only objects of exactly this class can be equal, and then only when their rendered texts
        // match.
        if (obj.getClass() == AllocationStackTrace.class) {
            AllocationStackTrace trace = (AllocationStackTrace)obj;
            return getStackTraceAsString().equals(
                trace.getStackTraceAsString());
        }
        return false;
    }

    private synchronized void cacheContents() {
        // Checked again under the lock so racing threads parse only once. fFrames must be filled
        // before the other two steps, because both read it.
        if (fStackTraceAsString == null) {
            fFrames = parseStackTrace();
            fStackTraceAsString = buildStackTraceString();
            fAllocationMethod = parseStackTraceForAllocationMethod();
        }
    }

    private boolean isHiddenClass(String className) {
        return (className.equals(kThrowableClassName) ||
            className.startsWith(kAgentPackagePrefix));
    }

    private String buildStackTraceString() {
        boolean firstFrame = true;
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < fFrames.length; ++i) {
            String className = fFrames[i].getClassName();

            // Frames whose class could not be parsed are kept in the text, since only named hidden
            // classes are dropped.
            if (className == null || !isHiddenClass(className)) {
                if (!firstFrame) {
                    buffer.append("\n");
                }

                buffer.append(fFrames[i].getLine());
                firstFrame = false;
            }
        }

        return buffer.toString();
    }

    private String parseStackTraceForAllocationMethod() {
        for (int i = 0; i < fFrames.length; ++i) {
            String className = fFrames[i].getClassName();

            // Unlike the text, frames with no class name are skipped here; if no frame qualifies
            // the result is "<unknown>".
            if (className != null && !isHiddenClass(className)) {
                return fFrames[i].getMethodName();
            }
        }

        return kUnknownMethodName;
    }

    String convertStackTraceToString() {
        StringWriter writer = new StringWriter();

        printStackTrace(new PrintWriter(writer));

        return writer.toString();
    }

    private StackFrame[] parseStackTrace() {
        LineNumberReader reader =
            new LineNumberReader(new StringReader(convertStackTraceToString()));
        ArrayList frames = new ArrayList(20);

        try {
            // Read and discard first line, as it is just the exception
            // information.
            String line = reader.readLine();

            if (line != null) {
                while ((line = reader.readLine()) != null) {
                    frames.add(new StackFrame(line));
                }
            }
        }
        catch (IOException ioe) {
            // After a read error the frames collected so far are still returned.
            AgentShim.handleError(
                "Error occurred while parsing allocation stack trace", ioe);
        }

        StackFrame[] stackFrames = new StackFrame[frames.size()];
        frames.toArray(stackFrames);
        return stackFrames;
    }

    private static final class StackFrame {
        private final String fLine;
        private boolean fIsParsed;

        private String fClassName;
        private String fMethodName;
        private String fSourceFile;
        private int fLineNumber;

        public StackFrame(String line) {
            fLine = line;
            fIsParsed = false;
        }

        private void parseIfNecessary() {
            if (!fIsParsed) {
                // Rechecked inside the lock so each frame is parsed at most once, while later
                // calls skip the lock.
                synchronized (this) {
                    if (!fIsParsed) {
                        parse();
                    }
                }
            }
        }

        public String getLine() {
            return fLine;
        }

        public String getClassName() {
            parseIfNecessary();
            return fClassName;
        }

        public String getMethodName() {
            parseIfNecessary();
            return fMethodName;
        }

        public String getSourceFile() {
            parseIfNecessary();
            return fSourceFile;
        }

        public int getLineNumber() {
            parseIfNecessary();
            return fLineNumber;
        }

        private void parse() {
            fIsParsed = true;

            String line = fLine.trim();

            // Strip off leading whitespace + "at".
            if (line.startsWith("at")) {
                line = line.substring(2);
            }

            line = line.trim();

            String source = "";
            int index = line.indexOf('(');
            int lastIndex = line.indexOf(')');

            // The split into call and source happens only when a "(" comes before a ")". Without
            // one the whole line is the call and the source stays empty.
            if (index != -1 && lastIndex != -1 && lastIndex > index) {
                source = line.substring(index + 1, lastIndex);
                line = line.substring(0, index);
            }

            int methodSeparatorIndex = line.lastIndexOf('.');

            // Text with no dot leaves class and method null, which the callers treat as an
            // unparsed frame.
            if (methodSeparatorIndex != -1)
            {
                fClassName = line.substring(0, methodSeparatorIndex);
                fMethodName = line.substring(methodSeparatorIndex + 1);
            }

            int colonIndex = source.indexOf(":");

            // With no colon, as in "(Native Method)", the whole text becomes the source file and
            // the line number stays 0; a non-numeric number also leaves 0.
            if (colonIndex != -1) {
                String lineNumberString = source.substring(colonIndex + 1);
                source = source.substring(0, colonIndex);

                try {
                    fLineNumber = Integer.parseInt(lineNumberString);
                }
                catch (NumberFormatException nfe) {
                    // Line number stays unknown.
                }
            }

            fSourceFile = source;
        }
    }

}
