/*
 * Base for internal single-keyword parsers with no help message: hasHelpMessage is fixed to false,
 * and requesting the message anyway calls Assertion.wilyFail and returns null.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.wilyassert.Assertion;

public abstract class AInternalDirectiveParser extends ASingleDirectiveParser {
    protected final boolean hasHelpMessage(){
        return false;
    }
    
    public final ILocalizableMessage getHelpMessage(String directiveKeyword) {
        Assertion.wilyFail("should not request help message from a directive parser that does not have one");
        return null;
    }
}
