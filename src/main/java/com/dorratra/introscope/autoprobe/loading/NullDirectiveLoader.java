/*
 * Acts as a loader that contributes nothing: loadDirectives does nothing, and getDirectiveFiles
 * always returns an empty array, whatever file names were passed to the constructor. Because
 * containsFile in ADirectiveLoader reads the names through getDirectiveFiles, it always returns
 * false here.
 */
package com.dorratra.introscope.autoprobe.loading;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * NullDirectiveLoader - A place holder implementation of IDirectiveLoader that offers no
 * directive files and loads nothing.
 *
 */
public class NullDirectiveLoader  extends ADirectiveLoader  implements IDirectiveLoader {

    /**
     * Created once per instance and returned on every call; with zero length, any caller's loop
     * over it does nothing.
     */
    private String[]  fFiles = new  String[0];

    public NullDirectiveLoader(IAgent  agent, IStringLocalizer  localizer, IResourceReader  reader, String  path, String[]  directivesFiles, ICompilerPersonality  personality) {
        // The arguments are still passed up, so the agent must be non-null, and the path and
        // personality remain available through the accessors.
        super(agent,localizer,reader,path,directivesFiles,personality);
    }

	/**
	 * @see com.dorratra.introscope.autoprobe.loading.IDirectiveLoader#getDirectiveFiles()
	 */
	public String[]  getDirectiveFiles() {
		return fFiles;
	}
	
    /**
     *  @see com.dorratra.introscope.autoprobe.loading.IDirectiveLoader#getPrecedence()
     */
    public int  getPrecedence() {
        // The same value that FallbackDirectiveLoader returns.
        return kBasicPrecedence;
    }


    /**
     *  @see com.dorratra.introscope.autoprobe.loading.IDirectiveLoader#loadDirectives(com.dorratra.diagnos.cmp.directives.DirectivesFileList)
     */
    public void  loadDirectives(DirectivesFileList  masterList) throws InvalidResourceException, DirectivesException, FileNotFoundException, IOException, DGParserException {
        // Do nothing
    }

}
