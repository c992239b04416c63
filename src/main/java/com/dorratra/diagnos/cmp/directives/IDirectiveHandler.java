/*
 * Callback pair a directives parser drives; DirectivesListFile implements it to collect lines and
 * file names.
 */
package com.dorratra.diagnos.cmp.directives;

/**
 * Receives each line of a directives file, first as text and then as a directive.
 */
public interface IDirectiveHandler
{
    public void IDirectiveHandler_handleTextLine(String text);

    public void IDirectiveHandler_handleDirective(String mark);
}
