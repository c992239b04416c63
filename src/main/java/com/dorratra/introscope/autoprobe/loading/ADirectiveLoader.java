/*
 * Holds the shared state of a directive-file loader (feedback channel, localizer, resource reader,
 * source path, directive file names and compiler personality) and gives subclasses read-only
 * accessors to it. The full constructor sets every field once; the no-argument constructor leaves
 * them all null, so the accessors then return null and hasDirectiveFiles is false. Subclasses
 * supply loadDirectives and getPrecedence. containsFile reads the names through getDirectiveFiles
 * rather than the field, so a subclass that overrides that accessor changes which names match.
 */
package com.dorratra.introscope.autoprobe.loading;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ADirectiveLoader - Abstract base class that implements a number of generic behaviors
 * for directive processing.
 *
 */
public abstract class ADirectiveLoader  implements IDirectiveLoader {

    /**
     * Taken from the agent at construction rather than passed in directly; subclasses use it
     * through getFeedback to log warnings and errors.
     */
    private IModuleFeedbackChannel feedback;
    private IStringLocalizer localizer;
    private IResourceReader resourceReader;

    /**
     * Holds the caller's array reference itself, so later changes the caller makes to that array
     * show through getDirectiveFiles; it may be null or empty.
     */
    private String[] directivesFiles;
    private ICompilerPersonality personality;

    // The path that this Loader originated from (e.g., a JAR file name)
    private String path;

    /**
     * These are the values getPrecedence can return: the fallback and null loaders both return
     * kBasicPrecedence, and how the values are ranked is decided by whoever calls getPrecedence.
     */
    protected static final int kSignedJARPrecedence = 2;
    protected static final int kBasicPrecedence = 3;
    protected static final int kUnifiedPrecedence = 1;

    /**
     * Default constructor
     */
    protected ADirectiveLoader() {
        // Do nothing special in this version of the constructor
    }

    /**
     * Constructor for this loader.
     *
     * @param agent a IAgent that can provide the necessary IModuleFeedbackChannel to log messages.
     * @param localizer a IStringLocalizer that can provide localizable labels.
     * @param resourceReader used to locate the directive files.
     * @param path the path that this Loader originated from (e.g., a JAR file name)
     * @param directivesFiles a String[] with 0 or more elements that represent the names
     * of the directive files.
     * @param personality a ICompilerPersonality to use when checking the directive files.
     */
    protected ADirectiveLoader(IAgent  agent, IStringLocalizer  localizer, IResourceReader  resourceReader, String  path, String[]  directivesFiles,
            ICompilerPersonality  personality) {
        // The agent is called at once, so it must be non-null; the other arguments are stored
        // exactly as given and may be null.
        this.feedback = agent.IAgent_getModuleFeedback();
        this.localizer = localizer;
        this.resourceReader = resourceReader;
        this.path = path;
        this.directivesFiles = directivesFiles;
        this.personality = personality;
    }

    /**
     * getFeedback() - accessor for a IModuleFeedbackChannel
     *
     * @return the IModuleFeedbackChannel.
     */
    protected IModuleFeedbackChannel  getFeedback() {
        return feedback;
    }

    /**
     * getLocalizer() - accessor for a IStringLocalizer
     *
     * @return the IStringLocalizer.
     */
    protected IStringLocalizer  getLocalizer() {
        return localizer;
    }

    /**
     * getResourceReader() - accessor the IResourceReader used by this instance
     *
     * @return the IResourceReader used by this instance
     */
    protected IResourceReader  getResourceReader() {
        return this.resourceReader;
    }

    /**
     * getPath() - accessor for the path value.
     *
     * @return the file path
     */
    protected String  getPath() {
        return path;
    }

    /**
     * getPersonality() - accessor for a ICompilerPersonality
     *
     * @return the ICompilerPersonality.
     */
    protected ICompilerPersonality  getPersonality() {
        return personality;
    }

    /**
     * hasDirectiveFiles() - predicate that tests to see if this instance has
     * any directives files defined.
     *
     * @return true if this instance has any directive files defined.
     */
    protected boolean  hasDirectiveFiles() {
        // Reads the field directly instead of calling getDirectiveFiles, so an override of that
        // accessor does not change this answer; both a null and a zero-length array give false.
        return (directivesFiles != null) && (directivesFiles.length > 0);
    }

    // PUBLIC METHODS =================

    /**
     * getDirectiveFiles() - return an array of String representing the names of any directives files that
     * must be processed.
     *
     * @return 0 or more String elements
     */
    public String[]  getDirectiveFiles() {
        // Returns the stored array itself, so a caller that writes into it changes this loader's
        // list.
        return directivesFiles;
    }

    /**
     * @see com.dorratra.introscope.autoprobe.loading.IDirectiveLoader#loadDirectives(com.dorratra.diagnos.cmp.directives.DirectivesFileList)
     */
    public abstract void  loadDirectives(DirectivesFileList masterList)
            throws InvalidResourceException, DirectivesException, FileNotFoundException, IOException, DGParserException;

    /**
     * @see com.dorratra.introscope.autoprobe.loading.IDirectiveLoader#getPrecedence()
     */
    public abstract int  getPrecedence();
    
    
    /**
     * Returns <code>true</code> if the parameter filename is one of this loader's directive files.
     */
    public boolean containsFile(String filename) {
    	// The match is exact and case-sensitive; a null filename or a null list gives false
    	// without looping. For example, with files {"a.xml","b.xml"}, containsFile("b.xml") is
    	// true after two comparisons, while containsFile("B.xml") is false.
    	boolean result = false;
    	String[] directiveFiles = getDirectiveFiles();
    	if (directiveFiles != null && filename != null) {
    		// The !result test ends the scan at the first match, so later elements are not
    		// compared.
    		for (int i=0; i < directiveFiles.length && !result; i++) {
    			if (filename.equals(directiveFiles[i])) {
    				result = true;
    			}
    		}
    	}
    	return result;
    }
}
