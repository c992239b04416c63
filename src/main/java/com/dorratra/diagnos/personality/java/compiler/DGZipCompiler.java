/*
 * Reads the source archive entry by entry and writes a new archive at the destination. Each entry
 * is buffered in memory, so a failed compile can fall back to the original bytes. A nested archive
 * is written to a temporary file and compiled by another DGZipCompiler that shares the settings,
 * UI, log and interrupt source. Pausing and stopping are checked before each entry. The log gets
 * start, finish, abort or exception events for each archive.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.io.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes an instrumented copy of an archive: class entries are compiled, nested archives are
 * compiled the same way, and other entries are copied, or left out when items are not copied.
 */
public class DGZipCompiler extends DGStreamBatchCompiler {

    private static final String kStartingArchive = "Starting archive ";
    private static final String kFinishedArchive = "Finished archive ";

    private final File fSourceFile;
    private final File fDestFile;

    public DGZipCompiler(DGCompilerSettings settings,
                         DGFileSettings fileSettings,
                         ICompilerUI ui,
                         ICompilerLog log,
                         File sourceFile,
                         File destFile) {
        super(settings, fileSettings, ui, log);
        fSourceFile = sourceFile;
        fDestFile = destFile;
        // Progress counts the entries of the archive.
        prepare(sourceFile.getName(), countEntries(sourceFile));
    }

    /**
     * The result is never below 1: an empty archive, or one that cannot be opened, counts as 1.
     */
    private static int countEntries(File archive) {
        try {
            ZipFile zip = new ZipFile(archive);
            try {
                return Math.max(1, zip.size());
            } finally {
                zip.close();
            }
        } catch (IOException ioe) {
            // reported when the archive is read
            return 1;
        }
    }

    protected void compileClassFiles() throws DGCompilationFailedException {
        String archive = ExtendedFile.safeGetCanonicalPath(fSourceFile);
        getLog().ICompilerLog_startArchive(archive);
        logTitleMessage(kStartingArchive + archive);
        try {
            ZipFile source = new ZipFile(fSourceFile);
            try {
                // getAbsoluteFile lets a relative name still give its directory; the parent is
                // null only at a file system root.
                File parent = fDestFile.getAbsoluteFile().getParentFile();
                if (parent != null)
                    parent.mkdirs();
                ZipOutputStream dest = new ZipOutputStream(new FileOutputStream(fDestFile));
                try {
                    for (Enumeration entries = source.entries(); entries.hasMoreElements();) {
                        pauseIfNecessary();
                        // Returning here passes through the finally blocks, so the output archive
                        // is closed with the entries written so far, and neither finish message is
                        // logged.
                        if (shouldStop()) {
                            getLog().ICompilerLog_finishAborted(archive);
                            cancel();
                            return;
                        }
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        InputStream in = source.getInputStream(entry);
                        try {
                            handleEntry(entry, in, dest);
                        } finally {
                            // Each entry's stream is closed before the next entry is opened.
                            in.close();
                        }
                    }
                } finally {
                    dest.close();
                }
            } finally {
                source.close();
            }
        } catch (IOException ioe) {
            logException(archive, ioe);
            getLog().ICompilerLog_finishException(archive);
            // Any I/O failure ends the whole archive with STOP.
            throw new DGCompilationFailedException(DGCompilationFailedException.STOP);
        } catch (DGCompilationFailedException dgcfe) {
            getLog().ICompilerLog_finishException(archive);
            throw dgcfe;
        }
        logTitleMessage(kFinishedArchive + archive);
        getLog().ICompilerLog_finishArchive(archive);
    }

    private void handleEntry(ZipEntry entry, InputStream in, ZipOutputStream dest) throws DGCompilationFailedException, IOException {
        String name = entry.getName();
        if (entry.isDirectory()) {
            // Directories are written as empty entries, so the folder structure is kept even when
            // no files follow.
            putEntry(dest, entry, new byte[0]);
            return;
        }
        // The entry is read in full first, so COPY can write the untouched bytes and a failed
        // compile leaves no partial entry.
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        StreamCopier.copy(in, original);
        byte[] bytes = original.toByteArray();
        try {
            // The order of the tests matters: class files and archives are compiled whatever
            // shouldCopyItems says. Other entries are copied only when fFileSettings is null or
            // allows it.
            if (isClassFile(name)) {
                ByteArrayOutputStream compiled = new ByteArrayOutputStream();
                compileClassFile(new ByteArrayInputStream(bytes), compiled, name);
                putEntry(dest, entry, compiled.toByteArray());
            } else if (isArchiveFile(name)) {
                putEntry(dest, entry, compileNestedArchive(name, bytes));
            } else if (fFileSettings == null || fFileSettings.shouldCopyItems()) {
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                copyFile(new ByteArrayInputStream(bytes), copy, name);
                putEntry(dest, entry, copy.toByteArray());
            } else {
                skipFile(name);
            }
        } catch (DGCompilationFailedException dgcfe) {
            switch (dgcfe.getOption()) {
                case DGCompilationFailedException.COPY:
                    // The original bytes are written, and the log records the entry as copied.
                    getLog().ICompilerLog_setCopiedFile(name);
                    putEntry(dest, entry, bytes);
                    break;
                case DGCompilationFailedException.SKIP:
                    skipFile(name);
                    break;
                // Any other option, such as STOP, goes up to compileClassFiles, which ends the
                // archive.
                default:
                    throw dgcfe;
            }
        }
    }

    /**
     * A nested archive goes through a compiler of its own, by way of temporary files.
     */
    private byte[] compileNestedArchive(String name, byte[] bytes) throws DGCompilationFailedException, IOException {
        // The suffix keeps the extension, so lib/inner.jar gives temporary files ending in .jar.
        String suffix = name.substring(name.lastIndexOf('.'));
        File nestedSource = File.createTempFile("nested", suffix);
        File nestedDest = File.createTempFile("nested", suffix);
        try {
            OutputStream out = new FileOutputStream(nestedSource);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // The shared interrupt source means a stop request also reaches the nested archive.
            DGZipCompiler nested = new DGZipCompiler(fSettings, fFileSettings, fProgressUI, getLog(), nestedSource, nestedDest);
            nested.setInterruptSource(getInterruptSource());
            nested.compileAll();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(nestedDest);
            try {
                StreamCopier.copy(in, result);
            } finally {
                in.close();
            }
            return result.toByteArray();
        } finally {
            // Both temporary files are removed on success and on failure.
            nestedSource.delete();
            nestedDest.delete();
            // the nested compiler used the progress UI, so it is set up for this archive again
            setupUI();
        }
    }

    private static void putEntry(ZipOutputStream dest, ZipEntry entry, byte[] bytes) throws IOException {
        // Only the name, time, comment and extra data are carried over. Size, CRC and compressed
        // size are left for ZipOutputStream to work out, since compiled content can differ in
        // length from the original.
        ZipEntry copy = new ZipEntry(entry.getName());
        copy.setTime(entry.getTime());
        if (entry.getComment() != null)
            copy.setComment(entry.getComment());
        if (entry.getExtra() != null)
            copy.setExtra(entry.getExtra());
        dest.putNextEntry(copy);
        dest.write(bytes);
        dest.closeEntry();
    }
}
