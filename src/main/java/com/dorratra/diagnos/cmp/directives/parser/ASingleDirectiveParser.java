/*
 * Serves parsers with one keyword, wrapping it in a one-element array for the interface's keyword
 * lookup.
 */
package com.dorratra.diagnos.cmp.directives.parser;

public abstract class ASingleDirectiveParser extends ADirectiveParser {
    public abstract String getDirectiveKeyword();

    public final String[] ISingleDirectiveParser_getDirectiveKeywords() {
        return new String[]{getDirectiveKeyword()};
    }
}
