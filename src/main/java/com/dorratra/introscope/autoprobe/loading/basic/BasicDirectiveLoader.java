package com.dorratra.introscope.autoprobe.loading.basic;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.autoprobe.loading.ADirectiveLoader;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;

/**
 * A directive loader, which directly reads the directives from files on disk.
 */
public class BasicDirectiveLoader extends ADirectiveLoader {
  /**
   * Creates this Directive loader
   *
   * @param agent  the agent to which this directive loader is attached
   * @param sl  The string localizer to be used for any error/warning/info messages that need to be logged from this plugin
   * @param rr  The resource reader with which this plugin can locate constant resources required for its operations
   * @param extensionName  The name of this extension
   * @param dfs  The list of directive files in which this directive loader looks for the directives
   * @param compilerPersonality The compiler created for the current agent; useful if the loader has to do directive compiliation
   */
  public BasicDirectiveLoader(IAgent      agent,
                              IStringLocalizer sl,
                              IResourceReader  rr,
                              String      extensionName,
                              String[]          dfs,
                              ICompilerPersonality compilerPersonality)
  {
    super(agent, sl, rr, extensionName, dfs, compilerPersonality);
  }

  /**
   * @see  ADirectiveLoader#loadDirectives(DirectivesFileList)
   */
  public void loadDirectives(DirectivesFileList masterList)
    throws InvalidResourceException, DirectivesException, DGParserException, IOException
  {
    String rl;
    String[] dfs = getDirectiveFiles();

    // A null file list counts as empty: nothing is added to the master list and no error is
    // raised.
    if (dfs != null){
      for (int i = 0; i < dfs.length; i++){
        // Each configured name is resolved through the resource reader, so the master list gets
        // the resolved location, not the raw name, in the order of the configured array.
        rl = getResourceReader().IResourceReader_getResourceLocation(dfs[i]);

        masterList.add(rl);

      }
    }

  }

  /**
   * Returns the precedence of this loader.
   */
  public int getPrecedence(){
    // The value is fixed, so every instance reports the same precedence whatever files it was
    // given.
    return 3;
  }

}
