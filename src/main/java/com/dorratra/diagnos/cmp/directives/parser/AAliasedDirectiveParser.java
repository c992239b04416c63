/*
 * Lets one parser answer to several directive keywords, forwarding the interface's keyword lookup
 * to subclasses.
 */
package com.dorratra.diagnos.cmp.directives.parser;

public abstract class AAliasedDirectiveParser extends ADirectiveParser {
    public abstract String[] getDirectiveKeywords();
    
    public final String[] ISingleDirectiveParser_getDirectiveKeywords() {
        return getDirectiveKeywords();
    }
}
