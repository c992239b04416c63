/*
 * Loads a list of directives files, from a path or through an IResourceReader, and builds one
 * DirectivesFile for each listed name, in list order. Both constructors set fLocation and then
 * call readNames, which drives DirectivesFileParser with an anonymous handler. Its text callback
 * appends every line to fText. Its directive callback keeps a trimmed line as a file name unless
 * the line is blank, a comment, or a Title or Description line. Any parse or I/O failure
 * propagates out of the constructor.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A directives list file (.pbl): a "Title:" line, a "Description:" line and the names of the
 * directives files to load, one a line; blank lines and lines starting with # are ignored. A
 * relative file name is taken from the folder of the list file, or from the same resource
 * reader.
 */
public final class DirectivesListFile
{
    private static final String kTitleKeyword = "Title:";
    private static final String kDescriptionKeyword = "Description:";
    private static final String kCommentStart = "#";

    private final ICompilerPersonality fPersonality;
    private final String fLocation;
    private final List fText = new ArrayList();
    private final List fDirectiveFiles = new ArrayList();

    public DirectivesListFile(IModuleFeedbackChannel feedback, ICompilerLog log, IStringLocalizer localizer,
        ICompilerPersonality personality, String fileName) throws DGParserException, IOException
    {
        fPersonality = personality;
        // The canonical path is absolute, so getParentFile below gives the list's folder; a bare
        // name such as list.pbl would otherwise yield a null parent.
        File listFile = new File(ExtendedFile.safeGetCanonicalPath(new File(fileName)));
        fLocation = listFile.getAbsolutePath();
        // The file path never forces UTF-8; only the resource constructor can ask for it.
        List names = readNames(new FileInputStream(listFile), false);
        for (Iterator it = names.iterator(); it.hasNext(); )
        {
            File file = new File((String) it.next());
            // A relative name such as core.dg, in a list stored in folder D, becomes D/core.dg; an
            // absolute name is used as written.
            if (!file.isAbsolute())
            {
                file = new File(listFile.getParentFile(), file.getPath());
            }
            fDirectiveFiles.add(new DirectivesFile(fPersonality, file));
        }
    }

    public DirectivesListFile(IModuleFeedbackChannel feedback, ICompilerLog log, IStringLocalizer localizer,
        ICompilerPersonality personality, IResourceReader resourceReader, String resourceLocation)
        throws DGParserException, InvalidResourceException, IOException
    {
        fPersonality = personality;
        fLocation = resourceReader.IResourceReader_getResourceLocation(resourceLocation);
        // UTF-8 is forced exactly when the reader reports the resource as not platform specific.
        List names = readNames(resourceReader.IResourceReader_getResource(resourceLocation),
            !resourceReader.IResourceReader_isPlatformSpecific(resourceLocation));
        for (Iterator it = names.iterator(); it.hasNext(); )
        {
            // Each name goes back to the same reader unchanged, so the reader, not a folder,
            // resolves relative names.
            fDirectiveFiles.add(new DirectivesFile(fPersonality, resourceReader, (String) it.next()));
        }
    }

    /** Where the list file was read from. */
    public String getLocation()
    {
        return fLocation;
    }

    /** Every line of the list file. */
    public List getText()
    {
        // The stored list itself is returned, so changes made by a caller show up here too.
        return fText;
    }

    /** The DirectivesFile objects, in the order the list names them. */
    public Iterator getDirectiveFiles()
    {
        return fDirectiveFiles.iterator();
    }

    /**
     * Reads the lines into fText and returns the file names among them.
     */
    private List readNames(InputStream input, boolean forceUTF8) throws IOException
    {
        // readNames appends to fText without clearing it, and each constructor calls it exactly
        // once.
        final List names = new ArrayList();
        DirectivesFileParser.parse(input, forceUTF8, new IDirectiveHandler()
        {
            public void IDirectiveHandler_handleTextLine(String text)
            {
                fText.add(text);
            }

            public void IDirectiveHandler_handleDirective(String mark)
            {
                // Trimming comes first, so an indented # comment or Title: line is still dropped.
                // The prefix tests are case-sensitive, so a line starting with title: is kept as a
                // file name.
                String line = mark.trim();
                if (line.length() != 0 && !line.startsWith(kCommentStart) && !line.startsWith(kTitleKeyword)
                    && !line.startsWith(kDescriptionKeyword))
                {
                    names.add(line);
                }
            }
        });
        return names;
    }
}
