/*
 * Defines the contract every directive loader keeps: adding its directive files to a shared
 * DirectivesFileList, reporting an integer precedence so that a caller can choose between loaders,
 * and naming its files. The implementations in this package extend ADirectiveLoader, which also
 * adds containsFile.
 */
package com.dorratra.introscope.autoprobe.loading;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.util.resource.InvalidResourceException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IDirectiveLoader - an interface used to define the behaviors that must be supported by
 * directive files loaders.
 *
 */
public interface IDirectiveLoader {
    /**
     * Being declared in the interface, this constant is inherited by every implementing class.
     */
    public static final String kSignedJARExtensionName = "Introscope Signed JAR Directive Loader";

    // PUBLIC METHODS =================

    /**
     * loadDirectives() - attempt to load the DirectivesFileList(s) offered by this class.
     *
     * @param masterList DirectivesFileList in which to add the DirectivesFileList(s)
     */
    public void     loadDirectives(DirectivesFileList  masterList)
    throws InvalidResourceException, DirectivesException, FileNotFoundException, IOException, DGParserException;

    /**
     * getPrecedence() - get the precedence of this directive loader so we can decide which one should take
     * priority.
     *
     * @return int representing the load precedence.
     */
    public int  getPrecedence();

    
    /**
     * getDirectiveFiles - get the list of directive files that are included in this loader.
     * 
     * @return an array of Strings representing the directive file names (paths).
     */
    public String[]  getDirectiveFiles();
}
