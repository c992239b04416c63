package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.io.DeletionFailedException;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.io.LazyFileOutputStream;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

// Recursively traverses a directory's structure. Class files
// are compiled, zip and jar files are handed to a zip compiler,
// and anything else is copied to the appropriate destination
// directory if the file settings allow it.
public class DGFolderCompiler extends DGStreamBatchCompiler {

    private static final String kEmptyDirectory        = "Directory contains no files";
    private static final String kCopyFailedMessage     = "An error occurred while attempting to copy the file";
        
    private File fRootFolder;
    private File fDestFolder;
    private LiveTraversal fTraversal;
    
    // Creates an object to perform the recursive compilation.
    // If includeSubFolders is true, then all subfolders of the
    // given folder are traversed as well.
    public DGFolderCompiler(DGCompilerSettings settings,
                            DGFileSettings fileSettings,
                            ICompilerUI ui,
                            ICompilerLog log,
                            File rootFolder,
                            File destFolder) throws IOException {
        this(settings, fileSettings, ui, log, rootFolder, destFolder, true /* include subfolders */);
    }
    
    public DGFolderCompiler(DGCompilerSettings settings,
                            DGFileSettings fileSettings,
                            ICompilerUI ui,
                            ICompilerLog log,
                            File rootFolder, 
                            File destFolder,
                            boolean includeSubFolders) throws IOException {
        super(settings, fileSettings, ui, log);
        // Both folders are required: the traversal built below lists the root at once, and
        // compileAll uses the destination.
        if (rootFolder == null)
            throw new NullPointerException("no source folder specified");
        fRootFolder = rootFolder;
        if (destFolder == null)
            throw new NullPointerException("no target folder specified");
        fDestFolder = destFolder;
        // The root's entries are listed now, at construction. A destination nested inside the root
        // is filtered out later by canonicalEquals.
        fTraversal = new LiveTraversal(fileSettings, fRootFolder, fDestFolder, includeSubFolders);
    }
    
    // Override compileAll so the destination folder and the progress
    // estimate are set up before beginning.
    public void compileAll() throws DGCompilationFailedException {
        // This must run before super.compileAll, so the destination exists and any flush has
        // finished before the first file is written.
        prepareDestinationFolder(fDestFolder); // flush & create folder
        // The file count is not known in advance because the walk is lazy, so 1000 serves as the
        // progress estimate.
        prepare(fRootFolder.getAbsolutePath(), 1000);
        super.compileAll();
    }
    
    private void prepareDestinationFolder(File destFolder) throws DGCompilationFailedException {
        if (destFolder.exists()) {
            // An existing destination that is not a directory is a hard failure with option 12.
            if (!destFolder.isDirectory()) // the specified destination is a file
                throw new DGCompilationFailedException(12);
            // if necessary, delete all files on the destination folder
            if (fFileSettings.shouldFlushDestination()) {
                // The progress UI may be null. In that case no status is shown, and a deletion
                // error stops the run.
                if (fProgressUI != null)
                    fProgressUI.ICompilerUI_setStatusMessage(new SimpleLocalizableMessage("Diagnos_Flushing_Target_Directory"));
                try {
                    // true keeps the destination folder itself, so only its contents are removed.
                    flushDirectory(destFolder, true);
                } catch (DeletionFailedException dfe) {
                    logException(dfe);
                    if (fProgressUI == null)
                        // Nobody to ask: just stop
                        throw new DGCompilationFailedException(12);
                    // If user decided to stop, do so
                    if (!fProgressUI.ICompilerUI_handleException(dfe))
                        throw new DGCompilationFailedException(12);
                }
            }
        } else {
            // mkdirs also creates missing parents. false means the folders could not all be
            // created, and the run stops with option 12.
            if (!destFolder.mkdirs()) // couldn't create the output folders
                throw new DGCompilationFailedException(12);
        }
    }
    
    // Recursively delete all files in the given file or directory.
    private void flushDirectory(File file, boolean skipTopLevel) throws DeletionFailedException {
        if (file.exists()) {
            if (file.isDirectory()) {
                String[] files = file.list();
                // list() returns null on an I/O error; the loop is then skipped.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File dirFile = new File(file, files[i]);
                        flushDirectory(dirFile, false);
                    }
                }
                // The top-level folder is only emptied, never deleted.
                if (!skipTopLevel && !file.delete())
                    throw new DeletionFailedException(new FormattedLocalizableMessage("Diagnos_Exception_Deletion_Failed",
                                                                                      file.getAbsolutePath(),
                                                                                      false));
            } else {
                if ((!skipTopLevel) && (!fFileSettings.skipFileDeletion(file))) {
                    if (!file.delete())
                        throw new DeletionFailedException(new FormattedLocalizableMessage("Diagnos_Exception_Deletion_Failed",
                                                                                          file.getAbsolutePath(),
                                                                                          false));
                }
            }
        }
    }
    
    // The position of the traversal within one folder.
    static class StackElement {
        public File fSourceFolder;
        public File fDestFolder;
        public String[] fFiles;
        public int fCurIndex;
        
        public StackElement(File sourceFolder, File destFolder, String[] files) {
            fSourceFolder = sourceFolder;
            fDestFolder = destFolder;
            fFiles = (files != null) ? files : new String[0];
            fCurIndex = 0;
        }
    }
    
    // Walks the source folder on demand, creating matching destination
    // folders as it goes.
    static class LiveTraversal {
        private File fInitialDestination;
        private DGFileSettings fFileSettings;
        private Stack fDirectories;
        private boolean fIncludeSubFolders;
        private File fNextSource;
        private File fNextDest;
        
        // create a traversal starting at the given source folder
        public LiveTraversal(DGFileSettings fileSettings, File sourceFolder, File destFolder, boolean includeSubFolders) {
            fInitialDestination = destFolder;
            fFileSettings = fileSettings;
            fDirectories = new Stack();
            // The root listing is read once, so entries added later are not seen.
            fDirectories.push(new StackElement(sourceFolder, destFolder, sourceFolder.list()));
            fIncludeSubFolders = includeSubFolders;
            fNextSource = null;
            fNextDest = null;
        }
        
        // do the work: traverse to the next element
        private void getNextElement() throws DGCompilationFailedException {
            // depth first traversal of directories.
            while (!fDirectories.empty()) {
                boolean finishedDirectory = true;
                StackElement directory = (StackElement)fDirectories.peek();
                while (directory.fCurIndex < directory.fFiles.length) {
                    ExtendedFile source = new ExtendedFile(directory.fSourceFolder, 
                                                           directory.fFiles[directory.fCurIndex]);
                    ExtendedFile dest = new ExtendedFile(directory.fDestFolder, 
                                                         directory.fFiles[directory.fCurIndex]);
                    // The index advances before the entry is handled, so the entry is not
                    // revisited after a return or after a pushed subfolder finishes.
                    directory.fCurIndex++;
                    // Ignore folders which correspond to the output folder
                    if (!source.canonicalEquals(fInitialDestination)) {
                        if (!fFileSettings.shouldIgnoreFile(source.getFile())) {
                            if (!source.isDirectory()) {
                                // This is a normal file
                                fNextSource = source.getFile();
                                fNextDest = dest.getFile();
                                return;
                            } else if (fIncludeSubFolders) {
                                // This is a directory
                                if (!dest.exists()) {
                                    // Destination folders are created as the walk enters them, so
                                    // every output file has a parent. A single mkdir suffices
                                    // because the enclosing level was created earlier.
                                    if (!dest.mkdir())
                                        throw new DGCompilationFailedException(12);
                                }
                                fDirectories.push(new StackElement(source.getFile(), dest.getFile(), source.list()));
                                finishedDirectory = false;
                                // break leaves this folder on the stack, so the outer loop
                                // descends into the pushed child first; this is what makes the
                                // walk depth-first.
                                break;
                            }
                        }
                    }
                }
                // A folder is popped only after all of its entries have been examined.
                if (finishedDirectory)
                    fDirectories.pop();
            }
        }
        
        // is there another source file?
        public boolean hasAnotherSource() throws DGCompilationFailedException {
            if (fNextSource == null)
                getNextElement();
            // When the walk is exhausted getNextElement sets nothing, so this returns false.
            return fNextSource != null;
        }
        
        // if so, advance and return source.
        public File getNextSource() throws DGCompilationFailedException {
            // Returns null once the traversal is exhausted.
            if (fNextSource == null)
                getNextElement();
            File result = fNextSource;
            fNextSource = null;
            return result;
        }

        // is there another dest file?
        public boolean hasAnotherDest() throws DGCompilationFailedException {
            if (fNextDest == null)
                getNextElement();
            return fNextDest != null;
        }
        
        // if so, advance and return dest.
        public File getNextDest() throws DGCompilationFailedException {
            // Returns null once the traversal is exhausted, and also null if getNextSource has not
            // yet been paired with this call.
            if (fNextDest == null)
                getNextElement();
            File result = fNextDest;
            fNextDest = null;
            return result;
        }
    }
    
    // The main loop.
    protected void compileClassFiles() throws DGCompilationFailedException {
        String dir = ExtendedFile.safeGetCanonicalPath(fRootFolder);
        ICompilerLog log = getLog();
        if (log != null)
            log.ICompilerLog_startDirectory(dir);
        // This call already advances the walk to the first file; the loop reuses that cached entry
        // rather than skipping it.
        if (!fTraversal.hasAnotherSource())
            logMessage(kEmptyDirectory);
        try {
            while (fTraversal.hasAnotherSource()) {
                pauseIfNecessary();
                if (shouldStop()) {
                    if (log != null)
                        log.ICompilerLog_finishAborted(dir);
                    cancel();
                    return;
                }
                File srcFile = fTraversal.getNextSource();
                // This must follow getNextSource so both files come from the same step of the
                // walk.
                File destFile = fTraversal.getNextDest();
                try {
                    try {
                        if (isClassFile(srcFile))
                            handleClassFile(srcFile, destFile);
                        else if (isZipFile(srcFile) || isJarFile(srcFile))
                            handleZipFile(srcFile, destFile);
                        else
                            handleGenericFile(srcFile, destFile);
                    } catch (FileNotFoundException fnfe) {
                        logException(srcFile.getPath(), fnfe);
                        throw new DGCompilationFailedException(11);
                    } catch (IOException ioe) {
                        logException(srcFile.getPath(), ioe);
                        if (fProgressUI != null)
                            fProgressUI.ICompilerUI_handleExceptionCopyingFile(srcFile.getPath(),
                                                                               ioe);
                        throw new DGCompilationFailedException(12);
                    }
                } catch (DGCompilationFailedException dgcfe) {
                    // Option 10 copies the file as-is, 11 skips it, and anything else leaves the
                    // loop and is logged as finishException.
                    switch (dgcfe.getOption()) {
                        // If we should continue, that means just add the 
                        // file as-is to the output directory.
                        case 10:
                            try {
                                fileCopy(srcFile, destFile);
                            } catch (IOException ioe) {
                                logMessage(kCopyFailedMessage);
                                logException(srcFile.getPath(), ioe);
                            }
                            break;
                        // Abort just this file
                        case 11:
                            skipFile(srcFile.getPath());
                            break;
                        // Anything else is passed on
                        default:
                            throw dgcfe;
                    }
                }
            }
            if (log != null)
                log.ICompilerLog_finishDirectory(dir);
        } catch (DGCompilationFailedException dgcfe) {
            if (log != null)
                log.ICompilerLog_finishException(dir);
            throw dgcfe;
        }
    }
    
    // Open the input file and the output file, and pass the
    // handling of the two streams off to compileClassFile.
    private void handleClassFile(File source, File dest) throws DGCompilationFailedException,
                                                                IOException {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(source), 16384);
            try {
                // The output is opened inside the input's try, so the input is closed even if
                // creating the output fails.
                OutputStream out = new BufferedOutputStream(new LazyFileOutputStream(dest), 16384);
                try {
                    compileClassFile(in, out, source.getName());
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (DGCompilationFailedException dgcfe) {
            // Both streams are closed before this runs. An IOException from fileCopy or skipFile
            // propagates to the caller's handlers.
            switch (dgcfe.getOption()) {
                // If there was a corrupt entry, handle what to do. If we should continue,
                // that means just add the file as-is.
                case 10:
                    fileCopy(source, dest);
                    break;
                case 11:
                    skipFile(source.getPath());
                    break;
                // Anything else is passed on
                default:
                    throw dgcfe;
            }
        }
    }
    
    private void handleZipFile(File source, File dest) throws DGCompilationFailedException, IOException {
        DGZipCompiler cmp;
        try {
            // The nested zip compiler writes dest itself and reports through the same progress UI
            // and log.
            cmp = new DGZipCompiler(fSettings, 
                                    fFileSettings,
                                    fProgressUI, 
                                    getLog(), 
                                    source, 
                                    dest);
            // Sharing the interrupt source lets a pause or stop request reach the nested zip
            // compile.
            cmp.setInterruptSource(getInterruptSource());
            cmp.compileAll();
        } catch (DGCompilationFailedException dgcfe) {
            switch (dgcfe.getOption()) {
                // Continue by copying the zip file as-is.
                case 10:
                    fileCopy(source, dest);
                    break;
                // Skip the zip file.
                case 11:
                    skipFile(source.getPath());
                    break;
                default:
                    throw dgcfe;
            }
        } finally {
            // The zip compiler used the progress UI,
            // so set it up for this compiler again.
            setupUI();
        }
    }

    private void handleGenericFile(File source, File dest) throws DGCompilationFailedException, IOException {
        updateStatusBar(source.getName());
        // Files that are neither classes nor archives are copied only when shouldCopyItems allows;
        // otherwise they are logged as skipped.
        if ( fFileSettings.shouldCopyItems() ) { 
            InputStream input = new BufferedInputStream(new FileInputStream(source), 16384);
            copyToFile(source.getName(), input, dest);
            input.close();
        } else {
            skipFile(source.getPath());
        }
    }
    
    protected void writeNewEntry(InputStream in, String path) throws DGCompilationFailedException, IOException {
        // convert to system's separator
        path = path.replace('/', File.separatorChar);
        // The entry path is resolved against the destination root, not against the folder of the
        // file being walked.
        File outFile = new File(fDestFolder, path);
        // A trailing separator marks a directory entry, so only the folders are created and in is
        // never read.
        if (path.endsWith(File.separator)) {
            // This was a directory entry, so we need to ensure it exists
            // There is no data associated with this entry; just the name.
            outFile.mkdirs();
        } else {
            // Create the entry
            copyToFile(path, in, outFile);
        }
    }

}
