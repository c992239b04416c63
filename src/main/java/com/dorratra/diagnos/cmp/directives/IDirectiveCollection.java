/*
 * Contract for a named group of directives that also keeps the raw lines they were parsed from.
 */
package com.dorratra.diagnos.cmp.directives;

import java.util.Iterator;
import java.util.List;

/**
 * A named source of directives, with the text lines they were read from.
 */
public interface IDirectiveCollection
{
    public String getName();

    /** Every line of the source, directive or not. */
    public List getText();

    /** The IDirective objects, in source order. */
    public Iterator getDirectives();
}
