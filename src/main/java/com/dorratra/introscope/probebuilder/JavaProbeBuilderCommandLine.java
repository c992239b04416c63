/*
 * Java-runtime command line: keeps every common option from the base class and adds directory, jar
 * and class source and destination parsers through the hook.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.util.text.IStringLocalizer;

import java.util.List;

public class JavaProbeBuilderCommandLine extends AProbeBuilderCommandLine
{
    public JavaProbeBuilderCommandLine(final String[] commandLineStrings, final IStringLocalizer localizer)
    {
        super(commandLineStrings, localizer);
    }

    /**
     * Adds six parsers in three pairs; the assembly parsers are not added, so assembly aliases are
     * not registered.
     */
    protected void doAddRuntimeSpecificParsers(final List parserList)
    {
        parserList.add(new SourceDirectoryParser());
        parserList.add(new DestinationDirectoryParser());
        parserList.add(new SourceJarParser());
        parserList.add(new DestinationJarParser());
        parserList.add(new SourceClassParser());
        parserList.add(new DestinationClassParser());
    }
    
}
