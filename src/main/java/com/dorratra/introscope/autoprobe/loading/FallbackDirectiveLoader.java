/*
 * Loads directives by passing each configured file name to the resource reader and adding the
 * location it returns to the master list, in array order. It checks no signatures, and it reports
 * kBasicPrecedence.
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

import java.io.IOException;

/**
 * FallbackDirectiveLoader - an implementation of IDirectiveLoader that can be used as the fallback 
 * mechanism.
 *
 */
public class FallbackDirectiveLoader  extends ADirectiveLoader  implements IDirectiveLoader {

    public FallbackDirectiveLoader(IAgent  agent, IStringLocalizer  localizer, IResourceReader  resourceReader, String  path, String[]  directivesFiles,
            ICompilerPersonality  personality) {
        super(agent,localizer,resourceReader,path,directivesFiles,personality);
    }

    /**
     * @see com.dorratra.introscope.autoprobe.loading.IDirectiveLoader#loadDirectives(com.dorratra.diagnos.cmp.directives.DirectivesFileList)
     */
    public void  loadDirectives(DirectivesFileList  masterList)
            throws InvalidResourceException, DirectivesException, DGParserException, IOException {

        // Goes through the accessor, so a null list adds nothing, and an empty array adds nothing
        // either.
        String[]  directivesFiles = getDirectiveFiles();
        if (directivesFiles != null) {
            for (int i=0;i<directivesFiles.length;i++) {
                // Attempt to load the File using the IResourceReader
                String  fullPath = getResourceReader().IResourceReader_getResourceLocation(directivesFiles[i]);
    
                // Add any result to the DirectivesFileList
                masterList.add(fullPath);
            }
        }
    }

    /**
     * @see com.dorratra.introscope.autoprobe.loading.IDirectiveLoader#getPrecedence()
     */
    public int  getPrecedence() {
        // The same value that NullDirectiveLoader returns.
        return kBasicPrecedence;
    }

}
