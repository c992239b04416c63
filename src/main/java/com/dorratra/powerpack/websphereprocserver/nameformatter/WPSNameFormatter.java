package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereprocserver.WPSCustomFeedBackChannel;

/**
 * Base for the formatters in this package. Subclasses supply only WPSNameFormatter_format.
 */
public abstract class WPSNameFormatter implements ICacheableBlameKeyNameFormatter {

  protected IAgent _agent;

  public WPSNameFormatter(IAgent iagent) {
    _agent = iagent;
  }
  //Refreshes the log levels and delegates to WPSNameFormatter_format

  public String INameFormatter_format(String name, InvocationData data ) {
    // Log levels are re-read on every format call, so a changed level applies from the next
    // invocation.
    getModuleFeedbackChannel().refreshLogLevels();

    String returnString  = WPSNameFormatter_format ( name, data ) ;

    return returnString ;
  }

  //This method implemented in child Classes. 
  //This method takes the name template and InvocationData.
  //This method return the formatted name.
  abstract protected String WPSNameFormatter_format ( String name, InvocationData data );

  //This method is utility method, it takes the OriginalString, searchstring
  //and replacement Value and return the resoult after string replace 
  protected String stringReplace ( String originalString, String pattern, String replacementValue ) {

    // Only the first occurrence is replaced: ("a{x}b{x}", "{x}", "1") gives "a1b{x}". A missing
    // pattern returns the original.
    int startindex = originalString.indexOf( pattern );
    String result = "";
    if ( startindex != -1 ) {
      // Index of the pattern's last character, e.g. start 1 and length 3 give 3.
      int endindex = startindex + pattern.length() - 1; 

      try {
        result= originalString.substring(0, startindex) + replacementValue;
        // The tail is appended only when the pattern does not end the string.
        if ( endindex < originalString.length() - 1 ) {
          result= result + originalString.substring ( endindex + 1 , originalString.length() );
        }

      }  catch ( Exception exc ) { 

        getModuleFeedbackChannel().error ( "Error" + "Original String= " + originalString + "str = " +  result + "endIndex=" + endindex );

      } 
    }
    else {
    	result= originalString;
    }
    return result ;
  }

  //This method return the interface fro FeedbackChannel for Module.
  protected WPSCustomFeedBackChannel getModuleFeedbackChannel() {
    return WPSCustomFeedBackChannel.getWPSCustomFeedBackChannel(_agent);
  }

}
